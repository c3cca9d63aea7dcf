/*
 * Shows one check box that turns Google Drive use on or off, stored as a flag in the roaming
 * preferences. The static isSupported and isEnabled read the roaming store directly, and both keys
 * default to true when absent. load ticks the box from isEnabled. save writes and persists the
 * flag only when the box differs from the stored value.
 */
package com.t4l.prefs.general;

import com.t4l.SystemConfiguration;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class GoogleDrivePreference extends Preference
{
    private static final String IS_SUPPORTED_KEY = "googledrive.available";
    private static final String IS_ENABLED_KEY = "googledrive.enabled";
    private JCheckBox allowGoogleDrive = new LocalizedCheckBox("GoogleDrivePreference.AllowGoogleDrive");
    private JPanel panel = new JPanel(new GridBagLayout());

    public GoogleDrivePreference()
    {
        super(Strings.Get("GoogleDrivePreference.PanelTitle"), PreferenceGroup.FEATURES_GROUP);
        GridBagConstraints c = new GridBagConstraints();

        Insets norm = new Insets(3, 13, 3, 3);
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1;
        c.weighty = 0;
        c.insets = norm;

        c.gridwidth = 2;
        c.insets = new Insets(3, 3, 3, 3);
        panel.add(allowGoogleDrive, c);
    }

    public static boolean isSupported()
    {
        // Support needs a configured googledrive entry and the available key not stored as false;
        // a missing key counts as supported.
        return SystemConfiguration.googledrive != null
            && PreferenceManager.roaming.getBoolean(IS_SUPPORTED_KEY, true);
    }

    public static boolean isEnabled()
    {
        // Both the stored flag and support must hold, so an unsupported system reports false even
        // when the flag is true.
        return PreferenceManager.roaming.getBoolean(IS_ENABLED_KEY, true) && isSupported();
    }

    /**
     * The box is compared with the raw stored flag, not with isEnabled(). On an unsupported
     * system, load ticks false while the flag stays true, so this returns true until the box is
     * ticked again.
     */
    public boolean isDirty()
    {
        boolean wasEnabled = PreferenceManager.roaming.getBoolean(IS_ENABLED_KEY, true);
        boolean isEnabled = allowGoogleDrive.isSelected();

        return isEnabled != wasEnabled;
    }

    public void load() throws Exception
    {
        allowGoogleDrive.setSelected(isEnabled());
    }

    /**
     * roaming.save() runs right after the change, so the new value is persisted at once; the
     * method returns true whether or not anything was written.
     */
    public boolean save() throws Exception
    {
        if(isDirty())
        {
            PreferenceManager.roaming.setBoolean(IS_ENABLED_KEY, allowGoogleDrive.isSelected());
            PreferenceManager.roaming.save();
        }
        return true;
    }

    public JPanel getPanel()
    {
        return panel;
    }

    public void updatePreferenceLocale(Locale l)
    {
        allowGoogleDrive.setLocale(l);
    }

}
