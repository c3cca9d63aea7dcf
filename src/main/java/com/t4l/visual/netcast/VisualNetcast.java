package com.t4l.visual.netcast;

import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.Fillable;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

/**
 * A netcast (podcast) on a page: its channel's episodes listed in a scrolling, bordered box, and
 * under it a row of subscription links (podcast and RSS, each an icon and a label) that a
 * published site points at its feeds. The netcast's fill is the colour of the episodes' text; its
 * background fill is behind the list.
 * <p>
 * A netcast holds one scroll pane and one subscription table: a new one replaces the old (as
 * when a saved netcast is read back).
 */
public class VisualNetcast extends VisualGroup implements Fillable, BackgroundFillable {
	static final String FILL_KEY = "fill", BACKGROUND_FILL_KEY = "background-fill", BACKGROUND_ACTIVE_KEY = "background-fill-active";
	/**
	 * The list is 320 by 240, and the subscription row is 30 tall beneath it.
	 */
	static final double WIDTH = 320, HEIGHT = 240, SUBSCRIBE_HEIGHT = 30;
	/** The width of a scroll pane's scroll bar. */
	static final double SCROLL_BAR = 12;

	public VisualNetcast() {
		setName(Strings.Get("WBLibrary.special.podcastObject"));
		VisualNetcastChannel channel = new VisualNetcastChannel();
		channel.setName(getName());
		// The channel is narrower than the pane by the scroll bar (320 - 12 = 308); its height is
		// replaced by its layout, 0 with no episodes.
		channel.setUntransformedBounds(new Rectangle2D.Double(0, 0, WIDTH - SCROLL_BAR, 1));
		add(VisualScrollPane.create(channel, false, true, new Rectangle2D.Double(0, 0, WIDTH, HEIGHT)));
		VisualTable table = new VisualTable(1, 4);
		table.setUntransformedBounds(new Rectangle2D.Double(0, HEIGHT, WIDTH, SUBSCRIBE_HEIGHT));
		table.setStrokeActive(false);
		// Icons go in columns 0 and 2, labels in the text boxes already in columns 1 and 3.
		setCell(table, 0, new VisualImage(createIcon(false)));
		((VisualTextBox) table.getChildAt(1, 0).getChildAt(0)).setText(Strings.Get("netcastSubscribePodcast"));
		setCell(table, 2, new VisualImage(createIcon(true)));
		((VisualTextBox) table.getChildAt(3, 0).getChildAt(0)).setText(Strings.Get("netcastSubscribeRSS"));
		add(table);
	}

	/** Puts the member in the place of the table's cell of that column (of the first row). */
	private static void setCell(VisualTable table, int column, VisualMember member) {
		VisualMember old = table.getChildAt(column, 0);
		// the table's keys for a cell's place
		member.setValue("table-column", Integer.valueOf(column));
		member.setValue("table-row", Integer.valueOf(0));
		table.remove(old);
		table.add(member);
		table.getChildLocations(true);
	}

	/** A podcast (a microphone in rings) or RSS (waves from a dot) icon. */
	private static BufferedImage createIcon(boolean rss) {
		// ARGB, so the corners outside the rounded square stay transparent.
		BufferedImage bi = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(rss ? new Color(0xf08020) : new Color(0x8040c0));
		g.fill(new RoundRectangle2D.Double(0, 0, 24, 24, 6, 6));
		g.setColor(Color.white);
		g.setStroke(new BasicStroke(2.5f));
		if (rss) {
			g.fill(new Ellipse2D.Double(4, 16, 4, 4));
			g.draw(new Arc2D.Double(-4, 4, 16, 16, 0, 90, Arc2D.OPEN));
			g.draw(new Arc2D.Double(-11, -3, 30, 30, 0, 90, Arc2D.OPEN));
		} else {
			g.fill(new RoundRectangle2D.Double(9, 4, 6, 11, 6, 6));
			g.draw(new Arc2D.Double(5, 3, 14, 15, 200, 140, Arc2D.OPEN));
			g.fillRect(11, 17, 2, 4);
		}
		g.dispose();
		return bi;
	}

	public void add(DocumentNode child, int index) {
		for (DocumentNode n : getChildArray()) {
			// At most one pane and one table: a new one replaces the old and goes no later than
			// where the old one sat. Example: with children [pane, table], adding a table at 5
			// gives index min(5, 1) = 1, then the old table goes.
			if (n instanceof VisualScrollPane && child instanceof VisualScrollPane || n instanceof VisualTable && child instanceof VisualTable) {
				index = Math.min(index, getIndex(n));
				remove(n);
			}
		}
		// Clamped, since removing may leave fewer children than the index.
		super.add(child, Math.min(index, getChildCount()));
	}

