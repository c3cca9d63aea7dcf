package com.t4l.tree;

import static org.junit.jupiter.api.Assertions.*;

import com.t4l.doc.MetaInfo;
import com.t4l.xml.XMLResourceWriter;
import com.t4l.xml.XMLZipReader;
import com.t4l.xml.ZipResourceManager;
import com.t4l.xml.meta.MetaResourceWriter;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DocumentNodeTest {
	@TempDir
	File dir;

	static class Page extends DocumentNode {
		private Page() {
		}

		public BufferedImage createPreviewImage(java.awt.Dimension size) {
			return new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		}
	}

	static String xml(DocumentNode n) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new XMLResourceWriter(n, new ZipResourceManager(null, true), null).outputResource(out);
		return out.toString("UTF-8");
	}

	@Test
	public void treeWithValuesAndResourcesReadsBackEqual() throws Exception {
		DocumentNode root = new DocumentNode();
		root.setName("Project\r\n\u0001 <1>");
		BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(1, 1, 0x80ff0000);
		Page page = new Page();
		page.setValue("image", image);
		page.setValue("copy", image);
		page.setValue("sound", new byte[] { 1, 2, 3 });
		page.setValue("color", new Color(1, 2, 3, 4));
		page.setValue("where", new Point(5, 6));
		page.setValue(Integer.valueOf(7), new File("a b.png"));
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("list", new Vector<Object>(java.util.Arrays.asList(1, 2.5, "x", null)));
		page.setValue("map", map);
		DocumentNode nested = new DocumentNode();
		nested.setName("value node");
		page.setValue("nested", nested);
		root.add(page);
		page.add(new DocumentNode());

		File file = new File(dir, "doc.f5d");
		ZipResourceManager resources = new ZipResourceManager(null, true);
		resources.addUniqueResource("meta.xml", new MetaResourceWriter(new MetaInfo(root, MetaInfo.EmbeddedPreviews.ALL_CANVASES, file.getPath()), resources), 4);
		resources.addUniqueResource("main.xml", new XMLResourceWriter(root, resources, null), 4);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		resources.flush(out);
		out.close();

		DocumentNode read = new XMLZipReader(file).read();
		assertEquals(xml(root), xml(read));
		DocumentNode readPage = read.getChildAt(0);
		assertSame(Page.class, readPage.getClass());
		assertEquals(page.getID(), readPage.getID());
		assertEquals(0x80ff0000, ((BufferedImage) readPage.getValue("image")).getRGB(1, 1));
		List<String> names = new ArrayList<String>();
		ZipFile zip = new ZipFile(file);
		for (java.util.Enumeration<? extends java.util.zip.ZipEntry> e = zip.entries(); e.hasMoreElements();)
			names.add(e.nextElement().getName());
		zip.close();
		assertEquals("meta.xml", names.get(0));
		assertEquals("main.xml", names.get(1));
		assertEquals(1, java.util.Collections.frequency(names, "images/image.png"));
		assertTrue(names.contains("previews/preview.png"));
	}

	@Test
	public void idsStayUniqueAndChangesAreReported() {
		DocumentNode root = new DocumentNode();
		final List<PropertyChangeEvent> events = new ArrayList<PropertyChangeEvent>();
		root.getDocument().addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				events.add(e);
			}
		});
		DocumentNode child = new DocumentNode();
		root.add(child);
		DocumentNode clone = child.cloneNode();
		assertEquals(child.getID(), clone.getID());
		assertSame(child, root.getDocument().getObjectByID(clone.getID()));
		root.add(clone);
		assertNotEquals(child.getID(), clone.getID());
		assertSame(clone, root.getDocument().getObjectByID(clone.getID()));
		assertFalse(clone.requestID(child.getID()));

		child.setValue("k", "v");
		child.setValue("k", "v");
		child.setTransientValue("t", Boolean.TRUE);
		root.remove(child);
		assertNull(root.getDocument().getObjectByID(child.getID()));
		assertSame(child, child.getDocument().getRoot());
		assertEquals(4, events.size());
		assertEquals("k", events.get(2).getPropertyName());
		assertSame(child, events.get(3).getOldValue());
		try {
			clone.add(root);
			fail("a node went into its own subtree");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}
}
