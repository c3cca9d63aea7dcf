package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * A toggle button whose text, tooltip and mnemonic are read from the strings table by key.
 */
public class LocalizedToggleButton extends JToggleButton implements Localizable
{
    private static final long serialVersionUID = 1L;
    private final Localization.Keys keys;

    public LocalizedToggleButton(LocalizedString text)
    {
        // This button has no icon.
        this(text, null);
    }

    public LocalizedToggleButton(LocalizedString text, Icon icon)
    {
        super(icon);
        keys = new Localization.Keys(text);
        updateLocale(null);
    }

    public LocalizedToggleButton(Icon icon)
    {
        // The Icon argument selects the (LocalizedString, Icon) constructor; a null text shows
        // only the icon.
        this(null, icon);
    }

    /** A button that performs and shows the selection of <code>action</code>, labelled by the key. */
    public LocalizedToggleButton(Action action, String key)
    {
        // super(action) sets the action's name first; applying keys just after puts the key's text
        // over it.
        super(action);
        keys = new Localization.Keys(Strings.getDefaultStrings(), key);
        updateLocale(null);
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
