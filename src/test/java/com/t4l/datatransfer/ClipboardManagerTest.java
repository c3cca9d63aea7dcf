/*
 * Checks what ClipboardManager returns for a list of wanted kinds. A posted object comes back for
 * "java object", and nothing when only files are asked. A file transfer gives a list of files, and
 * a URL transfer gives the URL array, or the URL as a string for "text".
 */
package com.t4l.datatransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.t4l.net.ExtendedURL;

import java.io.File;
import java.net.URL;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/** What copy, paste and drops hand over: copied objects, dragged files and library URLs. */
class ClipboardManagerTest {

	@Test
	void pastesAndDropsDecodeTheKindsAsked() throws Exception {
		Object copied = new StringBuilder("frames");
		ClipboardManager.postClipboardContents(copied, null, false);
		assertSame(copied, ClipboardManager.getClipboardContents(new String[] { "java object", "animation", "files" }));
		// Only files are asked and the posted object is no file, so nothing is returned.
		assertNull(ClipboardManager.getClipboardContents(new String[] { "files" }));

		File photo = new File("photo.png");
		assertEquals(Collections.singletonList(photo),
				ClipboardManager.decodeTransferable(new FileTransferable(photo, "image/png", false), new String[] { "all" }));
		ExtendedURL url = new ExtendedURL(new URL("http://127.0.0.1/media/cat.jpg"));
		// With files asked first, the URL transfer still comes back as the same ExtendedURL array.
		Object urls = ClipboardManager.decodeTransferable(new URLTransferable(new ExtendedURL[] { url }, null), new String[] { "files", "all" });
		assertSame(url, ((ExtendedURL[]) urls)[0]);
		assertEquals("http://127.0.0.1/media/cat.jpg",
				ClipboardManager.decodeTransferable(new URLTransferable(new ExtendedURL[] { url }, null), new String[] { "text" }));
	}
}
