package com.t4l.editor.gui;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.action.LockedException;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.swing.ColorWell;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The colour of the selected objects' fill (for text, the text's colour): a colour well, and
 * where offered a second well for a vertical gradient, a checkbox turning the fill on and off,
 * and a button filling with a picture from a file.
 */
public class BasicFillableEditor extends Editor {
	protected final LocalizedLabel label = new LocalizedLabel();
	private final boolean gradient;
	private final ColorWell[] wells = { new ColorWell(Color.white), new ColorWell(Color.black) };
	private final LocalizedCheckBox checkbox = new LocalizedCheckBox("BasicFillableEditor.checkbox");
	private final LocalizedButton fileButton = new LocalizedButton("FILL_CHOOSE_FILE_BUTTON");
	private final JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
	/**
	 * A count rather than a flag, so nested updates stay guarded; while it is above zero the
	 * listener ignores the events the controls fire as they are set.
	 */
	private int adjusting = 0;

	/** @param gradient whether a second well makes the fill a vertical gradient between the two colours */
	public BasicFillableEditor(ApplicationFrame<?> frame, boolean gradient) {
		super(frame);
		this.gradient = gradient;
		label.setText(getFillLabelText());
		controls.setOpaque(false);
		// With the fill required there is no checkbox, so the fill cannot be turned off from here.
		if (!isFillRequired())
			controls.add(checkbox);
		// The first well exists only for gradients, and updateComponents also hides it unless the
		// fill shown is already a gradient.
		if (gradient)
			controls.add(wells[0]);
		controls.add(wells[1]);
		if (showFileFills())
			controls.add(fileButton);
		fileButton.setToolTipText("FILL_CHOOSE_FILE_BUTTON_TIP");
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjusting > 0)
					return;
				// A well keeps a gradient only while the first well shows, that is while the
				// lead's fill is a gradient; otherwise the second well's colour becomes a solid
				// fill.
				if (e.getSource() == checkbox)
					setFillActive(checkbox.isSelected());
				else if (e.getSource() == fileButton)
					chooseTexturePaintFile();
				else
					setFill(BasicFillableEditor.this.gradient && wells[0].isVisible() ? gradient() : wells[1].getColor(), eventKey);
			}
		};
		checkbox.addActionListener(l);
		fileButton.addActionListener(l);
		for (ColorWell w : wells) {
			w.setToolTipText(Strings.Get("fillEditorColorWellToolTip"));
			w.addActionListener(l);
			installEventKeyListeners(w);
		}
	}

	/** The text of the label. */
	public String getFillLabelText() {
		return Strings.Get("BasicFillableEditor.label");
	}

	/** Whether the fill always shows (no checkbox turns it off). */
	public boolean isFillRequired() {
		return false;
	}

	/** Whether a picture from a file is offered as a fill. */
	public boolean showFileFills() {
		return false;
	}

	/** The wells: the gradient's first colour, and the fill's colour (a gradient's last). */
	public ColorWell[] getColorWell() {
		return wells;
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] { { label, controls } };
	}

	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new Class[] { SetFillAction.class });
	}

	/** Objects with a fill (a scroll pane's by its text). */
	public boolean acceptsObject(DocumentNode obj) {
		// A scroll pane is judged by its first child, its text; one with no child must be Fillable
		// itself.
		if (obj instanceof VisualScrollPane && obj.getChildCount() > 0)
			obj = obj.getChildAt(0);
		return obj instanceof Fillable;
	}

	/** The selected objects this editor fills. */
	public DocumentNode[] getFillableSelection() {
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		for (DocumentNode n : getSelection()) {
			if (acceptsObject(n))
				list.add(n);
		}
		return list.toArray(new DocumentNode[list.size()]);
	}

	/** The objects filled: those of {@link #getFillableSelection()} that take a fill, a scroll pane's text in its place. */
	public Object[] getFillables() {
		List<Object> list = new ArrayList<Object>();
		for (DocumentNode n : getFillableSelection()) {
			// The scroll pane is swapped for its text only here; perform still hands the action
			// the scroll pane itself.
			if (n instanceof VisualScrollPane && n.getChildCount() > 0)
				n = n.getChildAt(0);
			if (n instanceof Fillable)
				list.add(n);
		}
		return list.toArray();
	}

	/** The first object filled, or null. */
	public Fillable getLeadFillable() {
		Object[] f = getFillables();
		return f.length == 0 ? null : (Fillable) f[0];
	}

	public void updateComponents() {
		Fillable lead = getLeadFillable();
		Paint p = lead == null ? null : lead.getFill();
		Color[] c = BasicGradientFillableEditor.getColors(p);
		adjusting++;
		try {
			// An object without an optional fill counts as filled; with nothing selected the box
			// is cleared.
			checkbox.setSelected(lead instanceof HasOptionalFill ? ((HasOptionalFill) lead).isFillActive() : lead != null);
			wells[0].setColor(c[0]);
			// A picture has no colours, so getColors gives white and black and the wells show
			// those.
			wells[1].setColor(c[c.length - 1]);
			wells[0].setVisible(gradient && BasicGradientFillableEditor.getFillType(p) != BasicGradientFillableEditor.SOLID);
		} finally {
			adjusting--;
		}
	}

	public void updateEditorLocale(Locale locale) {
		super.updateEditorLocale(locale);
		label.setText(getFillLabelText());
		Localization.update(controls, locale);
	}

	/** Brings the controls to a new locale. */
	public void updateLocale(Locale locale) {
		updateEditorLocale(locale);
	}

	private Paint gradient() {
		Fillable lead = getLeadFillable();
		// The gradient always runs top to bottom over the lead's untransformed bounds; a lead that
		// is not a member gets a 100 by 100 box at the origin.
		Rectangle2D r = lead instanceof VisualMember ? ((VisualMember) lead).getUntransformedBounds() : new Rectangle2D.Double(0, 0, 100, 100);
		return new GradientPaintExt(new Point2D.Double(r.getX(), r.getY()), new Point2D.Double(r.getX(), r.getMaxY()),
				new Color[] { wells[0].getColor(), wells[1].getColor() }, new float[] { 1 }, false, null);
	}

	/** Asks for a picture file and fills the objects with the picture repeated at its size; false if none was set. */
	public boolean chooseTexturePaintFile() {
		File file = MiscFileDialog.openFileDialog(null, appFrame, new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return ImageUtilities.accepts(new File(dir, name));
			}
		}, Strings.Get("FillableEditor.chooseFileTitle"));
		BufferedImage bi = file == null ? null : ImageUtilities.createBufferedImage(file);
		// Null after a cancelled dialog or an unreadable file; nothing is changed then.
		if (bi == null)
			return false;
		// Anchored at the origin at the picture's own size, so the picture repeats across the
		// object.
		return setFill(new CachingTexturePaint(bi, new Rectangle(0, 0, bi.getWidth(), bi.getHeight())), eventKey) != null;
	}

	/**
	 * Fills the objects with the paint, turning their fill on, in one undoable action.
	 * 
	 * @return the action performed, or null
	 */
	public SetFillAction setFill(Paint paint, Object eventKey) {
		return perform(paint, true, eventKey);
	}

	/** Shows or hides the fill of the objects; false if nothing changed. */
	public boolean setFillActive(boolean active) {
		// Hiding a required fill is refused before any action is made.
		if (!active && isFillRequired())
			return false;
		Fillable lead = getLeadFillable();
		Paint p = lead == null ? null : lead.getFill();
		// Showing or hiding keeps the current paint; an object with none gets the second well's
		// colour.
		return perform(p == null ? wells[1].getColor() : p, active, null) != null;
	}

	private SetFillAction perform(Paint paint, boolean active, Object eventKey) {
		DocumentEditor docEditor = getDocumentEditor();
		DocumentNode[] nodes = getFillableSelection();
		// With no document or nothing fillable selected there is no action, and null is returned.
		if (docEditor == null || nodes.length == 0)
			return null;
		try {
			// The nodes are the selection, so a scroll pane, not its text, is given to the action.
			SetFillAction action = new SetFillAction(docEditor.getActionManager().newActionContext(), nodes, paint, active, eventKey);
			action.setSelectionAfterAction(getSelection());
			docEditor.getActionManager().perform(action);
			return action;
		} catch (LockedException e) {
			// A locked object stops the whole change; the error is logged and null returned.
			ErrorManager.println(e);
			return null;
		}
	}
}
