package com.t4l.swing;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JList;

/**
 * A list that shows, over each cell, the tooltip its renderer gives that cell.
 */
public class TooltippedJList extends JList<Object> {
	private static final long serialVersionUID = 1L;

	public TooltippedJList(List<?> items) {
		// The items are copied into a Vector; later changes to the list passed in are not shown.
		super(new Vector<Object>(items));
		// registers the list with the tooltip manager
		setToolTipText("");
	}

	@Override
	public String getToolTipText(MouseEvent e) {
		int i = locationToIndex(e.getPoint());
		// locationToIndex gives the nearest cell even for a point below the last one, so the
		// cell's bounds are checked too; empty space shows no tip.
		if (i < 0 || !getCellBounds(i, i).contains(e.getPoint()))
			return null;
		// The renderer is asked for this cell without focus; only its tooltip is used.
		Component c = getCellRenderer().getListCellRendererComponent(this, getModel().getElementAt(i), i,
				isSelectedIndex(i), false);
		return c instanceof JComponent ? ((JComponent) c).getToolTipText() : null;
	}
}
