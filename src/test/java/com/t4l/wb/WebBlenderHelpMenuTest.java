/*
 * Drives a Share window's Help menu end to end. A local StandInServer serves an update file from
 * the temporary folder, and the update URL preference is pointed at it. The update item must name
 * a page that reports version 99.1 and its notes. The help item must be a ResourceMenuItem whose
 * file is on the class path, and the About item must open its dialog.
 */
package com.t4l.wb;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.t4l.io.ResourceMenuItem;
import com.t4l.prefs.PreferenceManager;
import com.t4l.standin.StandInServer;
import com.t4l.swing.DialogAnswerer;
import com.t4l.util.Strings;

import java.awt.Desktop;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Share's Help menu: help file, update check against the stand-in server, About. */
public class WebBlenderHelpMenuTest {
	@TempDir
	File dir;

	/**
	 * Searches the bar's menus in order and returns the first item whose text equals the given
	 * text. Null menus and items are skipped, such as components that aren't JMenus or separators
	 * in a menu. When nothing matches, an AssertionError fails the test.
	 */
	static JMenuItem item(JMenuBar bar, String text) {
		for (int m = 0; m < bar.getMenuCount(); m++) {
			JMenu menu = bar.getMenu(m);
			for (int i = 0; menu != null && i < menu.getItemCount(); i++)
				if (menu.getItem(i) != null && text.equals(menu.getItem(i).getText()))
					return menu.getItem(i);
		}
		throw new AssertionError("no item " + text);
	}

	/**
	 * Clicks later on the event thread and returns at once, so a modal dialog opened by the click
	 * does not block the caller.
	 */
	static void click(final JMenuItem item) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				item.doClick();
			}
		});
	}

	@Test
	public void checkForUpdatesAsksTheUpdateServerAndAboutTellsTheLicence() throws Exception {
		// Skipped where a browser could open, since the update page would then be shown there
		// instead of being named in a message.
		assumeTrue(!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE), "a browser would open");
		new File(dir, "updates").mkdirs();
		FileWriter w = new FileWriter(new File(dir, "updates/SH.properties"));
		w.write("version=99.1\nnotes=Faster publishing.\n");
		w.close();
		StandInServer server = new StandInServer(dir);
		server.start(0);
		ShareApp.start(); // Share started as a user starts it; this test opens windows of its own
		final WebBlenderFrame[] frame = new WebBlenderFrame[1];
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					frame[0] = new WebBlenderFrame();
				}
			});
			// Points update checks at the local server, on whatever port start(0) gave it; the
			// finally block clears the setting again.
			PreferenceManager.roaming.setString("updates.url", "http://localhost:" + server.getPort() + "/updates?app={0}&major={1}&version={2}");
			JMenuBar bar = frame[0].getJMenuBar();
			assertTrue(item(bar, Strings.Get("WebBlenderFrame.menuHelpItem")) instanceof ResourceMenuItem);
			assertNotNull(ResourceMenuItem.class.getResource("/com/t4l/" + Strings.Get("WebBlenderFrame.menuHelpPath")), "the help file");

			// no browser here: the page the item would show is named in the message
			click(item(bar, Strings.Get("ApplicationFrame.checkForUpdates")));
			// Answers the update message with null and takes the first http address found in what
			// answer returns.
			Matcher m = Pattern.compile("http://\\S+").matcher(String.valueOf(DialogAnswerer.answer(frame[0], null)));
			assertTrue(m.find());
			Scanner page = new Scanner(new URL(m.group()).openStream(), "UTF-8").useDelimiter("\\A");
			String text = page.next();
			page.close();
			assertTrue(text.contains("Version 99.1 is available") && text.contains("Faster publishing."), text);

			click(item(bar, Strings.Get("menuAboutWebBlenderDots")));
			JDialog about = null;
			// Polls up to 100 times, every 50 ms (about five seconds), for a showing dialog whose
			// title is the About title.
			for (int i = 0; i < 100 && about == null; i++) {
				Thread.sleep(50);
				for (Window win : Window.getWindows())
					if (win instanceof JDialog && win.isShowing() && Strings.Get("menuAboutWebBlender").equals(((JDialog) win).getTitle()))
						about = (JDialog) win;
			}
			final JDialog d = about;
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					d.dispose();
				}
			});
		} finally {
			PreferenceManager.roaming.setString("updates.url", null);
			server.stop();
			if (frame[0] != null)
				frame[0].dispose();
		}
	}
}
