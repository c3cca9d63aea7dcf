package com.t4l.doc.swing;

import com.t4l.action.ActionManager;
import com.t4l.doc.SelectionModel;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.tree.DocumentNode;

import java.awt.BorderLayout;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JPanel;

/**
 * The inspector sheet that says another member of the collaboration group is changing objects
 * selected here, so they can't be changed here now.
 */
public class MemberCollaborationLockSheet implements InspectorSheet {
	private final ApplicationFrame<?> frame;
	private final JPanel panel = new JPanel(new BorderLayout());

	public MemberCollaborationLockSheet(ApplicationFrame<?> frame) {
		this.frame = frame;
		Inspector.standardize(panel);
		panel.add(new LocalizedLabel("MemberCollaborationLockSheet.text"), BorderLayout.NORTH);
	}

	/** Whether the sheet may show in the window's mode. */
	protected boolean appliesToCurrentMode() {
		return true;
	}

	public JPanel getContents() {
		return panel;
	}

	public String getName() {
		return "memberCollaborationLock";
	}

	/**
	 * This sheet offers nothing in the object menu.
	 */
	public void populateMenu(JMenu menu) {
	}

	public boolean shouldShow() {
		ActionManager am = frame.getActionManager();
		SelectionModel m = frame.getSelectionModel();
		DocumentNode[] selection = m == null ? new DocumentNode[0] : m.getSelection();
		// Never shows with an empty selection or without an action manager. It shows only when the
		// locks for the selection can't be had.
		return appliesToCurrentMode() && am != null && selection.length > 0 && !am.areLocksAvailable(selection);
	}

	public void updateLocale(Locale locale) {
		Localization.update(panel, locale);
	}
}
