package com.t4l.swing;

import com.t4l.awt.SimpleTextBox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A component showing a {@link SimpleTextBox}: text wrapped into lines. It asks for the width it
 * was given (and the height its lines need at that width); laid out wider or narrower, it wraps
 * at its actual width and asks again for the height that takes.
 */
public class SimpleTextBoxComponent extends JComponent {
	private static final long serialVersionUID = 1L;

	private final SimpleTextBox box;
	private final float preferredWidth;
	private float verticalAlignment = 0;

	/** A text in the dialog font, lines running as long as their text. */
	public SimpleTextBoxComponent(String text) {
		this(text, 0);
	}

	/** A text in the dialog font wrapped at a width. */
	public SimpleTextBoxComponent(String text, float width) {
		this(new SimpleTextBox(UIManager.getFont("Label.font"), text, Color.black, true), width);
	}

	public SimpleTextBoxComponent(SimpleTextBox box) {
		this(box, 0);
	}

	public SimpleTextBoxComponent(SimpleTextBox box, float width) {
		this.box = box;
		this.preferredWidth = width;
		box.setWidth(width);
		setOpaque(false);
	}

	public void setText(String text) {
		box.setText(text);
		revalidate();
		repaint();
	}

	@Override
	public void setFont(Font f) {
		super.setFont(f);
		box.setFont(f);
		revalidate();
		repaint();
	}

	/** SwingConstants.LEFT, CENTER or RIGHT. */
	public void setAlignment(int swingAlignment) {
		box.setAlignment(swingAlignment);
		repaint();
	}

	/** Where the text sits when the component is taller than it: 0 top, .5 middle, 1 bottom. */
	public void setVerticalAlignment(float f) {
		// Clamped so the text never starts above the top inset or runs past the bottom one.
		verticalAlignment = Math.max(0, Math.min(1, f));
		repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet())
			return super.getPreferredSize();
		Insets i = getInsets();
		int w = getWidth() - i.left - i.right;
		// Once laid out, a wrapping box wraps at its real width, so the height asked for fits the
		// lines as they will be painted. Before layout, or with no wrapping width (0), the
		// preferred width is used.
		box.setWidth(w > 0 && preferredWidth > 0 ? w : preferredWidth);
		Dimension d = box.getSize();
		if (preferredWidth > 0)
			d.width = (int) Math.ceil(preferredWidth);
		return new Dimension(d.width + i.left + i.right, d.height + i.top + i.bottom);
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		boolean widthChanged = width != getWidth();
		super.setBounds(x, y, width, height);
		if (widthChanged && preferredWidth > 0) {
			// the lines wrap differently now, so the height needed may differ
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					revalidate();
				}
			});
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (isOpaque()) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		Insets i = getInsets();
		int w = getWidth() - i.left - i.right;
		// With no preferred width the lines run as long as their text, so the box is not made to
		// wrap at the component's width.
		if (preferredWidth > 0)
			box.setWidth(w);
		Dimension d = box.getSize();
		// For example, height 100 with no insets, text 40 high and alignment .5: y = 60 * .5 = 30.
		float y = i.top + (getHeight() - i.top - i.bottom - d.height) * verticalAlignment;
		box.paint((Graphics2D) g, i.left, y);
	}
}
