package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.JTextArea;

/**
 * A text area showing a text from the strings table, read again when the locale changes.
 */
public class LocalizedTextArea extends JTextArea implements Localizable
{
    private static final long serialVersionUID = 1L;
    private final Localization.Keys keys;

    public LocalizedTextArea()
    {
        // There is no text until setText is called.
        keys = new Localization.Keys(null);
    }

    public LocalizedTextArea(String key)
    {
        keys = new Localization.Keys(Strings.getDefaultStrings(), key);
        updateLocale(null);
    }

    public LocalizedTextArea(LocalizedString text)
    {
        keys = new Localization.Keys(null);
        setText(text);
    }

    /** Shows a localized text, read again on each locale change; null clears the text. */
    public void setText(LocalizedString text)
    {
        keys.text = text;
        if(text == null)
        {
            // This clears the text shown.
            super.setText(null);
        }
        updateLocale(null);
    }

    /** Shows the texts one per line. */
    public void setText(LocalizedString[] lines)
    {
        LocalizedString.Complex text = new LocalizedString.Complex();
        for(int i = 0; i < lines.length; i++)
        {
            if(i > 0)
            {
                // Trivial, so the line break is never looked up. Example: lines a and b give a, a
                // line break, then b; no lines give an empty text.
                text.append(new LocalizedString.Trivial("\n"));
            }
            text.append(lines[i]);
        }
        setText(text);
    }

    public void updateLocale(Locale l)
    {
        keys.apply(this);
    }
}
