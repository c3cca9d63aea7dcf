package com.t4l.visual.netcast;

import com.t4l.awt.StyledTextBox;
import com.t4l.html.Hyperlink;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An episode of a netcast channel: a sound or movie file (kept in the document) with a title, a
 * description, an author and the date it was added. It shows as an icon beside its title (in
 * bold) and description, in the netcast's font and text colour.
 */
public class VisualNetcastEpisode extends VisualMember {
	static final String DATA_KEY = "episode-data";
	static final String FILE_NAME_KEY = "episode-file-name";
	static final String DESCRIPTION_KEY = "description";
	static final String AUTHOR_KEY = "author";
	static final String DATE_KEY = "date";
	private static final String FILE = "episode-file";
	private static final String TEXT_BOX = "episode-text-box";
	private static final String LINK = "episode-link";
	static final double ICON_SIZE = 32, PAD = 4;
	/** The file suffixes podcast players take, and their MIME types. */
	static final String[][] PODCAST_TYPES = { { "mp3", "audio/mpeg" }, { "m4a", "audio/x-m4a" }, { "mp4", "video/mp4" },
			{ "m4v", "video/x-m4v" }, { "mov", "video/quicktime" }, { "pdf", "application/pdf" } };
	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

	VisualNetcastEpisode() {
	}

	/** An episode of the file, named after it, dated now. */
	public VisualNetcastEpisode(File file) throws IOException {
		// The whole file is read into memory and kept in the document; an IOException leaves no
		// episode.
		setValue(DATA_KEY, Files.readAllBytes(file.toPath()));
		setValue(FILE_NAME_KEY, file.getName());
		setValue(DATE_KEY, Long.valueOf(System.currentTimeMillis()));
		String name = file.getName();
		// super, so no relayout is asked for. The name drops its suffix, "talk.mp3" giving "talk",
		// but a name whose only dot comes first is kept whole.
		super.setName(name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
	}

	/** The channel holding this episode, or null. */
	VisualNetcastChannel getChannel() {
		return getParent() instanceof VisualNetcastChannel ? (VisualNetcastChannel) getParent() : null;
	}

	private void relayout() {
		if (getChannel() != null)
			getChannel().layout();
		setDirty(true);
	}

	public void setName(String name) {
		super.setName(name);
		relayout();
	}

	public String getDescription() {
		return (String) getValue(DESCRIPTION_KEY);
	}

	public void setDescription(String s) {
		setValue(DESCRIPTION_KEY, s);
		relayout();
	}

	/** The episode's own author, or else its channel's. */
	public String getAuthor() {
		String s = (String) getValue(AUTHOR_KEY);
		return s == null && getChannel() != null ? getChannel().getAuthor() : s;
	}

	/** The date the episode was added, as feeds write dates (RFC 822), or null. */
	public String getPubDate() {
		Number n = (Number) getValue(DATE_KEY);
		// A new formatter each call, since SimpleDateFormat is not thread-safe; Locale.US keeps
		// day and month names in English as feeds expect.
		return n == null ? null : new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(n.longValue()));
	}

	/** The name of the file the episode was made of. */
	public String getOriginalFileName() {
		return (String) getValue(FILE_NAME_KEY);
	}

	/** The episode's file (a copy of the one it was made of, in a temporary file), or null. */
	public File getFile() {
		byte[] data = (byte[]) getValue(DATA_KEY);
		if (data == null)
			return null;
		File f = (File) getTransientValue(FILE);
		// The temporary file is reused while its length matches the data; only the length is
		// compared.
		if (f != null && f.length() == data.length)
			return f;
		try {
			String name = getOriginalFileName();
			// The suffix is kept so players can tell the type; with no suffix, createTempFile uses
			// ".tmp".
			f = File.createTempFile("episode", name.contains(".") ? name.substring(name.lastIndexOf('.')) : null);
			// Removed when the JVM exits.
			f.deleteOnExit();
			OutputStream out = new FileOutputStream(f);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// Write failures surface as an unchecked exception.
			throw new IllegalStateException(e);
		}
		// Transient, so the file path is never saved with the document.
		setTransientValue(FILE, f);
		return f;
	}

	/** The file's length in bytes, or "0" for an episode without one. */
	public String getFileSize() {
		byte[] data = (byte[]) getValue(DATA_KEY);
		return String.valueOf(data == null ? 0 : data.length);
	}

	/** The MIME type of the file, from its suffix. */
	public String getFileType() {
		// Lowercased in a fixed locale so the suffix test doesn't vary with the user's locale; no
		// name gives the octet-stream type.
		String name = getOriginalFileName() == null ? "" : getOriginalFileName().toLowerCase(Locale.ENGLISH);
		for (String[] t : PODCAST_TYPES) {
			if (name.endsWith("." + t[0]))
				return t[1];
		}
		// WAV and AIFF get types but are not podcast types, so isPodcastFile is false for them.
		return name.endsWith(".wav") ? "audio/x-wav" : name.endsWith(".aif") || name.endsWith(".aiff") ? "audio/x-aiff" : "application/octet-stream";
	}

