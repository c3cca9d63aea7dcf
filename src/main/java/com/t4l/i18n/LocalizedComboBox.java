package com.t4l.i18n;

import java.awt.Component;
import java.util.Locale;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A combo box whose tooltip and items follow the locale. Items may be keys of the strings table
 * (a string that is no key shows as itself), {@link LocalizedString}s, labels (shown with their
 * text and icon) and separators.
 */
public class LocalizedComboBox<E> extends JComboBox<E> implements Localizable
{
    private static final long serialVersionUID = 1L;
    /**
     * This is initialized at its declaration, so it exists before the constructor body installs
     * the renderer that reads it.
     */
    private final Localization.Keys keys = new Localization.Keys(null);

    public LocalizedComboBox()
    {
        setRenderer(new DefaultListCellRenderer()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                boolean isSelected, boolean cellHasFocus)
            {
                // A separator item is its own cell component, drawn in place of a label.
                if(value instanceof JSeparator)
                {
                    return (Component) value;
                }
                Icon icon = null;
                if(value instanceof JLabel)
                {
                    icon = ((JLabel) value).getIcon();
                    // A label item shows its text as it is, not looked up as a key.
                    value = ((JLabel) value).getText();
                }
                else if(value instanceof String)
                {
                    // This is looked up on each paint, so string items follow the locale without
                    // being replaced.
                    value = keys.key((String) value).getLocalizedText();
                }
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // The icon is set after the superclass call, which clears the icon for any value
                // that is not an Icon.
                if(icon != null)
                {
                    setIcon(icon);
                }
                return this;
            }
        });
    }

    public LocalizedComboBox(String tipKey)
    {
        this();
        // This uses the LocalizedString overload, so the tooltip follows the locale.
        setToolTipText(keys.key(tipKey));
    }

    public LocalizedComboBox(String tipKey, E[] items)
    {
        this(tipKey);
        for(E item : items)
        {
            // With the default model, the first item added becomes the selection.
            addItem(item);
        }
    }

    public void setToolTipText(LocalizedString tip)
    {
        keys.setTip(this, tip);
    }

    /** Reads the tooltip and the items again, and resizes to the new texts. */
    public void updateLocale(Locale l)
    {
        keys.apply(this);
        for(int i = 0; i < getItemCount(); i++)
        {
            if(getItemAt(i) instanceof Localizable)
            {
                ((Localizable) getItemAt(i)).updateLocale(l);
            }
        }
        // a change of the texts sizes the box anew; with no selection the box would take it for
        // a new selection and tell its listeners
        if(getModel() instanceof AbstractListModel && getSelectedItem() != null)
        {
            ListDataEvent e = new ListDataEvent(getModel(), ListDataEvent.CONTENTS_CHANGED, 0, getItemCount() - 1);
            // Listeners are called directly, because the model's fire methods are protected.
            for(ListDataListener listener : ((AbstractListModel<?>) getModel()).getListDataListeners())
            {
                listener.contentsChanged(e);
            }
        }
        // This repaints for the new texts even when no event was sent.
        repaint();
    }
}
