package com.t4l.frames;

import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Starts Frames once per test run the way a user does (Frames.main in a fresh home folder, then
 * Continue Trial in its registration window) and clicks what a user clicks.
 */
final class FramesTester {
	/**
	 * Shared by every test in the run, so tests see each other's documents and preferences.
	 */
	private static FRWindow window;
	private static Robot robot;

	/** The main window, started on the first call. */
	static synchronized FRWindow start() throws Exception {
		// Later calls return the same window. The method is synchronized so that only one start
		// can run.
		if (window != null)
			return window;
		File home = Files.createTempDirectory("frames-home").toFile();
		// Set before Frames.main, so preferences, recent documents and printed files all land in
		// the fresh folder.
		System.setProperty("user.home", home.getPath());
		// a Frames running elsewhere on this machine (found through the temp folder) would take over
		System.setProperty("java.io.tmpdir", new File(home, "tmp").getPath());
		new File(home, "tmp").mkdir();
		robot = new Robot();
		// Frames.main runs on its own thread because startup waits on the registration window,
		// which this thread clicks.
		Thread main = new Thread(new Runnable() {
			public void run() {
				Frames.main(new String[0]);
			}
		});
		main.start();
		// a fresh home folder starts a fresh trial
		close(Strings.Get("Registrar.Title", "Frames"), Strings.Get("Registrar.ContinueTrial", 30));
		// Waits up to 120 s for main to return.
		main.join(120000);
		// This dialog is expected on a fresh home; window() fails after 60 s if it never shows.
		close(Strings.Get("IO.MissingContentFoldersTitle"), UIManager.getString("OptionPane.okButtonText"));
		window = (FRWindow) Frames.getInstance().frame;
		return window;
	}

