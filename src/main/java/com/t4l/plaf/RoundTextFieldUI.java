/*
 * Paints a text field as a pill with a round end on each side. paintSafely first fills and
 * outlines a rounded rectangle whose corner arc equals the field's height, then lets the basic UI
 * draw the text on top. installDefaults makes the field non-opaque, so the basic UI paints no
 * square background behind the shape. It also installs RoundBorder, whose insets keep the text
 * inside the shape. The painter and the border read the same client property, so the text moves
 * right exactly when the magnifying glass is drawn.
 */
package com.t4l.plaf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.JTextComponent;

/**
 * A text field with fully rounded ends. When the field's client property
 * <code>"useSearchIcon"</code> is <code>Boolean.TRUE</code>, a magnifying glass shows at its
 * start.
 */
public class RoundTextFieldUI extends BasicTextFieldUI
{
    private static final int ICON = 14;

    @Override
    protected void installDefaults()
    {
        super.installDefaults();
        JTextComponent c = getComponent();
        c.setOpaque(false);
        // Only a missing border, or one the look and feel installed (a UIResource), is replaced; a
        // border the application set itself is kept.
        if(c.getBorder() == null || c.getBorder() instanceof UIResource)
        {
            c.setBorder(new RoundBorder());
        }
    }

    private static boolean usesSearchIcon(Component c)
    {
        return Boolean.TRUE.equals(((JTextComponent) c).getClientProperty("useSearchIcon"));
    }

    @Override
    protected void paintSafely(Graphics g)
    {
        JTextComponent c = getComponent();
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int h = c.getHeight();
        // A disabled or read-only field gets a fixed light grey instead of its own background.
        g2.setColor(c.isEnabled() && c.isEditable() ? c.getBackground() : new Color(0xF0F0F0));
        // An arc equal to the height makes each end a half circle; for example, height 24 gives
        // width and arcs of 23.
        g2.fill(new RoundRectangle2D.Float(0, 0, c.getWidth() - 1, h - 1, h - 1, h - 1));
        g2.setColor(c.hasFocus() ? new Color(0x6A98D3) : Color.gray);
        g2.draw(new RoundRectangle2D.Float(0, 0, c.getWidth() - 1, h - 1, h - 1, h - 1));
        if(usesSearchIcon(c))
        {
            // For example, h = 24 gives x = 10 and y = 5, a ring 9 pixels wide (14 * 2 / 3), and a
            // handle from (18, 13) to (23, 18).
            int x = h / 2 - 2, y = (h - ICON) / 2;
            g2.setStroke(new BasicStroke(1.5f));
            g2.drawOval(x, y, ICON * 2 / 3, ICON * 2 / 3);
            g2.drawLine(x + ICON * 2 / 3 - 1, y + ICON * 2 / 3 - 1, x + ICON - 1, y + ICON - 1);
        }
        g2.dispose();
        // The text is painted on the original graphics after the copy is disposed, so it lies over
        // the shape.
        super.paintSafely(g);
    }

    /** Keeps the text clear of the rounded ends and of the search icon. */
    private static class RoundBorder extends AbstractBorder implements UIResource
    {
        private static final long serialVersionUID = 1L;

        @Override
        public Insets getBorderInsets(Component c, Insets insets)
        {
            // Before layout the height is 0, so 8 is used instead; height 24 gives a 12-pixel
            // inset at each end, plus 14 more on the left when the icon shows.
            int end = c.getHeight() > 0 ? c.getHeight() / 2 : 8;
            insets.set(3, end + (usesSearchIcon(c) ? ICON : 0), 3, end);
            return insets;
        }
    }
}
