package com.t4l.importFiles;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.MiscIO;
import com.t4l.swing.TaskDescription;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

/**
 * Turns pages, frames and pictures taken from other documents into canvases of a window's
 * document. Parsed nodes pass through {@link #filterParsedNode(DocumentNode)} first; while text is
 * being converted, text objects become pictures of themselves.
 */
public abstract class PageImporter {
	protected final ApplicationFrame<?> appFrame;
	/**
	 * True by default.
	 */
	private boolean convertingText = true;

	public PageImporter(ApplicationFrame<?> frame) {
		this.appFrame = frame;
	}

	/** Adds the pages to the window's document. */
	public abstract void importPages(List<DocumentPage> pages, TaskDescription td);

	/** The files pages can be imported from. */
	public abstract ImportFilter getImportFilter();

	/** The string key of the import dialog's title. */
	public abstract String getImportDialogTitle();

	/** Whether imported text objects are turned into pictures (the default). */
	public void setConvertingText(boolean b) {
		convertingText = b;
	}

	/** Whether an imported page becomes one object on a new canvas, rather than a canvas itself. */
	protected boolean isCanvasConvertedToSticker() {
		return false;
	}

	/** Whether the canvas made for an imported object keeps its fill. */
	protected boolean isCanvasBackgroundFilled() {
		return true;
	}

	/** The margin left around an imported object on its new canvas. */
	protected int getCanvasFittingInset() {
		return 0;
	}

	/** A blank canvas for an imported object: white, the object's size plus the margins. */
	protected VisualCanvas createEmptyCanvasForMember(VisualMember m) {
		// Rounded up so fractional bounds are never cut off. For example, a width of 10.2 with an
		// inset of 5 gives 21.
		Rectangle2D b = m.getBounds();
		int inset = getCanvasFittingInset();
		return new VisualCanvas(Color.white, (int) Math.ceil(b.getWidth()) + 2 * inset,
				(int) Math.ceil(b.getHeight()) + 2 * inset);
	}

	/**
	 * Prepares a parsed node and everything below it for importing; text objects become pictures
	 * while text is being converted. Subclasses add their own changes and call this.
	 */
	protected void filterParsedNode(DocumentNode n) {
		// Only a node with a parent can be replaced in place. A replaced node's children are not
		// visited.
		if (convertingText && n instanceof HasText && n instanceof VisualMember && n.getParent() != null) {
			DocumentNode parent = n.getParent();
			// The index is taken before removal so the picture keeps the text's place in the
			// stacking order.
			int index = parent.getIndex(n);
			VisualImage picture = toPicture((VisualMember) n);
			parent.remove(n);
			parent.add(picture, index);
			return;
		}
		for (DocumentNode child : n.getChildArray())
			filterParsedNode(child);
	}

	private static VisualImage toPicture(VisualMember m) {
		// getBounds() rounds outward to whole pixels, so the picture covers the whole object.
		Rectangle r = m.getBounds().getBounds();
		// At least 1x1, since BufferedImage rejects a zero size.
		BufferedImage bi = new BufferedImage(Math.max(1, r.width), Math.max(1, r.height), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHints(VisualComponent.qualityHints);
		// Moves the object's corner to the image origin; the bounds set below put the picture back
		// where the text was.
		g.translate(-r.x, -r.y);
		m.paint(g, false);
		g.dispose();
		VisualImage image = new VisualImage(bi);
		image.setUntransformedBounds(r);
		image.setName(m.getName());
		return image;
	}

	/**
	 * A canvas made from an imported node: a page stays a page (or becomes one object on a new
	 * canvas, see {@link #isCanvasConvertedToSticker()}); a document gives its first page; any
	 * other object is put on a canvas of its own.
	 * 
	 * @param file the file the node was read from, or null
	 * @param cache true to cache the canvas (free its memory until shown)
	 * @param name the canvas's name, or null for the file's or the node's
	 */
	public VisualCanvas createCanvasFromImport(File file, boolean cache, TaskDescription taskDescription, String name,
			DocumentNode v) {
		if (name == null)
			name = file != null ? MiscIO.getFileNameWithoutSuffix(file.getName()) : v.getName();
		// Filtering runs before the first page is picked, so the whole document is filtered.
		filterParsedNode(v);
		if (v instanceof VisualCanvasGroup) {
			VisualCanvas first = ((VisualCanvasGroup) v).getFirstCanvas();
			if (first == null)
				throw new IllegalArgumentException("the document has no pages");
			v = first;
		}
		// Detached from its old parent, such as the document, before going onto a canvas.
		if (v.getParent() != null)
			v.getParent().remove(v);
		VisualCanvas canvas;
		if (v instanceof VisualCanvas) {
			canvas = (VisualCanvas) v;
			if (isCanvasConvertedToSticker())
				canvas = getNewCanvasForMember(canvas.convertToVisualMember(true), name, false);
		} else if (v instanceof VisualMember) {
			canvas = getNewCanvasForMember((VisualMember) v, name, false);
		} else {
			throw new IllegalArgumentException("cannot import " + v);
		}
		// Cancellation is only checked once the canvas is built.
		if (taskDescription != null)
			taskDescription.checkCancellation();
		if (name != null)
			canvas.setName(name);
		if (cache)
			canvas.cache();
		return canvas;
	}

	/**
	 * A new canvas holding the object, centred, and scaled down to fit inside the canvas's margins
	 * if it is larger.
	 */
	public VisualCanvas getNewCanvasForMember(VisualMember m, String name, boolean cache) {
		VisualCanvas canvas = createEmptyCanvasForMember(m);
		if (!isCanvasBackgroundFilled())
			canvas.setFillActive(false);
		int inset = getCanvasFittingInset();
		// At least 1, so an inset larger than the canvas still gives a positive scale.
		double room = Math.max(1, canvas.getWidth() - 2 * inset), roomHeight = Math.max(1, canvas.getHeight() - 2 * inset);
		Rectangle2D b = m.getBounds();
		// Capped at 1, so the object is never enlarged. For example, 400x300 into 200x200 of room
		// gives min(0.5, 0.67) = 0.5, so 200x150.
		double scale = Math.min(1, Math.min(room / b.getWidth(), roomHeight / b.getHeight()));
		double w = b.getWidth() * scale, h = b.getHeight() * scale;
		m.setBounds(new Rectangle2D.Double((canvas.getWidth() - w) / 2, (canvas.getHeight() - h) / 2, w, h));
		canvas.add(m, false);
		if (name != null)
			canvas.setName(name);
		if (cache)
			canvas.cache();
		return canvas;
	}
}
