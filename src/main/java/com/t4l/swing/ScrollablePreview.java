package com.t4l.swing;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

/**
 * A zoomable, scrollable view of abstract contents (an image, a page), drawn in the middle of a
 * content panel with insets around it. The view is in one workspace mode at a time; each mode can
 * have its own cursor and its own mouse and key listeners, which hear events only while their mode
 * is on. In {@link #MOVE_MODE} dragging scrolls the view.
 * <p>
 * Coordinates: "abstract" ones are those of the contents, "screen" ones those of the content
 * panel; {@link #calculateTransform()} maps the first to the second.
 */
public abstract class ScrollablePreview extends JComponent {
	private static final long serialVersionUID = 1L;

	/** A mode of the view, such as moving or picking a colour. */
	public interface WorkspaceMode {
	}

	/** The mode a view starts in: its listeners for this mode hear events. */
	public static final WorkspaceMode DEFAULT_MODE = new WorkspaceMode() {
		@Override
		public String toString() {
			return "DEFAULT_MODE";
		}
	};

	/** Dragging scrolls the view. */
	public static final WorkspaceMode MOVE_MODE = new WorkspaceMode() {
		@Override
		public String toString() {
			return "MOVE_MODE";
		}
	};

	/** A rendering hint set while the contents are painted for a screenshot rather than the screen. */
	public static final RenderingHints.Key KEY_SCREENSHOT = new RenderingHints.Key(4201) {
		@Override
		public boolean isCompatibleValue(Object val) {
			// Only Boolean values may be given for this key.
			return val instanceof Boolean;
		}
	};
	public static final Object VALUE_SCREENSHOT_TRUE = Boolean.TRUE;

	/** The cursor each mode shows over the contents; modes without one show the default cursor. */
	protected final Map<WorkspaceMode, Cursor> cursorTable = new HashMap<WorkspaceMode, Cursor>();
	/** The paint of the checkerboard drawn under transparent contents, made when first needed. */
	protected TexturePaint checkerFill;
	/** The size of a checkerboard square, in pixels. */
	protected int transparentCheckerSize = 8;

	private final Map<WorkspaceMode, List<EventListener>> modeListeners = new HashMap<WorkspaceMode, List<EventListener>>();
	private final JPanel contentPanel;
	private final JScrollBar hBar = new JScrollBar(JScrollBar.HORIZONTAL);
	private final JScrollBar vBar = new JScrollBar(JScrollBar.VERTICAL);
	private Insets contentInsets = new Insets(20, 20, 20, 20);
	private WorkspaceMode mode = DEFAULT_MODE;
	private double zoom = 1;
	private boolean zoomToFit = false;
	private boolean scrollbarVisible = true;
	/**
	 * While above zero, bar changes made by this class do not each repaint, and the caller
	 * repaints once afterwards. It is a counter, so a nested update cannot end it early.
	 */
	private int adjustingBars = 0;

