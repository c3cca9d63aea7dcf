package com.t4l.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JWindow;

/**
 * A borderless window showing an image while a program starts, with a line of text over its lower
 * part telling what is being loaded.
 */
public class SplashScreen extends JWindow {
	private static final long serialVersionUID = 1L;

	/**
	 * Volatile so a loading thread calling setDisplayText sees the window created on the event
	 * thread.
	 */
	private static volatile SplashScreen current;

	private final BufferedImage image;
	/**
	 * Written from any thread and read while painting.
	 */
	private volatile String displayText = "";

	private SplashScreen(BufferedImage image) {
		this.image = image;
		JComponent c = new JComponent() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g0) {
				Graphics2D g = (Graphics2D) g0;
				g.drawImage(SplashScreen.this.image, 0, 0, null);
				String s = displayText;
				if (s != null && s.length() > 0) {
					g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
							RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
					g.setFont(new Font("Dialog", Font.PLAIN, 11));
					g.setColor(Color.darkGray);
					// The text baseline sits 12 pixels above the window's lower edge.
					g.drawString(s, 12, getHeight() - 12);
				}
			}
		};
		c.setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
		setContentPane(c);
		pack();
		setLocationRelativeTo(null);
	}

	/** Shows a splash screen of the image in the middle of the screen. */
	public static SplashScreen createAndShowSplashScreen(final BufferedImage image) {
		// The one-element array carries the window out of the Runnable.
		final SplashScreen[] s = new SplashScreen[1];
		Runnable r = new Runnable() {
			public void run() {
				s[0] = new SplashScreen(image);
				current = s[0];
				s[0].setVisible(true);
			}
		};
		// EventQueue.invokeAndWait cannot be called on the event thread, so there the work runs
		// directly.
		if (EventQueue.isDispatchThread()) {
			r.run();
		} else {
			try {
				EventQueue.invokeAndWait(r);
			} catch (Exception e) {
				// An interruption, or a failure while building the window, reaches the caller
				// unchecked.
				throw new RuntimeException(e);
			}
		}
		return s[0];
	}

	/** Sets the text shown on the splash screen showing now, if any. */
	public static void setDisplayText(String text) {
		SplashScreen s = current;
		if (s != null) {
			s.displayText = text;
			s.repaint();
		}
	}

	@Override
	public void dispose() {
		// Cleared only while this window is still the current one, so disposing an older splash
		// screen does not cut off text meant for a newer one.
		if (current == this)
			current = null;
		super.dispose();
	}
}
