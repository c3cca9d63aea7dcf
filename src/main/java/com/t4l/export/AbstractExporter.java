package com.t4l.export;

import com.t4l.UserCancelledException;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.IsTexturePaint;
import com.t4l.html.Hyperlink;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.visual.VisualAnimation;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualSWFMember;
import com.t4l.visual.VisualScrollPaneTextBox;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualWebBrowserMember;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Exports a document's objects one at a time: {@link #export} passes each object through the
 * filter, then hands it to the method for its kind (a canvas, a shape, any other member), which a
 * subclass writes in its format. An object that fails to export is recorded and the export goes
 * on; the writer collects these with {@link #processErrors}.
 */
public abstract class AbstractExporter {

	/** The state one export shares between the methods that write it; formats extend it. */
	public static class ExportContext {
	}

	/** The resource names of a member's pictures for its default, rollover and pressed looks. */
	public static class ExportedResourceNames {
		public String sourceName;
		/** The rollover picture, or the default one when the member has no rollover look. */
		public String rolloverName;
		/** The pressed picture, or the default one when the member has no pressed look. */
		public String pressedName;
	}

	private ExportableFilter filter;
	/**
	 * A TreeSet keeps the warnings sorted and drops duplicates. LocalizedString must therefore be
	 * comparable.
	 */
	private final Set<LocalizedString> warnings = new TreeSet<LocalizedString>();
	/**
	 * errors and errorCauses grow together: entry i of one belongs with entry i of the other.
	 */
	private final List<String> errors = new ArrayList<String>();
	private final List<Throwable> errorCauses = new ArrayList<Throwable>();

	/** The filter every object passes through before it is exported, or null (see {@link #export}). */
	public ExportableFilter getFilter() {
		return filter;
	}

	/** Sets the filter every object passes through before it is exported, or null for none. */
	public void setFilter(ExportableFilter filter) {
		this.filter = filter;
	}

	/** Exports an object (after the filter, which may replace or drop it). */
	public void export(Exportable exportable, ExportContext context) {
		if (filter != null)
			exportable = filter.filterExportable(exportable, this);
		if (exportable != null)
			dispatch(exportable, context);
	}

	/** Exports a member (after the filter, which may replace or drop it). */
	public void export(VisualMember member, ExportContext context) {
		Object obj = member;
		// Only a member that is Exportable goes through the filter; any other is exported as it
		// is.
		if (filter != null && obj instanceof Exportable)
			obj = filter.filterExportable((Exportable) obj, this);
		if (obj != null)
			dispatch(obj, context);
	}

	/**
	 * Subclasses must be tested before their superclasses (the GIF before the movie, VisualMember
	 * last). An object matching none of these is skipped without an error.
	 */
	private void dispatch(Object obj, ExportContext context) {
		try {
			if (obj instanceof VisualCanvas) {
				exportCanvas((VisualCanvas) obj, context);
			} else if (obj instanceof VisualNetcast) {
				exportNetcast((VisualNetcast) obj, context);
			} else if (obj instanceof VisualNetcastEpisode) {
				exportNetcastEpisode((VisualNetcastEpisode) obj, context);
			} else if (obj instanceof VisualShape) {
				exportShape((VisualShape) obj, context);
			} else if (obj instanceof VisualTextBox) {
				exportTextBox((VisualTextBox) obj, context);
			} else if (obj instanceof VisualScrollPaneTextBox) {
				exportScrollPaneTextBox((VisualScrollPaneTextBox) obj, context);
			} else if (obj instanceof VisualTable) {
				exportTable((VisualTable) obj, context);
			} else if (obj instanceof VisualAnimation) {
				exportAnimation((VisualAnimation) obj, context);
			} else if (obj instanceof VisualGIFAnimationMember) {
				exportGIFAnimationMember((VisualGIFAnimationMember) obj, context);
			} else if (obj instanceof VisualAnimationMember) {
				exportAnimationMember((VisualAnimationMember) obj, context);
			} else if (obj instanceof VisualSWFMember) {
				exportSWFMember((VisualSWFMember) obj, context);
			} else if (obj instanceof VisualWebBrowserMember) {
				exportWebBrowserMember((VisualWebBrowserMember) obj, context);
			} else if (obj instanceof VisualMember) {
				exportMember((VisualMember) obj, context);
			}
		} catch (UserCancelledException e) {
			throw e;
		} catch (Throwable t) {
			String name = obj instanceof VisualComponent ? ((VisualComponent) obj).getName() : null;
			// For example "Logo": file not found. An unnamed object shows its class's simple name,
			// and an exception without a message shows its toString.
			errors.add((name == null ? obj.getClass().getSimpleName() : "\"" + name + "\"") + ": "
					+ (t.getMessage() == null ? t.toString() : t.getMessage()));
			errorCauses.add(t);
		}
	}

	/** Exports a page with the members on it. */
	protected abstract void exportCanvas(VisualCanvas canvas, ExportContext context) throws Exception;

	/** Exports a member as a whole (as a picture, in most formats). */
	protected abstract void exportMember(VisualMember member, ExportContext context) throws Exception;

	/** Exports a shape; by default as any other member. */
	protected void exportShape(VisualShape shape, ExportContext context) throws Exception {
		exportMember(shape, context);
	}

	/** Exports a text box; by default as any other member. */
	protected void exportTextBox(VisualTextBox textBox, ExportContext context) throws Exception {
		exportMember(textBox, context);
	}

	/** Exports a scrolling text box; by default as any other member. */
	protected void exportScrollPaneTextBox(VisualScrollPaneTextBox pane, ExportContext context) throws Exception {
		exportMember(pane, context);
	}

	/** Exports a table; by default as any other member. */
	protected void exportTable(VisualTable table, ExportContext context) throws Exception {
		exportMember(table, context);
	}

	/** Exports an animation; by default as any other member (its current frame). */
	protected void exportAnimation(VisualAnimation animation, ExportContext context) throws Exception {
		exportMember(animation, context);
	}

	/** Exports a movie; by default as any other member. */
	protected void exportAnimationMember(VisualAnimationMember animation, ExportContext context) throws Exception {
		exportMember(animation, context);
	}

	/** Exports an animated GIF; by default as any other movie. */
	protected void exportGIFAnimationMember(VisualGIFAnimationMember gif, ExportContext context) throws Exception {
		exportAnimationMember(gif, context);
	}

	/** Exports a Flash object; by default as any other member. */
	protected void exportSWFMember(VisualSWFMember swf, ExportContext context) throws Exception {
		exportMember(swf, context);
	}

	/** Exports a web browser object; by default as any other member. */
	protected void exportWebBrowserMember(VisualWebBrowserMember browser, ExportContext context) throws Exception {
		exportMember(browser, context);
	}

	/** Exports a podcast with its episodes; by default each of its members in turn. */
	protected void exportNetcast(VisualNetcast netcast, ExportContext context) throws Exception {
		for (int i = 0; i < netcast.getChildCount(); i++) {
			// Each child goes through export, so the filter applies to it and one failing child
			// does not stop the others.
			if (netcast.getChildAt(i) instanceof VisualMember)
				export((VisualMember) netcast.getChildAt(i), context);
		}
	}

	/** Exports a podcast episode; by default as any other member. */
	protected void exportNetcastEpisode(VisualNetcastEpisode episode, ExportContext context) throws Exception {
		exportMember(episode, context);
	}

	/** The link a member's picture follows, or null when it has none that leads anywhere. */
	protected Hyperlink getLink(VisualMember member) {
		Hyperlink link = member.getLink();
		// A link of TYPE_NONE counts as no link.
		return link == null || link.getType() == Hyperlink.TYPE_NONE ? null : link;
	}

	/** The resource name of an animation's file: the prefix, its id and its file's suffix. */
	protected String nameExtensionAnimation(VisualAnimation animation, String prefix) throws IOException {
		// For example, prefix "anim", ID 7 and file "a.gif" give "anim7.gif".
		return prefix + animation.getID() + "." + MiscIO.getSuffix(animation.getFile());
	}

	/** The resource name of a movie's file: the prefix, its id and the suffix. */
	protected String nameExtensionAnimationMember(VisualAnimationMember animation, String prefix, String suffix) {
		return prefix + animation.getID() + "." + suffix;
	}

	/** Records a warning for the user, shown once however often it is added. */
	public void addWarning(LocalizedString warning) {
		warnings.add(warning);
	}

	public Collection<LocalizedString> getWarnings() {
		return warnings;
	}

	/** Hands the errors recorded so far to the writer, which reports them, and forgets them. */
	public void processErrors(AbstractExportWriter writer) {
		// Errors are paired by index. Both lists are cleared so a later call does not report them
		// twice.
		for (int i = 0; i < errors.size(); i++)
			writer.addNonFatalError(errors.get(i), errorCauses.get(i));
		errors.clear();
		errorCauses.clear();
	}

	/**
	 * The alternative text of a member's picture: the member's name, or else the picture's file
	 * name without folder and suffix.
	 */
	protected String computeAltText(VisualMember member, Object sourceName) {
		String name = member.getName();
		// A name of only spaces counts as none.
		if (name != null && name.trim().length() > 0)
			return name;
		if (sourceName == null)
			return "";
		String s = sourceName.toString();
		// With no slash, lastIndexOf gives -1 and the whole string is kept. "images/logo_over.png"
		// gives "logo_over".
		s = s.substring(s.lastIndexOf('/') + 1);
		return MiscIO.getFileNameWithoutSuffix(s);
	}

	/**
	 * Adds a texture (or any paint) as a picture resource. A texture read from a file of the
	 * wanted type is copied as it is; anything else is drawn at the size of its anchor rectangle.
	 * 
	 * @param suffix the picture type ("jpg" or "png")
	 * @param useFile true to copy the texture's file when it has one of that type
	 * @param unique true to get a name of its own; false to take the name as it is (so pages
	 *            sharing the texture share one file)
	 * @param requestedName the file name wanted, or null for "background." + suffix
	 * @return the resource name
	 */
	protected String addPaint(final Paint paint, final String suffix, boolean useFile, ResourceManager rm,
			boolean unique, String requestedName) {
		// The requested name's own suffix is replaced: "sky.jpeg" with suffix "png" becomes
		// "sky.png".
		String name = requestedName == null ? "background." + suffix
				: MiscIO.getFileNameWithoutSuffix(requestedName) + "." + suffix;
		ResourceWriter writer;
		File file = paint instanceof CachingTexturePaint ? ((CachingTexturePaint) paint).getFile() : null;
		// The file is copied only when it exists and its suffix matches, ignoring case. Otherwise
		// the paint is drawn.
		if (useFile && file != null && file.exists() && suffix.equalsIgnoreCase(MiscIO.getSuffix(file.getName()))) {
			writer = new FileResourceWriter(file);
		} else {
			// Drawing waits until the resource manager writes the resource.
			writer = new ResourceWriter() {
				public void outputResource(OutputStream out) throws IOException {
					BufferedImage image;
					if (paint instanceof CachingTexturePaint) {
						image = ((CachingTexturePaint) paint).getImage();
					} else {
						// A paint that is not a texture is drawn as a 16 by 16 tile at the origin.
						Rectangle2D r = paint instanceof IsTexturePaint ? ((IsTexturePaint) paint).getAnchorRect()
								: new Rectangle(0, 0, 16, 16);
						// Rounded up and at least 1 pixel, so an anchor 10.2 wide gives 11 pixels.
						image = new BufferedImage(Math.max(1, (int) Math.ceil(r.getWidth())),
								Math.max(1, (int) Math.ceil(r.getHeight())), BufferedImage.TYPE_INT_ARGB);
						Graphics2D g = image.createGraphics();
						// Moves the anchor's corner onto pixel 0,0, so the tile starts at the
						// picture's corner.
						g.translate(-r.getX(), -r.getY());
						g.setPaint(paint);
						g.fill(r);
						g.dispose();
					}
					writeImage(image, suffix, out);
				}
			};
		}
		return unique ? rm.addUniqueResource(name, writer) : rm.addResource(name, writer);
	}

	/**
	 * Adds pictures of a member as resources: of its default look, and of its rollover and pressed
	 * looks when asked. A picture covers the member's bounds; it is a JPEG when fully opaque, else
	 * a PNG.
	 * 
	 * @param scaledSize the size the pictures are drawn at, or null for the member's own size
	 */
	protected ExportedResourceNames writeResources(VisualMember member, Rectangle scaledSize, boolean rollover,
			boolean pressed, ResourceManager rm) throws IOException {
		String base = member.getName();
		// A missing or blank name gives "image".
		base = base == null || base.trim().length() == 0 ? "image" : MiscIO.getFileNameWithoutSuffix(base.trim());
		// Each run of other characters becomes one underscore: "My logo!" gives "My_logo_".
		base = base.replaceAll("[^A-Za-z0-9_\\-]+", "_");
		ExportedResourceNames names = new ExportedResourceNames();
		names.sourceName = addPicture(member, member, scaledSize, base, rm);
		// When a state's picture is not asked for, its name is the default picture's name.
		names.rolloverName = rollover ? addPicture(member, withLook(member, VisualMember.MouseState.ROLLOVER),
				scaledSize, base + "_over", rm) : names.sourceName;
		names.pressedName = pressed ? addPicture(member, withLook(member, VisualMember.MouseState.PRESSED),
				scaledSize, base + "_down", rm) : names.sourceName;
		return names;
	}

	/** A copy of the member drawn in the look of a mouse state. */
	private static VisualMember withLook(VisualMember member, VisualMember.MouseState state) {
		// The copy takes the state's look as its default look, so painting it shows that state and
		// the member itself is left as it was.
		VisualMember copy = member.cloneNode();
		copy.setLook(VisualMember.MouseState.DEFAULT, member.getLook(state));
		return copy;
	}

	private static String addPicture(VisualMember member, VisualMember painted, Rectangle scaledSize, String name,
			ResourceManager rm) throws IOException {
		// The original member's bounds are used for every state, so all of its pictures share one
		// size and framing.
		Rectangle2D b = member.getBounds();
		int w = Math.max(1, scaledSize == null ? (int) Math.ceil(b.getWidth()) : scaledSize.width);
		int h = Math.max(1, scaledSize == null ? (int) Math.ceil(b.getHeight()) : scaledSize.height);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHints(VisualComponent.qualityHints);
		// Maps the bounds onto the picture; 1e-9 guards against a zero width or height. Bounds
		// 50.5 wide give w = 51 and a scale of 51/50.5.
		g.scale(w / Math.max(1e-9, b.getWidth()), h / Math.max(1e-9, b.getHeight()));
		g.translate(-b.getX(), -b.getY());
		painted.paint(g, false);
		g.dispose();
		// Any pixel that is not fully opaque makes the picture a PNG, since a JPEG keeps no alpha.
		String suffix = isOpaque(image) ? "jpg" : "png";
		// Encoded now, so the picture shows the member as it is at this call; the writer only
		// copies the bytes later.
		final byte[] data = toBytes(image, suffix);
		return rm.addUniqueResource(name + "." + suffix, new ResourceWriter() {
			public void outputResource(OutputStream out) throws IOException {
				out.write(data);
			}
		});
	}

	private static boolean isOpaque(BufferedImage image) {
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				// ARGB: the top 8 bits are the alpha, 0 to 255.
				if ((image.getRGB(x, y) >>> 24) != 255)
					return false;
			}
		}
		return true;
	}

	private static byte[] toBytes(BufferedImage image, String suffix) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeImage(image, suffix, out);
		return out.toByteArray();
	}

	private static void writeImage(BufferedImage image, String suffix, OutputStream out) throws IOException {
		// Any suffix but "png" is written as a JPEG.
		if ("png".equalsIgnoreCase(suffix)) {
			ImageIO.write(image, "png", out);
		} else {
			ImageUtilities.writeJPEG(image, out);
		}
	}
}
