package com.t4l.doc;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The menu of the documents opened last, newest first; choosing one opens it through the window.
 * The documents are kept in the roaming preferences "protected.recentFile1" (the newest) to
 * "protected.recentFile50", which the library's recent documents list too: an open is recorded
 * there by {@link #addRecentDocument}.
 */
public class RecentDocumentMenu extends LocalizedMenu {
	private static final long serialVersionUID = 1L;
	static final String KEY = "protected.recentFile";
	/**
	 * All 50 slots are always kept. The menu's maximum limits only how many are listed.
	 */
	static final int SLOTS = 50;

	private final ApplicationFrame<?> frame;
	private final Component parent;
	private final int maximum;

	/**
	 * @param frame the window that opens the chosen document, and says which files are listed
	 * @param parent where it is told that a chosen document is no longer there
	 * @param maximum the most documents listed
	 */
	public RecentDocumentMenu(ApplicationFrame<?> frame, Component parent, int maximum) {
		super("RecentDocumentMenu");
		this.frame = frame;
		this.parent = parent;
		this.maximum = maximum;
		// The list is rebuilt each time the menu opens, so documents recorded by other windows
		// show up.
		addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				update();
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		update();
	}

	/**
	 * Records an opened document as the newest recent one, if the window lists such files (see
	 * ApplicationFrame.isFileAddedToRecentDocuments); an older entry of the same file goes.
	 * 
	 * @param source what the document was opened by
	 */
	public static void addRecentDocument(ApplicationFrame<?> frame, Object source, File file) {
		PreferenceManager prefs = PreferenceManager.roaming;
		// Without roaming preferences nothing is recorded.
		if (file == null || prefs == null || !frame.isFileAddedToRecentDocuments(source, file))
			return;
		// Entries are stored as absolute paths and compared as strings.
		String path = file.getAbsolutePath();
		List<String> paths = new ArrayList<String>();
		// The new path goes first and the others keep their order, with any older entry of the
		// same path left out. For example, slots A, B, C with B opened become B, A, C.
		paths.add(path);
		for (int i = 1; i <= SLOTS; i++) {
			String p = prefs.getString(KEY + i, null);
			if (p != null && !p.equals(path))
				paths.add(p);
		}
		// All 50 slots are rewritten, and those past the list are set to null. When the list holds
		// 51 paths, the oldest one falls off.
		for (int i = 1; i <= SLOTS; i++)
			prefs.setString(KEY + i, i <= paths.size() ? paths.get(i - 1) : null);
	}

	/** The recent documents still there that the window lists, the newest first. */
	List<File> getFiles() {
		List<File> files = new ArrayList<File>();
		// Stops at the menu's maximum or at slot 50. A missing or unlisted file is skipped without
		// counting, so a later slot can take its place.
		for (int i = 1; i <= SLOTS && files.size() < maximum && PreferenceManager.roaming != null; i++) {
			String path = PreferenceManager.roaming.getString(KEY + i, null);
			File f = path == null ? null : new File(path);
			if (f != null && f.isFile() && frame.isFileAddedToRecentDocuments(this, f))
				files.add(f);
		}
		return files;
	}

	/** Lists the recent documents again (as the menu opens). */
	void update() {
		removeAll();
		for (final File f : getFiles()) {
			JMenuItem item = new JMenuItem(f.getName());
			item.setToolTipText(f.getAbsolutePath());
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Checked again when chosen, since the file may have gone after the menu was
					// built.
					if (f.isFile())
						frame.open(f);
					else
						MessageDialog.showErrorDialog(parent, Strings.Get("ApplicationFrame.OpenFailed", f.getName()));
				}
			});
			add(item);
		}
		// With nothing listed, a disabled item says so, so the menu is never empty.
		if (getMenuComponentCount() == 0) {
			JMenuItem none = new JMenuItem(Strings.Get("PowerMenu.recentDocumentsEmpty"));
			none.setEnabled(false);
			add(none);
		}
	}
}
