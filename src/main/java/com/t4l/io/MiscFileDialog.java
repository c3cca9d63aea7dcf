package com.t4l.io;

import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * The program's open and save dialogs. Each returns the chosen file, or null when the user
 * cancels, and starts where the previous dialog ended.
 */
public class MiscFileDialog {
	/**
	 * Parent folder of the last approved choice, shared by every dialog; null until one is
	 * approved.
	 */
	private static File lastDirectory;

	/** The Swing chooser, seen through the interface a native chooser also has. */
	private static class SwingChooser extends JFileChooser implements IFileChooser {
		private static final long serialVersionUID = 1L;

		public boolean hasHadError() {
			return false;
		}

		public boolean isFullScreenSupported() {
			return true;
		}

		public boolean protectsReplacedFiles() {
			return false;
		}
	}

	/** Shows the files a filter accepts, and every folder so the user can navigate, under a description. */
	static class DescribedFilter extends FileFilter {
		final FilenameFilter filter;
		private final String description;

		DescribedFilter(FilenameFilter filter, String description) {
			this.filter = filter;
			this.description = description;
		}

		@Override
		public boolean accept(File f) {
			// A null filter accepts every file. Folders always pass, else the user could not leave
			// the starting folder.
			return filter == null || f.isDirectory() || filter.accept(f.getParentFile(), f.getName());
		}

		@Override
		public String getDescription() {
			return description;
		}
	}

	/**
	 * Shows a chooser: the native Windows one on Vista and later where its library is installed,
	 * else (or when the native one fails) the Swing one.
	 *
	 * @param start the folder to start in, or a file to offer
	 * @return the chooser after the user approved a choice, or null if cancelled
	 */
	private static IFileChooser choose(Component parent, String title, int mode, FileFilter filter, File start,
			boolean save) {
		IFileChooser chooser = null;
		// Keeps the major number: "6.1" gives "6". Vista is 6, so 6 and above means Vista or
		// later; a non-numeric value skips the native chooser.
		String version = System.getProperty("os.version").replaceAll("\\..*", "");
		if (System.getProperty("os.name").startsWith("Windows") && version.matches("\\d+") && Integer.parseInt(version) >= 6) {
			try {
				// by name: the class needs the Windows library and is only built where it exists
				chooser = (IFileChooser) Class.forName("com.t4l.io.VistaFileChooser").newInstance();
			} catch (Throwable t) {
				System.err.println("MiscFileDialog: the native chooser is not available: " + t);
			}
		}
		// Runs at most twice: only a failing native chooser leads back here, and it is then
		// replaced by the Swing one.
		while (true) {
			if (chooser == null)
				chooser = new SwingChooser();
			chooser.setDialogTitle(title);
			chooser.setFileSelectionMode(mode);
			if (filter != null) {
				chooser.addChoosableFileFilter(filter);
				chooser.setFileFilter(filter);
			}
			if (start == null)
				start = lastDirectory;
			// A folder opens the chooser there; a file is offered as the selection.
			if (start != null && start.isDirectory())
				chooser.setCurrentDirectory(start);
			else if (start != null)
				chooser.setSelectedFile(start);
			int result = save ? chooser.showSaveDialog(parent) : chooser.showOpenDialog(parent);
			// A native failure retries with Swing rather than counting as a cancel; a Swing error
			// falls through and returns null.
			if ((result == JFileChooser.ERROR_OPTION || chooser.hasHadError()) && !(chooser instanceof SwingChooser)) {
				chooser = null;
				continue;
			}
			if (result != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null)
				return null;
			// Only an approved choice moves the next dialog's starting folder.
			lastDirectory = chooser.getSelectedFile().getParentFile();
			return chooser;
		}
	}

	public static File openFileDialog(File defaultFile, Component parent, FilenameFilter filter, String title) {
		return openFileDialog(defaultFile, parent, filter, title, null);
	}

