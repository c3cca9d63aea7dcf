/*
 * Lines up the selected visual members by working out, for each one, an offset that brings one of
 * its edges or its centre to a target rectangle. All offsets are then applied in a single undoable
 * action. The target is the union of the members' bounds when several are selected, or the whole
 * canvas when only one is. Each alignment's button and its object-menu item share one listener.
 * updateComponents enables them only while some member is selected.
 */
package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenu;

/**
 * Lines up the selected members: their left or right edges, their centres, their tops or
 * bottoms. Several members line up with the bounds of them all; one member with its canvas.
 */
public class AlignmentEditor extends Editor {
	/** The ways to line up, in the order the controls show them. */
	public enum Alignment {
		LEFT, CENTER, RIGHT, TOP, MIDDLE, BOTTOM
	}

	private final LocalizedLabel label = new LocalizedLabel("AlignmentEditor.label");
	private final JComponent buttons;
	private final LocalizedMenu menu = new LocalizedMenu("AlignmentEditor.menu");

	public AlignmentEditor(ApplicationFrame<?> frame) {
		super(frame);
		// Buttons are stored by ordinal, so the bundle keeps the enum's declaration order.
		LocalizedButton[] b = new LocalizedButton[Alignment.values().length];
		for (final Alignment a : Alignment.values()) {
			// For example, LEFT gives the key "AlignmentEditor.left". Lowercasing with
			// Locale.ENGLISH keeps keys the same whatever the default locale is.
			String key = "AlignmentEditor." + a.name().toLowerCase(Locale.ENGLISH);
			ActionListener l = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					align(a);
				}
			};
			b[a.ordinal()] = new LocalizedButton(key);
			b[a.ordinal()].addActionListener(l);
			LocalizedMenuItem item = new LocalizedMenuItem(key);
			item.addActionListener(l);
			menu.add(item);
		}
		buttons = InspectorGridBagLayout.bundle(b);
	}

	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof VisualMember;
	}

	/** The selected members that are not inside other selected ones. */
	private VisualMember[] getMembers() {
		return DocumentNodeUtils.isolateInstancesOf(DocumentNodeUtils.filterRootObjects(getSelection()), VisualMember.class);
	}

	/** Moves the selected members into line, as one undoable action. */
	public void align(Alignment alignment) {
		VisualMember[] members = getMembers();
		ActionManager am = appFrame.getActionManager();
		if (members.length == 0 || am == null)
			return;
		Rectangle2D target;
		// A lone member lines up with the rectangle from (0,0) to the canvas width and height. If
		// it has no canvas ancestor, nothing happens.
		if (members.length == 1) {
			DocumentNode canvas = members[0].getAncestor(VisualCanvas.class);
			if (canvas == null)
				return;
			target = new Rectangle2D.Double(0, 0, ((VisualCanvas) canvas).getWidth(), ((VisualCanvas) canvas).getHeight());
		} else {
			// Union example: with bounds spanning x 10–30 and 50–80, the target spans 10–80. LEFT
			// then gives offsets dx = 0 and dx = -40.
			target = members[0].getBounds();
			for (VisualMember m : members)
				target.add(m.getBounds());
		}
		// Each case sets only dx or only dy. The other stays at its initial 0, so an alignment
		// moves members along one axis only. The default branch is BOTTOM.
		double[] dx = new double[members.length], dy = new double[members.length];
		for (int i = 0; i < members.length; i++) {
			Rectangle2D r = members[i].getBounds();
			switch (alignment) {
			case LEFT:
				dx[i] = target.getMinX() - r.getMinX();
				break;
			case CENTER:
				dx[i] = target.getCenterX() - r.getCenterX();
				break;
			case RIGHT:
				dx[i] = target.getMaxX() - r.getMaxX();
				break;
			case TOP:
				dy[i] = target.getMinY() - r.getMinY();
				break;
			case MIDDLE:
				dy[i] = target.getCenterY() - r.getCenterY();
				break;
			default:
				dy[i] = target.getMaxY() - r.getMaxY();
			}
		}
		try {
			// The constructor throws LockedException when the members can't be changed. The error
			// is logged and nothing moves.
			Action a = new AlignAction(am.newActionContext(), members, dx, dy);
			a.setSelectionAfterAction(getSelection());
			am.perform(a);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] { { label, buttons } };
	}

	public void updateComponents() {
		boolean b = getMembers().length > 0;
		// Every bundled child is cast to AbstractButton, so the bundle must hold only the
		// alignment buttons.
		for (Component c : buttons.getComponents())
			((AbstractButton) c).setEnabled(b);
		menu.setEnabled(b);
	}

	public UpdateModel createUpdateModel() {
		return null;
	}

	@Override
	public void updateObjectMenu(JMenu objectMenu) {
		// A separator is added only when earlier items exist, so the menu never starts with one.
		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();
		objectMenu.add(menu);
	}

	@Override
	public void updateEditorLocale(Locale locale) {
		super.updateEditorLocale(locale);
		menu.updateLocale(locale);
	}

	/** Moves each member by its own offset. */
	static class AlignAction extends Action {
		private static final long serialVersionUID = 1L;
		private final double[] dx, dy;

		AlignAction(InitiatingActionContext context, VisualMember[] members, double[] dx, double[] dy) throws LockedException {
			super(context, members);
			this.dx = dx;
			this.dy = dy;
		}

		/**
		 * Never merging with an earlier action means each alignment is undone on its own.
		 */
		protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
			return false;
		}

		protected void doWork(ActionContext context, TaskDescription taskDescription) {
			move(context, 1);
		}

		protected void undoWork(ActionContext context, TaskDescription taskDescription) {
			move(context, -1);
		}

		/**
		 * The index i pairs each offset with the i-th changed object, so that order must match the
		 * members passed to the constructor. Undo applies the same offsets negated.
		 */
		private void move(ActionContext context, int sign) {
			DocumentNode[] nodes = getChangedObjects(context);
			for (int i = 0; i < nodes.length; i++)
				((VisualMember) nodes[i]).translate(sign * dx[i], sign * dy[i]);
		}
	}
}
