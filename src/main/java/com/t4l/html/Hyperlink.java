package com.t4l.html;

import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DomDocument;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.Color;
import java.io.File;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Where a click on an object or a run of text leads: another page (the next, previous, first or
 * last one, or a given page), a file, an e-mail address or a web address; with how the link
 * looks in text (colour, underline) and an optional delay after which a published page follows
 * it by itself.
 * <p>
 * A link to a page keeps the page, or its document ID once saved (see
 * {@link #getResolvedObject(VisualCanvas)}).
 */
public class Hyperlink implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/** The types {@link #getType()} returns. */
	public static final int TYPE_NONE = 0, TYPE_NEXT = 1, TYPE_PREVIOUS = 2, TYPE_FIRST = 3, TYPE_LAST = 4,
			TYPE_FILE = 7, TYPE_CANVAS = 8, TYPE_MAILTO = 9, TYPE_URL = 11;

	/**
	 * The preference holding the web address of the online portal; web links on its host count as
	 * links to online projects.
	 */
	public static final String K12SHARE_URL_PREFERENCE = "k12share.url";

	/**
	 * Shared by all links, so no two links made in one run get the same anchor id.
	 */
	private static final AtomicInteger ids = new AtomicInteger();

	public static final Hyperlink LINK_NEXT = new Hyperlink(TYPE_NEXT, null);
	public static final Hyperlink LINK_PREVIOUS = new Hyperlink(TYPE_PREVIOUS, null);
	public static final Hyperlink LINK_FIRST = new Hyperlink(TYPE_FIRST, null);
	public static final Hyperlink LINK_LAST = new Hyperlink(TYPE_LAST, null);

	private final int type;
	private Object object;
	private String target;
	private float delay;
	private boolean delayActive;
	private Color color;
	private boolean underline = true;
	/**
	 * Transient, so each loaded or cloned link gets a new id instead of repeating a saved one.
	 */
	private transient String id = nextID();

	/** A link that leads nowhere. */
	public Hyperlink() {
		this(TYPE_NONE, null);
	}

	public Hyperlink(VisualCanvas canvas) {
		this(TYPE_CANVAS, canvas);
	}

	public Hyperlink(File file) {
		this(TYPE_FILE, file);
	}

	/** A link to a web address, or to an e-mail address when it starts with "mailto:". */
	public Hyperlink(String url) {
		// The prefix test ignores case; a null url gives a web link with no address.
		this(url != null && url.toLowerCase().startsWith("mailto:") ? TYPE_MAILTO : TYPE_URL, url);
	}

	/**
	 * @param target the window a published page opens the link in (such as "_blank"), or null for
	 *            the same window
	 * @param delay the seconds after which a published page follows the link by itself, when
	 *            delayActive is true
	 * @param color the colour of linked text, or null for the text's own colour
	 */
	public Hyperlink(String url, String target, float delay, boolean delayActive, Color color, boolean underline) {
		this(url);
		this.target = target;
		this.delay = delay;
		this.delayActive = delayActive;
		this.color = color;
		this.underline = underline;
	}

	private Hyperlink(int type, Object object) {
		this.type = type;
		this.object = object;
	}

	private static String nextID() {
		return "link" + ids.incrementAndGet();
	}

	public int getType() {
		return type;
	}

	/** Whether the link leads to the next, previous, first or last page. */
	public boolean isNavigationLinkType() {
		// Relies on TYPE_NEXT to TYPE_LAST being the consecutive values 1 to 4.
		return type >= TYPE_NEXT && type <= TYPE_LAST;
	}

	/**
	 * The target as stored: a VisualCanvas or its ID (a Number), a File, a String address, or null
	 * for links that name no object.
	 */
	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	/** The window a published page opens the link in, or null. */
	public String getTarget() {
		return target;
	}

	public float getDelay() {
		return delay;
	}

	public boolean isDelayActive() {
		return delayActive;
	}

	public Color getColor() {
		return color;
	}

	public boolean isUnderline() {
		return underline;
	}

	/** The id of the anchor element a published page gives this link. */
	public String id() {
		return id;
	}

	/**
	 * What the link leads to when followed from a page: for page links the VisualCanvas (found
	 * through the current page for the next, previous, first and last pages, and through its
	 * document for a saved ID), which is null if there is no such page; the stored object
	 * otherwise.
	 */
	public Object getResolvedObject(VisualCanvas current) {
		// With no current page, every page link resolves to null, including one held by ID.
		VisualCanvasGroup root = current == null ? null : current.getVisualRoot();
		switch (type) {
		case TYPE_NEXT:
			return current == null ? null : current.getNextCanvas();
		case TYPE_PREVIOUS:
			return current == null ? null : current.getPreviousCanvas();
		case TYPE_FIRST:
			return root == null ? null : root.getFirstCanvas();
		case TYPE_LAST:
			return root == null ? null : root.getLastCanvas();
		case TYPE_CANVAS:
			// A saved link holds an ID, looked up again on each call; an ID naming something other
			// than a canvas gives null.
			if (object instanceof Number) {
				DomDocument doc = current == null ? null : current.getDocument();
				DocumentNode n = doc == null ? null : doc.getObjectByID(((Number) object).longValue());
				return n instanceof VisualCanvas ? n : null;
			}
			return object;
		default:
			return object;
		}
	}

	/** Whether this is a web address on the online portal's host. */
	public boolean isK12ShareURL() {
		if (type != TYPE_URL || object == null || PreferenceManager.roaming == null)
			return false;
		String portal = PreferenceManager.roaming.getString(K12SHARE_URL_PREFERENCE, null);
		if (portal == null)
			return false;
		try {
			URL a = new URL(portal);
			URL b = new URL(object.toString());
			return a.getHost().equalsIgnoreCase(b.getHost()) && a.getPort() == b.getPort();
		} catch (Exception e) {
			return false;
		}
	}

	/** A short description of where the link leads, as the link editor shows it. */
	public String getUserReadableName() {
		switch (type) {
		case TYPE_NEXT:
			return Strings.Get("linkEditorLinkNext");
		case TYPE_PREVIOUS:
			return Strings.Get("linkEditorLinkPrev");
		case TYPE_FIRST:
			return Strings.Get("linkEditorLinkFirst");
		case TYPE_LAST:
			return Strings.Get("linkEditorLinkLast");
		case TYPE_NONE:
			return Strings.Get("textLinkEditorNoneLabel");
		case TYPE_CANVAS:
			if (object instanceof VisualCanvas && ((VisualCanvas) object).getName() != null)
				return ((VisualCanvas) object).getName();
			return Strings.Get("linkEditorLinkPage");
		case TYPE_FILE:
			return object instanceof File ? ((File) object).getName() : String.valueOf(object);
		case TYPE_MAILTO:
			// The String constructor gives this type only to text starting with "mailto:", which
			// is cut off here.
			return String.valueOf(object).substring("mailto:".length());
		default:
			return String.valueOf(object);
		}
	}

	public Hyperlink clone() {
		try {
			Hyperlink h = (Hyperlink) super.clone();
			// The clone gets its own anchor id, so a page never holds two anchors with one id.
			h.id = nextID();
			return h;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	/** A saved link keeps a page by its ID, and reads back with an anchor id of its own. */
	private Object writeReplace() throws ObjectStreamException {
		// The ID goes into a clone, so the live link keeps its canvas while the saved form holds a
		// Number for getResolvedObject to look up.
		if (!(object instanceof VisualCanvas))
			return this;
		Hyperlink h = clone();
		h.object = Long.valueOf(((VisualCanvas) object).getID());
		return h;
	}

	private Object readResolve() throws ObjectStreamException {
		// The transient id reads back as null, so it is set here.
		id = nextID();
		return this;
	}

	/**
	 * A canvas counts as its ID, so a link holding the canvas equals one holding its saved ID.
	 */
	private Object key() {
		return object instanceof VisualCanvas ? Long.valueOf(((VisualCanvas) object).getID()) : object;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Hyperlink))
			return false;
		Hyperlink h = (Hyperlink) obj;
		Object k = key(), hk = h.key();
		// Compared as long, so an Integer 5 equals a Long 5.
		if (k instanceof Number && hk instanceof Number) {
			k = ((Number) k).longValue();
			hk = ((Number) hk).longValue();
		}
		return type == h.type && (k == null ? hk == null : k.equals(hk)) && delay == h.delay
				&& delayActive == h.delayActive && underline == h.underline
				&& (color == null ? h.color == null : color.equals(h.color))
				&& (target == null ? h.target == null : target.equals(h.target));
	}

	public int hashCode() {
		Object k = key();
		// Uses only the type and key, which equals also compares; a Number's hash is taken as a
		// Long so equal IDs hash alike.
		return type * 31 + (k instanceof Number ? Long.valueOf(((Number) k).longValue()).hashCode() : k == null ? 0 : k.hashCode());
	}

	public String toString() {
		return "Hyperlink[" + type + ", " + key() + "]";
	}
}
