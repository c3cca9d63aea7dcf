package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.html.Hyperlink;
import com.t4l.swing.TaskDescription;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualTextBox;

/**
 * Links nodes, or removes their links (a null link): a text box being edited with text selected
 * links the selected text, any other text box all its text, and any other component itself. Undo
 * gives each node its old link (a text box its old text styles).
 */
public class SetLinkAction extends Action {
	private static final long serialVersionUID = 1L;

	private final Hyperlink link;
	private Object[] old;

	public SetLinkAction(InitiatingActionContext context, DocumentNode[] nodes, Hyperlink link, Object eventKey) throws LockedException {
		super(context, nodes, eventKey);
		// The link is cloned, so the caller's later changes do not reach the action.
		this.link = link == null ? null : link.clone();
	}

	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		// Only the same nodes, in the same order, merge; the earlier record keeps the state from
		// before the gesture.
		return java.util.Arrays.equals(earlierAction.getChangedObjects(context), getChangedObjects(context));
	}

	protected void doWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		boolean record = old == null;
		if (record)
			old = new Object[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i] instanceof VisualTextBox) {
				VisualTextBox t = (VisualTextBox) nodes[i];
				Paragraph p = t.getTextBox().getParagraph();
				if (record)
					old[i] = p.clone();
				int[] s = t.getSelection();
				// Only a non-empty selection while editing is linked alone; otherwise the whole
				// box is linked.
				if (t.isEditing() && s[1] > s[0]) {
					p.addAttribute(BasicElement.Hyperlink, link, s[0], s[1]);
					// The paragraph's styles were changed directly, so the box is marked dirty.
					t.setDirty(true);
				} else {
					t.setLink(link);
				}
			} else if (nodes[i] instanceof VisualComponent) {
				VisualComponent c = (VisualComponent) nodes[i];
				if (record)
					old[i] = c.getLink();
				c.setLink(link);
			}
		}
	}

	protected void undoWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i] instanceof VisualTextBox) {
				VisualTextBox t = (VisualTextBox) nodes[i];
				// The record is cloned again, so it stays as it was for a later redo and undo.
				t.getTextBox().setParagraph((Paragraph) ((Paragraph) old[i]).clone());
				t.setDirty(true);
			} else if (nodes[i] instanceof VisualComponent) {
				((VisualComponent) nodes[i]).setLink((Hyperlink) old[i]);
			}
		}
	}
}
