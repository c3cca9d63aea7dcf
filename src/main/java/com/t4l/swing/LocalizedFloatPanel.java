package com.t4l.swing;

import com.t4l.i18n.Localizable;
import com.t4l.util.Strings;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A {@link FloatPanel} whose tooltip is read from the strings table by key, and whose number
 * format follows its locale.
 */
public class LocalizedFloatPanel extends FloatPanel implements Localizable {
	private static final long serialVersionUID = 1L;

	private final String tipKey;

	/** A field starting at the minimum, stepping by 1. */
	public LocalizedFloatPanel(String tipKey, int columns, float min, float max, boolean showArrows) {
		// Starts at min with a step of 1.
		this(tipKey, columns, min, max, min, 1, showArrows);
	}

	/** @param showArrows false for a plain field without step arrows */
	public LocalizedFloatPanel(String tipKey, int columns, float min, float max, float value, float step,
			boolean showArrows) {
		super(columns, min, max, value, step, showArrows);
		this.tipKey = tipKey;
		updateLocale(null);
	}

	/** Shows numbers with the decimal separator of the locale. */
	@Override
	public void setLocale(Locale l) {
		super.setLocale(l);
		DecimalFormat f = getNumberFormat();
		// A null locale or a missing format leaves the format as it is.
		if (f != null && l != null) {
			// Changes a copy, so the format object given earlier is left unchanged.
			f = (DecimalFormat) f.clone();
			f.setDecimalFormatSymbols(new DecimalFormatSymbols(l));
			setNumberFormat(f);
		}
	}

	public void updateLocale(Locale l) {
		if (tipKey != null)
			setToolTipText(Strings.Get(tipKey));
	}
}
