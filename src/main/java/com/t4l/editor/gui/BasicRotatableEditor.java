/*
 * Rotates the selected members by a quarter turn, with one button for each direction, as one
 * undoable step per click. Both buttons share a listener that calls rotate with plus or minus
 * PI/2. rotate collects the accepted selected members, wraps them in a RotateAction and hands it
 * to the document's action manager. The action records each member's untransformed bounds and
 * transform, then puts a rotation in front of its existing transform. Undo writes the recorded
 * values back.
 */
package com.t4l.editor.gui;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedImageIcon;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Turns the selected members a quarter turn clockwise or counterclockwise: together about the
 * center of the selection, or each about its own center.
 */
public class BasicRotatableEditor extends Editor {
	/**
	 * Shown to the left of the two buttons by getComponents.
	 */
	protected final LocalizedLabel label = new LocalizedLabel("BasicRotatableEditor.label");
	protected final LocalizedButton clockwiseButton, counterclockwiseButton;

	public BasicRotatableEditor(ApplicationFrame<?> frame, LocalizedImageIcon clockwiseIcon, LocalizedImageIcon counterclockwiseIcon) {
		super(frame);
		clockwiseButton = new LocalizedButton(clockwiseIcon);
		counterclockwiseButton = new LocalizedButton(counterclockwiseIcon);
		clockwiseButton.setToolTipText(new LocalizedString.Basic("BasicRotatableEditor.clockwise"));
		counterclockwiseButton.setToolTipText(new LocalizedString.Basic("BasicRotatableEditor.counterclockwise"));
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The event source decides the direction: the clockwise button sends +PI/2 and the
				// other sends -PI/2. With Java2D's downward y axis, a positive angle turns
				// clockwise on screen.
				rotate(e.getSource() == clockwiseButton ? Math.PI / 2 : -Math.PI / 2);
			}
		};
		clockwiseButton.addActionListener(l);
		counterclockwiseButton.addActionListener(l);
	}

	/** Whether each member turns about its own center rather than all about the selection's. */
	public boolean isRotatingSeparately() {
		// This returns false, so rotate passes false to RotateAction unless a subclass overrides
		// this method.
		return false;
	}

	public JComponent[][] getComponents() {
		// One row: the label, then a panel with the counterclockwise button placed before the
		// clockwise one.
		return new JComponent[][] { { label, createPanel(counterclockwiseButton, clockwiseButton) } };
	}

	public UpdateModel createUpdateModel() {
		return null;
	}

	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof VisualMember;
	}

	public void updateComponents() {
		// Both buttons are enabled only while at least one accepted member is selected. An empty
		// selection disables them.
		boolean enabled = getMembers().length > 0;
		clockwiseButton.setEnabled(enabled);
		counterclockwiseButton.setEnabled(enabled);
	}

	private VisualMember[] getMembers() {
		List<VisualMember> list = new ArrayList<VisualMember>();
		// The instanceof test guards the cast, and acceptsObject lets a subclass narrow which
		// members are rotated.
		for (DocumentNode n : getSelection()) {
			if (n instanceof VisualMember && acceptsObject(n))
				list.add((VisualMember) n);
		}
		return list.toArray(new VisualMember[list.size()]);
	}

	/** Turns the selected members by the angle (radians, clockwise) in one undoable action. */
	public void rotate(double angle) {
		DocumentEditor docEditor = getDocumentEditor();
		VisualMember[] members = getMembers();
		// Without an open document or any member, the click does nothing.
		if (docEditor == null || members.length == 0)
			return;
		try {
			Action.InitiatingActionContext context = docEditor.getActionManager().newActionContext();
			Action action = new RotateAction(context, members, angle, isRotatingSeparately());
			// The selection after the action is the same as the selection before it, so undo and
			// redo leave the same members selected.
			action.setSelectionAfterAction(action.getSelectionBeforeAction(context));
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			// A locked document only logs the error, and nothing turns.
			ErrorManager.println(e);
		}
	}

	/** Turns members about their common center, or each about its own; undo puts each back. */
	static class RotateAction extends Action {
		private static final long serialVersionUID = 1L;
		private final double angle;
		private final boolean separately;
		/**
		 * Filled by doWork in the order of getChangedObjects, and read back by undoWork in that
		 * same order.
		 */
		private Rectangle2D[] oldBounds;
		private AffineTransform[] oldTransforms;

		RotateAction(InitiatingActionContext context, VisualMember[] members, double angle, boolean separately) throws LockedException {
			super(context, members);
			this.angle = angle;
			this.separately = separately;
		}

		protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
			// Never merges with an earlier action, so each click is its own undo step.
			return false;
		}

		protected void doWork(ActionContext context, TaskDescription taskDescription) {
			DocumentNode[] nodes = getChangedObjects(context);
			Rectangle2D all = null;
			// The arrays are allocated on the first run only. Each run still records fresh values
			// into them before changing anything.
			if (oldBounds == null) {
				oldBounds = new Rectangle2D[nodes.length];
				oldTransforms = new AffineTransform[nodes.length];
			}
			for (int i = 0; i < nodes.length; i++) {
				VisualMember m = (VisualMember) nodes[i];
				oldBounds[i] = m.getUntransformedBounds();
				oldTransforms[i] = m.getTransform();
				// The union of the members' transformed bounds gives the common centre.
				if (all == null)
					all = m.getBounds();
				else
					all.add(m.getBounds());
			}
			// Runs only after the whole union is built, so the centre is computed from bounds
			// taken before any member turned.
			for (DocumentNode n : nodes) {
				VisualMember m = (VisualMember) n;
				Rectangle2D about = separately ? m.getBounds() : all;
				// Example: a PI/2 turn about the centre (50, 20) moves the point (60, 20) to (50,
				// 30).
				AffineTransform t = AffineTransform.getRotateInstance(angle, about.getCenterX(), about.getCenterY());
				// Concatenating makes the member's old transform apply first and the new rotation
				// second.
				t.concatenate(m.getTransform());
				m.setTransform(t);
			}
		}

		protected void undoWork(ActionContext context, TaskDescription taskDescription) {
			DocumentNode[] nodes = getChangedObjects(context);
			for (int i = 0; i < nodes.length; i++) {
				VisualMember m = (VisualMember) nodes[i];
				// Restores the bounds before the transform, member by member.
				m.setUntransformedBounds(oldBounds[i]);
				m.setTransform(oldTransforms[i]);
			}
		}
	}
}