	/**
	 * The first child of that type, or null.
	 */
	private <T> T getPart(Class<T> type) {
		for (DocumentNode n : getChildArray()) {
			if (type.isInstance(n))
				return type.cast(n);
		}
		return null;
	}

	/** The scroll pane the episodes are listed in. */
	public VisualScrollPane getScroll() {
		return getPart(VisualScrollPane.class);
	}

	public VisualNetcastChannel getChannel() {
		VisualScrollPane pane = getScroll();
		// The channel is the pane's first child.
		return pane == null || pane.getChildCount() == 0 ? null : (VisualNetcastChannel) pane.getChildAt(0);
	}

	/** The row of subscription links. */
	public VisualTable getSubscribeTable() {
		return getPart(VisualTable.class);
	}

	public boolean isSubscriptionLinksVisible() {
		return getSubscribeTable().isVisible();
	}

	public void setSubscriptionLinksVisible(boolean b) {
		getSubscribeTable().setVisible(b);
		setDirty(true);
	}

	/** Whether podcast players can subscribe: the channel has episodes, all of kinds they play. */
	public boolean isPodcastAvailable() {
		boolean any = false;
		// False for a channel with no episodes, and as soon as one episode's file is not a podcast
		// type.
		for (DocumentNode n : getChannel().getChildArray()) {
			if (n instanceof VisualNetcastEpisode) {
				if (!((VisualNetcastEpisode) n).isPodcastFile())
					return false;
				any = true;
			}
		}
		return any;
	}

	public Font getFont() {
		return getChannel().getFont();
	}

	public void setFont(Font f) {
		getChannel().setFont(f);
	}

	/** The colour of the episodes' text. */
	public Paint getFill() {
		Paint p = (Paint) getValue(FILL_KEY);
		return p == null ? Color.black : p;
	}

	public void setFill(Paint p) {
		setValue(FILL_KEY, p);
		// Episodes read the fill each time they lay out their text, so each is marked dirty to
		// pick up the new colour.
		for (DocumentNode n : getChannel().getChildArray())
			((VisualMember) n).setDirty(true);
	}

	public Paint getBackgroundFill() {
		Paint p = (Paint) getValue(BACKGROUND_FILL_KEY);
		return p == null ? Color.white : p;
	}

	public void setBackgroundFill(Paint p) {
		setValue(BACKGROUND_FILL_KEY, p);
		setDirty(true);
	}

	public boolean isBackgroundFillActive() {
		// Absent means active: only false is stored, and true clears the key.
		return !Boolean.FALSE.equals(getValue(BACKGROUND_ACTIVE_KEY));
	}

	public void setBackgroundFillActive(boolean b) {
		setValue(BACKGROUND_ACTIVE_KEY, b ? null : Boolean.FALSE);
		setDirty(true);
	}

	/** After a stretch, the episodes are listed again at the list's new width. */
	public void setTransform(AffineTransform t) {
		super.setTransform(t);
		VisualScrollPane pane = getScroll();
		VisualNetcastChannel channel = getChannel();
		if (pane == null || channel == null)
			return;
		Rectangle2D p = pane.getUntransformedBounds(), c = channel.getUntransformedBounds();
		// The channel is refit to the pane's untransformed width, less the scroll bar when shown,
		// never under 1.
		double w = Math.max(1, p.getWidth() - (pane.isVerticalScrollBarVisible() ? SCROLL_BAR : 0));
		// Skipped when unchanged, since resizing the channel lays out every episode again.
		if (c.getWidth() != w)
			channel.setUntransformedBounds(new Rectangle2D.Double(c.getX(), c.getY(), w, c.getHeight()));
	}

	protected void paintContents(Graphics2D g, float tick) {
		// The background goes under the list only, not under the subscription row; the border is
		// drawn last, over the list.
		Rectangle2D p = getScroll().getBounds();
		if (isBackgroundFillActive()) {
			g.setPaint(getBackgroundFill());
			g.fill(p);
		}
		super.paintContents(g, tick);
		g.setColor(Color.black);
		g.setStroke(new BasicStroke(2));
		g.draw(p);
	}
}
