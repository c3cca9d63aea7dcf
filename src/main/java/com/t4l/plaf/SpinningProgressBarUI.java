/*
 * Draws an indeterminate JProgressBar as twelve spokes around its centre. On each repaint,
 * BasicProgressBarUI's animation index picks the leading spoke, and the other spokes fade by how
 * far they trail it. create returns a bar already set up and turning.
 */
package com.t4l.plaf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * An indeterminate progress bar drawn as a small wheel of spokes, the darkest spoke turning.
 */
public class SpinningProgressBarUI extends BasicProgressBarUI
{
    private static final int SPOKES = 12;

    /** A small spinning wheel, already turning. */
    public static JProgressBar create()
    {
        JProgressBar bar = new JProgressBar();
        bar.setUI(new SpinningProgressBarUI());
        bar.setBorderPainted(false);
        bar.setOpaque(false);
        bar.setIndeterminate(true);
        return bar;
    }

    @Override
    public Dimension getPreferredSize(JComponent c)
    {
        return new Dimension(16, 16);
    }

    @Override
    protected void paintIndeterminate(Graphics g, JComponent c)
    {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The wheel fits the smaller side; for size 16, spokes run from 4 to 7 pixels from the
        // centre (16 * 0.45 = 7.2, rounded).
        int size = Math.min(c.getWidth(), c.getHeight());
        g2.translate(c.getWidth() / 2.0, c.getHeight() / 2.0);
        g2.setStroke(new BasicStroke(Math.max(1.5f, size / 10f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        int lead = getAnimationIndex() % SPOKES;
        for(int i = 0; i < SPOKES; i++)
        {
            // spokes fade with their distance behind the leading one
            int age = (lead - i + SPOKES) % SPOKES;
            g2.setColor(new Color(0, 0, 0, 220 - age * 180 / SPOKES));
            double a = 2 * Math.PI * i / SPOKES;
            g2.drawLine((int) Math.round(Math.cos(a) * size / 4), (int) Math.round(Math.sin(a) * size / 4),
                (int) Math.round(Math.cos(a) * size * 0.45), (int) Math.round(Math.sin(a) * size * 0.45));
        }
        g2.dispose();
    }
}
