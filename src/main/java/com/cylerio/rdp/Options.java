package com.cylerio.rdp;

/** The options of the session, from the command line */
public class Options {

	/** the session size */
	public static int width = 1024;
	public static int height = 768;
}
