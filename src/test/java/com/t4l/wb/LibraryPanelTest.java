package com.t4l.wb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.standin.StandInServer;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.LibraryQuery;
import com.t4l.swing.library.LibraryResourceLabel;
import com.t4l.swing.library.MediaServer;
import com.t4l.swing.library.ResourceObject;
import com.t4l.visual.VisualImage;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Share's media library with the stand-in media server: its categories, a search, a picture added to the page. */
public class LibraryPanelTest {
	@TempDir
	File dir;

	/**
	 * Scans the list model, each element a LibraryResourceLabel, and returns the first object
	 * whose name matches exactly, or null.
	 */
	static ResourceObject shown(LibraryPanel library, String name) {
		ListModel<?> model = library.getList().getModel();
		for (int i = 0; i < model.getSize(); i++) {
			ResourceObject o = ((LibraryResourceLabel) model.getElementAt(i)).getLibraryObject();
			if (name.equals(o.getName()))
				return o;
		}
		return null;
	}

	/**
	 * Polls up to 300 times 50 ms, about 15 s. The condition is called once more for the assert,
	 * so it fails with the given description only if it is still false.
	 */
	static void waitFor(Callable<Boolean> c, String what) throws Exception {
		for (int i = 0; i < 300 && !c.call(); i++)
			Thread.sleep(50);
		assertTrue(c.call(), what);
	}

	@Test
	public void theMediaServersPicturesAreFoundAndAddedToThePage() throws Exception {
		File library = new File(dir, "media/library");
		new File(library, "Backgrounds/Skies").mkdirs();
		// The 60 pixel width is checked on the added image at the end, and the file name without
		// .png is the name the test looks for.
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", new File(library, "Backgrounds/Skies/Blue Sky.png"));
		FileWriter w = new FileWriter(new File(library, "categories.properties"));
		w.write("299=Backgrounds\n");
		w.close();
		// The port is read back with getPort when the URL is built.
		StandInServer server = new StandInServer(dir);
		server.start(0);
		ShareApp.start(); // Share started as a user starts it; this test opens a window of its own
		String old = System.getProperty("mediaserver.url");
		// Set after ShareApp.start, which points mediaserver.url at its own server; setting it
		// later makes this test's server the one used.
		System.setProperty("mediaserver.url", "http://localhost:" + server.getPort() + "/media/");
		final WebBlenderFrame[] frame = new WebBlenderFrame[1];
		try {
			MediaServer.reset();
			// Asserted right after reset, while the property names this test's server.
			assertTrue(MediaServer.isAvailable());
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					frame[0] = new WebBlenderFrame();
				}
			});
			final LibraryPanel panel = ((WebBlenderInspector) frame[0].getInspector()).getLibrary();
			assertNotNull(panel);
			panel.update(true);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return shown(panel, "Backgrounds") != null;
				}
			}, "the media server's categories at the top");
			panel.populateList(new LibraryQuery("sky", null));
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return shown(panel, "Blue Sky") != null;
				}
			}, "found by a search");
			// The count before the drop gives the index the new child should take, read back once
			// the count grows by one.
			final int before = frame[0].getCanvas().getChildCount();
			// The picture is dropped at 100,100 on the page.
			panel.fileSelected("Blue Sky", shown(panel, "Blue Sky").getObject(), new Point2D.Double(100, 100));
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return frame[0].getCanvas().getChildCount() == before + 1;
				}
			}, "added to the page");
			VisualImage added = (VisualImage) frame[0].getCanvas().getChildAt(before);
			assertEquals("Blue Sky", added.getName());
			assertEquals(60, added.getImageSize().width);
		} finally {
			System.setProperty("mediaserver.url", old);
			MediaServer.reset();
			server.stop();
			if (frame[0] != null)
				frame[0].dispose();
		}
	}
}
