package com.t4l.editor.gui;

import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.CanvasDimensionsEditor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedSpinner;
import com.t4l.math.UnitConversion;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.action.ResizeCanvasAction;

import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A dialog resizing every page of the document: the new width and height in pixels, kept in the
 * pages' proportions when asked, and the members either stretched with the pages or kept at their
 * size around the center.
 */
public class BasicCanvasDimensionEditor extends CanvasDimensionsEditor {
	private final LocalizedLabel widthLabel = new LocalizedLabel("BasicCanvasDimensionEditor.widthLabel");
	private final LocalizedLabel heightLabel = new LocalizedLabel("BasicCanvasDimensionEditor.heightLabel");
	final LocalizedSpinner widthSpinner = spinner("BasicCanvasDimensionEditor.widthTip");
	final LocalizedSpinner heightSpinner = spinner("BasicCanvasDimensionEditor.heightTip");
	final LocalizedCheckBox proportionsCheckbox = new LocalizedCheckBox("BasicCanvasDimensionEditor.keepProportions");
	final LocalizedCheckBox scaleCheckbox = new LocalizedCheckBox("BasicCanvasDimensionEditor.scaleContents");
	/**
	 * Above zero while one spinner is set from the other or from the page, so those sets are not
	 * taken as user edits.
	 */
	private int adjusting = 0;

	private static LocalizedSpinner spinner(String tipKey) {
		// Each spinner starts at the minimum size and steps by 1 between the minimum and maximum
		// sizes.
		return new LocalizedSpinner(new SpinnerNumberModel((int) getMinSize(), (int) getMinSize(), (int) getMaxSize(), 1), tipKey);
	}

	public BasicCanvasDimensionEditor(ApplicationFrame<?> frame) {
		super(frame);
		proportionsCheckbox.setSelected(true);
		scaleCheckbox.setSelected(true);
		ChangeListener l = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Only kept proportions link the spinners. The counter stops the spinner set here
				// from setting this one back in turn.
				if (adjusting > 0 || !proportionsCheckbox.isSelected())
					return;
				VisualCanvas c = getVisualCanvas();
				// A page with no width or height has no proportions, and dividing by its size
				// would fail.
				if (c == null || c.getWidth() <= 0 || c.getHeight() <= 0)
					return;
				adjusting++;
				try {
					// For an 800x600 page, a width of 1000 gives a height of 1000 * 600 / 800 =
					// 750, clamped to the size range and rounded.
					if (e.getSource() == widthSpinner)
						heightSpinner.setValue(bound(getValue(widthSpinner) * c.getHeight() / (double) c.getWidth()));
					else
						widthSpinner.setValue(bound(getValue(heightSpinner) * c.getWidth() / (double) c.getHeight()));
				} finally {
					adjusting--;
				}
			}
		};
		widthSpinner.addChangeListener(l);
		heightSpinner.addChangeListener(l);
	}

	private static Integer bound(double v) {
		// The value is clamped to the size range first and rounded after, so the result is always
		// a whole size within the range.
		return Integer.valueOf((int) Math.round(Math.min(Math.max(v, getMinSize()), getMaxSize())));
	}

	private static int getValue(LocalizedSpinner s) {
		return ((Number) s.getValue()).intValue();
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] { { widthLabel, widthSpinner }, { heightLabel, heightSpinner }, { null, proportionsCheckbox },
				{ null, scaleCheckbox } };
	}

	/** Shows the size of the page in the spinners. */
	public void updateComponents() {
		VisualCanvas c = getVisualCanvas();
		if (c == null)
			return;
		adjusting++;
		try {
			// The page's size is clamped, so a page outside the range shows the nearest allowed
			// size.
			widthSpinner.setValue(bound(c.getWidth()));
			heightSpinner.setValue(bound(c.getHeight()));
		} finally {
			adjusting--;
		}
	}

	/** Resizes every page to the size in the spinners, as one undoable action. */
	void apply() {
		// The width and height are in pixels. SCALE stretches the members with the pages; MOVE
		// keeps their size.
		setDimensions(new MeasuredDimension2D(getValue(widthSpinner), getValue(heightSpinner), UnitConversion.Unit.PIXELS),
				scaleCheckbox.isSelected() ? ResizeCanvasAction.Type.SCALE : ResizeCanvasAction.Type.MOVE, 4, 72, null);
	}

	/** Asks for the new size of the pages and, unless cancelled, resizes them. */
	public void showDialog() {
		// The spinners start at the current page size.
		updateComponents();
		JPanel panel = new JPanel(new GridBagLayout());
		addToInspector(new InspectorGridBagLayout(panel));
		int choice = JOptionPane.showConfirmDialog(appFrame, panel, Strings.Get("BasicCanvasDimensionEditor.title"), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);
		if (choice == JOptionPane.OK_OPTION) {
			try {
				// Text typed but not yet committed only counts once committed; without this, OK
				// would use the value from before the typing.
				widthSpinner.commitEdit();
				heightSpinner.commitEdit();
			} catch (java.text.ParseException e) {
				// a value typed wrong: the spinner keeps its last good one
			}
			apply();
		}
	}
}
