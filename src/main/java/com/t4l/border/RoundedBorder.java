package com.t4l.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;

/**
 * Rounds the corners of a component: inside the rounded outline the border is filled with its
 * colour, and the corners outside it with the background of the component's parent, so they
 * blend into the surroundings.
 */
public class RoundedBorder extends AbstractBorder
{
    private static final long serialVersionUID = 1L;
    private final Color fill, shadow, outline;
    private final int radius;

    public RoundedBorder(Color fill)
    {
        // No shadow and no outline, with corners of radius 8.
        this(fill, null, null, 8);
    }

    /**
     * @param shadow drawn one pixel below and right of the outline, or null for none
     * @param outline null for none
     * @param radius of the corners, also the width of the border
     */
    public RoundedBorder(Color fill, Color shadow, Color outline, int radius)
    {
        this.fill = fill;
        this.shadow = shadow;
        this.outline = outline;
        this.radius = radius;
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets)
    {
        int s = shadow == null ? 0 : 1;
        // The shadow needs one more pixel at the bottom and right.
        insets.set(radius, radius, radius + s, radius + s);
        return insets;
    }

    @Override
    public boolean isBorderOpaque()
    {
        return true;
    }

    @Override
    public void paintBorder(Component c, Graphics g0, int x, int y, int w, int h)
    {
        // A copy, so the antialiasing hint and colours do not carry over to the caller's graphics;
        // it is disposed at the end.
        Graphics2D g = (Graphics2D) g0.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int s = shadow == null ? 0 : 1;
        // One pixel smaller than the area, and s smaller again, so the drawn outline stays inside
        // it and leaves room for the shadow. An arc of 2 * radius gives corners of that radius.
        Shape round = new RoundRectangle2D.Float(x, y, w - 1 - s, h - 1 - s, 2 * radius, 2 * radius);
        // What lies outside the rounded shape; without a parent it is not painted.
        Area corners = new Area(new Rectangle2D.Float(x, y, w, h));
        corners.subtract(new Area(round));
        if(c.getParent() != null)
        {
            g.setColor(c.getParent().getBackground());
            g.fill(corners);
        }
        Insets i = getBorderInsets(c);
        // The ring between the rounded shape and the insets, as wide as the radius.
        Area band = new Area(round);
        band.subtract(new Area(new Rectangle2D.Float(x + i.left, y + i.top, w - i.left - i.right, h - i.top
            - i.bottom)));
        if(fill != null)
        {
            g.setColor(fill);
            g.fill(band);
        }
        if(shadow != null)
        {
            g.setColor(shadow);
            // Offset one pixel right and down; with s = 1 its far edges land on the last pixel row
            // and column.
            g.draw(new RoundRectangle2D.Float(x + 1, y + 1, w - 2, h - 2, 2 * radius, 2 * radius));
        }
        if(outline != null)
        {
            g.setColor(outline);
            g.draw(round);
        }
        g.dispose();
    }
}
