package com.t4l.i18n;

import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;

/**
 * A button showing a paint. A click lets the user choose a colour; listeners hear of it only when
 * one is chosen. Its tooltip is read from the strings table by key.
 */
public class LocalizedPaintWell extends JButton implements Localizable
{
    private static final long serialVersionUID = 1L;
    private Paint paint;
    private boolean supportsPaints;
    private final Localization.Keys keys;

    /**
     * @param supportsPaints true to show paints other than colours (textures, gradients); when
     *            false such a paint shows as no colour
     */
    public LocalizedPaintWell(Color color, boolean supportsPaints)
    {
        this.paint = color;
        this.supportsPaints = supportsPaints;
        // There is no text key: only the tooltip and the dialog title are looked up.
        keys = new Localization.Keys(Strings.getDefaultStrings(), null);
        setIcon(new Icon()
        {
            public int getIconWidth()
            {
                // The swatch is 28 by 14 pixels, whatever the button's size.
                return 28;
            }

            public int getIconHeight()
            {
                return 14;
            }

            public void paintIcon(Component c, Graphics g0, int x, int y)
            {
                // Drawing happens on a copy, disposed at the end, so the composite and colours set
                // here do not leak into the caller's graphics.
                Graphics2D g = (Graphics2D) g0.create();
                if(!c.isEnabled())
                {
                    // A disabled well is drawn at 40% opacity.
                    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .4f));
                }
                Paint p = getPaint();
                // A Color always shows, another paint shows only with supportsPaints, and null
                // never shows.
                boolean shown = p instanceof Color || p != null && supportsPaints;
                g.setPaint(shown ? p : Color.white);
                g.fillRect(x, y, getIconWidth(), getIconHeight());
                if(!shown)
                {
                    // no colour: a red stroke across the well
                    g.setColor(Color.red);
                    // The stroke runs from bottom left to top right; the -1 keeps it inside the 28
                    // by 14 box.
                    g.drawLine(x, y + getIconHeight() - 1, x + getIconWidth() - 1, y);
                }
                g.setColor(Color.gray);
                // drawRect covers width plus one pixels, hence the -1.
                g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
                g.dispose();
            }
        });
    }

    public Paint getPaint()
    {
        return paint;
    }

    /** Shows a paint; listeners are not told (they hear only of the user's choices). */
    public void setPaint(Paint p)
    {
        paint = p;
        repaint();
    }

    public void setSupportsPaints(boolean b)
    {
        supportsPaints = b;
        repaint();
    }

    /** Asks for a colour, and tells the listeners only when one is chosen. */
    @Override
    protected void fireActionPerformed(ActionEvent e)
    {
        // showDialog blocks until closed and returns null on cancel. The dialog starts at white
        // when the paint is no Color.
        Color c = JColorChooser.showDialog(this, keys.key("COLOR_DIALOG_TITLE").getLocalizedText(),
            paint instanceof Color ? (Color) paint : Color.white);
        if(c != null)
        {
            setPaint(c);
            // Listeners are told only after the new colour is stored, so getPaint already returns
            // it.
            super.fireActionPerformed(e);
        }
    }

    public void setToolTipKey(String key)
    {
        keys.setTip(this, keys.key(key));
    }

    /** Sets the tooltip from a key of the strings table; a text that is no key shows as itself. */
    @Override
    public void setToolTipText(String keyOrText)
    {
        if(keys == null || keys.applying)
        {
            super.setToolTipText(keyOrText);
        }
        else
        {
            // Every plain tooltip text is taken as a key, so it follows the locale.
            setToolTipKey(keyOrText);
        }
    }

    public void updateLocale(Locale l)
    {
        keys.apply(this);
    }
}
