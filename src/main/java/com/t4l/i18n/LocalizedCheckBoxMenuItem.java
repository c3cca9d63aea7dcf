package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

/**
 * A check box menu item whose text, tooltip and mnemonic are read from the strings table by key.
 */
public class LocalizedCheckBoxMenuItem extends JCheckBoxMenuItem implements Localizable
{
    private static final long serialVersionUID = 1L;
    private final Localization.Keys keys;

    public LocalizedCheckBoxMenuItem(String key)
    {
        keys = new Localization.Keys(Strings.getDefaultStrings(), key);
        updateLocale(null);
    }

    /** An item that performs and shows the selection of <code>action</code>, labelled by the key. */
    public LocalizedCheckBoxMenuItem(Action action, String key)
    {
        // The superclass constructor calls configurePropertiesFromAction before keys is assigned;
        // that override skips keys while it is null.
        super(action);
        keys = new Localization.Keys(Strings.getDefaultStrings(), key);
        updateLocale(null);
    }

    /** Keeps the key's text when an action is set, instead of the action's name. */
    @Override
    protected void configurePropertiesFromAction(Action a)
    {
        // The action's properties come first and the key's texts go over them; swapping these
        // would show the action's name.
        super.configurePropertiesFromAction(a);
        if(keys != null)
        {
            keys.apply(this);
        }
    }

    public void updateLocale(Locale l)
    {
        keys.apply(this);
    }
}
