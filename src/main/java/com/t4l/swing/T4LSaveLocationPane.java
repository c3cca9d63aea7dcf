package com.t4l.swing;

import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFilter;
import com.t4l.io.location.LocationHistory;
import com.t4l.io.novel.NovelSavePaneUI;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The pane in which the user names what to save and chooses where: a name field (with the file
 * suffix shown after it, or nothing when a folder is saved) and room for an {@link Accessory} of
 * extra options. Its look, a {@link NovelSavePaneUI}, shows the places and folders to save in.
 */
public class T4LSaveLocationPane extends JPanel {
	private static final long serialVersionUID = 1L;

	protected final Window parent;
	private final JTextField nameField = new JTextField(24);
	private final JLabel suffixLabel = new JLabel();
	private final JPanel accessoryPanel = new JPanel(new BorderLayout());
	private String suffix;
	private boolean directory;
	private boolean showsK12Share = true;
	private Accessory accessory;
	private IOLocationFilter filter;
	/** The folder of a pane that has no browser of its own. */
	private final LocationHistory history = new LocationHistory();

	/**
	 * @param parent the window the pane's dialog belongs to
	 * @param suffix the file suffix saved, such as "zip", or "" for a folder
	 */
	public T4LSaveLocationPane(Window parent, String suffix) {
		super(new BorderLayout(0, 6));
		this.parent = parent;
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		row.setOpaque(false);
		row.add(new JLabel(Strings.Get("T4LSaveLocationPane.NameLabel")));
		row.add(nameField);
		row.add(suffixLabel);
		add(row, BorderLayout.NORTH);
		accessoryPanel.setOpaque(false);
		add(accessoryPanel, BorderLayout.SOUTH);
		setSuffix(suffix);
	}

	/** Sets the suffix of the saved file; "" or null saves without one. */
	public void setSuffix(String s) {
		suffix = s == null ? "" : s;
		updateSuffixLabel();
	}

	/** Whether a folder is saved (true) or a single file. */
	public void setDirectory(boolean b) {
		directory = b;
		updateSuffixLabel();
	}

	public boolean isDirectory() {
		return directory;
	}

	private void updateSuffixLabel() {
		// Nothing is shown after the name when a folder is saved or there is no suffix.
		suffixLabel.setText(directory || suffix.length() == 0 ? "" : "." + suffix);
	}

	/** Offers a name; a suffix the pane adds itself is taken off. */
	public void setSaveName(String name) {
		// Matched ignoring case. For example, with suffix "zip", "Report.ZIP" becomes "Report",
		// and the label shows ".zip" after it.
		if (name != null && suffix.length() > 0 && name.toLowerCase().endsWith("." + suffix.toLowerCase()))
			name = name.substring(0, name.length() - suffix.length() - 1);
		nameField.setText(name);
		// The name is selected so that typing replaces it.
		nameField.selectAll();
	}

	/** Whether the pane offers saving to K12Share. */
	public boolean getShowsK12Share() {
		return showsK12Share;
	}

	public void setShowsK12Share(boolean b) {
		boolean old = showsK12Share;
		showsK12Share = b;
		// Fired so the browsing look can show or hide the K12Share place.
		firePropertyChange("showsK12Share", old, b);
	}

	public Accessory getAccessory() {
		return accessory;
	}

	/** Shows an accessory below the name, or none for null. */
	public void setAccessory(Accessory a) {
		// Setting the same accessory again does nothing and keeps it in place.
		if (a == accessory)
			return;
		accessoryPanel.removeAll();
		accessory = a;
		if (a != null)
			accessoryPanel.add(a);
		revalidate();
		repaint();
	}

	/** Gives the pane the look that browses the places to save in. */
	public void setUI(NovelSavePaneUI ui) {
		super.setUI(ui);
		// A filter set before this look was installed is handed to it now.
		if (filter != null)
			ui.setFilter(filter);
	}

	/** Keeps the browsing look when the look and feel changes. */
	@Override
	public void updateUI() {
		// JPanel.updateUI would put the default panel look in place of the browsing one, so it is
		// skipped while a browsing look is installed.
		if (!(getUI() instanceof NovelSavePaneUI))
			super.updateUI();
	}

