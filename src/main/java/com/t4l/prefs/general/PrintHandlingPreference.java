package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;

/**
 * How printing measures and draws: the unit of the print dialog's sizes, and whether clip art is
 * printed as pictures (for printers that cannot draw its shapes).
 */
public class PrintHandlingPreference extends KeyedPreference
{
	public PrintHandlingPreference()
	{
		super("PrintHandlingPreference.PanelTitle", PreferenceGroup.GENERAL_GROUP);
		// "inch" and "cm" are the stored values; their label keys follow in the same order.
		addChoice("PrintHandlingPreference.Unit", "prefPrintUnit", new String[] { "inch", "cm" },
				new String[] { "PrintHandlingPreference.Inches", "PrintHandlingPreference.Centimeters" }, "inch");
		// Clip art is drawn as shapes unless the user turns this on.
		addCheckBox("PrintHandlingPreference.RasterizeClipArt", null, "print.rasterizeClipArt", false);
		finishPanel();
	}
}
