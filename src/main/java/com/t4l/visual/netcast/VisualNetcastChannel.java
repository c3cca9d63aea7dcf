package com.t4l.visual.netcast;

import com.t4l.text.BasicElement;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * The channel of a netcast: its details as feeds publish them (title, author, e-mail, copyright,
 * description, date, web address, where it is published) and its episodes, listed one under the
 * other at the channel's width, with a line between them. The episode added last is selected
 * for editing until another is chosen.
 */
public class VisualNetcastChannel extends VisualMember implements HasText {
	static final String AUTHOR_KEY = "author", COPYRIGHT_KEY = "copyright", DESCRIPTION_KEY = "description", EMAIL_KEY = "email",
			LINK_KEY = "netcast-link", PUB_DATE_KEY = "pub-date", PUBLISH_TYPE_KEY = "publish-type", FONT_KEY = "font";
	static final String SELECTED_KEY = "selected-episode";
	/** Where the channel is published: a web site (its address is the netcast link) or the online portal. */
	public static final String PUBLISH_WEB = "WEB", PUBLISH_K12_SHARE = "K12_SHARE";
	static final Font DEFAULT_FONT = new Font(BasicElement.DEFAULT_FONT_FAMILY, Font.PLAIN, 14);

	VisualNetcastChannel() {
	}

	public String getAuthor() {
		return (String) getValue(AUTHOR_KEY);
	}

	public void setAuthor(String s) {
		setValue(AUTHOR_KEY, s);
	}

	public String getCopyright() {
		return (String) getValue(COPYRIGHT_KEY);
	}

	public void setCopyright(String s) {
		setValue(COPYRIGHT_KEY, s);
	}

	public String getDescription() {
		return (String) getValue(DESCRIPTION_KEY);
	}

	public void setDescription(String s) {
		setValue(DESCRIPTION_KEY, s);
	}

	public String getEmail() {
		return (String) getValue(EMAIL_KEY);
	}

	public void setEmail(String s) {
		setValue(EMAIL_KEY, s);
	}

	/** The web address the channel is published at, or null. */
	public String getNetcastLink() {
		return (String) getValue(LINK_KEY);
	}

	public void setNetcastLink(String s) {
		setValue(LINK_KEY, s);
	}

	/** The publication date as the user wrote it, or null. */
	public String getPubDate() {
		return (String) getValue(PUB_DATE_KEY);
	}

	public void setPubDate(String s) {
		setValue(PUB_DATE_KEY, s);
	}

	/** PUBLISH_WEB (the default) or PUBLISH_K12_SHARE. */
	public String getPublishType() {
		String s = (String) getValue(PUBLISH_TYPE_KEY);
		// Absent means PUBLISH_WEB.
		return s == null ? PUBLISH_WEB : s;
	}

	public void setPublishType(String s) {
		setValue(PUBLISH_TYPE_KEY, s);
	}

	/** The font of the episodes' text. */
	public Font getFont() {
		Font f = (Font) getValue(FONT_KEY);
		return f == null ? DEFAULT_FONT : f;
	}

	public void setFont(Font f) {
		setValue(FONT_KEY, f);
		layout();
	}

	/** The episode being edited: the one chosen last, or else the one added last; null if none. */
	public VisualNetcastEpisode getSelectedEpisode() {
		Object id = getValue(SELECTED_KEY);
		VisualNetcastEpisode last = null;
		for (DocumentNode n : getChildArray()) {
			if (n instanceof VisualNetcastEpisode) {
				last = (VisualNetcastEpisode) n;
				// Stored as a Long ID; if it matches no episode (none chosen, or one removed), the
				// last episode is returned.
				if (id instanceof Long && n.getID() == ((Long) id).longValue())
					return last;
			}
		}
		return last;
	}

	/** Chooses the episode to edit (kept with the document, so the editors hear of it). */
	public void setSelectedEpisode(VisualNetcastEpisode e) {
		// An ID rather than the episode, so a removed episode simply stops matching.
		setValue(SELECTED_KEY, e == null ? null : Long.valueOf(e.getID()));
	}

	// ---- layout ----

	public boolean isAcceptableChild(DocumentNode child) {
		return child instanceof VisualNetcastEpisode;
	}

	public void add(DocumentNode child, int index) {
		// Each added episode becomes the selected one, then all are listed again.
		super.add(child, index);
		if (child instanceof VisualNetcastEpisode)
			setSelectedEpisode((VisualNetcastEpisode) child);
		layout();
	}

	public void remove(DocumentNode child) {
		super.remove(child);
		layout();
	}

	public void setUntransformedBounds(Rectangle2D r) {
		super.setUntransformedBounds(r);
		// Any height given here is replaced by the episodes' total height.
		layout();
	}

	/** Lists the episodes from the top, at the channel's width; the channel is as tall as they are. */
	void layout() {
		Rectangle2D r = getUntransformedBounds();
		double y = r.getY();
		for (DocumentNode n : getChildArray()) {
			if (!(n instanceof VisualNetcastEpisode))
				continue;
			VisualNetcastEpisode e = (VisualNetcastEpisode) n;
			// Example: episodes 40 and 60 tall from y = 0 sit at 0 and 40, and the channel becomes
			// 100 tall.
			double h = e.getPreferredHeight(r.getWidth());
			Rectangle2D b = new Rectangle2D.Double(r.getX(), y, r.getWidth(), h);
			if (!b.equals(e.getUntransformedBounds()))
				e.setUntransformedBounds(b);
			y += h;
		}
		// super, because this class's setUntransformedBounds would call layout again.
		if (y - r.getY() != r.getHeight())
			super.setUntransformedBounds(new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), y - r.getY()));
		setDirty(true);
	}

	protected void paintContents(Graphics2D g, float tick) {
		boolean first = true;
		for (DocumentNode n : getChildArray()) {
			if (!(n instanceof VisualNetcastEpisode))
				continue;
			VisualNetcastEpisode e = (VisualNetcastEpisode) n;
			e.paint(tick, g, true);
			// A line above every episode but the first, inset by PAD at each end.
			if (!first) {
				Rectangle2D b = e.getUntransformedBounds();
				g.setColor(Color.gray);
				g.draw(new Line2D.Double(b.getX() + VisualNetcastEpisode.PAD, b.getY(), b.getMaxX() - VisualNetcastEpisode.PAD, b.getY()));
			}
			first = false;
		}
	}
}
