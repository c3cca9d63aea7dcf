package com.t4l.mac.jni;

import com.t4l.OSTricks;

/**
 * File system calls through the Mac native library "MacIO", which is loaded only on a Mac. Where
 * the library is missing a call throws an UnsatisfiedLinkError.
 */
public class MacIO {
	static {
		if (OSTricks.usingMac) {
			try {
				System.loadLibrary("MacIO");
			} catch (Throwable t) {
				System.err.println("MacIO: the native library could not be loaded: " + t);
			}
		}
	}

	/** The bytes free on the volume holding the path. */
	public static native long getDiskFreeSpace(String path);
}
