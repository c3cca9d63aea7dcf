package com.t4l.exit;

import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Makes the Exit menu action. The default exit is {@link WindowManager#tryToQuit(boolean, boolean)}:
 * every window is asked to close, as its close box would, and the program ends once all of them
 * have closed; a closing listener that refuses, or a window that stays open (its user cancelled),
 * stops the exit.
 */
public class ExitManager {

	private static final ExitHandler DEFAULT_HANDLER = new ExitHandler() {
		public void exit() {
			WindowManager.tryToQuit(true, false);
		}
	};

	/** The Exit action, running the default exit. */
	public static Action addExitHandler() {
		return addExitHandler(DEFAULT_HANDLER);
	}

	/** The Exit action, running handler (the default exit when handler is null). */
	public static Action addExitHandler(final ExitHandler handler) {
		return new AbstractAction(Strings.Get("exit")) {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				(handler == null ? DEFAULT_HANDLER : handler).exit();
			}
		};
	}

	/**
	 * A handler that performs each of priorActions in turn, then the default exit, unless one of
	 * them cancelled it ({@link WindowManager#cancelClosing()}). The actions check the window the
	 * exit was chosen in (the foremost): its closing listeners are not asked again.
	 */
	public static ExitHandler getExitHandler(final Action... priorActions) {
		return new ExitHandler() {
			public void exit() {
				ActionEvent e = new ActionEvent(ExitManager.class, ActionEvent.ACTION_PERFORMED, "exit");
				// Taken before the prior actions run, since they may change which window is
				// foremost.
				Window checked = WindowManager.getForemostWindow();
				// The result is dropped here, so only a cancel made by the prior actions counts at
				// the check below.
				WindowManager.wasClosingCancelled();
				for (int i = 0; i < priorActions.length; i++)
					priorActions[i].actionPerformed(e);
				if (WindowManager.wasClosingCancelled())
					return;
				// Passing checked keeps that window's closing listeners from being asked again.
				WindowManager.tryToQuit(true, false, checked);
			}
		};
	}
}
