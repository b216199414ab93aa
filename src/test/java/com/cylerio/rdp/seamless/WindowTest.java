/*
 * Tests how the client turns seamless command lines into windows. One session is started once with
 * a 400x300 screen painted green. Each test sends command lines through it, waits with waitFor
 * until the frames show the result, then asserts on frames, shapes, titles, icons, states or
 * screen pixels. Every test uses its own range of window ids, so windows left by earlier tests
 * cannot match its lookups.
 */
package com.cylerio.rdp.seamless;

import static com.cylerio.rdp.seamless.Session.frame;
import static com.cylerio.rdp.seamless.Session.pixel;
import static com.cylerio.rdp.seamless.Session.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;

/** The seamless windows that the server's commands make, each test with its own windows */
public class WindowTest {

	/**
	 * Shared by all tests and never closed here; the distinct id ranges per test are what keep
	 * them apart.
	 */
	static Session s;

	@BeforeClass
	public static void start() throws Exception {
		s = new Session("-g", "400x300");
		s.hello();
		// The update covers exactly the 400x300 screen, so every pixel a test samples starts as
		// 0x22aa44.
		s.screen(0, 0, 400, 300, 0x22aa44);
	}

	@Test
	public void createOpensAWindowAndAChildJoinsItsGroupsWindow() throws Exception {
		s.send("CREATE,1,0x100,0x100,0x0,0x0");
		// The null check comes first so isVisible is never called on a frame that has not been
		// made yet.
		waitFor("the window", () -> frame(0x100) != null && frame(0x100).isVisible());
		int frames = SeamlessChannel.subFrameList.size();
		s.send("CREATE,2,0x101,0x100,0x100,0x0");
		waitFor("the child", () -> frame(0x100).getWindowById(0x101) != null);
		// The child names group 0x100 and parent 0x100, so it joins the existing frame and the
		// list size stays the same.
		assertEquals(frames, SeamlessChannel.subFrameList.size());
	}

	@Test
	public void positionShapesTheWindowToItsRectanglesThatShowTheScreen() throws Exception {
		s.send("CREATE,1,0x200,0x200,0x0,0x0");
		s.send("POSITION,2,0x200,10,200,40,20,0x0");
		s.send("CREATE,3,0x201,0x200,0x200,0x0");
		s.send("POSITION,4,0x201,100,250,30,30,0x0");
		// The child's rectangle spans 100..130 by 250..280, so 110,260 lies inside it.
		waitFor("both rectangles", () -> frame(0x200).getShape().contains(110, 260));
		assertTrue(frame(0x200).getShape().contains(20, 210));
		// The first rectangle spans 10..50 by 200..220, so 20,210 is inside it and 70,230 falls
		// between both rectangles.
		assertFalse(frame(0x200).getShape().contains(70, 230));
		waitFor("the screen in the rectangles", () -> pixel(20, 210) == 0x22aa44 && pixel(110, 260) == 0x22aa44);
	}

	@Test
	public void titleAndIconAreSet() throws Exception {
		s.send("CREATE,1,0x300,0x300,0x0,0x0");
		s.send("TITLE,2,0x300,Editor,0x0");
		// red, green, blue and half-transparent white
		s.send("SETICON,3,0x300,0,RGBA,2,2,ff0000ff00ff00ff0000ffffffffff80");
		waitFor("the icon", () -> !frame(0x300).getIconImages().isEmpty());
		assertEquals("Editor", frame(0x300).getTitle());
		BufferedImage icon = (BufferedImage) frame(0x300).getIconImages().get(0);
		assertEquals(0xffff0000, icon.getRGB(0, 0));
		assertEquals(0xff00ff00, icon.getRGB(1, 0));
		assertEquals(0xff0000ff, icon.getRGB(0, 1));
		// The SETICON data ffffff80 is RGBA, and getRGB returns ARGB, so the alpha 0x80 becomes
		// the top byte.
		assertEquals(0x80ffffff, icon.getRGB(1, 1));
	}

	@Test
	public void stateMinimisesAndRestores() throws Exception {
		s.send("CREATE,1,0x400,0x400,0x0,0x0");
		s.send("STATE,2,0x400,0x1,0x0");
		waitFor("minimised", () -> frame(0x400).getState() == Frame.ICONIFIED);
		s.send("STATE,3,0x400,0x0,0x0");
		waitFor("restored", () -> frame(0x400).getState() == Frame.NORMAL);
	}

