package com.t4l.io;

import com.t4l.error.ErrorManager;
import com.t4l.util.Strings;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The program's temporary files. They are kept in a folder of the user's home, on the same volume
 * as the user's documents, so a finished temporary file can be renamed into place.
 */
public class FileManager {
	/** Whether the user is warned when the temporary folder's disk is almost full. */
	public static boolean WARN_FOR_LOW_DISK_SPACE = false;

	/** Free space below which the user is warned, unless a file needs more. */
	private static final long LOW_DISK_SPACE = 200L * 1024 * 1024;

	/** Files left in the temporary folder for longer than this are removed at start up. */
	private static final long OLD_FILE_AGE = 24L * 60 * 60 * 1000;

	/** The warning is repeated at most this often. */
	private static final long WARNING_INTERVAL = 10L * 60 * 1000;

	private static File tempDirectory;
	private static long lastWarning;

	/**
	 * Sets the temporary folder for the named program and removes files an earlier run left
	 * there more than a day ago.
	 */
	public static synchronized void initialize(String applicationName) {
		// For example, "~/.tech4learning/temp/" followed by the normalized program name.
		tempDirectory = new File(new File(System.getProperty("user.home"), ".tech4learning" + File.separator + "temp"),
				MiscIO.normalize(applicationName, true));
		// If the folder cannot be made, listFiles gives null and nothing is removed.
		tempDirectory.mkdirs();
		File[] old = tempDirectory.listFiles();
		long now = System.currentTimeMillis();
		for (int i = 0; old != null && i < old.length; i++) {
			// Only plain files older than a day (86,400,000 ms) are removed; folders are left
			// alone.
			if (old[i].isFile() && now - old[i].lastModified() > OLD_FILE_AGE)
				old[i].delete();
		}
	}

	private static synchronized File getTempDirectory() {
		// Without an earlier initialize, the name "T4L" is used, and its old files are cleaned up
		// too.
		if (tempDirectory == null)
			initialize("T4L");
		return tempDirectory;
	}

	/** A new, empty temporary file, deleted when the program exits. */
	public static File createTempFile() throws IOException {
		return createTempFile(-1, null, "temp", null, true);
	}

	/**
	 * Creates a new, empty temporary file with a name no other file has.
	 *
	 * @param expectedSize how many bytes the file will hold, or -1 if not known; the user is warned
	 *            when the disk has less space free (see {@link #WARN_FOR_LOW_DISK_SPACE})
	 * @param directory the folder, or null for the program's temporary folder
	 * @param prefix the start of the name
	 * @param suffix the suffix, with or without its dot, or null for none
	 * @param deleteOnExit whether the file is deleted when the program exits
	 */
	public static File createTempFile(long expectedSize, File directory, String prefix, String suffix,
			boolean deleteOnExit) throws IOException {
		if (directory == null)
			directory = getTempDirectory();
		directory.mkdirs();
		checkDiskSpace(directory, expectedSize);
		prefix = MiscIO.normalize(prefix == null ? "" : prefix, true);
		// File.createTempFile needs a prefix of at least three characters: "ab" becomes "ab_", and
		// an empty prefix becomes "___".
		while (prefix.length() < 3)
			prefix += "_";
		// "png" becomes ".png". An empty suffix gives a name with no suffix at all, where a null
		// passed to File.createTempFile would give ".tmp".
		if (suffix != null && suffix.length() > 0 && !suffix.startsWith("."))
			suffix = "." + suffix;
		File f = File.createTempFile(prefix, suffix == null ? "" : suffix, directory);
		if (deleteOnExit)
			f.deleteOnExit();
		return f;
	}

	private static void checkDiskSpace(File directory, long expectedSize) {
		if (!WARN_FOR_LOW_DISK_SPACE)
			return;
		long free = directory.getUsableSpace();
		// getUsableSpace gives 0 when the space cannot be found, so 0 is never warned about. The
		// limit is the larger of 200 MB and the expected size: a 500 MB file warns below 500 MB
		// free.
		if (free == 0 || free >= Math.max(LOW_DISK_SPACE, expectedSize))
			return;
		synchronized (FileManager.class) {
			long now = System.currentTimeMillis();
			// The check and the update share the class lock, so only one thread warns per ten
			// minutes; 0 means no warning yet.
			if (lastWarning != 0 && now - lastWarning < WARNING_INTERVAL)
				return;
			lastWarning = now;
		}
		// Shown in whole megabytes, rounded down: 150,000,000 bytes free shows as 143.
		final String message = Strings.Get("FileManager.LowDiskSpace", free / (1024 * 1024));
		ErrorManager.println(message);
		if (!GraphicsEnvironment.isHeadless()) {
			// The dialog is shown on the event thread, and the caller does not wait for it.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(null, message, Strings.Get("FileManager.LowDiskSpaceTitle"),
							JOptionPane.WARNING_MESSAGE);
				}
			});
		}
	}
}
