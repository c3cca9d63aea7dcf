package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Action;
import javax.swing.JCheckBox;

/**
 * A check box whose text, tooltip and mnemonic are read from the strings table by key.
 */
public class LocalizedCheckBox extends JCheckBox implements Localizable
{
    private static final long serialVersionUID = 1L;
    private final Localization.Keys keys;

    public LocalizedCheckBox(String key)
    {
        // The texts are read at once; the locale passed to updateLocale is not used.
        keys = new Localization.Keys(Strings.getDefaultStrings(), key);
        updateLocale(null);
    }

    /** A check box that performs and shows the selection of <code>action</code>, labelled by the key. */
    public LocalizedCheckBox(Action action, String key)
    {
        // JCheckBox(Action) configures itself from the action before keys is assigned, which is
        // why configurePropertiesFromAction checks keys for null.
        super(action);
        keys = new Localization.Keys(Strings.getDefaultStrings(), key);
        updateLocale(null);
    }

    /** Keeps the key's text when an action is set, instead of the action's name. */
    @Override
    protected void configurePropertiesFromAction(Action a)
    {
        // Order matters: the action's properties are set first, and keys applies over them.
        super.configurePropertiesFromAction(a);
        if(keys != null)
        {
            keys.apply(this);
        }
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
