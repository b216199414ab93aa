/*
 * Holds one seamless window's id, state, parent, group and rectangle as mutable fields, set
 * through the setters and read back through the getters and getbounds.
 */
package com.cylerio.rdp.seamless;

import java.awt.Rectangle;

	/**
	 * Ordering uses the id alone; position, state and parent are ignored.
	 */
	class SeamlessWindow implements Comparable {
		private long id;
		private int xoffset;
		private int yoffset;
		private int width;
		private int height;
		private int state;
		private long parent_id;
		/**
		 * Stays 0 until setGroup is called, since the constructor does not take it.
		 */
		private long group_id;

		SeamlessWindow(long id, int state, long parentId) {
			this.id = id;
			this.state = state;
			this.parent_id = parentId;
		}

		public long getId() {
			return this.id;
		}

		public void setState(int state) {
			this.state = state;
		}

		public void setParent(long parent) {
			this.parent_id = parent;
		}

		public long getParent() {
			return parent_id;
		}

		public void setGroup(long group) {
			this.group_id = group;
		}

		public long getGroup() {
			return group_id;
		}

		public void setPosition(int x, int y, int width, int height) {
			this.xoffset = x;
			this.yoffset = y;
			this.width = width;
			this.height = height;
		}

		public Rectangle getbounds() {
			// Returns a new Rectangle on each call, so changing it leaves the window as it is;
			// before setPosition it is 0,0,0,0.
			return new Rectangle(xoffset, yoffset, width, height);
		}

		public int compareTo(Object o) {
			SeamlessWindow other = (SeamlessWindow) o;
			return Long.compare(this.id, other.id);
		}

	}
