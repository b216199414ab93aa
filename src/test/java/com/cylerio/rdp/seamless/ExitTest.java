/*
 * Each test starts its own session and ends it in a different way: by LOGOUT, by the server
 * closing its socket, or by MonitorTask runs with no seamless window. Session stops the exit and
 * keeps its status.
 */
package com.cylerio.rdp.seamless;

import static com.cylerio.rdp.seamless.Session.frame;
import static com.cylerio.rdp.seamless.Session.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The ways the client ends, each with its own session */
public class ExitTest {

	@Test
	public void logoutEndsTheClient() throws Exception {
		Session s = new Session();
		s.send("LOGOUT,1");
		s.ended();
		assertEquals(0, (int) Session.exitStatus);
	}

	@Test
	public void closingTheServerEndsTheClient() throws Exception {
		Session s = new Session();
		s.socket.close();
		// The client's read returns -1, so mainLoop returns and main calls exit.
		s.ended();
	}

	@Test
	public void threeChecksInARowWithoutSeamlessWindowsEndTheClient() throws Exception {
		Session s = new Session();
		s.hello();
		SeamlessChannel.MonitorTask monitor = SeamlessChannel.getInstance().new MonitorTask();
		monitor.run();
		monitor.run();
		s.send("CREATE,1,0x100,0x100,0x0,0x0");
		waitFor("the window", () -> frame(0x100) != null);
		// Two empty checks, then one with a window, then two more: the count must restart, since
		// only the third empty check in a row ends the client.
		monitor.run(); // a window: the count starts again
		s.send("DESTROY,2,0x100,0x0");
		waitFor("no window", () -> frame(0x100) == null);
		monitor.run();
		monitor.run();
		assertNull(Session.exitStatus);
		try {
			monitor.run();
		} catch (SecurityException e) {
			// the stopped exit
		}
		assertEquals(0, (int) Session.exitStatus);
		s.ended();
	}
}
