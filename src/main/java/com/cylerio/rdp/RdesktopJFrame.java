package com.cylerio.rdp;

import javax.swing.JFrame;

/**
 * The main window: shows the remote screen on its canvas
 */
public class RdesktopJFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	public RdesktopJFrame(RdesktopJPanel canvas) {
		super("Remote desktop");
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setContentPane(canvas);
		setResizable(false);
		pack();
		setVisible(true);
	}
}
