/*
 * Opens a Wixie zip, loads every entry into memory, then parses wixie.xml as DOM and turns each
 * page element into a VisualCanvas inside one VisualCanvasGroup. The file or URL is set by a
 * constructor or by the five-argument parse, which clears url so the given file is read. The
 * one-argument parse reads whichever is set, preferring file. Pictures are looked up by their src
 * among the in-memory entries, and text bodies go through Swing's HTML kit.
 */
package com.t4l.wixie;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.DocumentParser;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a Wixie project (".wxi", or a template ".wxt") into pages of Share. A project is a zip
 * holding "wixie.xml" and the pictures it names:
 * 
 * <pre>
 * &lt;wixie width="800" height="600"&gt;
 *   &lt;page color="#ffffff"&gt;
 *     &lt;image src="images/sun.png" x="10" y="10" width="200" height="150"/&gt;
 *     &lt;text x="10" y="200" width="400" height="80"&gt;(HTML, as text)&lt;/text&gt;
 *   &lt;/page&gt;
 * &lt;/wixie&gt;
 * </pre>
 * 
 * Each page becomes a page of the document's size, each picture a picture and each text a text
 * box with the HTML's styles.
 */
public class WixieDocumentParser extends DocumentParser
{
	/**
	 * Name of the entry holding the project's XML; an archive without it is refused as not a Wixie
	 * project.
	 */
	public static final String ENTRY_NAME = "wixie.xml";

	private File file;
	private URL url;

	/** A parser given its file in {@link #parse(ApplicationFrame, File, TaskDescription, boolean, boolean)}. */
	public WixieDocumentParser()
	{
	}

	public WixieDocumentParser(File file)
	{
		this.file = file;
	}

	public WixieDocumentParser(URL url)
	{
		this.url = url;
	}

	/** Whether a file is named as a Wixie project or template. */
	public static boolean accepts(File file)
	{
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// The dot test comes first, so a name without a period fails at once; a name like "a.WXT"
		// passes only if it is a regular file.
		return dot >= 0 && acceptsExtension(name.substring(dot + 1)) && file.isFile();
	}

	/** Whether a suffix (without the period, in any case) is a Wixie project's or template's. */
	public static boolean acceptsExtension(String suffix)
	{
		return "wxi".equalsIgnoreCase(suffix) || "wxt".equalsIgnoreCase(suffix);
	}

	public DocumentNode parse(ApplicationFrame host, File f, TaskDescription taskDescription, boolean revert,
			boolean shouldFinishMonitor) throws Exception
	{
		// Replacing file and clearing url makes this call read f even if the parser was built with
		// an address.
		file = f;
		url = null;
		try
		{
			return parse(taskDescription);
		}
		finally
		{
			// The monitor is finished only when asked, and also when parsing throws, because this
			// runs in finally.
			if (taskDescription != null && shouldFinishMonitor)
				taskDescription.finish();
		}
	}

	/** Reads the file or address this parser was given. */
	public DocumentNode parse(TaskDescription taskDescription) throws Exception
	{
		if (taskDescription != null)
		{
			taskDescription.setTitle(Strings.Get("OpeningDocumentDialogTitle"));
			taskDescription.setNote(Strings.Get("OpeningDocument"));
			taskDescription.setIndeterminate(true);
		}
		// The whole archive is kept as name-to-bytes so pictures can be found wherever they sit in
		// the zip relative to wixie.xml.
		Map<String, byte[]> entries = readZip(file != null ? new FileInputStream(file) : url.openStream());
		byte[] xml = entries.get(ENTRY_NAME);
		if (xml == null)
			throw new IOException(Strings.Get("WixieDocumentParser.NotWixie", file != null ? file.getName() : url));
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// External general and parameter entities, external DTD loading and XInclude are turned
		// off before wixie.xml is parsed.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setXIncludeAware(false);
		Element root = factory.newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml)).getDocumentElement();
		// Width and height are required: a missing attribute gives an empty string and parseInt
		// throws NumberFormatException. Every page gets this same size.
		int width = Integer.parseInt(root.getAttribute("width"));
		int height = Integer.parseInt(root.getAttribute("height"));
		VisualCanvasGroup group = new VisualCanvasGroup(false);
		// getElementsByTagName finds page elements at any depth, in document order; each canvas is
		// appended at the end of the group.
		NodeList pages = root.getElementsByTagName("page");
		for (int i = 0; i < pages.getLength(); i++)
		{
			if (taskDescription != null)
				taskDescription.checkCancellation();
			Element page = (Element) pages.item(i);
			String color = page.getAttribute("color");
			// An empty color gives white; otherwise Color.decode reads forms such as "#ffffff".
			VisualCanvas canvas = new VisualCanvas(color.length() == 0 ? Color.white : Color.decode(color), width, height);
			NodeList items = page.getChildNodes();
			for (int j = 0; j < items.getLength(); j++)
			{
				// Only direct element children count as items. Whitespace text and comments are
				// skipped, and tags other than image and text leave member null and are ignored.
				if (!(items.item(j) instanceof Element))
					continue;
				Element item = (Element) items.item(j);
				VisualMember member = null;
				if (item.getTagName().equals("image"))
				{
					byte[] data = entries.get(item.getAttribute("src"));
					BufferedImage image = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
					// A src that names no entry and bytes ImageIO cannot read both raise
					// MissingPicture, which ends the whole parse.
					if (image == null)
						throw new IOException(Strings.Get("WixieDocumentParser.MissingPicture", item.getAttribute("src")));
					member = new VisualImage(image);
				}
				else if (item.getTagName().equals("text"))
				{
					member = readText(item.getTextContent());
				}
				if (member != null)
				{
					// Bounds are doubles, so "10" and "10.5" both work; a missing coordinate or
					// size makes the parse throw.
					member.setBounds(new Rectangle2D.Double(number(item, "x"), number(item, "y"), number(item, "width"),
							number(item, "height")));
					canvas.add(member, false);
				}
			}
			group.add(canvas, group.getChildCount());
		}
		return group;
	}

	private static double number(Element e, String attribute)
	{
		// getAttribute returns "" for an absent attribute, and parseDouble rejects that with
		// NumberFormatException.
		return Double.parseDouble(e.getAttribute(attribute));
	}

	private static VisualTextBox readText(String html) throws IOException
	{
		HTMLEditorKit kit = new HTMLEditorKit();
		HTMLDocument doc = (HTMLDocument) kit.createDefaultDocument();
		try
		{
			// The HTML is read into a fresh HTMLDocument at offset 0. BadLocationException is
			// rethrown as IOException, so callers handle one failure type.
			kit.read(new StringReader(html), doc, 0);
		}
		catch (javax.swing.text.BadLocationException e)
		{
			throw new IOException(e);
		}
		return HTMLDocUtils.convertToVisualTextBox(doc, new Hashtable<String, Object>());
	}

	private static Map<String, byte[]> readZip(InputStream in) throws IOException
	{
		Map<String, byte[]> entries = new HashMap<String, byte[]>();
		ZipInputStream zip = new ZipInputStream(in);
		try
		{
			// One 8192-byte buffer is reused for every entry. Each entry is read until read
			// returns -1 at its end.
			byte[] b = new byte[8192];
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				for (int n = zip.read(b); n >= 0; n = zip.read(b))
					bytes.write(b, 0, n);
				// A later entry with the same name replaces an earlier one.
				entries.put(e.getName(), bytes.toByteArray());
			}
		}
		finally
		{
			// Closing the zip stream also closes the stream it wraps.
			zip.close();
		}
		return entries;
	}
}
