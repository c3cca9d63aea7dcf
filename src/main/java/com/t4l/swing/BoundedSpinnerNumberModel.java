package com.t4l.swing;

import javax.swing.SpinnerNumberModel;

/**
 * A spinner model of integers that puts a value outside its range to the nearest end instead of
 * refusing it, so a typed 5000 in a 1..1000 spinner becomes 1000.
 */
public class BoundedSpinnerNumberModel extends SpinnerNumberModel {
	private static final long serialVersionUID = 1L;

	public BoundedSpinnerNumberModel(int value, int minimum, int maximum, int stepSize) {
		super(value, minimum, maximum, stepSize);
	}

	@Override
	public void setValue(Object value) {
		if (value instanceof Number) {
			int min = ((Number) getMinimum()).intValue(), max = ((Number) getMaximum()).intValue();
			// The value is cut to an int before it is clamped, so 3.7 becomes 3. A value that is
			// not a Number goes on to super unchanged.
			value = Math.max(min, Math.min(max, ((Number) value).intValue()));
		}
		super.setValue(value);
	}
}
