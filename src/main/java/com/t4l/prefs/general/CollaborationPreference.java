package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;

/**
 * Whether the programs offer working in teams (sharing a project with other windows or
 * computers). A site may take the feature away by storing false under "collaboration.available".
 */
public class CollaborationPreference extends KeyedPreference
{
	private static final String IS_SUPPORTED_KEY = "collaboration.available";
	private static final String IS_ENABLED_KEY = "collaboration.enabled";

	public CollaborationPreference()
	{
		super("CollaborationPreference.PanelTitle", PreferenceGroup.FEATURES_GROUP);
		// Only "collaboration.enabled" has a control; "collaboration.available" is never set from
		// this panel.
		addCheckBox("CollaborationPreference.AllowCollaboration", null, IS_ENABLED_KEY, true);
		finishPanel();
	}

	public static boolean isSupported()
	{
		return getBoolean(IS_SUPPORTED_KEY, true);
	}

	/** Whether team work is offered: supported, and not turned off by the user. */
	public static boolean isEnabled()
	{
		// isSupported is checked first, so a site's false wins over whatever the user chose.
		return isSupported() && getBoolean(IS_ENABLED_KEY, true);
	}
}
