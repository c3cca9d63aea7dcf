package com.t4l.wb;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.t4l.Application;
import com.t4l.registrar.TrialPeriodRegistrar;
import com.t4l.standin.StandInServer;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Share as a user starts it, once for all the tests of a run: a fresh home (so a fresh trial), the
 * local stand-in server for the online services, WebBlender.main, the trial continued from its
 * dialog, then the main window. Helpers click what the window binds and answer its dialogs.
 */
class ShareApp {
	/**
	 * Set once by start() and shared by every test in the run.
	 */
	static File home;
	static StandInServer server;
	static String serverURL;
	/** The pages of the project the window showed when it came up. */
	static int startPages;
	private static WebBlenderFrame frame;

	/**
	 * Synchronized, and it returns early once frame is set, so Share starts only once per JVM.
	 * Later calls get the same window.
	 */
	static synchronized WebBlenderFrame start() throws Exception {
		if (frame != null)
			return frame;
		home = Files.createTempDirectory("share-home").toFile();
		File tmp = new File(home, "tmp");
		tmp.mkdirs();
		// Set before WebBlender.main runs, so settings and the trial live in the fresh home.
		System.setProperty("user.home", home.getPath());
		// the single-instance hand-over looks for a running Share in the temporary folder
		System.setProperty("java.io.tmpdir", tmp.getPath());
		File root = new File(home, "server");
		new File(root, "k12share").mkdirs();
		FileWriter w = new FileWriter(new File(root, "k12share/accounts.properties"));
		w.write("student.password=secret\nstudent.name=A Student\n");
		w.close();
		// Port 0 lets the server pick a free port. The URLs below are built from the port it got.
		server = new StandInServer(root);
		server.start(0);
		serverURL = "http://localhost:" + server.getPort() + "/";
		System.setProperty("k12share.url", serverURL);
		System.setProperty("mediaserver.url", serverURL + "media/");
		System.setProperty("pics4learning.url", serverURL + "media/pics4learning/");
		System.setProperty("externalcontent.url", serverURL);
		// main runs on its own thread so this thread can answer the trial dialog it shows. It is a
		// daemon so it cannot keep the JVM running.
		Thread main = new Thread("Share main") {
			public void run() {
				WebBlender.main(new String[0]);
			}
		};
		main.setDaemon(true);
		main.start();
		// a fresh home starts a fresh trial: its dialog offers all its days
		final String cont = Strings.Get("Registrar.ContinueTrial", TrialPeriodRegistrar.TRIAL_DAYS);
		click(waitFor(new Callable<AbstractButton>() {
			public AbstractButton call() {
				for (Window w : Window.getWindows()) {
					AbstractButton b = w.isShowing() ? find(w, cont) : null;
					if (b != null)
						return b;
				}
				return null;
			}
		}));
		// The window counts only once it is showing and construction has finished.
		frame = waitFor(new Callable<WebBlenderFrame>() {
			public WebBlenderFrame call() {
				Application a = Application.runtimeInstance;
				return a != null && a.frame instanceof WebBlenderFrame && a.frame.isShowing() && a.finishedConstruction
						? (WebBlenderFrame) a.frame : null;
			}
		});
		// Waits at most 30 s for main to return, then carries on either way.
		main.join(30000);
		// Recorded before any test changes the project.
		startPages = frame.getGroup().getCanvasCount();
		// the program's own warning that the content folders are not installed
		answer(Strings.Get("IO.MissingContentFoldersTitle"), "OK");
		return frame;
	}

