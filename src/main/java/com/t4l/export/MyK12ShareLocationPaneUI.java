/*
 * Builds the contents of a pane that lists a portal account's online projects and acts on the
 * chosen ones. Each time the pane becomes showing, refresh reads the projects on a worker thread,
 * and show puts them into the list model on the event thread, along with the status text and
 * whether Sign In is visible. Open passes the selection to the listener, or opens each location
 * itself when there is no listener or it declines. Delete asks for confirmation, removes the
 * projects in the background, then refreshes. All instances share one sidebar entry through a
 * static field.
 */
package com.t4l.export;

import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFactory;
import com.t4l.io.location.IOLocationFilter;
import com.t4l.io.location.IOLocationListListener;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.online.CredentialsException;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.PanelUI;

/**
 * Lists the projects of the portal account the registered sidebar entry leads to, each time the
 * pane is shown: a double click or Open opens the chosen projects, Delete (where offered) removes
 * them from the portal, and Sign In appears while the user is not signed in.
 */
public class MyK12ShareLocationPaneUI extends PanelUI {
	/**
	 * Shared by every instance; while it is null, getSidebar asks IOLocationFactory instead, so
	 * registering is optional.
	 */
	private static K12ShareSidebarLocation sidebar;

	private final MyK12ShareLocationPane pane;
	private final IOLocationFilter filter;
	private final IOLocationListListener listener;
	private final LocalizedString emptyText;
	private final DefaultListModel<IOLocation> model = new DefaultListModel<IOLocation>();
	private final JList<IOLocation> list = new JList<IOLocation>(model);
	private final JLabel status = new JLabel(" ");
	private final JButton open = new JButton(Strings.Get("MyK12ShareLocationPane.Open"));
	private final JButton delete = new JButton(Strings.Get("MyK12ShareLocationPane.Delete"));
	private final JButton signIn = new JButton(Strings.Get("MyK12ShareLocationPane.SignIn"));
	private final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
	private final HierarchyListener refresher = new HierarchyListener() {
		public void hierarchyChanged(HierarchyEvent e) {
			// Reacts only when the showing state changed and the pane now shows, so hiding it or
			// other hierarchy changes read nothing.
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && pane.isShowing())
				refresh();
		}
	};

	/** The sidebar entry whose account the panes list. */
	public static void registerK12ShareSidebar(K12ShareSidebarLocation loc) {
		sidebar = loc;
	}

	/**
	 * @param filter the projects listed, or null for all
	 * @param listener hears the projects chosen, or null to open them in the browser
	 * @param emptyText what shows when there are no projects, or null for the standard text
	 * @param deletable true to offer deleting projects
	 */
	public MyK12ShareLocationPaneUI(MyK12ShareLocationPane pane, IOLocationFilter filter, MyK12ShareLocationPane.Mode mode,
			IOLocationListListener listener, LocalizedString emptyText, boolean deletable) {
		this.pane = pane;
		this.filter = filter;
		this.listener = listener;
		this.emptyText = emptyText == null ? new LocalizedString.Basic("MyK12ShareLocationPane.Empty") : emptyText;
		list.setSelectionMode(pane.isMultipleSelection() ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
				: ListSelectionModel.SINGLE_SELECTION);
		list.setVisibleRowCount(mode == MyK12ShareLocationPane.Mode.DIALOG ? 12 : 5);
		buttons.setOpaque(false);
		buttons.add(signIn);
		if (deletable)
			buttons.add(delete);
		buttons.add(open);
		// Hidden until a refresh finds the user signed out; show sets its visibility from each
		// refresh's result.
		signIn.setVisible(false);
		// The list starts empty, so this leaves Open and Delete disabled.
		updateButtons();
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				updateButtons();
			}
		});
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Requires a selection, so a double click while nothing is selected does nothing.
				if (e.getClickCount() == 2 && list.getSelectedIndex() >= 0)
					open(IOLocationListListener.ListSelectionType.DOUBLE_CLICK);
			}
		});
		open.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				open(IOLocationListListener.ListSelectionType.CLICK);
			}
		});
		delete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				delete();
			}
		});
		signIn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Refreshes only when authentication reports success, so a cancelled sign-in
				// leaves the list as it was.
				if (IOLocationFactory.doK12ShareAuthentication(getFrame(), getSidebar()))
					refresh();
			}
		});
	}

	@Override
	public void installUI(JComponent c) {
		c.add(status, BorderLayout.NORTH);
		c.add(new JScrollPane(list), BorderLayout.CENTER);
		c.add(buttons, BorderLayout.SOUTH);
		// Added here and removed in uninstallUI, so a replaced UI no longer refreshes the pane.
		c.addHierarchyListener(refresher);
	}

	@Override
	public void uninstallUI(JComponent c) {
		c.removeHierarchyListener(refresher);
		c.removeAll();
	}

	private static K12ShareSidebarLocation getSidebar() {
		return sidebar != null ? sidebar : IOLocationFactory.getK12ShareSidebarLocation(false, null);
	}

	private Frame getFrame() {
		Window w = SwingUtilities.getWindowAncestor(pane);
		// Null when the pane has no window ancestor or that window is not a Frame.
		return w instanceof Frame ? (Frame) w : null;
	}

	private void updateButtons() {
		boolean selected = list.getSelectedIndex() >= 0;
		open.setEnabled(selected);
		delete.setEnabled(selected);
	}

	/** Reads the account's projects again, in the background. */
	void refresh() {
		status.setText(Strings.Get("MyK12ShareLocationPane.Loading"));
		new Thread("My online projects") {
			public void run() {
				IOLocation[] projects = null;
				String message;
				boolean signedOut = false;
				try {
					K12ShareSidebarLocation s = getSidebar();
					// A missing sidebar entry is handled like missing credentials, so the user is
					// offered Sign In instead of an error.
					if (s == null)
						throw new CredentialsException(Strings.Get("MyK12ShareLocationPane.SignInNeeded"));
					projects = s.createIOLocation(null).listChildren(filter, null);
					// A single space instead of an empty string keeps the label's height, matching
					// its initial text.
					message = projects.length == 0 ? emptyText.getLocalizedText() : " ";
				} catch (CredentialsException e) {
					signedOut = true;
					message = Strings.Get("MyK12ShareLocationPane.SignInNeeded");
				} catch (IOException e) {
					ErrorManager.println(e);
					// On an I/O failure projects stays null, so show empties the list and shows
					// the exception's message with Sign In hidden.
					message = e.getMessage();
				}
				// Hands the result to the event thread, because the Swing model and components
				// must not be changed from this worker thread.
				show(projects, message, signedOut);
			}
		}.start();
	}

	private void show(final IOLocation[] projects, final String message, final boolean signedOut) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Clearing first makes each refresh replace the list instead of adding to it; a
				// null array leaves the list empty.
				model.clear();
				for (int i = 0; projects != null && i < projects.length; i++)
					model.addElement(projects[i]);
				status.setText(message);
				signIn.setVisible(signedOut);
				updateButtons();
				// Revalidates because Sign In may have appeared or disappeared, changing the
				// button row's layout.
				pane.revalidate();
			}
		});
	}

	private void open(IOLocationListListener.ListSelectionType type) {
		List<IOLocation> chosen = list.getSelectedValuesList();
		IOLocation[] locations = chosen.toArray(new IOLocation[chosen.size()]);
		// A listener returning true has handled the choice; otherwise each location is opened with
		// OSTricks.
		if (listener != null && listener.locationChosen(locations, type))
			return;
		for (IOLocation loc : locations)
			OSTricks.open(loc);
	}

	private void delete() {
		// Taken before the confirmation dialog, so the worker deletes what was selected when
		// Delete was pressed.
		final List<IOLocation> chosen = list.getSelectedValuesList();
		if (!MessageDialog.showWarningDialog(pane, Strings.Get("MyK12ShareLocationPane.DeleteConfirm"), true))
			return;
		new Thread("Delete online projects") {
			public void run() {
				try {
					for (IOLocation loc : chosen) {
						K12ShareProjectLocation p = (K12ShareProjectLocation) loc;
						// Skips projects that no longer exist, so one already removed elsewhere
						// causes no error.
						if (p.exists())
							p.getConnection().deleteProject(p.getProject());
					}
				} catch (final IOException e) {
					ErrorManager.println(e);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							MessageDialog.showErrorDialog(pane, e.getMessage());
						}
					});
				}
				// Runs after success and failure alike, so the list shows what actually remains on
				// the portal.
				refresh();
			}
		}.start();
	}
}
