package com.t4l.editor.gui;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.Tech4Learning;
import com.t4l.action.LockedException;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.swing.ColorWell;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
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
 * The fill of the selected objects: a colour, a horizontal or vertical gradient between two
 * colours, or a picture from a file; whether it shows; and, where allowed, its opacity. While a
 * shape is drawn the fill chosen is kept for the shapes drawn next.
 */
public class BasicGradientFillableEditor extends Editor {
	/** The kinds of fill {@link #setFillType(int, Object)} gives. */
	static final int SOLID = 0, HORIZONTAL = 6, VERTICAL = 7;
	/**
	 * Opacity choices in percent, in the order of the opacity list, so an index in the list is an
	 * index here.
	 */
	private static final int[] OPACITIES = { 100, 75, 50, 25 };

	private final boolean allowOpacity, allowGradients;
	/** Above zero while the controls are set from the selection, so their listeners change nothing. */
	protected int adjustingControls = 0;
	protected LocalizedLabel colorLabel, horizontalGradientLabel, verticalGradientLabel, patternLabel;
	protected final JComponent fillLabel = new LocalizedLabel("BasicGradientFillableEditor.fillLabel");
	protected final JComponent comboBox1;
	protected final JComponent fillCheckbox = new LocalizedCheckBox("BasicGradientFillableEditor.fillCheckbox");
	protected final JComponent comboBox2 = new LocalizedComboBox<String>("BasicGradientFillableEditor.opacityTip");
	protected final JComponent colorWellLabel = new LocalizedLabel("BasicGradientFillableEditor.colorLabel");
	protected final ColorWell colorWell1 = new ColorWell(Color.white), colorWell2 = new ColorWell(Color.black);
	protected final JComponent colorWellPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
	protected final JComponent editButton = new LocalizedButton("BasicGradientFillableEditor.swap");
	protected final JComponent previewLabel = new LocalizedLabel("BasicGradientFillableEditor.pictureLabel");
	/**
	 * Only a picture fill is drawn in the preview; any other fill leaves it empty but for the
	 * border.
	 */
	protected final JComponent previewPanel = new JComponent() {
		private static final long serialVersionUID = 1L;

		protected void paintComponent(Graphics g) {
			Paint p = getPaint();
			if (p instanceof IsTexturePaint) {
				g.setClip(0, 0, getWidth(), getHeight());
				((Graphics2D) g).setPaint(p);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			g.setColor(Color.gray);
			// Width and height less one keep the right and bottom edges inside the component.
			g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		}
	};
	protected final JComponent changeFileButton = new LocalizedButton("FILL_CHOOSE_FILE_BUTTON");

	/**
	 * @param allowOpacity whether the opacity of the fill is offered
	 * @param allowGradients whether gradients are offered besides colours and pictures
	 */
	public BasicGradientFillableEditor(ApplicationFrame<?> frame, boolean allowOpacity, boolean allowGradients) {
		super(frame);
		this.allowOpacity = allowOpacity;
		this.allowGradients = allowGradients;
		// allowGradients must be set before this, since the list is built from it; an override
		// runs before a subclass's fields are set.
		comboBox1 = createComboBox();
		colorWellPanel.setOpaque(false);
		colorWellPanel.add(colorWell1);
		colorWellPanel.add(colorWell2);
		previewPanel.setPreferredSize(new Dimension(60, 30));
		editButton.setVisible(getShowEditButton());
		((LocalizedButton) changeFileButton).setToolTipText("FILL_CHOOSE_FILE_BUTTON_TIP");
		colorWell1.setToolTipText(Strings.Get("fillEditorColorWellToolTip"));
		colorWell2.setToolTipText(Strings.Get("fillEditorColorWellToolTip"));
		@SuppressWarnings("unchecked")
		LocalizedComboBox<String> opacity = (LocalizedComboBox<String>) comboBox2;
		// Items follow OPACITIES order, which getOpacity and updateComponents rely on to map an
		// index to a percent.
		for (int o : OPACITIES)
			opacity.addItem(o + "%");
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// While above zero, the events come from updateComponents setting the controls and
				// are ignored.
				if (adjustingControls > 0)
					return;
				Object src = e.getSource();
				if (src == fillCheckbox) {
					setFillActive(((LocalizedCheckBox) fillCheckbox).isSelected());
				} else if (src == changeFileButton) {
					chooseTexturePaintFile();
				} else if (src == editButton) {
					Paint p = getPaint();
					if (p instanceof GradientPaintExt) {
						Color[] c = ((GradientPaintExt) p).getColors();
						// Swapping keeps the kind of gradient and puts the last colour first; only
						// GradientPaintExt fills are swapped.
						setFill(gradient(getFillType(p), c[c.length - 1], c[0]), eventKey);
					}
				} else if (src == comboBox2) {
					// The opacity is applied to the current fill's colours; a picture is left as
					// it is.
					setFill(withOpacity(getPaint(), getOpacity()), eventKey);
				} else {
					// Any other source is a colour well: the fill keeps its kind and takes both
					// wells' colours.
					applyColors();
				}
			}
		};
		((LocalizedCheckBox) fillCheckbox).addActionListener(l);
		((LocalizedButton) changeFileButton).addActionListener(l);
		((LocalizedButton) editButton).addActionListener(l);
		opacity.addActionListener(l);
		colorWell1.addActionListener(l);
		colorWell2.addActionListener(l);
		installEventKeyListeners(colorWell1);
		installEventKeyListeners(colorWell2);
	}

	/** The list of kinds of fill (its items are labels: {@link #colorLabel} ... {@link #patternLabel}). */
	protected LocalizedComboBox createComboBox() {
		// These labels are both the list's items and what the listener and updateComboBox compare
		// the selection against, by identity.
		colorLabel = new LocalizedLabel("FILL_COLOR_POPUP", Tech4Learning.getIcon("editor/gui/resources/solidColor.png"), 10);
		horizontalGradientLabel = new LocalizedLabel("FILL_LINEAR_HORIZONTAL_POPUP",
				Tech4Learning.getIcon("editor/gui/resources/linearGradientHorizontal.png"), 10);
		verticalGradientLabel = new LocalizedLabel("FILL_LINEAR_VERTICAL_POPUP", Tech4Learning.getIcon("editor/gui/resources/linearGradientVertical.png"),
				10);
		patternLabel = new LocalizedLabel("FILL_FILE_POPUP", Tech4Learning.getIcon("editor/gui/resources/otherFill.png"), 10);
		final LocalizedComboBox<LocalizedLabel> comboBox = new LocalizedComboBox<LocalizedLabel>();
		comboBox.setRenderer(getLabelCellRenderer());
		comboBox.addItem(colorLabel);
		if (allowGradients) {
			comboBox.addItem(horizontalGradientLabel);
			comboBox.addItem(verticalGradientLabel);
		}
		// The picture item appears only when file fills are offered; choosing it opens the file
		// dialog at once.
		if (showFileFills())
			comboBox.addItem(patternLabel);
		comboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjustingControls > 0)
					return;
				Object item = comboBox.getSelectedItem();
				// The picture item asks for a file; any other item sets a colour or gradient, with
				// a colour when the item is not a gradient label.
				if (item == patternLabel)
					chooseTexturePaintFile();
				else
					setFillType(item == horizontalGradientLabel ? HORIZONTAL : item == verticalGradientLabel ? VERTICAL : SOLID, eventKey);
			}
		});
		return comboBox;
	}

	/** Shows the kind of the paint in the list of kinds of fill. */
	protected void updateComboBox(Paint paint, LocalizedComboBox comboBox) {
		int type = getFillType(paint);
		// Pictures are checked first, since getFillType gives SOLID for them.
		comboBox.setSelectedItem(paint instanceof IsTexturePaint ? patternLabel
				: type == HORIZONTAL ? horizontalGradientLabel : type == VERTICAL ? verticalGradientLabel : colorLabel);
	}

	/** Whether the button swapping a gradient's colours shows. */
	protected boolean getShowEditButton() {
		return true;
	}

	/** Whether pictures from files are offered. */
	public boolean showFileFills() {
		return true;
	}

	/** Whether the fill always shows (then it cannot be turned off). */
	public boolean isFillRequired() {
		return false;
	}

	/** Whether the opacity of the fill is offered for this selection. */
	protected boolean allowOpacityControl() {
		return allowOpacity;
	}

	public JComponent[][] getComponents() {
		List<JComponent[]> rows = new ArrayList<JComponent[]>();
		rows.add(new JComponent[] { fillLabel, comboBox1 });
		rows.add(new JComponent[] { fillCheckbox, comboBox2 });
		rows.add(new JComponent[] { colorWellLabel, colorWellPanel, editButton });
		rows.add(new JComponent[] { previewLabel, previewPanel, changeFileButton });
		return rows.toArray(new JComponent[rows.size()][]);
	}

	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new Class[] { SetFillAction.class });
	}

	/** Objects with a fill (a scroll pane's by its text). */
	public boolean acceptsObject(DocumentNode obj) {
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

	/**
	 * The fill kept for the shapes drawn next (see com.t4l.editor.FillableEditor.recordPaint):
	 * white and showing until a shape's fill is kept.
	 */
	public HasOptionalFill getRecordedPaintContainer() {
		final DocumentEditor e = getDocumentEditor();
		final String name = VisualShape.class.getName();
		return new HasOptionalFill() {
			public Paint getFill() {
				Object p = e == null ? null : e.get("fill." + name, null);
				// The key matches the one perform stores under; with nothing stored the fill is
				// white.
				return p instanceof Paint ? (Paint) p : Color.white;
			}

			public boolean isFillActive() {
				// Only a stored false hides the fill; no document or no value means it shows.
				return e == null || !Boolean.FALSE.equals(e.get("fillActive." + name, null));
			}
		};
	}

	/** The fill of the first object filled, or null. */
	public Paint getPaint() {
		Fillable f = getLeadFillable();
		return f == null ? null : f.getFill();
	}

	public boolean isFillActive() {
		Fillable f = getLeadFillable();
		// A fillable without an optional fill always counts as active.
		return f instanceof HasOptionalFill ? ((HasOptionalFill) f).isFillActive() : f != null;
	}

	/** Refreshes which controls can be used for the fill shown. */
	public void actionUpdate() {
		Paint p = getPaint();
		boolean picture = p instanceof IsTexturePaint;
		// True only for gradient paints; a picture and a plain colour are both SOLID.
		boolean gradient = getFillType(p) != SOLID;
		colorLabel.setVisible(!picture);
		previewLabel.setVisible(picture);
		for (JComponent c : new JComponent[] { colorWellLabel, colorWellPanel })
			c.setVisible(!picture);
		previewPanel.setVisible(picture);
		changeFileButton.setVisible(picture && showFileFills());
		// The first well is used only as a gradient's first colour.
		colorWell1.setVisible(gradient);
		editButton.setEnabled(gradient);
		fillCheckbox.setEnabled(!isFillRequired());
		// Opacity is off for pictures, since withOpacity leaves them unchanged.
		comboBox2.setEnabled(allowOpacityControl() && !picture);
	}

	public void updateComponents() {
		Paint p = getPaint();
		adjustingControls++;
		try {
			// Run inside the guard, so changes it causes fire no actions.
			actionUpdate();
			updateComboBox(p, (LocalizedComboBox) comboBox1);
			((LocalizedCheckBox) fillCheckbox).setSelected(isFillActive());
			Color[] c = getColors(p);
			colorWell1.setColor(c[0]);
			colorWell2.setColor(c[c.length - 1]);
			// Percent from alpha: 191 / 2.55 is about 74.9, rounded to 75.
			int alpha = Math.round(c[c.length - 1].getAlpha() / 2.55f);
			int best = 0;
			// The nearest of the choices is shown: an alpha of 88 percent shows as 100%, and 0 as
			// 25%.
			for (int i = 0; i < OPACITIES.length; i++) {
				if (Math.abs(OPACITIES[i] - alpha) < Math.abs(OPACITIES[best] - alpha))
					best = i;
			}
			((LocalizedComboBox<?>) comboBox2).setSelectedIndex(best);
			previewPanel.repaint();
		} finally {
			adjustingControls--;
		}
	}

	public void updateEditorLocale(Locale locale) {
		super.updateEditorLocale(locale);
		for (LocalizedLabel l : new LocalizedLabel[] { colorLabel, horizontalGradientLabel, verticalGradientLabel, patternLabel }) {
			// Null when createComboBox is overridden without making these labels.
			if (l != null)
				l.updateLocale(locale);
		}
	}

	/** Brings the controls to a new locale. */
	public void updateLocale(Locale locale) {
		updateEditorLocale(locale);
	}

	/** SOLID, HORIZONTAL or VERTICAL: the direction a gradient runs in (the longer one), else SOLID. */
	static int getFillType(Paint p) {
		Point2D a = null, b = null;
		if (p instanceof GradientPaintExt) {
			a = ((GradientPaintExt) p).getStart();
			b = ((GradientPaintExt) p).getEnd();
		} else if (p instanceof GradientPaint) {
			a = ((GradientPaint) p).getPoint1();
			b = ((GradientPaint) p).getPoint2();
		}
		// Neither gradient type, so a colour, a picture or a null fill is SOLID.
		if (a == null)
			return SOLID;
		// The longer change decides: from (0,0) to (100,20) is HORIZONTAL; equal changes, both
		// zero included, give VERTICAL.
		return Math.abs(a.getX() - b.getX()) > Math.abs(a.getY() - b.getY()) ? HORIZONTAL : VERTICAL;
	}

	/** The colours of a paint, the first and the last; black and white for a picture. */
	static Color[] getColors(Paint p) {
		if (p instanceof Color)
			return new Color[] { (Color) p, (Color) p };
		if (p instanceof GradientPaintExt)
			return ((GradientPaintExt) p).getColors();
		if (p instanceof GradientPaint)
			return new Color[] { ((GradientPaint) p).getColor1(), ((GradientPaint) p).getColor2() };
		// Null and pictures fall back to white and black, so callers can always read a first and a
		// last element.
		return new Color[] { Color.white, Color.black };
	}

	private int getOpacity() {
		int i = ((LocalizedComboBox<?>) comboBox2).getSelectedIndex();
		// With nothing selected the index is -1, so the first choice, 100, is used.
		return OPACITIES[Math.max(0, i)];
	}

	private static Color alpha(Color c, int percent) {
		// Percent to alpha: 75 gives 191.25, rounded to 191; 50 gives 127.5, rounded to 128.
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.round(percent * 2.55f));
	}

	/** The paint with the opacity given to its colours (a picture is left as it is). */
	static Paint withOpacity(Paint p, int percent) {
		int type = getFillType(p);
		Color[] c = getColors(p);
		// A plain colour takes the alpha directly; a picture, SOLID but not a Color, is returned
		// unchanged.
		if (p instanceof Color)
			return alpha((Color) p, percent);
		// A gradient becomes a two-colour gradient between its own points, from its first to its
		// last colour, both with the alpha.
		return type == SOLID ? p : gradientLike(p, alpha(c[0], percent), alpha(c[c.length - 1], percent));
	}

	private static Paint gradientLike(Paint p, Color from, Color to) {
		// Reached only for GradientPaintExt or GradientPaint, the two kinds getFillType calls a
		// gradient, so the casts hold.
		Point2D a = p instanceof GradientPaintExt ? ((GradientPaintExt) p).getStart() : ((GradientPaint) p).getPoint1();
		Point2D b = p instanceof GradientPaintExt ? ((GradientPaintExt) p).getEnd() : ((GradientPaint) p).getPoint2();
		return new GradientPaintExt(a, b, new Color[] { from, to }, new float[] { 1 }, false, null);
	}

	/** The bounds a gradient spans: the first object's (before its transform). */
	private Rectangle2D getFillBounds() {
		Fillable f = getLeadFillable();
		if (f instanceof VisualMember)
			return ((VisualMember) f).getUntransformedBounds();
		if (f instanceof VisualCanvas)
			return new Rectangle2D.Double(0, 0, ((VisualCanvas) f).getWidth(), ((VisualCanvas) f).getHeight());
		// With no object, or one neither a member nor a canvas, a 100 by 100 box at the origin is
		// used.
		return new Rectangle2D.Double(0, 0, 100, 100);
	}

	/** A colour (SOLID), or a gradient across the first object from one colour to the other. */
	Paint gradient(int type, Color from, Color to) {
		// A colour fill is the second colour; callers pass the second well's, the one always
		// shown.
		if (type == SOLID)
			return to;
		Rectangle2D r = getFillBounds();
		Point2D a = new Point2D.Double(r.getX(), r.getY());
		// Horizontal runs along the top edge left to right, vertical down the left edge; bounds
		// (10, 20, 100, 50) give (10,20) to (110,20) or to (10,70).
		Point2D b = type == HORIZONTAL ? new Point2D.Double(r.getMaxX(), r.getY()) : new Point2D.Double(r.getX(), r.getMaxY());
		return new GradientPaintExt(a, b, new Color[] { from, to }, new float[] { 1 }, false, null);
	}

	private void applyColors() {
		// A colour change keeps the current kind of fill.
		int type = getFillType(getPaint());
		setFill(gradient(type, colorWell1.getColor(), colorWell2.getColor()), eventKey);
	}

	/**
	 * Gives the objects a fill of the kind: 0 a colour, 6 a horizontal and 7 a vertical gradient,
	 * made from the colours shown.
	 */
	public void setFillType(int type, Object eventKey) {
		// Only the three kinds are accepted; any other value throws before anything is changed.
		if (type != SOLID && type != HORIZONTAL && type != VERTICAL)
			throw new IllegalArgumentException("Unknown fill type: " + type);
		setFill(gradient(type, colorWell1.getColor(), colorWell2.getColor()), eventKey);
	}

	/** Asks for a picture file and fills the objects with the picture repeated at its size. */
	public boolean chooseTexturePaintFile() {
		return chooseTexturePaintFile(false);
	}

	/**
	 * Asks for a picture file and fills the objects with it.
	 * 
	 * @param fitToObject true for one picture stretched over the first object
	 * @return whether a picture was chosen and set
	 */
	public boolean chooseTexturePaintFile(boolean fitToObject) {
		File file = MiscFileDialog.openFileDialog(null, appFrame, new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return ImageUtilities.accepts(new File(dir, name));
			}
		}, Strings.Get("FillableEditor.chooseFileTitle"));
		BufferedImage bi = file == null ? null : ImageUtilities.createBufferedImage(file);
		if (bi == null) {
			// Refreshes the controls, since choosing the picture item has already moved the list
			// to it.
			refreshLater();
			return false;
		}
		// Fitted, the picture spans the first object's bounds; otherwise it repeats at its own
		// size from the origin.
		Rectangle anchor = fitToObject ? getFillBounds().getBounds() : new Rectangle(0, 0, bi.getWidth(), bi.getHeight());
		setFill(new CachingTexturePaint(bi, anchor), eventKey);
		return true;
	}

	/**
	 * Fills the objects with the paint, turning their fill on, in one undoable action. With no
	 * object selected (a shape being drawn), the fill is kept for the shapes drawn next.
	 * 
	 * @return the action performed, or null
	 */
	public SetFillAction setFill(Paint paint, Object eventKey) {
		return perform(paint, true, eventKey);
	}

	/** Shows or hides the fill of the objects; false if nothing changed. */
	public boolean setFillActive(boolean active) {
		if (!active && isFillRequired())
			return false;
		Paint p = getPaint();
		// With nothing fillable selected perform returns null, so the empty selection itself is
		// reported as a change.
		return perform(p == null ? colorWell2.getColor() : p, active, null) != null || getFillableSelection().length == 0;
	}

	private SetFillAction perform(Paint paint, boolean active, Object eventKey) {
		DocumentEditor docEditor = getDocumentEditor();
		DocumentNode[] nodes = getFillableSelection();
		if (docEditor == null)
			return null;
		// With nothing fillable selected, the fill is stored on the document for the shapes drawn
		// next, where getRecordedPaintContainer reads it.
		if (nodes.length == 0) {
			Fillable lead = getLeadFillable();
			if (lead instanceof VisualShape && !((VisualShape) lead).isFinished()) {
				((VisualShape) lead).setFill(paint);
				((VisualShape) lead).setFillActive(active);
			}
			docEditor.set("fill." + VisualShape.class.getName(), paint);
			docEditor.set("fillActive." + VisualShape.class.getName(), Boolean.valueOf(active));
			refreshLater();
			return null;
		}
		try {
			SetFillAction action = new SetFillAction(docEditor.getActionManager().newActionContext(), nodes, paint, active, eventKey);
			action.setSelectionAfterAction(getSelection());
			docEditor.getActionManager().perform(action);
			return action;
		} catch (LockedException e) {
			ErrorManager.println(e);
			return null;
		}
	}
}
