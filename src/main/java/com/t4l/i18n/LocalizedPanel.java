package com.t4l.i18n;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel that sets its own texts again when the locale changes, in
 * {@link Localizable#updateLocale(java.util.Locale)}.
 */
public abstract class LocalizedPanel extends JPanel implements Localizable
{
    private static final long serialVersionUID = 1L;

    public LocalizedPanel(LayoutManager layout)
    {
        // Subclasses must implement updateLocale to set their own texts again.
        super(layout);
    }
}
