package com.t4l.html;

import com.t4l.export.Exportable;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.ResourceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Helpers for writing HTML pages: escaping text, numbers for style sheets, links, page file names,
 * and the keys of the meta tags a site keeps on its canvas group.
 */
public class HTMLUtils {
	/** The file name (a String) a page is published under; see {@link #getPreferredHTMLName(VisualCanvas)}. */
	public static final String KEY_PUBLISHNAME = "html.publishName";

	public static final String METATAG_TITLE_KEY = "meta.title";
	public static final String METATAG_CREATOR_KEY = "meta.creator";
	public static final String METATAG_DESCRIPTION_KEY = "meta.description";
	public static final String METATAG_KEYWORDS_KEY = "meta.keywords";
	public static final String METATAG_LOCATION_KEY = "meta.location";
	/** The family of custom meta tags: each is kept under this key, a dot and the tag's name. */
	public static final String METATAG_CUSTOM_KEY = "meta.custom";

	/**
	 * US symbols keep '.' as the decimal separator, so a German locale still writes "1.5".
	 */
	private static final DecimalFormat DECIMAL = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));

	/**
	 * A number for a style sheet, with at most two decimals and a '.' in any locale
	 * (12.345 gives "12.35").
	 */
	public static String formatDouble(double d) {
		// DecimalFormat is not thread safe, and every caller shares this one instance.
		synchronized (DECIMAL) {
			return DECIMAL.format(d);
		}
	}

	/**
	 * @param whole true for the whole part only (12.9 gives "12"), as table cells use
	 */
	public static String formatDouble(double d, boolean whole) {
		// The cast drops the fraction toward zero, so -12.9 gives "-12", and values beyond the int
		// range clamp to its limits.
		return whole ? Integer.toString((int) d) : formatDouble(d);
	}

	/** Escapes text for HTML content or an attribute value; null gives "". */
	public static String encode(String s) {
		return encode(s, null, false);
	}

	/**
	 * Escapes text for HTML: markup characters and quotes become entities, characters beyond
	 * ASCII numeric references, and runs of spaces keep their width.
	 * 
	 * @param keep characters left as they are, or null
	 * @param lineBreaks true to write line breaks as &lt;br&gt;
	 */
	public static String encode(String s, String keep, boolean lineBreaks) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Kept characters are tested first, so a '<' in keep is written raw.
			if (keep != null && keep.indexOf(c) >= 0) {
				sb.append(c);
			} else if (c == '&') {
				sb.append("&amp;");
			} else if (c == '<') {
				sb.append("&lt;");
			} else if (c == '>') {
				sb.append("&gt;");
			} else if (c == '"') {
				sb.append("&quot;");
			} else if (c == '\'') {
				sb.append("&#39;");
			} else if (c == ' ' && i > 0 && s.charAt(i - 1) == ' ') {
				sb.append("&nbsp;");
			} else if (c == '\n' && lineBreaks) {
				sb.append("<br>");
			} else if (c == '\r' && lineBreaks) {
				// written with the '\n' that follows it, or as a break of its own
				if (i + 1 >= s.length() || s.charAt(i + 1) != '\n')
					sb.append("<br>");
			} else if (c > 126) {
				sb.append("&#").append(s.codePointAt(i)).append(';');
				if (Character.isHighSurrogate(c))
					i++;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Undoes the %-escapes of a URL (as UTF-8); malformed escapes stay as they are.
	 * 
	 * @param plusAsSpace true to read '+' as a space, as form data writes it
	 */
	public static String decode(String s, boolean plusAsSpace) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
				bytes.reset();
				// Consecutive escapes are gathered into one byte run, so a character UTF-8 writes
				// in several bytes, such as "%C3%A9", decodes to one char.
				while (i + 2 < s.length() && s.charAt(i) == '%' && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
					bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
					i += 3;
				}
				try {
					sb.append(bytes.toString("UTF-8"));
				} catch (UnsupportedEncodingException e) {
					// Every Java platform supports UTF-8, so this is not reached.
					throw new RuntimeException(e);
				}
			} else {
				sb.append(plusAsSpace && c == '+' ? ' ' : c);
				i++;
			}
		}
		return sb.toString();
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}

	/**
	 * The colour of a text link in a state: 0 when pressed (darker), 2 under the mouse (lighter),
	 * any other state the colour itself.
	 */
	public static Color autoColorLink(Color c, int state) {
		if (state != 0 && state != 2)
			return c;
		float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
		float b = hsb[2], s = hsb[1];
		// Pressed keeps 60% of the brightness; hover adds 0.3 up to 1. A brightness of 0.5 gives
		// 0.3 pressed and 0.8 under the mouse.
		if (state == 0) {
			b = b * .6f;
		} else if (b < .8f) {
			b = Math.min(1, b + .3f);
		} else {
			// already bright: lighten towards white instead
			s = s * .5f;
		}
		Color result = Color.getHSBColor(hsb[0], s, b);
		// getHSBColor always gives an opaque colour, so the link's alpha is put back.
		return new Color(result.getRed(), result.getGreen(), result.getBlue(), c.getAlpha());
	}

	/**
	 * The opening anchor tag for a link followed from a page, or null if the link leads nowhere
	 * (no link, or no such page). A linked file is added to the resources.
	 */
	public static String formatLinking(Hyperlink link, VisualCanvas current, ResourceManager rm) {
		if (link == null)
			return null;
		String href;
		Object target = link.getResolvedObject(current);
		switch (link.getType()) {
		case Hyperlink.TYPE_NEXT:
		case Hyperlink.TYPE_PREVIOUS:
		case Hyperlink.TYPE_FIRST:
		case Hyperlink.TYPE_LAST:
		case Hyperlink.TYPE_CANVAS:
			if (!(target instanceof VisualCanvas))
				return null;
			href = getPreferredHTMLName((VisualCanvas) target);
			break;
		case Hyperlink.TYPE_FILE:
			if (!(target instanceof File) || rm == null)
				return null;
			File file = (File) target;
			// The href is whatever name addUniqueResource returns for the file.
			href = rm.addUniqueResource(file.getName(), new FileResourceWriter(file));
			break;
		case Hyperlink.TYPE_MAILTO:
		case Hyperlink.TYPE_URL:
			if (target == null || target.toString().trim().length() == 0)
				return null;
			href = target.toString().trim();
			break;
		default:
			return null;
		}
		String s = "<a id=\"" + link.id() + "\" href=\"" + encode(href) + "\"";
		if (link.getTarget() != null)
			s += " target=\"" + encode(link.getTarget()) + "\"";
		return s + ">";
	}

	/** The page file name of an exported object: a canvas's own, or one made from its name. */
	public static String getPreferredHTMLName(Exportable e) {
		if (e instanceof VisualCanvas)
			return getPreferredHTMLName((VisualCanvas) e);
		String name = e instanceof DocumentNode ? ((DocumentNode) e).getName() : null;
		return toFileName(name) + ".html";
	}

	/**
	 * The file name a page is published under: the name stored under {@link #KEY_PUBLISHNAME} if
	 * any, else one made from the page's name (letters, digits, '-' and '_'; "page" if none) and
	 * ".html", with a number added when another page of the document has that name first.
	 */
	public static String getPreferredHTMLName(VisualCanvas canvas) {
		Object stored = canvas.getValue(KEY_PUBLISHNAME);
		if (stored instanceof String && ((String) stored).length() > 0)
			return (String) stored;
		VisualCanvasGroup root = canvas.getVisualRoot();
		VisualCanvas[] pages = root == null ? new VisualCanvas[] { canvas } : root.getAllCanvases();
		// Stored names are reserved first and compared ignoring case, so no made-up name can match
		// one of them in any case.
		Set<String> taken = new HashSet<String>();
		for (VisualCanvas page : pages) {
			Object s = page.getValue(KEY_PUBLISHNAME);
			if (page != canvas && s instanceof String && ((String) s).length() > 0)
				taken.add(((String) s).toLowerCase());
		}
		// Unnamed pages claim names in document order, so of two pages named "Intro" the earlier
		// gets "Intro.html" and the later "Intro_2.html".
		for (VisualCanvas page : pages) {
			Object s = page.getValue(KEY_PUBLISHNAME);
			if (s instanceof String && ((String) s).length() > 0)
				continue;
			String base = toFileName(page.getName());
			String name = base + ".html";
			for (int n = 2; taken.contains(name.toLowerCase()); n++)
				name = base + "_" + n + ".html";
			if (page == canvas)
				return name;
			taken.add(name.toLowerCase());
		}
		// Reached when the canvas is not among its root's canvases.
		return toFileName(canvas.getName()) + ".html";
	}

	private static String toFileName(String name) {
		StringBuilder sb = new StringBuilder();
		if (name != null) {
			for (char c : name.trim().toCharArray()) {
				// Only ASCII letters and digits are kept; other characters are dropped and a run
				// of whitespace becomes one '_', never a leading one. "a é" gives "a_".
				if ((c < 128 && Character.isLetterOrDigit(c)) || c == '-' || c == '_')
					sb.append(c);
				else if (Character.isWhitespace(c) && sb.length() > 0 && sb.charAt(sb.length() - 1) != '_')
					sb.append('_');
			}
		}
		return sb.length() == 0 ? "page" : sb.toString();
	}

	/**
	 * The markup that speaks text on a published page through the speech player resource.
	 * 
	 * @param src the player's resource name
	 * @param visible whether the player shows on the page
	 */
	public static String getTTSObject(String src, String text, boolean visible) {
		String size = visible ? "width=\"200\" height=\"40\"" : "width=\"1\" height=\"1\"";
		// Line breaks become spaces so the text stays one attribute value; text must not be null.
		String t = encode(text.replace('\r', ' ').replace('\n', ' '));
		return "<object classid=\"clsid:166B1BCA-3F9C-11CF-8075-444553540000\" " + size + ">\r\n"
				+ "\t<param name=\"src\" value=\"" + encode(src) + "\">\r\n"
				+ "\t<param name=\"sw1\" value=\"" + t + "\">\r\n"
				+ "\t<embed src=\"" + encode(src) + "\" sw1=\"" + t + "\" " + size
				+ (visible ? "" : " hidden=\"true\"") + " type=\"application/x-director\"></embed>\r\n"
				+ "</object>\r\n";
	}
}
