package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;

/**
 * Whether the program warns before some step (such as deleting a page): a check box for one
 * boolean preference, off until the user turns it on.
 */
public class WarningPreference extends KeyedPreference
{
	/**
	 * @param key the boolean preference the program reads
	 * @param labelKey the check box's text
	 * @param tipKey the check box's tooltip
	 */
	public WarningPreference(String key, String labelKey, String tipKey)
	{
		super("WarningPreference.PanelTitle", PreferenceGroup.GENERAL_GROUP);
		// false is the check box's default, so nothing is stored until the user turns the warning
		// on.
		addCheckBox(labelKey, tipKey, key, false);
		finishPanel();
	}
}