	/** Whether podcast players play the file. */
	boolean isPodcastFile() {
		for (String[] t : PODCAST_TYPES) {
			if (t[1].equals(getFileType()))
				return true;
		}
		return false;
	}

	/** The area of the bounds the text takes: right of the icon, inside a margin. */
	public Rectangle2D getTextBounds(Rectangle2D bounds) {
		double x = bounds.getX() + ICON_SIZE + 2 * PAD;
		// Example: for bounds at x 0 and 308 wide, the text starts at 0 + 32 + 8 = 40 and is 308 -
		// 4 - 40 = 264 wide; the height loses 8. Both are at least 1.
		return new Rectangle2D.Double(x, bounds.getY() + PAD, Math.max(1, bounds.getMaxX() - PAD - x), Math.max(1, bounds.getHeight() - 2 * PAD));
	}

	/**
	 * The episode's text, laid out in its text bounds: the title in bold, then the description.
	 * The same text box is returned each time, its text brought up to date (it keeps the bounds last
	 * given it: painting places it in the text bounds).
	 */
	public StyledTextBox getTextBox() {
		StyledTextBox tb = (StyledTextBox) getTransientValue(TEXT_BOX);
		if (tb == null) {
			tb = new StyledTextBox("");
			// The bounds are set once here; painting re-places the box each time.
			tb.setBounds(getTextBounds(getUntransformedBounds()));
			setTransientValue(TEXT_BOX, tb);
		}
		String name = getName() == null ? "" : getName();
		String description = getDescription();
		// The title alone without a description, otherwise the description on the next line.
		Paragraph p = new Paragraph(description == null || description.length() == 0 ? name : name + "\n" + description);
		Font font = getChannel() == null ? VisualNetcastChannel.DEFAULT_FONT : getChannel().getFont();
		p.addAttribute(BasicElement.FontFamily, font.getFamily(), 0, p.getLength());
		p.addAttribute(BasicElement.FontSize, Integer.valueOf(font.getSize()), 0, p.getLength());
		p.addAttribute(BasicElement.Foreground, getTextColor(), 0, p.getLength());
		// Bold covers only the title's characters.
		p.addAttribute(BasicElement.Bold, Boolean.TRUE, 0, name.length());
		Object link = getTransientValue(LINK);
		if (link != null)
			p.addAttribute(BasicElement.Hyperlink, new Hyperlink(link.toString()), 0, name.length());
		tb.setParagraph(p);
		return tb;
	}

	/** A copy lays out its own text. */
	public VisualMember cloneNode() {
		VisualMember copy = super.cloneNode();
		copy.setTransientValue(TEXT_BOX, null);
		return copy;
	}

	private Color getTextColor() {
		VisualNetcast n = getAncestor(VisualNetcast.class);
		Paint p = n == null ? null : n.getFill();
		// A fill that is not a plain colour, such as a gradient, gives black text.
		return p instanceof Color ? (Color) p : Color.black;
	}

	/**
	 * Links the title in the text box to the episode's file as published (the file's name in the
	 * site), or removes the link when that is null.
	 */
	public void setTextBox(Object link) {
		// Kept so every later getTextBox puts the link back on the rebuilt paragraph.
		setTransientValue(LINK, link);
		StyledTextBox tb = getTextBox();
		int n = getName() == null ? 0 : getName().length();
		tb.getParagraph().addAttribute(BasicElement.Hyperlink, link == null ? null : new Hyperlink(link.toString()), 0, n);
	}

	/** The height the episode needs at that width. */
	double getPreferredHeight(double width) {
		double textWidth = getTextBounds(new Rectangle2D.Double(0, 0, width, 1)).getWidth();
		// The text height or the icon, whichever is taller, plus a margin top and bottom. Example:
		// at width 308 the text is 264 wide; 20 of text gives max(32, 20) + 8 = 40.
		return Math.max(ICON_SIZE, getTextBox().getHeight(FRC, textWidth)) + 2 * PAD;
	}

	public boolean isAcceptableChild(DocumentNode child) {
		return false;
	}

	protected void paintContents(Graphics2D g, float tick) {
		Rectangle2D r = getUntransformedBounds();
		RoundRectangle2D icon = new RoundRectangle2D.Double(r.getX() + PAD, r.getY() + PAD, ICON_SIZE, ICON_SIZE, 8, 8);
		g.setColor(new Color(0x6060a0));
		g.fill(icon);
		String type = getFileType();
		// Chosen by MIME prefix: video a play triangle, audio a note, anything else an ellipsis.
		String glyph = type.startsWith("video") ? "\u25b6" : type.startsWith("audio") ? "\u266a" : "\u2026";
		g.setColor(Color.white);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
		int w = g.getFontMetrics().stringWidth(glyph);
		g.drawString(glyph, (float) (icon.getCenterX() - w / 2.0), (float) (icon.getCenterY() + 6));
		StyledTextBox tb = getTextBox();
		// Re-placed on each paint, since the box keeps the last bounds it was given.
		tb.setBounds(getTextBounds(r));
		tb.paint(g);
	}
}
