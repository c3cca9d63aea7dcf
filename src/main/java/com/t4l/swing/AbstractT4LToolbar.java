package com.t4l.swing;

import com.t4l.plaf.EmptyButtonUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.ButtonUI;

/**
 * A horizontal toolbar laid out left to right: components with space before and after them,
 * separators, and gaps that take the bar's spare room. As a bar (a status bar, footer or tab row)
 * it paints its own shaded background; otherwise it is transparent, for a row of tools inside
 * another panel.
 */
public class AbstractT4LToolbar extends JComponent {
	private static final long serialVersionUID = 1L;

	private final boolean bar;
	/**
	 * Only ever grows. Each add takes the next grid column, so components line up in the order
	 * they were added.
	 */
	private int nextColumn = 0;

	/** @param bar true to paint the toolbar's shaded background */
	public AbstractT4LToolbar(boolean bar) {
		this.bar = bar;
		setLayout(new GridBagLayout());
		// Opaque only when it paints its own background. Otherwise the parent shows through.
		setOpaque(bar);
		setFocusable(true);
	}

	/**
	 * Adds a component after the last one.
	 * 
	 * @param before space on its left, in pixels
	 * @param after space on its right, in pixels
	 * @param stretch true if the component shares the bar's spare width (as tabs filling a row do)
	 */
	public void add(JComponent c, int before, int after, boolean stretch) {
		GridBagConstraints gbc = constraints();
		gbc.insets = new Insets(0, before, 0, after);
		if (stretch) {
			// A stretching component shares the spare width with the gaps in proportion to
			// weightx.
			gbc.weightx = 1;
			gbc.fill = GridBagConstraints.BOTH;
		}
		add(c, gbc);
	}

	/** Adds a vertical line after the last component. */
	public void addSeparator() {
		GridBagConstraints gbc = constraints();
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.insets = new Insets(3, 4, 3, 4);
		add(new JSeparator(SwingConstants.VERTICAL), gbc);
	}

	/** Adds a gap that takes the bar's spare width, pushing what follows to the right. */
	public void addGap() {
		addGap(0);
	}

	/**
	 * Adds a gap that asks for a width (in pixels) and takes the bar's spare width; it shrinks to
	 * nothing when the bar is short of room, so what follows stays at the right end.
	 */
	public void addGap(int width) {
		GridBagConstraints gbc = constraints();
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// Minimum 0, preferred the given width, maximum Short.MAX_VALUE. This lets the gap shrink
		// to nothing or grow without limit.
		add(new Box.Filler(new Dimension(0, 0), new Dimension(width, 0), new Dimension(Short.MAX_VALUE, 0)), gbc);
	}

	private GridBagConstraints constraints() {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = nextColumn++;
		gbc.gridy = 0;
		// weighty 1 gives every cell the full bar height, so separators with a VERTICAL fill span
		// the bar.
		gbc.weighty = 1;
		return gbc;
	}

	/** The look of buttons on a toolbar: flat, shaded while pressed. */
	public ButtonUI createToolbarButtonUI() {
		return new EmptyButtonUI(true);
	}

	@Override
	protected void paintComponent(Graphics g0) {
		if (!bar)
			return;
		// Paints on a copy so the gradient doesn't stay on the caller's Graphics.
		Graphics2D g = (Graphics2D) g0.create();
		int h = getHeight();
		// Falls back to the look and feel's panel colour when no background is set.
		Color base = getBackground() != null ? getBackground() : UIManager.getColor("Panel.background");
		// The gradient runs from top to bottom between a blend of the base with white (0.4) and a
		// blend with black (0.06).
		g.setPaint(new GradientPaint(0, 0, DecoratedPanel.blendColors(base, Color.white, .4f), 0, h,
				DecoratedPanel.blendColors(base, Color.black, .06f)));
		g.fillRect(0, 0, getWidth(), h);
		g.dispose();
	}
}
