package com.t4l.io;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds files that ship beside the program (settings, tools, content folders) without knowing
 * where it was installed.
 */
public class MiscFile {

	/** Decides whether a file that was found is the one wanted. */
	public static abstract class CriteriaChecker {
		public abstract boolean accepts(File file);
	}

	/** How many folder levels below a root a search through subfolders goes. */
	private static final int MAX_DEPTH = 3;

	/** Same as <code>findFile(name, log, true, false, false)</code>. */
	public static File findFile(String name, PrintStream log) {
		return findFile(name, log, true, false, false);
	}

	public static File findFile(String name, PrintStream log, boolean searchWorkingDirectory,
			boolean searchSubfolders, boolean ignoreCase) {
		return findFile(name, log, searchWorkingDirectory, searchSubfolders, ignoreCase, null);
	}

	/**
	 * Looks for a relative path in the working directory (if asked), then in each class path
	 * folder or the folder of each class path archive, then in their parent folders.
	 *
	 * @param log where each place tried is printed, or null
	 * @param searchSubfolders whether folders below those are searched too, a few levels deep
	 * @param ignoreCase whether names may differ in case
	 * @param criteria decides among the files found, or null to take the first
	 * @return the first existing file that meets the criteria, or null
	 */
	public static File findFile(String name, PrintStream log, boolean searchWorkingDirectory,
			boolean searchSubfolders, boolean ignoreCase, CriteriaChecker criteria) {
		// A linked set keeps the order and drops duplicates, so a folder shared by several class
		// path entries is searched once.
		Set<File> roots = new LinkedHashSet<File>();
		if (searchWorkingDirectory)
			roots.add(new File(System.getProperty("user.dir")).getAbsoluteFile());
		List<File> parents = new ArrayList<File>();
		for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
			if (entry.length() == 0)
				continue;
			File f = new File(entry).getAbsoluteFile();
			// For an archive this is its folder: "lib/app.jar" gives "lib".
			File root = f.isDirectory() ? f : f.getParentFile();
			if (root != null) {
				roots.add(root);
				if (root.getParentFile() != null)
					parents.add(root.getParentFile());
			}
		}
		// Parent folders come after every root, so a file beside the program wins over one a
		// folder above.
		roots.addAll(parents);
		for (File root : roots) {
			// With subfolders, the root and up to three levels below it are searched.
			File f = find(root, name, log, searchSubfolders ? MAX_DEPTH : 0, ignoreCase, criteria);
			if (f != null)
				return f;
		}
		return null;
	}

	/**
	 * Looks for a relative path in one folder.
	 *
	 * @param searchSubfolders whether folders below it are searched too, a few levels deep
	 */
	public static File findFile(String name, String directory, boolean searchSubfolders) {
		// A relative folder is resolved against the working directory.
		return find(new File(directory), name, null, searchSubfolders ? MAX_DEPTH : 0, false, null);
	}

	private static File find(File root, String name, PrintStream log, int depth, boolean ignoreCase,
			CriteriaChecker criteria) {
		File f = new File(root, name);
		if (log != null)
			log.println("MiscFile.findFile: trying " + f);
		if (ignoreCase) {
			// BetterFile reads backslashes as separators and matches names without regard to case;
			// when it finds a file, f becomes that file on disk.
			BetterFile b = new BetterFile(f.getPath());
			if (b.exists(true))
				f = new File(b.getAbsolutePath());
		}
		// A file the criteria reject does not end the search: subfolders and later roots are still
		// tried.
		if (f.exists() && (criteria == null || criteria.accepts(f)))
			return f;
		if (depth > 0) {
			// The search goes depth first in listing order, and the first accepted file wins.
			File[] children = root.listFiles();
			for (int i = 0; children != null && i < children.length; i++) {
				if (children[i].isDirectory()) {
					File found = find(children[i], name, log, depth - 1, ignoreCase, criteria);
					if (found != null)
						return found;
				}
			}
		}
		return null;
	}
}
