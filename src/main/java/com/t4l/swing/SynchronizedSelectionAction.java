package com.t4l.swing;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;

/**
 * An action shared by several toggle buttons (such as the same check box in two inspectors) that
 * keeps them showing the same selection: when one is clicked, the others take its state, and the
 * action's work runs once. Subclasses do the work in {@link #doActionPerformed(ActionEvent)}.
 */
public abstract class SynchronizedSelectionAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	private final List<AbstractButton> buttons = new ArrayList<AbstractButton>();

	/**
	 * @param name the action's name
	 * @param button the first button kept in step
	 */
	public SynchronizedSelectionAction(String name, AbstractButton button) {
		super(name);
		addSynchronizedComponent(button);
	}

	/** Keeps a button's selection in step with the others; it takes their state now. */
	public void addSynchronizedComponent(AbstractButton b) {
		// Null and a button already kept in step are ignored, so a button is never updated twice.
		if (b == null || buttons.contains(b))
			return;
		// All buttons hold the same selection, so the first one stands for all of them.
		if (!buttons.isEmpty())
			b.setSelected(buttons.get(0).isSelected());
		// A new button takes the action's enabled state.
		b.setEnabled(isEnabled());
		buttons.add(b);
	}

	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		for (AbstractButton button : buttons)
			button.setEnabled(b);
	}

	public void actionPerformed(ActionEvent e) {
		if (!shouldPerform(e))
			return;
		doPreActionPerformed(e);
		try {
			// Only a button source carries a selection to copy. Other sources run the work without
			// changing any button.
			if (e.getSource() instanceof AbstractButton) {
				boolean selected = ((AbstractButton) e.getSource()).isSelected();
				for (AbstractButton b : buttons)
					b.setSelected(selected);
			}
			doActionPerformed(e);
		} finally {
			doPostActionPerformed(e);
		}
	}

	/** Whether this event should be acted on; true unless a subclass says otherwise. */
	protected boolean shouldPerform(ActionEvent e) {
		return true;
	}

	/** Runs before the buttons are brought in step. */
	protected void doPreActionPerformed(ActionEvent e) {
	}

	/** The action's work, after the buttons are in step. */
	protected abstract void doActionPerformed(ActionEvent e);

	/** Runs after the work, even if it failed. */
	protected void doPostActionPerformed(ActionEvent e) {
	}
}
