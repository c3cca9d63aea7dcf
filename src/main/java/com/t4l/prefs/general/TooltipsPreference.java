package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.TalkingTooltipsOption;

import javax.swing.ToolTipManager;

/**
 * Whether tooltips show, and (where the program can speak) whether they are read aloud.
 */
public class TooltipsPreference extends KeyedPreference
{
	public static final String SHOW_KEY = "tooltips.enabled";

	/**
	 * @param talking whether the program offers reading tooltips aloud
	 */
	public TooltipsPreference(boolean talking)
	{
		super("TooltipsPreference.PanelTitle", PreferenceGroup.GENERAL_GROUP);
		addCheckBox("TooltipsPreference.Show", null, SHOW_KEY, true);
		if (talking)
			addCheckBox("TooltipsPreference.Talking", null, TalkingTooltipsOption.TI_PREFERENCE_KEY, false);
		finishPanel();
	}

	public boolean save() throws Exception
	{
		// The values are stored first, so reading SHOW_KEY next sees the new choice.
		super.save();
		// Applied at once to the tooltip manager that every window shares; it always returns true.
		ToolTipManager.sharedInstance().setEnabled(getBoolean(SHOW_KEY, true));
		return true;
	}
}
