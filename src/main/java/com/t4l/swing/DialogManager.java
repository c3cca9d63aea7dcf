package com.t4l.swing;

import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * Shows dialogs later on the event dispatch thread, over whichever frame is in front then, so code
 * off that thread (or in the middle of an event) needs no window of its own to show one.
 */
public class DialogManager {

	/** Builds and shows a dialog for a frame. */
	public static abstract class DialogRunnable {
		/** @param frame the frame in front, or null when none is showing */
		public abstract void run(Frame frame);
	}

	/** Runs the runnable on the event dispatch thread after pending events, with the front frame. */
	public static void showLater(final DialogRunnable runnable) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The frame is looked up when the runnable runs, not when it is queued.
				runnable.run(getFrontFrame());
			}
		});
	}

	static Frame getFrontFrame() {
		Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		// This walks up from an active dialog to the frame that owns it.
		while (w != null && !(w instanceof Frame))
			w = w.getOwner();
		if (w != null)
			return (Frame) w;
		Frame[] frames = Frame.getFrames();
		// With no active frame, the last showing frame in Frame.getFrames() is used. The result is
		// null when none is showing.
		for (int i = frames.length - 1; i >= 0; i--) {
			if (frames[i].isShowing())
				return frames[i];
		}
		return null;
	}
}
