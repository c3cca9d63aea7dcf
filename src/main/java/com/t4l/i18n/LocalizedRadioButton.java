package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.JRadioButton;

/**
 * A radio button whose text, tooltip and mnemonic are read from the strings table by key.
 */
public class LocalizedRadioButton extends JRadioButton implements Localizable
{
    private static final long serialVersionUID = 1L;
    private final Localization.Keys keys;

    public LocalizedRadioButton(String key)
    {
        this(key, false);
    }

    public LocalizedRadioButton(String key, boolean selected)
    {
        // The cast selects the (String, boolean) constructor; the text comes from the key just
        // after.
        super((String) null, selected);
        keys = new Localization.Keys(Strings.getDefaultStrings(), key);
        updateLocale(null);
    }

    /** Sets the tooltip from a key of the strings table; a text that is no key shows as itself. */
    @Override
    public void setToolTipText(String keyOrText)
    {
        // keys is null during the superclass constructor. Then, and while keys.applying is set,
        // the text goes to Swing unchanged.
        if(keys == null || keys.applying)
        {
            super.setToolTipText(keyOrText);
        }
        else
        {
            keys.setTip(this, keys.key(keyOrText));
        }
    }

    public void updateLocale(Locale l)
    {
        keys.apply(this);
    }
}
