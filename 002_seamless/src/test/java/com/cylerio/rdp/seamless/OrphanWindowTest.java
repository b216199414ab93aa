/*
 * Checks that a window naming a frame that does not exist yet is held in noparentFrameList with
 * its bounds and moves into that frame when the frame's CREATE comes, and that a held window
 * destroyed first never reaches the frame.
 */
package com.cylerio.rdp.seamless;

import static com.cylerio.rdp.seamless.Session.frame;
import static com.cylerio.rdp.seamless.Session.waitFor;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;

import org.junit.Test;

/** Part 002 keeps a window whose group has no frame yet, until that frame comes */
public class OrphanWindowTest {

	@Test
	public void aWindowOfAnUnknownGroupIsKeptAndJoinsItsGroupsFrameOrGoes() throws Exception {
		Session s = new Session();
		s.hello();
		s.send("CREATE,1,0x100,0x200,0x300,0x0");
		s.send("POSITION,2,0x100,5,6,70,80,0x0");
		waitFor("the kept window", () -> SeamlessChannel.noparentFrameList.size() == 1
				&& SeamlessChannel.noparentFrameList.get(0).getbounds().equals(new Rectangle(5, 6, 70, 80)));
		s.send("CREATE,3,0x300,0x200,0x0,0x0");
		// The point 10,10 lies inside the held bounds 5,6,70,80, which span x 5 to 75 and y 6 to
		// 86.
		waitFor("the window in its group's frame", () -> frame(0x300).getShape().contains(10, 10));
		assertTrue(SeamlessChannel.noparentFrameList.isEmpty());

		s.send("CREATE,4,0x400,0x500,0x600,0x0");
		s.send("DESTROY,5,0x400,0x0");
		s.send("CREATE,6,0x600,0x500,0x0,0x0");
		waitFor("the group's frame", () -> frame(0x600).getWindowById(0x600) != null);
		assertNull(frame(0x600).getWindowById(0x400));
		assertTrue(SeamlessChannel.noparentFrameList.isEmpty());
	}
}
