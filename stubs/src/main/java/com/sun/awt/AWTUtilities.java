/*
 * Stand-in for com.sun.awt.AWTUtilities, which is gone from JDK 17: hands on to the public
 * java.awt.Window API that replaced it.
 */
package com.sun.awt;

import java.awt.Shape;
import java.awt.Window;

public final class AWTUtilities {

	public static void setWindowShape(Window window, Shape shape) {
		window.setShape(shape);
	}
}
