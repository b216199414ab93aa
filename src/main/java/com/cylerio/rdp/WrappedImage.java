package com.cylerio.rdp;

import java.awt.image.BufferedImage;

/**
 * Wraps the backstore, the image of the remote screen
 */
public class WrappedImage {

	private final BufferedImage bi;

	public WrappedImage(int width, int height, int type) {
		bi = new BufferedImage(width, height, type);
	}

	public BufferedImage getBufferedImage() {
		return bi;
	}

	public BufferedImage getSubimage(int x, int y, int w, int h) {
		return bi.getSubimage(x, y, w, h);
	}

	/** Sets a rectangle of pixels, row by row from offset in data */
	public void setRGB(int x, int y, int w, int h, int[] data, int offset, int scansize) {
		bi.setRGB(x, y, w, h, data, offset, scansize);
	}
}
