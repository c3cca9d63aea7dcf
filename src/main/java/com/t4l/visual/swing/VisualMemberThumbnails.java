package com.t4l.visual.swing;

import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

/**
 * Members (as the shapes to draw) shown as thumbnails in rows of a number of columns, one picked
 * at a time.
 */
public class VisualMemberThumbnails extends JList<VisualMember> {
	private static final long serialVersionUID = 1L;

	/**
	 * @param columns the thumbnails in a row
	 * @param cellWidth the width of a thumbnail's cell, in pixels
	 * @param cellHeight its height
	 */
	public VisualMemberThumbnails(int columns, int cellWidth, int cellHeight) {
		setLayoutOrientation(HORIZONTAL_WRAP);
		// With HORIZONTAL_WRAP, a row count of -1 makes the list put as many cells in a row as its
		// width allows, not a fixed number of rows.
		setVisibleRowCount(-1);
		setFixedCellWidth(cellWidth);
		setFixedCellHeight(cellHeight);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		putClientProperty("columns", columns);
		setCellRenderer(new Renderer());
	}

	/** Wide enough for the number of columns given. */
	public java.awt.Dimension getPreferredScrollableViewportSize() {
		int columns = (Integer) getClientProperty("columns");
		// The rows are rounded up: 9 members in 4 columns make 3 rows. An empty list still asks
		// for one row.
		int rows = Math.max(1, (getModel().getSize() + columns - 1) / columns);
		// At most 4 rows are asked for; more rows scroll.
		return new java.awt.Dimension(columns * getFixedCellWidth(), Math.min(rows, 4) * getFixedCellHeight());
	}

	/** Paints a member scaled to fit its cell (less a margin), centred. */
	private static class Renderer extends JComponent implements ListCellRenderer<VisualMember> {
		private static final long serialVersionUID = 1L;
		private VisualMember member;
		private boolean selected;

		public Component getListCellRendererComponent(JList<? extends VisualMember> list, VisualMember value, int index, boolean isSelected,
				boolean cellHasFocus) {
			member = value;
			selected = isSelected;
			return this;
		}

		protected void paintComponent(Graphics g0) {
			// The transforms are applied to a copy, so they never reach the list's own painting.
			// The copy is disposed at the end.
			Graphics2D g = (Graphics2D) g0.create();
			if (selected) {
				g.setColor(new Color(0xc8daf8));
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			Rectangle2D b = member == null ? null : member.getBounds();
			// A member with no bounds, or an empty one, is not drawn, since its scale would divide
			// by zero.
			if (b != null && b.getWidth() > 0 && b.getHeight() > 0) {
				// This is the scale that fits the bounds in the cell less 3 pixels each side. For
				// a cell of 80x60 and bounds of 200x100, k = min(74/200, 54/100) = 0.37.
				double k = Math.min((getWidth() - 6) / b.getWidth(), (getHeight() - 6) / b.getHeight());
				g.setRenderingHints(VisualComponent.qualityHints);
				g.translate((getWidth() - b.getWidth() * k) / 2, (getHeight() - b.getHeight() * k) / 2);
				g.scale(k, k);
				g.translate(-b.getX(), -b.getY());
				member.paint(g, true);
			}
			g.dispose();
		}
	}
}
