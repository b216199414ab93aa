/*
 * Bridges a remote seamless session to local Swing frames over an RDP virtual channel. process
 * decodes each packet as UTF-8 text, splits it into lines and hands each line to
 * seamless_line_handler. That handler parses comma-separated commands with hex or decimal fields
 * and dispatches them to ui_* methods, which create, move, retitle, iconify or dispose SubFrame
 * objects kept in the static subFrameList. Outgoing traffic goes through seamless_send, which
 * builds "TAG,serial,fields" lines from Terminator window events and the public send methods. Most
 * window commands do nothing until a HELLO sets seamless_active, and a timer calls
 * RdesktopSwing.exit once the frame list has stayed empty for three checks in a row.
 */
package com.cylerio.rdp.seamless;

import com.cylerio.rdp.Common;
import com.cylerio.rdp.CommunicationMonitor;
import com.cylerio.rdp.RdesktopException;
import com.cylerio.rdp.RdesktopJFrame;
import com.cylerio.rdp.RdesktopSwing;
import com.cylerio.rdp.RdpPacket;
import com.cylerio.rdp.RdpPacket_Localised;
import com.cylerio.rdp.crypto.CryptoException;
import com.cylerio.rdp.rdp5.VChannel;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * seamless rdp命令接口类，这里的命令是rdp客户端与seamless之间进行数据传输的协议
 */
public class SeamlessChannel extends VChannel {

	/** 协议中的序列号*/
	private int seamless_serial;

	/** window窗体状态*/
	private static final int SEAMLESSRDP_NORMAL = 0;
	/**
	 * State codes carried in the state field of incoming STATE lines and sent back in outgoing
	 * STATE messages.
	 */
	private static final int SEAMLESSRDP_MINIMIZED = 1;
	private static final int SEAMLESSRDP_MAXIMIZED = 2;
	private static final int SEAMLESSRDP_NOTYETMAPPED = -1;
	private static final long SEAMLESSRDP_POSITION_TIMER = 200 * 1000;

	/**
	 * Set by ui_state_change: true on MINIMIZED, false on NORMAL or MAXIMIZED.
	 */
	private boolean minimized_state = false; 
	/**
	 * False until the first HELLO; create, destroy, position, state and syncbegin handlers return
	 * early while it is false. Shown code only ever sets it to true.
	 */
	private boolean seamless_active = false;

	static Logger logger = Logger.getLogger("seamless");

	/**
	 * Single shared channel object, created lazily by getInstance; subFrameList is static and
	 * stays null until this constructor runs.
	 */
	static SeamlessChannel instance = null;
	/** 用于存放seamless窗口 */
	public static ArrayList<SubFrame> subFrameList = null;
	/**
	 * One buffer shared by all windows; SETICON chunks accumulate in it across lines until an icon
	 * is complete.
	 */
	IconBuffer iconBuffer = null;

	/** seamless程序异常关闭时计数器 */
	int monitor_counter;

	/**
	 * Lazily creates the one instance on first call and returns the same object afterwards.
	 */
	public static SeamlessChannel getInstance()
	{
		if (instance == null)
			instance = new SeamlessChannel();
		return instance;
	}

	/** 主窗体初始化，启动监听超时服务 */
	private SeamlessChannel()
	{
		super();
		seamless_serial = 0;
		minimized_state = false;
		seamless_active = false;
		monitor_counter = 0;
		iconBuffer = new IconBuffer();
		subFrameList = new ArrayList<SubFrame>();
		// The first check runs after 180 s and then every 60 s. If no frame ever appears, the
		// counter reaches 3 on the run at 300 s, and MonitorTask exits then.
		Timer timer = new Timer();
		timer.schedule(new MonitorTask(), 180 * 1000, 60 * 1000);
	}

	public int flags() 
	{
		return 0xC0000000;
	}

	public String name() {
		return "seamrdp";
	}

	/**
	 * Returns quietly before the singleton exists, because subFrameList is still null then.
	 */
	public void repaintAll() {
		if (subFrameList == null) {
			return;
		}
		for (int i = 0; i < subFrameList.size(); i++) {
			SubFrame win = subFrameList.get(i);
			win.getPanel().repaint();
		}
	}

	public void setSubCursor(Cursor myCursor) {
		if (subFrameList == null) {
			return;
		}
		for (int j = 0; j < subFrameList.size(); j++) {
			SubFrame win = subFrameList.get(j);
			win.getPanel().setCursor(myCursor);
		}
	}

