package com.t4l.doc;

import com.t4l.io.ResourceWriter;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.XMLUtils;
import com.t4l.xml.ZipResourceManager;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * What a document's meta.xml says about it: the class of its root, where and when it was saved,
 * the Java that saved it, and the preview pictures embedded in the zip, so a file can be
 * described without reading the whole document.
 */
public class MetaInfo {
	/** Which preview pictures a saved document embeds. */
	public enum EmbeddedPreviews {
		NONE, ALL_CANVASES
	}

	/** The largest width or height of an embedded preview. */
	private static final int PREVIEW_SIZE = 256;
	private static final String META = "meta";

	private final DocumentNode root;
	private final EmbeddedPreviews embeddedPreviews;
	private final String path;

	/**
	 * @param path where the document is being saved (may be null).
	 */
	public MetaInfo(DocumentNode root, EmbeddedPreviews embeddedPreviews, String path) {
		this.root = root;
		// A null choice is stored as NONE, so writeXML never has to test the field for null.
		this.embeddedPreviews = embeddedPreviews == null ? EmbeddedPreviews.NONE : embeddedPreviews;
		this.path = path;
	}

	/**
	 * Writes the meta element; the previews (the pictures of the highest nodes that give one) are
	 * added to the zip as PNG resources.
	 */
	public void writeXML(ContentHandler out, ZipResourceManager resources) throws IOException, SAXException {
		// The previews are added to the zip before the meta element starts, because the element
		// lists the resource names the manager hands back.
		List<String> previews = new ArrayList<String>();
		if (embeddedPreviews == EmbeddedPreviews.ALL_CANVASES)
			addPreviews(root, resources, previews);
		XMLUtils.startElement(out, META);
		XMLUtils.textElement(out, "class", root.getClass().getName());
		// This is the time of writing in milliseconds since 1970, not the time the document was
		// last changed.
		XMLUtils.textElement(out, "saved", Long.toString(System.currentTimeMillis()));
		if (path != null)
			XMLUtils.textElement(out, "path", path);
		XMLUtils.textElement(out, "java", System.getProperty("java.version"));
		for (String name : previews) {
			XMLUtils.startElement(out, "preview", "resource", name);
			XMLUtils.endElement(out, "preview");
		}
		XMLUtils.endElement(out, META);
	}

	private static void addPreviews(DocumentNode node, ZipResourceManager resources, List<String> previews) throws IOException {
		// Every node is asked for a picture that fits within a 256 by 256 box.
		final BufferedImage image = node.createPreviewImage(new Dimension(PREVIEW_SIZE, PREVIEW_SIZE));
		// A node without a picture passes the question on to its children. A node that gives one
		// stops the descent, so nodes below it add no preview of their own.
		if (image == null) {
			for (DocumentNode child : node.getChildArray())
				addPreviews(child, resources, previews);
			return;
		}
		// The meta element points to the name this call returns, which need not be the one asked
		// for.
		previews.add(resources.addUniqueResource("previews/preview.png", new ResourceWriter() {
			public void outputResource(OutputStream out) throws IOException {
				ImageIO.write(image, "png", out);
			}
		}, 2));
	}
}
