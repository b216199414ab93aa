/*
 * Runs one seamless session with a 400 by 300 screen and checks what the client sends back: STATE,
 * FOCUS and DESTROY lines for window events, and scancode, mouse and synchronize input events.
 * Keys go straight to the panel's key listeners, while mouse and window events go through
 * dispatchEvent.
 */
package com.cylerio.rdp.seamless;

import static com.cylerio.rdp.seamless.Session.frame;
import static com.cylerio.rdp.seamless.Session.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cylerio.rdp.Common;
import com.cylerio.rdp.Input_Localised_JPanel;
import com.cylerio.rdp.RdesktopSwing;
import com.cylerio.rdp.keymapping.KeyCode_FileBased;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JPanel;

import org.junit.BeforeClass;
import org.junit.Test;

/** What goes back to the server: window events, keys and mouse */
public class EventsTest {

	static Session s;

	@BeforeClass
	public static void start() throws Exception {
		s = new Session("-g", "400x300");
		s.hello();
	}

	static SubFrame window(long id) throws Exception {
		s.send(String.format("CREATE,1,0x%x,0x%x,0x0,0x0", id, id));
		waitFor("the window", () -> frame(id) != null);
		return frame(id);
	}

	@Test
	public void focusMinimiseRestoreAndCloseGoBack() throws Exception {
		SubFrame f = window(0x100);
		for (WindowListener l : f.getWindowListeners())
			l.windowActivated(new WindowEvent(f, WindowEvent.WINDOW_ACTIVATED));
		s.expect("FOCUS"); // the client's own activation may come first
		for (int id : new int[] { WindowEvent.WINDOW_ICONIFIED, WindowEvent.WINDOW_DEICONIFIED,
				WindowEvent.WINDOW_CLOSING })
			f.dispatchEvent(new WindowEvent(f, id));
		// Split with limit 3 drops the command and serial; the first 14 characters hold the id and
		// the first state field, 0x1 after iconify and 0x0 after restore.
		assertEquals("0x00000100,0x1", s.expect("STATE").split(",", 3)[2].substring(0, 14));
		assertEquals("0x00000100,0x0", s.expect("STATE").split(",", 3)[2].substring(0, 14));
		assertEquals("0x00000100", s.expect("DESTROY").split(",")[2]);
	}

	/**
	 * Calls each key listener directly, so the event needs neither focus nor the event queue.
	 */
	static void key(Component c, int id, int keyCode) {
		KeyEvent e = new KeyEvent(c, id, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED);
		for (KeyListener l : c.getKeyListeners()) {
			if (id == KeyEvent.KEY_PRESSED)
				l.keyPressed(e);
			else
				l.keyReleased(e);
		}
	}

	static void mouse(Component c, int id, int x, int y, int button) {
		c.dispatchEvent(new MouseEvent(c, id, 0, 0, x, y, 1, false, button));
	}

	@Test
	public void keysAndMouseReachTheServer() throws Exception {
		JPanel p = window(0x200).getPanel();
		s.inputs.clear();
		key(p, KeyEvent.KEY_PRESSED, KeyEvent.VK_SHIFT);
		key(p, KeyEvent.KEY_PRESSED, KeyEvent.VK_A);
		key(p, KeyEvent.KEY_RELEASED, KeyEvent.VK_A);
		key(p, KeyEvent.KEY_RELEASED, KeyEvent.VK_SHIFT);
		key(p, KeyEvent.KEY_PRESSED, KeyEvent.VK_UP);
		key(p, KeyEvent.KEY_RELEASED, KeyEvent.VK_UP);
		mouse(p, MouseEvent.MOUSE_PRESSED, 20, 30, MouseEvent.BUTTON1);
		mouse(p, MouseEvent.MOUSE_RELEASED, 20, 30, MouseEvent.BUTTON1);
		mouse(p, MouseEvent.MOUSE_MOVED, 25, 35, MouseEvent.NOBUTTON);
		mouse(p, MouseEvent.MOUSE_PRESSED, 25, 35, MouseEvent.BUTTON3);
		// Each row is type, flags, param1, param2. Type 4 is a scancode event, with 0x8000 on
		// release; UP is extended, so it carries 0x0100, or 0x8100 on release. Type 0x8001 is a
		// mouse event: button 1 down is 0x1000 | 0x8000 = 0x9000, Java's button 3 maps to the
		// protocol's button 2, giving 0x2000 | 0x8000 = 0xa000, and a move is 0x0800.
		int[][] expected = { { 4, 0, 0x2a, 0 }, { 4, 0, 0x1e, 0 }, { 4, 0x8000, 0x1e, 0 },
				{ 4, 0x8000, 0x2a, 0 }, { 4, 0x0100, 0x48, 0 }, { 4, 0x8100, 0x48, 0 },
				{ 0x8001, 0x9000, 20, 30 }, { 0x8001, 0x1000, 20, 30 }, { 0x8001, 0x0800, 25, 35 },
				{ 0x8001, 0xa000, 25, 35 } };
		// input skips events of other types, so synchronize events from focus changes cannot upset
		// the order.
		for (int[] event : expected)
			assertArrayEquals(event, s.input(event[0]));
	}

	@Test
	public void losingFocusReleasesHeldKeysAndGainingItSynchronizes() throws Exception {
		JPanel p = window(0x300).getPanel();
		s.inputs.clear();
		key(p, KeyEvent.KEY_PRESSED, KeyEvent.VK_B);
		for (FocusListener l : p.getFocusListeners())
			l.focusLost(new FocusEvent(p, FocusEvent.FOCUS_LOST));
		for (FocusListener l : p.getFocusListeners())
			l.focusGained(new FocusEvent(p, FocusEvent.FOCUS_GAINED));
		// The B press comes first, then its release from focusLost, both with scancode 0x30.
		assertArrayEquals(new int[] { 4, 0, 0x30, 0 }, s.input(4));
		assertArrayEquals(new int[] { 4, 0x8000, 0x30, 0 }, s.input(4));
		// The lock-key flags depend on the machine, so only the event's arrival is checked.
		s.input(0); // synchronize
	}

	@Test
	public void nothingIsSentBeforeReadyToSend() throws Exception {
		JPanel p = new JPanel();
		Input_Localised_JPanel input = new Input_Localised_JPanel(p, Common.rdp, RdesktopSwing.keyMap);
		s.inputs.clear();
		key(p, KeyEvent.KEY_PRESSED, KeyEvent.VK_Q);
		input.triggerReadyToSend();
		key(p, KeyEvent.KEY_PRESSED, KeyEvent.VK_W);
		// The Q press before triggerReadyToSend is dropped, so the first scancode event is W's.
		assertArrayEquals(new int[] { 4, 0, 0x11, 0 }, s.input(4));
	}

	@Test
	public void keymapGivesScancodesWithExtendedKeysMarked() throws Exception {
		KeyCode_FileBased keys = new KeyCode_FileBased(getClass().getResourceAsStream("/keymaps/en-us"));
		assertEquals(0x1e, keys.getScancode(KeyEvent.VK_A));
		assertEquals(0x2a, keys.getScancode(KeyEvent.VK_SHIFT));
		// UP and NUMPAD8 share scancode 0x48 and differ only by EXTENDED; F24 is not in the
		// keymap, so it gives -1.
		assertEquals(0x48 | KeyCode_FileBased.EXTENDED, keys.getScancode(KeyEvent.VK_UP));
		assertEquals(0x48, keys.getScancode(KeyEvent.VK_NUMPAD8));
		assertEquals(-1, keys.getScancode(KeyEvent.VK_F24));
	}
}
