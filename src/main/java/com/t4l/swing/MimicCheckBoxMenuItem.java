package com.t4l.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;

/**
 * A check box menu item standing in for another (say, a view option repeated in a contextual
 * menu): it shows the other's text, check mark and enabled state, and choosing it toggles the
 * other.
 */
public class MimicCheckBoxMenuItem extends JCheckBoxMenuItem {
	private static final long serialVersionUID = 1L;

	private final JCheckBoxMenuItem original;

	public MimicCheckBoxMenuItem(JCheckBoxMenuItem original) {
		this.original = original;
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Choosing this item has already toggled its own check. Calling update()
				// afterwards restores the other's real state, whether the other toggled or was
				// disabled.
				if (MimicCheckBoxMenuItem.this.original.isEnabled())
					MimicCheckBoxMenuItem.this.original.doClick(0);
				update();
			}
		});
		update();
	}

	/** Takes over the other item's text, check mark and enabled state as they are now. */
	public void update() {
		setText(original.getText());
		setSelected(original.isSelected());
		setEnabled(original.isEnabled());
	}
}
