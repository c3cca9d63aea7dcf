/*
 * This test starts the program, opens a frame, and picks out the library preference from the
 * frame's general preferences. It unticks the clip art folder, saves, and checks that the folder
 * is no longer active and that a reload keeps it unticked. It also checks that the Drive
 * preference is offered exactly when supported and that its box matches the stored setting. The
 * clip art preference value is read first and written back in the finally block.
 */
package com.t4l.wb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.ApplicationLibraryPreference;
import com.t4l.prefs.general.GoogleDrivePreference;
import com.t4l.prefs.general.LibraryCheckBox;
import com.t4l.swing.library.LibraryPanel;

import java.awt.Component;
import java.awt.Container;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The library folders and Google Drive panels of the programs' preferences. */
public class ApplicationLibraryPreferenceTest {
	/**
	 * This is a depth-first search of the component tree for the LibraryCheckBox of the given
	 * folder. It returns the first match, or null when there is none. Components that are not
	 * containers give an empty child array, so the recursion stops there.
	 */
	static LibraryCheckBox box(Component c, LibraryPanel.Directory d) {
		if (c instanceof LibraryCheckBox && ((LibraryCheckBox) c).getDirectory() == d)
			return (LibraryCheckBox) c;
		for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
			LibraryCheckBox b = box(child, d);
			if (b != null)
				return b;
		}
		return null;
	}

	@Test
	public void aFolderUntickedInTheLibraryPanelIsNoLongerActive() throws Exception {
		ShareApp.start(); // Share started as a user starts it; this test opens a window of its own
		// A one-element array lets the event-thread Runnable hand the frame back to the test
		// thread.
		final WebBlenderFrame[] frame = new WebBlenderFrame[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame[0] = new WebBlenderFrame();
			}
		});
		String key = LibraryPanel.Directory.CLIPART.getKey();
		// The stored value, or null when there is none, is kept so the finally block can put it
		// back.
		String old = PreferenceManager.roaming.getString(key, null);
		try {
			ApplicationLibraryPreference library = null;
			boolean drive = false;
			// The loop keeps the last library preference it finds and notes whether any Drive
			// preference is offered.
			for (Preference p : ApplicationFrame.makeGeneralPrefs(frame[0])) {
				library = p instanceof ApplicationLibraryPreference ? (ApplicationLibraryPreference) p : library;
				drive |= p instanceof GoogleDrivePreference;
			}
			assertNotNull(library, "offered by the program");
			assertEquals(GoogleDrivePreference.isSupported(), drive, "Google Drive only where its folder is");
			// Loading fills the panel from the stored preferences, after which the clip art box is
			// expected to be ticked.
			library.load();
			LibraryCheckBox clipArt = box(library.getPanel(), LibraryPanel.Directory.CLIPART);
			assertTrue(clipArt.isSelected());
			assertTrue(box(library.getPanel(), LibraryPanel.Directory.MYDOCUMENTS) == null, "the user's own folders have no box");
			clipArt.setSelected(false);
			// Saving writes the unticked box, so the folder reports itself inactive for this
			// frame.
			library.save();
			assertFalse(LibraryPanel.Directory.CLIPART.isActive(frame[0]));
			// Reloading reads the saved value back, so the box found again must be unticked.
			library.load();
			assertFalse(box(library.getPanel(), LibraryPanel.Directory.CLIPART).isSelected());

			GoogleDrivePreference google = new GoogleDrivePreference();
			google.load();
			// The first component of the Drive panel is a check box that mirrors isEnabled after
			// load.
			assertEquals(GoogleDrivePreference.isEnabled(), ((javax.swing.JCheckBox) google.getPanel().getComponent(0)).isSelected());
		} finally {
			PreferenceManager.roaming.setString(key, old);
			// The frame is disposed even when an assertion fails.
			frame[0].dispose();
		}
	}
}
