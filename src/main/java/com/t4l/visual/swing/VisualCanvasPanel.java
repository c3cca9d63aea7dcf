package com.t4l.visual.swing;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.awt.Guides;
import com.t4l.awt.PreviewMouseWheelListener;
import com.t4l.awt.Repaintable;
import com.t4l.awt.SimpleVectorizer;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.html.Hyperlink;
import com.t4l.math.UnitConversion;
import com.t4l.prefs.PreferenceManager;
import com.t4l.slideshow.FullScreenWindow;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.TaskDescription;
import com.t4l.text.Paragraph;
import com.t4l.transition.PageTransition;
import com.t4l.transition.PageTransitionObj;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.TreePosition;
import com.t4l.util.PaintObservable;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.action.SetClipAction;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualPaintControls;
import com.t4l.visual.controls.VisualPathControls;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.controls.VisualTransformControls;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The editing view of one canvas of a document: the canvas painted at a zoom, with the selection,
 * the on-canvas controls (handles) of the document editor, rulers, guides and the grid over it.
 * The mode says what the mouse does: select, move and edit text ({@link #DEFAULT_MODE}), draw,
 * pick a colour, crop, set the pan and zoom target, or play the canvas as published, following
 * its links ({@link #PLAYBACK_MODE}). Every change to the document is made through the editor's
 * ActionManager, so it can be undone; drawings and typing under way have undo steps of their own
 * ({@link #undo()}).
 * <p>
 * The view fires "mode" and "zoom" property changes, and {@link #CANVAS_PROPERTY} when it shows
 * another canvas or the user placed a guide. The client property "zoomMode" takes a zoom name (see {@link #setZoom(String)}).
 */
public class VisualCanvasPanel extends ScrollablePreview {
	private static final long serialVersionUID = 1L;

	/**
	 * Modes are compared by identity; the name serves only as the string form.
	 */
	private static class Mode implements WorkspaceMode {
		private final String name;

		Mode(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}

	/** The canvas plays as published: members animate, links are followed, nothing is edited. */
	public static final WorkspaceMode PLAYBACK_MODE = new Mode("PLAYBACK_MODE");
	/** Dragging draws a freehand line. */
	public static final WorkspaceMode FREEHAND_MODE = new Mode("FREEHAND_MODE");
	/** Each click adds a corner of a polygon; a double click, Enter or a click on the first corner ends it. */
	public static final WorkspaceMode POLYGON_MODE = new Mode("POLYGON_MODE");
	/** Dragging draws the shape given to {@link #setShapeMode(Object)}. */
	public static final WorkspaceMode SHAPE_MODE = new Mode("SHAPE_MODE");
	/** A click picks the colour under the pointer as the window's paint (PaintObservable). */
	public static final WorkspaceMode EYEDROPPER_MODE = new Mode("EYEDROPPER_MODE");
	/** Dragging over the selected pictures crops them to the rectangle dragged. */
	public static final WorkspaceMode CROPPING_MODE = new Mode("CROPPING_MODE");
	/** The target rectangle of the canvas's pan and zoom is shown and dragged (see {@link #panAndZoomListener}). */
	public static final WorkspaceMode PAN_AND_ZOOM_MODE = new Mode("PAN_AND_ZOOM_MODE");

	/**
	 * Whether views made from now on select the members a rectangle dragged over the canvas
	 * touches; the programs turn it off before making their views.
	 */
	public static boolean ADD_MARQUEE_LISTENER = true;

	/** The property fired, with the old and the new canvas, when the view shows another canvas (not while it plays). */
	public static final String CANVAS_PROPERTY = "VisualCanvas Property";

	/**
	 * Names are compared after trimming and, in getZoom(String), in upper case.
	 */
	static final String ZOOM_TO_FIT = "ZOOM TO FIT", ZOOM_TO_WIDTH = "ZOOM TO WIDTH";
	static final int RULER_SIZE = 16;
	static final Color GUIDE_COLOR = new Color(0, 170, 220), SELECTION_COLOR = new Color(0x3070e0);
	/** The spacing of the grid, in canvas units, unless the canvas holds another ("grid-size"). */
	static final double GRID_SPACING = 20;
	/** Renderings of a canvas larger than this many pixels are not kept. */
	static final int MAX_CACHED_PIXELS = 4000000;

	/**
	 * What a press started; it is decided on the press, followed while dragging and carried out on
	 * release.
	 */
	private enum Gesture {
		NONE, CONTROLS, MOVE, MARQUEE, GUIDE, DRAW, CROP
	}

	protected final DocumentEditor editor;
	/** The on-canvas controls, painted in this order; the last has the first claim on a press. */
	protected final List<VisualComponentControls> controls = new CopyOnWriteArrayList<VisualComponentControls>();
	/** Shows and edits the pan and zoom target of the canvas in {@link #PAN_AND_ZOOM_MODE}. */
	public final PanAndZoomListener panAndZoomListener = new PanAndZoomListener();

	/**
	 * Methods read it once into a local, so they keep to one canvas even if another is set
	 * meanwhile.
	 */
	private volatile VisualCanvas canvas;
	/**
	 * The canvases left, latest last; Backspace in playback goes back through them.
	 */
	private final List<VisualCanvas> history = new ArrayList<VisualCanvas>();
	private final boolean marqueeEnabled = ADD_MARQUEE_LISTENER;
	private boolean clippingCanvas, lineBorders, rulerLineBorders, rulersVisible, fitWidth, dropEnabled = true;
	private UnitConversion.Unit rulerUnits = UnitConversion.Unit.PIXELS;
	private float dragAlpha = .5f;
	private AbstractAction tool;
	private AffineTransform screenTransform = new AffineTransform(), rendererTransform = new AffineTransform();

	// gestures
	private Gesture gesture = Gesture.NONE;
	/**
	 * In canvas coordinates; press is null when no left button gesture is under way.
	 */
	private Point2D press, current;
	private VisualComponentControls pressedControls;
	private VisualMember[] moving = new VisualMember[0];
	private boolean guideHorizontal;
	/**
	 * -1 when no guide is being dragged.
	 */
	private int guideIndex = -1;

	// drawing
	private VisualShape shapeTemplate, modeShape;
	/**
	 * undonePoints holds the polygon corners taken back, for redo.
	 */
	private final List<Point2D> points = new ArrayList<Point2D>(), undonePoints = new ArrayList<Point2D>();

	// typing
	private VisualTextBox editingText;
	/**
	 * The text as it was when typing began; it is compared with the result and becomes the undo
	 * state of one action.
	 */
	private Paragraph textBefore;
	private int caret;
	private final List<Paragraph> textUndo = new ArrayList<Paragraph>(), textRedo = new ArrayList<Paragraph>();
	private javax.swing.text.AttributeSet lastTextAttributes;

	// the rendering of the canvas kept between paints
	private volatile BufferedImage rendering;
	private VisualCanvas renderedCanvas;
	private double renderedZoom;
	private float renderedTick;

	// a page transition playing
	private PageTransitionObj transition;
	private BufferedImage transitionFrom, transitionTo;
	private long transitionStart;
	/**
	 * Every 30 ms. Once the duration has passed, the transition is dropped and one last repaint
	 * shows the canvas itself.
	 */
	private final Timer transitionTimer = new Timer(30, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (transition == null || System.currentTimeMillis() - transitionStart >= transition.getDuration()) {
				transition = null;
				transitionFrom = transitionTo = null;
				transitionTimer.stop();
			}
			getContentPanel().repaint();
		}
	});

	private final Repaintable repaintable = new Repaintable() {
		// The union of the shown components' bounds, in content panel pixels, grown by a handle
		// plus 2 pixels so that handles and selection lines are repainted as well; null when none
		// is shown.
		public Rectangle getBounds(Object[] items) {
			Rectangle2D r = null;
			for (Object o : items) {
				if (!(o instanceof VisualComponent) || !isShown((VisualComponent) o))
					continue;
				Rectangle2D b = o instanceof VisualMember ? ((VisualMember) o).getBounds(true, true) : ((VisualComponent) o).getBounds();
				r = r == null ? b : r.createUnion(b);
			}
			if (r == null)
				return null;
			Rectangle s = calculateTransform().createTransformedShape(r).getBounds();
			s.grow(VisualComponentControls.HANDLE_SIZE + 2, VisualComponentControls.HANDLE_SIZE + 2);
			return s;
		}

		public void repaint(Rectangle rect) {
			// The kept rendering is out of date once anything changes.
			rendering = null;
			getContentPanel().repaint(rect);
		}

		public void repaintAll() {
			rendering = null;
			getContentPanel().repaint();
		}
	};

	private final SelectionListener selectionListener = new SelectionListener() {
		public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
			// Typing ends when neither the box nor its parent stays selected; the parent counts
			// because a box in a scroll pane is typed into through the pane.
			if (editingText != null && !Arrays.asList(newSelection).contains(editingText) && !Arrays.asList(newSelection).contains(editingText.getParent()))
				setTextBoxEditing(editingText, false);
			getContentPanel().repaint();
		}
	};

	private final javax.swing.event.ChangeListener controlsListener = new javax.swing.event.ChangeListener() {
		public void stateChanged(javax.swing.event.ChangeEvent e) {
			getContentPanel().repaint();
		}
	};

	private final ActionManagerListener actionListener = new ActionManagerListener() {
		public void actionPerformed(ActionManagerEvent e) {
			// Actions that are not visual leave the view as it is.
			if (e.getSourceAction().isVisual(e.getContext()))
				repaintable.repaintAll();
		}
	};

	public VisualCanvasPanel(DocumentEditor editor) {
		this.editor = editor;
		// Added in this order, so the transform controls, added last, have the first claim on a
		// press; fill handles start hidden.
		addControls(VisualPaintControls.class, ApplicationFrame.PREF_KEY_FILL_HANDLES, false);
		addControls(VisualPathControls.class, ApplicationFrame.PREF_KEY_ANIMATION_HANDLES, true);
		addControls(VisualShapeControls.class, ApplicationFrame.PREF_KEY_NODE_HANDLES, true);
		addControls(VisualTransformControls.class, ApplicationFrame.PREF_KEY_TRANSFORM_HANDLES, true);

		Cursor cross = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
		for (WorkspaceMode m : new WorkspaceMode[] { FREEHAND_MODE, POLYGON_MODE, SHAPE_MODE, EYEDROPPER_MODE, CROPPING_MODE })
			cursorTable.put(m, cross);
		// One listener serves every mode but pan and zoom, and checks the mode itself.
		Input input = new Input();
		for (WorkspaceMode m : new WorkspaceMode[] { DEFAULT_MODE, FREEHAND_MODE, POLYGON_MODE, SHAPE_MODE, EYEDROPPER_MODE, CROPPING_MODE,
				PLAYBACK_MODE }) {
			addMouseListener(input, m);
			addMouseMotionListener(input, m);
			addKeyListener(input, m);
		}
		addMouseListener(panAndZoomListener, PAN_AND_ZOOM_MODE);
		addMouseMotionListener(panAndZoomListener, PAN_AND_ZOOM_MODE);
		getContentPanel().addMouseWheelListener(new PreviewMouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				wheel(e);
			}
		});
		getContentPanel().addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				// Only the width fit is recomputed here when the view is resized.
				if (fitWidth)
					applyZoom(getZoom(ZOOM_TO_WIDTH));
			}
		});
		addPropertyChangeListener("zoomMode", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				// Setting the client property "zoomMode" zooms by that name.
				if (e.getNewValue() != null)
					setZoom(e.getNewValue().toString());
			}
		});
		// Only added when the editor has these; tearDownFullscreen removes them.
		if (editor.getSelectionModel() != null)
			editor.getSelectionModel().addChangeListener(selectionListener);
		if (editor.getActionManager() != null)
			editor.getActionManager().addActionListener(actionListener);
	}

	/** Uses the controls of that kind the editor has, or makes them, shown as the preference says. */
	private void addControls(Class<? extends VisualComponentControls> type, String prefKey, boolean shown) {
		// Controls the editor already has are shared with this view as they are; the preference
		// applies only to controls made here.
		VisualComponentControls[] found = VisualComponentControls.get(editor, type);
		VisualComponentControls c;
		if (found.length > 0) {
			c = found[0];
		} else {
			try {
				// The type needs a public constructor taking a DocumentEditor; otherwise the view
				// cannot be made.
				c = type.getConstructor(DocumentEditor.class).newInstance(editor);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			// Without roaming preferences, the given default decides.
			c.setActive(PreferenceManager.roaming == null ? shown : PreferenceManager.roaming.getBoolean(prefKey, shown));
		}
		c.addChangeListener(controlsListener);
		controls.add(c);
	}

	// ---- the document and the canvas ----

	public DocumentEditor getDocumentEditor() {
		return editor;
	}

	public SelectionModel getSelectionModel() {
		return editor.getSelectionModel();
	}

	/** The window of the document: the one this view is in, else the editor's. */
	public ApplicationFrame<?> getApplicationFrame() {
		// The window this view is in comes first, then the editor's root frame; null when neither
		// is an ApplicationFrame.
		Window w = SwingUtilities.getWindowAncestor(this);
		if (w instanceof ApplicationFrame)
			return (ApplicationFrame<?>) w;
		return editor.getRootFrame() instanceof ApplicationFrame ? (ApplicationFrame<?>) editor.getRootFrame() : null;
	}

	public VisualCanvas getCanvas() {
		return canvas;
	}

	/** Shows a canvas (or none), adding it to the pages visited. */
	public void setCanvas(VisualCanvas c) {
		doSetCanvas(c, true, false);
	}

	/**
	 * Shows a canvas.
	 * 
	 * @param appendToHistory whether the canvas left joins the pages visited, which Backspace
	 *            returns to in playback
	 * @param force true to show it again even if it is shown
	 */
	protected void doSetCanvas(VisualCanvas c, boolean appendToHistory, boolean force) {
		VisualCanvas old = canvas;
		// force shows the same canvas again: typing and drawings end and the rendering is dropped,
		// but the history does not grow.
		if (old == c && !force)
			return;
		// Typing is committed while its box is still on the canvas shown.
		if (editingText != null)
			setTextBoxEditing(editingText, false);
		cancelDrawing();
		// A transition plays only in playback, between two different canvases; both pictures are
		// made before the canvas changes.
		if (getMode() == PLAYBACK_MODE && old != null && c != null && old != c) {
			PageTransitionObj t = resolvePageTransition(c);
			if (t != null)
				startTransition(old, c, t);
		}
		// Going back through the history passes false, so Backspace does not add the page it
		// leaves.
		if (appendToHistory && old != null && old != c)
			history.add(old);
		canvas = c;
		rendering = null;
		// The canvas left is cached only after the switch, so it is not painted again.
		if (isAutomaticCaching() && old != null && old != c)
			old.cache();
		// The pan and zoom target belonged to the canvas left.
		panAndZoomListener.target = null;
		updateScrollBars();
		if (fitWidth)
			applyZoom(getZoom(ZOOM_TO_WIDTH));
		getContentPanel().repaint();
		// Playback moves between pages without announcing them.
		if (getMode() != PLAYBACK_MODE)
			firePropertyChange(CANVAS_PROPERTY, old, c);
	}

	/** Whether canvases left are cached (their pictures written out of memory) when another is shown. */
	public boolean isAutomaticCaching() {
		return true;
	}

	/** The transition shown when playback moves to the canvas; null for none. */
	protected PageTransitionObj resolvePageTransition(VisualCanvas nextCanvas) {
		return PageTransition.resolvePageTransition(nextCanvas, null, null);
	}

	private void startTransition(VisualCanvas from, VisualCanvas to, PageTransitionObj t) {
		// From the final state of the page left to the start (tick 0) of the next page, which is
		// where its playback begins.
		transitionFrom = render(from, VisualComponent.DEFAULT_TICK);
		transitionTo = render(to, 0);
		transition = t;
		transitionStart = System.currentTimeMillis();
		transitionTimer.start();
	}

	private static BufferedImage render(VisualCanvas c, float tick) {
		// At least 1 pixel each way, so a canvas of no size still yields an image.
		BufferedImage bi = new BufferedImage(Math.max(1, c.getWidth()), Math.max(1, c.getHeight()), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHints(VisualComponent.previewHints);
		g.setRenderingHint(VisualComponent.KEY_PLAYBACK_MODE, VisualComponent.VALUE_PLAYBACK_MODE_TRUE);
		c.paint(tick, g, true);
		g.dispose();
		return bi;
	}

	/** Whether the component is on the canvas shown (or on one painted with it). */
	boolean isShown(VisualComponent c) {
		VisualCanvas vc = c.getCanvas();
		// Only the canvas's identity counts; the members listed with it never equal a canvas
		// unless they are one.
		for (VisualComponent shown : getVisualComponents(false)) {
			if (shown == vc)
				return true;
		}
		return false;
	}

	/**
	 * Leaves what is under way (typing, a drawing), and goes back to the default mode and the
	 * zoom a view starts at, forgetting the pages visited.
	 */
	public void reset() {
		if (editingText != null)
			setTextBoxEditing(editingText, false);
		cancelDrawing();
		history.clear();
		setMode(DEFAULT_MODE);
		// Also turns the width fit off, unless the default zoom is the width fit.
		setZoom(getDefaultZoom().toString());
	}

	// ---- sizes, zoom and coordinates ----

	public int getContentsWidth() {
		VisualCanvas c = canvas;
		// -1 when no canvas is shown.
		return c == null ? -1 : c.getWidth();
	}

	public int getContentsHeight() {
		VisualCanvas c = canvas;
		return c == null ? -1 : c.getHeight();
	}

	/** The zoom name a view starts at. */
	public Object getDefaultZoom() {
		return ZOOM_TO_FIT;
	}

	/**
	 * Zooms as named: "ZOOM TO FIT" and "ZOOM TO WIDTH" (both kept as the view is resized), or
	 * "ZOOM TO n%".
	 * 
	 * @return true if the zoom changed
	 */
	public boolean setZoom(String s) {
		// Only the width fit is kept here; every other name turns it off and goes to the
		// superclass.
		if (ZOOM_TO_WIDTH.equalsIgnoreCase(s.trim())) {
			boolean b = applyZoom(getZoom(ZOOM_TO_WIDTH));
			fitWidth = true;
			return b;
		}
		fitWidth = false;
		return super.setZoom(s);
	}

	/**
	 * An explicit zoom ends the width fit; applyZoom, used for the fit itself, keeps it.
	 */
	public boolean setZoom(double z) {
		fitWidth = false;
		return applyZoom(z);
	}

	private boolean applyZoom(double z) {
		return super.setZoom(z);
	}

	/** The zoom a name means now: "ZOOM TO FIT", "ZOOM TO WIDTH" or "ZOOM TO n%". */
	public double getZoom(String name) {
		// Case-insensitive: "zoom to 50%" works.
		String t = name.trim().toUpperCase();
		Insets i = getContentInsets();
		double w = getContentPanel().getWidth() - i.left - i.right, h = getContentPanel().getHeight() - i.top - i.bottom;
		if (t.equals(ZOOM_TO_FIT) || t.equals(ZOOM_TO_WIDTH)) {
			// With no room to show it or no canvas, the zoom stays as it is.
			if (w <= 0 || h <= 0 || getContentsWidth() <= 0 || getContentsHeight() <= 0)
				return getZoom();
			// A view of 800 by 600 less 20 on each side leaves 760 by 560; a 1000 by 500 canvas
			// gives 0.76 across and 1.12 down, so the fit is 0.76.
			double z = w / getContentsWidth();
			return t.equals(ZOOM_TO_FIT) ? Math.min(z, h / getContentsHeight()) : z;
		}
		if (t.startsWith("ZOOM TO "))
			return Double.parseDouble(t.substring(8).replace("%", "").trim()) / 100;
		throw new IllegalArgumentException(name);
	}

	/**
	 * Kept here because getZoom(String) needs them; 20 pixels on each side until set.
	 */
	private Insets contentInsets = new Insets(20, 20, 20, 20);

	public void setContentInsets(Insets i) {
		// A copy, so later changes to the caller's insets leave this view alone.
		contentInsets = (Insets) i.clone();
		super.setContentInsets(i);
	}

	private Insets getContentInsets() {
		return contentInsets;
	}

	/** Scrolls the view so that a point of the canvas is in its middle. */
	public void setCenter(Point2D.Double center) {
		// Each scroll bar moves by the distance between the point on screen and the middle of the
		// view.
		Point2D p = transformToScreen(center);
		JPanel content = getContentPanel();
		for (Component c : getComponents()) {
			if (c instanceof JScrollBar) {
				JScrollBar bar = (JScrollBar) c;
				if (bar.getOrientation() == JScrollBar.HORIZONTAL)
					bar.setValue(bar.getValue() + (int) Math.round(p.getX() - content.getWidth() / 2.0));
				else
					bar.setValue(bar.getValue() + (int) Math.round(p.getY() - content.getHeight() / 2.0));
			}
		}
	}

	/** A point of the content panel in canvas coordinates. */
	public Point2D transformToAbstract(Point p) {
		return toCanvas(p);
	}

	/** A point of the canvas in the content panel's coordinates. */
	public Point2D transformToScreen(Point2D p) {
		return calculateTransform().transform(p, null);
	}

	private Point2D toCanvas(Point2D p) {
		try {
			return calculateTransform().inverseTransform(p, null);
		} catch (NoninvertibleTransformException e) {
			// The unchecked exception lets callers go without a try block.
			throw new IllegalStateException(e);
		}
	}

	/** The transform of the content panel at the last paint. */
	public AffineTransform getScreenTransform() {
		// Copies, so callers cannot change the transform the view keeps.
		return new AffineTransform(screenTransform);
	}

	/** The transform the canvas was last painted with: the screen's followed by {@link #calculateTransform()}. */
	public AffineTransform getRendererTransform() {
		return new AffineTransform(rendererTransform);
	}

	/** What the mouse wheel does without the Control key: scroll or zoom. */
	public PreviewMouseWheelListener.Behavior getDefaultMouseWheelBehavior() {
		return PreviewMouseWheelListener.Behavior.ZOOM;
	}

	private void wheel(MouseWheelEvent e) {
		// Control inverts the default (!= acts as exclusive or): with the zoom default, Control
		// plus the wheel scrolls.
		boolean zoom = (getDefaultMouseWheelBehavior() == PreviewMouseWheelListener.Behavior.ZOOM) != e.isControlDown();
		if (zoom) {
			// Each notch zooms by 10%: a notch up (rotation -1) multiplies the zoom by 1.1, a
			// notch down divides by 1.1.
			setZoom(getZoom() * Math.pow(1.1, -e.getWheelRotation()));
			return;
		}
		for (Component c : getComponents()) {
			// Shift scrolls across, otherwise down; each notch is three unit increments.
			if (c instanceof JScrollBar && ((JScrollBar) c).getOrientation() == (e.isShiftDown() ? JScrollBar.HORIZONTAL : JScrollBar.VERTICAL)) {
				JScrollBar bar = (JScrollBar) c;
				bar.setValue(bar.getValue() + e.getWheelRotation() * bar.getUnitIncrement() * 3);
			}
		}
	}

	// ---- switches ----

	/** Whether members are painted only inside the canvas. */
	public void setClippingCanvas(boolean b) {
		clippingCanvas = b;
		getContentPanel().repaint();
	}

	/** Whether a line is drawn around the canvas. */
	public void setIncludeLineBorders(boolean b) {
		lineBorders = b;
		getContentPanel().repaint();
	}

	/** Whether a line separates the rulers from the canvas. */
	public void setIncludeRulerLineBorders(boolean b) {
		rulerLineBorders = b;
		getContentPanel().repaint();
	}

	/** The colour around the canvas. */
	public void setPreviewBGFill(Color c) {
		getContentPanel().setBackground(c);
		setBackground(c);
	}

	public boolean areRulersVisible() {
		return rulersVisible;
	}

	/**
	 * Shows or hides the rulers, which guides are dragged from. The document keeps the setting: an
	 * animation as "rulers visible" ("true" or "false"), a project as "rulersVisible".
	 */
	public void setRulersVisible(boolean b) {
		// Unchanged settings neither write the document nor fire.
		if (rulersVisible == b)
			return;
		rulersVisible = b;
		// Animations keep the setting as a string, other documents as a Boolean, on the document's
		// root.
		DocumentNode root = editor == null || editor.getDocument() == null ? null : editor.getDocument().getRoot();
		if (root instanceof VisualTreeAnimation)
			root.setValue("rulers visible", String.valueOf(b));
		else if (root != null)
			root.setValue("rulersVisible", Boolean.valueOf(b));
		getContentPanel().repaint();
		// The old value is the opposite of the new, since it changed.
		firePropertyChange("rulersVisible", !b, b);
	}

	/** The units the rulers count in. */
	public void setRulerUnits(UnitConversion.Unit units) {
		// Null means pixels.
		rulerUnits = units == null ? UnitConversion.Unit.PIXELS : units;
		getContentPanel().repaint();
	}

	/** The opacity of the members shown where they are being dragged to. */
	public void setDragAlpha(float alpha) {
		dragAlpha = alpha;
	}

	/** Shows or hides the handles of the points of shapes. */
	public void setShowNodeHandles(boolean b) {
		// The controls are shared through the editor, so every view of it shows or hides them
		// together.
		VisualShapeControls[] c = VisualComponentControls.get(editor, VisualShapeControls.class);
		if (c.length > 0)
			c[0].setActive(b);
	}

	/** Shows or hides the handles of gradient fills. */
	public void setShowPaintHandles(boolean b) {
		VisualPaintControls[] c = VisualComponentControls.get(editor, VisualPaintControls.class);
		if (c.length > 0)
			c[0].setActive(b);
	}

	/** The controls painted over the canvas. */
	public VisualComponentControls[] getVisualComponentControls() {
		// A copy; changes to it do not reach the view.
		return controls.toArray(new VisualComponentControls[controls.size()]);
	}

	public boolean isDropEnabled() {
		return dropEnabled;
	}

	public void setDropEnabled(boolean b) {
		dropEnabled = b;
	}

	public void setEnabled(boolean b) {
		super.setEnabled(b);
		getContentPanel().setEnabled(b);
	}

	/** Leaves the mode (ending a drawing under way) for another; a mode takes its cursor. */
	public void setMode(WorkspaceMode m, boolean notify) {
		// On leaving a mode, a polygon of 2 or more corners is added as an open shape, any other
		// drawing is dropped, and typing is committed.
		if (m != getMode()) {
			if (modeShape != null && getMode() == POLYGON_MODE && points.size() > 1)
				finishPolygon(false);
			cancelDrawing();
			if (editingText != null)
				setTextBoxEditing(editingText, false);
		}
		super.setMode(m, notify);
	}

	/**
	 * The tool (a toolbar action) that chose the mode: it is marked selected, and the tool before
	 * it unselected.
	 */
	public void setAction(AbstractAction action) {
		// Only one tool is shown selected at a time.
		if (tool != null && tool != action)
			tool.putValue(javax.swing.Action.SELECTED_KEY, Boolean.FALSE);
		tool = action;
		if (action != null)
			action.putValue(javax.swing.Action.SELECTED_KEY, Boolean.TRUE);
	}

	/** Binds a key, over the view's canvas, to an action (in the whole window if global). */
	public static void defineAction(VisualCanvasPanel panel, KeyStroke key, AbstractAction action, boolean global) {
		JPanel c = panel.getContentPanel();
		// Named after the key, so binding the same key again replaces the earlier action.
		Object name = "action " + key;
		// Global bindings work wherever the focus is in the window; the others only while the view
		// has focus.
		c.getInputMap(global ? JComponent.WHEN_IN_FOCUSED_WINDOW : JComponent.WHEN_FOCUSED).put(key, name);
		c.getActionMap().put(name, action);
	}

	// ---- guides ----

	/** The guides of the canvas shown, or null. */
	public Guides getGuides() {
		VisualCanvas c = canvas;
		return c == null ? null : c.getGuides();
	}

	public void clearGuides() {
		Guides g = getGuides();
		if (g != null) {
			g.clear();
			getContentPanel().repaint();
		}
	}

	/** Whether guides may be dragged out of the rulers, moved and removed. */
	public boolean areGuidesEditable() {
		return getMode() != PLAYBACK_MODE;
	}

	/** Whether guides stay on the canvas when dragged. */
	public boolean isConstrainingGuidesToContents() {
		return false;
	}

	private double getGridSpacing() {
		VisualCanvas c = canvas;
		Object o = c == null ? null : c.getValue("grid-size");
		// The canvas's "grid-size" is a Number or a Dimension2D, whose width is used; otherwise
		// the grid is 20 units.
		if (o instanceof Number)
			return ((Number) o).doubleValue();
		if (o instanceof Dimension2D)
			return ((Dimension2D) o).getWidth();
		return GRID_SPACING;
	}

	private double snap(boolean horizontalAxis, double position) {
		VisualCanvas c = canvas;
		// The grid spacing is passed only while the grid is visible; otherwise 0 is passed.
		return c == null ? position : c.getGuides().snap(horizontalAxis, position, c.isGridVisible() ? getGridSpacing() : 0);
	}

	// ---- painting ----

	public void repaint() {
		// Any repaint of the view also throws away the kept rendering.
		rendering = null;
		super.repaint();
	}

	/** Repaints the members (and the view, through {@link #getRepaintable()}) when they change. */
	public Repaintable getRepaintable() {
		return repaintable;
	}

	protected void paintContents(Graphics2D g, AffineTransform screen, AffineTransform abs, Rectangle2D bounds) {
		// Copies, so later changes to the transforms passed in do not reach the view.
		screenTransform = new AffineTransform(screen);
		rendererTransform = new AffineTransform(abs);
		VisualCanvas c = canvas;
		PageTransitionObj t = transition;
		// During a transition only the transition and the border are painted: no editing overlay,
		// rulers or guides.
		if (t != null && c != null) {
			if (!isDrawingBorderOnTop())
				paintCanvasBorder(g, c, screen, abs);
			g.setTransform(abs);
			// Elapsed time as a fraction of the duration, at most 1; 250 ms into a 1000 ms
			// transition gives 0.25. Math.max(1, ...) avoids dividing by zero for a duration of 0.
			float f = Math.min(1, (System.currentTimeMillis() - transitionStart) / (float) Math.max(1, t.getDuration()));
			t.getTransition().paint(g, transitionFrom, transitionTo, f, t.getOption());
			if (isDrawingBorderOnTop())
				paintCanvasBorder(g, c, screen, abs);
			return;
		}
		paintCanvas(c, g, screen, abs, bounds);
		if (c == null)
			return;
		g.setTransform(abs);
		if (getMode() != PLAYBACK_MODE)
			paintEditing(g);
		if (rulersVisible)
			paintRulers(g, screen, abs);
	}

	/** Paints the canvas at its final state (its border and the guides with it). */
	protected void paintCanvas(VisualCanvas paintedCanvas, Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform,
			Rectangle2D bounds) {
		paintCanvas(paintedCanvas, VisualComponent.DEFAULT_TICK, g, screenTransform, abstractTransform, bounds);
	}

	/**
	 * Paints the canvas at a moment of its playback, with its border and the guides.
	 * 
	 * @param tick the percent of the canvas's duration
	 */
	public void paintCanvas(VisualCanvas c, float tick, Graphics2D g, AffineTransform screen, AffineTransform abs, Rectangle2D bounds) {
		if (c == null)
			return;
		if (!isDrawingBorderOnTop())
			paintCanvasBorder(g, c, screen, abs);
		// A copy, so the clip and hints do not reach the border and guides painted with g.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setTransform(abs);
			if (clippingCanvas)
				g2.clip(c.getBounds());
			boolean playback = getMode() == PLAYBACK_MODE;
			g2.setRenderingHints(VisualComponent.previewHints);
			if (playback)
				g2.setRenderingHint(VisualComponent.KEY_PLAYBACK_MODE, VisualComponent.VALUE_PLAYBACK_MODE_TRUE);
			double z = getZoom();
			// As a long, so very large canvases at a high zoom do not overflow an int. A 1000 by
			// 800 canvas at zoom 2 is 3,200,000 pixels and is kept; at 2.5 it is 5,000,000 and is
			// painted directly.
			long pixels = (long) Math.ceil(c.getWidth() * z) * (long) Math.ceil(c.getHeight() * z);
			if (shouldUseCachingInPaintCanvas() && pixels > 0 && pixels <= MAX_CACHED_PIXELS) {
				BufferedImage bi = rendering;
				// Painted afresh when the canvas, zoom or tick differ from the kept rendering's,
				// or when a repaint has discarded it.
				if (bi == null || renderedCanvas != c || renderedZoom != z || renderedTick != tick) {
					// Pixels at the zoom, so the rendering is sharp; it is drawn back scaled by 1
					// / z into canvas units.
					bi = new BufferedImage((int) Math.ceil(c.getWidth() * z), (int) Math.ceil(c.getHeight() * z), BufferedImage.TYPE_INT_ARGB);
					Graphics2D gi = bi.createGraphics();
					gi.setRenderingHints(VisualComponent.previewHints);
					gi.scale(z, z);
					for (VisualCanvas layer : getPaintedCanvases(c))
						layer.paint(tick, gi, true);
					gi.dispose();
					renderedCanvas = c;
					renderedZoom = z;
					renderedTick = tick;
					rendering = bi;
				}
				g2.drawImage(bi, AffineTransform.getScaleInstance(1 / z, 1 / z), null);
			} else {
				for (VisualCanvas layer : getPaintedCanvases(c))
					layer.paint(tick, g2, true);
			}
			// The grid goes over the members, and never in playback.
			if (c.isGridVisible() && !playback)
				paintGrid(g2, c);
		} finally {
			g2.dispose();
		}
		// The border goes on top only after the members; guides are painted last, over everything.
		if (isDrawingBorderOnTop())
			paintCanvasBorder(g, c, screen, abs);
		paintGuides(g, screen, abs);
	}

	/**
	 * The canvases painted for a canvas, bottom to top: the layers its document's page is made of
	 * (a page over its master pages, in Share), else the canvases of the view; at least the canvas.
	 */
	protected VisualCanvas[] getPaintedCanvases(VisualCanvas c) {
		// When the editor finds a page for the canvas, its layers are what is painted; otherwise
		// the view's components are.
		int[] page = editor == null ? new int[0] : editor.getPageIndexForComponent(c);
		VisualComponent[] parts = page.length > 0 ? editor.getPage(page[0]) : getVisualComponents(false);
		List<VisualCanvas> list = new ArrayList<VisualCanvas>();
		for (VisualComponent v : parts) {
			if (v instanceof VisualCanvas && !list.contains(v))
				list.add((VisualCanvas) v);
		}
		// A canvas that is not among them, or a canvas other than the one shown when there is no
		// page, is painted alone.
		if (!list.contains(c) || c != canvas && page.length == 0)
			return new VisualCanvas[] { c };
		return list.toArray(new VisualCanvas[list.size()]);
	}

	/** Whether the canvas is painted from a rendering kept between paints; not while it plays. */
	protected boolean shouldUseCachingInPaintCanvas() {
		return getMode() != PLAYBACK_MODE;
	}

	/** Whether the canvas's border is painted over it rather than as a shadow under it. */
	public boolean isDrawingBorderOnTop() {
		return false;
	}

	/** Paints the border of the canvas: a shadow under it, and a line around it if asked. */
	public void paintCanvasBorder(Graphics2D g, VisualCanvas c, AffineTransform screen, AffineTransform abs) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setTransform(screen);
			// The canvas's bounds in content panel pixels; the shadow is offset 3 pixels down and
			// right.
			Rectangle r = calculateTransform().createTransformedShape(c.getBounds()).getBounds();
			if (!isDrawingBorderOnTop()) {
				g2.setColor(new Color(0, 0, 0, 60));
				g2.fillRect(r.x + 3, r.y + 3, r.width, r.height);
			}
			if (lineBorders || isDrawingBorderOnTop()) {
				g2.setColor(Color.gray);
				// The line sits just outside the canvas, so it covers none of its pixels.
				g2.drawRect(r.x - 1, r.y - 1, r.width + 1, r.height + 1);
			}
		} finally {
			g2.dispose();
		}
	}

	private void paintGrid(Graphics2D g, VisualCanvas c) {
		double s = getGridSpacing();
		// The grid is left out when its lines would be under 4 screen pixels apart: spacing 20 at
		// zoom 0.15 is 3 pixels.
		if (s * getZoom() < 4)
			return;
		g.setColor(new Color(128, 128, 128, 90));
		// 1 screen pixel at any zoom.
		g.setStroke(new BasicStroke((float) (1 / getZoom())));
		// Starts one spacing in, so no line is drawn on the canvas's edges.
		for (double x = s; x < c.getWidth(); x += s)
			g.draw(new Line2D.Double(x, 0, x, c.getHeight()));
		for (double y = s; y < c.getHeight(); y += s)
			g.draw(new Line2D.Double(0, y, c.getWidth(), y));
	}

	/** Paints the guides of the canvas shown across the view, if they are visible. */
	public void paintGuides(Graphics2D g, AffineTransform screen, AffineTransform abs) {
		Guides guides = getGuides();
		if (guides == null || !guides.areVisible())
			return;
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setTransform(screen);
			g2.setColor(GUIDE_COLOR);
			AffineTransform t = calculateTransform();
			int w = getContentPanel().getWidth(), h = getContentPanel().getHeight();
			// Guides run across the whole view, not only the canvas; true lists the horizontal
			// guides, at y positions.
			for (double y : guides.getGuides(true)) {
				int sy = (int) Math.round(t.transform(new Point2D.Double(0, y), null).getY());
				g2.drawLine(0, sy, w, sy);
			}
			for (double x : guides.getGuides(false)) {
				int sx = (int) Math.round(t.transform(new Point2D.Double(x, 0), null).getX());
				g2.drawLine(sx, 0, sx, h);
			}
		} finally {
			g2.dispose();
		}
	}

	/** The selection, the controls and what is being drawn or dragged, in canvas coordinates. */
	private void paintEditing(Graphics2D g) {
		double z = getZoom();
		g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
		// 1 screen pixel wide at any zoom.
		BasicStroke thin = new BasicStroke((float) (1 / z));
		if (editingText != null) {
			g.setColor(SELECTION_COLOR);
			// The box being typed into is outlined with 3 screen pixel dashes.
			g.setStroke(new BasicStroke((float) (1 / z), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] { (float) (3 / z) }, 0));
			g.draw(editingText.getBounds());
		}
		if (getMode() == DEFAULT_MODE) {
			g.setColor(SELECTION_COLOR);
			g.setStroke(thin);
			for (DocumentNode n : getSelectionModel().getSelection()) {
				// Only members on the canvas shown are outlined.
				if (n instanceof VisualMember && isShown((VisualMember) n))
					g.draw(((VisualMember) n).getBounds());
			}
			for (VisualComponentControls c : controls) {
				if (c.isActive()) {
					// Each controls paints on its own copy, so its stroke, colour and transform do
					// not carry over to the next.
					Graphics2D g2 = (Graphics2D) g.create();
					c.paint(g2, z);
					g2.dispose();
				}
			}
		} else if (getMode() == PAN_AND_ZOOM_MODE) {
			panAndZoomListener.paint(g);
		}
		// The move is only previewed here, translated and translucent; the document changes on
		// release.
		if (gesture == Gesture.MOVE && press != null) {
			Point2D d = getMoveDelta();
			Graphics2D g2 = (Graphics2D) g.create();
			g2.translate(d.getX(), d.getY());
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, dragAlpha));
			for (VisualMember m : moving)
				m.paint(g2, true);
			g2.dispose();
		} else if ((gesture == Gesture.MARQUEE || gesture == Gesture.CROP) && press != null) {
			g.setColor(SELECTION_COLOR);
			g.setStroke(thin);
			g.draw(getDragRectangle());
		}
		// The shape being drawn is not on the canvas yet, so it is painted here.
		if (modeShape != null)
			modeShape.paint(g, true);
		// The line from the last corner to the pointer.
		if (getMode() == POLYGON_MODE && !points.isEmpty() && current != null) {
			g.setColor(Color.gray);
			g.setStroke(thin);
			g.draw(new Line2D.Double(points.get(points.size() - 1), current));
		}
	}

	private void paintRulers(Graphics2D g, AffineTransform screen, AffineTransform abs) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setTransform(screen);
			int w = getContentPanel().getWidth(), h = getContentPanel().getHeight();
			g2.setColor(new Color(236, 236, 236));
			g2.fillRect(0, 0, w, RULER_SIZE);
			g2.fillRect(0, 0, RULER_SIZE, h);
			g2.setFont(new Font("SansSerif", Font.PLAIN, 9));
			paintRuler(g2, true, w);
			paintRuler(g2, false, h);
			if (rulerLineBorders) {
				g2.setColor(Color.gray);
				g2.drawLine(RULER_SIZE, RULER_SIZE - 1, w, RULER_SIZE - 1);
				g2.drawLine(RULER_SIZE - 1, RULER_SIZE, RULER_SIZE - 1, h);
			}
		} finally {
			g2.dispose();
		}
	}

	/** The canvas units one ruler unit spans. */
	private double getRulerUnitSize(boolean horizontal) {
		VisualCanvas c = canvas;
		// A percent ruler counts in hundredths of the canvas's side: 8 units on an 800 wide
		// canvas.
		if (rulerUnits == UnitConversion.Unit.PERCENTAGE)
			return (horizontal ? c.getWidth() : c.getHeight()) / 100.0;
		// Other units are converted at the canvas's resolution.
		return UnitConversion.convert(1, rulerUnits, UnitConversion.Unit.PIXELS, c.getResolution());
	}

	private void paintRuler(Graphics2D g, boolean horizontal, int length) {
		AffineTransform t = calculateTransform();
		double unit = getRulerUnitSize(horizontal), z = getZoom();
		// Nothing is drawn for a unit of no size.
		if (unit * z <= 0)
			return;
		double step = 1;
		int[] factors = { 2, 5, 10 };
		// Major steps run 1, 2, 5, 10, 20, 50… until one spans at least 50 screen pixels, capped
		// at 40 rounds; pixels at zoom 1 give a step of 50.
		for (int a = 0; step * unit * z < 50 && a < 40; a++)
			step = (step * factors[a % 3]) / (a % 3 == 0 ? 1 : a % 3 == 1 ? 2 : 5);
		double origin = horizontal ? t.getTranslateX() : t.getTranslateY();
		// The first major tick at or before the view's leading edge: origin 120 and 50 pixels per
		// step give floor(-2.4) = -3 steps.
		double first = Math.floor(-origin / (step * unit * z)) * step;
		g.setColor(Color.darkGray);
		// A minor tick every fifth of a step, until past the end of the view.
		for (double v = first; ; v += step / 5) {
			double s = origin + v * unit * z;
			if (s > length)
				break;
			// The remainder is compared with a tolerance, because repeated sums of step / 5 drift.
			boolean major = Math.abs(Math.IEEEremainder(v, step)) < step / 100;
			int tick = major ? RULER_SIZE : RULER_SIZE / 4;
			int p = (int) Math.round(s);
			// Ticks under the corner where the rulers meet are skipped.
			if (p < RULER_SIZE)
				continue;
			if (horizontal)
				g.drawLine(p, RULER_SIZE - tick, p, RULER_SIZE);
			else
				g.drawLine(RULER_SIZE - tick, p, RULER_SIZE, p);
			if (major) {
				// Whole values print without decimals, others with one.
				String label = Math.abs(v - Math.rint(v)) < 1e-6 ? Long.toString(Math.round(v)) : String.format("%.1f", v);
				if (horizontal)
					g.drawString(label, p + 2, 9);
				else
					g.drawString(label, 1, p + 9);
			}
		}
	}

	// ---- the selection ----

	/**
	 * The canvas shown (only it if canvasOnly) and its members, bottom to top: what a point of the
	 * view is looked for in.
	 */
	protected VisualComponent[] getVisualComponents(boolean canvasOnly) {
		VisualCanvas c = canvas;
		if (c == null)
			return new VisualComponent[0];
		List<VisualComponent> list = new ArrayList<VisualComponent>();
		// The canvas comes first, so it lies below all its members.
		list.add(c);
		if (!canvasOnly) {
			for (DocumentNode n : c.getChildArray()) {
				if (n instanceof VisualComponent)
					list.add((VisualComponent) n);
			}
		}
		return list.toArray(new VisualComponent[list.size()]);
	}

	/**
	 * The topmost component at a point of the canvas, or null.
	 * 
	 * @param includeCanvas whether a canvas is found where no member is
	 * @param tolerance how far outside its bounds (in screen pixels) a member is still found
	 * @param includeLocked whether locked members are found
	 * @param selectedOnly whether only selected components are found
	 * @param topLevelOnly true for the members on the canvas, false for the innermost member (in
	 *            groups and scroll panes)
	 * @param includeHidden whether hidden members are found
	 */
	public VisualComponent getComponentAtPoint(Point2D p, boolean includeCanvas, float tolerance, boolean includeLocked, boolean selectedOnly,
			boolean topLevelOnly, boolean includeHidden) {
		if (p == null)
			return null;
		// The tolerance in canvas units: 3 screen pixels at zoom 2 is 1.5.
		double tol = tolerance / getZoom();
		SelectionModel s = getSelectionModel();
		VisualComponent[] all = getVisualComponents(false);
		// Topmost first, as later children are painted over earlier ones.
		for (int a = all.length - 1; a >= 0; a--) {
			VisualComponent hit;
			// The canvas is first in the list, so it is found only where no member is hit.
			if (all[a] instanceof VisualCanvas)
				hit = includeCanvas && all[a].getBounds().contains(p) ? all[a] : null;
			else
				hit = hit(all[a], p, tol, includeLocked, topLevelOnly, includeHidden);
			// With selectedOnly, an unselected hit is passed over and the search goes on below it.
			if (hit != null && (!selectedOnly || s.contains(hit)))
				return hit;
		}
		return null;
	}

	private static VisualComponent hit(DocumentNode n, Point2D p, double tol, boolean includeLocked, boolean topLevelOnly, boolean includeHidden) {
		if (!(n instanceof VisualMember))
			return null;
		VisualMember m = (VisualMember) n;
		if ((!includeHidden && !m.isVisible()) || (!includeLocked && m.isLocked()))
			return null;
		Rectangle2D b = m.getBounds();
		// The bounds are grown by the tolerance on every side.
		b.setRect(b.getX() - tol, b.getY() - tol, b.getWidth() + 2 * tol, b.getHeight() + 2 * tol);
		if (!b.contains(p))
			return null;
		if (!topLevelOnly) {
			DocumentNode[] children = m.getChildArray();
			// The outer member's bounds must contain the point before its children are searched,
			// topmost first.
			for (int a = children.length - 1; a >= 0; a--) {
				VisualComponent inner = hit(children[a], p, tol, includeLocked, false, includeHidden);
				if (inner != null)
					return inner;
			}
		}
		// A member no child of which is hit is the hit itself.
		return m;
	}

	/** Selects every member of the canvas; false if it has none. */
	public boolean selectAll() {
		VisualCanvas c = canvas;
		if (c == null || c.getChildCount() == 0)
			return false;
		getSelectionModel().setSelection(c.getChildArray());
		return true;
	}

	/** Selects the member after the one selected (the first after the last, or after the canvas). */
	public void incrementSelection() {
		stepSelection(1);
	}

	public void decrementSelection() {
		stepSelection(-1);
	}

	private void stepSelection(int step) {
		VisualCanvas c = canvas;
		if (c == null || c.getChildCount() == 0)
			return;
		DocumentNode lead = getSelectionModel().getLeadingSelection();
		// With no member selected, stepping forward starts at the first member and back at the
		// last.
		int n = c.getChildCount(), i = lead == null ? -1 : c.getIndex(lead);
		// Wraps around: with 4 members, forward from index 3 gives 0, back from 0 gives 3.
		i = i < 0 ? (step > 0 ? 0 : n - 1) : (i + step + n) % n;
		getSelectionModel().setSingleSelection(c.getChildAt(i));
	}

	/** The selected members that may be moved: on the canvas shown, outermost, not locked. */
	private VisualMember[] getMovableSelection(SelectionModel s) {
		List<VisualMember> list = new ArrayList<VisualMember>();
		// Members inside selected groups are left out, so nothing is moved twice.
		for (DocumentNode n : DocumentNodeUtils.filterRootObjects(s.getSelection())) {
			if (n instanceof VisualMember && !n.isLocked() && isShown((VisualMember) n))
				list.add((VisualMember) n);
		}
		return list.toArray(new VisualMember[list.size()]);
	}

	/**
	 * Adds copies of the selected members, moved by an offset, after them, in one undoable
	 * action, and selects the copies.
	 * 
	 * @return false if nothing was copied
	 */
	public boolean duplicateSelection(DocumentEditor docEditor, double offsetX, double offsetY) {
		VisualMember[] m = getMovableSelection(docEditor.getSelectionModel());
		if (m.length == 0)
			return false;
		ActionManager am = docEditor.getActionManager();
		try {
			// One context and one combined action, so all the copies are added and undone
			// together.
			Action.InitiatingActionContext context = am.newActionContext();
			Action[] adds = new Action[m.length];
			VisualMember[] copies = new VisualMember[m.length];
			for (int a = 0; a < m.length; a++) {
				copies[a] = m[a].cloneNode();
				copies[a].translate(offsetX, offsetY);
				// Each copy goes into its original's parent, placed by the original.
				adds[a] = new AddAction(context, new TreePosition(m[a].getParent(), m[a]), new DocumentNode[] { copies[a] }, false,
						AddAction.AddType.CLONED);
			}
			Action action = new CombinedAction(context, adds);
			action.setSelectionAfterAction(copies);
			am.perform(action);
			return true;
		} catch (LockedException e) {
			ErrorManager.println(e);
			return false;
		}
	}

	/** Moves members by an offset, in one undoable action. */
	private void move(VisualMember[] m, double dx, double dy, Object eventKey) {
		// An empty or zero move makes no action.
		if (m.length == 0 || (dx == 0 && dy == 0))
			return;
		try {
			MoveAction action = new MoveAction(editor.getActionManager().newActionContext(), m, dx, dy, eventKey);
			// the steps of one gesture (a key held) undo as one: the key's release commits them
			action.setBufferedLocally(eventKey != null);
			editor.getActionManager().perform(action);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	/** Moves members by an offset of the canvas; undo moves them back. */
	static class MoveAction extends Action {
		private static final long serialVersionUID = 1L;
		final double dx, dy;

		MoveAction(InitiatingActionContext context, VisualMember[] members, double dx, double dy, Object eventKey) throws LockedException {
			super(context, members, eventKey);
			this.dx = dx;
			this.dy = dy;
		}

		/**
		 * Always allowed to join an earlier action.
		 */
		protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
			return true;
		}

		protected void doWork(ActionContext context, TaskDescription taskDescription) {
			for (DocumentNode n : getChangedObjects(context))
				((VisualMember) n).translate(dx, dy);
		}

		protected void undoWork(ActionContext context, TaskDescription taskDescription) {
			for (DocumentNode n : getChangedObjects(context))
				((VisualMember) n).translate(-dx, -dy);
		}
	}

	/** Adds members to the canvas, centred on a point of it, and selects them. */
	void addToCanvas(VisualMember[] m, Point2D center, AddAction.AddType type, TaskDescription td) throws LockedException {
		VisualCanvas c = canvas;
		if (c == null || m.length == 0)
			return;
		if (center != null) {
			// The union of all their bounds is centred on the point, and each member moves by the
			// same offset: a union centred at (50, 50) and a point (200, 100) move each by (150,
			// 50).
			Rectangle2D b = m[0].getBounds();
			for (VisualMember member : m)
				b = b.createUnion(member.getBounds());
			for (VisualMember member : m)
				member.translate(center.getX() - b.getCenterX(), center.getY() - b.getCenterY());
		}
		// Checked before adding; on cancellation the members are moved but not added.
		if (td != null)
			td.checkCancellation();
		// Added on top of the canvas's members.
		AddAction action = new AddAction(editor.getActionManager().newActionContext(), c, m, c.getChildCount(), false, type, null);
		action.setSelectionAfterAction(m);
		editor.getActionManager().perform(action);
	}

	// ---- typing in a text box ----

	/**
	 * Starts or ends typing into a text box on the canvas. A box that empties when typing begins
	 * does so now; when typing ends, what was typed becomes one undoable action.
	 */
	public void setTextBoxEditing(VisualTextBox tb, boolean editing) {
		if (editing) {
			// Starting to type into the box already being typed into changes nothing.
			if (editingText == tb)
				return;
			// Typing into another box is committed first.
			if (editingText != null)
				setTextBoxEditing(editingText, false);
			editingText = tb;
			// A copy, so the typing does not change it.
			textBefore = (Paragraph) tb.getTextBox().getParagraph().clone();
			textUndo.clear();
			textRedo.clear();
			tb.setEditing(true);
			// The flag is cleared, so only the first editing empties the box; the emptying is a
			// typing step and undoes within the typing.
			if (tb.isDeleteTextWhenEditingBegins()) {
				tb.getTextBox().setDeleteTextWhenEditingBegins(false);
				edit(0, tb.getTextLength(), "");
			}
			setCaret(tb.getTextLength());
			getContentPanel().requestFocusInWindow();
		} else {
			// A box not being typed into here only leaves its editing state.
			if (editingText != tb) {
				tb.setEditing(false);
				return;
			}
			editingText = null;
			tb.setEditing(false);
			lastTextAttributes = tb.getAttributes();
			Paragraph after = (Paragraph) tb.getTextBox().getParagraph().clone();
			// An action is made when the text differs or any step was typed, since styles may
			// change while the text stays the same.
			if (!after.getText().equals(textBefore.getText()) || !textUndo.isEmpty()) {
				// The box is set back to its old text and the action sets the typed text, so undo
				// and redo move between the two; if the document is locked, the typed text is put
				// back with no action.
				setParagraph(tb, textBefore);
				try {
					editor.getActionManager().perform(new TextAction(editor.getActionManager().newActionContext(), tb, textBefore, after));
				} catch (LockedException e) {
					setParagraph(tb, after);
					ErrorManager.println(e);
				}
			}
			textUndo.clear();
			textRedo.clear();
		}
		repaintable.repaint(tb);
	}

	/** The text box being typed into, or null. */
	public VisualTextBox getEditingTextBox() {
		return editingText;
	}

	/** The style of the text typed last in this view (of its first letter), or null. */
	public javax.swing.text.AttributeSet getLastTextAttributes() {
		return lastTextAttributes;
	}

	private void setCaret(int offset) {
		// The caret stays within 0 and the text's length; -1 is passed as the selection's second
		// value.
		caret = Math.max(0, Math.min(editingText.getTextLength(), offset));
		editingText.setSelection(caret, -1);
	}

	/** Replaces a range of the text being typed with a string, as an undo step of the typing. */
	private void edit(int start, int end, String s) {
		VisualTextBox tb = editingText;
		// A copy before every change is one typing undo step; any new change ends what could be
		// redone.
		textUndo.add((Paragraph) tb.getTextBox().getParagraph().clone());
		textRedo.clear();
		Paragraph p = tb.getTextBox().getParagraph();
		// A replacement is a delete then an insert at start; an empty string only deletes.
		if (end > start)
			p.delete(start, end);
		if (s.length() > 0)
			p.insert(start, s);
		refit(tb);
		setCaret(start + s.length());
	}

	static void setParagraph(VisualTextBox tb, Paragraph p) {
		// A copy, so the paragraphs kept for undo stay as they are when the box is typed in.
		tb.getTextBox().setParagraph((Paragraph) p.clone());
		refit(tb);
	}

	/** Fits the box's height to its text again. */
	private static void refit(VisualTextBox tb) {
		// Setting the bounds to what they are makes the box fit its text again.
		tb.setUntransformedBounds(tb.getUntransformedBounds());
		tb.setDirty(true);
	}

	private void type(KeyEvent e) {
		int len = editingText.getTextLength();
		// Keys not listed return without being consumed, so keyTyped gets the characters.
		switch (e.getKeyCode()) {
		case KeyEvent.VK_BACK_SPACE:
			if (caret > 0)
				edit(caret - 1, caret, "");
			break;
		case KeyEvent.VK_DELETE:
			if (caret < len)
				edit(caret, caret + 1, "");
			break;
		case KeyEvent.VK_LEFT:
			setCaret(caret - 1);
			break;
		case KeyEvent.VK_RIGHT:
			setCaret(caret + 1);
			break;
		case KeyEvent.VK_HOME:
		// There are no lines to move between: Up goes to the start, Down to the end.
		case KeyEvent.VK_UP:
			setCaret(0);
			break;
		case KeyEvent.VK_END:
		case KeyEvent.VK_DOWN:
			setCaret(len);
			break;
		case KeyEvent.VK_ENTER:
			edit(caret, caret, "\n");
			break;
		case KeyEvent.VK_ESCAPE:
			// Escape commits the typing rather than discarding it.
			setTextBoxEditing(editingText, false);
			return;
		default:
			return;
		}
		e.consume();
		repaintable.repaint(editingText);
	}

	/** Sets a text box's text (and its styles) from one paragraph to another; undo sets it back. */
	static class TextAction extends Action {
		private static final long serialVersionUID = 1L;
		final Paragraph before, after;

		TextAction(InitiatingActionContext context, VisualTextBox tb, Paragraph before, Paragraph after) throws LockedException {
			super(context, new DocumentNode[] { tb });
			this.before = before;
			this.after = after;
		}

		/**
		 * Never joined to another action, so each typing session undoes alone.
		 */
		protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
			return false;
		}

		protected void doWork(ActionContext context, TaskDescription taskDescription) {
			setParagraph((VisualTextBox) getChangedObjects(context)[0], after);
		}

		protected void undoWork(ActionContext context, TaskDescription taskDescription) {
			setParagraph((VisualTextBox) getChangedObjects(context)[0], before);
		}
	}

	// ---- drawing ----

	/**
	 * Chooses the shape {@link #SHAPE_MODE} draws (a VisualShape, or a Shape) and enters that
	 * mode.
	 */
	public void setShapeMode(Object shape) {
		// Anything that is not a VisualShape must be a Shape, or the cast fails.
		if (shape instanceof VisualShape) {
			shapeTemplate = (VisualShape) shape;
		} else {
			shapeTemplate = new VisualShape();
			shapeTemplate.setShape((Shape) shape, false);
		}
		setMode(SHAPE_MODE);
	}

	/** The shape {@link #SHAPE_MODE} draws, or null if none was chosen. */
	public VisualShape getShape() {
		return shapeTemplate;
	}

	/** The shape being drawn, not added to the canvas yet, or null. */
	public VisualMember getModeShape() {
		return modeShape;
	}

	private void cancelDrawing() {
		// Points taken back are forgotten too, so there is nothing to redo.
		modeShape = null;
		points.clear();
		undonePoints.clear();
	}

	private static VisualShape newShape(boolean closed) {
		VisualShape s = new VisualShape();
		// Unfinished while it is drawn; only a closed outline is filled.
		s.setFinished(false);
		s.setFillActive(closed);
		return s;
	}

	private static Path2D.Double polyline(List<Point2D> points, boolean closed) {
		Path2D.Double p = new Path2D.Double();
		for (int a = 0; a < points.size(); a++) {
			if (a == 0)
				p.moveTo(points.get(a).getX(), points.get(a).getY());
			else
				p.lineTo(points.get(a).getX(), points.get(a).getY());
		}
		if (closed)
			p.closePath();
		return p;
	}

	private void updatePolygon() {
		if (points.isEmpty()) {
			modeShape = null;
			return;
		}
		if (modeShape == null)
			modeShape = newShape(false);
		modeShape.setShape(polyline(points, false), false);
	}

	private void finishPolygon(boolean closed) {
		VisualShape s = modeShape;
		// With fewer than 2 corners, no shape is made.
		if (s == null || points.size() < 2) {
			cancelDrawing();
			return;
		}
		s.setShape(polyline(points, closed), false);
		s.setFillActive(closed);
		addDrawnShape(s);
	}

	private void finishFreehand() {
		VisualShape s = modeShape;
		if (s == null || points.size() < 2) {
			cancelDrawing();
			return;
		}
		// The tolerance is 1.5 screen pixels in canvas units: 0.5 at zoom 3.
		SimpleVectorizer v = new SimpleVectorizer(1.5 / getZoom());
		s.setShape(v.createPath(points.toArray(new Point2D[points.size()])), false);
		s.setVectorizer(v);
		addDrawnShape(s);
	}

	private VisualShape drawnShape(Rectangle2D r) {
		if (shapeTemplate == null)
			return null;
		// A copy, so the template draws again.
		VisualShape s = (VisualShape) shapeTemplate.cloneNode();
		s.setFinished(false);
		s.setBounds(r);
		return s;
	}

	private void addDrawnShape(VisualShape s) {
		// The drawing state is cleared first, so a locked document also ends the drawing.
		cancelDrawing();
		s.setFinished(true);
		try {
			// Added on top of the canvas's members and selected.
			AddAction action = new AddAction(editor.getActionManager().newActionContext(), canvas, s, canvas.getChildCount(), false,
					AddAction.AddType.NORMAL);
			action.setSelectionAfterAction(s);
			editor.getActionManager().perform(action);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	/** Whether a drawing or typing under way has a step to undo. */
	public boolean canUndo() {
		// Typing takes precedence; polygon corners count only in polygon mode.
		return editingText != null ? !textUndo.isEmpty() : getMode() == POLYGON_MODE && !points.isEmpty();
	}

	public boolean canRedo() {
		return editingText != null ? !textRedo.isEmpty() : getMode() == POLYGON_MODE && !undonePoints.isEmpty();
	}

	/**
	 * Takes back the last step of the typing or polygon under way.
	 * 
	 * @return false if there is none (the document's own undo applies then)
	 */
	public boolean undo() {
		if (!canUndo())
			return false;
		if (editingText != null) {
			textRedo.add((Paragraph) editingText.getTextBox().getParagraph().clone());
			setParagraph(editingText, textUndo.remove(textUndo.size() - 1));
			// The caret goes to the end of the text as it is now.
			setCaret(editingText.getTextLength());
			repaintable.repaint(editingText);
		} else {
			// The corner taken back can be redone until a new corner is added.
			undonePoints.add(points.remove(points.size() - 1));
			updatePolygon();
			getContentPanel().repaint();
		}
		return true;
	}

	public boolean redo() {
		if (!canRedo())
			return false;
		if (editingText != null) {
			textUndo.add((Paragraph) editingText.getTextBox().getParagraph().clone());
			setParagraph(editingText, textRedo.remove(textRedo.size() - 1));
			setCaret(editingText.getTextLength());
			repaintable.repaint(editingText);
		} else {
			points.add(undonePoints.remove(undonePoints.size() - 1));
			updatePolygon();
			getContentPanel().repaint();
		}
		return true;
	}

	// ---- colour picking and cropping ----

	private void pickColor(Point2D p) {
		// A 1 by 1 image translated so the point falls on its pixel; the whole canvas is painted
		// into it at zoom 1.
		BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.translate(-p.getX(), -p.getY());
		canvas.paint(g, true);
		g.dispose();
		Window w = SwingUtilities.getWindowAncestor(this);
		// The window's paint is set only when there is an ApplicationFrame or a JFrame ancestor.
		JFrame frame = getApplicationFrame() != null ? getApplicationFrame() : w instanceof JFrame ? (JFrame) w : null;
		if (frame != null)
			PaintObservable.get(frame).setPaint(new Color(bi.getRGB(0, 0)));
	}

	/** Crops the selected pictures to a rectangle of the canvas. */
	private void crop(Rectangle2D r) {
		List<VisualImage> images = new ArrayList<VisualImage>();
		List<Rectangle2D> clips = new ArrayList<Rectangle2D>();
		for (VisualImage image : getSelectionModel().getSelection(VisualImage.class)) {
			// The part of the rectangle over each picture; locked pictures and those it misses are
			// skipped.
			Rectangle2D shown = r.createIntersection(image.getBounds());
			if (image.isLocked() || shown.isEmpty())
				continue;
			images.add(image);
			try {
				Rectangle2D u = image.getUntransformedBounds();
				// The shown part is mapped back into the picture's untransformed space and scaled
				// to image pixels: untransformed 200 wide at x 0 with a 400 pixel image gives kx
				// 2, so x 50 and width 100 become a clip at 100, 200 wide.
				Rectangle2D in = image.getTransform().createInverse().createTransformedShape(shown).getBounds2D();
				double kx = image.getImageSize().width / u.getWidth(), ky = image.getImageSize().height / u.getHeight();
				clips.add(new Rectangle2D.Double((in.getX() - u.getX()) * kx, (in.getY() - u.getY()) * ky, in.getWidth() * kx, in.getHeight() * ky));
			} catch (NoninvertibleTransformException e) {
				// A picture whose transform cannot be inverted stops the whole crop, and nothing
				// is clipped.
				return;
			}
		}
		if (images.isEmpty())
			return;
		try {
			Action.InitiatingActionContext context = editor.getActionManager().newActionContext();
			// One clip action per picture under one context, combined so the crop undoes as one
			// step.
			Action[] clipActions = new Action[images.size()];
			for (int a = 0; a < clipActions.length; a++)
				clipActions[a] = new SetClipAction(context, new VisualImage[] { images.get(a) }, clips.get(a), null);
			editor.getActionManager().perform(new CombinedAction(context, clipActions));
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	// ---- links ----

	/**
	 * Follows a link: shows the page it leads to, or opens its file, web or mail address.
	 * 
	 * @throws IllegalArgumentException if it leads to a page there is not
	 */
	public void gotoLink(Hyperlink link) {
		if (link == null || link.getType() == Hyperlink.TYPE_NONE)
			return;
		// Resolved against the canvas shown.
		Object target = link.getResolvedObject(canvas);
		if (target instanceof VisualCanvas) {
			doSetCanvas((VisualCanvas) target, true, false);
		} else if (link.getType() <= Hyperlink.TYPE_CANVAS) {
			if (!(target instanceof File))
				throw new IllegalArgumentException("No page for the link " + link);
			open(((File) target).toURI(), false);
		} else if (target != null) {
			String s = target.toString();
			// "mailto:" is added to a mail address that lacks it.
			open(URI.create(link.getType() == Hyperlink.TYPE_MAILTO && !s.startsWith("mailto:") ? "mailto:" + s : s),
					link.getType() == Hyperlink.TYPE_MAILTO);
		}
	}

	private static void open(URI uri, boolean mail) {
		try {
			// Where the desktop is not supported, links out of the document do nothing.
			if (!Desktop.isDesktopSupported())
				return;
			if (mail)
				Desktop.getDesktop().mail(uri);
			else if ("file".equals(uri.getScheme()))
				Desktop.getDesktop().open(new File(uri));
			else
				Desktop.getDesktop().browse(uri);
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	/** The link of the member at a point (or of a group holding it), or null. */
	private Hyperlink getLinkAt(Point2D p) {
		// Starts at the innermost member there, locked ones included, then goes up through its
		// groups; the first link found wins.
		for (DocumentNode n = getComponentAtPoint(p, false, 0, true, false, false, false); n instanceof VisualMember; n = n.getParent()) {
			Hyperlink link = ((VisualMember) n).getLink();
			if (link != null && link.getType() != Hyperlink.TYPE_NONE)
				return link;
		}
		return null;
	}

	// ---- menus and full screen ----

	/**
	 * Shows the contextual menu of a component; this view has none.
	 * 
	 * @return true if a menu was shown
	 */
	public boolean showContextualMenu(WorkspaceMode mode, VisualComponent c, MouseEvent e) {
		return false;
	}

	/** Whether a contextual menu of this view is showing. */
	public boolean isPopupVisible() {
		return false;
	}

	/**
	 * Shows a canvas in a new view covering the screen, in a mode (as playback); Escape closes it.
	 */
	public void showFullScreen(VisualCanvas c, WorkspaceMode mode) {
		JPanel holder = new JPanel(new BorderLayout());
		holder.setBackground(Color.black);
		FullScreenWindow window = new FullScreenWindow(holder);
		// A new view on the same editor, so the document shown is the same one.
		final VisualCanvasPanel panel = createFullScreenPanel(window);
		panel.setPreviewBGFill(Color.black);
		panel.setScrollbarVisible(false);
		holder.add(panel, BorderLayout.CENTER);
		panel.setCanvas(c);
		panel.setMode(mode);
		window.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				// Closing removes the full-screen view's listeners from the editor.
				panel.tearDownFullscreen();
			}
		});
		window.showFullScreen();
		window.validate();
		// Zoomed once the window is shown and laid out, at its full-screen size.
		panel.setZoom(ZOOM_TO_FIT);
		panel.getContentPanel().requestFocusInWindow();
	}

	/** The view a full-screen window shows. */
	protected VisualCanvasPanel createFullScreenPanel(FullScreenWindow window) {
		return new VisualCanvasPanel(editor);
	}

	/** Called when the full-screen window of this view closes: the view stops following the document. */
	protected void tearDownFullscreen() {
		if (editor.getSelectionModel() != null)
			editor.getSelectionModel().removeChangeListener(selectionListener);
		if (editor.getActionManager() != null)
			editor.getActionManager().removeActionListener(actionListener);
		for (VisualComponentControls c : controls)
			c.removeChangeListener(controlsListener);
		transitionTimer.stop();
	}

	// ---- the mouse and the keys ----

	private Rectangle2D getDragRectangle() {
		// The same rectangle whichever way the drag went.
		return new Rectangle2D.Double(Math.min(press.getX(), current.getX()), Math.min(press.getY(), current.getY()),
				Math.abs(current.getX() - press.getX()), Math.abs(current.getY() - press.getY()));
	}

	/** How far the members being moved go: the drag, their top left corner snapped to guides and grid. */
	private Point2D getMoveDelta() {
		// The raw drag, then the moved members' top left corner snapped: a union at x 95 dragged
		// by 8 snaps 103 to 100, so dx becomes 5.
		double dx = current.getX() - press.getX(), dy = current.getY() - press.getY();
		if (moving.length > 0) {
			Rectangle2D b = moving[0].getBounds();
			for (VisualMember m : moving)
				b = b.createUnion(m.getBounds());
			dx = snap(false, b.getX() + dx) - b.getX();
			dy = snap(true, b.getY() + dy) - b.getY();
		}
		return new Point2D.Double(dx, dy);
	}

	/** The guide near a point of the view (screen pixels), or -1; sets guideHorizontal. */
	private int findGuide(Point s) {
		Guides guides = getGuides();
		if (guides == null || !guides.areVisible() || guides.areLocked())
			return -1;
		AffineTransform t = calculateTransform();
		for (int h = 0; h < 2; h++) {
			double[] g = guides.getGuides(h == 0);
			for (int i = 0; i < g.length; i++) {
				// Only y matters for horizontal guides and only x for vertical ones; horizontal
				// guides are tried first, within 3 pixels.
				Point2D sp = t.transform(new Point2D.Double(g[i], g[i]), null);
				if (Math.abs((h == 0 ? sp.getY() : sp.getX()) - (h == 0 ? s.y : s.x)) <= 3) {
					guideHorizontal = h == 0;
					return i;
				}
			}
		}
		return -1;
	}

	/** Starts dragging a guide out of a ruler, or a guide there is. */
	private boolean pressGuide(Point s) {
		Guides guides = getGuides();
		if (guides == null || !areGuidesEditable())
			return false;
		// A press on a ruler makes a new guide and shows the guides; the top ruler, and the corner
		// where both meet, give horizontal guides.
		if (rulersVisible && (s.y < RULER_SIZE || s.x < RULER_SIZE) && !guides.areLocked()) {
			guideHorizontal = s.y < RULER_SIZE;
			guides.setVisible(true);
			Point2D p = toCanvas(s);
			guideIndex = guides.addGuide(guideHorizontal, guideHorizontal ? p.getY() : p.getX());
		} else {
			guideIndex = findGuide(s);
		}
		if (guideIndex < 0)
			return false;
		gesture = Gesture.GUIDE;
		return true;
	}

	private void dragGuide(Point s, boolean released) {
		Guides guides = getGuides();
		Point2D p = toCanvas(s);
		double v = guideHorizontal ? p.getY() : p.getX();
		if (isConstrainingGuidesToContents())
			v = Math.max(0, Math.min(guideHorizontal ? canvas.getHeight() : canvas.getWidth(), v));
		boolean overRuler = rulersVisible && (guideHorizontal ? s.y < RULER_SIZE : s.x < RULER_SIZE);
		// Released over its ruler, or above or left of the view, the guide is removed.
		if (released && (overRuler || (guideHorizontal ? s.y < 0 : s.x < 0)))
			guides.removeGuide(guideHorizontal, guideIndex);
		else
			guides.moveGuide(guideHorizontal, guideIndex, v);
		getContentPanel().repaint();
	}

	/** Handles the mouse and the keys over the canvas in every mode but moving and pan and zoom. */
	private class Input extends MouseAdapter implements KeyListener {
		public void mousePressed(MouseEvent e) {
			if (!isEnabled() || canvas == null)
				return;
			Point2D p = toCanvas(e.getPoint());
			WorkspaceMode mode = getMode();
			// A popup press selects what is under it, unless it is already selected, so the menu
			// acts on it.
			if (mode != PLAYBACK_MODE && isPopupTrigger(e)) {
				VisualComponent c = getComponentAtPoint(p, true, 3, true, false, true, false);
				if (c != null && !getSelectionModel().contains(c))
					getSelectionModel().setSingleSelection(c);
				showContextualMenu(mode, c, e);
				return;
			}
			// Only the left button starts gestures.
			if (!SwingUtilities.isLeftMouseButton(e))
				return;
			press = current = p;
			gesture = Gesture.NONE;
			// In playback a press only follows links.
			if (mode == PLAYBACK_MODE) {
				Hyperlink link = getLinkAt(p);
				if (link != null)
					gotoLink(link);
				return;
			}
			// Guides take a press before any editing mode does.
			if (pressGuide(e.getPoint()))
				return;
			if (mode == DEFAULT_MODE)
				pressDefault(e, p);
			else if (mode == FREEHAND_MODE) {
				cancelDrawing();
				points.add(p);
				modeShape = newShape(false);
				gesture = Gesture.DRAW;
			} else if (mode == POLYGON_MODE) {
				// A press within 5 screen pixels of the first corner closes a polygon of more than
				// 2 corners.
				if (points.size() > 2 && toScreenDistance(points.get(0), p) <= 5) {
					finishPolygon(true);
				} else {
					points.add(p);
					// A new corner ends what could be redone.
					undonePoints.clear();
					updatePolygon();
				}
			} else if (mode == SHAPE_MODE) {
				gesture = Gesture.DRAW;
			} else if (mode == EYEDROPPER_MODE) {
				pickColor(p);
			} else if (mode == CROPPING_MODE) {
				gesture = Gesture.CROP;
			}
			getContentPanel().repaint();
		}

		private double toScreenDistance(Point2D a, Point2D b) {
			return a.distance(b) * getZoom();
		}

		private void pressDefault(MouseEvent e, Point2D p) {
			if (editingText != null) {
				// A press inside the box being typed into puts the caret at the end; the caret is
				// not placed at the press.
				if (editingText.getBounds().contains(p)) {
					setCaret(editingText.getTextLength());
					return;
				}
				setTextBoxEditing(editingText, false);
			}
			// Last to first, so the controls painted on top get the press first.
			for (int a = controls.size() - 1; a >= 0; a--) {
				VisualComponentControls c = controls.get(a);
				if (c.isActive() && c.mousePressed(p, getZoom(), e.getModifiersEx())) {
					pressedControls = c;
					gesture = Gesture.CONTROLS;
					return;
				}
			}
			SelectionModel s = getSelectionModel();
			VisualComponent hit = getComponentAtPoint(p, true, 3, true, false, true, false);
			// Shift or Meta adds the member to the selection or takes it out.
			boolean toggle = e.isShiftDown() || (e.getModifiersEx() & InputEvent.META_DOWN_MASK) != 0;
			if (hit instanceof VisualMember) {
				if (toggle) {
					List<DocumentNode> list = new ArrayList<DocumentNode>(Arrays.asList(s.getSelection()));
					if (!list.remove(hit))
						list.add(hit);
					// The canvas is never selected together with members.
					list.remove(canvas);
					s.setSelection(DocumentNodeUtils.toDocumentNodeArray(list));
					return;
				}
				// Pressing a selected member keeps the rest of the selection, so all of it moves.
				if (!s.contains(hit))
					s.setSingleSelection(hit);
				moving = getMovableSelection(s);
				gesture = moving.length > 0 ? Gesture.MOVE : Gesture.NONE;
			} else {
				if (!toggle)
					s.setSingleSelection(hit == null ? canvas : hit);
				if (marqueeEnabled)
					gesture = Gesture.MARQUEE;
			}
		}

		public void mouseDragged(MouseEvent e) {
			if (!isEnabled() || canvas == null || press == null)
				return;
			current = toCanvas(e.getPoint());
			switch (gesture) {
			case CONTROLS:
				pressedControls.mouseDragged(current, e.getModifiersEx());
				break;
			case GUIDE:
				dragGuide(e.getPoint(), false);
				break;
			case DRAW:
				if (getMode() == FREEHAND_MODE) {
					points.add(current);
					modeShape.setShape(polyline(points, false), false);
				} else {
					// The shape is made again from the template for each drag step.
					modeShape = drawnShape(getShapeRectangle(e.isShiftDown()));
				}
				break;
			default:
				break;
			}
			getContentPanel().repaint();
		}

		private Rectangle2D getShapeRectangle(boolean square) {
			Rectangle2D r = getDragRectangle();
			if (square) {
				double d = Math.max(r.getWidth(), r.getHeight());
				// A square side is the larger of the two, laid toward the drag: press (10, 10) and
				// pointer (0, 40) give a 30 unit square at (-20, 10).
				r.setRect(current.getX() < press.getX() ? press.getX() - d : press.getX(), current.getY() < press.getY() ? press.getY() - d : press.getY(),
						d, d);
			}
			return r;
		}

		public void mouseReleased(MouseEvent e) {
			if (canvas == null || press == null || !SwingUtilities.isLeftMouseButton(e))
				return;
			current = toCanvas(e.getPoint());
			Gesture g = gesture;
			// Cleared before the gesture is carried out, so no gesture stays set once the button
			// is up.
			gesture = Gesture.NONE;
			switch (g) {
			case CONTROLS:
				pressedControls.mouseReleased(current, e.getModifiersEx());
				pressedControls = null;
				break;
			case MOVE:
				Point2D d = getMoveDelta();
				if (d.getX() != 0 || d.getY() != 0) {
					// With Alt held at release, copies are added at the offset and the originals
					// stay.
					if (e.isAltDown())
						duplicateSelection(editor, d.getX(), d.getY());
					else
						move(moving, d.getX(), d.getY(), null);
				}
				moving = new VisualMember[0];
				break;
			case MARQUEE:
				Rectangle2D r = getDragRectangle();
				// A drag of 2 screen pixels or less either way leaves the selection set on the
				// press; an empty marquee selects the canvas.
				if (r.getWidth() * getZoom() > 2 || r.getHeight() * getZoom() > 2) {
					List<DocumentNode> list = new ArrayList<DocumentNode>();
					for (DocumentNode n : canvas.getChildArray()) {
						// Only visible members directly on the canvas are taken.
						if (n instanceof VisualMember && ((VisualMember) n).isVisible() && ((VisualMember) n).getBounds().intersects(r))
							list.add(n);
					}
					getSelectionModel().setSelection(list.isEmpty() ? new DocumentNode[] { canvas } : DocumentNodeUtils.toDocumentNodeArray(list));
				}
				break;
			case GUIDE:
				dragGuide(e.getPoint(), true);
				// what the window offers depends on the guides too (crop to guides...)
				firePropertyChange(CANVAS_PROPERTY, null, canvas);
				break;
			case DRAW:
				if (getMode() == FREEHAND_MODE) {
					finishFreehand();
				} else {
					Rectangle2D sr = getShapeRectangle(e.isShiftDown());
					// A click (under 3 screen pixels both ways) makes a 100 by 100 shape centred
					// on it.
					if (sr.getWidth() * getZoom() < 3 && sr.getHeight() * getZoom() < 3)
						sr = new Rectangle2D.Double(press.getX() - 50, press.getY() - 50, 100, 100);
					VisualShape s = drawnShape(sr);
					// With no shape chosen, nothing is added.
					if (s != null)
						addDrawnShape(s);
					else
						cancelDrawing();
				}
				break;
			case CROP:
				crop(getDragRectangle());
				break;
			default:
				break;
			}
			press = null;
			getContentPanel().repaint();
		}

		public void mouseClicked(MouseEvent e) {
			if (canvas == null || e.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(e))
				return;
			Point2D p = toCanvas(e.getPoint());
			if (getMode() == POLYGON_MODE) {
				// A double click ends the polygon open.
				finishPolygon(false);
			} else if (getMode() == DEFAULT_MODE) {
				DocumentNode hit = getComponentAtPoint(p, false, 3, false, false, true, false);
				// A scroll pane's first child is the text box to type into.
				if (hit instanceof VisualScrollPane && hit.getChildCount() > 0)
					hit = hit.getChildAt(0);
				if (hit instanceof VisualTextBox)
					setTextBoxEditing((VisualTextBox) hit, true);
			}
		}

		public void mouseMoved(MouseEvent e) {
			if (canvas == null)
				return;
			Point2D p = toCanvas(e.getPoint());
			if (getMode() == POLYGON_MODE) {
				current = p;
				getContentPanel().repaint();
			} else if (getMode() == PLAYBACK_MODE) {
				// The hand shows over links.
				getContentPanel().setCursor(Cursor.getPredefinedCursor(getLinkAt(p) != null ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
			} else if (getMode() == DEFAULT_MODE && areGuidesEditable()) {
				int g = findGuide(e.getPoint());
				getContentPanel().setCursor(Cursor.getPredefinedCursor(g < 0 ? Cursor.DEFAULT_CURSOR : guideHorizontal ? Cursor.N_RESIZE_CURSOR
						: Cursor.E_RESIZE_CURSOR));
			}
		}

		public void keyPressed(KeyEvent e) {
			if (canvas == null)
				return;
			WorkspaceMode mode = getMode();
			if (editingText != null) {
				// While typing, the box gets every key.
				type(e);
			} else if (mode == POLYGON_MODE && (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_ESCAPE)) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
					finishPolygon(false);
				else
					cancelDrawing();
				getContentPanel().repaint();
			} else if (mode == PLAYBACK_MODE && e.getKeyCode() == KeyEvent.VK_BACK_SPACE && !history.isEmpty()) {
				doSetCanvas(history.remove(history.size() - 1), false, false);
			} else if (mode == DEFAULT_MODE && (e.getModifiersEx() & ~InputEvent.SHIFT_DOWN_MASK) == 0) {
				int step = e.isShiftDown() ? 10 : 1;
				int k = e.getKeyCode();
				double dx = k == KeyEvent.VK_LEFT ? -step : k == KeyEvent.VK_RIGHT ? step : 0;
				double dy = k == KeyEvent.VK_UP ? -step : k == KeyEvent.VK_DOWN ? step : 0;
				if (dx != 0 || dy != 0) {
					// Marked "nudge", so nudges are buffered and undo together.
					move(getMovableSelection(getSelectionModel()), dx, dy, "nudge");
					e.consume();
				}
			}
		}

		public void keyReleased(KeyEvent e) {
			// Releasing any key commits the buffered nudges as one action.
			if (getMode() == DEFAULT_MODE && editingText == null && editor.getActionManager() != null)
				editor.getActionManager().flushBufferedAction();
		}

		public void keyTyped(KeyEvent e) {
			char ch = e.getKeyChar();
			// Control characters are handled in keyPressed; Control and Meta combinations are left
			// for shortcuts.
			if (editingText == null || ch == KeyEvent.CHAR_UNDEFINED || Character.isISOControl(ch)
					|| (e.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK)) != 0)
				return;
			edit(caret, caret, String.valueOf(ch));
			e.consume();
			repaintable.repaint(editingText);
		}
	}

	/**
	 * The target rectangle of the canvas's pan and zoom in {@link #PAN_AND_ZOOM_MODE}: shown while
	 * active, moved by dragging inside it and sized (keeping the canvas's proportions) by dragging
	 * a corner. Property change listeners hear each new rectangle ("targetRectangle").
	 */
	public class PanAndZoomListener extends MouseAdapter {
		private final PropertyChangeSupport support = new PropertyChangeSupport(this);
		private boolean active;
		private Rectangle2D target, start;
		private Point2D from;
		private int corner = -1;

		public boolean isActive() {
			return active;
		}

		public void setActive(boolean b) {
			active = b;
			getContentPanel().repaint();
		}

		/** The target rectangle, in canvas coordinates. */
		public Rectangle2D getTargetRectangle() {
			// A copy, so callers cannot move the target without notice.
			return target == null ? null : (Rectangle2D) target.clone();
		}

		public void setTargetRectangle(Rectangle2D r) {
			Rectangle2D old = target;
			target = r == null ? null : (Rectangle2D) r.clone();
			getContentPanel().repaint();
			support.firePropertyChange("targetRectangle", old, getTargetRectangle());
		}

		public void addPropertyChangeListener(PropertyChangeListener l) {
			// A listener added twice is heard once.
			if (!Arrays.asList(support.getPropertyChangeListeners()).contains(l))
				support.addPropertyChangeListener(l);
		}

		public void removePropertyChangeListener(PropertyChangeListener l) {
			support.removePropertyChangeListener(l);
		}

		private Point2D[] corners(Rectangle2D r) {
			return new Point2D[] { new Point2D.Double(r.getMinX(), r.getMinY()), new Point2D.Double(r.getMaxX(), r.getMinY()),
					new Point2D.Double(r.getMaxX(), r.getMaxY()), new Point2D.Double(r.getMinX(), r.getMaxY()) };
		}

		public void mousePressed(MouseEvent e) {
			if (!active || canvas == null)
				return;
			// The target starts as the whole canvas.
			if (target == null)
				setTargetRectangle(canvas.getBounds());
			from = toCanvas(e.getPoint());
			start = (Rectangle2D) target.clone();
			corner = -1;
			Point2D[] c = corners(start);
			// Corners within a handle's size on screen; the last corner in range wins.
			for (int a = 0; a < 4; a++) {
				if (c[a].distance(from) * getZoom() <= VisualComponentControls.HANDLE_SIZE)
					corner = a;
			}
			// A press outside the target and away from its corners is ignored until the next
			// press.
			if (corner < 0 && !start.contains(from))
				from = null;
		}

		public void mouseDragged(MouseEvent e) {
			if (from == null)
				return;
			Point2D p = toCanvas(e.getPoint());
			Rectangle2D r;
			if (corner < 0) {
				r = new Rectangle2D.Double(start.getX() + p.getX() - from.getX(), start.getY() + p.getY() - from.getY(), start.getWidth(),
						start.getHeight());
			} else {
				// The opposite corner stays fixed.
				Point2D fixed = corners(start)[(corner + 2) % 4];
				// At least 10 canvas units wide, with the canvas's proportions: on an 800 by 600
				// canvas, 200 wide gives 150 high.
				double w = Math.max(10, Math.abs(p.getX() - fixed.getX()));
				double h = w * canvas.getHeight() / Math.max(1, canvas.getWidth());
				r = new Rectangle2D.Double(p.getX() < fixed.getX() ? fixed.getX() - w : fixed.getX(), p.getY() < fixed.getY() ? fixed.getY() - h
						: fixed.getY(), w, h);
			}
			// Listeners are not told while dragging; they hear once, on release.
			target = r;
			getContentPanel().repaint();
		}

		public void mouseReleased(MouseEvent e) {
			if (from == null)
				return;
			from = null;
			Rectangle2D r = target;
			// Set back to the start first, so listeners hear the rectangle before the drag as the
			// old value.
			target = start;
			setTargetRectangle(r);
		}

		void paint(Graphics2D g) {
			if (!active || target == null || canvas == null)
				return;
			// Everything outside the target is shaded.
			java.awt.geom.Area outside = new java.awt.geom.Area(canvas.getBounds());
			outside.subtract(new java.awt.geom.Area(target));
			g.setColor(new Color(0, 0, 0, 90));
			g.fill(outside);
			g.setColor(Color.white);
			g.setStroke(new BasicStroke((float) (2 / getZoom())));
			g.draw(target);
			// Handles a fixed size on screen at any zoom.
			double s = VisualComponentControls.HANDLE_SIZE / getZoom();
			for (Point2D c : corners(target))
				g.fill(new Rectangle2D.Double(c.getX() - s / 2, c.getY() - s / 2, s, s));
		}
	}
}
