package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * A menu item whose text, tooltip and mnemonic are read from the strings table by key.
 */
public class LocalizedMenuItem extends JMenuItem implements Localizable
{
    private static final long serialVersionUID = 1L;
    private final Localization.Keys keys;

    public LocalizedMenuItem(String key)
    {
        keys = new Localization.Keys(Strings.getDefaultStrings(), key);
        updateLocale(null);
    }

    /**
     * An item that performs <code>action</code>, labelled by the key rather than by the action's
     * name.
     */
    public LocalizedMenuItem(Action action, String key)
    {
        super(action);
        // super(action) sets the action's name first; applying keys just after puts the key's text
        // over it.
        keys = new Localization.Keys(Strings.getDefaultStrings(), key);
        updateLocale(null);
    }

    /** Reads the text from another key from now on. */
    public void setKey(String key)
    {
        // This replaces any fixed text set through setText(String).
        keys.text = keys.key(key);
        updateLocale(null);
    }

    /** Shows a text as it is: it no longer follows the locale, until {@link #setKey(String)}. */
    @Override
    public void setText(String text)
    {
        // keys is null while the JMenuItem constructor sets its text, and while keys.applying is
        // set the stored text is kept.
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
