package com.cylerio.rdp;

import com.cylerio.rdp.keymapping.KeyCode_FileBased;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * The input handler with the keymap: also sends the panel's keys, as scancodes
 */
public class Input_Localised_JPanel extends InputJPanel {

	public Input_Localised_JPanel(Component canvas, RdpJPanel rdp, final KeyCode_FileBased keys) {
		super(canvas, rdp);
		canvas.setFocusTraversalKeysEnabled(false); // Tab goes to the server too
		canvas.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				int key = keys.getScancode(e.getKeyCode());
				if (key >= 0)
					sendKey(key, true);
			}

			public void keyReleased(KeyEvent e) {
				int key = keys.getScancode(e.getKeyCode());
				if (key >= 0)
					sendKey(key, false);
			}
		});
	}
}
