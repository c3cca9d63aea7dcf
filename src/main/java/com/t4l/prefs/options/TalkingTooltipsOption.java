package com.t4l.prefs.options;

/**
 * The option that has tooltips read aloud.
 */
public class TalkingTooltipsOption
{
    /** The boolean preference that turns talking tooltips on. */
    public static final String TI_PREFERENCE_KEY = "tooltips.talking";
}
