/*
 * Builds a save pane's browser: a sidebar of places beside a navigation row, a list of the current
 * folder's contents and a browse button, all driven by one LocationHistory. Each way of moving
 * (double-clicking a folder, the back, up and browse buttons, picking a sidebar entry, or the
 * remembered folder when the pane first appears) goes through the history, whose change listener
 * calls showLocation on the event thread. showLocation updates the row and the sidebar's selection
 * at once, then lists the folder's children on a fresh thread and fills the list later, but only
 * if no newer folder was asked for meanwhile. A sidebar entry is turned into a location on its own
 * thread, since that may need the network or a dialog.
 */
package com.t4l.io.novel;

import com.t4l.UserCancelledException;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFactory;
import com.t4l.io.location.IOLocationFilter;
import com.t4l.io.location.LocationHistory;
import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.io.location.sidebar.SidebarLocation;
import com.t4l.online.CredentialsException;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.T4LSaveLocationPane;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicPanelUI;

/**
 * The look of a save pane: a {@link NovelSidebar} of places, a row to go back and up with the
 * folder's name, the folder's contents (read on another thread) and a button to browse for any
 * folder. Opening a folder shows it; choosing a file (or an online project) takes its name as the
 * name to save under. The folder shown is the pane's location; a folder on this machine is
 * remembered under the preference the pane's client property "sidebarPreferenceKey" names.
 */
public class NovelSavePaneUI extends BasicPanelUI {
	private final T4LSaveLocationPane pane;
	private final NovelSidebar sidebar = new NovelSidebar();
	private final LocationHistory history = new LocationHistory();
	private final DefaultListModel<IOLocation> model = new DefaultListModel<IOLocation>();
	private final JList<IOLocation> list = new JList<IOLocation>(model);
	private final JButton backButton = new JButton(Strings.Get("NovelSavePaneUI.Back"));
	private final JButton upButton = new JButton(Strings.Get("NovelSavePaneUI.Up"));
	private final JButton browseButton = new JButton(Strings.Get("NovelSavePaneUI.Browse"));
	private final JLabel folderLabel = new JLabel(" ");
	private final JPanel navigationRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
	private final JPanel browser = new JPanel(new BorderLayout(0, 4));
	/**
	 * Null lists every child; showLocation copies it into a local before its listing thread
	 * starts.
	 */
	private IOLocationFilter filter;
	/** Counts the folders asked for, so a slow answer for a folder left already is dropped. */
	private int generation;

