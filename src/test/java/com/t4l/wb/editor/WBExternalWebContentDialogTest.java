/*
 * Checks WBExternalWebContentDialog.getID while the externalcontent.url system property names a
 * local StandInServer; the property is cleared again afterwards.
 */
package com.t4l.wb.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.t4l.standin.StandInServer;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class WBExternalWebContentDialogTest {
	@TempDir
	File dir;

	@Test
	public void theContentServiceGivesTheIdOfAnAddressOfItsOwnService() throws Exception {
		StandInServer server = new StandInServer(dir);
		server.start(0);
		System.setProperty("externalcontent.url", "http://localhost:" + server.getPort() + "/");
		try {
			// The id is expected both from a watch address with surrounding spaces and an extra
			// parameter, and from an embed iframe's source. A service name that doesn't match the
			// address's service gives null.
			assertEquals("dQw4w9WgXcQ", WBExternalWebContentDialog.getID("YouTube", " https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=5 "));
			assertEquals("dQw4w9WgXcQ", WBExternalWebContentDialog.getID("YouTube",
					"<iframe width=\"560\" src=\"https://www.youtube.com/embed/dQw4w9WgXcQ\"></iframe>"));
			assertEquals("48213", WBExternalWebContentDialog.getID("TeacherTube", "https://www.teachertube.com/video/volcanoes-48213"));
			assertNull(WBExternalWebContentDialog.getID("Wixie", "https://www.youtube.com/watch?v=dQw4w9WgXcQ"));
		} finally {
			System.clearProperty("externalcontent.url");
			server.stop();
		}
	}
}
