/*
 * Keeps every sidebar entry in one list and shows in the JList only those that pass the current
 * type filter; showEntries rebuilds the shown list after each change. Two fixed folder entries
 * come first, then the folders the user added, read from a roaming preference, then the portal and
 * FTP entries when their preferences enable them. Adding, renaming and removing change the full
 * list, write the added folders back through store and redraw. The save pane calls select to
 * highlight the entry a location belongs to; the save listeners are static, so one list serves
 * every sidebar.
 */
package com.t4l.io.novel;

import com.t4l.io.MiscFileDialog;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.sidebar.FTPSidebarLocation;
import com.t4l.io.location.sidebar.FileSidebarLocation;
import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.io.location.sidebar.SidebarLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.FTPPreference;
import com.t4l.prefs.general.K12SharePreference;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileSystemView;

/**
 * The sidebar of the save pane: the places a document is often saved to (Desktop, Documents,
 * folders the user added, the online portal, an FTP server). The user may add folders, and rename
 * and remove the entries that allow it; the added folders are kept in the roaming preference
 * "NovelSidebar.folders".
 */
public class NovelSidebar extends JPanel {
	private static final long serialVersionUID = 1L;
	private static final String FOLDERS_KEY = "NovelSidebar.folders";
	/**
	 * Static, so shared by every sidebar; a copy-on-write list lets a listener be added while
	 * fireSaved is walking it.
	 */
	private static final List<ActionListener> saveListeners = new CopyOnWriteArrayList<ActionListener>();

	/**
	 * Every entry, including those the types filter hides; its order is the order shown.
	 */
	private final List<SidebarLocation> all = new ArrayList<SidebarLocation>();
	private final DefaultListModel<SidebarLocation> model = new DefaultListModel<SidebarLocation>();
	private final JList<SidebarLocation> list = new JList<SidebarLocation>(model);
	private final JButton addButton = new JButton(Strings.Get("NovelSidebar.AddFolder"));
	private Class<?>[] types;

