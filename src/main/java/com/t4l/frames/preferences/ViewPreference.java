/*
 * Reads which FRWindow view to show from roaming preferences, preferring the default-view key,
 * falling back to the last-used view and then to STORYBOARD; the panel is empty, and load and save
 * change nothing.
 */
package com.t4l.frames.preferences;

import com.t4l.frames.FRWindow;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;

import java.util.Locale;

import javax.swing.JPanel;

public class ViewPreference extends Preference
{
	public static String DEFAULT_VIEW_PREF_KEY = "Frames.defaultView";
	public static String LAST_USED_VIEW_PREF_KEY = "Frames.lastUsedView";

	private JPanel panel = new JPanel();
		
	public ViewPreference()
	{
		super(PreferenceGroup.GENERAL_GROUP);
	}

	public JPanel getPanel()
	{
		return panel;
	}
	
	public static FRWindow.View getDefaultView()
	{
		String viewString = PreferenceManager.roaming.getString(DEFAULT_VIEW_PREF_KEY, "");
		// An empty default defers to the last-used view; stored names are upper-cased before
		// matching, and a name that matches no view is logged and also defers.
		if (viewString.length() == 0) return getLastUsedView();
		try
		{
			return FRWindow.View.valueOf(viewString.toUpperCase());
		}
		catch (Throwable enumFail)
		{
			enumFail.printStackTrace();
			return getLastUsedView();
		}
	}
	
	private static FRWindow.View getLastUsedView()
	{
		// STORYBOARD is passed as the fallback to getString and is also returned when the stored
		// name matches no view, ending the chain.
		String viewString = PreferenceManager.roaming.getString(LAST_USED_VIEW_PREF_KEY, FRWindow.View.STORYBOARD.toString());
		try
		{
			return FRWindow.View.valueOf(viewString.toUpperCase());
		}
		catch (Throwable enumFail)
		{
			enumFail.printStackTrace();
			return FRWindow.View.STORYBOARD;
		}
	}
	
	public void load() throws Exception
	{
	}
	
	public boolean isDirty()
	{
		return false;
	}
	
	public boolean save() throws Exception
	{
		return false;
	}

	@Override
	public void updatePreferenceLocale(Locale l)
	{
	}
}
