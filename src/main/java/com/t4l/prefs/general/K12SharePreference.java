package com.t4l.prefs.general;

import com.t4l.online.K12ShareConnection;
import com.t4l.prefs.PreferenceGroup;

/**
 * The online portal: whether it is offered, and its address. It is supported only where an
 * address is set (here, or by the system property of the same key) and the site did not store
 * false under "k12share.available".
 */
public class K12SharePreference extends KeyedPreference
{
	private static final String IS_SUPPORTED_KEY = "k12share.available";
	private static final String IS_ENABLED_KEY = "k12share.enabled";

	public K12SharePreference()
	{
		super("K12SharePreference.PanelTitle", PreferenceGroup.FEATURES_GROUP);
		addCheckBox("K12SharePreference.AllowK12Share", null, IS_ENABLED_KEY, true);
		// The field stores the address under the portal key, trimmed; an empty field matches the
		// default "".
		addTextField("K12SharePreference.Address", K12ShareConnection.PORTAL_KEY, 24);
		finishPanel();
	}

	public static boolean isSupported()
	{
		// Both are needed: with no address, the feature is unsupported even when
		// "k12share.available" is true.
		return K12ShareConnection.getPortalURL() != null && getBoolean(IS_SUPPORTED_KEY, true);
	}

	public static boolean isEnabled()
	{
		return isSupported() && getBoolean(IS_ENABLED_KEY, true);
	}
}
