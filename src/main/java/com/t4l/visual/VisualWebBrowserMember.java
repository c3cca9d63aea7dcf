package com.t4l.visual;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * A member showing web content: a page in a frame ({@link VisualIFrameMember}), or content of
 * an external service found by the ID the content service gives for the address the user
 * entered ({@link ExternalSWFContentMember}: {@link YouTube}, {@link Wixie},
 * {@link TeacherTube}). An exported page shows the content live; the canvas shows the member's
 * preview.
 */
public abstract class VisualWebBrowserMember extends HeavyweightVisualMember {
	static final double DEFAULT_WIDTH = 320, DEFAULT_HEIGHT = 240;

	protected VisualWebBrowserMember() {
		// Every new member starts at 320 by 240, the size its previews are drawn at too.
		setUntransformedBounds(new Rectangle2D.Double(0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT));
	}

	/** The address the exported page shows, or null while there is none. */
	protected abstract String getEmbedURL();

	/**
	 * The HTML that shows the content in a page.
	 * 
	 * @param width the width (URL-encoded, as "100%25")
	 * @param height the height (URL-encoded)
	 * @param forExport true for a page saved to disk: addresses without a scheme get "https:" (a
	 *            page opened from a file would look for them on the disk)
	 */
	public String generateObjectEmbed(String width, String height, boolean forExport) {
		String url = getEmbedURL();
		// With no address yet, the frame still gets a valid empty page.
		if (url == null)
			url = "about:blank";
		// Only scheme-relative addresses ("//...") get a scheme; "http:" and other addresses stay
		// as they are.
		if (forExport && url.startsWith("//"))
			url = "https:" + url;
		// Width and height arrive URL-encoded ("100%25" becomes "100%"), and every value is
		// escaped for a double-quoted attribute.
		return "<iframe src=\"" + attribute(url) + "\" width=\"" + attribute(decode(width)) + "\" height=\"" + attribute(decode(height))
				+ "\" frameborder=\"0\" allowfullscreen></iframe>";
	}

	static String decode(String s) {
		try {
			// The platform always supports UTF-8, so the catch does not run in practice.
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static String attribute(String s) {
		// "&" goes first, or the "&" of "&quot;" and "&lt;" would be escaped a second time.
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	/**
	 * Content of an external service: the address the user entered, the service's type name and
	 * the ID the content service gave for the address.
	 */
	public static abstract class ExternalSWFContentMember extends VisualWebBrowserMember {
		static final String URL_KEY = "external-url";
		static final String ID_KEY = "external-id";

		protected ExternalSWFContentMember() {
		}

		protected ExternalSWFContentMember(String url, String id) {
			// The preview comes from the ID; a null ID gives no preview.
			setURL(url, id, createPreview(id));
		}

		/** The type name the content service knows the service by ("YouTube"). */
		public abstract String getExternalType();

		public String getExternalURL() {
			return (String) getValue(URL_KEY);
		}

		public String getExternalID() {
			return (String) getValue(ID_KEY);
		}

		/** Points the member at other content: its address, the ID given for it, and its preview. */
		public void setURL(String url, String id, BufferedImage preview) {
			setValue(URL_KEY, url);
			setValue(ID_KEY, id);
			setPreview(preview);
		}

		protected String getEmbedURL() {
			return getExternalURL();
		}

		protected String getPlaceholderText() {
			return getExternalType();
		}

		/**
		 * A preview of the content of that ID: a dark video frame with a play button, the service's
		 * name and the ID; null for no ID.
		 */
		public BufferedImage createPreview(String id) {
			if (id == null)
				return null;
			// Always 320x240, whatever size the member has.
			BufferedImage bi = new BufferedImage((int) DEFAULT_WIDTH, (int) DEFAULT_HEIGHT, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = bi.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(new Color(0x202020));
			g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
			GeneralPath play = new GeneralPath();
			// The triangle sits inside the circle drawn below, which is centred at (165,120) with
			// radius 40.
			play.moveTo(140, 90);
			play.lineTo(190, 120);
			play.lineTo(140, 150);
			play.closePath();
			g.setColor(Color.white);
			g.setStroke(new BasicStroke(3));
			g.drawOval(125, 80, 80, 80);
			g.fill(play);
			g.setFont(new Font("SansSerif", Font.BOLD, 14));
			g.drawString(getExternalType(), 10, 22);
			g.setFont(new Font("SansSerif", Font.PLAIN, 11));
			// The baseline is 10 above the bottom: 230 at the default height.
			g.drawString(id, 10, bi.getHeight() - 10);
			g.dispose();
			return bi;
		}
	}

	/** A video of the YouTube service. */
	public static class YouTube extends ExternalSWFContentMember {
		public YouTube() {
		}

		public YouTube(String url, String id) {
			super(url, id);
		}

		public String getExternalType() {
			return "YouTube";
		}

		/** The video's player address. */
		protected String getEmbedURL() {
			// With no ID, the entered address is used as it is; the player address is
			// scheme-relative and gets "https:" on export.
			return getExternalID() == null ? getExternalURL() : "//www.youtube.com/embed/" + getExternalID();
		}
	}

	/** A project of the Wixie service. */
	public static class Wixie extends ExternalSWFContentMember {
		public Wixie() {
		}

		public Wixie(String url, String id) {
			super(url, id);
		}

		public String getExternalType() {
			return "Wixie";
		}
	}

	/** A video of the TeacherTube service. */
	public static class TeacherTube extends ExternalSWFContentMember {
		public TeacherTube() {
		}

		public TeacherTube(String url, String id) {
			super(url, id);
		}

		public String getExternalType() {
			return "TeacherTube";
		}
	}

	/** A Wixie project shown as a page in a frame. */
	public static class WixieIFrameMember extends VisualIFrameMember {
		public WixieIFrameMember() {
		}

		public WixieIFrameMember(String url, BufferedImage preview) {
			super(url, preview);
		}
	}
}
