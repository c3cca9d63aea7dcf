package com.t4l.editor;

import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetNameAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;

/**
 * Edits the alternative text of the selected member: the text a web page shows in place of its
 * picture, which is the member's name. A change is applied when the field is left or Enter is
 * pressed, as one undoable action.
 */
public class AltTagEditor extends Editor {
	/**
	 * The label text is read from the strings table under this key.
	 */
	private final LocalizedLabel label = new LocalizedLabel("AltTagEditor.label");
	private final LocalizedTextField field = new LocalizedTextField(12);
	/**
	 * Above zero while updateComponents fills the field. setAltText ignores any text then, so
	 * showing a member's name never performs an action.
	 */
	private int adjusting;

	public AltTagEditor(ApplicationFrame<?> frame) {
		super(frame);
		field.setToolTip(new LocalizedString.Basic("AltTagEditor.tip"));
		// Enter and leaving the field both apply the text. After Enter, losing focus sends the
		// same text again, and the name check in setAltText makes that second call do nothing.
		field.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setAltText(field.getText());
			}
		});
		field.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				setAltText(field.getText());
			}
		});
	}

	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof VisualMember;
	}

	@Override
	public boolean acceptsSelection() {
		// Exactly one member, and it is not locked.
		return getSelection().length == 1 && acceptsAllInSelection(false);
	}

	/** Names the selected member, unless it has that name already. */
	public void setAltText(String text) {
		DocumentNode[] selection = getSelection();
		ActionManager am = appFrame.getActionManager();
		// An unnamed member counts as named "", so an empty field leaves it unnamed and performs
		// no action.
		if (adjusting > 0 || am == null || selection.length != 1 || text.equals(nameOf(selection[0])))
			return;
		try {
			SetNameAction a = new SetNameAction(am.newActionContext(), selection, text);
			// The member stays selected after the action, and after undo or redo.
			a.setSelectionAfterAction(selection);
			am.perform(a);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	private static String nameOf(DocumentNode n) {
		return n.getName() == null ? "" : n.getName();
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] { { label, field } };
	}

	public void updateComponents() {
		DocumentNode n = selectionModel.getLeadingSelection();
		adjusting++;
		try {
			// With nothing selected, the field is emptied.
			field.setText(n == null ? "" : nameOf(n));
		} finally {
			adjusting--;
		}
	}

	public UpdateModel createUpdateModel() {
		// SetNameAction is the action type that changes the text, whether it is performed, undone
		// or redone.
		return new DefaultUpdateModel(this, new Class<?>[] { SetNameAction.class });
	}
}
