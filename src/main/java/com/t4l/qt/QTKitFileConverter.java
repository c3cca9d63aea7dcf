package com.t4l.qt;

import com.t4l.OSTricks;

import java.util.Arrays;
import java.util.List;

/**
 * Converts movies to MP4 through QTKit, the Mac's QuickTime framework, by its native library
 * "QTKitFileConverter"; it works only on a Mac that has the library.
 */
public class QTKitFileConverter {
	private static final String[] SUFFIXES = { "mov", "qt", "avi", "dv", "3gp", "3g2", "mpg", "mpeg", "m4v", "mp4" };
	private static Boolean supported;

	public static synchronized boolean isPlatformSupported() {
		// The check runs once and its result is kept. synchronized makes concurrent first callers
		// share one load attempt.
		if (supported == null) {
			boolean b = false;
			if (OSTricks.usingMac) {
				try {
					System.loadLibrary("QTKitFileConverter");
					b = true;
				} catch (Throwable t) {
					b = false;
				}
			}
			supported = Boolean.valueOf(b);
		}
		return supported.booleanValue();
	}

	/** The suffixes of the movies QTKit reads (a new list on each call). */
	public static List<String> getSupportedFiles() {
		// A copy is passed because Arrays.asList is backed by its array, and callers could
		// otherwise change SUFFIXES.
		return Arrays.asList(SUFFIXES.clone());
	}

	/** Whether QTKit reads movies of that suffix (whatever the case); null never matches. */
	public static boolean isSupported(String suffix) {
		for (String s : SUFFIXES) {
			if (s.equalsIgnoreCase(suffix))
				return true;
		}
		return false;
	}
}
