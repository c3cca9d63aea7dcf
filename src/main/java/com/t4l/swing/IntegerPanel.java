package com.t4l.swing;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JSpinner;

/**
 * A field for a whole number kept within a range, with arrows that step it by one.
 */
public class IntegerPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final JSpinner spinner;

	public IntegerPanel(int min, int max) {
		super(new BorderLayout());
		// Starts at min.
		spinner = new JSpinner(new BoundedSpinnerNumberModel(min, min, max, 1));
		((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setColumns(Integer.toString(max).length() + 1);
		add(spinner);
	}

	public int getInt() {
		try {
			// Commits text typed but not yet entered, so getInt reads it even without Enter.
			spinner.commitEdit();
		} catch (java.text.ParseException e) {
			// the typed text is no number: the last value stands
		}
		return ((Number) spinner.getValue()).intValue();
	}

	/** Shows a value, put within the range. */
	public void setInt(int i) {
		spinner.setValue(i);
	}

	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		spinner.setEnabled(b);
	}
}
