package com.t4l.util;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;

/**
 * Finds out what an administrator's policy and the platform allow the program here, and logs it
 * once at start-up, so a problem report shows why a feature (opening files with other programs,
 * saving in the user's folders) could not work.
 */
public class GroupPolicy {

	/** Logs the profile: the system, the desktop services available and the folders writable. */
	public static void profile() {
		System.out.println(describe());
	}

	static String describe() {
		StringBuilder sb = new StringBuilder("GroupPolicy: ");
		sb.append(System.getProperty("os.name")).append(' ').append(System.getProperty("os.version"));
		// Desktop.getDesktop throws when headless, so this check must come first; the && then
		// keeps it from being called.
		boolean desktop = !GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported();
		sb.append(", open files: ").append(desktop && Desktop.getDesktop().isSupported(Desktop.Action.OPEN));
		sb.append(", browse: ").append(desktop && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE));
		sb.append(", home writable: ").append(writable(System.getProperty("user.home")));
		sb.append(", temp writable: ").append(writable(System.getProperty("java.io.tmpdir")));
		return sb.toString();
	}

	/**
	 * Tests writability by creating and deleting a file. Any exception, including a
	 * SecurityException, counts as not writable, and so does a file that cannot be deleted.
	 */
	private static boolean writable(String path) {
		if (path == null)
			return false;
		try {
			File f = File.createTempFile("policy", ".tmp", new File(path));
			return f.delete();
		} catch (Exception e) {
			return false;
		}
	}
}
