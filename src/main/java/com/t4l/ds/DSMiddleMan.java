package com.t4l.ds;

import com.t4l.OSTricks;

/** Whether DirectShow is reachable from Java, through the Windows native library "dsj". */
public class DSMiddleMan {
	private static Boolean working;

	/** False anywhere but on Windows with the library installed. */
	public static synchronized boolean isDSJavaWorking() {
		// The load is tried once and its result kept. Synchronized so concurrent first calls don't
		// load twice.
		if (working == null) {
			boolean b = false;
			if (OSTricks.usingWindows) {
				try {
					System.loadLibrary("dsj");
					b = true;
				} catch (Throwable t) {
					b = false;
				}
			}
			working = Boolean.valueOf(b);
		}
		return working.booleanValue();
	}
}
