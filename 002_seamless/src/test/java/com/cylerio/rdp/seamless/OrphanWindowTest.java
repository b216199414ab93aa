package com.cylerio.rdp.seamless;

import static com.cylerio.rdp.seamless.Session.waitFor;

import java.awt.Rectangle;

import org.junit.Test;

/** Part 002 keeps a window whose group has no frame yet */
public class OrphanWindowTest {

	@Test
	public void aWindowOfAnUnknownGroupIsKeptAndPositionUpdatesIt() throws Exception {
		Session s = new Session();
		s.hello();
		s.send("CREATE,1,0x100,0x200,0x300,0x0");
		s.send("POSITION,2,0x100,5,6,70,80,0x0");
		waitFor("the kept window", () -> SeamlessChannel.noparentFrameList.size() == 1
				&& SeamlessChannel.noparentFrameList.get(0).getbounds().equals(new Rectangle(5, 6, 70, 80)));
	}
}
