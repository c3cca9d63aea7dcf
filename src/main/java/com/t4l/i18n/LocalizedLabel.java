package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * A label whose text and tooltip are read from the strings table by key.
 */
public class LocalizedLabel extends JLabel implements Localizable
{
    private static final long serialVersionUID = 1L;
    private final Localization.Keys keys;

    public LocalizedLabel()
    {
        // With no key, the label stays empty until a text is set.
        keys = new Localization.Keys(null);
    }

    public LocalizedLabel(String key)
    {
        this(Strings.getDefaultStrings(), key);
    }

    public LocalizedLabel(Strings strings, String key)
    {
        keys = new Localization.Keys(strings, key);
        updateLocale(null);
    }

    public LocalizedLabel(LocalizedString text)
    {
        keys = new Localization.Keys(text);
        updateLocale(null);
    }

    public LocalizedLabel(Icon icon)
    {
        super(icon);
        // With no key, only the icon shows until a text is set.
        keys = new Localization.Keys(null);
    }

    public LocalizedLabel(String key, Icon icon, int horizontalAlignment)
    {
        super(icon, horizontalAlignment);
        keys = new Localization.Keys(Strings.getDefaultStrings(), key);
        updateLocale(null);
    }

    /**
     * @return the key the text is read from, or null when the label shows a text as it is
     */
    public String getTextKey()
    {
        // A Trivial text is a Basic too, so its text is returned as the key.
        return keys.text instanceof LocalizedString.Basic ? ((LocalizedString.Basic) keys.text).getKey() : null;
    }

    /** Shows a text as it is: it no longer follows the locale. */
    @Override
    public void setText(String text)
    {
        // keys is null while the JLabel constructor calls setText, and while keys.applying is set
        // the stored text is kept.
        if(keys != null && !keys.applying)
        {
            keys.text = null;
        }
        super.setText(text);
    }

    /** Shows a localized text, read again on each locale change; null clears the text. */
    public void setText(LocalizedString text)
    {
        keys.text = text;
        if(text == null)
        {
            // This calls super.setText, because this class's setText(String) would clear the
            // keys.text just set.
            super.setText(null);
        }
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

    public void setToolTipText(LocalizedString tip)
    {
        keys.setTip(this, tip);
    }

    public void updateLocale(Locale l)
    {
        keys.apply(this);
    }
}
