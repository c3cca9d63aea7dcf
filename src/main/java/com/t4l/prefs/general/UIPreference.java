package com.t4l.prefs.general;

import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.WeaklyReferencedChangeListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Whether the user works with a mouse or a touch screen. On a touch screen one tap opens what a
 * double click opens, and small pop-up controls are hidden. The program sets the default mode; a
 * program may ignore touch altogether.
 */
public class UIPreference extends KeyedPreference
{
	/**
	 * The modes are stored by name, so renaming a constant makes a stored value unreadable, and
	 * getMode then falls back to the default.
	 */
	public enum Mode
	{
		mouse, touchScreen
	}

	private static final String KEY = "ui.mode";
	private static final KeyListeners listeners = new KeyListeners(KEY, UIPreference.class);
	private static Mode defaultMode = Mode.mouse;
	private static boolean ignoreTouch;

	public UIPreference()
	{
		super("UIPreference.PanelTitle", PreferenceGroup.GENERAL_GROUP);
		Mode[] modes = Mode.values();
		String[] values = new String[modes.length], labels = new String[modes.length];
		for (int i = 0; i < modes.length; i++)
		{
			values[i] = modes[i].name();
			labels[i] = "UIPreference.Mode." + modes[i].name();
		}
		addChoice("UIPreference.ModeLabel", KEY, values, labels, defaultMode.name());
		finishPanel();
	}

	/** The mode used while the user has chosen none. */
	public static void setDefaultMode(Mode mode)
	{
		defaultMode = mode;
		// Listeners are told because the default changes what getMode returns even though the
		// stored value stays the same.
		listeners.fire();
	}

	/** Makes this program work as with a mouse, whatever the mode. */
	public static void setIgnoreTouch(boolean b)
	{
		ignoreTouch = b;
		// Listeners are told because this flag changes what isTouchScreen returns without any
		// stored value changing.
		listeners.fire();
	}

	public static Mode getMode()
	{
		try
		{
			// With nothing stored this reads the default's name. A stored name that is no Mode
			// throws IllegalArgumentException, caught below, so an unknown value also reads as the
			// default.
			return Mode.valueOf(getString(KEY, defaultMode.name()));
		}
		catch (IllegalArgumentException e)
		{
			return defaultMode;
		}
	}

	public static void setMode(Mode mode)
	{
		PreferenceManager.roaming.setString(KEY, mode.name());
	}

	public static boolean isTouchScreen()
	{
		// ignoreTouch overrides both the stored mode and the default mode.
		return !ignoreTouch && getMode() == Mode.touchScreen;
	}

	/** Tells a listener (with this class as the source) when the mode changes. */
	public static void addChangeListener(ChangeListener l)
	{
		listeners.add(l);
	}

	public static void removeChangeListener(ChangeListener l)
	{
		listeners.remove(l);
	}

	/** A menu of the modes, the current one checked; choosing one makes it the mode. */
	public static JMenu createMenu()
	{
		JMenu menu = new LocalizedMenu("UIPreference.Menu");
		ButtonGroup group = new ButtonGroup();
		for (final Mode mode : Mode.values())
		{
			final LocalizedCheckBoxMenuItem item = new LocalizedCheckBoxMenuItem("UIPreference.Mode." + mode.name());
			// This sets the starting check state; the listener below keeps it in step with later
			// changes.
			item.setSelected(getMode() == mode);
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					setMode(mode);
				}
			});
			// The listener reads the item through owner instead of capturing it, so it keeps no
			// direct reference to the item.
			addChangeListener(new WeaklyReferencedChangeListener<AbstractButton>(item)
			{
				public void stateChanged(AbstractButton owner, ChangeEvent e)
				{
					owner.setSelected(getMode() == mode);
				}
			});
			// The ButtonGroup keeps exactly one mode checked.
			group.add(item);
			menu.add(item);
		}
		return menu;
	}
}
