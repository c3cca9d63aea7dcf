package com.t4l.export.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;
import com.t4l.export.AbstractExporter;
import com.t4l.i18n.LocalizedString;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.swing.TaskDescription;
import com.t4l.transition.DefaultTransitions;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * Draws canvases on the pages of a PDF as vector graphics: the master page's background and its
 * members when the canvas uses the master page, the canvas's fill and members, then the master
 * page's foreground members. Each member passes through the filter, so a filter can leave members
 * out. A PDF has no page transitions: settings that have one get a warning.
 */
public class PDFExporter extends AbstractExporter {
	private final VisualCanvasSlideShowSettings settings;

	/** @param settings the document's slide show settings, or null */
	public PDFExporter(VisualCanvasSlideShowSettings settings) {
		this.settings = settings;
	}

	/** The PDF being written and the page being drawn. */
	public static class PDFExportContext extends AbstractExporter.ExportContext {
		final Document document;
		final int firstPageNumber;
		final TaskDescription taskDescription;
		final VisualCanvas background, foreground;
		final VisualCanvas[] canvases;
		/** Where the current page is drawn; the writer sets it after starting each page. */
		public PdfContentByte canvas;
		/** The canvas being exported, or null between pages. */
		public VisualCanvas current;
		Graphics2D graphics;

		/**
		 * @param firstPageNumber the number of the PDF page the first of the canvases goes on
		 * @param canvases all canvases the PDF holds, in page order
		 */
		public PDFExportContext(Document document, PdfWriter writer, int firstPageNumber,
				TaskDescription taskDescription, VisualCanvas background, VisualCanvas foreground,
				VisualCanvas[] canvases) {
			this.document = document;
			this.firstPageNumber = firstPageNumber;
			this.taskDescription = taskDescription;
			this.background = background;
			this.foreground = foreground;
			this.canvases = canvases;
		}

		/** The PDF page number of a canvas, or -1 if the PDF does not hold it. */
		int getPageNumber(VisualCanvas c) {
			for (int i = 0; i < canvases.length; i++) {
				// Compared by identity, so an equal but different canvas gets -1.
				if (canvases[i] == c)
					return firstPageNumber + i;
			}
			return -1;
		}
	}

	@Override
	protected void exportCanvas(VisualCanvas c, ExportContext context) throws Exception {
		PDFExportContext pc = (PDFExportContext) context;
		pc.current = c;
		// The first page has no transition to lose, so only the pages after it add the warning.
		if (settings != null && pc.getPageNumber(c) > pc.firstPageNumber
				&& !DefaultTransitions.NoTransition.equals(settings.getTransitionName()))
			addWarning(new LocalizedString.Basic("HTMLExportSlideshow.Warning.PageTransitions"));
		if (pc.taskDescription != null)
			pc.taskDescription.setNote(c.getName() + " (" + pc.getPageNumber(c) + "/" + pc.canvases.length + ")");
		com.lowagie.text.Rectangle page = pc.document.getPageSize();
		// The graphics cover the whole page, sized in PDF points.
		Graphics2D g = pc.canvas.createGraphics(page.getWidth(), page.getHeight());
		pc.graphics = g;
		// Read before drawing so that a canvas that was cached is cached again once its page is
		// done.
		boolean wasCached = c.isCached();
		try {
			// Canvas units are at the canvas's resolution and PDF points are 72 to the inch, so a
			// resolution of 144 gives a scale of 0.5 and a 1440-unit-wide canvas draws 720 points
			// wide.
			double scale = 72.0 / c.getResolution();
			g.scale(scale, scale);
			boolean master = c.isMasterPageActive();
			// Both fills go down before any members, so the canvas's fill covers the master page's
			// fills but never the master page's members.
			if (master && pc.background != null)
				paintFills(g, pc.background);
			paintFills(g, c);
			if (master && pc.background != null)
				exportMembers(pc.background, pc);
			exportMembers(c, pc);
			if (master && pc.foreground != null)
				exportMembers(pc.foreground, pc);
		} finally {
			// Cleared even when drawing fails, so a member exported outside a page throws instead
			// of drawing on a disposed graphics.
			pc.graphics = null;
			g.dispose();
		}
		if (wasCached)
			c.cache();
	}

	private static void paintFills(Graphics2D g, VisualCanvas c) {
		Rectangle2D r = c.getBounds();
		if (c.isBackgroundFillActive() && c.getBackgroundFill() != null) {
			g.setPaint(c.getBackgroundFill());
			g.fill(r);
		}
		if (c.isFillActive() && c.getFill() != null) {
			g.setPaint(c.getFill());
			g.fill(r);
		}
	}

	private void exportMembers(VisualCanvas c, PDFExportContext pc) {
		for (VisualMember m : c.getMembers()) {
			// Checked before each member, so a cancel takes effect within one member's drawing.
			if (pc.taskDescription != null)
				pc.taskDescription.checkCancellation();
			export(m, pc);
		}
	}

	/** Draws the member on the current page. */
	@Override
	protected void exportMember(VisualMember member, ExportContext context) {
		Graphics2D g = ((PDFExportContext) context).graphics;
		// Only set while exportCanvas draws a page.
		if (g == null)
			throw new IllegalStateException("no page is being drawn");
		member.paint(g, false);
	}
}
