/*
 * Checks that warnings added to a WarningContainer appear in a single WarningDialog. Warnings
 * sharing a plural text appear once under that text, and no submit control appears when no warning
 * allows it. A second showWarnings call then has nothing left to show. showWarnings blocks until
 * the dialog closes, so it runs on its own thread while the test finds the dialog among the open
 * windows and clicks OK on the event thread.
 */
package com.t4l.swing.warning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.i18n.LocalizedString;
import com.t4l.swing.DialogFooter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

public class WarningContainerTest {

	/**
	 * Joins the text of every JTextArea in the component tree, depth first, so the asserts can
	 * search the dialog's wording as one string.
	 */
	private static String text(Component c) {
		StringBuilder sb = new StringBuilder(c instanceof JTextArea ? ((JTextArea) c).getText() : "");
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				sb.append(text(child));
		return sb.toString();
	}

	@Test
	public void warningsGatheredWhileOpeningAreShownTogetherOnce() throws Exception {
		final WarningContainer container = new WarningContainer();
		LocalizedString removed = new LocalizedString.Trivial("Voices were removed.");
		// Both voice warnings share the same plural text object, which is what lets them collapse
		// into one line. The last argument is false for all three warnings.
		container.addWarning(new Warning(new LocalizedString.Trivial("Voice 1 was removed."), removed, false));
		container.addWarning(new Warning(new LocalizedString.Trivial("Voice 2 was removed."), removed, false));
		container.addWarning(new Warning(new LocalizedString.Trivial("A font was replaced."),
				new LocalizedString.Trivial("Fonts were replaced."), false));
		final boolean[] shown = new boolean[1];
		Thread opener = new Thread() {
			public void run() {
				shown[0] = container.showWarnings(null, "The document was changed:");
			}
		};
		opener.start();

		WarningDialog dialog = null;
		// Polls up to 100 times at 50 ms, about five seconds, for a showing WarningDialog, and
		// stops as soon as one is found.
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof WarningDialog && w.isShowing())
					dialog = (WarningDialog) w;
		}
		assertNotNull(dialog, "one dialog shows the warnings");
		String text = text(dialog);
		// indexOf equals lastIndexOf only when the phrase appears at most once. Together with the
		// contains check below, this means it appears exactly once.
		assertEquals(text.indexOf("Voices were removed."), text.lastIndexOf("Voices were removed."));
		assertTrue(text.contains("Voices were removed.") && text.contains("A font was replaced."), text);
		assertFalse(text.contains("Voice 1"), "similar warnings are collapsed");
		assertFalse(dialog.submit.isVisible(), "no warning may be submitted");

		final WarningDialog d = dialog;
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				d.footer.getButton(DialogFooter.OK_OPTION).doClick();
			}
		});
		// join with a timeout returns even if showWarnings is still blocked. In that case shown[0]
		// stays false and the next assert fails.
		opener.join(5000);
		assertTrue(shown[0]);
		Thread again = new Thread() {
			public void run() {
				shown[0] = container.showWarnings(null, "again");
			}
		};
		again.start();
		// With every warning already shown, the call must return false within three seconds. Had
		// it opened another dialog, it would still be blocked and isAlive would be true.
		again.join(3000);
		assertFalse(again.isAlive() || shown[0], "each warning is shown once");
	}
}
