package com.t4l.prefs;

import com.t4l.util.Strings;

import java.util.Locale;

/**
 * A named group of preferences; PreferenceDialog shows each group on its own page. Groups with
 * the same key share a page.
 */
public class PreferenceGroup
{
    /**
     * The three shared groups read their names from the default strings table; groups made with
     * the same key share a page.
     */
    public static final PreferenceGroup GENERAL_GROUP = new PreferenceGroup(Strings.getDefaultStrings(), "PreferenceGroup.General");
    public static final PreferenceGroup FEATURES_GROUP = new PreferenceGroup(Strings.getDefaultStrings(), "PreferenceGroup.Features");
    public static final PreferenceGroup LIBRARY_GROUP = new PreferenceGroup(Strings.getDefaultStrings(), "PreferenceGroup.Library");

    final String key;
    private final Strings strings;
    String name;

    /**
     * @param strings the table the name is read from
     * @param key the key of the group's name in that table
     */
    public PreferenceGroup(Strings strings, String key)
    {
        this.strings = strings;
        this.key = key;
        name = text();
    }

    private String text()
    {
        String s = strings.get(key);
        // A key with no entry in the table serves as its own name, so a group's name is never
        // null.
        return s == null ? key : s;
    }

    /** Reads the group's name again in the given locale. */
    public void updateLocale(Locale l)
    {
        // The locale is set before the name is read again; in the other order the name would stay
        // in the old language.
        strings.setLocale(l);
        name = text();
    }

    public String toString()
    {
        return name;
    }
}
