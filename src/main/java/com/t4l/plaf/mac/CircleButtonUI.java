/*
 * Shapes a gradient button as a circle of the given diameter, centred in the button, and pins its
 * preferred, minimum and maximum sizes to that diameter.
 */
package com.t4l.plaf.mac;

import com.t4l.plaf.GradientButtonUI;

import java.awt.Dimension;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

/**
 * A round button of a fixed diameter, its icon in the middle.
 */
public class CircleButtonUI extends GradientButtonUI
{
    private final int diameter;

    public CircleButtonUI(int diameter)
    {
        this.diameter = diameter;
        vPad = 0;
        hPad = 0;
    }

    @Override
    protected Shape getShape(AbstractButton b)
    {
        // Centres the circle in whatever size the button really has: a 30-wide button with
        // diameter 20 gives x = (30 - 20) / 2 = 5.
        return new Ellipse2D.Float((b.getWidth() - diameter) / 2, (b.getHeight() - diameter) / 2, diameter - 1,
            diameter - 1);
    }

    @Override
    public Dimension getPreferredSize(JComponent c)
    {
        return new Dimension(diameter, diameter);
    }

    @Override
    public Dimension getMinimumSize(JComponent c)
    {
        return getPreferredSize(c);
    }

    @Override
    public Dimension getMaximumSize(JComponent c)
    {
        return getPreferredSize(c);
    }

    @Override
    public boolean contains(JComponent c, int x, int y)
    {
        // Only points inside the circle count as on the button, so clicks in its corners miss it.
        return getShape((AbstractButton) c).contains(x, y);
    }
}
