/*
 * An undecorated Swing window shows the shared RDP session image through a SubPanel, and its
 * visible shape is cut down to the rectangles of the seamless windows it tracks. The constructor
 * hooks the panel to the comm layer and key map, readies input, and attaches listeners that pass
 * focus and activation on to the panel, repainting the whole session area first when Constants.OS
 * is 1. Windows live in an inner SeamlessList found by id. Removing or moving one rebuilds the
 * list's path and applies it with AWTUtilities.setWindowShape.
 */
package com.cylerio.rdp.seamless;

import com.cylerio.rdp.Common;
import com.cylerio.rdp.Constants;
import com.cylerio.rdp.Options;
import com.cylerio.rdp.RdesktopSwing;
import com.sun.awt.AWTUtilities;

import java.awt.HeadlessException;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;

import javax.swing.JFrame;

public class SubFrame extends JFrame {
	private static final long serialVersionUID = 1L;
	private SubPanel canvas;
	private SeamlessList seamless_list = new SeamlessList();

	public SubFrame(long rootWinId, long groupId) throws HeadlessException {

		this.groupId = groupId;
		this.rootWinId = rootWinId;

		setUndecorated(true);

		canvas = new SubPanel();

		canvas.registerCommLayer(Common.rdp);

		// The panel builds its input handler only once both the comm layer and the key map are
		// registered, so both calls must come before triggerReadyToSend, which uses that handler
		// without a null check.
		canvas.registerKeyboard(RdesktopSwing.keyMap);

		// the session is up when the server creates a window, so input may go at once
		canvas.triggerReadyToSend();

		canvas.setFocusable(true);

		setContentPane(canvas);

		// The frame covers the whole session size, and the window shape later limits which parts
		// of it show.
		setSize(Options.width, Options.height);

		if (Constants.OS != 1) {
			setResizable(false);
		}

		addWindowListener(new RdesktopWindowAdapter());

		canvas.addFocusListener(new RdesktopFocusListener());

		// Passing null installs a new DefaultKeyboardFocusManager for the current application
		// context.
		KeyboardFocusManager.setCurrentKeyboardFocusManager(null);

		if (Constants.OS == 1) {
			addComponentListener(new RdesktopComponentAdapter());
		}

		setTitle("subframe");
		setVisible(true);
	}

	public SubPanel getPanel() {
		return canvas;
	}

	/**
	 * Notify canvas when it gains and loses the focus
	 * 
	 */
	class RdesktopFocusListener implements FocusListener {
		public void focusGained(FocusEvent e) {
			if (Constants.OS == 1) {
				canvas
						.repaint(0, 0, Options.width,
								Options.height);
			}

			canvas.gainedFocus();
		}

		public void focusLost(FocusEvent e) {
			canvas.lostFocus();
		}
	}

	/**
	 * Notify canvas when the window gains or loses focus
	 */
	class RdesktopWindowAdapter extends WindowAdapter {

		public void windowClosing(WindowEvent e) {
			// Closing only hides the frame, so its window list and ids stay in place.
			SubFrame.this.setVisible(false);
		}

		public void windowLostFocus(WindowEvent e) {
			canvas.lostFocus();
		}

		public void windowDeiconified(WindowEvent e) {
			if (Constants.OS == 1) {
				canvas.repaint(0, 0,
						Options.width, Options.height);
			}

			canvas.gainedFocus();
		}

		public void windowActivated(WindowEvent e) {
			if (Constants.OS == 1) {
				canvas.repaint(0, 0,
						Options.width, Options.height);
			}

			canvas.gainedFocus();
		}

		public void windowGainedFocus(WindowEvent e) {
			if (Constants.OS == 1) {
				canvas.repaint(0, 0,
						Options.width, Options.height);
			}

			canvas.gainedFocus();
		}
	}

	class RdesktopComponentAdapter extends ComponentAdapter {
		public void componentMoved(ComponentEvent e) {
			canvas.repaint(0, 0, Options.width, Options.height);
		}
	}

	public SeamlessList getSeamless_list() {
		return seamless_list;
	}

	private long groupId = 0;

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	private long rootWinId = 0;

	public long getRootWinId() {
		return rootWinId;
	}

	public void setRootWinId(long rootWinId) {
		this.rootWinId = rootWinId;
	}

	/**
	 * Returns null when no tracked window has this id.
	 */
	public SeamlessWindow getWindowById(long id) {
		return seamless_list.getWindowById(id);
	}

	public void addSubWindow(long id, int state, long parentId) {
		SeamlessWindow sw = new SeamlessWindow(id, state, parentId);
		seamless_list.add(sw);
	}

	public void removeSubWindow(long id) {
		SeamlessWindow sw = seamless_list.getWindowById(id);
		// The window leaves the list before the rebuild, so its rectangle drops out of the new
		// shape.
		seamless_list.remove(sw);
		if (seamless_list.updatePath(sw)) {
			AWTUtilities.setWindowShape(this, seamless_list.getPath());
		}
	}

	public void setSubWindowPosition(long id, int x, int y, int width,
			int height) {
		SeamlessWindow sw = seamless_list.getWindowById(id);
		sw.setPosition(x, y, width, height);
		// The whole shape is rebuilt from every window. For example, windows at (0,0,100,100) and
		// (200,0,50,50) give two rectangles, and the gap between them falls outside the window.
		if (seamless_list.updatePath(sw)) {
			AWTUtilities.setWindowShape(this, seamless_list.getPath());
		}
	}

	class SeamlessList extends ArrayList<SeamlessWindow> {
		private GeneralPath seamlessPath;
		private boolean stateChanged;

		SeamlessList() {
			seamlessPath = new GeneralPath();
			stateChanged = false;
		}

		public GeneralPath getPath() {
			return seamlessPath;
		}

		public synchronized void setUpdatePathRequest(boolean request) {
			stateChanged = request;
		}

		/**
		 * Rebuild the window shape from the bounds of all windows in the list
		 */
		public boolean updatePath(SeamlessWindow sw) {
			// The reset comes first so that rectangles of removed or moved windows do not linger
			// in the path.
			seamlessPath.reset();
			for (SeamlessWindow win : this) {
				// A false connect flag keeps each rectangle a separate subpath rather than joining
				// it to the previous one.
				seamlessPath.append(win.getbounds(), false);
			}

			setUpdatePathRequest(false);
			return true;
		}

		public SeamlessWindow getWindowById(long id) {
			for (SeamlessWindow win : this) {
				if (win.getId() == id)
					return win;
			}
			return null;
		}

		public void clear() {
			// Clearing the path with the list keeps the two in step for the next rebuild.
			seamlessPath.reset();
			super.clear();
		}

		public SeamlessWindow getRootWindow() {
			// The root is the first window whose parent id is 0; null when there is none.
			for (SeamlessWindow sw : this) {
				if (sw.getParent() == 0)
					return sw;
			}
			return null;
		}
	}
}
