package com.t4l.util.jni;

import java.io.File;

/**
 * Calls into the Windows helper library (WinJNI.dll) that ships with the Windows install. The
 * library is loaded only on Windows; where it is missing the calls answer as failed (-1, false)
 * and the callers take their other routes.
 */
public class WinJNI {
	/**
	 * Loaded once, when the class is first used. Every call after that reads this flag and never
	 * tries loading again.
	 */
	private static final boolean AVAILABLE = load();

	private static boolean load() {
		if (!System.getProperty("os.name", "").toUpperCase().contains("WINDOWS"))
			return false;
		try {
			System.loadLibrary("WinJNI");
			return true;
		} catch (Throwable t) {
			System.err.println("WinJNI: the native library is not available: " + t);
			return false;
		}
	}

	private static native long nativeGetDiskFreeSpace(String path);

	private static native boolean nativeLaunchProcess(String path, String arguments);

	/** @return the bytes free on the disk holding <code>path</code>, or -1 if unknown */
	public static long getDiskFreeSpace(String path) {
		return AVAILABLE ? nativeGetDiskFreeSpace(path) : -1;
	}

	/**
	 * Opens a file with the program the system associates with it (ShellExecute).
	 * 
	 * @return true if it was launched, false if it could not be (or the library is missing)
	 */
	public static boolean launchProcess(File file, String arguments) {
		// The && keeps the native method from being called at all when the library is not loaded.
		return AVAILABLE && nativeLaunchProcess(file.getAbsolutePath(), arguments);
	}
}