	/**
	 * Runs c on the event thread and returns its result; an exception thrown by c is rethrown
	 * wrapped. Must not be called from the event thread itself.
	 */
	static <T> T onEDT(final Callable<T> c) throws Exception {
		final AtomicReference<T> result = new AtomicReference<T>();
		final AtomicReference<Exception> failure = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					result.set(c.call());
				} catch (Exception e) {
					failure.set(e);
				}
			}
		});
		if (failure.get() != null)
			throw new Exception(failure.get());
		return result.get();
	}

	/** Waits until the events queued so far (what the last command started) have been handled. */
	static void idle() {
		robot.waitForIdle();
	}

	static void waitUntil(Callable<Boolean> c) throws Exception {
		// Polls on the event thread every 100 ms for up to 60 s; a null or false result counts as
		// not yet.
		for (long end = System.currentTimeMillis() + 60000; !Boolean.TRUE.equals(onEDT(c));) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(100);
		}
	}

	/** The showing window with this title, once it shows. */
	static Window window(final String title) throws Exception {
		final AtomicReference<Window> found = new AtomicReference<Window>();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (Window w : Window.getWindows()) {
					// Only frames and dialogs have titles, so other windows never match; if
					// several match, the last one wins.
					String t = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : null;
					if (w.isShowing() && title.equals(t))
						found.set(w);
				}
				return found.get() != null;
			}
		});
		return found.get();
	}

	/** The main window showing that is none of these, once it shows. */
	static FRWindow newWindow(final FRWindow... old) throws Exception {
		final AtomicReference<FRWindow> found = new AtomicReference<FRWindow>();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (Frame f : Frame.getFrames()) {
					// A window whose document was closed has a null root and does not count as
					// new.
					if (f instanceof FRWindow && f.isShowing() && ((FRWindow) f).getDocumentNodeRoot() != null
							&& !Arrays.asList(old).contains(f))
						found.set((FRWindow) f);
				}
				return found.get() != null;
			}
		});
		return found.get();
	}

	/** The showing button with this text (or this action) in a window. */
	static AbstractButton button(final Container c, final Object textOrAction) throws Exception {
		final AtomicReference<AbstractButton> found = new AtomicReference<AbstractButton>();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The button is looked up again on each poll, since it may not exist yet, and is
				// waited on until it shows.
				found.set(find(c, textOrAction));
				return found.get() != null && found.get().isShowing();
			}
		});
		return found.get();
	}

	private static AbstractButton find(Container c, Object textOrAction) {
		// A menu's items live in its popup, not among its components.
		for (Component child : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents()) {
			// Text is compared with equals; an action is compared by identity.
			if (child instanceof AbstractButton && (textOrAction.equals(((AbstractButton) child).getText())
					|| textOrAction == ((AbstractButton) child).getAction()))
				return (AbstractButton) child;
			if (child instanceof Container) {
				AbstractButton b = find((Container) child, textOrAction);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/** Clicks a button of the window with this title until the window closes. */
	static void close(String title, String buttonText) throws Exception {
		final Window w = window(title);
		AbstractButton b = button(w, buttonText);
		// Up to 20 tries 500 ms apart, about 10 s in all; the method returns quietly if the window
		// still shows.
		for (int i = 0; i < 20 && w.isShowing(); i++) {
			// without a window manager the toolkit may not know where the window is: move it
			onEDT(new Callable<Void>() {
				public Void call() {
					w.setLocation(40, 40);
					return null;
				}
			});
			robot.waitForIdle();
			click(b);
			Thread.sleep(500);
		}
	}

	/** Clicks the middle of a component with the mouse. */
	static void click(final Component c) throws Exception {
		click(c, null);
	}

	/** Double-clicks a point of a component. */
	static void doubleClick(final Component c, Point p) throws Exception {
		Point origin = onEDT(new Callable<Point>() {
			public Point call() {
				return c.getLocationOnScreen();
			}
		});
		robot.mouseMove(origin.x + p.x, origin.y + p.y);
		// The two press and release pairs run back to back so they land within one double-click.
		for (int i = 0; i < 2; i++) {
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		}
		robot.waitForIdle();
	}

	/** Types letters and spaces on the keyboard. */
	static void type(String text) {
		for (char ch : text.toCharArray()) {
			int key = ch == ' ' ? KeyEvent.VK_SPACE : KeyEvent.getExtendedKeyCodeForChar(ch);
			robot.keyPress(key);
			robot.keyRelease(key);
		}
		robot.waitForIdle();
	}

	/** Presses a key (with the keys held down first). */
	static void press(int key, int... held) {
		for (int h : held)
			robot.keyPress(h);
		robot.keyPress(key);
		robot.keyRelease(key);
		for (int h : held)
			robot.keyRelease(h);
		robot.waitForIdle();
	}

	/** Drags the mouse between two points of a component. */
	static void drag(final Component c, final Point from, final Point to) throws Exception {
		Point origin = onEDT(new Callable<Point>() {
			public Point call() {
				return c.getLocationOnScreen();
			}
		});
		robot.mouseMove(origin.x + from.x, origin.y + from.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// Ten steps, so drag listeners see moves in between; integer division rounds each step
		// down.
		for (int i = 1; i <= 10; i++)
			robot.mouseMove(origin.x + from.x + (to.x - from.x) * i / 10, origin.y + from.y + (to.y - from.y) * i / 10);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
	}

	/**
	 * Clicks a part of a component holding a key down (KeyEvent.VK_CONTROL...), or with another
	 * button (InputEvent.BUTTON3_DOWN_MASK).
	 */
	static void click(Component c, Rectangle r, int keyOrButton) throws Exception {
		// BUTTON3_DOWN_MASK selects the right mouse button; any other value is pressed as a key
		// code.
		if (keyOrButton == InputEvent.BUTTON3_DOWN_MASK) {
			button = keyOrButton;
			try {
				click(c, r);
			} finally {
				// The left button is restored even when the click fails, so later clicks are not
				// right-clicks.
				button = InputEvent.BUTTON1_DOWN_MASK;
			}
			return;
		}
		robot.keyPress(keyOrButton);
		try {
			click(c, r);
		} finally {
			// Released in finally so the key is never left held down for later tests.
			robot.keyRelease(keyOrButton);
		}
	}

	/**
	 * The button that click(c, r) presses.
	 */
	private static int button = InputEvent.BUTTON1_DOWN_MASK;

	/** Clicks the middle of a part of a component (all of it if null) with the mouse. */
	static void click(final Component c, final Rectangle r) throws Exception {
		Point p = onEDT(new Callable<Point>() {
			public Point call() {
				Point p = c.getLocationOnScreen();
				Rectangle area = r != null ? r : new Rectangle(0, 0, c.getWidth(), c.getHeight());
				// The centre is truncated, so a 101-pixel-wide area is clicked at x = 50.
				p.translate((int) area.getCenterX(), (int) area.getCenterY());
				return p;
			}
		});
		robot.mouseMove(p.x, p.y);
		robot.mousePress(button);
		robot.mouseRelease(button);
		robot.waitForIdle();
	}

	/**
	 * Chooses the menu item (or else the button) with this text or action (or this item), as a user does; returns at
	 * once (it may show a dialog).
	 */
	static void choose(FRWindow w, Object textOrAction) throws Exception {
		// at a user's pace: what the last command started has been shown
		idle();
		// A button passed in is clicked as it is; otherwise the menu bar is searched first, then
		// the content pane.
		AbstractButton found = textOrAction instanceof AbstractButton ? (AbstractButton) textOrAction : find(w.getJMenuBar(), textOrAction);
		final AbstractButton item = found != null ? found : find(w.getContentPane(), textOrAction);
		if (item == null)
			throw new AssertionError("no menu item for " + textOrAction);
		// A disabled item is waited on for up to 60 s.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return item.isEnabled();
			}
		});
		// Posted without waiting so that a modal dialog the item opens does not block this thread;
		// doClick(0) releases at once.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				item.doClick(0);
			}
		});
	}

	/** Picks a file in the file dialog that shows, as a user does. */
	static void pickFile(final File file) throws Exception {
		final AtomicReference<JFileChooser> found = new AtomicReference<JFileChooser>();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (Window w : Window.getWindows()) {
					// The chooser in the last showing dialog found is used.
					if (w.isShowing() && w instanceof Dialog)
						found.set(component(w, JFileChooser.class));
				}
				return found.get() != null;
			}
		});
		onEDT(new Callable<Void>() {
			public Void call() {
				// Works the same as typing the name and approving, so a file that does not exist
				// yet can be named for saving.
				found.get().setSelectedFile(file);
				found.get().approveSelection();
				return null;
			}
		});
	}

	/** The first showing component of the type in a container. */
	static <T> T component(Container c, Class<T> type) {
		// Depth first in component order; only showing components count, and the items of a menu's
		// popup are not searched.
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && child.isShowing())
				return type.cast(child);
			T found = child instanceof Container ? component((Container) child, type) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
