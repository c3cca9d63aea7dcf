package com.t4l.swing;

import java.awt.Dimension;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The print dialog's combo box of all print layouts. The box itself stays narrow beside the
 * layout buttons, while its list opens as wide as the longest layout name. Selecting a layout
 * that is not in the list clears the selection.
 */
public class PrintDialogMoreLayoutsComboBox extends JComboBox<Object> {
	private static final long serialVersionUID = 1L;

	/** true while the popup is being placed, so it takes the width of its widest entry */
	private boolean widening = false;

	public PrintDialogMoreLayoutsComboBox() {
		addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// getSize() widens only while this is true. The flag is cleared on the next event
				// after the popup is shown, so layout of the box itself sees its real width.
				widening = true;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						widening = false;
					}
				});
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
	}

	@Override
	public void setSelectedItem(Object item) {
		for (int i = 0; i < getItemCount(); i++) {
			// Entries are compared with equals. A null item matches none and clears the selection,
			// and a null entry in the list would throw.
			if (getItemAt(i).equals(item)) {
				super.setSelectedItem(item);
				return;
			}
		}
		super.setSelectedItem(null);
	}

	@Override
	public Dimension getSize() {
		Dimension d = super.getSize();
		if (widening)
			d.width = Math.max(d.width, getWidestEntry());
		return d;
	}

	private int getWidestEntry() {
		@SuppressWarnings("unchecked")
		ListCellRenderer<Object> r = (ListCellRenderer<Object>) getRenderer();
		// A fresh list is used only to measure each entry as drawn unselected and without focus.
		JList<Object> list = new JList<Object>();
		int w = 0;
		for (int i = 0; i < getItemCount(); i++)
			w = Math.max(w, r.getListCellRendererComponent(list, getItemAt(i), i, false, false).getPreferredSize().width);
		// room for the list's scroll bar
		return w + 24;
	}
}
