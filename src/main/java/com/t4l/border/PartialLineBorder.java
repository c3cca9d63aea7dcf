/*
 * Paints a one-pixel line in a single colour along whichever sides were chosen at construction,
 * and reserves one pixel of inset on each of those sides so the component's content lies inside
 * the lines.
 */
package com.t4l.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * A one-pixel line along some of the sides of a component.
 */
public class PartialLineBorder extends AbstractBorder
{
    private static final long serialVersionUID = 1L;
    private final Color color;
    private final boolean top, left, bottom, right;

    public PartialLineBorder(Color color, boolean top, boolean left, boolean bottom, boolean right)
    {
        this.color = color;
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets)
    {
        // Insets are filled in top, left, bottom, right order, matching the painted sides: a
        // border with only top and bottom gives insets of 1, 0, 1, 0.
        insets.set(top ? 1 : 0, left ? 1 : 0, bottom ? 1 : 0, right ? 1 : 0);
        return insets;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h)
    {
        g.setColor(color);
        if(top)
        {
            g.drawLine(x, y, x + w - 1, y);
        }
        if(left)
        {
            g.drawLine(x, y, x, y + h - 1);
        }
        if(bottom)
        {
            // drawLine includes both end points, so the far edge is at y + h - 1. With y = 0 and h
            // = 10, the bottom line lands on row 9, the last row inside the component.
            g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        }
        if(right)
        {
            g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
        }
    }
}
