/*
 * Gives the general preferences page one color well for the fill color of new frames, white unless
 * the user changes it.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;

import java.awt.Color;

/**
 * The color new frames are filled with.
 */
public class FramePreference extends KeyedPreference
{
	public static final Color BACKGROUND_COLOR_DEFAULT = Color.white;

	public FramePreference()
	{
		super("FramePreference.PanelTitle", PreferenceGroup.GENERAL_GROUP);
		// Saved as hexadecimal ARGB only when the well's color differs from the stored value, or
		// from white when none is stored.
		addColor("FramePreference.BackgroundColor", "Frames.frameBackgroundColor", BACKGROUND_COLOR_DEFAULT);
		finishPanel();
	}
}
