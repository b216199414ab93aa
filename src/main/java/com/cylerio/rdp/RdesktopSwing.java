/*
 * Starts the client from its arguments: parses the size and spawn options, builds the keymap,
 * canvas and window, registers the seamless channel, connects, and runs the message loop until the
 * server closes. Then exit disconnects and ends the JVM with 0, or with 1 after any exception.
 */
package com.cylerio.rdp;

import com.cylerio.rdp.keymapping.KeyCode_FileBased;
import com.cylerio.rdp.seamless.SeamlessChannel;

import org.apache.log4j.Logger;

/**
 * The start of the client: java -jar JAR [-g WIDTHxHEIGHT] [-s COMMAND] host[:port]
 */
public class RdesktopSwing {

	static Logger logger = Logger.getLogger(RdesktopSwing.class);

	/** the main canvas, which holds the remote screen */
	public static RdesktopJPanel g_canvas = null;

	/** the keymap of the seamless windows */
	public static KeyCode_FileBased keyMap = null;

	public static void main(String[] args) throws Exception {
		String host = null;
		String spawn = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-g") && i + 1 < args.length) {
				// "-g 200x100" splits at the x into width 200 and height 100.
				String[] size = args[++i].split("x");
				Options.width = Integer.parseInt(size[0]);
				Options.height = Integer.parseInt(size[1]);
			} else if (args[i].equals("-s") && i + 1 < args.length) {
				spawn = args[++i];
			} else {
				// Any other argument, or an option that lacks its value, is taken as the host, and
				// a later one replaces an earlier one.
				host = args[i];
			}
		}
		if (host == null) {
			System.err.println("usage: java -jar JAR [-g WIDTHxHEIGHT] [-s COMMAND] host[:port]");
			System.exit(2);
		}
		keyMap = new KeyCode_FileBased(RdesktopSwing.class.getResourceAsStream("/keymaps/en-us"));
		g_canvas = new RdesktopJPanel(Options.width, Options.height);
		RdesktopJFrame window = new RdesktopJFrame(g_canvas);
		Common.rdp = new RdpJPanel();
		// The channel is registered before connect, since connect announces only the channels
		// registered so far.
		Common.rdp.registerChannel(SeamlessChannel.getInstance());
		// The port follows the last colon, so host:4000 gives port 4000; with no colon the port is
		// 3389.
		int colon = host.lastIndexOf(':');
		int status = 0;
		try {
			if (colon < 0)
				Common.rdp.connect(host, 3389);
			else
				Common.rdp.connect(host.substring(0, colon), Integer.parseInt(host.substring(colon + 1)));
			if (spawn != null)
				SeamlessChannel.getInstance().seamless_send_spawn(spawn);
			Common.rdp.mainLoop();
		} catch (Exception e) {
			logger.error(e.toString());
			status = 1;
		}
		exit(status, Common.rdp, window, true);
	}

	/** Disconnects, disposes the window if any, and ends the program when sysexit */
	public static void exit(int status, RdpJPanel rdp, RdesktopJFrame window, boolean sysexit) {
		if (rdp != null)
			rdp.disconnect();
		if (window != null)
			window.dispose();
		if (sysexit)
			System.exit(status);
	}
}
