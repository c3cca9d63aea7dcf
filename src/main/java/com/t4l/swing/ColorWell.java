/*
 * Shows a focusable colour swatch. A mouse click, Space or Enter calls choose, which opens a
 * JColorChooser starting at the current colour. A different choice is stored through setColor and
 * sent as an action event with command "color" to the listeners added through addActionListener.
 * When disabled, choose does nothing and the swatch and border are drawn faded.
 */
package com.t4l.swing;

import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JColorChooser;
import javax.swing.JComponent;

/**
 * A swatch of a colour. Clicking it (or pressing space while it has focus) opens a colour chooser;
 * choosing another colour there shows it and sends an action event to the listeners. Setting the
 * colour from code sends none.
 */
public class ColorWell extends JComponent {
	private static final long serialVersionUID = 1L;

	private Color color;

	public ColorWell(Color color) {
		this.color = color;
		setFocusable(true);
		setPreferredSize(new Dimension(36, 22));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				choose();
			}
		});
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_SPACE || e.getKeyCode() == KeyEvent.VK_ENTER)
					choose();
			}
		});
	}

	private void choose() {
		if (!isEnabled())
			return;
		// Focus is taken first, so the well draws its focus ring (see paintComponent).
		requestFocusInWindow();
		Color c = JColorChooser.showDialog(this, Strings.Get("ColorWell.ChooserTitle"), color);
		// showDialog gives null when cancelled; then, or for the same colour, nothing changes and
		// no event is sent.
		if (c != null && !c.equals(color)) {
			setColor(c);
			ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "color");
			for (ActionListener l : listenerList.getListeners(ActionListener.class))
				l.actionPerformed(e);
		}
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color c) {
		color = c;
		repaint();
	}

	public void addActionListener(ActionListener l) {
		listenerList.add(ActionListener.class, l);
	}

	public void removeActionListener(ActionListener l) {
		listenerList.remove(ActionListener.class, l);
	}

	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		int w = getWidth(), h = getHeight();
		g.setColor(Color.white);
		g.fillRect(0, 0, w, h);
		if (color != null) {
			// When disabled, the same RGB is drawn at alpha 64 of 255, so the white shows through.
			g.setColor(isEnabled() ? color : new Color(color.getRed(), color.getGreen(), color.getBlue(), 64));
			// This leaves a 3-pixel white margin; at the preferred 36 by 22 the swatch is 30 by 16
			// at (3, 3).
			g.fillRect(3, 3, w - 6, h - 6);
		}
		g.setColor(isEnabled() ? Color.darkGray : Color.lightGray);
		g.drawRect(0, 0, w - 1, h - 1);
		// A second, inner rectangle makes the border 2 pixels thick while focused.
		if (hasFocus())
			g.drawRect(1, 1, w - 3, h - 3);
	}
}
