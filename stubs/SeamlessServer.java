/*
 * Stand-in for the remote server (a terminal server running the seamless shell), which can't be
 * had here. It speaks the client's plain framing (see RdpJPanel), takes one client, prints what
 * the client sends and sends what its standard input says, a line at a time:
 *   a seamless line (HELLO,0,0x0 ...)  goes as is on the seamrdp channel
 *   :screen IMAGE-FILE                 sends that picture as a screen update at 0,0
 *   :pointer hidden|default            sends a pointer change
 * It computes nothing on its own. Run: java stubs/SeamlessServer.java PORT
 */
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import javax.imageio.ImageIO;

public class SeamlessServer {

	static DataOutputStream out;

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("waiting for the client on port " + args[0]);
		Socket socket = server.accept();
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		DataInputStream in = new DataInputStream(socket.getInputStream());
		Thread reader = new Thread(() -> {
			try {
				while (true)
					System.out.println(read(in));
			} catch (IOException e) {
				System.out.println("the client closed the connection");
				System.exit(0);
			}
		});
		reader.start();
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = stdin.readLine()) != null) {
			String[] f = line.trim().split("\\s+", 2);
			synchronized (out) {
				if (f[0].equals(":screen")) {
					BufferedImage image = ImageIO.read(new File(f[1]));
					int w = image.getWidth(), h = image.getHeight();
					out.writeByte(4);
					for (int v : new int[] { 0, 0, w, h })
						out.writeInt(v);
					for (int v : image.getRGB(0, 0, w, h, null, 0, w))
						out.writeInt(v);
				} else if (f[0].equals(":pointer")) {
					out.writeByte(5);
					out.writeInt(f[1].equals("hidden") ? 0 : 0x7f00);
				} else if (!line.isEmpty()) {
					byte[] bytes = line.getBytes("UTF-8");
					out.writeByte(2);
					out.writeUTF("seamrdp");
					out.writeInt(bytes.length);
					out.write(bytes);
				}
				out.flush();
			}
		}
		socket.close();
		server.close();
	}

	/** One message from the client, decoded */
	static String read(DataInputStream in) throws IOException {
		int type = in.readByte();
		if (type == 1) {
			String s = "connect: size " + in.readInt() + "x" + in.readInt();
			for (int n = in.readInt(); n > 0; n--)
				s += String.format(", channel %s flags 0x%x", in.readUTF(), in.readInt());
			return s;
		}
		if (type == 2) {
			String name = in.readUTF();
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			return name + ": " + new String(bytes, "UTF-8").trim();
		}
		if (type != 3)
			throw new IOException("unknown message type " + type);
		int event = in.readInt(), flags = in.readInt(), p1 = in.readInt(), p2 = in.readInt();
		if (event == 0)
			return String.format("input: synchronize, lock keys 0x%x", flags);
		if (event == 4)
			return String.format("input: key %s scancode 0x%02x%s", (flags & 0x8000) != 0 ? "up" : "down",
					p1, (flags & 0x100) != 0 ? " extended" : "");
		if ((flags & 0x0800) != 0)
			return "input: mouse move to " + p1 + "," + p2;
		String button = (flags & 0x1000) != 0 ? "left" : (flags & 0x2000) != 0 ? "right" : "middle";
		return "input: mouse " + button + ((flags & 0x8000) != 0 ? " down" : " up") + " at " + p1 + "," + p2;
	}
}
