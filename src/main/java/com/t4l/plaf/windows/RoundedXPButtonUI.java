package com.t4l.plaf.windows;

import com.t4l.plaf.GradientButtonUI;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Shape;

import javax.swing.AbstractButton;

/**
 * A flat button that shows a rounded highlight while the mouse is over it, pressed or selected,
 * even when its content area and border are off.
 */
public class RoundedXPButtonUI extends GradientButtonUI
{
    public RoundedXPButtonUI()
    {
        top = new Color(0xFFF7E1);
        bottom = new Color(0xFFE3A6);
        pressedTop = new Color(0xF8C96B);
        pressedBottom = new Color(0xFCE3AE);
        outline = new Color(0xE5A33D);
        arc = 8;
        vPad = 6;
        hPad = 6;
    }

    @Override
    protected void paintFace(Graphics2D g, AbstractButton b)
    {
        boolean down = isDown(b);
        // Nothing is painted unless the button is pressed or under the mouse, and nothing at all
        // while it is disabled, even when pressed.
        if(!down && !b.getModel().isRollover() || !b.isEnabled())
        {
            return;
        }
        Shape s = getShape(b);
        // The gradient spans the button's full height, whatever the shape's bounds.
        g.setPaint(new GradientPaint(0, 0, down ? pressedTop : top, 0, b.getHeight(), down ? pressedBottom : bottom));
        g.fill(s);
        g.setColor(outline);
        g.draw(s);
    }
}
