package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;

import javax.swing.event.ChangeListener;

/**
 * How the media library shows its items: as a list, as icons with or without names, or as suits
 * the UI mode (icons on a touch screen, else a list).
 */
public class LibraryViewPreference extends KeyedPreference
{
	public enum Mode
	{
		/**
		 * The stored text is the constant's name, so renaming a constant sends stored values back
		 * to uiDefault.
		 */
		list, icon, iconNoLabel, uiDefault
	}

	private static final String KEY = "library.viewMode";
	private static final KeyListeners listeners = new KeyListeners(KEY, LibraryViewPreference.class);

	public LibraryViewPreference()
	{
		super("LibraryViewPreference.PanelTitle", PreferenceGroup.LIBRARY_GROUP);
		Mode[] modes = Mode.values();
		String[] values = new String[modes.length], labels = new String[modes.length];
		for (int i = 0; i < modes.length; i++)
		{
			values[i] = modes[i].name();
			// Each label key is built from the name, e.g. "LibraryViewPreference.Mode.list".
			labels[i] = "LibraryViewPreference.Mode." + modes[i].name();
		}
		addChoice("LibraryViewPreference.ModeLabel", KEY, values, labels, Mode.uiDefault.name());
		finishPanel();
	}

	/** The mode as chosen, uiDefault included. */
	public static Mode getExactMode()
	{
		try
		{
			return Mode.valueOf(getString(KEY, Mode.uiDefault.name()));
		}
		catch (IllegalArgumentException e)
		{
			// A stored name that matches no mode reads as uiDefault.
			return Mode.uiDefault;
		}
	}

	/** The mode a library shows: uiDefault becomes icons on a touch screen, else a list. */
	public static Mode getMode(Mode mode)
	{
		if (mode != Mode.uiDefault)
			return mode;
		// The UI mode is checked on each call, so uiDefault follows a change in it.
		return UIPreference.isTouchScreen() ? Mode.icon : Mode.list;
	}

	public static void setMode(Mode mode)
	{
		// This needs roaming to be set. Storing the mode tells hooked listeners; storing the same
		// mode again tells nobody.
		PreferenceManager.roaming.setString(KEY, mode.name());
	}

	/** Tells a listener (with this class as the source) when the mode changes. */
	public static void addChangeListener(ChangeListener l)
	{
		// The first add after initialize hooks the roaming set.
		listeners.add(l);
	}

	public static void removeChangeListener(ChangeListener l)
	{
		listeners.remove(l);
	}
}