	/** The folders shown; the current one is where the pane saves. */
	public LocationHistory getLocationHistory() {
		// Without a browsing look the pane's own history is used, and its location may be null,
		// which saving refuses with a message.
		return getUI() instanceof NovelSavePaneUI ? ((NovelSavePaneUI) getUI()).getLocationHistory() : history;
	}

	/** Chooses which of a folder's contents are shown (null shows all). */
	public void setFilter(IOLocationFilter filter) {
		this.filter = filter;
		if (getUI() instanceof NovelSavePaneUI)
			((NovelSavePaneUI) getUI()).setFilter(filter);
	}

	/** Same as <code>showDialog(null, parent, dialogTitle)</code>. */
	public IOLocation showDialog(Frame parent, String dialogTitle) {
		return showDialog(null, parent, dialogTitle);
	}

	/**
	 * Shows the pane in a modal dialog with Save and Cancel buttons.
	 * 
	 * @param key the preference that remembers the folder saved in (unless the client property
	 *            "sidebarPreferenceKey" names one already), or null
	 * @return the name typed (with the suffix) in the folder shown, or null when the user cancelled
	 */
	public IOLocation showDialog(String key, Frame parent, String dialogTitle) {
		// A preference key already set as a client property wins over this one.
		if (key != null && getClientProperty("sidebarPreferenceKey") == null)
			putClientProperty("sidebarPreferenceKey", key);
		JDialog dialog = new JDialog(parent, dialogTitle, true);
		DialogFooter footer = DialogFooter.createDialogFooter(new JComponent[0], DialogFooter.OK_CANCEL_OPTION,
				DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);
		footer.getButton(DialogFooter.OK_OPTION).setText(Strings.Get("T4LSaveLocationPane.Save"));
		JPanel content = new JPanel(new BorderLayout(0, 6));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 6, 10));
		content.add(this);
		content.add(footer, BorderLayout.SOUTH);
		dialog.setContentPane(content);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		try {
			while (true) {
				// The dialog is modal, so this blocks until it is hidden. After a name is refused,
				// the dialog opens again with the typed text kept.
				dialog.setVisible(true);
				// Anything other than Save, such as Cancel, Escape or closing the window, returns
				// null.
				if (footer.getLastSelectedComponent() != footer.getButton(DialogFooter.OK_OPTION))
					return null;
				IOLocation loc = getSaveLocation();
				if (loc != null)
					return loc;
			}
		} finally {
			// The pane is taken out of the dialog before it is disposed, so it can be shown in
			// another dialog later.
			content.remove(this);
			dialog.dispose();
		}
	}

	/** Where the name typed is saved, or null (after telling the user) when it cannot be. */
	private IOLocation getSaveLocation() {
		IOLocation folder = getLocationHistory().getLocation();
		// Surrounding spaces are dropped, so a blank name is refused.
		String name = nameField.getText().trim();
		if (folder == null || name.length() == 0) {
			MessageDialog.showErrorDialog(this, Strings.Get(folder == null ? "T4LSaveLocationPane.NoFolder"
					: "T4LSaveLocationPane.NoName"));
			return null;
		}
		// The suffix is added only when it was not typed. For example, "report" becomes
		// "report.zip", while "report.ZIP" stays as typed.
		if (!directory && suffix.length() > 0 && !name.toLowerCase().endsWith("." + suffix.toLowerCase()))
			name = name + "." + suffix;
		try {
			IOLocation loc = folder.getChild(name);
			// Replacing an existing item needs the user's consent. Declining opens the dialog
			// again.
			if (loc.exists()
					&& !MessageDialog.showWarningDialog(this, Strings.Get("T4LSaveLocationPane.Replace", name), true))
				return null;
			return loc;
		} catch (IOException e) {
			// A failure in getChild or exists is shown to the user, and the dialog opens again.
			MessageDialog.showErrorDialog(this, e.getLocalizedMessage());
			return null;
		}
	}
}
