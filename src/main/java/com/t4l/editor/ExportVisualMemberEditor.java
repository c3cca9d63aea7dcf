package com.t4l.editor;

import com.t4l.doc.MetaInfo;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.io.MiscFileDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.xml.XMLZipWriter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * Saves the selected members as a file of their own (a snippet, which the library and the
 * programs open again): a copy of the member, or a group of copies of several, written as a
 * document.
 */
public class ExportVisualMemberEditor extends Editor {
	/** The menu item of the object and contextual menus; its key names the kind of export. */
	protected final ExportMenuItem exportItem;

	/** A menu item that tells the key its text follows. */
	public static class ExportMenuItem extends LocalizedMenuItem {
		/**
		 * Kept here because the item's text is a translation; the export dialogs use this key for
		 * their titles.
		 */
		private static final long serialVersionUID = 1L;
		private String key;

		public ExportMenuItem(String key) {
			super(key);
			this.key = key;
		}

		public String getKey() {
			return key;
		}

		@Override
		public void setKey(String key) {
			this.key = key;
			super.setKey(key);
		}
	}

	/**
	 * @param nameKey the key of the menu item's text
	 */
	public ExportVisualMemberEditor(ApplicationFrame<?> frame, String nameKey) {
		super(frame);
		exportItem = new ExportMenuItem(nameKey);
		exportItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				export();
			}
		});
	}

	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof VisualMember;
	}

	/** The folder the file dialog starts in. */
	public File getDefaultSaveDirectory() {
		return new File(System.getProperty("user.home"));
	}

	/** The suffix of the file a member is saved as. */
	protected String exportType(VisualMember m) {
		return "snippet";
	}

	/** Asks where to save the selected members, and saves them. */
	public void export() {
		VisualMember[] members = getSelectionModel().getSelection(VisualMember.class);
		if (members.length == 0)
			return;
		// One member is saved as it is; several are saved as one new group of copies, and the
		// selection stays in the document.
		VisualMember m = members[0];
		if (members.length > 1) {
			VisualGroup g = new VisualGroup();
			for (VisualMember member : members)
				g.add(member.cloneNode());
			m = g;
		}
		// A null or blank name falls back to the localized default name.
		String name = m.getName() == null || m.getName().trim().length() == 0 ? Strings.Get("ExportVisualMemberEditor.defaultName")
				: m.getName();
		// The dialog title is the item's text, and the suffix comes from exportType for the member
		// or group being saved.
		File dest = MiscFileDialog.saveFileDialog(getDefaultSaveDirectory(), appFrame, Strings.Get(exportItem.getKey()), name, exportType(m));
		if (dest != null)
			export(m, dest, appFrame);
	}

	/** Writes a copy of the member to the file; a failure is told in a dialog over the window. */
	protected void export(VisualMember v, File dest, JFrame host) {
		try {
			// A member in a tree is written as a copy; a group made by export() has no parent and
			// is written as it is.
			new XMLZipWriter(dest, v.getParent() == null ? v : v.cloneNode(), MetaInfo.EmbeddedPreviews.NONE).run();
		} catch (IOException e) {
			ErrorManager.println(e);
			JOptionPane.showMessageDialog(host, Strings.Get("ExportVisualMemberEditor.error", dest.getName()), Strings.Get(exportItem.getKey()),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	public JComponent[][] getComponents() {
		// One empty row: no toolbar components.
		return new JComponent[][] { {} };
	}

	public void updateComponents() {
		// The menu methods call this before adding the item, so it is enabled only while a member
		// is selected.
		exportItem.setEnabled(getSelectionModel().getSelection(VisualMember.class).length > 0);
	}

	public UpdateModel createUpdateModel() {
		return null;
	}

	@Override
	public void updateObjectMenu(JMenu objectMenu) {
		updateComponents();
		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();
		objectMenu.add(exportItem);
	}

	@Override
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D clickPoint) {
		updateComponents();
		if (menu.getComponentCount() > 0)
			menu.addSeparator();
		menu.add(exportItem);
	}
}
