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
import com.t4l.visual.action.SetValueAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;

/**
 * The base of the editors of the grid drawn over the pages: whether it shows, its spacing and the
 * units the spacing is given in, its colour, and whether members snap to it. The grid is the
 * same on every page of the document; the settings are values of the pages ("grid-visible",
 * "grid-size" in pixels, "grid-units", "grid-color"), changed as undoable actions.
 */
public abstract class CanvasGridEditor extends Editor {
	static final String VISIBLE_KEY = "grid-visible", SIZE_KEY = "grid-size", UNITS_KEY = "grid-units", COLOR_KEY = "grid-color";
	/** The spacing of a grid not set otherwise, in pixels. */
	private static final double DEFAULT_SPACING = 20;
	private static final Color DEFAULT_COLOR = new Color(128, 128, 128);

	public CanvasGridEditor(ApplicationFrame<?> frame) {
		super(frame);
	}

	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof VisualCanvas;
	}

	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new String[] { VISIBLE_KEY, SIZE_KEY, UNITS_KEY, COLOR_KEY });
	}

	/** The page shown, else the first selected, or null. */
	private VisualCanvas getCanvas() {
		// The page shown comes before the selection, the opposite of CanvasDimensionsEditor.
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null && vcp.getCanvas() != null)
			return vcp.getCanvas();
		VisualCanvas[] c = getSelectionModel().getSelection(VisualCanvas.class);
		return c.length == 0 ? null : c[0];
	}

	private VisualCanvas[] getCanvases() {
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

	private void setValue(String key, Object value, Object eventKey) {
		VisualCanvas[] canvases = getCanvases();
		ActionManager am = appFrame.getActionManager();
		boolean changes = false;
		// ObjectUtils.equals treats two nulls as equal, so clearing a value that no page holds
		// counts as no change.
		for (VisualCanvas c : canvases)
			changes |= !ObjectUtils.equals(value, c.getValue(key));
		// a setting that changes nothing is no step to undo
		if (am == null || !changes)
			return;
		try {
			// When any page differs, every page gets the value, including those that already hold
			// it.
			SetValueAction a = new SetValueAction(am.newActionContext(), canvases, key, value, eventKey);
			a.setSelectionAfterAction(getSelection());
			am.perform(a);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	public boolean isGridVisible() {
		VisualCanvas c = getCanvas();
		return c != null && c.isGridVisible();
	}

	public void setGridVisible(boolean b) {
		// A hidden grid is stored as the value removed (null), not as false.
		setValue(VISIBLE_KEY, b ? Boolean.TRUE : null, null);
	}

	public Color getGridColor() {
		VisualCanvas c = getCanvas();
		Object o = c == null ? null : c.getValue(COLOR_KEY);
		// Any value that is not a Color reads as mid grey.
		return o instanceof Color ? (Color) o : DEFAULT_COLOR;
	}

	public void setGridColor(Color color, Object eventKey) {
		setValue(COLOR_KEY, color, eventKey);
	}

	/** The units the spacing is shown in. */
	private UnitConversion.Unit getGridUnits() {
		VisualCanvas c = getCanvas();
		Object o = c == null ? null : c.getValue(UNITS_KEY);
		return o instanceof UnitConversion.Unit ? (UnitConversion.Unit) o : UnitConversion.Unit.PIXELS;
	}

	public void setGridUnits(UnitConversion.Unit units) {
		setValue(UNITS_KEY, units, null);
	}

	/** The spacing of the grid, in its units (a percentage is of the page's width). */
	public MeasuredDimension2D getGridSize() {
		VisualCanvas c = getCanvas();
		Object o = c == null ? null : c.getValue(SIZE_KEY);
		// The spacing is stored in pixels, 20 when unset.
		double px = o instanceof Number ? ((Number) o).doubleValue() : DEFAULT_SPACING;
		UnitConversion.Unit units = getGridUnits();
		// A percentage is of the page's width: 20 px on an 800 px wide page is 2.5. A zero width
		// gives 0 instead of dividing by zero. Other units are converted at 72 pixels an inch, so
		// 36 px is 0.5 inch.
		double v = units == UnitConversion.Unit.PERCENTAGE ? (c == null || c.getWidth() == 0 ? 0 : 100 * px / c.getWidth())
				: UnitConversion.convert(px, UnitConversion.Unit.PIXELS, units, 72);
		// One spacing for both directions.
		return new MeasuredDimension2D(v, v, units);
	}

	/** Sets the spacing of the grid, given in any units; it is kept in pixels. */
	public void setGridSize(MeasuredDimension2D size, Object eventKey) {
		VisualCanvas c = getCanvas();
		// Only the width is used. On an 800 px wide page, 5% is 40 px. With no page, a percentage
		// gives 0 and is ignored.
		double px = size.getUnits() == UnitConversion.Unit.PERCENTAGE ? (c == null ? 0 : size.getWidth() * c.getWidth() / 100)
				: UnitConversion.convert(size.getWidth(), size.getUnits(), UnitConversion.Unit.PIXELS, 72);
		// Zero or negative spacing is ignored.
		if (px > 0)
			setValue(SIZE_KEY, Double.valueOf(px), eventKey);
	}

	/** Whether dragged members snap to the grid of the page shown. */
	public boolean isAutoalignOn() {
		VisualCanvas c = getCanvas();
		// This reads the page shown only.
		return c != null && c.getGuides().isGridSnapOn();
	}

	/** Makes dragged members snap to the grid, or not, on every page. */
	public void setAutoAlign(boolean b) {
		// Snapping is set directly on each page's guides, not as an action. It cannot be undone
		// and does not refresh editors through an update model.
		for (VisualCanvas c : getCanvases())
			c.getGuides().setGridSnapOn(b);
	}
}