	@Test
	public void destroyRemovesAWindowAndDestroyGroupAGroup() throws Exception {
		s.send("CREATE,1,0x500,0x500,0x0,0x0");
		s.send("CREATE,2,0x501,0x500,0x500,0x0");
		s.send("POSITION,3,0x501,300,10,20,20,0x0");
		s.send("DESTROY,4,0x501,0x0");
		waitFor("the child gone", () -> frame(0x500).getWindowById(0x501) == null);
		assertFalse(frame(0x500).getShape().contains(310, 20));
		// The same id is created again after DESTROY, which checks that a destroyed id can be
		// reused.
		s.send("CREATE,9,0x501,0x500,0x500,0x0");
		s.send("POSITION,10,0x501,300,10,20,20,0x0");
		waitFor("the child made again in its place", () -> frame(0x500).getShape().contains(310, 20));
		s.send("DESTROY,11,0x501,0x0");
		// Kept before the destroy because frame(0x500) turns null afterwards, and the old frame
		// must then be undisplayable.
		SubFrame last = frame(0x500);
		s.send("DESTROY,5,0x500,0x0");
		waitFor("the frame gone", () -> frame(0x500) == null && !last.isDisplayable());

		s.send("CREATE,6,0x600,0x600,0x0,0x0");
		// Parent 0x0 gives 0x601 its own frame, but its group field is 0x600, so DESTROYGRP on
		// 0x600 removes both frames.
		s.send("CREATE,7,0x601,0x600,0x0,0x0");
		waitFor("two frames", () -> frame(0x601) != null);
		SubFrame first = frame(0x600);
		s.send("DESTROYGRP,8,0x600,0x0");
		waitFor("the group gone", () -> frame(0x600) == null && frame(0x601) == null);
		assertFalse(first.isDisplayable());
	}

	@Test
	public void eachLineOfAPacketIsHandledAndAnUnknownOneSkipped() throws Exception {
		// The title can only arrive if handling goes on past the unknown NOSUCH line in the same
		// packet.
		s.send("CREATE,1,0x800,0x800,0x0,0x0\nNOSUCH,2,0x0\nTITLE,3,0x800,Eight,0x0\n");
		waitFor("the title", () -> "Eight".equals(frame(0x800).getTitle()));
	}

	@Test
	public void readOnlyCommandsAndShortLinesChangeNothing() throws Exception {
		s.send("CREATE,1,0x700,0x700,0x0,0x0");
		s.send("POSITION,2,0x700,200,10,50,50,0x0");
		s.send("TITLE,3,0x700,Seven,0x0");
		waitFor("the window", () -> "Seven".equals(frame(0x700).getTitle()));
		SubFrame f = frame(0x700);
		Rectangle shape = f.getShape().getBounds();
		// Each line either only reads state or has too few fields to act on.
		for (String line : new String[] { "DEBUG,4,some text", "ACK,5,0x2", "ZCHANGE,6,0x700,0x0,0x0",
				"SYNCEND,7,0x0", "HIDE,8,0x0", "UNHIDE,9,0x0", "DELICON,10,0x700,RGBA,2,2",
				"CREATE,11,0x701", "DESTROY,12", "DESTROYGRP,13", "POSITION,14,0x700,0,0,5",
				"TITLE,15,0x700", "STATE,16,0x700", "SETICON,17,0x700,0,RGBA", "HELLO,18",
				"SYNCBEGIN,19", "CREATE" })
			s.send(line);
		// The lines are sent in order, so once 0x7ff exists the test treats every line before it
		// as handled.
		s.send("CREATE,20,0x7ff,0x7ff,0x0,0x0");
		waitFor("the last CREATE", () -> frame(0x7ff) != null);
		assertSame(f, frame(0x700));
		assertNull(frame(0x701));
		assertEquals("Seven", f.getTitle());
		assertEquals(shape, f.getShape().getBounds());
		assertTrue(f.isVisible());
		assertEquals(Frame.NORMAL, f.getState());
		assertNotNull(f.getWindowById(0x700));
		assertTrue(f.getIconImages().isEmpty());
	}
}
