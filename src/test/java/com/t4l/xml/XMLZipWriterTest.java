/*
 * Round-trips a small document through XMLZipWriter and XMLZipSaxWriter and reads each file back
 * with XMLZipReader. It then makes a save fail and checks that the old file is untouched. After
 * every write, whether it succeeds or fails, the document lock must be free.
 */
package com.t4l.xml;

import static org.junit.jupiter.api.Assertions.*;

import com.t4l.doc.MetaInfo;
import com.t4l.tree.DocumentNode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class XMLZipWriterTest {
	@TempDir
	File dir;

	@Test
	public void savedDocumentOpensAgainAndAFailedSaveKeepsTheOldFile() throws Exception {
		DocumentNode root = new DocumentNode();
		DocumentNode child = new DocumentNode();
		// One value of each kind the writers must handle: an image, raw bytes, a list and an enum
		// set.
		child.setValue("image", new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB));
		child.setValue("sound", new byte[] { 9, 8, 7 });
		child.setValue("names", Arrays.asList("a", "b"));
		child.setValue("previews", EnumSet.of(MetaInfo.EmbeddedPreviews.NONE));
		root.add(child);
		File file = new File(dir, "doc.f5d");
		// Written with previews for all canvases; the zip must hold meta.xml and the image as
		// images/image.png.
		new XMLZipWriter(file, new XMLDocumentWrapper(root), MetaInfo.EmbeddedPreviews.ALL_CANVASES).run();
		ZipFile zip = new ZipFile(file);
		assertNotNull(zip.getEntry("meta.xml"));
		assertNotNull(zip.getEntry("images/image.png"));
		zip.close();
		DocumentNode read = new XMLZipReader(file).read();
		assertArrayEquals(new byte[] { 9, 8, 7 }, (byte[]) read.getChildAt(0).getValue("sound"));
		assertEquals(child.getID(), read.getChildAt(0).getID());
		assertEquals(Arrays.asList("a", "b"), read.getChildAt(0).getValue("names"));
		assertEquals(EnumSet.of(MetaInfo.EmbeddedPreviews.NONE), read.getChildAt(0).getValue("previews"));
		File shared = new File(dir, "doc.s4s");
		new XMLZipSaxWriter(shared, new XMLSaxDocumentWrapper(root), MetaInfo.EmbeddedPreviews.NONE).run();
		assertArrayEquals(new byte[] { 9, 8, 7 }, (byte[]) new XMLZipReader(shared).read().getChildAt(0).getValue("sound"));
		// The cast assumes the document lock is a ReentrantLock; isLocked shows whether any thread
		// still holds it after the write.
		assertFalse(((ReentrantLock) root.getDocument().getDocumentLock()).isLocked());

		// Keeps the saved bytes so the failed save below can be shown to leave the file byte for
		// byte the same.
		byte[] saved = Files.readAllBytes(file.toPath());
		child.setValue("unsaveable", new Object());
		try {
			new XMLZipWriter(file, new XMLDocumentWrapper(root), MetaInfo.EmbeddedPreviews.NONE).run();
			fail("a value that cannot be saved was saved");
		} catch (IOException e) {
			// expected
		}
		assertArrayEquals(saved, Files.readAllBytes(file.toPath()));
		assertFalse(((ReentrantLock) root.getDocument().getDocumentLock()).isLocked());
	}
}
