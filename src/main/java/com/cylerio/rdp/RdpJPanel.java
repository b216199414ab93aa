package com.cylerio.rdp;

import com.cylerio.rdp.rdp5.VChannel;
import com.cylerio.rdp.seamless.SeamlessChannel;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * The client's connection to the server. The remote-desktop wire protocol (its encryption,
 * licensing and bitmap codecs) is not spoken here: this is its plainest stand-in, one TCP socket
 * on which each message is a type byte and its fields (java.io.DataOutput):
 * CONNECT width, height, channel count, each channel's name (UTF) and flags;
 * CHANNEL name (UTF), length, bytes; INPUT type, flags, param1, param2;
 * SCREEN x, y, width, height, then the RGB pixels row by row; POINTER the system pointer.
 */
public class RdpJPanel {

	public static final int CONNECT = 1, CHANNEL = 2, INPUT = 3, SCREEN = 4, POINTER = 5;

	/** the protocol's system pointers */
	public static final int SYSPTR_NULL = 0, SYSPTR_DEFAULT = 0x7f00;

	static Logger logger = Logger.getLogger(RdpJPanel.class);

	private final ArrayList<VChannel> channels = new ArrayList<VChannel>();
	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;

	public void registerChannel(VChannel channel) {
		channels.add(channel);
	}

	/** Connects and announces the session size and the registered channels */
	public synchronized void connect(String host, int port) throws IOException {
		socket = new Socket(host, port);
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		out.writeByte(CONNECT);
		out.writeInt(Options.width);
		out.writeInt(Options.height);
		out.writeInt(channels.size());
		for (VChannel c : channels) {
			out.writeUTF(c.name());
			out.writeInt(c.flags());
		}
		out.flush();
	}

	public synchronized void sendToChannel(VChannel channel, RdpPacket data) throws IOException {
		byte[] bytes = new byte[data.getEnd() - data.getPosition()];
		data.copyToByteArray(bytes, 0, data.getPosition(), bytes.length);
		out.writeByte(CHANNEL);
		out.writeUTF(channel.name());
		out.writeInt(bytes.length);
		out.write(bytes);
		out.flush();
	}

	/** Sends an input event with the protocol's codes */
	public synchronized void sendInput(int type, int flags, int param1, int param2) throws IOException {
		out.writeByte(INPUT);
		out.writeInt(type);
		out.writeInt(flags);
		out.writeInt(param1);
		out.writeInt(param2);
		out.flush();
	}

	/** Handles what the server sends, until it closes the connection */
	public void mainLoop() throws Exception {
		int type;
		while ((type = read()) >= 0) {
			switch (type) {
			case CHANNEL:
				String name = in.readUTF();
				RdpPacket_Localised packet = new RdpPacket_Localised(in.readInt());
				byte[] bytes = new byte[packet.getEnd()];
				in.readFully(bytes);
				packet.copyFromByteArray(bytes, 0, 0, bytes.length);
				for (VChannel c : channels) {
					if (c.name().equals(name)) {
						try {
							c.process(packet);
						} catch (RuntimeException e) {
							logger.warn(name + ": " + e, e);
						}
					}
				}
				break;
			case SCREEN:
				int x = in.readInt(), y = in.readInt(), w = in.readInt(), h = in.readInt();
				int[] pixels = new int[w * h];
				for (int i = 0; i < pixels.length; i++)
					pixels[i] = in.readInt();
				RdesktopSwing.g_canvas.getBackstore().setRGB(x, y, w, h, pixels, 0, w);
				RdesktopSwing.g_canvas.repaint();
				SeamlessChannel.getInstance().repaintAll();
				break;
			case POINTER:
				Cursor cursor = in.readInt() == SYSPTR_NULL ? Toolkit.getDefaultToolkit()
						.createCustomCursor(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB),
								new Point(0, 0), "hidden") : Cursor.getDefaultCursor();
				RdesktopSwing.g_canvas.setCursor(cursor);
				SeamlessChannel.getInstance().setSubCursor(cursor);
				break;
			default:
				throw new RdesktopException("unknown message type " + type);
			}
		}
	}

	/** The next message type, or -1 once the connection is closed */
	private int read() {
		try {
			return in.read();
		} catch (IOException e) {
			return -1;
		}
	}

	public void disconnect() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			logger.warn(e.getMessage());
		}
	}
}