	/**
	 * Returns the first frame whose group id matches, or null if none does.
	 */
	private SubFrame getSubFrameByGroupId(long id) {

		for (SubFrame win : subFrameList) {
			if (win.getGroupId() == id) {
				return win;
			}
		}
		return null;
	}

	/**
	 * Matches any window registered inside a frame, child or root, not only the frame's root
	 * window.
	 */
	private SubFrame getSubFrameById(long id) {

		for (SubFrame win : subFrameList) {
			if (win.getWindowById(id) != null) {
				return win;
			}
		}
		return null;
	}

	/**
	 * Matches only the root window id a frame was created with. SETICON, TITLE and STATE look
	 * windows up this way, so they only reach top-level windows.
	 */
	private SubFrame getSubFrameByRootwinId(long id) {
		for (SubFrame win : subFrameList) {
			if (win.getRootWinId() == id) {
				return win;
			}
		}
		return null;
	}

	/**
	 * A window id that is already registered is ignored. With parent 0, a new frame is made for
	 * the group, gets a Terminator listener and joins the list. Otherwise the window joins the
	 * first frame of the same group. For example, CREATE of id 0x20 with parent 0x10 in group 5 is
	 * added to the group-5 frame. If no such frame exists, it is only logged.
	 */
	private void ui_seamless_create_window(long id, long group, long parent,
			long flags) {

		if (!seamless_active) {
			return;
		}

		// 如果已经定义
		SubFrame win = getSubFrameById(id);
		if (win != null) {
			return;
		}
		SubFrame subFrame = null;
		if (parent == 0) {
			subFrame = new SubFrame(id, group);
			Terminator terminator = new Terminator(subFrame);
			subFrame.addWindowListener(terminator);
			subFrameList.add(subFrame);
		} else {
			subFrame = this.getSubFrameByGroupId(group);
		}
		if (subFrame != null) {
			subFrame.addSubWindow(id, -1, parent);
		} else {
			logger.debug(">>>>>>unhandled create parentId:"+parent);
		}
	}

	/**
	 * A frame holding several windows only loses the named one. Removing the last window disposes
	 * the frame and drops it from the list, which can start the MonitorTask countdown.
	 */
	private void ui_seamless_destroy_window(long id, long flags) {
		if (!seamless_active) {
			return;
		}

		SubFrame subFrame = this.getSubFrameById(id);
		if (subFrame != null) {
			if (subFrame.getSeamless_list().size() > 1) {
				subFrame.removeSubWindow(id); // subwindow
			} else {
				subFrameList.remove(subFrame);
				subFrame.dispose(); // destroy window
			}
		}
		if (prev_id == id)
			prev_id = -1; // a window made again with this id takes its first position
	}

	private void ui_seamless_destroy_group(long id, long flags) {
		if (!seamless_active) {
			return;
		}
		// Matches are collected first and removed afterwards, so the list is never changed while
		// the for-each loop walks it.
		ArrayList<SubFrame> removeList = new ArrayList<SubFrame>();
		for (SubFrame win : subFrameList) {
			if (win.getGroupId() == id) {
				win.dispose();
				removeList.add(win);
			}
		}
		subFrameList.removeAll(removeList);
		if (prev_id == id)
			prev_id = -1;
	}

	/**
	 * Each pair of hex digits becomes one byte. For example, "ff00" gives the bytes 0xff and 0x00,
	 * with b_offset 2. An odd trailing digit is skipped by the loop bound. More than 1024 bytes,
	 * the size of icon_buf, is rejected before decoding.
	 */
	private void ui_seamless_seticon(long window, String format, int width,
			int height, int chunk, String data) {
		SubFrame win = this.getSubFrameByRootwinId(window);
		if (win == null) {
			return;
		}
		// convert string to byte[]
		if (data.length() / 2 > iconBuffer.icon_buf.length) {
			logger.warn("Icon data too large for window " + window);
			return;
		}
		int b_offset = 0;
		for (int i = 2; i <= data.length(); i += 2) {
			iconBuffer.icon_buf[b_offset++] = (byte) this
					.getLongBase16(data.substring(i - 2, i));
		}
		// setIcon returns true only when the last chunk of an icon completes, so partial chunks
		// leave the window icon unchanged.
		if (iconBuffer.setIcon(format, width, height, chunk, b_offset)) {
			Image image = iconBuffer.getIcon();
			if (image != null) {
				win.setIconImage(image);
			}
		}

	}

