package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetTransparencyAction;

/**
 * Sets the opacity of the selected members; the subclasses give the controls.
 */
public abstract class TransparencyEditor extends Editor {

	public TransparencyEditor(ApplicationFrame<?> frame) {
		super(frame);
	}

	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof VisualMember;
	}

	/** The opacity (0 to 1) of the leading selected member; 1 when none is selected. */
	public float getTransparency() {
		DocumentNode lead = selectionModel.getLeadingSelection();
		// A lead that is not a member, or no lead at all, reads as fully opaque.
		return lead instanceof VisualMember ? ((VisualMember) lead).getAlpha() : 1;
	}

	/**
	 * Sets the opacity of the selected members.
	 * 
	 * @param eventKey the gesture the change belongs to (the changes of one slider drag undo as
	 *            one), or null
	 */
	public void setTransparency(float alpha, Object eventKey) {
		ActionManager am = appFrame.getActionManager();
		DocumentNode[] selection = getSelection();
		// With no action manager or an empty selection nothing is changed and nothing is recorded.
		if (am == null || selection.length == 0)
			return;
		try {
			Action a = new SetTransparencyAction(am.newActionContext(), selection, alpha, eventKey);
			// The same members stay selected once the action is done.
			a.setSelectionAfterAction(selection);
			am.perform(a);
		} catch (LockedException e) {
			// A locked document is only reported here, and the caller gets no sign that the
			// opacity was not set.
			ErrorManager.println(e);
		}
	}

	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new Class<?>[] { SetTransparencyAction.class });
	}
}
