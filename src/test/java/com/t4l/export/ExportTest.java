/*
 * Tests the export pieces. A zipped folder destination must put the mimetype entry first and
 * uncompressed, even when it is written after other entries. An exporter must skip members its
 * filter drops, report a member whose export throws as one non-fatal error through processErrors,
 * and name a member's pictures from its name. The second test builds a canvas with three pictures,
 * exports it through an anonymous exporter that records names, then gives processErrors a writer
 * that only collects messages.
 */
package com.t4l.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.io.ResourceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualImage;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

public class ExportTest {
	@Test
	public void archiveStartsWithItsStoredMimetype() throws Exception {
		File zip = File.createTempFile("book", ".epub");
		// The temporary file is deleted at once so that the destination creates the archive
		// itself.
		zip.delete();
		FolderWriterDestination d = new FolderWriterDestination(zip, true);
		d.open();
		OutputStream out = d.getOutputStream("OEBPS/page1.html");
		out.write("<html/>".getBytes("UTF-8"));
		out.close();
		out = d.getOutputStream("mimetype");
		out.write("application/epub+zip".getBytes("UTF-8"));
		out.close();
		// Asking for a reader of an entry that was never written returns null.
		assertNull(d.getReader("resources/site_files.map"));
		d.close();
		ZipFile z = new ZipFile(zip);
		try {
			ZipEntry first = z.entries().nextElement();
			assertEquals("mimetype", first.getName());
			// STORED means the mimetype entry is written without compression.
			assertEquals(ZipEntry.STORED, first.getMethod());
			assertTrue(z.getEntry("OEBPS/page1.html") != null);
		} finally {
			z.close();
		}
		// Deleting through the destination removes the archive file from disk.
		d.delete(null);
		assertFalse(zip.exists());
	}

	@Test
	public void filterDropsAndFailuresAreReported() throws Exception {
		final List<String> exported = new ArrayList<String>();
		AbstractExporter exporter = new AbstractExporter() {
			protected void exportCanvas(VisualCanvas canvas, ExportContext context) {
				// Each member is passed to export, which applies the filter and catches failures
				// before exportMember is reached.
				for (VisualMember m : canvas.getMembers())
					export(m, context);
			}

			protected void exportMember(VisualMember member, ExportContext context) throws Exception {
				if ("broken".equals(member.getName()))
					throw new IllegalStateException("cannot draw");
				exported.add(member.getName());
			}
		};
		exporter.setFilter(new ExportableFilter() {
			public Exportable filterExportable(Exportable e, AbstractExporter x) {
				// Returning null drops the member, so the one named "name" is never exported.
				return e instanceof VisualMember && "name".equals(((VisualMember) e).getName()) ? null : e;
			}
		});
		VisualCanvas canvas = new VisualCanvas(Color.white, 200, 100);
		// The members are added in this order, so index 2 of getMembers is "box", used for the
		// resources below.
		for (String n : new String[] { "name", "broken", "box" }) {
			VisualImage s = new VisualImage(new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB));
			s.setName(n);
			canvas.add(s, false);
		}
		exporter.export(canvas, new AbstractExporter.ExportContext());
		// Of the three members, "name" is filtered out and "broken" throws, leaving only "box".
		assertEquals(java.util.Arrays.asList("box"), exported);
		final List<String> errors = new ArrayList<String>();
		exporter.processErrors(new AbstractExportWriter() {
			// The stub writer keeps only the messages, and its other methods do nothing.
			protected void addNonFatalError(String msg, Throwable t) {
				errors.add(msg);
			}

			protected void flushResources() {
			}

			public boolean write(VisualCanvas c, VisualCanvas a, Exportable[] e, TaskDescription t) {
				return true;
			}

			public boolean isWriting() {
				return false;
			}

			public URL getIndexURL() {
				return null;
			}

			protected ResourceManager createResourceManager() {
				return null;
			}
		});
		assertEquals(1, errors.size());
		// The single message names the failing member and carries the text of its exception.
		assertTrue(errors.get(0).contains("broken") && errors.get(0).contains("cannot draw"), errors.get(0));

		// pictures of a member: a transparent one is a PNG, and one without a rollover look reuses it
		ResourceManager rm = new ResourceManager();
		// The member's image is TYPE_INT_ARGB, so it has an alpha channel and is written as a PNG
		// named after the member.
		AbstractExporter.ExportedResourceNames names = exporter.writeResources(canvas.getMembers()[2], null, false,
				false, rm);
		assertEquals("box.png", names.sourceName);
		assertEquals(names.sourceName, names.rolloverName);
	}
}
