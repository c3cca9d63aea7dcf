package com.t4l.i18n;

import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Container;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.text.JTextComponent;

/**
 * Brings a tree of components to a new locale: every {@link Localizable} in it reads its texts
 * again. Menus are followed into their items, which are not children of the menu.
 */
public class Localization
{
    public static void update(Component c, Locale l)
    {
        update(c, l, false, "");
    }

    /**
     * @param skipRoot true when <code>c</code> calls this from its own <code>updateLocale</code>,
     *            so only what it holds is updated
     * @param path where <code>c</code> sits, named when a component fails to update; a failure
     *            is reported and the others are still updated
     */
    public static void update(Component c, Locale l, boolean skipRoot, String path)
    {
        // Only runtime failures are caught, and the children are still visited after one.
        if(!skipRoot && c instanceof Localizable)
        {
            try
            {
                ((Localizable) c).updateLocale(l);
            }
            catch(RuntimeException e)
            {
                System.err.println("Localization: updating " + path + " failed");
                e.printStackTrace();
            }
        }
        // A menu's items live in its popup, not among its children, so a JMenu's container
        // children are not visited.
        Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
            : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
        for(Component child : children)
        {
            // An unnamed child is shown by class, as in "/JPanel/okButton"; an anonymous class has
            // an empty simple name.
            String name = child.getName() == null ? child.getClass().getSimpleName() : child.getName();
            update(child, l, false, path + "/" + name);
        }
    }

    /**
     * The texts of one localized component: the text and tooltip it shows, and the strings table
     * they come from. The key of the text also names its tooltip (key + "Tip") and mnemonic (key +
     * "Mnemonic") where the table has them and no tooltip is set.
     */
    static final class Keys
    {
        final Strings strings;
        LocalizedString text, tip;
        /** true while texts are being put on the component, so its setters don't drop the keys */
        boolean applying;

        Keys(Strings strings, String key)
        {
            this.strings = strings;
            text = key(key);
        }

        Keys(LocalizedString text)
        {
            strings = Strings.getDefaultStrings();
            this.text = text;
        }

        /** A key of this table; a text that is no key shows as itself. */
        LocalizedString key(String key)
        {
            // A null key gives no text, and apply then leaves the component's text as it is.
            return key == null ? null : new LocalizedString.Basic(strings, key, null);
        }

        String tip()
        {
            // A tooltip set through setTip wins over the key's "Tip" entry.
            return tip != null ? tip.getLocalizedText() : related("Tip");
        }

        private String related(String suffix)
        {
            // Related keys are looked up only for a Basic text, not for a Trivial one.
            if(text instanceof LocalizedString.Basic && !(text instanceof LocalizedString.Trivial))
            {
                LocalizedString.Basic b = (LocalizedString.Basic) text;
                return b.strings.get(b.key + suffix);
            }
            return null;
        }

        /** Puts the text (with its mnemonic) and the tooltip on the component. */
        void apply(JComponent c)
        {
            applying = true;
            try
            {
                if(text != null)
                {
                    String s = text.getLocalizedText();
                    if(c instanceof AbstractButton)
                    {
                        ((AbstractButton) c).setText(s);
                        String m = related("Mnemonic");
                        // Only the first character is used; an empty mnemonic is ignored.
                        if(m != null && m.length() > 0)
                        {
                            ((AbstractButton) c).setMnemonic(m.charAt(0));
                        }
                    }
                    else if(c instanceof JLabel)
                    {
                        ((JLabel) c).setText(s);
                    }
                    else if(c instanceof JTextComponent)
                    {
                        ((JTextComponent) c).setText(s);
                    }
                }
                String t = tip();
                // Unlike setTip, apply leaves the current tooltip when none is found.
                if(t != null)
                {
                    c.setToolTipText(t);
                }
            }
            finally
            {
                // Reset in finally so a throwing setter can't leave the keys ignoring later
                // changes.
                applying = false;
            }
        }

        /** Sets the tooltip; null clears it (leaving the one the text's key names, if any). */
        void setTip(JComponent c, LocalizedString tip)
        {
            this.tip = tip;
            applying = true;
            try
            {
                // Null when there is neither a set tooltip nor a "Tip" entry, which clears the
                // tooltip.
                c.setToolTipText(tip());
            }
            finally
            {
                applying = false;
            }
        }
    }
}
