package com.t4l.mac.jni;

import com.t4l.OSTricks;

/**
 * Camera capture through QuickTime's capture framework, by the Mac native library "QTCapture".
 */
public class QTCapture {
	private static final boolean available = load();

	private static boolean load() {
		if (!OSTricks.usingMac)
			return false;
		try {
			System.loadLibrary("QTCapture");
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/** Whether the native capture library is loaded (only ever on a Mac that has it). */
	public static boolean isAvailable() {
		return available;
	}
}
