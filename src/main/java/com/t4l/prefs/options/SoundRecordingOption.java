package com.t4l.prefs.options;

/**
 * The sound recording quality option, stored under "sound.recording".
 */
public class SoundRecordingOption
{
    /**
     * The quality used while the user has chosen none: one of AudioUtilities' quality values,
     * which each application sets at start-up.
     */
    public static String DEFAULT_QUALITY;
}