	/**
	 * @param defaultFile the file or folder to start at, or null
	 * @param filter the files offered, or null for all files
	 * @param filterDescription how the offered files are described, or null for the filter's own
	 *            description
	 */
	public static File openFileDialog(File defaultFile, Component parent, FilenameFilter filter, String title,
			String filterDescription) {
		FileFilter f = null;
		if (filterDescription != null)
			f = new DescribedFilter(filter, filterDescription);
		else if (filter != null)
			f = new DescribedFilter(filter, filter instanceof FileFilter ? ((FileFilter) filter).getDescription() : title);
		IFileChooser chooser = choose(parent, title, JFileChooser.FILES_ONLY, f, defaultFile, false);
		return chooser == null ? null : chooser.getSelectedFile();
	}

	/** Lets the user choose an existing folder. */
	public static File openFolderDialog(File defaultFolder, Component parent, String title) {
		IFileChooser chooser = choose(parent, title, JFileChooser.DIRECTORIES_ONLY, null, defaultFolder, false);
		return chooser == null ? null : chooser.getSelectedFile();
	}

	/**
	 * Asks where to save a file. The file returned has the extension, and the user has agreed to
	 * replace it if it exists.
	 *
	 * @param defaultFolder the folder to start in, or null
	 * @param defaultName the name offered, without extension
	 * @param extension the suffix without dot, or null for none
	 */
	public static File saveFileDialog(File defaultFolder, Component parent, String title, String defaultName,
			String extension) {
		String suffix = extension == null || extension.length() == 0 ? "" : "." + extension;
		File folder = defaultFolder != null ? defaultFolder : lastDirectory;
		File start = defaultName == null ? folder : new File(folder, defaultName + suffix);
		IFileChooser chooser = choose(parent, title, JFileChooser.FILES_ONLY,
				suffix.length() > 0 ? new DescribedFilter(new SuffixFileFilter(extension), "*" + suffix) : null, start, true);
		if (chooser == null)
			return null;
		File chosen = chooser.getSelectedFile();
		File f = chosen;
		// Case is ignored, so "Photo.JPG" is kept for "jpg" while "Photo" becomes "Photo.jpg".
		if (suffix.length() > 0 && !f.getName().toLowerCase().endsWith(suffix.toLowerCase()))
			f = new File(f.getParentFile(), f.getName() + suffix);
		// Ask unless the chooser confirms replacement itself and saw this very name; once the
		// suffix has been added, it did not.
		if (f.exists() && (f != chosen || !chooser.protectsReplacedFiles())) {
			int choice = JOptionPane.showConfirmDialog(parent, Strings.Get("IO.ReplaceFileQuestion", f.getName()),
					title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (choice != JOptionPane.YES_OPTION)
				return null;
		}
		return f;
	}

	/**
	 * Asks for the location and name of a new folder to save into. The folder returned may not
	 * exist yet; if it exists, the user has agreed to write into it.
	 */
	public static File saveFolderDialog(File defaultFolder, Component parent, String title, String defaultName) {
		File f = saveFileDialog(defaultFolder, parent, title, defaultName, null);
		// An existing folder is returned for writing into; an existing plain file of that name
		// cannot become one.
		if (f != null && f.isFile()) {
			JOptionPane.showMessageDialog(parent, Strings.Get("IO.NotAFolder", f.getName()), title,
					JOptionPane.ERROR_MESSAGE);
			return null;
		}
		return f;
	}

	/**
	 * Warns the user when content folders that come with the program are missing from the shared
	 * media folder, naming them. The warning shows on the event thread.
	 */
	public static void showMissingFilesDialog(String applicationName, String[] folderNames) {
		final List<String> missing = new ArrayList<String>();
		for (int i = 0; i < folderNames.length; i++) {
			if (!MiscIO.isDirectory(MiscIO.getMediaDirectory(folderNames[i]), true))
				missing.add(folderNames[i]);
		}
		if (missing.isEmpty())
			return;
		StringBuilder list = new StringBuilder();
		for (String s : missing)
			list.append(list.length() > 0 ? ", " : "").append(s);
		final String message = Strings.Get("IO.MissingContentFolders", applicationName, list.toString());
		// Logged as well, so a headless run still reports it.
		System.err.println(message);
		if (GraphicsEnvironment.isHeadless())
			return;
		// Queued on the event thread, so any thread may call this; it returns before the warning
		// shows.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(null, message, Strings.Get("IO.MissingContentFoldersTitle"),
						JOptionPane.WARNING_MESSAGE);
			}
		});
	}
}
