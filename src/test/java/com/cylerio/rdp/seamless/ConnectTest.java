/*
 * Runs one session through its steps in name order, each test building on the state the one before
 * left. Pixels are read from the real screen through Robot.
 */
package com.cylerio.rdp.seamless;

import static com.cylerio.rdp.seamless.Session.frame;
import static com.cylerio.rdp.seamless.Session.pixel;
import static com.cylerio.rdp.seamless.Session.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cylerio.rdp.RdesktopSwing;
import com.cylerio.rdp.RdpJPanel;

import java.awt.Cursor;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, the connection and seamless mode, in the order of a session */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectTest {

	static Session s;

	@BeforeClass
	public static void start() throws Exception {
		// The -s value is a single argument, so its space and backslash reach the SPAWN line
		// unchanged, as b_ checks.
		s = new Session("-g", "200x100", "-s", "notepad.exe C:\\a b.txt");
	}

	@Test
	public void a_connectAnnouncesSeamrdpAndTheMainWindowShowsTheScreen() throws Exception {
		assertEquals("seamrdp", s.channel);
		assertEquals(0xC0000000, s.flags);
		assertEquals(200, s.width);
		assertEquals(100, s.height);
		s.screen(0, 0, 200, 100, 0x3366cc);
		// The point 150,80 lies within the 200 by 100 update.
		waitFor("the screen in the main window", () -> pixel(150, 80) == 0x3366cc);
	}

	@Test
	public void b_spawnOptionSendsSpawn() throws Exception {
		assertEquals("SPAWN,0,notepad.exe C:\\a b.txt", s.expect("SPAWN"));
	}

	@Test
	public void c_helloTurnsSeamlessModeOnAndCommandsBeforeItAreIgnored() throws Exception {
		s.send("CREATE,1,0x10,0x10,0x0,0x0");
		s.send("HELLO,2,0x0");
		// The client answers HELLO with SYNC, and the CREATE sent before HELLO leaves no frame.
		assertEquals("SYNC,1,", s.expect("SYNC"));
		assertNull(frame(0x10));
	}

	@Test
	public void d_syncBeginHidesTheMainWindow() throws Exception {
		s.send("SYNCBEGIN,3,0x0");
		waitFor("the main window hidden",
				() -> !SwingUtilities.getWindowAncestor(RdesktopSwing.g_canvas).isVisible());
	}

	@Test
	public void e_screenUpdateRepaintsTheSeamlessWindows() throws Exception {
		s.send("CREATE,4,0x20,0x20,0x0,0x0");
		s.send("POSITION,5,0x20,10,10,80,40,0x0");
		waitFor("the seamless window", () -> pixel(20, 20) == 0x3366cc);
		s.screen(0, 0, 100, 50, 0xff8800);
		// The point 20,20 lies in both the window at 10,10,80,40 and the 100 by 50 update, so the
		// new colour shows only if the update repaints the seamless window.
		waitFor("the seamless window repainted", () -> pixel(20, 20) == 0xff8800);
	}

	@Test
	public void f_pointerChangeShowsOnTheSeamlessWindows() throws Exception {
		// mainLoop turns SYSPTR_NULL into a custom one-pixel cursor and SYSPTR_DEFAULT into the
		// default cursor.
		s.pointer(RdpJPanel.SYSPTR_NULL);
		waitFor("the hidden pointer",
				() -> frame(0x20).getPanel().getCursor().getType() == Cursor.CUSTOM_CURSOR);
		s.pointer(RdpJPanel.SYSPTR_DEFAULT);
		waitFor("the default pointer",
				() -> frame(0x20).getPanel().getCursor().getType() == Cursor.DEFAULT_CURSOR);
	}
}
