package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Action;
import javax.swing.JMenu;

/**
 * A menu whose text, tooltip and mnemonic are read from the strings table by key. Its items are
 * brought to a new locale by {@link Localization#update(java.awt.Component, Locale)}.
 */
public class LocalizedMenu extends JMenu implements Localizable
{
    private static final long serialVersionUID = 1L;
    private final Localization.Keys keys;

    public LocalizedMenu(String key)
    {
        // The text is read at once; the locale argument is ignored.
        keys = new Localization.Keys(Strings.getDefaultStrings(), key);
        updateLocale(null);
    }

    public LocalizedMenu(Action action, String key)
    {
        super(action);
        keys = new Localization.Keys(Strings.getDefaultStrings(), key);
        updateLocale(null);
    }

    /** Shows a text as it is: it no longer follows the locale. */
    @Override
    public void setText(String text)
    {
        // keys is null while the JMenu constructor sets its text, and while keys.applying is set
        // the stored text is kept.
        if(keys != null && !keys.applying)
        {
            keys.text = null;
        }
        super.setText(text);
    }

    public void updateLocale(Locale l)
    {
        keys.apply(this);
    }
}
