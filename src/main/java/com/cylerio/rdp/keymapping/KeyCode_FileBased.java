package com.cylerio.rdp.keymapping;

import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * The keymap: each Java key code to its PC keyboard scancode. A line of the keymap file holds a
 * key code by its KeyEvent name, the scancode in hex and, for an extended key, "ext"; a line that
 * begins with # is a comment.
 */
public class KeyCode_FileBased {

	/** set in a scancode of an extended key */
	public static final int EXTENDED = 0x100;

	private final HashMap<Integer, Integer> scancodes = new HashMap<Integer, Integer>();

	public KeyCode_FileBased(InputStream keymap) throws IOException, ReflectiveOperationException {
		BufferedReader r = new BufferedReader(new InputStreamReader(keymap, "UTF-8"));
		String line;
		while ((line = r.readLine()) != null) {
			String[] f = line.trim().split("\\s+");
			if (f[0].isEmpty() || f[0].startsWith("#"))
				continue;
			int scancode = Integer.parseInt(f[1], 16);
			if (f.length > 2 && f[2].equals("ext"))
				scancode |= EXTENDED;
			scancodes.put(KeyEvent.class.getField(f[0]).getInt(null), scancode);
		}
		r.close();
	}

	/** The scancode of a key code, with EXTENDED set for an extended key; -1 if the keymap lacks it */
	public int getScancode(int keyCode) {
		Integer scancode = scancodes.get(keyCode);
		return scancode == null ? -1 : scancode;
	}
}
