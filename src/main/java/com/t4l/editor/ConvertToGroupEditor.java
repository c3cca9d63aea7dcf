/*
 * Clears the clip art flag of the selected groups through one undoable action. A button in the
 * inspector and an item in the object menu share a single listener, so both run convert.
 */
package com.t4l.editor;

import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.action.SetValueAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenu;

/**
 * Turns selected clip art into plain groups, whose members can then be edited and ungrouped, as
 * one undoable action.
 */
public class ConvertToGroupEditor extends Editor {
	/** The value a group keeps its clip art flag in. */
	static final String CLIP_ART_KEY = "clipart";

	private final LocalizedButton button = new LocalizedButton("ConvertToGroupEditor.convert");
	private final LocalizedMenuItem item = new LocalizedMenuItem("ConvertToGroupEditor.convert");

	public ConvertToGroupEditor(ApplicationFrame<?> frame) {
		super(frame);
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				convert();
			}
		};
		button.addActionListener(l);
		item.addActionListener(l);
	}

	public boolean acceptsObject(DocumentNode obj) {
		// VisualGroup.isClipArt decides which objects this editor accepts.
		return VisualGroup.isClipArt(obj);
	}

	/** Makes the selected clip art plain groups. */
	public void convert() {
		VisualGroup[] groups = getSelectionModel().getSelection(VisualGroup.class);
		ActionManager am = appFrame.getActionManager();
		if (groups.length == 0 || am == null)
			return;
		try {
			// A null value for the flag, set on every selected group, is what makes them plain
			// groups.
			SetValueAction a = new SetValueAction(am.newActionContext(), groups, CLIP_ART_KEY, null, null);
			a.setSelectionAfterAction(getSelection());
			am.perform(a);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	public JComponent[][] getComponents() {
		// The null fills the label slot, so the button sits in the controls column with no label.
		return new JComponent[][] { { null, button } };
	}

	public void updateComponents() {
		// Disabled when nothing is selected, when any selected object is not clip art, or when any
		// is locked.
		button.setEnabled(acceptsAllInSelection(false));
	}

	public UpdateModel createUpdateModel() {
		// No action triggers a refresh, so the button's state is updated only when the selection
		// changes.
		return null;
	}

	@Override
	public void updateObjectMenu(JMenu objectMenu) {
		// The separator goes in only when items already precede this one, so the menu never opens
		// with a line.
		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();
		objectMenu.add(item);
	}
}
