/*
 * Handles a drop of exactly one member onto the canvas. drop maps the drop point into canvas
 * coordinates, finds the first unlocked table containing it, then the first filled cell whose
 * bounds contain it. replace then sizes the member, gives it the cell's place in the table and
 * performs a ReplaceAction that leaves the member selected.
 */
package com.t4l.visual.controls;

import com.t4l.action.LockedException;
import com.t4l.action.ReplaceAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Takes a member dropped on a cell of a table: the member replaces the cell, fitted into it and
 * centred, as one undoable step.
 */
public class VisualTableControls extends VisualComponentControls {
	/** The table's keys for the place of a cell: column, row and their spans. */
	static final String[] PLACE_KEYS = { "table-column", "table-row", "table-column-span", "table-row-span" };
	private final VisualCanvasPanel panel;

	public VisualTableControls(VisualCanvasPanel panel, DocumentEditor editor) {
		super(editor);
		this.panel = panel;
	}

	public void paint(Graphics2D g, double scale) {
	}

	public boolean drop(Object[] dropped, VisualMember[] members, Point p, int dropAction) {
		VisualCanvas canvas = panel.getCanvas();
		if (canvas == null || p == null || members.length != 1)
			return false;
		// Table and cell bounds are in canvas coordinates, so the view point must be mapped first.
		Point2D q = panel.transformToAbstract(p);
		for (VisualMember m : canvas.getMembers()) {
			if (!(m instanceof VisualTable) || m.isLocked() || !m.getBounds().contains(q))
				continue;
			VisualTable table = (VisualTable) m;
			for (VisualMember[] column : table.getChildLocations()) {
				for (VisualMember cell : column) {
					// Empty slots in the table's grid are null and are skipped.
					Rectangle2D r = cell == null ? null : table.getMemberCellBounds(cell, true);
					if (r != null && r.contains(q))
						return replace(cell, r, members[0]);
				}
			}
		}
		return false;
	}

	private boolean replace(VisualMember cell, Rectangle2D r, VisualMember member) {
		Rectangle2D b = member.getBounds();
		// A member with no width or height keeps its bounds, which avoids dividing by zero.
		if (b.getWidth() > 0 && b.getHeight() > 0) {
			// For example, a 100x50 cell and a 40x40 member give k = min(2.5, 1.25) = 1.25, so the
			// member becomes 50x50, centred in the cell.
			double k = Math.min(r.getWidth() / b.getWidth(), r.getHeight() / b.getHeight());
			double w = b.getWidth() * k, h = b.getHeight() * k;
			member.setBounds(new Rectangle2D.Double(r.getCenterX() - w / 2, r.getCenterY() - h / 2, w, h));
		}
		// Copying these keys makes the member take the cell's column, row and spans.
		for (String key : PLACE_KEYS)
			member.setValue(key, cell.getValue(key));
		try {
			ReplaceAction action = new ReplaceAction(editor.getActionManager().newActionContext(), cell, member);
			action.setSelectionAfterAction(new VisualMember[] { member });
			perform(action);
			return true;
		} catch (LockedException e) {
			ErrorManager.println(e);
			return false;
		}
	}
}
