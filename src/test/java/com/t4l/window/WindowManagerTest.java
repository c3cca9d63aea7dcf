/*
 * Checks that a quit stops when a window's closing listener cancels it, while close boxes still
 * close windows one at a time. It also checks that WindowManager's foremost frame follows the
 * frames as they are opened and closed.
 */
package com.t4l.window;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

public class WindowManagerTest {

	/**
	 * Written by the test thread and read by the listener on the event thread, hence volatile.
	 */
	private static volatile Window refusing;

	private static JFrame show(final String title) throws Exception {
		final JFrame[] f = new JFrame[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				f[0] = new JFrame(title);
				f[0].setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				f[0].setSize(200, 100);
				f[0].setVisible(true);
			}
		});
		// Gives the window time to appear before the caller checks which frame is foremost.
		Thread.sleep(300);
		return f[0];
	}

	/**
	 * Returns once every event queued before it has been handled.
	 */
	private static void sync() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	@Test
	public void quitStopsWhileAWindowRefusesToClose() throws Exception {
		WindowManager.addWindowClosingListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (e.getWindow() == refusing)
					WindowManager.cancelClosing();
			}
		});
		JFrame a = show("A");
		JFrame b = show("B");
		assertSame(b, WindowManager.getForemostFrame(), "the frame opened last");
		refusing = a;
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				WindowManager.tryToQuit(true, false);
			}
		});
		assertTrue(a.isShowing() && b.isShowing(), "no window closes when one refuses");

		// close boxes: the refusing window stays, the other closes
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(a, WindowEvent.WINDOW_CLOSING));
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(b, WindowEvent.WINDOW_CLOSING));
		// Two rounds, so events posted while the closing events were handled are also processed
		// before the checks.
		sync();
		sync();
		assertTrue(a.isDisplayable());
		assertFalse(b.isDisplayable());
		assertSame(a, WindowManager.getForemostFrame(), "a closed frame is no longer foremost");
		refusing = null;
		a.dispose();
	}
}
