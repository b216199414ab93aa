package com.cylerio.rdp;

import com.cylerio.rdp.keymapping.KeyCode_FileBased;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.apache.log4j.Logger;

/**
 * The input handler of a panel: sends its mouse to the server as input events, once the session
 * is ready to take them
 */
public class InputJPanel {

	/** the protocol's input events and their flags */
	public static final int RDP_INPUT_SYNCHRONIZE = 0, RDP_INPUT_SCANCODE = 4, RDP_INPUT_MOUSE = 0x8001;
	public static final int KBD_FLAG_EXT = 0x0100, KBD_FLAG_UP = 0x8000;
	public static final int KBD_FLAG_SCROLL = 1, KBD_FLAG_NUMLOCK = 2, KBD_FLAG_CAPITAL = 4;
	public static final int MOUSE_FLAG_MOVE = 0x0800, MOUSE_FLAG_BUTTON1 = 0x1000,
			MOUSE_FLAG_BUTTON2 = 0x2000, MOUSE_FLAG_BUTTON3 = 0x4000, MOUSE_FLAG_DOWN = 0x8000;

	static Logger logger = Logger.getLogger(InputJPanel.class);

	private final Component canvas;
	private final RdpJPanel rdp;
	private boolean readyToSend = false;
	/** the keys held down, by their scancode from the keymap */
	private final LinkedHashSet<Integer> pressed = new LinkedHashSet<Integer>();

	public InputJPanel(Component canvas, RdpJPanel rdp) {
		this.canvas = canvas;
		this.rdp = rdp;
		MouseAdapter mouse = new RdesktopMouseAdapter();
		canvas.addMouseListener(mouse);
		canvas.addMouseMotionListener(mouse);
	}

	/** From now on input goes to the server */
	public void triggerReadyToSend() {
		readyToSend = true;
	}

	/** Releases on the server every key still held down */
	public void lostFocus() {
		for (int key : new ArrayList<Integer>(pressed))
			sendKey(key, false);
	}

	/** Tells the server the state of the lock keys */
	public void gainedFocus() {
		send(RDP_INPUT_SYNCHRONIZE, lock(KeyEvent.VK_SCROLL_LOCK, KBD_FLAG_SCROLL)
				| lock(KeyEvent.VK_NUM_LOCK, KBD_FLAG_NUMLOCK)
				| lock(KeyEvent.VK_CAPS_LOCK, KBD_FLAG_CAPITAL), 0, 0);
	}

	private int lock(int keyCode, int flag) {
		try {
			return canvas.getToolkit().getLockingKeyState(keyCode) ? flag : 0;
		} catch (UnsupportedOperationException e) {
			return 0; // the platform does not tell this key's state
		}
	}

	/** Sends a key press or release; key is its scancode from the keymap */
	protected void sendKey(int key, boolean down) {
		if (!readyToSend)
			return;
		if (down)
			pressed.add(key);
		else
			pressed.remove(key);
		int ext = (key & KeyCode_FileBased.EXTENDED) != 0 ? KBD_FLAG_EXT : 0;
		send(RDP_INPUT_SCANCODE, (down ? 0 : KBD_FLAG_UP) | ext, key & 0xff, 0);
	}

	protected void send(int type, int flags, int param1, int param2) {
		if (!readyToSend)
			return;
		try {
			rdp.sendInput(type, flags, param1, param2);
		} catch (IOException e) {
			logger.warn(e.getMessage());
		}
	}

	class RdesktopMouseAdapter extends MouseAdapter {

		/** the protocol's button flag; Java's second button is the middle one */
		private int button(MouseEvent e) {
			switch (e.getButton()) {
			case MouseEvent.BUTTON1:
				return MOUSE_FLAG_BUTTON1;
			case MouseEvent.BUTTON2:
				return MOUSE_FLAG_BUTTON3;
			case MouseEvent.BUTTON3:
				return MOUSE_FLAG_BUTTON2;
			default:
				return 0;
			}
		}

		public void mousePressed(MouseEvent e) {
			if (button(e) != 0)
				send(RDP_INPUT_MOUSE, button(e) | MOUSE_FLAG_DOWN, e.getX(), e.getY());
		}

		public void mouseReleased(MouseEvent e) {
			if (button(e) != 0)
				send(RDP_INPUT_MOUSE, button(e), e.getX(), e.getY());
		}

		public void mouseMoved(MouseEvent e) {
			send(RDP_INPUT_MOUSE, MOUSE_FLAG_MOVE, e.getX(), e.getY());
		}

		public void mouseDragged(MouseEvent e) {
			mouseMoved(e);
		}
	}
}
