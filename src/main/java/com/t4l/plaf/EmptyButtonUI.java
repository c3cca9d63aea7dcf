package com.t4l.plaf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;

/**
 * A button that shows only its icon and text: no face, no border.
 */
public class EmptyButtonUI extends GradientButtonUI
{
    private final boolean showPressed;

    /**
     * @param showPressed true to shade the button while it is pressed or selected
     */
    public EmptyButtonUI(boolean showPressed)
    {
        this.showPressed = showPressed;
        vPad = 2;
        hPad = 2;
    }

    @Override
    protected void paintFace(Graphics2D g, AbstractButton b)
    {
        // This replaces the whole face, so the gradient colours, the content-area fill and the
        // border setting have no effect here.
        if(showPressed && isDown(b))
        {
            // Translucent black, alpha 48 of 255, darkens whatever lies behind.
            g.setColor(new Color(0, 0, 0, 48));
            g.fill(new RoundRectangle2D.Float(0, 0, b.getWidth(), b.getHeight(), 6, 6));
        }
    }
}
