package com.cylerio.rdp.seamless;

import static org.junit.Assert.assertNotNull;

import com.cylerio.rdp.RdesktopSwing;
import com.cylerio.rdp.RdpJPanel;

import java.awt.Robot;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

/**
 * The server end of a client session, for the tests: starts the client (RdesktopSwing.main)
 * against a socket it holds, keeps what the client sends and sends it the server's messages.
 * The client's exit is stopped, and its status kept in exitStatus.
 */
class Session {

	static volatile Integer exitStatus;

	static {
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			public void checkExit(int status) {
				String stack = Arrays.toString(Thread.currentThread().getStackTrace());
				if (stack.contains("java.lang.Runtime.exit") && stack.contains("RdesktopSwing.exit")) {
					exitStatus = status;
					throw new SecurityException("exit " + status);
				}
			}
		});
	}

	final Thread client;
	final Socket socket;
	final DataInputStream in;
	final DataOutputStream out;
	final int width, height, flags;
	final String channel;
	final ArrayList<String> lines = new ArrayList<String>();
	final LinkedBlockingQueue<int[]> inputs = new LinkedBlockingQueue<int[]>();

	Session(String... options) throws Exception {
		exitStatus = null;
		ServerSocket server = new ServerSocket(0);
		final String[] args = Arrays.copyOf(options, options.length + 1);
		args[options.length] = "localhost:" + server.getLocalPort();
		client = new Thread(() -> {
			try {
				RdesktopSwing.main(args);
			} catch (Exception e) {
				// the stopped exit
			}
		});
		client.start();
		socket = server.accept();
		server.close();
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = new DataOutputStream(socket.getOutputStream());
		in.readByte(); // CONNECT
		width = in.readInt();
		height = in.readInt();
		in.readInt(); // one channel
		channel = in.readUTF();
		flags = in.readInt();
		Thread reader = new Thread(this::read);
		reader.setDaemon(true);
		reader.start();
	}

	private void read() {
		try {
			while (true) {
				if (in.readByte() == RdpJPanel.CHANNEL) {
					in.readUTF();
					byte[] bytes = new byte[in.readInt()];
					in.readFully(bytes);
					synchronized (lines) {
						lines.add(new String(bytes, "UTF-8").trim());
						lines.notifyAll();
					}
				} else {
					inputs.add(new int[] { in.readInt(), in.readInt(), in.readInt(), in.readInt() });
				}
			}
		} catch (IOException e) {
			// the client closed the connection
		}
	}

	/** HELLO and SYNCBEGIN: seamless mode on and the main window hidden */
	void hello() throws Exception {
		send("HELLO,1,0x0");
		send("SYNCBEGIN,2,0x0");
		waitFor("the main window hidden",
				() -> !SwingUtilities.getWindowAncestor(RdesktopSwing.g_canvas).isVisible());
	}

	/** Waits until the client has ended: its exit stopped and its main returned */
	void ended() throws Exception {
		waitFor("the exit", () -> exitStatus != null);
		client.join(10000);
	}

	synchronized void send(String line) throws IOException {
		byte[] bytes = line.getBytes("UTF-8");
		out.writeByte(RdpJPanel.CHANNEL);
		out.writeUTF("seamrdp");
		out.writeInt(bytes.length);
		out.write(bytes);
		out.flush();
	}

	/** A screen update that fills the rectangle with one colour */
	synchronized void screen(int x, int y, int w, int h, int rgb) throws IOException {
		out.writeByte(RdpJPanel.SCREEN);
		for (int v : new int[] { x, y, w, h })
			out.writeInt(v);
		for (int i = 0; i < w * h; i++)
			out.writeInt(rgb);
		out.flush();
	}

	synchronized void pointer(int pointer) throws IOException {
		out.writeByte(RdpJPanel.POINTER);
		out.writeInt(pointer);
		out.flush();
	}

	/** The first line from the client that starts with prefix, waiting for it */
	String expect(String prefix) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		synchronized (lines) {
			while (System.currentTimeMillis() < end) {
				for (String line : lines) {
					if (line.startsWith(prefix)) {
						lines.remove(line);
						return line;
					}
				}
				lines.wait(100);
			}
			throw new AssertionError("no " + prefix + " line, only " + lines);
		}
	}

	/** The next input event of that type: type, flags, param1, param2 */
	int[] input(int type) throws InterruptedException {
		while (true) {
			int[] event = inputs.poll(10, TimeUnit.SECONDS);
			assertNotNull("no input event", event);
			if (event[0] == type)
				return event;
		}
	}

	/** The frame of a seamless window by its root window id, or null */
	static SubFrame frame(long id) {
		for (SubFrame f : new ArrayList<SubFrame>(SeamlessChannel.subFrameList)) {
			if (f.getRootWinId() == id)
				return f;
		}
		return null;
	}

	/** The colour on the screen at x, y */
	static int pixel(int x, int y) throws Exception {
		return new Robot().getPixelColor(x, y).getRGB() & 0xffffff;
	}

	interface Check {
		boolean test() throws Exception;
	}

	static void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			try {
				if (check.test())
					return;
			} catch (RuntimeException e) {
				// not there yet
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}
}
