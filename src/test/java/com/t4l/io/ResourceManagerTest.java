package com.t4l.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.io.OutputStream;

import org.junit.jupiter.api.Test;

/** The names an export gives its resources: new names for new contents, one file for equal ones. */
class ResourceManagerTest {

	/**
	 * Contents are the text as UTF-8. Only comparable writers may share a name with equal
	 * contents.
	 */
	private static ResourceWriter writer(final String text, final boolean comparable) {
		return new ResourceWriter() {
			@Override
			public void outputResource(OutputStream out) throws IOException {
				out.write(text.getBytes("UTF-8"));
			}

			@Override
			public boolean isComparable() {
				return comparable;
			}
		};
	}

	@Test
	void uniqueNamesAreNumberedAndEqualContentsShared() {
		ResourceManager rm = new ResourceManager();
		assertEquals("images/photo.jpg", rm.addUniqueResource("images/photo.jpg", writer("A", true)));
		// Different contents under a taken name get "-2" before the extension.
		assertEquals("images/photo-2.jpg", rm.addUniqueResource("images/photo.jpg", writer("B", true)));
		// the same contents again: the name already written is reused
		assertEquals("images/photo-2.jpg", rm.addUniqueResource("images/photo.jpg", writer("B", true)));
		// contents that cannot be compared always get their own name
		assertEquals("images/photo-3.jpg", rm.addUniqueResource("images/photo.jpg", writer("A", false)));
		// a name reserved without contents, as the exporter does before writing a feed
		assertEquals("feed", rm.addUniqueResource("feed", null));
		// Reserving a taken name also numbers it.
		assertEquals("feed-2", rm.addUniqueResource("feed", null));
		assertNull(rm.getResourceTable().get("feed"));
		// Five names: photo, photo-2, photo-3, feed and feed-2. The reused name adds no entry, and
		// a reserved name has no writer.
		assertEquals(5, rm.getResourceTable().size());
	}
}
