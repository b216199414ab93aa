package com.cylerio.rdp;

/** Facts of the machine the client runs on */
public class Constants {

	/** the platform, from os.name: 1 on Windows, 2 on Linux, 3 on Mac OS, 0 elsewhere */
	public static final int OS = os(System.getProperty("os.name"));

	private static int os(String name) {
		if (name.startsWith("Windows"))
			return 1;
		if (name.startsWith("Linux"))
			return 2;
		return name.startsWith("Mac") ? 3 : 0;
	}
}
