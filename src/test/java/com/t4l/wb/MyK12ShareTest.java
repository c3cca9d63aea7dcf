package com.t4l.wb;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.online.K12ShareConnection;
import com.t4l.online.Project;
import com.t4l.prefs.PreferenceManager;
import com.t4l.standin.StandInServer;
import com.t4l.swing.DialogAnswerer;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** "My online projects" from Share's menu: sign in to the stand-in portal, see the projects, delete one. */
public class MyK12ShareTest {
	@TempDir
	File dir;

	/**
	 * JPasswordField extends JTextField, so a search for JTextField skips password fields and
	 * returns the user-name field.
	 */
	static Component find(Component c, Class<?> type) {
		if (type.isInstance(c) && !(c instanceof JPasswordField && type == JTextField.class))
			return c;
		for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
			Component found = find(child, type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The dialog of either title that shows first. */
	static JDialog dialog(String title, String other) throws Exception {
		// Polls every showing dialog up to 200 times 50 ms, about 10 s. When other is null, as at
		// the second call, only title can match.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()
						&& (title.equals(((JDialog) w).getTitle()) || ((JDialog) w).getTitle().equals(other)))
					return (JDialog) w;
			Thread.sleep(50);
		}
		// Failing with the expected title in the message.
		throw new AssertionError("no dialog " + title);
	}

	@Test
	public void theSignedInUsersProjectsAreListedAndOneIsDeleted() throws Exception {
		ShareApp.start(); // Share started as a user starts it; this test opens a window of its own
		// a portal of its own, so the session of Share's portal is left as it was: signed out
		File accounts = new File(dir, "k12share/accounts.properties");
		accounts.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(accounts);
		// The account file gives alice the password secret, which both connections below use.
		out.write("alice.password=secret\n".getBytes("ISO-8859-1"));
		out.close();
		StandInServer server = new StandInServer(dir);
		server.start(0);
		URL portal = new URL("http://localhost:" + server.getPort() + "/");
		// Two projects are created: "Map" must survive the delete, and p is kept for its ID, which
		// names its folder on the portal.
		new K12ShareConnection(portal, "alice", "secret").createProject("Map", "share.html", false);
		final String title = "Field Notes";
		final Project p = new K12ShareConnection(portal, "alice", "secret").createProject(title, "share.html", false);
		// Both old values are saved before being changed, so the finally block can put them back.
		String oldPortal = System.getProperty("k12share.url"), oldUser = PreferenceManager.roaming.getString("k12share.user", null);
		// Set after ShareApp.start, which points k12share.url at its own portal; this test's
		// portal must be the one the window uses.
		System.setProperty("k12share.url", portal.toString());
		final WebBlenderFrame[] frame = new WebBlenderFrame[1];
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					frame[0] = new WebBlenderFrame();
				}
			});
			// The action opens dialogs, so it runs later on the event thread while this thread
			// polls for them.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					frame[0].actions.myK12ShareItem.actionPerformed(new ActionEvent(frame[0], 0, null));
				}
			});
			// Either the sign-in dialog or the project list may show first, depending on whether a
			// session is already open.
			JDialog shown = dialog(Strings.Get("K12ShareSignIn.Title"), Strings.Get("ApplicationFrame.MyK12ShareTitle"));
			if (shown.getTitle().equals(Strings.Get("K12ShareSignIn.Title"))) {
				final JDialog signIn = shown;
				// Setting the option pane's value to OK_OPTION answers it the way its OK button
				// would.
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						((JTextField) find(signIn, JTextField.class)).setText("alice");
						((JPasswordField) find(signIn, JPasswordField.class)).setText("secret");
						((JOptionPane) find(signIn, JOptionPane.class)).setValue(JOptionPane.OK_OPTION);
					}
				});
				shown = dialog(Strings.Get("ApplicationFrame.MyK12ShareTitle"), null);
			}
			JDialog mine = shown;
			@SuppressWarnings("unchecked")
			final JList<Object> list = (JList<Object>) find(mine, JList.class);
			// The list may fill after the dialog shows, so this waits up to 10 s for the row.
			for (int i = 0; i < 200 && row(list, title) < 0; i++)
				Thread.sleep(50);
			final int row = row(list, title);
			assertTrue(row >= 0, "the project is listed");
			final JButton delete = (JButton) findButton(mine, Strings.Get("MyK12ShareLocationPane.Delete"));
			// Selection and click run later on the event thread, so this thread can go on to
			// DialogAnswerer without waiting for the click's handling.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					list.setSelectedIndex(row);
					delete.doClick();
				}
			});
			DialogAnswerer.answer(mine, null);
			File project = new File(dir, "k12share/projects/alice/" + p.getID());
			// Waits up to 10 s until both the folder and the row are gone.
			for (int i = 0; i < 200 && (project.exists() || row(list, title) >= 0); i++)
				Thread.sleep(50);
			assertFalse(project.exists(), "deleted on the portal");
			assertTrue(row(list, title) < 0, "no longer listed");
			assertTrue(row(list, "Map") >= 0, "the other project stays");
			mine.dispose();
		} finally {
			restore("k12share.url", oldPortal);
			// The stored user name is set back to what it was before the test, null included.
			PreferenceManager.roaming.setString("k12share.user", oldUser);
			server.stop();
			if (frame[0] != null)
				frame[0].dispose();
		}
	}

	/**
	 * System.setProperty rejects a null value, so a property that had none is cleared instead.
	 */
	static void restore(String key, String value) {
		if (value == null)
			System.clearProperty(key);
		else
			System.setProperty(key, value);
	}

	/**
	 * Compares each element's String.valueOf to the title and returns the first matching index, or
	 * -1.
	 */
	static int row(JList<Object> list, String title) {
		for (int i = 0; i < list.getModel().getSize(); i++)
			if (title.equals(String.valueOf(list.getModel().getElementAt(i))))
				return i;
		return -1;
	}

	/**
	 * Depth-first search for the first JButton whose text equals text exactly.
	 */
	static Component findButton(Component c, String text) {
		if (c instanceof JButton && text.equals(((JButton) c).getText()))
			return c;
		for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
			Component found = findButton(child, text);
			if (found != null)
				return found;
		}
		return null;
	}
}
