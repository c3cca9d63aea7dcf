package com.t4l.editor;

import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.math.UnitConversion;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.action.ResizeCanvasAction;
import com.t4l.visual.action.SetUnitsAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of the editors of the size of the pages: one size for all the pages of a document,
 * shown and typed in the units the pages are measured in.
 */
public abstract class CanvasDimensionsEditor extends Editor {
	/** The smallest and largest side of a page, in pixels. */
	private static final double MIN_SIZE = 20, MAX_SIZE = 4000;

	public CanvasDimensionsEditor(ApplicationFrame<?> frame) {
		super(frame);
	}

	public static double getMinSize() {
		return MIN_SIZE;
	}

	public static double getMaxSize() {
		return MAX_SIZE;
	}

	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof VisualCanvas;
	}

	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new Class<?>[] { ResizeCanvasAction.class, SetUnitsAction.class });
	}

	/** The selected page, else the page shown, or null. */
	public VisualCanvas getVisualCanvas() {
		VisualCanvas[] selected = getSelectionModel().getSelection(VisualCanvas.class);
		// A selected page comes before the page shown.
		if (selected.length > 0)
			return selected[0];
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		return vcp == null ? null : vcp.getCanvas();
	}

	/** Every page of the document. */
	public VisualCanvas[] getVisualCanvases() {
		// Every page in the document tree is listed, including pages held inside other pages,
		// parents before their children.
		List<VisualCanvas> list = new ArrayList<VisualCanvas>();
		DocumentEditor e = getDocumentEditor();
		if (e != null && e.getDocument() != null)
			collect(e.getDocument().getRoot(), list);
		return list.toArray(new VisualCanvas[list.size()]);
	}

	private static void collect(DocumentNode n, List<VisualCanvas> list) {
		if (n instanceof VisualCanvas)
			list.add((VisualCanvas) n);
		for (DocumentNode child : n.getChildArray())
			collect(child, list);
	}

	/** The size of the page, in its units. */
	public MeasuredDimension2D getDimensions() {
		VisualCanvas c = getVisualCanvas();
		if (c == null)
			return new MeasuredDimension2D(0, 0, UnitConversion.Unit.PIXELS);
		MeasuredDimension2D d = c.getDimension2D();
		// The size is always converted at 72 pixels an inch, whatever dpi setDimensions is given.
		// For example, 720 pixels in inches reads 10.
		d.setUnits(c.getUnits(), 72);
		return d;
	}

	/**
	 * Resizes every page, as one undoable action.
	 * 
	 * @param type what the members do
	 * @param anchor the point of a page that stays in place (see {@link ResizeCanvasAction})
	 * @param dpi the pixels in an inch, for sizes in inches or centimetres
	 */
	public void setDimensions(MeasuredDimension2D size, ResizeCanvasAction.Type type, int anchor, int dpi, Object eventKey) {
		VisualCanvas[] canvases = getVisualCanvases();
		ActionManager am = appFrame.getActionManager();
		if (am == null || canvases.length == 0)
			return;
		// A copy, so converting to pixels leaves the caller's size as it was.
		MeasuredDimension2D px = new MeasuredDimension2D(size.getWidth(), size.getHeight(), size.getUnits());
		px.setUnits(UnitConversion.Unit.PIXELS, dpi);
		// The size is clamped and then rounded. At 300 dpi, 10 inches gives 3000 px, and 20 inches
		// gives 6000 px, clamped to 4000. At 72 dpi, 0.05 inch gives 3.6 px, raised to 20.
		int w = (int) Math.round(Math.min(Math.max(px.getWidth(), MIN_SIZE), MAX_SIZE));
		int h = (int) Math.round(Math.min(Math.max(px.getHeight(), MIN_SIZE), MAX_SIZE));
		try {
			// Every page is resized, not only the selected one, so all pages keep one size.
			ResizeCanvasAction a = new ResizeCanvasAction(am.newActionContext(), canvases, w, h, type, anchor, eventKey);
			a.setSelectionAfterAction(getSelection());
			am.perform(a);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	/**
	 * Measures the pages in other units, as one undoable action.
	 * 
	 * @param allPages true for every page, false for the selected one
	 * @param refresh true to show the sizes in the new units at once
	 */
	public void setUnits(UnitConversion.Unit units, int dpi, boolean allPages, boolean refresh) {
		VisualCanvas c = getVisualCanvas();
		// With allPages false and no page, the array is empty and nothing happens.
		VisualCanvas[] canvases = allPages ? getVisualCanvases() : c == null ? new VisualCanvas[0] : new VisualCanvas[] { c };
		ActionManager am = appFrame.getActionManager();
		if (am == null || canvases.length == 0)
			return;
		try {
			SetUnitsAction a = new SetUnitsAction(am.newActionContext(), canvases, units);
			a.setSelectionAfterAction(getSelection());
			am.perform(a);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
		// The refresh still runs after a LockedException. It is skipped only when the method
		// returned early.
		if (refresh)
			refreshLater();
	}
}
