package com.t4l.awt.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualTextBox;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * Applies text attributes (font, size, style, colour, bullets...) to text boxes: to a range of
 * their text, or else to the text selected while editing (the whole text when not editing). A
 * null value removes that attribute. Each box's text before and after is kept, so undo and redo
 * put back exactly those.
 */
public class SetFontAction extends Action {
	private static final long serialVersionUID = 1L;

	private final SimpleAttributeSet attributes;
	private final int[] range;
	private DocumentNode[] before, after;

	/**
	 * @param nodes the text boxes, or members holding one (other nodes are skipped)
	 * @param range the start and end of the text to change, or null for the selected text
	 */
	public SetFontAction(InitiatingActionContext context, DocumentNode[] nodes, AttributeSet attributes, int[] range, Object eventKey)
			throws LockedException {
		// Only text boxes reach the base action, each once, so getChangedObjects gives just boxes
		// and the casts in doWork and undoWork hold.
		super(context, textBoxes(nodes), eventKey);
		// The set is copied, so later changes to the caller's set do not alter this action.
		this.attributes = new SimpleAttributeSet(attributes);
		this.range = range == null ? null : range.clone();
	}

	private static DocumentNode[] textBoxes(DocumentNode[] nodes) {
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		for (DocumentNode n : nodes) {
			// A node that is not a member, or a member without a text box, is skipped; a box
			// reached twice is kept once.
			VisualTextBox t = n instanceof VisualMember ? VisualMemberUtils.getTextBox((VisualMember) n) : null;
			if (t != null && !list.contains(t))
				list.add(t);
		}
		return list.toArray(new DocumentNode[list.size()]);
	}

	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		// Each change of text attributes is its own undo step, never merged into an earlier one.
		return false;
	}

	protected void doWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		// The first run applies the attributes and keeps both texts; later runs (redo) only put
		// back the kept text, where after[i] belongs to nodes[i].
		if (after != null) {
			for (int i = 0; i < nodes.length; i++)
				((VisualTextBox) nodes[i]).assign(after[i]);
			return;
		}
		before = new DocumentNode[nodes.length];
		after = new DocumentNode[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			VisualTextBox box = (VisualTextBox) nodes[i];
			// The text before any change, put back by undoWork.
			before[i] = box.cloneNode();
			if (range == null) {
				box.setAttributes(attributes);
			} else {
				// range[0] and range[1] are the start and end of the text to change.
				box.getTextBox().getParagraph().setAttributes(attributes, range[0], range[1]);
				box.getTextBox().getParagraph().collapseDataStructure();
				// an empty set changes nothing, but lays the text out again
				box.setAttributes(new SimpleAttributeSet());
			}
			// Taken after the layout, so redo puts back exactly what this run produced.
			after[i] = box.cloneNode();
		}
	}

	protected void undoWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		for (int i = 0; i < nodes.length; i++)
			((VisualTextBox) nodes[i]).assign(before[i]);
	}
}