	/**
	 * The window with a new project in it, as the user gets one: Close (not saving the changes),
	 * then New.
	 */
	static WebBlenderFrame fresh() throws Exception {
		final WebBlenderFrame f = start();
		closeProjectMenu(f);
		perform(f.actions.closeProject);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				for (Window w : Window.getWindows()) {
					// Don't Save is clicked on every poll while the save dialog shows. The wait
					// ends once no document editor is left.
					if (w instanceof JDialog && w.isShowing() && Strings.Get("ApplicationFrame.SaveChangesTitle").equals(((JDialog) w).getTitle()))
						find(w, Strings.Get("ApplicationFrame.DontSave")).doClick(0);
				}
				// Null, not FALSE, keeps waitFor waiting. Any non-null value ends the wait.
				return f.getDocumentEditor() == null ? Boolean.TRUE : null;
			}
		});
		perform(f.actions.newProject);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return f.getCanvas() != null ? Boolean.TRUE : null;
			}
		});
		// Every fresh project starts with the arrow tool.
		perform(f.actions.arrowTool);
		return f;
	}

	/** Closes the project menu as its Escape key does, if it is open. */
	static void closeProjectMenu(final WebBlenderFrame f) throws Exception {
		edt(new Runnable() {
			public void run() {
				JComponent c = f.projectMenu.getComponent();
				if (f.projectMenu.isVisible())
					c.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)).actionPerformed(new ActionEvent(c, 0, null));
			}
		});
	}

	/** Waits (up to 30 s) for the callable to give something other than null. */
	static <T> T waitFor(final Callable<T> c) throws Exception {
		// Each check runs on the event thread and waits there, so the callable reads Swing state
		// on the thread that changes it. An exception from the callable is rethrown here.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			final AtomicReference<T> r = new AtomicReference<T>();
			final Exception[] error = new Exception[1];
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					try {
						r.set(c.call());
					} catch (Exception e) {
						error[0] = e;
					}
				}
			});
			if (error[0] != null)
				throw error[0];
			if (r.get() != null)
				return r.get();
			Thread.sleep(100);
		}
		// fail throws, so the return below is never reached.
		fail("timed out waiting for " + c);
		return null;
	}

	/** What the callable gives once it gives the expected value, or after 20 s whatever it gives then. */
	static <T> T settle(final T expected, final Callable<T> c) throws Exception {
		final Object[] last = new Object[1];
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			edt(new Runnable() {
				public void run() {
					try {
						last[0] = c.call();
					} catch (Exception e) {
						last[0] = e;
					}
				}
			});
			if (expected.equals(last[0]) || System.currentTimeMillis() > end)
				break;
			Thread.sleep(100);
		}
		@SuppressWarnings("unchecked")
		T t = (T) last[0];
		return t;
	}

	/** Runs on the event thread and waits for it (and for the events it queued). */
	static void edt(Runnable r) throws Exception {
		// The queue runs in order, so this empty task runs only after any events r queued.
		EventQueue.invokeAndWait(r);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	/** Clicks a button or menu item as the user does, without waiting for what it opens. */
	static void click(final AbstractButton b) throws Exception {
		assertNotNull(b);
		Thread.sleep(300); // the window ignores a second click of one action within 250 ms
		// Later, so a modal dialog the click opens does not block the caller. doClick(0) presses
		// for no time.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				b.doClick(0);
			}
		});
	}

	/** Clicks the menu item or button of the main window that performs the action. */
	static void perform(Action a) throws Exception {
		perform(frame, a);
	}

	/**
	 * The empty edt call returns only after the queued click has run.
	 */
	static void perform(WebBlenderFrame f, Action a) throws Exception {
		click(find(f, a));
		edt(new Runnable() {
			public void run() {
			}
		});
	}

	/** Opens a menu as the user does and clicks its item of that text. */
	static void choose(final JMenu menu, String text) throws Exception {
		edt(new Runnable() {
			public void run() {
				// The menu is selected while its items are searched, then deselected before the
				// click.
				menu.setSelected(true);
			}
		});
		AbstractButton item = find(menu, text);
		edt(new Runnable() {
			public void run() {
				menu.setSelected(false);
			}
		});
		click(item);
	}

	/** Does what the window's key of that name does (the keystroke bound to it in the window). */
	static void key(final WebBlenderFrame f, final String name) throws Exception {
		edt(new Runnable() {
			public void run() {
				javax.swing.InputMap in = f.getRootPane().getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
				boolean bound = false;
				// The name must be bound to some keystroke of the window, so removing the binding
				// fails the test, not only removing the action.
				for (javax.swing.KeyStroke k : in.allKeys())
					bound |= name.equals(in.get(k));
				assertTrue(bound, name);
				f.getRootPane().getActionMap().get(name).actionPerformed(new ActionEvent(f.getRootPane(), ActionEvent.ACTION_PERFORMED, name));
			}
		});
	}

	/** The menu item of that text in a menu shown now (a popup menu). */
	static AbstractButton shownItem(final String text) throws Exception {
		return waitFor(new Callable<AbstractButton>() {
			public AbstractButton call() {
				for (Window w : Window.getWindows()) {
					for (JPopupMenu m : all(w, JPopupMenu.class)) {
						AbstractButton b = m.isShowing() ? find(m, text) : null;
						if (b != null)
							return b;
					}
				}
				return null;
			}
		});
	}

	/** Runs an action the window handles but binds to no menu item or button, as such an item would. */
	static void fire(final Action a) throws Exception {
		// The same 300 ms pause as click, because the window ignores a repeat of one action within
		// 250 ms.
		Thread.sleep(300);
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				a.actionPerformed(new ActionEvent(a, ActionEvent.ACTION_PERFORMED, null));
			}
		});
	}

	/**
	 * Menu bar menus are searched first, then the layered pane.
	 */
	static AbstractButton find(WebBlenderFrame f, Action a) {
		for (int i = 0; i < f.getJMenuBar().getMenuCount(); i++) {
			AbstractButton b = find(f.getJMenuBar().getMenu(i), a);
			if (b != null)
				return b;
		}
		return find(f.getLayeredPane(), a);
	}

	/**
	 * Matches by the button's Action itself or by its text. A JMenu is never a match. Its items
	 * are searched through getMenuComponents, because they are not among its children.
	 */
	static AbstractButton find(Component c, Object key) {
		if (c instanceof AbstractButton && !(c instanceof JMenu)
				&& (((AbstractButton) c).getAction() == key || key.equals(((AbstractButton) c).getText())))
			return (AbstractButton) c;
		Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
				: c instanceof Container ? ((Container) c).getComponents() : new Component[0];
		for (Component child : children) {
			AbstractButton b = find(child, key);
			if (b != null)
				return b;
		}
		return null;
	}

	/** Waits for a dialog of that title and clicks its button of that text. */
	static void answer(final String title, final String button) throws Exception {
		click(find(dialog(title), button));
	}

	/** Waits for a dialog of that title. */
	static JDialog dialog(final String title) throws Exception {
		return waitFor(new Callable<JDialog>() {
			public JDialog call() {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
						return (JDialog) w;
				}
				return null;
			}
		});
	}

	/** Types the texts into the text fields of a dialog, in their order, and clicks OK. */
	static void fill(String title, final String... texts) throws Exception {
		final JDialog d = dialog(title);
		edt(new Runnable() {
			public void run() {
				int i = 0;
				// Fields are filled in the order all finds them. Extra fields keep their text, and
				// extra texts are ignored.
				for (JTextField t : all(d, JTextField.class))
					if (i < texts.length)
						t.setText(texts[i++]);
			}
		});
		click(find(d, "OK"));
	}

	/** The components of that type in a container, in their order. */
	static <T> List<T> all(Component c, Class<T> type) {
		List<T> list = new ArrayList<T>();
		if (type.isInstance(c))
			list.add(type.cast(c));
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents())
				list.addAll(all(child, type));
		}
		return list;
	}

	/** Waits for a file chooser and chooses the file in it. */
	static void choose(final File file) throws Exception {
		final JFileChooser c = waitFor(new Callable<JFileChooser>() {
			public JFileChooser call() {
				for (Window w : Window.getWindows()) {
					// A file chooser is recognised as the first component of a showing dialog's
					// content pane.
					if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponentCount() > 0
							&& ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser)
						return (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
				}
				return null;
			}
		});
		edt(new Runnable() {
			public void run() {
				c.setSelectedFile(file);
				c.approveSelection();
			}
		});
	}

	/** The menu item or button of the window showing that text. */
	static AbstractButton findText(String text) {
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
			AbstractButton b = find(frame.getJMenuBar().getMenu(i), text);
			if (b != null)
				return b;
		}
		return find(frame.getLayeredPane(), text);
	}
}
