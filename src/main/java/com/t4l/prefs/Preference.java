package com.t4l.prefs;

import java.util.Locale;

import javax.swing.JPanel;

/**
 * One panel of preferences in a PreferenceDialog, shown on its group's page under its name.
 */
public abstract class Preference
{
    /** The title over the panel, or null for a panel shown without one. */
    protected String name;
    protected PreferenceGroup group;

    public Preference(PreferenceGroup group)
    {
        // With no name, the panel gets no titled border.
        this(null, group);
    }

    public Preference(String name, PreferenceGroup group)
    {
        this.name = name;
        // A null group becomes GENERAL_GROUP, so every preference has a group key for its page.
        this.group = group == null ? PreferenceGroup.GENERAL_GROUP : group;
    }

    public abstract JPanel getPanel();

    /** Puts the stored values into the panel. */
    public abstract void load() throws Exception;

    /** Stores the panel's values; an exception's message tells the user what to correct. */
    public abstract boolean save() throws Exception;

    public abstract boolean isDirty();

    /** Updates the name and the panel's texts to the given locale. */
    public abstract void updatePreferenceLocale(Locale l);
}
