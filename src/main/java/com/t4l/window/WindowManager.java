package com.t4l.window;

import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.MenuSelectionManager;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Keeps track of the program's windows: which were active most recently, and the document
 * windows ({@link ApplicationFrame}s) open. Closing listeners may refuse the closing of a window
 * (its close box, or a quit) by calling {@link #cancelClosing()}.
 */
public class WindowManager
{
	/** The windows in the order they were last active, the most recent first. */
	private static final List<Window> order = new LinkedList<Window>();
	private static final List<ChangeListener> changeListeners = new CopyOnWriteArrayList<ChangeListener>();
	private static final List<WindowListener> closingListeners = new CopyOnWriteArrayList<WindowListener>();
	/**
	 * Set by closing listeners, and read and reset by fireClosing and wasClosingCancelled.
	 */
	private static volatile boolean closingCancelled;
	/**
	 * The closing queue is pushed only once, on the first closing listener. The method is
	 * synchronized for that reason.
	 */
	private static boolean queueInstalled;
	private static Window lastForemost;

	static
	{
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener()
		{
			public void eventDispatched(AWTEvent event)
			{
				int id = event.getID();
				// The cast holds because only window and window-focus events are asked for, and
				// both are WindowEvents.
				Window w = ((WindowEvent) event).getWindow();
				boolean document = w instanceof ApplicationFrame;
				synchronized (order)
				{
					if (id == WindowEvent.WINDOW_OPENED || id == WindowEvent.WINDOW_ACTIVATED
							|| id == WindowEvent.WINDOW_GAINED_FOCUS)
					{
						// The window is removed first so that it appears only once, at the front.
						order.remove(w);
						order.add(0, w);
					}
					else if (id == WindowEvent.WINDOW_CLOSED)
						order.remove(w);
					else
						return;
				}
				Window foremost = getForemostWindow();
				// Listeners hear when the foremost document window changes, and when a document
				// window opens or closes.
				if (foremost != lastForemost || (document && id != WindowEvent.WINDOW_ACTIVATED
						&& id != WindowEvent.WINDOW_GAINED_FOCUS))
				{
					lastForemost = foremost;
					ChangeEvent e = new ChangeEvent(WindowManager.class);
					for (ChangeListener l : changeListeners)
						l.stateChanged(e);
				}
			}
		}, AWTEvent.WINDOW_EVENT_MASK | AWTEvent.WINDOW_FOCUS_EVENT_MASK);
	}

	/** Refuses the closing of windows that closing listeners have not agreed to. */
	private static class ClosingQueue extends EventQueue
	{
		protected void dispatchEvent(AWTEvent e)
		{
			// A close box that a listener cancels is dropped, so the window never gets
			// WINDOW_CLOSING.
			if (e.getID() == WindowEvent.WINDOW_CLOSING && e.getSource() instanceof Window
					&& !fireClosing((Window) e.getSource()))
				return;
			super.dispatchEvent(e);
		}
	}

	private WindowManager()
	{
	}

	/** Tells the listener when a document window opens or closes, or another comes to the front. */
	public static void addWindowChangeListener(ChangeListener l)
	{
		changeListeners.add(l);
	}

	/**
	 * Tells the listener's windowClosing when any window is about to close (by its close box or
	 * by a quit); the listener may call {@link #cancelClosing()} to keep it open.
	 */
	public static synchronized void addWindowClosingListener(WindowListener l)
	{
		closingListeners.add(l);
		if (!queueInstalled)
		{
			queueInstalled = true;
			Toolkit.getDefaultToolkit().getSystemEventQueue().push(new ClosingQueue());
		}
	}

	/** Called by a closing listener: the window being closed stays open (and a quit stops). */
	public static void cancelClosing()
	{
		closingCancelled = true;
	}

	/** Whether a closing was cancelled since this was last asked (or the listeners last asked). */
	public static boolean wasClosingCancelled()
	{
		boolean b = closingCancelled;
		closingCancelled = false;
		return b;
	}

	/** Asks the closing listeners; false if one of them cancelled. */
	private static boolean fireClosing(Window w)
	{
		// This is reset before the listeners are asked, so an earlier cancel does not count.
		closingCancelled = false;
		WindowEvent e = new WindowEvent(w, WindowEvent.WINDOW_CLOSING);
		for (WindowListener l : closingListeners)
			l.windowClosing(e);
		boolean ok = !closingCancelled;
		closingCancelled = false;
		return ok;
	}

	/** Places a window in the middle of its owner, else of the foremost frame, else the screen. */
	public static void centerWindow(Window w)
	{
		Component c = w.getOwner();
		if (c == null || !c.isShowing())
			c = getForemostFrame();
		w.setLocationRelativeTo(c);
	}

	/**
	 * Called before a dialog is shown: open menus and the tooltip showing are closed, so they do
	 * not stay above or behind the dialog.
	 */
	public static void preparingDialog()
	{
		MiscAWT.runInEventDispatchThread(false, new Runnable()
		{
			public void run()
			{
				MenuSelectionManager.defaultManager().clearSelectedPath();
				ToolTipManager tm = ToolTipManager.sharedInstance();
				// Turning the manager off and on hides a tooltip that is showing. A manager
				// already off is left off.
				if (tm.isEnabled())
				{
					tm.setEnabled(false);
					tm.setEnabled(true);
				}
			}
		});
	}

	/**
	 * The windows showing: the active one, then the others from the most recently active, then
	 * those never seen active, the newest first.
	 */
	private static List<Window> getShowingWindows()
	{
		List<Window> list = new ArrayList<Window>();
		Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		if (active != null && active.isShowing())
			list.add(active);
		synchronized (order)
		{
			for (Window w : order)
				if (w.isShowing() && !list.contains(w))
					list.add(w);
		}
		Window[] all = Window.getWindows();
		// All windows are walked from the end of the array; those already listed are skipped.
		for (int i = all.length - 1; i >= 0; i--)
			if (all[i].isShowing() && !list.contains(all[i]))
				list.add(all[i]);
		return list;
	}

	/** The document window that was active most recently, or null when none is open. */
	public static ApplicationFrame<?> getForemostWindow()
	{
		for (Window w : getShowingWindows())
			if (w instanceof ApplicationFrame)
				return (ApplicationFrame<?>) w;
		return null;
	}

	/** The frame (a document window or another) that was active most recently, or null. */
	public static Frame getForemostFrame()
	{
		for (Window w : getShowingWindows())
			if (w instanceof Frame)
				return (Frame) w;
		return null;
	}

	/** The document windows showing, the most recently active first. */
	public static Frame[] getVisibleFrames()
	{
		List<Frame> list = new ArrayList<Frame>();
		for (Window w : getShowingWindows())
			if (w instanceof ApplicationFrame)
				list.add((Frame) w);
		return list.toArray(new Frame[list.size()]);
	}

	/** The number of document windows open. */
	public static int getOpenWindowCount()
	{
		return getVisibleFrames().length;
	}

	/**
	 * Quits the program: closes every frame, the foremost first, and exits. The quit stops, with
	 * every window left open, when a closing listener cancels, and stops at a window that stays
	 * open (its user cancelled saving).
	 * 
	 * @param askToSave true to close each window as its close box does (asking to save its
	 *            changes); false to close them without asking
	 * @param force true to ask no closing listener and close every window even if one stays
	 *            open
	 */
	public static void tryToQuit(boolean askToSave, boolean force)
	{
		tryToQuit(askToSave, force, null);
	}

	/**
	 * As {@link #tryToQuit(boolean, boolean)}, when the caller has already asked about closing one
	 * window (an exit action's own checks): its closing listeners are not asked again.
	 */
	public static void tryToQuit(boolean askToSave, boolean force, Window checked)
	{
		// Only frames are closed here; dialogs are not closed one by one.
		List<Frame> frames = new ArrayList<Frame>();
		for (Window w : getShowingWindows())
			if (w instanceof Frame)
				frames.add((Frame) w);
		// Every listener is asked before any window closes, so one cancel leaves every window
		// open.
		if (!force)
		{
			for (Frame f : frames)
				if (f != checked && !fireClosing(f))
					return;
		}
		for (Frame f : frames)
		{
			if (askToSave)
				f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
			else if (f instanceof ApplicationFrame)
				((ApplicationFrame<?>) f).doClose(false);
			// A frame still showing here kept itself open. The quit stops there unless it is
			// forced.
			if (f.isShowing())
			{
				if (!force)
					return;
			}
			f.dispose();
		}
		// The program exits only after every frame has been disposed.
		System.exit(0);
	}
}
