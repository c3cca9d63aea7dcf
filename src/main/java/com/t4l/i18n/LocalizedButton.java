package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button whose text, tooltip and mnemonic are read from the strings table by key.
 */
public class LocalizedButton extends JButton implements Localizable
{
    private static final long serialVersionUID = 1L;
    private final Localization.Keys keys;

    public LocalizedButton(String key)
    {
        this(Strings.getDefaultStrings(), key);
    }

    public LocalizedButton(Strings strings, String key)
    {
        keys = new Localization.Keys(strings, key);
        // The texts are read at once; updateLocale ignores its locale argument.
        updateLocale(null);
    }

    public LocalizedButton(LocalizedString text, Icon icon)
    {
        super(icon);
        keys = new Localization.Keys(text);
        updateLocale(null);
    }

    public LocalizedButton(Icon icon)
    {
        super(icon);
        // Unlike the other constructors, nothing is read from the strings table here.
        keys = new Localization.Keys(null);
    }

    /**
     * @param followLocale true to read the text again on each locale change, false to keep the
     *            text shown now
     */
    public void setText(LocalizedString text, boolean followLocale)
    {
        // With followLocale false, the text is shown once and not kept for later locale changes.
        keys.text = followLocale ? text : null;
        // A null text clears the button's text.
        setText(text == null ? null : text.getLocalizedText());
    }

    /** Sets the tooltip from a key of the strings table; a text that is no key shows as itself. */
    @Override
    public void setToolTipText(String keyOrText)
    {
        // keys is null while the JButton constructor runs. In that case, and while keys.applying
        // is set, the text goes to Swing as it is instead of being taken for a key.
        if(keys == null || keys.applying)
        {
            super.setToolTipText(keyOrText);
        }
        else
        {
            keys.setTip(this, keys.key(keyOrText));
        }
    }

    public void setToolTipText(LocalizedString tip)
    {
        keys.setTip(this, tip);
    }

    public void setToolTipText(Strings strings, String key)
    {
        keys.setTip(this, new LocalizedString.Basic(strings, key, null));
    }

    public void updateLocale(Locale l)
    {
        keys.apply(this);
    }
}