	/**
	 * The last POSITION applied, used to drop exact repeats.
	 */
	long prev_id;
	long prev_x;
	long prev_y;
	long prev_width;
	long prev_height;

	/**
	 * The prev_* record is updated before the lookup, so a POSITION for an unknown id still
	 * replaces it. Only an identical repeat for the same id is skipped.
	 */
	private void ui_seamless_move_window(long id, long x, long y, long width,
			long height, long flags) {
		if (!seamless_active) {
			return;
		}
		if (prev_id == id && prev_x == x && prev_y == y
				&& prev_width == width && prev_height == height) {
			return;
		}
		prev_id = id;
		prev_x = x;
		prev_y = y;
		prev_width = width;
		prev_height = height;

		SubFrame win = this.getSubFrameById(id);
		if (win != null) {
			win.setSubWindowPosition(id, (int) x, (int) y, (int) width,
					(int) height);
		}
	}

	private void ui_seamless_settitle(long window, String title, long flags) {
		SubFrame win = this.getSubFrameByRootwinId(window);
		if (win != null && title != null) {
			win.setTitle(title);
		}
	}

	/**
	 * The received state is passed to setState first. For MINIMIZED the frame is then set again to
	 * Frame.ICONIFIED. NORMAL and MAXIMIZED also raise the window list's path-update request.
	 */
	private void ui_state_change(long id, int state, long flags) {
		if (!seamless_active)
			return;

		SubFrame win = this.getSubFrameByRootwinId(id);
		if (win == null) {
			logger.warn("No information for window" + id);
			return;
		}
		win.setState(state);
		switch (state) {
		case SEAMLESSRDP_NORMAL:
		case SEAMLESSRDP_MAXIMIZED:
			win.getSeamless_list().setUpdatePathRequest(true);
			minimized_state = false;
			break;
		case SEAMLESSRDP_MINIMIZED:
			minimized_state = true;
			win.setState(java.awt.Frame.ICONIFIED);
			break;
		default:
			break;
		}
	}

	

	/**
	 * valueOf is case-sensitive, so the first field of a line must spell one of these names
	 * exactly. Any other spelling makes the line be dropped.
	 */
	private enum TokenStr {
		CREATE, DESTROY, DESTROYGRP, SETICON, DELICON, POSITION, ZCHANGE, TITLE, STATE, DEBUG, SYNCBEGIN, SYNCEND, HELLO, ACK, HIDE, UNHIDE, LOGOUT;
	}

	/**
	 * Trims the text, strips an optional "0x" and parses the rest as base 16, so "0x1A" and "1a"
	 * both give 26. Malformed text throws NumberFormatException, which nothing in this class
	 * catches, so it propagates out of process.
	 */
	private long getLongBase16(String str) {
		String substr;
		if (str.trim().startsWith("0x")) {
			substr = str.trim().substring(2);
		} else {
			substr = str.trim();
		}
		return Long.parseLong(substr, 16);
	}

	private long getLongBase10(String str) {
		return Long.parseLong(str.trim());
	}

