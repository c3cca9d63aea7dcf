/*
 * Checks that a second JVMConsolidator.initialize for the same class returns false and passes its
 * document arguments to the first. The first opens them through the registered openers, and
 * neither -debug nor Thumbs.db reaches them as a document.
 */
package com.t4l.doc;

import static org.junit.jupiter.api.Assertions.*;

import com.t4l.registrar.Registrar;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class JVMConsolidatorTest {
	@TempDir
	File dir;

	/**
	 * App's constructor fills this queue; it must stay empty, showing the held documents are not
	 * launched.
	 */
	static final BlockingQueue<File[]> launched = new ArrayBlockingQueue<File[]>(4);

	public static class App {
		public App(File[] files) {
			launched.add(files);
		}
	}

	@Test
	public void secondStartHandsItsDocumentsToTheFirst() throws Exception {
		File doc = new File(dir, "a.f5d");
		assertTrue(doc.createNewFile());
		File ignorable = new File(dir, "Thumbs.db");
		assertTrue(ignorable.createNewFile());
		final BlockingQueue<File> opened = new ArrayBlockingQueue<File>(4);
		OpenDocumentManager.addDocumentOpener(new DocumentOpener() {
			public void openDocument(File file) {
				opened.add(file);
			}
		});
		// never registered, so locked down: its documents are held
		OpenDocumentManager.addDocumentOpener(new Registrar() {
			public String getApplicationName() {
				return "Test";
			}

			public int getApplicationVersion() {
				return 1;
			}
		}, App.class);
		// Deleting the port file keeps an earlier run's file from affecting the first initialize.
		JVMConsolidator.getPortFile(JVMConsolidatorTest.class).delete();

		assertTrue(JVMConsolidator.initialize(JVMConsolidatorTest.class, new String[0]));
		assertFalse(JVMConsolidator.initialize(JVMConsolidatorTest.class, new String[] { "-debug", doc.getPath(), ignorable.getPath() }));
		assertEquals(doc.getAbsoluteFile(), opened.poll(5, TimeUnit.SECONDS));
		assertNull(opened.poll(300, TimeUnit.MILLISECONDS));
		assertNull(launched.poll(700, TimeUnit.MILLISECONDS));
	}
}
