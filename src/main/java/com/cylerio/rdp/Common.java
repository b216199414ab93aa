package com.cylerio.rdp;

/**
 * What the parts of the client share: the connection and how the client runs
 */
public class Common {

	/** the connection to the server */
	public static RdpJPanel rdp = null;

	/** false: the client runs as a program of its own, so it may end the JVM */
	public static boolean underApplet = false;

	/** Ends the session and the program */
	public static void exit() {
		RdesktopSwing.exit(0, rdp, null, true);
	}
}
