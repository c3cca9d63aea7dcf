package com.t4l.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;

/**
 * An action that moves the keyboard focus into an area of a window (a toolbar, the inspector, the
 * workspace): to the first component in it that can take the focus, or to the area itself.
 * Given a button too, it first clicks the button (such as the tab that shows the area) unless the
 * button is already selected.
 */
public class ShiftFocusAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	private final AbstractButton button;
	private final Component target;

	public ShiftFocusAction(Component target) {
		this(null, target);
	}

	/** @param button the button that shows the area, or null */
	public ShiftFocusAction(AbstractButton button, Component target) {
		this.button = button;
		this.target = target;
	}

	public void actionPerformed(ActionEvent e) {
		// Clicking first lets the button show the area, so the target can be showing by the check
		// below. A selected button is not clicked, since clicking a toggle button again would
		// deselect it.
		if (button != null && !button.isSelected() && button.isEnabled())
			button.doClick();
		if (target == null || !target.isShowing())
			return;
		Component c = findFocusable(target);
		(c != null ? c : target).requestFocusInWindow();
	}

	/** The first showing, enabled, focusable component inside c (depth first), or c itself. */
	private static Component findFocusable(Component c) {
		if (!c.isShowing() || !c.isEnabled())
			return null;
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				Component f = findFocusable(child);
				if (f != null)
					return f;
			}
		}
		// A container with children is never returned itself, even when focusable. Only a leaf or
		// an empty container takes the focus here, so focus lands inside the area rather than on
		// its frame.
		return c.isFocusable() && !(c instanceof Container && ((Container) c).getComponentCount() > 0) ? c : null;
	}
}
