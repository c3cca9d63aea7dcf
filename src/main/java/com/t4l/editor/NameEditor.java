package com.t4l.editor;

import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.action.SetNameAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Renames the selected objects from a dialog, opened from the object menu (or a subclass's
 * contextual menu item).
 */
public class NameEditor extends Editor {
	private String dialogMessage = Strings.Get("NameEditor.message");
	private String dialogTitle = Strings.Get("NameEditor.title");
	private final JMenuItem menuItem = new JMenuItem(Strings.Get("NameEditor.menuItem"));

	public NameEditor(ApplicationFrame<?> frame) {
		super(frame);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Cancelling the dialog from the menu item simply does nothing.
					changeName();
				} catch (UserCancelledException x) {
				}
			}
		});
	}

	/** The text beside the field of the dialog. */
	public void setDialogMessage(String s) {
		dialogMessage = s;
	}

	public void setDialogTitle(String s) {
		dialogTitle = s;
	}

	/** The text of the object menu item that opens the dialog. */
	public void setMenuString(String s) {
		menuItem.setText(s);
	}

	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof VisualComponent;
	}

	/** The selected objects this editor renames: those it accepts that are not locked. */
	private DocumentNode[] getNameables() {
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		for (DocumentNode n : getSelection()) {
			// Locked objects are left out, so they keep their names.
			if (acceptsObject(n) && !n.isLocked())
				list.add(n);
		}
		return list.toArray(new DocumentNode[list.size()]);
	}

	/**
	 * Asks for a name (the leading object's name offered) and gives it to the selected objects, as
	 * one undoable action. An empty name removes their names.
	 * 
	 * @throws UserCancelledException if the dialog is cancelled
	 */
	public void changeName() throws UserCancelledException {
		DocumentNode[] nodes = getNameables();
		ActionManager am = appFrame.getActionManager();
		if (nodes.length == 0 || am == null)
			return;
		// The name offered is that of the first renamable selected object.
		String old = nodes[0].getName();
		Object s = JOptionPane.showInputDialog(appFrame, dialogMessage, dialogTitle, JOptionPane.PLAIN_MESSAGE, null, null, old);
		if (s == null)
			throw new UserCancelledException();
		// Surrounding spaces are dropped, so "  Title " becomes "Title".
		String name = s.toString().trim();
		// A name equal to the first object's (no name counts as "") records nothing, even when the
		// other selected objects have different names.
		if (name.equals(old == null ? "" : old))
			return;
		try {
			// An empty name is passed as null, which removes the names.
			Action a = new SetNameAction(am.newActionContext(), nodes, name.length() == 0 ? null : name);
			a.setSelectionAfterAction(getSelection());
			am.perform(a);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	/** This editor shows no controls in the inspector; it renames from its menu item. */
	public JComponent[][] getComponents() {
		return new JComponent[0][];
	}

	public void updateComponents() {
		DocumentNode[] nodes = getNameables();
		// The enabled state is judged by the first renamable object alone.
		menuItem.setEnabled(nodes.length > 0 && areLocksAvailable(nodes[0]));
	}

	public UpdateModel createUpdateModel() {
		return null;
	}

	@Override
	public void updateObjectMenu(JMenu objectMenu) {
		// The item's enabled state is refreshed each time before the menu shows it.
		updateComponents();
		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();
		objectMenu.add(menuItem);
	}
}