	public NovelSidebar() {
		super(new BorderLayout(0, 4));
		FileSystemView view = FileSystemView.getFileSystemView();
		File desktop = new File(view.getHomeDirectory(), "Desktop");
		// The Desktop folder under the home directory when it exists, else the home directory
		// itself; setFilePath names the entry after the folder.
		all.add(fixed(desktop.isDirectory() ? desktop : view.getHomeDirectory(), null));
		all.add(fixed(view.getDefaultDirectory(), Strings.Get("NovelSidebar.Documents")));
		String stored = PreferenceManager.roaming == null ? null : PreferenceManager.roaming.getString(FOLDERS_KEY, null);
		if (stored != null) {
			// Each line is "nickname<tab>path": "Work\t/data/work" gives an entry named Work for
			// /data/work. Lines with no tab, or an empty nickname (tab at index 0), are skipped.
			for (String line : stored.split("\n")) {
				int tab = line.indexOf('\t');
				if (tab > 0) {
					FileSidebarLocation loc = new FileSidebarLocation();
					loc.setFilePath(line.substring(tab + 1));
					loc.setNickname(line.substring(0, tab));
					all.add(loc);
				}
			}
		}
		if (K12SharePreference.isEnabled())
			all.add(new K12ShareSidebarLocation());
		if (FTPPreference.isEnabled())
			all.add(new FTPSidebarLocation());
		showEntries();

		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				JLabel label = (JLabel) super.getListCellRendererComponent(l, value, index, isSelected, cellHasFocus);
				label.setIcon(((SidebarLocation) value).getIcon());
				return label;
			}
		});
		list.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				showMenu(e);
			}

			public void mouseReleased(MouseEvent e) {
				showMenu(e);
			}
		});
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File folder = MiscFileDialog.openFolderDialog(null, NovelSidebar.this, Strings.Get("NovelSidebar.AddFolder"));
				if (folder != null) {
					// A new entry takes its folder's name and, being serializable by default, is
					// kept by store.
					FileSidebarLocation loc = new FileSidebarLocation();
					loc.setFilePath(folder.getAbsolutePath());
					all.add(loc);
					store();
					showEntries();
				}
			}
		});
		add(new JScrollPane(list), BorderLayout.CENTER);
		add(addButton, BorderLayout.SOUTH);
	}

	/**
	 * Fixed entries cannot be renamed, removed or stored; a null nickname keeps the folder's own
	 * name.
	 */
	private static FileSidebarLocation fixed(File folder, String nickname) {
		FileSidebarLocation loc = new FileSidebarLocation();
		loc.setFilePath(folder.getAbsolutePath());
		if (nickname != null)
			loc.setNickname(nickname);
		loc.setEditable(false);
		loc.setDeletable(false);
		loc.setSerializable(false);
		return loc;
	}

	/**
	 * Tells a listener when the user signed in to the online portal from a sidebar (or a sign-in
	 * dialog); the event's source is the portal's {@link K12ShareSidebarLocation}.
	 */
	public static void addSaveListener(ActionListener l) {
		saveListeners.add(l);
	}

	/** Tells the save listeners that the portal's entry was signed in to. */
	public static void fireSaved(K12ShareSidebarLocation loc) {
		// Listeners run on the caller's thread, in the order they were added.
		ActionEvent e = new ActionEvent(loc, ActionEvent.ACTION_PERFORMED, "saved");
		for (ActionListener l : saveListeners)
			l.actionPerformed(e);
	}

	/**
	 * Shows only entries of some kinds (adding one of a kind not shown yet), or all for null;
	 * folders can be added only while folder entries are shown.
	 */
	public void setSidebarLocationTypes(Class<?>[] types) {
		// The array is cloned so a caller's later change cannot alter the filter. A kind with no
		// entry yet gets one from its no-argument constructor; a kind without one, such as
		// MediaServerSidebarLocation, which needs a path, ends in IllegalArgumentException.
		this.types = types == null ? null : types.clone();
		if (types != null) {
			for (Class<?> type : types) {
				if (!has(type)) {
					try {
						all.add((SidebarLocation) type.newInstance());
					} catch (Exception e) {
						throw new IllegalArgumentException("no entry can be made of " + type, e);
					}
				}
			}
		}
		showEntries();
	}

	private boolean has(Class<?> type) {
		for (SidebarLocation loc : all) {
			// isInstance also accepts subclasses of the kind asked for.
			if (type.isInstance(loc))
				return true;
		}
		return false;
	}

	private boolean isShown(SidebarLocation loc) {
		if (types == null)
			return true;
		for (Class<?> type : types) {
			if (type.isInstance(loc))
				return true;
		}
		return false;
	}

	private void showEntries() {
		model.clear();
		for (SidebarLocation loc : all) {
			if (isShown(loc))
				model.addElement(loc);
		}
		// A throwaway folder entry tests whether folder entries pass the filter.
		addButton.setVisible(types == null || isShown(new FileSidebarLocation()));
	}

	public void addListSelectionListener(ListSelectionListener l) {
		list.addListSelectionListener(l);
	}

	public SidebarLocation getSelectedLocation() {
		return list.getSelectedValue();
	}

	/** Selects the first entry, or the entry a location belongs to (none when none does). */
	public void select(IOLocation loc) {
		for (int i = 0; i < model.size(); i++) {
			// The earliest matching entry wins when entries overlap: if the home directory stands
			// in for a missing Desktop, a location inside Documents, when Documents lies under
			// home, selects that first entry. Selecting only on a change avoids firing the
			// selection listeners again.
			if (loc == null ? i == 0 : model.get(i).matches(loc)) {
				if (list.getSelectedIndex() != i)
					list.setSelectedIndex(i);
				return;
			}
		}
		// A folder outside every entry, such as one opened with the browse button, leaves nothing
		// selected.
		list.clearSelection();
	}

	private void showMenu(MouseEvent e) {
		// Platforms raise the popup trigger on either press or release, so both handlers come
		// here.
		if (!e.isPopupTrigger())
			return;
		int i = list.locationToIndex(e.getPoint());
		// locationToIndex gives -1 only for an empty list; otherwise it gives the nearest row.
		if (i < 0)
			return;
		final SidebarLocation loc = model.get(i);
		JPopupMenu menu = new JPopupMenu();
		JMenuItem rename = new JMenuItem(Strings.Get("NovelSidebar.Rename"));
		rename.setEnabled(loc.isEditable());
		rename.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				String name = JOptionPane.showInputDialog(NovelSidebar.this, Strings.Get("NovelSidebar.Rename"),
						loc.getNickname());
				// Cancelling (null) or a blank name leaves the nickname; others are trimmed first.
				if (name != null && name.trim().length() > 0) {
					loc.setNickname(name.trim());
					store();
					list.repaint();
				}
			}
		});
		JMenuItem remove = new JMenuItem(Strings.Get("NovelSidebar.Remove"));
		remove.setEnabled(loc.isDeletable());
		remove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				all.remove(loc);
				store();
				showEntries();
			}
		});
		menu.add(rename);
		menu.add(remove);
		menu.show(list, e.getX(), e.getY());
	}

	/** Keeps the serializable folder entries in the preferences. */
	private void store() {
		StringBuilder sb = new StringBuilder();
		for (SidebarLocation loc : all) {
			// Only serializable folder entries are written, so the fixed folders and the portal
			// and FTP entries are never stored; with none left the preference is set to null.
			if (loc.isSerializable() && loc instanceof FileSidebarLocation)
				sb.append(loc.getNickname()).append('\t').append(((FileSidebarLocation) loc).getFilePath()).append('\n');
		}
		if (PreferenceManager.roaming != null)
			PreferenceManager.roaming.setString(FOLDERS_KEY, sb.length() == 0 ? null : sb.toString());
	}
}
