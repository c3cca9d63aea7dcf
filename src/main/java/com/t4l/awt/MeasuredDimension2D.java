package com.t4l.awt;

import com.t4l.math.UnitConversion;

import java.awt.geom.Dimension2D;
import java.math.BigDecimal;
import java.math.RoundingMode;

/** A width and height measured in a unit (pixels, inches, centimetres or percent). */
public class MeasuredDimension2D extends Dimension2D {
	public double width, height;
	UnitConversion.Unit units;

	public MeasuredDimension2D(double width, double height, UnitConversion.Unit units) {
		this.width = width;
		this.height = height;
		this.units = units;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public void setWidth(double w) {
		width = w;
	}

	public void setHeight(double h) {
		height = h;
	}

	public void setSize(double w, double h) {
		width = w;
		height = h;
	}

	public UnitConversion.Unit getUnits() {
		return units;
	}

	/**
	 * Converts the width and height to other units, pixels at <code>dpi</code> dots per inch.
	 * 
	 * @throws IllegalArgumentException when converting between a percentage and another unit
	 */
	public void setUnits(UnitConversion.Unit newUnits, double dpi) {
		// Both values are converted from the old units before the units change, since convert
		// needs them.
		width = UnitConversion.convert(width, units, newUnits, dpi);
		height = UnitConversion.convert(height, units, newUnits, dpi);
		units = newUnits;
	}

	/**
	 * Rounds the value to at most <code>decimals</code> places and writes it without trailing
	 * zeros: 4.256 with 2 places gives "4.26", 4.0 gives "4".
	 */
	public static String roundString(float value, int decimals) {
		// Float.toString first, so the value is the float's short decimal form (0.1f stays 0.1).
		// toPlainString avoids exponents: 100 stripped of zeros would print as "1E+2", and this
		// prints "100".
		return new BigDecimal(Float.toString(value)).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	public String toString() {
		// Both sides are shown with at most 2 decimals, followed by the units.
		return roundString((float) width, 2) + " x " + roundString((float) height, 2) + " " + units;
	}
}
