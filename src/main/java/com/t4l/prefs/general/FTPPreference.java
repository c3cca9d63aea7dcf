package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;

/**
 * Whether exports may be published to an FTP server. A site may take the feature away by storing
 * false under "ftp.available".
 */
public class FTPPreference extends KeyedPreference
{
	private static final String IS_SUPPORTED_KEY = "ftp.available";
	private static final String IS_ENABLED_KEY = "ftp.enabled";

	public FTPPreference()
	{
		super("FTPPreference.PanelTitle", PreferenceGroup.FEATURES_GROUP);
		// Only "ftp.enabled" has a control; "ftp.available" is never set from this panel.
		addCheckBox("FTPPreference.AllowFTP", null, IS_ENABLED_KEY, true);
		finishPanel();
	}

	public static boolean isSupported()
	{
		return getBoolean(IS_SUPPORTED_KEY, true);
	}

	public static boolean isEnabled()
	{
		// A site's false under "ftp.available" wins over the user's choice.
		return isSupported() && getBoolean(IS_ENABLED_KEY, true);
	}
}
