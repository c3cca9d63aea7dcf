/*
 * Serves a small media library from a temp folder with StandInServer and checks that MediaServer
 * reads its catalogue over HTTP. The checks cover top-level categories, one named by number
 * through categories.properties, a search that reaches a nested category, and a result whose URL
 * answers. Availability is cached in MediaServer.catalogue.status, so the test resets it to
 * UNTESTED before each isAvailable call. Once the server stops, the check reports UNREACHABLE.
 */
package com.t4l.swing.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.Application;
import com.t4l.net.ExtendedURL;
import com.t4l.standin.StandInServer;

import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MediaServerTest {
	@TempDir
	File dir;

	@Test
	public void readsTheCatalogueOfTheStandInServer() throws Exception {
		Application.setApplication("Test", "TS", "Test", 1);
		File library = new File(dir, "media/library");
		new File(library, "Backgrounds/Skies").mkdirs();
		new File(library, "Photos").mkdirs();
		new File(library, "Backgrounds/Skies/Blue Sky.png").createNewFile();
		new File(library, "Photos/Red Cat.jpg").createNewFile();
		FileWriter w = new FileWriter(new File(library, "categories.properties"));
		// Maps category number 299 to Backgrounds, so that folder is listed under that number.
		w.write("299=Backgrounds\n");
		w.close();
		StandInServer server = new StandInServer(dir);
		// Port 0 lets the server take any free port; getPort reports the one chosen.
		server.start(0);
		// The server's address reaches MediaServer through this property, which is cleared at the
		// end.
		System.setProperty("mediaserver.url", "http://localhost:" + server.getPort() + "/media/");
		try {
			MediaServer.catalogue.status = MediaServer.UNTESTED;
			assertTrue(MediaServer.isAvailable());
			ResourceObject[] roots = new MediaServerLibraryObject(null).listChildren(null, null);
			assertEquals(2, roots.length);
			assertEquals("Backgrounds", roots[0].getName());
			assertTrue(((MediaServerLibraryObject) roots[0]).getURL().toString().contains("category=299"), "a category known by number");

			// The category is looked up from a library query URL with category=299 appended.
			ExtendedURL backgrounds = MediaServer.parseCategoryFromFunctionCategoryList(new URL(MediaServer.getQueryBase("library") + "&category=299"));
			assertEquals("Backgrounds", backgrounds.getName());
			ResourceObject[] found = new MediaServerLibraryObject(null, backgrounds).searchChildren(new LibraryQuery("sky", null), null, true, null);
			assertEquals(1, found.length, "found in a category of the category");
			ResourceObject sky = found[0];
			assertEquals("Blue Sky", sky.getName());
			assertFalse(sky.isResourceContainer());
			// Fetching the result's URL from the running server answers HTTP 200.
			assertEquals(200, ((HttpURLConnection) ((ExtendedURL) sky.getObject()).getURL().openConnection()).getResponseCode());
		} finally {
			server.stop();
		}
		MediaServer.catalogue.status = MediaServer.UNTESTED;
		// With the server stopped, a fresh check fails and leaves the status at UNREACHABLE.
		assertFalse(MediaServer.isAvailable());
		assertEquals(MediaServer.UNREACHABLE, MediaServer.getStatus());
		System.clearProperty("mediaserver.url");
	}
}
