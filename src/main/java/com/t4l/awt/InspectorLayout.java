package com.t4l.awt;

import com.t4l.i18n.LocalizedString;

import javax.swing.JComponent;

/**
 * Lays out an inspector's controls in rows: a row is either one component across the whole
 * width, or a label followed by its control (and optionally one more component).
 */
public abstract class InspectorLayout {

	/**
	 * Adds a component across the whole row.
	 * 
	 * @param alignment SwingConstants.LEFT, CENTER or RIGHT
	 * @param stretch whether the component is stretched to the row's width
	 */
	public abstract void addRow(JComponent component, int alignment, boolean stretch);

	/**
	 * Adds a row with a label (which may be null) and its control.
	 * 
	 * @param stretch whether the control is stretched to fill the rest of the row
	 */
	public void addRow(JComponent label, JComponent control, boolean stretch) {
		// Same as the four-argument form with no extra component.
		addRow(label, control, stretch, null);
	}

	/** Adds a row with a label, a control and an extra component after it; any may be null. */
	public abstract void addRow(JComponent label, JComponent control, boolean stretch, JComponent extra);

	/** Adds a row with a label and several controls side by side. */
	public abstract void addRow(JComponent label, JComponent[] controls);

	/** Adds an empty row that separates groups of rows. */
	public abstract void addGap();

	/** Adds a heading across the whole row. */
	public abstract void addLabel(LocalizedString.Basic text);
}