	/**
	 * Field 0 is the command and field 1 the serial, which no case reads; the fields from index 2
	 * on depend on the command. Lines with fewer than two fields, including empty ones, return
	 * true without acting. Each case returns false when its fields are too few. For example,
	 * "POSITION,5,0x1A,10,20,300,200,0x0" moves window 26 to 10,20 with size 300x200.
	 */
	private boolean seamless_line_handler(String line) {

		String[] tok = line.split(",");

		if (tok.length < 2) // SYNC type,serial
		{
			return true;
		}
		long id, parent, group, flags, state, serial, width, height, x, y, behind, chunk;

		TokenStr token;
		try {
			token = TokenStr.valueOf(tok[0]);
		} catch (IllegalArgumentException e) {
			return false; // unknown command: the line is ignored
		}
		switch (token) {

		case CREATE:
			if (tok.length < 6)
				return false;
			id = getLongBase16(tok[2]);
			group = getLongBase16(tok[3]);
			parent = getLongBase16(tok[4]);
			flags = getLongBase16(tok[5]);
			logger.debug("CREATE:id=" + id + ", group=" + group + ", parent="
					+ parent + ", flags=" + flags);
			ui_seamless_create_window(id, group, parent, flags);
			break;

		case DESTROY:
			if (tok.length < 4)
				return false;
			id = getLongBase16(tok[2]);
			flags = getLongBase16(tok[3]);
			logger.debug("DESTROY:id=" + id + ", flags=" + flags);
			ui_seamless_destroy_window(id, flags);
			break;

		case DESTROYGRP:
			if (tok.length < 4)
				return false;
			id = getLongBase16(tok[2]);
			flags = getLongBase16(tok[3]);
			logger.debug("DESTROYGRP:id=" + id + ", flags=" + flags);
			ui_seamless_destroy_group(id, flags);
			break;

		// Field layout is id (hex), chunk index (decimal), format, width, height, and hex pixel
		// data.
		case SETICON:
			if (tok.length < 8)
				return false;
			id = getLongBase16(tok[2]);
			chunk = getLongBase10(tok[3]);
			width = getLongBase10(tok[5]);
			height = getLongBase10(tok[6]);
			logger.debug("SETICON:id=" + id);
			ui_seamless_seticon(id, tok[4], (int) width, (int) height,
					(int) chunk, tok[7]);
			break;

		// DELICON, ZCHANGE, SYNCEND, ACK, HIDE and UNHIDE are parsed and logged but change no
		// state.
		case DELICON:
			if (tok.length < 6)
				return false;
			id = getLongBase16(tok[2]);
			width = getLongBase10(tok[4]);
			height = getLongBase10(tok[5]);
			logger.debug("DELICON:id=" + id);
			break;

		case POSITION:
			if (tok.length < 8)
				return false;
			id = getLongBase16(tok[2]);
			x = getLongBase10(tok[3]);
			y = getLongBase10(tok[4]);
			width = getLongBase10(tok[5]);
			height = getLongBase10(tok[6]);
			flags = getLongBase16(tok[7]);
			logger.debug("POSITION:id=" + id + ", x=" + x + ", y=" + y
					+ ", width=" + width + ",height=" + height + ",flags = "
					+ flags);
			ui_seamless_move_window(id, x, y, width, height, flags);
			break;
		case ZCHANGE:
			if (tok.length < 5)
				return false;
			id = getLongBase16(tok[2]);
			behind = getLongBase16(tok[3]);
			flags = getLongBase16(tok[4]);
			logger.debug("ZCHANGE:id=" + id + ", behind=" + behind + ", flags="
					+ flags);
			break;

		case TITLE:
			if (tok.length < 5)
				return false;
			id = getLongBase16(tok[2]);
			flags = getLongBase16(tok[4]);
			logger.debug("TITLE:id=" + id + ", tok3=" + tok[3] + ", flags="
					+ flags);
			ui_seamless_settitle(id, tok[3], flags);
			break;

		case STATE:
			if (tok.length < 5)
				return false;
			id = getLongBase16(tok[2]);
			state = getLongBase16(tok[3]);
			flags = getLongBase16(tok[4]);
			logger.debug("STATE:id=" + id + ", state=" + state + ", flags="
					+ flags);
			ui_state_change(id, (int) state, flags);
			break;

		case DEBUG:
			logger.debug("DEBUG: " + line);
			break;

		case SYNCBEGIN:
			if (tok.length < 3)
				return false;
			flags = getLongBase16(tok[2]);
			logger.debug("SYNCBEGIN:flags=" + flags);
			ui_seamless_syncbegin(flags);
			break;

		case SYNCEND:
			if (tok.length < 3)
				return false;
			flags = getLongBase16(tok[2]);
			logger.debug("SYNCEND:flags=" + flags);
			break;

		case HELLO:
			if (tok.length < 3)
				return false;
			flags = getLongBase16(tok[2]);
			logger.debug("HELLO:flags=" + flags);
			ui_seamless_begin(flags);
			break;

		case ACK:
			if (tok.length < 3)
				return false;
			serial = getLongBase16(tok[2]);
			logger.debug("ACK:serial=" + serial);
			break;

		case HIDE:
			if (tok.length < 3)
				return false;
			flags = getLongBase16(tok[2]);
			logger.debug("HIDE:flags=" + flags);
			break;

		case UNHIDE:
			if (tok.length < 3)
				return false;
			flags = getLongBase16(tok[2]);
			logger.debug("UNHIDE:flags=" + flags);
			break;

		// No field count is checked here; any LOGOUT line with at least two fields ends the
		// session through Common.exit.
		case LOGOUT:
			logger.debug("---LOGOUT---");
			Common.exit();
			break;

		}
		return true;
	}

