/*
 * Builds the triangle as a three-point polygon inside the width-by-height box at the paint origin,
 * then fills it with antialiasing on a copy of the Graphics. The constructor limits the direction
 * to four values, so the paint switch needs no other cases.
 */
package com.t4l.swing.resources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.SwingConstants;

/**
 * A filled triangle pointing in one direction, in the component's foreground colour (grey when
 * the component is disabled).
 */
public class TriangleIcon implements Icon
{
    private final int direction, width, height;

    /**
     * @param direction <code>SwingConstants.NORTH</code>, <code>SOUTH</code>, <code>EAST</code> or
     *            <code>WEST</code>
     */
    public TriangleIcon(int direction, int width, int height)
    {
        // Any other value, such as SwingConstants.CENTER, is rejected here; this is why
        // paintIcon's default branch only ever draws WEST.
        if(direction != SwingConstants.NORTH && direction != SwingConstants.SOUTH
            && direction != SwingConstants.EAST && direction != SwingConstants.WEST)
        {
            throw new IllegalArgumentException("direction " + direction);
        }
        this.direction = direction;
        this.width = width;
        this.height = height;
    }

    public int getIconWidth()
    {
        return width;
    }

    public int getIconHeight()
    {
        return height;
    }

    public void paintIcon(Component c, Graphics g0, int x, int y)
    {
        Polygon p = new Polygon();
        // The tip sits at the middle of the far edge, found by integer division: with width 9, a
        // NORTH tip is at x + 4.
        switch(direction)
        {
            case SwingConstants.NORTH:
                p.addPoint(x, y + height);
                p.addPoint(x + width / 2, y);
                p.addPoint(x + width, y + height);
                break;
            case SwingConstants.SOUTH:
                p.addPoint(x, y);
                p.addPoint(x + width / 2, y + height);
                p.addPoint(x + width, y);
                break;
            case SwingConstants.EAST:
                p.addPoint(x, y);
                p.addPoint(x + width, y + height / 2);
                p.addPoint(x, y + height);
                break;
            default:
                p.addPoint(x + width, y);
                p.addPoint(x, y + height / 2);
                p.addPoint(x + width, y + height);
        }
        // Works on a copy so the antialiasing hint and colour do not change the caller's Graphics;
        // dispose releases that copy.
        Graphics2D g = (Graphics2D) g0.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // With no component, as some callers paint, the triangle is dark grey.
        g.setColor(c == null ? Color.darkGray : c.isEnabled() ? c.getForeground() : Color.gray);
        g.fill(p);
        g.dispose();
    }
}