	public ScrollablePreview() {
		setLayout(new BorderLayout());
		contentPanel = new JPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				// Drawn after the panel's background, on top of it.
				paintView((Graphics2D) g);
			}
		};
		// Needed for the key listeners; a mouse press asks for the focus.
		contentPanel.setFocusable(true);
		add(contentPanel, BorderLayout.CENTER);
		add(hBar, BorderLayout.SOUTH);
		add(vBar, BorderLayout.EAST);
		cursorTable.put(MOVE_MODE, Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
		AdjustmentListener scroll = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				if (adjustingBars == 0)
					contentPanel.repaint();
			}
		};
		hBar.addAdjustmentListener(scroll);
		vBar.addAdjustmentListener(scroll);
		contentPanel.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// A resize fits the bars again, and the zoom too while zooming to fit.
				updateScrollBars();
			}
		});
		ModeDispatcher dispatcher = new ModeDispatcher();
		contentPanel.addMouseListener(dispatcher);
		contentPanel.addMouseMotionListener(dispatcher);
		contentPanel.addKeyListener(dispatcher);
	}

	/** The width of the contents, in abstract coordinates. */
	public abstract int getContentsWidth();

	/** The height of the contents, in abstract coordinates. */
	public abstract int getContentsHeight();

	/**
	 * Paints the contents.
	 * 
	 * @param g the graphics, set to the abstract transform
	 * @param screenTransform the transform of the content panel itself
	 * @param abstractTransform the screen transform followed by {@link #calculateTransform()}
	 * @param bounds the part of the contents in view, in abstract coordinates
	 */
	protected abstract void paintContents(Graphics2D g, AffineTransform screenTransform,
			AffineTransform abstractTransform, Rectangle2D bounds) throws NoninvertibleTransformException;

	/** Whether a checkerboard is drawn under the contents, as for a transparent image. */
	public boolean drawCheckerboard() {
		return false;
	}

	/** The smallest and largest zoom allowed. */
	public double[] getMagnificationRange() {
		return new double[] { .05, 16 };
	}

	/** The panel the contents are drawn in. */
	public JPanel getContentPanel() {
		return contentPanel;
	}

	public void setContentInsets(Insets i) {
		// Copied, so later changes to the caller's Insets do not move the contents.
		contentInsets = (Insets) i.clone();
		updateScrollBars();
	}

	public void setScrollbarVisible(boolean b) {
		scrollbarVisible = b;
		updateScrollBars();
	}

	public WorkspaceMode getMode() {
		return mode;
	}

	public void setMode(WorkspaceMode m) {
		setMode(m, true);
	}

	/**
	 * @param notify true to tell property change listeners ("mode")
	 */
	public void setMode(WorkspaceMode m, boolean notify) {
		WorkspaceMode old = mode;
		mode = m == null ? DEFAULT_MODE : m;
		// The cursor is looked up when the mode is set; a later change to cursorTable shows only
		// at the next setMode.
		Cursor c = cursorTable.get(mode);
		contentPanel.setCursor(c != null ? c : Cursor.getDefaultCursor());
		contentPanel.repaint();
		if (notify)
			firePropertyChange("mode", old, mode);
	}

	/** Adds a listener that hears mouse events on the contents while the mode is on. */
	public void addMouseListener(MouseListener l, WorkspaceMode m) {
		addModeListener(l, m);
	}

	public void addMouseMotionListener(MouseMotionListener l, WorkspaceMode m) {
		addModeListener(l, m);
	}

	public void addKeyListener(KeyListener l, WorkspaceMode m) {
		addModeListener(l, m);
	}

	private void addModeListener(EventListener l, WorkspaceMode m) {
		List<EventListener> list = modeListeners.get(m);
		if (list == null)
			modeListeners.put(m, list = new ArrayList<EventListener>());
		// one listener of several kinds is kept once: the dispatcher gives it each kind of event
		if (!list.contains(l))
			list.add(l);
	}

	/**
	 * A cursor from an image resource (looked up beside this view's class, then beside this
	 * class); the default cursor if there is no such image.
	 */
	public Cursor createCursor(String path, Point hotSpot, String name) {
		// getClass() is the subclass, so its own package is searched first.
		URL url = getClass().getResource(path);
		if (url == null)
			url = ScrollablePreview.class.getResource(path);
		if (url == null)
			return Cursor.getDefaultCursor();
		Image image = new ImageIcon(url).getImage();
		return Toolkit.getDefaultToolkit().createCustomCursor(image, hotSpot, name);
	}

	public double getZoom() {
		return zoom;
	}

	/**
	 * Zooms to a magnification (1 is 100%), kept within {@link #getMagnificationRange()}; the point
	 * in the middle of the view stays there.
	 * 
	 * @return true if the zoom changed
	 */
	public boolean setZoom(double z) {
		zoomToFit = false;
		return applyZoom(z);
	}

	/**
	 * Zooms as named: "ZOOM TO FIT" (and keep fitting as the view is resized) or "ZOOM TO n" for n%.
	 * 
	 * @return true if the zoom changed
	 */
	public boolean setZoom(String s) {
		String t = s.trim().toUpperCase();
		if (t.equals("ZOOM TO FIT")) {
			// Fitting stays on until setZoom(double) turns it off.
			zoomToFit = true;
			return applyZoom(getFitZoom());
		} else if (t.startsWith("ZOOM TO ")) {
			// The text after "ZOOM TO " is parsed with any "%" dropped: "zoom to 150%" gives 1.5.
			// A text that is not a number throws NumberFormatException.
			return setZoom(Double.parseDouble(t.substring(8).replace("%", "").trim()) / 100);
		} else {
			throw new IllegalArgumentException(s);
		}
	}

	private boolean applyZoom(double z) {
		double[] range = getMagnificationRange();
		z = Math.max(range[0], Math.min(range[1], z));
		// Compared after clamping, so asking past a limit while already at it returns false.
		if (z == zoom)
			return false;
		// keep the abstract point in the middle of the view where it is
		AffineTransform t = calculateTransform();
		// The middle of the view in abstract coordinates, under the old zoom: a panel 400 wide,
		// translated by -100 at zoom 2, gives (200 + 100) / 2 = 150.
		double cx = (contentPanel.getWidth() / 2.0 - t.getTranslateX()) / zoom;
		double cy = (contentPanel.getHeight() / 2.0 - t.getTranslateY()) / zoom;
		double old = zoom;
		zoom = z;
		// Fits the bars first so their range covers the new size; setValue would otherwise be
		// clamped to the old range.
		updateScrollBars();
		adjustingBars++;
		try {
			// Puts cx back at the middle: at zoom 4 with inset 20 on a 400 panel, 150 × 4 + 20 -
			// 200 = 420. While the contents are smaller than the view, calculateTransform centres
			// them and ignores the bar.
			hBar.setValue((int) Math.round(cx * zoom + contentInsets.left - contentPanel.getWidth() / 2.0));
			vBar.setValue((int) Math.round(cy * zoom + contentInsets.top - contentPanel.getHeight() / 2.0));
		} finally {
			adjustingBars--;
		}
		contentPanel.repaint();
		// Only here is "zoom" fired. The zoom that updateScrollBars changes while fitting fires no
		// event.
		firePropertyChange("zoom", old, zoom);
		return true;
	}

	private double getFitZoom() {
		int w = contentPanel.getWidth() - contentInsets.left - contentInsets.right;
		int h = contentPanel.getHeight() - contentInsets.top - contentInsets.bottom;
		// With no room or empty contents, the zoom stays as it is rather than becoming zero or
		// negative.
		if (w <= 0 || h <= 0 || getContentsWidth() <= 0 || getContentsHeight() <= 0)
			return zoom;
		double[] range = getMagnificationRange();
		return Math.max(range[0], Math.min(range[1],
				Math.min(w / (double) getContentsWidth(), h / (double) getContentsHeight())));
	}

	/**
	 * Fits the scroll bars to the zoomed contents and the view, hiding those not needed (and the
	 * zoom to the view, while zooming to fit). Call when the contents change size.
	 */
	protected void updateScrollBars() {
		if (zoomToFit)
			zoom = getFitZoom();
		adjustingBars++;
		try {
			int cw = (int) Math.ceil(getContentsWidth() * zoom) + contentInsets.left + contentInsets.right;
			int ch = (int) Math.ceil(getContentsHeight() * zoom) + contentInsets.top + contentInsets.bottom;
			int vw = contentPanel.getWidth(), vh = contentPanel.getHeight();
			// The value is kept within 0 to cw - vw, with the view as extent. Contents 1000 wide
			// in a 400 view scroll from 0 to 600. The maximum is at least the view, so small
			// contents give a range with nothing to scroll.
			hBar.setValues(Math.max(0, Math.min(hBar.getValue(), cw - vw)), vw, 0, Math.max(cw, vw));
			vBar.setValues(Math.max(0, Math.min(vBar.getValue(), ch - vh)), vh, 0, Math.max(ch, vh));
			hBar.setUnitIncrement(16);
			vBar.setUnitIncrement(16);
			hBar.setVisible(scrollbarVisible && cw > vw);
			vBar.setVisible(scrollbarVisible && ch > vh);
		} finally {
			adjustingBars--;
		}
		// Showing or hiding a bar changes the content panel's size, and that resize calls this
		// method again.
		revalidate();
		contentPanel.repaint();
	}

	/**
	 * The transform from abstract coordinates to the content panel's: scrolled by the bars,
	 * zoomed, and centred when the contents are smaller than the view.
	 */
	public AffineTransform calculateTransform() {
		double cw = getContentsWidth() * zoom, ch = getContentsHeight() * zoom;
		int vw = contentPanel.getWidth() - contentInsets.left - contentInsets.right;
		int vh = contentPanel.getHeight() - contentInsets.top - contentInsets.bottom;
		// Contents narrower than the view are centred and the bar ignored: 200 wide at zoom 1, in
		// a 400 panel with insets of 20, gives vw 360 and x = 20 + 80 = 100.
		double x = cw < vw ? contentInsets.left + (vw - cw) / 2 : contentInsets.left - hBar.getValue();
		double y = ch < vh ? contentInsets.top + (vh - ch) / 2 : contentInsets.top - vBar.getValue();
		// Rounded so the contents start on a whole pixel.
		AffineTransform t = AffineTransform.getTranslateInstance(Math.round(x), Math.round(y));
		t.scale(zoom, zoom);
		return t;
	}

	/** A rectangle of the content panel in abstract coordinates. */
	public Rectangle2D transformToAbstract(Rectangle r) {
		try {
			return calculateTransform().createInverse().createTransformedShape(r).getBounds2D();
		} catch (NoninvertibleTransformException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A rectangle of the contents in the content panel's coordinates. */
	public Rectangle2D transformToScreen(Rectangle r) {
		return calculateTransform().createTransformedShape(r).getBounds2D();
	}

	private void paintView(Graphics2D g0) {
		Graphics2D g = (Graphics2D) g0.create();
		try {
			AffineTransform screen = g.getTransform();
			AffineTransform t = calculateTransform();
			AffineTransform abs = new AffineTransform(screen);
			abs.concatenate(t);
			// The whole panel mapped back through t alone, since the panel's coordinates are the
			// screen ones here.
			Rectangle2D bounds = t.createInverse().createTransformedShape(
					new Rectangle(0, 0, contentPanel.getWidth(), contentPanel.getHeight())).getBounds2D();
			g.setTransform(abs);
			paintContents(g, screen, abs, bounds);
		} catch (NoninvertibleTransformException e) {
			// a zoom of 0 shows nothing
		} finally {
			g.dispose();
		}
	}

	/** Whether a mouse event should open a contextual menu: the platform's trigger, or a right click. */
	public static boolean isPopupTrigger(MouseEvent e) {
		if (e.isPopupTrigger())
			return true;
		boolean mac = System.getProperty("os.name", "").startsWith("Mac");
		// Only presses and clicks count. On a Mac, a control-click with the left button also
		// counts.
		return (e.getID() == MouseEvent.MOUSE_PRESSED || e.getID() == MouseEvent.MOUSE_CLICKED)
				&& (SwingUtilities.isRightMouseButton(e) || (mac && e.isControlDown() && SwingUtilities.isLeftMouseButton(e)));
	}

	/** Passes events on the contents to the current mode's listeners, and scrolls in move mode. */
	private class ModeDispatcher implements MouseListener, MouseMotionListener, KeyListener {
		private Point dragStart;
		private int startH, startV;

		private List<EventListener> current() {
			List<EventListener> l = modeListeners.get(mode);
			// A copy, so a listener can add listeners or change the mode while events are passed
			// on. The mode is read again for every event.
			return l == null ? new ArrayList<EventListener>() : new ArrayList<EventListener>(l);
		}

		public void mousePressed(MouseEvent e) {
			contentPanel.requestFocusInWindow();
			if (mode == MOVE_MODE) {
				// The press is recorded before the listeners run. A drag scrolls by its offset
				// from the press, not from the last event: 30 pixels to the right from a bar value
				// of 100 gives 70.
				dragStart = e.getPoint();
				startH = hBar.getValue();
				startV = vBar.getValue();
			}
			for (EventListener l : current())
				if (l instanceof MouseListener)
					((MouseListener) l).mousePressed(e);
		}

		public void mouseReleased(MouseEvent e) {
			// Cleared so that a drag not begun by a press in move mode does not scroll.
			dragStart = null;
			for (EventListener l : current())
				if (l instanceof MouseListener)
					((MouseListener) l).mouseReleased(e);
		}

		public void mouseClicked(MouseEvent e) {
			for (EventListener l : current())
				if (l instanceof MouseListener)
					((MouseListener) l).mouseClicked(e);
		}

		public void mouseEntered(MouseEvent e) {
			for (EventListener l : current())
				if (l instanceof MouseListener)
					((MouseListener) l).mouseEntered(e);
		}

		public void mouseExited(MouseEvent e) {
			for (EventListener l : current())
				if (l instanceof MouseListener)
					((MouseListener) l).mouseExited(e);
		}

		public void mouseDragged(MouseEvent e) {
			if (mode == MOVE_MODE && dragStart != null) {
				// setValue fires the bars' listener, which repaints, since adjustingBars is zero
				// here.
				hBar.setValue(startH - (e.getX() - dragStart.x));
				vBar.setValue(startV - (e.getY() - dragStart.y));
			}
			for (EventListener l : current())
				if (l instanceof MouseMotionListener)
					((MouseMotionListener) l).mouseDragged(e);
		}

		public void mouseMoved(MouseEvent e) {
			for (EventListener l : current())
				if (l instanceof MouseMotionListener)
					((MouseMotionListener) l).mouseMoved(e);
		}

		public void keyPressed(KeyEvent e) {
			for (EventListener l : current())
				if (l instanceof KeyListener)
					((KeyListener) l).keyPressed(e);
		}

		public void keyReleased(KeyEvent e) {
			for (EventListener l : current())
				if (l instanceof KeyListener)
					((KeyListener) l).keyReleased(e);
		}

		public void keyTyped(KeyEvent e) {
			for (EventListener l : current())
				if (l instanceof KeyListener)
					((KeyListener) l).keyTyped(e);
		}
	}
}
