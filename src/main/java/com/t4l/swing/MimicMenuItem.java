package com.t4l.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * A menu item standing in for another (say, a main menu item repeated in a contextual menu): it
 * shows the other's text, icon and enabled state, and choosing it chooses the other.
 */
public class MimicMenuItem extends JMenuItem {
	private static final long serialVersionUID = 1L;

	private final JMenuItem original;
	private final boolean showAccelerator;

	/** @param showAccelerator true to show the other item's keyboard shortcut too */
	public MimicMenuItem(JMenuItem original, boolean showAccelerator) {
		this.original = original;
		this.showAccelerator = showAccelerator;
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Checked again at the time of the click, so this item does nothing while the
				// other is disabled, even if this one still shows it enabled.
				if (MimicMenuItem.this.original.isEnabled())
					MimicMenuItem.this.original.doClick(0);
			}
		});
		// Called at construction, so the item starts out looking like the other.
		update();
	}

	/** Takes over the other item's text, icon, enabled state (and shortcut) as they are now. */
	public void update() {
		setText(original.getText());
		setIcon(original.getIcon());
		setEnabled(original.isEnabled());
		setAccelerator(showAccelerator ? original.getAccelerator() : null);
	}
}
