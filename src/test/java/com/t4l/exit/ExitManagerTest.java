/*
 * Checks that the Exit handler closes no window while a window-closing listener cancels the close
 * of one of them. A listener registered with WindowManager calls cancelClosing for the window held
 * in the refusing field. Two frames are shown, the second is marked as refusing, and the Exit
 * action is fired from the first. The test then asserts that both windows are still displayable,
 * clears the field, and disposes both frames itself.
 */
package com.t4l.exit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.window.WindowManager;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

public class ExitManagerTest {
	/**
	 * The field is volatile because the test thread sets it and the listener reads it on the event
	 * thread.
	 */
	private static volatile JFrame refusing;

	@Test
	public void exitStopsWhileAClosingListenerRefuses() throws Exception {
		WindowManager.addWindowClosingListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (e.getWindow() == refusing)
					WindowManager.cancelClosing();
			}
		});
		final JFrame[] f = new JFrame[2];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (int i = 0; i < 2; i++) {
					f[i] = new JFrame("window " + i);
					// With DISPOSE_ON_CLOSE, a window that does close stops being displayable,
					// which is what the assertion below looks at.
					f[i].setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
					f[i].setSize(200, 100);
					f[i].setVisible(true);
				}
			}
		});
		refusing = f[1];
		// the Exit menu item; without the refusal it would close both windows and end the program
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				ExitManager.addExitHandler().actionPerformed(new ActionEvent(f[0], ActionEvent.ACTION_PERFORMED, "exit"));
			}
		});
		// Both windows have to stay open: even the first, which does not refuse, survives because
		// the other one refused.
		assertTrue(f[0].isDisplayable() && f[1].isDisplayable(), "no window closes while one refuses");
		// Clearing the field stops the still-registered listener from refusing in later tests.
		refusing = null;
		f[0].dispose();
		f[1].dispose();
	}
}
