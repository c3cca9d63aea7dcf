package com.t4l.visual;

import com.t4l.Tech4Learning;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.geom.RectangularTransform;
import com.t4l.html.Hyperlink;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.raster.filters.BasicMultiFilter;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookImageFilter;
import com.t4l.swf.SWFUtilities;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.effects.ManagedTextAnimation;
import com.t4l.xml.XMLZipReader;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * An object on a page or frame: an image, shape, text box, group... It has untransformed bounds
 * (where its contents are laid out, in canvas coordinates) and a transform that places, flips and
 * rotates them on the canvas; an opacity; a look for each mouse state (filter, mask, border,
 * shadow); image filters; and the flags of {@link VisualComponent}. Subclasses paint their
 * contents in {@link #paintContents(Graphics2D, float)}.
 */
public abstract class VisualMember extends VisualComponent {
	/** The states a member (a button) can be drawn in, each with its own look. */
	public static enum MouseState {
		DEFAULT, ROLLOVER, PRESSED
	}

	/**
	 * Whether every member may hold children (Share); Frames turns this off so only groups and
	 * tables hold members.
	 */
	public static boolean ALWAYS_ACCEPT_CHILDREN = true;
	/** Whether members may carry object animations (both programs' inspectors offer them). */
	public static boolean SUPPORT_ANIMATIONS = true;
	/** Facts about the library item being dragged ("name", "library member"), read by the drop target. */
	public static final Hashtable<String, String> DRAG_HASHTABLE = new Hashtable<String, String>();

	static final String BOUNDS_KEY = "bounds";
	static final String TRANSFORM_KEY = "transform";
	static final String ALPHA_KEY = "alpha";
	static final String VISIBLE_KEY = "visible";
	static final String FILTERS_KEY = "filters";
	static final String FILTER_ACTIVE_KEY = "filter-active";
	static final String LOOK_KEY = "look-";
	static final String MASTER_KEY = "master";
	static final String OBJECT_ANIMATION_KEY = "object-animation";
	static final String TEXT_ANIMATION_KEY = "text-animation";
	static final String TEXT_ANIMATION_ACTIVE_KEY = "text-animation-active";
	private static final String SNAPSHOT = "snapshot", SNAPSHOT_KEY = "snapshot-key";
	private static final String FILTER_CACHE = "filter-objects";
	private static final String LOOK_CACHE = "look-object-";
	private static final String[] LOOK_PROPERTIES = { "border-active", "border-width", "border-color", "mask-active", "mask-shape",
			"mask-corner", "edge-active", "edge-width", "effect-active", "effect-type", "effect-offset", "effect-blur",
			"effect-opacity", "effect-color", "transform-perspective-active" };

	protected VisualMember() {
	}

	/**
	 * Makes members of a file, URL (or ExtendedURL), image, or of each item of an array or
	 * collection of these; members pass through. Images become {@link VisualImage}s named after
	 * their file; a snippet or button file gives the member written in it, a text file a text
	 * box of its text, a Flash file a {@link VisualSWFMember}.
	 * 
	 * @throws IOException if a file cannot be read or is of no type a member is made of.
	 */
	public static VisualMember[] createVisualMember(Object obj, TaskDescription taskDescription) throws IOException {
		List<VisualMember> list = new ArrayList<VisualMember>();
		addVisualMembers(obj, taskDescription, list);
		return list.toArray(new VisualMember[list.size()]);
	}

	/**
	 * As {@link #createVisualMember(Object, TaskDescription)}; without a task description, the
	 * reading is shown as a task of the window.
	 */
	public static VisualMember[] createVisualMember(Object obj, TaskDescription taskDescription, ApplicationFrame<?> frame)
			throws IOException {
		// A task is shown only when the caller gave none and there is a window to show it in.
		if (taskDescription != null || frame == null)
			return createVisualMember(obj, taskDescription);
		String name = obj instanceof File ? ((File) obj).getName() : String.valueOf(obj);
		TaskDescription td = frame.createTaskDescription(Strings.Get("importingFilesMessage2", name), Strings.Get("LoadingFileDialogTitle"));
		td.setIndeterminate(true);
		try {
			return createVisualMember(obj, td);
		} finally {
			// Finished even on failure or cancellation, so the task never stays open.
			td.finish();
		}
	}

	private static void addVisualMembers(Object obj, TaskDescription td, List<VisualMember> list) throws IOException {
		// Checked for every item, nested ones too, so a long folder can be cancelled midway.
		if (td != null)
			td.checkCancellation();
		if (obj instanceof Object[])
			obj = Arrays.asList((Object[]) obj);
		if (obj instanceof Collection) {
			for (Object item : (Collection<?>) obj)
				addVisualMembers(item, td, list);
		} else if (obj instanceof VisualMember) {
			list.add((VisualMember) obj);
		} else if (obj instanceof ExtendedURL) {
			addVisualMembers(((ExtendedURL) obj).getURL(), td, list);
		} else if (obj instanceof Image) {
			list.add(new VisualImage(ImageUtilities.createBufferedImage((Image) obj)));
		} else if (obj instanceof URL) {
			URL url = (URL) obj;
			// File URLs go through the File branch so snippets, text and Flash files are
			// recognized. A URL with no file path falls through to reading it as an image.
			if ("file".equals(url.getProtocol())) {
				try {
					addVisualMembers(new File(url.toURI()), td, list);
					return;
				} catch (Exception e) {
					// not a plain file URL; read it as a stream below
				}
			}
			BufferedImage bi = ImageUtilities.createBufferedImage(url);
			if (bi == null)
				throw new IOException(Strings.Get("IO.UnsupportedFileError", url.toString()));
			VisualImage vi = new VisualImage(bi);
			vi.setName(nameOf(url.getPath()));
			list.add(vi);
		} else if (obj instanceof File) {
			File file = (File) obj;
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				// listFiles gives null when the folder cannot be read; such a folder, like an
				// empty one, adds nothing.
				if (files != null) {
					// Sorted by path, so members come in the same order each time.
					Arrays.sort(files);
					addVisualMembers(files, td, list);
				}
				return;
			}
			if (Tech4Learning.getSnippetFileFilter().accept(file) || Tech4Learning.getButtonFileFilter().accept(file)) {
				DocumentNode root = new XMLZipReader(file).read();
				// A snippet or button file whose root is not a member is refused.
				if (!(root instanceof VisualMember))
					throw new IOException(Strings.Get("IO.UnsupportedFileError", file.getName()));
				list.add((VisualMember) root);
				return;
			} else if (Tech4Learning.getTextFileFilter().accept(file)) {
				VisualTextBox tb = new VisualTextBox(readText(file), false);
				tb.setName(nameOf(file.getName()));
				list.add(tb);
				return;
			} else if (SWFUtilities.getFilenameFilter().accept(file)) {
				list.add(new VisualSWFMember(file));
				return;
			}
			// Anything not recognized above must be an image the image reader accepts.
			BufferedImage bi = ImageUtilities.accepts(file) ? ImageUtilities.createBufferedImage(file) : null;
			if (bi == null)
				throw new IOException(Strings.Get("IO.UnsupportedFileError", file.getName()));
			VisualImage vi = new VisualImage(bi);
			vi.setName(nameOf(file.getName()));
			vi.setOriginalFile(file);
			list.add(vi);
		} else if (obj instanceof String) {
			try {
				// A string is tried as a URL first and only then as a file path.
				addVisualMembers(new URL((String) obj), td, list);
			} catch (MalformedURLException e) {
				addVisualMembers(new File((String) obj), td, list);
			}
		} else if (obj != null) {
			throw new IOException(Strings.Get("IO.UnsupportedFileError", obj.toString()));
		}
	}

	/** The text of a text file; an RTF file's text without its formatting. */
	private static String readText(File file) throws IOException {
		// Any file not ending in "rtf" is read as plain text.
		if (!"rtf".equals(MiscIO.getSuffix(file.getName(), true)))
			return MiscIO.readFile(file.toURI().toURL()).toString();
		RTFEditorKit kit = new RTFEditorKit();
		Document doc = kit.createDefaultDocument();
		InputStream in = new FileInputStream(file);
		try {
			kit.read(in, doc, 0);
			return doc.getText(0, doc.getLength());
		} catch (BadLocationException e) {
			throw new IOException(e);
		} finally {
			// The stream is closed whether or not the reading succeeds.
			in.close();
		}
	}

	private static String nameOf(String path) {
		// Both '/' and the platform separator are stripped, so URL paths and file paths both work.
		String name = path.substring(path.lastIndexOf('/') + 1);
		name = name.substring(name.lastIndexOf(File.separatorChar) + 1);
		int i = name.lastIndexOf('.');
		// Only the last extension goes. Example: "/pics/cat.png" gives "cat", but ".hidden" keeps
		// its dot because i must be above 0.
		return i > 0 ? name.substring(0, i) : name;
	}

	// ---- tree ----

	/** Members take members as children when ALWAYS_ACCEPT_CHILDREN is on (groups always do). */
	public boolean isAcceptableChild(DocumentNode child) {
		return ALWAYS_ACCEPT_CHILDREN && child instanceof VisualMember;
	}

	/** The nearest group that holds the node, or null. */
	public VisualGroup getParentGroup(DocumentNode node) {
		return node == null ? null : node.getAncestor(VisualGroup.class);
	}

	/** The table whose cell holds the member (directly or inside another member), or null. */
	public VisualTable getParentTable(VisualMember member) {
		return member == null ? null : member.getAncestor(VisualTable.class);
	}

	/**
	 * Takes the state (values and children) of another member of the same kind, as saved for an
	 * undo.
	 */
	public void assign(Object member) {
		revertTo((DocumentNode) member);
		// Marked dirty after the revert so the kept picture is rebuilt from the restored state.
		setDirty(true);
	}

	/** A deep copy, with the same IDs, values and children, and no parent. */
	public VisualMember cloneNode() {
		VisualMember copy = (VisualMember) super.cloneNode();
		// The cached looks and filters are cleared so the copy rebuilds its own from its values.
		for (MouseState state : MouseState.values())
			copy.setTransientValue(LOOK_CACHE + state, null);
		copy.setTransientValue(FILTER_CACHE, null);
		return copy;
	}

	/** Records the library item or file this member (and its children) was made from. */
	public void remaster(String source) {
		setValue(MASTER_KEY, source);
		for (DocumentNode child : getChildArray()) {
			if (child instanceof VisualMember)
				((VisualMember) child).remaster(source);
		}
	}

	/** Whether this member may carry an object animation: while SUPPORT_ANIMATIONS is on, outside groups. */
	public boolean isObjectAnimationSupported() {
		// Members inside a group never animate on their own, even when SUPPORT_ANIMATIONS is on.
		return SUPPORT_ANIMATIONS && getParentGroup(this) == null;
	}

	/** The motion this member plays on its page, or null. */
	public ObjectAnimationSequence getObjectAnimationSequence() {
		return (ObjectAnimationSequence) getValue(OBJECT_ANIMATION_KEY);
	}

	public void setObjectAnimationSequence(ObjectAnimationSequence sequence) {
		setValue(OBJECT_ANIMATION_KEY, sequence);
	}

	/** The effect this member's text plays when its canvas shows (while active), or null. */
	public ManagedTextAnimation getTextEffectAnimation() {
		return (ManagedTextAnimation) getValue(TEXT_ANIMATION_KEY);
	}

	public void setTextEffectAnimation(ManagedTextAnimation animation) {
		setValue(TEXT_ANIMATION_KEY, animation);
	}

	public boolean hasTextEffectAnimation() {
		return getTextEffectAnimation() != null;
	}

	public boolean isTextEffectAnimationActive() {
		return Boolean.TRUE.equals(getValue(TEXT_ANIMATION_ACTIVE_KEY));
	}

	public void setTextEffectAnimationActive(boolean b) {
		setValue(TEXT_ANIMATION_ACTIVE_KEY, b ? Boolean.TRUE : null);
	}

	/** The links of this member and of the members inside it. */
	public Hyperlink[] getLinks() {
		List<Hyperlink> list = new ArrayList<Hyperlink>();
		if (getLink() != null)
			list.add(getLink());
		for (DocumentNode child : getChildArray()) {
			if (child instanceof VisualMember)
				list.addAll(Arrays.asList(((VisualMember) child).getLinks()));
		}
		return list.toArray(new Hyperlink[list.size()]);
	}

	// ---- geometry ----

	/** Where the contents are laid out before the transform, in canvas coordinates. */
	public Rectangle2D getUntransformedBounds() {
		Rectangle2D r = (Rectangle2D) getValue(BOUNDS_KEY);
		// Returns a copy, so callers may change it freely. With no bounds set, this is an empty
		// rectangle at the origin.
		return r == null ? new Rectangle2D.Double() : (Rectangle2D) r.clone();
	}

	public void setUntransformedBounds(Rectangle2D r) {
		// A copy is stored, so later changes to the caller's rectangle do not move the member.
		setValue(BOUNDS_KEY, new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight()));
		setDirty(true);
	}

	/** The transform from the untransformed bounds to the canvas (a copy). */
	public AffineTransform getTransform() {
		AffineTransform t = (AffineTransform) getValue(TRANSFORM_KEY);
		return t == null ? new AffineTransform() : new AffineTransform(t);
	}

	/**
	 * Sets the transform. A plain move and stretch is folded into the untransformed bounds, so
	 * only flips and rotations stay in the transform.
	 */
	public void setTransform(AffineTransform t) {
		// Every type bit other than a move or a scale marks a flip, rotation or shear.
		int other = t.getType() & ~(AffineTransform.TYPE_TRANSLATION | AffineTransform.TYPE_GENERAL_SCALE | AffineTransform.TYPE_UNIFORM_SCALE);
		// A negative scale is a flip, so it must stay in the transform. Otherwise the bounds
		// absorb the whole transform and the stored one is cleared. Example: bounds 0,0,100,50
		// under a move of 10,20 and a scale of 2 become 10,20,200,100.
		if (other == 0 && t.getScaleX() > 0 && t.getScaleY() > 0) {
			Rectangle2D r = t.createTransformedShape(getUntransformedBounds()).getBounds2D();
			setValue(TRANSFORM_KEY, null);
			setUntransformedBounds(r);
		} else {
			setValue(TRANSFORM_KEY, new AffineTransform(t));
			setDirty(true);
		}
	}

	/** The bounds on the canvas, without the room a shadow or reflection takes. */
	public Rectangle2D getBounds() {
		Rectangle2D r = getUntransformedBounds();
		AffineTransform t = (AffineTransform) getValue(TRANSFORM_KEY);
		// With a rotation this is the box around the turned rectangle, which is larger than the
		// rectangle.
		return t == null ? r : t.createTransformedShape(r).getBounds2D();
	}

	/** The bounds with, or without, the room the look's shadow or reflection takes; transformed onto the canvas, or not. */
	public Rectangle2D getBounds(boolean includeEffects, boolean transformed) {
		Rectangle2D r = getUntransformedBounds();
		if (includeEffects) {
			// The padding comes from the default look, sized on the contents rounded up to whole
			// pixels.
			Insets pad = getLook(MouseState.DEFAULT).getPadding((int) Math.ceil(r.getWidth()), (int) Math.ceil(r.getHeight()));
			r.setRect(r.getX() - pad.left, r.getY() - pad.top, r.getWidth() + pad.left + pad.right, r.getHeight() + pad.top + pad.bottom);
		}
		AffineTransform t = (AffineTransform) getValue(TRANSFORM_KEY);
		return transformed && t != null ? t.createTransformedShape(r).getBounds2D() : r;
	}

	public Rectangle2D getBoundsWithoutEffects() {
		return getBounds();
	}

	/** Moves and stretches this member so its bounds are the rectangle. */
	public void setBounds(Rectangle2D r) {
		Rectangle2D b = getBounds();
		// Without a transform, or with empty bounds, the rectangle is taken as it is. Otherwise
		// the change is mapped through the transform so rotations and flips are kept.
		if (b.getWidth() <= 0 || b.getHeight() <= 0 || getValue(TRANSFORM_KEY) == null)
			setUntransformedBounds(r);
		else
			transform(new RectangularTransform(b, r));
	}

	/** Moves and stretches this member as the transform moves and stretches its bounds. */
	public void transform(RectangularTransform t) {
		AffineTransform a = t.createAffineTransform();
		// The existing transform is applied first and the move or stretch after it, both in canvas
		// coordinates.
		a.concatenate(getTransform());
		setTransform(a);
	}

	public void translate(double dx, double dy) {
		transform(new RectangularTransform(1, 1, dx, dy));
	}

	public double getWidth() {
		return getBounds().getWidth();
	}

	public double getHeight() {
		return getBounds().getHeight();
	}

	/** Mirrors this member in place, left to right (horizontal) or top to bottom. */
	public void flip(boolean horizontal) {
		Rectangle2D b = getBounds();
		// Moves the center to the origin, mirrors, then moves back, so the member flips in place.
		AffineTransform f = AffineTransform.getTranslateInstance(b.getCenterX(), b.getCenterY());
		f.scale(horizontal ? -1 : 1, horizontal ? 1 : -1);
		f.translate(-b.getCenterX(), -b.getCenterY());
		f.concatenate(getTransform());
		setTransform(f);
	}

	/** The angle (radians, clockwise) this member is turned by. */
	public double getRotation() {
		AffineTransform t = getTransform();
		// A negative determinant means a flip. The angle is then read from the second column, so a
		// plain left to right flip reads as 0, not as a half turn.
		if (t.getDeterminant() < 0)
			return Math.atan2(-t.getShearX(), t.getScaleY());
		return Math.atan2(t.getShearY(), t.getScaleX());
	}

	/** Turns this member about its center to the angle (radians, clockwise). */
	public void setRotation(double theta) {
		Rectangle2D b = getBounds();
		// Turns by the difference from the current angle, so setting the same angle twice changes
		// nothing.
		AffineTransform r = AffineTransform.getRotateInstance(theta - getRotation(), b.getCenterX(), b.getCenterY());
		r.concatenate(getTransform());
		setTransform(r);
	}

	// ---- appearance ----

	/** The opacity, from 0 (invisible) to 1 (opaque). */
	public float getAlpha() {
		Number n = (Number) getValue(ALPHA_KEY);
		return n == null ? 1 : n.floatValue();
	}

	public void setAlpha(float alpha) {
		// Kept between 0 and 1, with 1 stored as no value. Example: 1.5 becomes opaque, and
		// nothing is stored.
		alpha = Math.max(0, Math.min(1, alpha));
		setValue(ALPHA_KEY, alpha == 1 ? null : Float.valueOf(alpha));
	}

	public boolean isVisible() {
		return !Boolean.FALSE.equals(getValue(VISIBLE_KEY));
	}

	public void setVisible(boolean b) {
		setValue(VISIBLE_KEY, b ? null : Boolean.FALSE);
	}

	/**
	 * The look for a mouse state; a state without its own look uses the default look. Changes
	 * made to the returned look are kept by {@link #setLook(MouseState, Look)}.
	 */
	public Look getLook(MouseState state) {
		// A rollover or pressed state with no look of its own shares the default look, cache
		// included.
		if (state != MouseState.DEFAULT && !hasMode(state))
			state = MouseState.DEFAULT;
		// The cached look is the one object every caller gets until setLook clears it.
		Look look = (Look) getTransientValue(LOOK_CACHE + state);
		if (look != null)
			return look;
		look = new Look();
		@SuppressWarnings("unchecked")
		Map<String, Object> saved = (Map<String, Object>) getValue(LOOK_KEY + state);
		if (saved != null) {
			look.setProperties(saved);
			Map<String, Object> f = new HashMap<String, Object>();
			for (Map.Entry<String, Object> e : saved.entrySet()) {
				// Filter settings are saved flat with a "filter-" prefix; the first 7 characters
				// strip it, so "filter-hue" becomes "hue".
				if (e.getKey().startsWith("filter-"))
					f.put(e.getKey().substring(7), e.getValue());
			}
			// With no saved "class" entry this is a BasicMultiFilter.
			look.setImageFilter((MultiFilter) createFilter(f));
		}
		setTransientValue(LOOK_CACHE + state, look);
		return look;
	}

	/** Sets the look for a mouse state; null removes a rollover or pressed look (and resets the default one). */
	public void setLook(MouseState state, Look look) {
		HashMap<String, Object> map = null;
		if (look != null) {
			map = new HashMap<String, Object>();
			for (String key : LOOK_PROPERTIES) {
				// Only the properties listed in LOOK_PROPERTIES are saved; any others are lost.
				if (look.getProperty(key) != null)
					map.put(key, look.getProperty(key));
			}
			for (Map.Entry<String, Object> e : describeFilter(look.getImageFilter().createMultiFilter()).entrySet())
				map.put("filter-" + e.getKey(), e.getValue());
		}
		// The cache is cleared so the next getLook rebuilds the look from the saved map.
		setTransientValue(LOOK_CACHE + state, null);
		setValue(LOOK_KEY + state, map);
		setDirty(true);
	}

	/** Whether this member has its own look for that state (the default state always has one). */
	public boolean hasMode(MouseState state) {
		return state == MouseState.DEFAULT || getValue(LOOK_KEY + state) != null;
	}

	/** Whether this member has a rollover or pressed look (it behaves as a button). */
	public boolean hasModes() {
		return hasMode(MouseState.ROLLOVER) || hasMode(MouseState.PRESSED);
	}

	/** Whether the image filters and the looks' filters are applied. */
	public boolean isFilterActive() {
		return !Boolean.FALSE.equals(getValue(FILTER_ACTIVE_KEY));
	}

	public void setFilterActive(boolean b) {
		setValue(FILTER_ACTIVE_KEY, b ? null : Boolean.FALSE);
		setDirty(true);
	}

	/** The filters applied to this member's picture before its look (a chroma key...), or null. */
	public ImageFilter[] getImageFilter() {
		ImageFilter[] f = (ImageFilter[]) getTransientValue(FILTER_CACHE);
		// Built from the saved descriptions once, then cached until setImageFilter replaces them.
		if (f == null && getValue(FILTERS_KEY) != null) {
			List<?> saved = (List<?>) getValue(FILTERS_KEY);
			f = new ImageFilter[saved.size()];
			for (int a = 0; a < f.length; a++)
				f[a] = createFilter((Map<?, ?>) saved.get(a));
			setTransientValue(FILTER_CACHE, f);
		}
		return f;
	}

	public void setImageFilter(ImageFilter[] filters) {
		ArrayList<HashMap<String, Object>> saved = null;
		if (filters != null) {
			saved = new ArrayList<HashMap<String, Object>>();
			for (ImageFilter f : filters)
				saved.add(describeFilter(f));
		}
		setTransientValue(FILTER_CACHE, null);
		setValue(FILTERS_KEY, saved);
		setDirty(true);
	}

	/** The image filters of the outermost member this one belongs to (itself when it is in no group). */
	public ImageFilter[] getRootImageFilter() {
		VisualMember root = this;
		// Climbs while the parent is a member, so it stops below the canvas or page.
		for (DocumentNode n = getParent(); n instanceof VisualMember; n = n.getParent())
			root = (VisualMember) n;
		return root.getImageFilter();
	}

	private static HashMap<String, Object> describeFilter(ImageFilter f) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("class", f.getClass().getName());
		if (f instanceof MultiFilter) {
			MultiFilter mf = (MultiFilter) f;
			m.put("chromaKeying", mf.isChromaKeying());
			m.put("chromaKeyColor", mf.getChromaKeyColor());
			m.put("chromaRange", mf.getChromaRange());
			m.put("chromaDefaults", mf.isChromaDefaults());
			m.put("lightness", mf.getLightness());
			m.put("brightness", mf.getBrightness());
			m.put("contrast", mf.getContrast());
			m.put("saturate", mf.getSaturate());
			m.put("hue", mf.getHue());
			m.put("sharpen", mf.getSharpen());
		} else if (f instanceof Chromakey) {
			Chromakey c = (Chromakey) f;
			m.put("chromaKeying", c.isChromaKeying());
			m.put("chromaKeyColor", c.getChromaKeyColor());
			m.put("chromaRange", c.getChromaRange());
			m.put("globalKey", c.isGlobalKey());
		}
		return m;
	}

	private static ImageFilter createFilter(Map<?, ?> m) {
		ImageFilter f;
		try {
			Object c = m.get("class");
			// The filter class needs a no-argument constructor, and a class that cannot be made is
			// an IllegalArgumentException.
			f = c == null ? new BasicMultiFilter() : (ImageFilter) Class.forName(c.toString()).newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("Unknown image filter " + m.get("class"), e);
		}
		if (f instanceof MultiFilter) {
			MultiFilter mf = (MultiFilter) f;
			mf.setChromaKeying(Boolean.TRUE.equals(m.get("chromaKeying")));
			if (m.get("chromaKeyColor") != null)
				mf.setChromaKeyColor((java.awt.Color) m.get("chromaKeyColor"));
			// Missing values take defaults: chromaRange -0.5, the others 0; chromaDefaults is true
			// unless false was stored.
			mf.setChromaRange(number(m, "chromaRange", -0.5f));
			mf.setChromaDefaults(!Boolean.FALSE.equals(m.get("chromaDefaults")));
			mf.setLightness(number(m, "lightness", 0));
			mf.setBrightness(number(m, "brightness", 0));
			mf.setContrast(number(m, "contrast", 0));
			mf.setSaturate(number(m, "saturate", 0));
			mf.setHue(number(m, "hue", 0));
			mf.setSharpen(number(m, "sharpen", 0));
		} else if (f instanceof Chromakey) {
			Chromakey c = (Chromakey) f;
			c.setChromaKeying(Boolean.TRUE.equals(m.get("chromaKeying")));
			if (m.get("chromaKeyColor") != null)
				c.setChromaKeyColor((java.awt.Color) m.get("chromaKeyColor"));
			c.setChromaRange(number(m, "chromaRange", -0.5f));
			// globalKey, too, is true unless false was stored.
			c.setGlobalKey(!Boolean.FALSE.equals(m.get("globalKey")));
		}
		return f;
	}

	private static float number(Map<?, ?> m, String key, float defaultValue) {
		Object v = m.get(key);
		// A missing value, or one that is not a number, takes the default.
		return v instanceof Number ? ((Number) v).floatValue() : defaultValue;
	}

	// ---- painting ----

	/**
	 * Marks the picture kept of this member (and of the groups holding it) as out of date, or, with
	 * false, keeps it.
	 */
	public void setDirty(boolean dirty) {
		// False does nothing; it never restores a discarded picture.
		if (!dirty)
			return;
		setTransientValue(SNAPSHOT, null);
		DocumentNode p = getParent();
		// The parents are marked too, because a group's kept picture includes this member.
		if (p instanceof VisualMember)
			((VisualMember) p).setDirty(true);
	}

	/**
	 * Paints this member on the canvas (the graphics in canvas coordinates): its contents,
	 * transformed, filtered, dressed in its default look and drawn at its opacity. In playback
	 * mode (KEY_PLAYBACK_MODE) its object animation moves and fades it for the tick.
	 * 
	 * @param topLeft true to let a picture kept from an earlier paint be reused (on screen); false
	 *            paints everything afresh (printing, export).
	 */
	public void paint(float tick, Graphics2D g, boolean topLeft) {
		if (!isVisible())
			return;
		// Drawn on a copy so the animation, opacity and transform do not leak to the caller; it is
		// disposed in finally.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			float alpha = getAlpha();
			ObjectAnimationSequence seq = getObjectAnimationSequence();
			VisualCanvas canvas = getCanvas();
			// The animation runs only in playback mode, enabled, not waiting for a click, on a
			// canvas, and outside groups.
			if (seq != null && seq.isEnabled() && !seq.isTriggeredByClick() && canvas != null && isObjectAnimationSupported()
					&& VALUE_PLAYBACK_MODE_TRUE.equals(g.getRenderingHint(KEY_PLAYBACK_MODE))) {
				double d = canvas.getDuration();
				// The tick is a percent of the canvas duration. Example: tick 50 of a duration of
				// 10 is time 5.
				float f = seq.getFraction(tick / 100.0 * d, d);
				g2.transform(seq.getTransformForFraction(this, f));
				alpha *= seq.getOpacityForFraction(f);
			}
			if (alpha <= 0)
				return;
			if (alpha < 1) {
				Composite c = g2.getComposite();
				// Multiplied by an enclosing SRC_OVER opacity, so nested opacities compound.
				// Example: 0.5 inside 0.5 draws at 0.25.
				if (c instanceof AlphaComposite && ((AlphaComposite) c).getRule() == AlphaComposite.SRC_OVER)
					alpha *= ((AlphaComposite) c).getAlpha();
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
			}
			AffineTransform t = (AffineTransform) getValue(TRANSFORM_KEY);
			if (t != null)
				g2.transform(t);
			Look look = getLook(MouseState.DEFAULT);
			Chromakey globalKey = getGlobalKey();
			ImageFilter[] filters = isFilterActive() ? withGlobalKey(getImageFilter(), globalKey) : null;
			// With no filter or look to apply, the contents are drawn directly, without an
			// offscreen picture.
			if (!isDressed(look, filters)) {
				paintContents(g2, tick);
				return;
			}
			Rectangle2D r = getUntransformedBounds();
			BufferedImage picture = null;
			// The kept picture is reused only on screen at the default tick. It is discarded if
			// the global key object has changed since it was made (an identity test).
			if (topLeft && tick == DEFAULT_TICK) {
				@SuppressWarnings("unchecked")
				SoftReference<BufferedImage> ref = (SoftReference<BufferedImage>) getTransientValue(SNAPSHOT);
				picture = ref == null || getTransientValue(SNAPSHOT_KEY) != globalKey ? null : ref.get();
			}
			if (picture == null) {
				picture = createPicture(tick, look, filters, r);
				if (picture == null)
					return;
				// Only default tick pictures are kept, and softly, so memory pressure can release
				// them.
				if (tick == DEFAULT_TICK) {
					setTransientValue(SNAPSHOT, new SoftReference<BufferedImage>(picture));
					setTransientValue(SNAPSHOT_KEY, globalKey);
				}
			}
			int w = (int) Math.ceil(r.getWidth()), h = (int) Math.ceil(r.getHeight());
			Insets pad = look.getPadding(w, h);
			// Drawn up and left by the padding, so the shadow or reflection lands around the
			// contents.
			g2.drawImage(picture, (int) Math.floor(r.getX()) - pad.left, (int) Math.floor(r.getY()) - pad.top, null);
		} finally {
			g2.dispose();
		}
	}

	/** The document's global chroma key while it keys, for a picture; else null. */
	private Chromakey getGlobalKey() {
		// The global key applies only to pictures in a document.
		Object key = this instanceof VisualImage && getDocument() != null ? getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY) : null;
		return key instanceof Chromakey && ((Chromakey) key).isChromaKeying() ? (Chromakey) key : null;
	}

	/** The filters, and the global key after them unless one of them keys this member itself. */
	private static ImageFilter[] withGlobalKey(ImageFilter[] filters, Chromakey globalKey) {
		if (globalKey == null)
			return filters;
		List<ImageFilter> list = new ArrayList<ImageFilter>();
		for (int a = 0; filters != null && a < filters.length; a++) {
			// A member that keys itself keeps its own filters and never gets the global key.
			if (filters[a] instanceof Chromakey || (filters[a] instanceof MultiFilter && ((MultiFilter) filters[a]).isChromaKeying()))
				return filters;
			list.add(filters[a]);
		}
		list.add(globalKey);
		return list.toArray(new ImageFilter[list.size()]);
	}

	private boolean isDressed(Look look, ImageFilter[] filters) {
		if (filters != null && filters.length > 0)
			return true;
		LookImageFilter lf = look.getImageFilter();
		boolean filtered = isFilterActive() && lf instanceof MultiFilter && ((MultiFilter) lf).isUsed();
		return filtered || look.getBorder().isActive() || look.getMask().isActive() || look.getEdge().isActive()
				|| look.getEffect().isActive();
	}

	/** This member's untransformed contents drawn into an image, filtered and dressed in the look. */
	private BufferedImage createPicture(float tick, Look look, ImageFilter[] filters, Rectangle2D r) {
		int x = (int) Math.floor(r.getX()), y = (int) Math.floor(r.getY());
		// Whole pixels covering the bounds. Example: x 10.5 with width 20 gives x 10 and width 21.
		int w = (int) Math.ceil(r.getMaxX()) - x, h = (int) Math.ceil(r.getMaxY()) - y;
		if (w <= 0 || h <= 0)
			return null;
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHints(qualityHints);
		// Shifted so contents in canvas coordinates land at the image's top left.
		g.translate(-x, -y);
		paintContents(g, tick);
		g.dispose();
		if (filters != null) {
			for (ImageFilter f : filters)
				f.filter(bi);
		}
		if (!isFilterActive()) {
			// The look is cloned so the cached one is untouched. A blank filter turns the look's
			// filter off while its border, mask, edge and effect still apply.
			look = look.clone();
			look.setImageFilter(new BasicMultiFilter());
		}
		return look.apply(bi);
	}

	/**
	 * Paints the contents into the untransformed bounds, in canvas coordinates (the transform,
	 * opacity and look are applied around this).
	 * 
	 * @param tick the percent (0 to 100) of the canvas's duration being shown.
	 */
	protected abstract void paintContents(Graphics2D g, float tick);
}
