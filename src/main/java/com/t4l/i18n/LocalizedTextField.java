package com.t4l.i18n;

import java.util.Locale;

import javax.swing.JTextField;

/**
 * A text field whose tooltip is read from the strings table, again when the locale changes.
 */
public class LocalizedTextField extends JTextField implements Localizable
{
    private static final long serialVersionUID = 1L;
    /**
     * There is no text key: only the tooltip is localized, and the typed text is the user's.
     */
    private final Localization.Keys keys = new Localization.Keys(null);

    public LocalizedTextField()
    {
    }

    public LocalizedTextField(int columns)
    {
        super(columns);
    }

    public void setToolTip(LocalizedString tip)
    {
        keys.setTip(this, tip);
    }

    public void updateLocale(Locale l)
    {
        keys.apply(this);
    }
}
