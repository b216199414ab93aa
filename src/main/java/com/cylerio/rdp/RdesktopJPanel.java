package com.cylerio.rdp;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * The main canvas: a panel of the session's size that paints the backstore
 */
public class RdesktopJPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final WrappedImage backstore;

	public RdesktopJPanel(int width, int height) {
		backstore = new WrappedImage(width, height, BufferedImage.TYPE_INT_RGB);
		setPreferredSize(new Dimension(width, height));
	}

	public WrappedImage getBackstore() {
		return backstore;
	}

	protected void paintComponent(Graphics g) {
		g.drawImage(backstore.getBufferedImage(), 0, 0, null);
	}
}
