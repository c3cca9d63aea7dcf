package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A number spinner whose tooltip is read from the strings table by key; the tooltip shows over
 * the text field too.
 */
public class LocalizedSpinner extends JSpinner implements Localizable
{
    private static final long serialVersionUID = 1L;
    private final Localization.Keys keys;

    public LocalizedSpinner(SpinnerNumberModel model, String tipKey)
    {
        super(model);
        keys = new Localization.Keys(Strings.getDefaultStrings(), null);
        keys.setTip(this, keys.key(tipKey));
    }

    @Override
    public void setToolTipText(String text)
    {
        super.setToolTipText(text);
        // The editor's text field covers most of the spinner and has its own tooltip. A custom
        // editor, or none, is left alone.
        if(getEditor() instanceof DefaultEditor)
        {
            ((DefaultEditor) getEditor()).getTextField().setToolTipText(text);
        }
    }

    /** A new editor (as on a new model) shows the tooltip too. */
    @Override
    public void setEditor(JComponent editor)
    {
        super.setEditor(editor);
        // A new model replaces the editor, which would otherwise show no tooltip.
        setToolTipText(getToolTipText());
    }

    public void updateLocale(Locale l)
    {
        keys.apply(this);
    }
}
