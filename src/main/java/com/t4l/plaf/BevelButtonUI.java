package com.t4l.plaf;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;

/**
 * A bevelled button. In a {@link ButtonCluster} only the outer ends of the cluster are rounded,
 * and neighbours share one line between them.
 */
public class BevelButtonUI extends GradientButtonUI
{
    public BevelButtonUI()
    {
        arc = 8;
        hPad = 6;
    }

    @Override
    protected Shape getShape(AbstractButton b)
    {
        Object p = b.getClientProperty(ButtonCluster.POSITION);
        // a side joined to a neighbour is pushed out of sight, so only its straight part shows
        int left = ButtonCluster.MIDDLE.equals(p) || ButtonCluster.LAST.equals(p) ? arc : 0;
        int right = ButtonCluster.MIDDLE.equals(p) || ButtonCluster.FIRST.equals(p) ? arc : 0;
        // Starting at -arc and widening by arc for each joined side pushes that side's corners out
        // of sight: a middle button 40 wide with arc 8 is drawn 55 wide from x = -8.
        return new RoundRectangle2D.Float(-left, 0, b.getWidth() - 1 + left + right, b.getHeight() - 1, arc, arc);
    }

    @Override
    protected void paintFace(Graphics2D g, AbstractButton b)
    {
        super.paintFace(g, b);
        Object p = b.getClientProperty(ButtonCluster.POSITION);
        // The right-hand outline of a first or middle button was pushed out with its corners, so
        // this line stands in for it; the last and only buttons keep their own.
        if(b.isBorderPainted() && (ButtonCluster.MIDDLE.equals(p) || ButtonCluster.FIRST.equals(p)))
        {
            g.setColor(outline);
            g.drawLine(b.getWidth() - 1, 0, b.getWidth() - 1, b.getHeight() - 1);
        }
    }
}