	/**
	 * Hides the main desktop frame, found as the window ancestor of the shared canvas, leaving the
	 * seamless frames on screen.
	 */
	private void ui_seamless_syncbegin(long flags) {
		if (!seamless_active) {
			return;
		}

		RdesktopJFrame mainframe = (RdesktopJFrame) SwingUtilities
				.getWindowAncestor(RdesktopSwing.g_canvas);
		mainframe.setVisible(false);
	}

	/**
	 * The first HELLO activates the channel and answers with SYNC. Later HELLOs return before
	 * sending anything.
	 */
	private void ui_seamless_begin(long hidemain) {
		if (seamless_active)
			return;
		seamless_active = true;
		send_Sync();
	}

	/** 接收以及发送部分 */
	public void process(RdpPacket data) throws RdesktopException, IOException,
			CryptoException {

		// Copies the bytes from the packet's current position to its end. String.split drops
		// trailing empty strings, so a final newline adds no extra line.
		int begin = data.getPosition();
		int end = data.getEnd();
		int length = end - begin;
		byte[] bline = new byte[length];
		data.copyToByteArray(bline, 0, data.getPosition(), bline.length);
		String strline = new String(bline, "UTF8");
		// one packet may hold several newline-terminated commands
		for (String line : strline.split("\n"))
			seamless_line_handler(line);
	}

	/**
	 * Builds "TAG,serial,fields" plus a newline and returns the serial it used before incrementing
	 * it. For example, with serial 3, seamless_send_state(26, 1, 0) sends
	 * "STATE,3,0x0000001a,0x1,0x0" and the next message uses 4. send_Sync with an empty format
	 * sends "SYNC,0," on the first call.
	 */
	private int seamless_send(String tag, String format, Object... args) {
		StringBuilder s = new StringBuilder(tag + "," + seamless_serial + ",");

		s.append(String.format(format, args));
		s.append("\n");

		logger.debug("send: " + s);
		byte[] bytes = s.toString().getBytes(StandardCharsets.UTF_8);
		send_data(bytes, bytes.length);
		return seamless_serial++;
	}

	public int send_Sync() {
		return seamless_send("SYNC", "");
	}

	private int seamless_send_state(long window, int state, long flags) {
		return seamless_send("STATE", "0x%08x,0x%x,0x%x", window, state, flags);
	}

	private int seamless_send_destroy(long window) {
		return seamless_send("DESTROY", "0x%08x", window);
	}

	private int seamless_send_focus(long window, long flags) {
		return seamless_send("FOCUS", "0x%08x,0x%x", window, flags);
	}

	public int seamless_send_spawn(String cmdline) {
		// the command line is data, not a format pattern
		return seamless_send("SPAWN", "%s", cmdline);
	}

	private int seamless_send_position(long window, int x, int y, int width,
			int height, long flags) {
		return seamless_send("POSITION", "0x%08x,%d,%d,%d,%d,0x%x", window, x,
				y, width, height, flags);
	}

	/** 发送数据 */
	private void send_data(byte[] data, int len) {
		// The send runs between CommunicationMonitor.lock and unlock on this channel. A send
		// failure is logged, and the JVM exits unless the client runs as an applet.
		CommunicationMonitor.lock(this);

		RdpPacket_Localised all = new RdpPacket_Localised(len);
		all.copyFromByteArray(data, 0, all.getPosition(), len);
		try {
			send_packet(all);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			if(!Common.underApplet)
			System.exit(-1);
		}
		CommunicationMonitor.unlock(this);
	}

	/**
	 * icon_buf holds one decoded chunk. icon_image_RGBA collects up to 4096 bytes, which is 1024
	 * pixels such as a 32x32 icon. icon_image_ARGB keeps width and height in slots 0 and 1, with
	 * pixels from index 2.
	 */
	class IconBuffer {
		public byte[] icon_buf = new byte[1024];
		private byte[] icon_image_RGBA = new byte[1024 * 4];
		private int[] icon_image_ARGB = new int[(1024 + 2)];
		public int icon_size = 0;
		public int icon_offset = 0;
		private ImageIcon imageIcon = null;

