package com.t4l.export;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * The signed-in user's projects on the online portal, to open and manage; its
 * {@link MyK12ShareLocationPaneUI} lists them and holds the controls.
 */
public class MyK12ShareLocationPane extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Where the pane is shown. */
	public enum Mode {
		/** in a panel of a menu: a short list */
		LIST_PANEL,
		/** in a dialog of its own: a longer list */
		DIALOG
	}

	private final boolean multipleSelection;

	/** @param multipleSelection true to let several projects be chosen at once */
	public MyK12ShareLocationPane(boolean multipleSelection) {
		super(new BorderLayout(0, 6));
		this.multipleSelection = multipleSelection;
		setOpaque(false);
	}

	public boolean isMultipleSelection() {
		return multipleSelection;
	}

	/**
	 * Accepts only this pane's own UI class.
	 */
	public void setUI(MyK12ShareLocationPaneUI ui) {
		super.setUI(ui);
	}

	/** Keeps the pane's own UI when the look and feel changes. */
	@Override
	public void updateUI() {
		// Reinstalls the current UI; otherwise super.updateUI would replace it with the look and
		// feel's default panel UI, dropping the list and controls.
		if (getUI() instanceof MyK12ShareLocationPaneUI)
			setUI(getUI());
		else
			super.updateUI();
	}
}
