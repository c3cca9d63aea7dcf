package com.t4l.io;

import java.io.File;

/**
 * A file that is also found when its path was written on another system: backslashes are read as
 * folder separators, and the thorough checks match each name in the path without regard to case,
 * as Windows and the Mac do. Once matched, the path and name are those of the file on disk.
 */
public class BetterFile extends File {
	private static final long serialVersionUID = 1L;

	/** The file on disk this path matched, if a thorough check found one. */
	private File match;

	public BetterFile(String path) {
		// Where the separator is '/', "a\b.txt" becomes "a/b.txt". On Windows the path is kept as
		// given.
		super(File.separatorChar == '/' ? path.replace('\\', '/') : path);
	}

	/**
	 * The file as a <code>BetterFile</code>: the same object if it is one already, null for null.
	 */
	public static BetterFile getBetterFile(File file) {
		// A BetterFile is returned as itself, keeping any match it has already found.
		if (file == null || file instanceof BetterFile)
			return (BetterFile) file;
		return new BetterFile(file.getPath());
	}

	public static boolean exists(String path) {
		return new BetterFile(path).exists();
	}

	/**
	 * Whether the file exists, waiting at most <code>timeout</code> milliseconds for the answer: a
	 * folder on an unreachable network volume counts as missing instead of blocking the caller.
	 *
	 * @param thorough whether names in the path may differ in case
	 */
	public static boolean exists(File file, final boolean thorough, long timeout) {
		final BetterFile f = getBetterFile(file);
		// [0] holds the answer and [1] whether it has arrived; both are read and written under the
		// array's lock.
		final boolean[] result = new boolean[2];
		Thread t = new Thread("BetterFile.exists " + f) {
			@Override
			public void run() {
				boolean b = f.exists(thorough);
				synchronized (result) {
					result[0] = b;
					result[1] = true;
					result.notifyAll();
				}
			}
		};
		// Daemon, so a check still blocked on an unreachable volume cannot keep the program from
		// exiting; after a timeout it is left running.
		t.setDaemon(true);
		t.start();
		long end = System.currentTimeMillis() + timeout;
		synchronized (result) {
			while (!result[1]) {
				// wait can return early, so each wait uses only the time left: with a timeout of
				// 500 and 200 ms gone, the next wait is 300. With a timeout of 0, only an answer
				// that has already arrived counts.
				long wait = end - System.currentTimeMillis();
				if (wait <= 0)
					return false;
				try {
					result.wait(wait);
				} catch (InterruptedException e) {
					// An interrupt while waiting counts as missing.
					return false;
				}
			}
			return result[0];
		}
	}

	/** Whether the file exists at exactly this path (or at the path a thorough check matched). */
	@Override
	public boolean exists() {
		return exists(false);
	}

	/**
	 * @param thorough when the exact path is missing, whether to look for a file whose names
	 *            differ only in case
	 */
	public boolean exists(boolean thorough) {
		// A match found earlier is used for as long as it still exists.
		if (match != null && match.exists())
			return true;
		if (super.exists())
			return true;
		if (!thorough)
			return false;
		// Remembered, so the getters below report the file on disk from now on.
		match = findIgnoringCase(getAbsoluteFile());
		return match != null;
	}

	@Override
	public String getAbsolutePath() {
		// This and the getters below report the matched file once there is one.
		return match != null ? match.getAbsolutePath() : super.getAbsolutePath();
	}

	@Override
	public String getName() {
		return match != null ? match.getName() : super.getName();
	}

	@Override
	public String getPath() {
		return match != null ? match.getPath() : super.getPath();
	}

	@Override
	public boolean isFile() {
		return match != null ? match.isFile() : super.isFile();
	}

	@Override
	public boolean isDirectory() {
		return match != null ? match.isDirectory() : super.isDirectory();
	}

	@Override
	public boolean canRead() {
		return match != null ? match.canRead() : super.canRead();
	}

	@Override
	public long length() {
		return match != null ? match.length() : super.length();
	}

	@Override
	public long lastModified() {
		return match != null ? match.lastModified() : super.lastModified();
	}

	/** The existing file whose path equals this one but for case, or null. */
	private static File findIgnoringCase(File f) {
		// At each level the exact name is used when it exists; only a missing name makes its
		// parent folder be listed.
		if (f.exists())
			return f;
		File parent = f.getParentFile();
		if (parent == null)
			return null;
		parent = findIgnoringCase(parent);
		String[] names = parent == null ? null : parent.list();
		if (names == null)
			return null;
		// When several names differ only in case, the first in listing order wins.
		for (int i = 0; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(f.getName()))
				return new File(parent, names[i]);
		}
		return null;
	}
}