	/**
	 * Lays out the browser panel (row on top, scrolled list in the centre, browse button at the
	 * bottom right) and wires the listeners; nothing joins the pane until installUI adds the
	 * sidebar and the browser.
	 */
	public NovelSavePaneUI(T4LSaveLocationPane pane) {
		this.pane = pane;
		navigationRow.add(backButton);
		navigationRow.add(upButton);
		navigationRow.add(folderLabel);
		browser.add(navigationRow, BorderLayout.NORTH);
		JScrollPane scroll = new JScrollPane(list);
		scroll.setPreferredSize(new Dimension(360, 220));
		browser.add(scroll, BorderLayout.CENTER);
		JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		south.add(browseButton);
		browser.add(south, BorderLayout.SOUTH);
		sidebar.setPreferredSize(new Dimension(160, 220));

		list.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				JLabel label = (JLabel) super.getListCellRendererComponent(l, value, index, isSelected, cellHasFocus);
				// The text comes from the default renderer; only the icon depends on the child,
				// the folder icon for navigable ones and the file icon otherwise.
				label.setIcon(UIManager.getIcon(((IOLocation) value).isNavigable() ? "FileView.directoryIcon"
						: "FileView.fileIcon"));
				return label;
			}
		});
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				IOLocation loc = list.getSelectedValue();
				if (loc == null)
					return;
				// One click on a folder only selects it and two open it; one click on a file puts
				// its name into the pane's save name, so saving overwrites that file unless the
				// user edits the name.
				if (loc.isNavigable()) {
					if (e.getClickCount() == 2)
						history.setLocation(loc);
				} else {
					NovelSavePaneUI.this.pane.setSaveName(loc.getName());
				}
			}
		});
		history.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// The history can change off the event thread, because open's worker thread calls
				// setLocation, and showLocation touches Swing components, so it is moved to the
				// event thread when needed.
				if (EventQueue.isDispatchThread())
					showLocation();
				else
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							showLocation();
						}
					});
			}
		});
		sidebar.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				SidebarLocation loc = sidebar.getSelectedLocation();
				// showLocation itself calls sidebar.select, which fires this listener; without the
				// matches check each folder shown would reopen its own sidebar entry. Adjusting
				// events are skipped so one click opens an entry only once.
				if (!e.getValueIsAdjusting() && loc != null && !loc.matches(history.getLocation()))
					open(loc);
			}
		});
		ActionListener buttons = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == backButton) {
					history.back();
				} else if (e.getSource() == upButton) {
					IOLocation loc = history.getLocation();
					// At a root getParent is null and nothing happens; showLocation also disables
					// the button there.
					if (loc != null && loc.getParent() != null)
						history.setLocation(loc.getParent());
				} else {
					File folder = MiscFileDialog.openFolderDialog(null, NovelSavePaneUI.this.pane,
							Strings.Get("NovelSavePaneUI.Browse"));
					// Null means the user closed the folder dialog, so the folder shown stays.
					if (folder != null)
						history.setLocation(new FileLocation(folder));
				}
			}
		};
		backButton.addActionListener(buttons);
		upButton.addActionListener(buttons);
		browseButton.addActionListener(buttons);
	}

	public void installUI(JComponent c) {
		super.installUI(c);
		c.add(sidebar, BorderLayout.WEST);
		c.add(browser, BorderLayout.CENTER);
		c.addAncestorListener(new AncestorListener() {
			public void ancestorAdded(AncestorEvent event) {
				// Only the first time the pane appears is a starting folder picked; later re-adds
				// keep the folder shown.
				if (history.getLocation() == null)
					showFirstLocation();
			}

			public void ancestorRemoved(AncestorEvent event) {
			}

			public void ancestorMoved(AncestorEvent event) {
			}
		});
	}

	public void uninstallUI(JComponent c) {
		c.remove(sidebar);
		c.remove(browser);
		super.uninstallUI(c);
	}

	public NovelSidebar getSidebar() {
		return sidebar;
	}

	public void setBrowseButtonVisible(boolean b) {
		browseButton.setVisible(b);
	}

	public void setNavigationRowVisible(boolean b) {
		navigationRow.setVisible(b);
	}

	/** The folders shown; the current one is where the pane saves. */
	public LocationHistory getLocationHistory() {
		return history;
	}

	/** Chooses which of a folder's contents are shown (null shows all). */
	public void setFilter(IOLocationFilter filter) {
		this.filter = filter;
		showLocation();
	}

	/** The folder remembered for this pane, else the first sidebar entry's. */
	private void showFirstLocation() {
		Object key = pane.getClientProperty("sidebarPreferenceKey");
		// The remembered path is used only when the key is set, the preferences exist and the path
		// is still a folder; otherwise selecting the first sidebar entry fires the selection
		// listener, which opens that entry.
		String path = key == null || PreferenceManager.roaming == null ? null
				: PreferenceManager.roaming.getString(key.toString(), null);
		if (path != null && new File(path).isDirectory())
			history.setLocation(new FileLocation(new File(path)));
		else
			sidebar.select(null);
	}

	/** Makes a sidebar entry's location on another thread (it may ask the network) and shows it. */
	private void open(final SidebarLocation loc) {
		// Looked up here on the caller's thread, because the sign-in dialog needs it later from
		// the event thread.
		final Frame frame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, pane);
		new Thread("NovelSavePaneUI.open") {
			public void run() {
				try {
					// setLocation runs on this worker thread; the history's listener moves the
					// redraw to the event thread.
					history.setLocation(loc.createIOLocation(null));
				} catch (CredentialsException e) {
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							// Only the portal's entry can be signed in to; when sign-in succeeds
							// the entry is opened again, and when it returns false nothing more
							// happens.
							if (loc instanceof K12ShareSidebarLocation
									&& IOLocationFactory.doK12ShareAuthentication(frame, (K12ShareSidebarLocation) loc))
								open(loc);
						}
					});
				} catch (UserCancelledException e) {
					// the user closed the entry's dialog
				} catch (final IOException e) {
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							// The message of any other failure is shown in an error dialog on the
							// event thread.
							MessageDialog.showErrorDialog(pane, e.getMessage());
						}
					});
				}
			}
		}.start();
	}

	/** Shows the current folder: its name and, once read, its contents. */
	private void showLocation() {
		final IOLocation loc = history.getLocation();
		// These updates happen before the listing starts, so the row and the sidebar show the new
		// folder at once, and the old children are cleared rather than lingering while the new
		// ones are read.
		backButton.setEnabled(history.canGoBack());
		upButton.setEnabled(loc != null && loc.getParent() != null);
		folderLabel.setText(loc == null ? " " : loc.getName());
		sidebar.select(loc);
		model.clear();
		if (loc == null)
			return;
		Object key = pane.getClientProperty("sidebarPreferenceKey");
		// Only folders on this machine are remembered; opening a portal or FTP location leaves the
		// last remembered folder in place.
		if (key != null && loc instanceof FileLocation && PreferenceManager.roaming != null)
			PreferenceManager.roaming.setString(key.toString(), ((FileLocation) loc).getFile().getAbsolutePath());
		// For example, opening A (asked 1) and then B (asked 2): if A's listing finishes last, its
		// runnable sees 1 != 2 and drops it, so B's contents stay.
		final int asked = ++generation;
		final IOLocationFilter f = filter;
		new Thread("NovelSavePaneUI.list") {
			public void run() {
				IOLocation[] children;
				try {
					children = loc.listChildren(f, null);
				} catch (IOException e) {
					// A listing that fails shows an empty folder without an error.
					children = new IOLocation[0];
				}
				// Folders come first, then names ignoring case: a file "b.txt", a folder "Zed" and
				// a file "a.txt" sort as Zed, a.txt, b.txt.
				Arrays.sort(children, new Comparator<IOLocation>() {
					public int compare(IOLocation a, IOLocation b) {
						if (a.isNavigable() != b.isNavigable())
							return a.isNavigable() ? -1 : 1;
						return a.getName().compareToIgnoreCase(b.getName());
					}
				});
				final IOLocation[] shown = children;
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						if (asked != generation)
							return;
						for (IOLocation child : shown) {
							// Hidden children are dropped here, on the event thread, after
							// sorting.
							if (!child.isHidden())
								model.addElement(child);
						}
					}
				});
			}
		}.start();
	}
}
