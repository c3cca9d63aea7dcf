package com.t4l.plaf;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A rounded button filled with a vertical gradient, darker while pressed or selected. The face is
 * filled when the button's content area is filled, and outlined when its border is painted.
 * Subclasses change the colours and the shape.
 */
public class GradientButtonUI extends BasicButtonUI
{
    protected Color top = new Color(0xFDFDFD), bottom = new Color(0xD9D9D9);
    protected Color pressedTop = new Color(0xBDBDBD), pressedBottom = new Color(0xE2E2E2);
    protected Color outline = new Color(0x8C8C8C);
    protected int arc = 10;
    /** The padding around the icon and text. */
    protected int vPad = 4, hPad = 10;

    @Override
    protected void installDefaults(AbstractButton b)
    {
        super.installDefaults(b);
        // Not opaque, so what lies behind the rounded corners shows instead of a rectangular
        // background.
        b.setOpaque(false);
        b.setRolloverEnabled(true);
        // A border the application set is kept; only none or a look-and-feel border is replaced by
        // the padding.
        if(b.getBorder() == null || b.getBorder() instanceof UIResource)
        {
            b.setBorder(new BorderUIResource.EmptyBorderUIResource(vPad, hPad, vPad, hPad));
        }
    }

    protected static boolean isDown(AbstractButton b)
    {
        ButtonModel m = b.getModel();
        // Down while held with the pointer still over it, or while selected, as with a toggle.
        return m.isArmed() && m.isPressed() || m.isSelected();
    }

    /** The face of the button, in its own coordinates. */
    protected Shape getShape(AbstractButton b)
    {
        // One pixel short of the size so the outline's right and bottom edges fall inside the
        // button.
        return new RoundRectangle2D.Float(0, 0, b.getWidth() - 1, b.getHeight() - 1, arc, arc);
    }

    protected void paintFace(Graphics2D g, AbstractButton b)
    {
        Shape s = getShape(b);
        if(b.isContentAreaFilled())
        {
            boolean down = isDown(b);
            g.setPaint(new GradientPaint(0, 0, down ? pressedTop : top, 0, b.getHeight(), down ? pressedBottom
                : bottom));
            g.fill(s);
        }
        if(b.isBorderPainted())
        {
            g.setColor(b.isEnabled() ? outline : outline.brighter());
            g.draw(s);
        }
    }

    @Override
    public void paint(Graphics g, JComponent c)
    {
        // A copy, so antialiasing doesn't carry over to the original g that paints the icon and
        // text.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        paintFace(g2, (AbstractButton) c);
        g2.dispose();
        // Painted after the face so that icon and text sit on top.
        super.paint(g, c);
    }

    /** The face already shows the press. */
    @Override
    protected void paintButtonPressed(Graphics g, AbstractButton b)
    {
    }
}
