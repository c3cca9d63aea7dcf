package com.t4l.prefs;

/**
 * A window that shows its preferences when the Preferences menu action (see
 * PreferenceManager.addPreferenceHandler) asks for them.
 */
public interface PreferenceHandler
{
    /**
     * Called each time the Preferences menu action picks this handler.
     */
    public void preferencesRequested();
}
