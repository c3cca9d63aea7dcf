package com.t4l.awt;

import javax.swing.JPanel;

/** An {@link InspectorGridBagLayout} over a transparent panel of its own. */
public class InspectorLayout2 extends InspectorGridBagLayout {

	/**
	 * The panel is transparent so the inspector's background shows through.
	 */
	public InspectorLayout2() {
		super(new JPanel());
		((JPanel) panel).setOpaque(false);
	}

	/** The panel the rows are added to. */
	public JPanel getPanel() {
		return (JPanel) panel;
	}
}