		public Image getIcon() {
			if (imageIcon != null) {
				return imageIcon.getImage();
			} else {
				return null;
			}
		}

		/**
		 * Each pixel is packed as ARGB. Alpha needs no mask, because its sign bits shift out past
		 * bit 31. The colour bytes are masked because Java bytes are signed: red 0x80 is -128, and
		 * -128<<16 becomes 0xFF800000, which the mask cuts to 0x800000.
		 */
		private boolean convertRGBAtoARGB(int width, int height) {
			icon_image_ARGB[0] = width;
			icon_image_ARGB[1] = height;
			for (int i = 0; i < width * height; i++) {
				icon_image_ARGB[i + 2] = (icon_image_RGBA[i * 4 + 3] << 24)
						| (icon_image_RGBA[i * 4 + 0] << 16 & 0xFF0000)
						| (icon_image_RGBA[i * 4 + 1] << 8 & 0xFF00)
						| (icon_image_RGBA[i * 4 + 2] << 0 & 0xFF);
			}
			java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(
					width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
			img.setRGB(0, 0, width, height, icon_image_ARGB, 2, width);
			imageIcon = new ImageIcon(img);

			return true;
		}

		/**
		 * Chunk 0 starts a new icon: it must be RGBA and fit in 4096 bytes. Later chunks need an
		 * icon already in progress. A chunk larger than the remaining space aborts the icon. The
		 * method returns true only when the offset reaches the size. For example, a 32x32 icon
		 * needs 4096 bytes, so four full 1024-byte chunks arrive, and only the fourth returns
		 * true.
		 */
		public boolean setIcon(String format, int width, int height,
				int chunk, int chunk_len) {
			if (chunk == 0) {
				if (!format.equals("RGBA")) {
					return false;
				}
				icon_size = width * height * 4;

				if ((icon_size) > (1024 * 4)) {
					icon_size = 0;
					return false;
				}
				icon_offset = 0;
			} else {
				if (icon_size == 0) {
					return false;
				}
			}
			if (chunk_len > (icon_size - icon_offset)) {
				icon_size = 0;
				return false;
			} else {
				System.arraycopy(icon_buf, 0, icon_image_RGBA, icon_offset,
						chunk_len);
				icon_offset += chunk_len;

				if (icon_size == icon_offset) {
					icon_size = 0;
					return convertRGBAtoARGB(width, height);
				}
			}
			return false;
		}

	}

	/** 监测seamless窗口全部关闭的超时事件 */
	class MonitorTask extends TimerTask {

		/**
		 * Runs on the Timer thread. Any non-empty check resets the count, so the exit needs three
		 * consecutive empty checks, about 120 s after the first empty one.
		 */
		public void run() {
			if (subFrameList.size() < 1) {
				monitor_counter++;
			} else {
				monitor_counter = 0;
			}
			if (monitor_counter >= 3) {
				RdesktopSwing.exit(0, Common.rdp, null, true);
			}
		}
	}

	/**
	 * Turns local events on one frame into messages about its root window: activation sends FOCUS,
	 * closing sends DESTROY, and iconify or deiconify sends STATE MINIMIZED or NORMAL.
	 */
	class Terminator implements WindowListener {

		SubFrame subframe = null;

		public Terminator(SubFrame subFrame) {
			subframe = subFrame;
		}

		public void windowActivated(WindowEvent e) {
			logger.debug("window actived");
			seamless_send_focus(subframe.getRootWinId(), 0);
		}

		public void windowClosed(WindowEvent e) {
			logger.debug("window closed");
		}

		public void windowClosing(WindowEvent e) {
			logger.debug("window closing, how to send a closing message to server???");
			seamless_send_destroy(subframe.getRootWinId());
		}

		public void windowDeactivated(WindowEvent e) {
			logger.debug("window deactived");
		}

		public void windowDeiconified(WindowEvent e) {
			seamless_send_state(subframe.getRootWinId(),
					SEAMLESSRDP_NORMAL, 0);
		}

		public void windowIconified(WindowEvent e) {
			seamless_send_state(subframe.getRootWinId(),
					SEAMLESSRDP_MINIMIZED, 0);
		}

		public void windowOpened(WindowEvent e) {
			logger.debug("window opened");
		}

	}
}
