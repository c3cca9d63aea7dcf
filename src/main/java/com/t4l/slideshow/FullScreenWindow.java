package com.t4l.slideshow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

/**
 * A window that covers the screen with one view (a slide show playing), on black; Escape closes
 * it. While it shows, {@link #isFullScreen()} is true.
 */
public class FullScreenWindow extends JFrame {
	private static final long serialVersionUID = 1L;

	/**
	 * The window last shown full screen. It is guarded by the class lock, which isFullScreen also
	 * holds because it is a static synchronized method.
	 */
	private static FullScreenWindow current;

	public FullScreenWindow(Component view) {
		setUndecorated(true);
		getContentPane().setBackground(Color.black);
		getContentPane().add(view, BorderLayout.CENTER);
		JComponent root = getRootPane();
		// WHEN_IN_FOCUSED_WINDOW lets Escape close the window whichever child has the focus.
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
		root.getActionMap().put("close", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		// These bounds cover the usable screen area, which is what shows on a device that can't
		// give a real full-screen window.
		setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
	}

	/** Shows the window over the whole screen (as the screen's full-screen window where it can be one). */
	public void showFullScreen() {
		synchronized (FullScreenWindow.class) {
			current = this;
		}
		GraphicsDevice device = getGraphicsConfiguration().getDevice();
		if (device.isFullScreenSupported())
			device.setFullScreenWindow(this);
		setVisible(true);
		toFront();
	}

	public void dispose() {
		GraphicsDevice device = getGraphicsConfiguration().getDevice();
		// The device leaves full-screen mode only when this window holds it, so another window's
		// full-screen state stays as it is.
		if (device.getFullScreenWindow() == this)
			device.setFullScreenWindow(null);
		synchronized (FullScreenWindow.class) {
			if (current == this)
				current = null;
		}
		super.dispose();
	}

	/** Whether a full-screen window is showing now. */
	public static synchronized boolean isFullScreen() {
		return current != null && current.isVisible();
	}
}
