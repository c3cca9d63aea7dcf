package com.t4l.plaf;

import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.error.ErrorManager;
import com.t4l.swing.ScrollablePreview;
import com.t4l.transition.Transition;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.animation.AnimationRules;
import com.t4l.visual.animation.Plan;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualTreeAnimationComponent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.plaf.ComponentUI;

/**
 * The look of a {@link VisualTreeAnimationComponent}: an optional header (a time ruler), the
 * visual track (a cell for each frame, or scene when it is collapsed) and the sound tracks under
 * it, and the selected time as a line across them. Subclasses lay the cells out (a time line, a
 * storyboard) and say how times and places map to each other.
 * <p>
 * The mouse selects cells and sounds (Shift adds to the selection), drags the time in the header,
 * drags the right edge of a frame to change its duration, and drags selected cells elsewhere;
 * while a drag is planned the cells make room for it (see {@link #setPlan(Plan)}). A double
 * click on a scene opens or closes it.
 */
public abstract class VisualTreeAnimationComponentUI extends ComponentUI {

	/** A side of a cell of the visual track: where dragged cells go, or the end of a frame being stretched. */
	public static class Edge {
		public final DocumentNode node;
		private final boolean left;

		public Edge(DocumentNode node, boolean left) {
			this.node = node;
			this.left = left;
		}

		public boolean isLeft() {
			return left;
		}

		public boolean isRight() {
			return !left;
		}
	}

	private enum Gesture {
		NONE, SCRUB, DURATION, PRESS, REORDER
	}

	protected final VisualTreeAnimationComponent comp;
	protected final DocumentManager documentManager;
	/** True when the cells must be laid out again before they are painted. */
	protected boolean buttonsDirty = true;
	private List<DocumentNode> laidOut;
	/** Drawn at the bottom of a scene's cell. */
	protected BufferedImage sceneOverlay = createSceneOverlay();
	protected Font trackNameFont = new Font("SansSerif", Font.PLAIN, 10);

	private boolean headerVisible = true;
	/** Where the cells go, and where they are shown while they slide there. */
	private final Map<DocumentNode, Rectangle> targets = new HashMap<DocumentNode, Rectangle>(), shown = new HashMap<DocumentNode, Rectangle>();
	private Plan plan;
	private Edge dragEdge;
	private List<DocumentNode> dragged;
	private Gesture gesture = Gesture.NONE;
	private Point pressPoint;
	private VisualCanvas stretched;

	/**
	 * Every 20 ms each shown rectangle moves toward its target. The timer stops after a tick in
	 * which none moved, and that tick still repaints.
	 */
	private final Timer slide = new Timer(20, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			boolean moving = false;
			for (Map.Entry<DocumentNode, Rectangle> t : targets.entrySet()) {
				Rectangle s = shown.get(t.getKey()), to = t.getValue();
				// A cell with no shown place yet, or one already there, is set to a copy of its
				// target.
				if (s == null || s.equals(to)) {
					shown.put(t.getKey(), new Rectangle(to));
					continue;
				}
				s.x += step(to.x - s.x);
				s.y += step(to.y - s.y);
				s.width += step(to.width - s.width);
				s.height += step(to.height - s.height);
				moving = true;
			}
			if (!moving)
				slide.stop();
			comp.repaint();
		}

		private int step(int d) {
			// Moves 35% of the gap, truncated. A gap of 2 pixels or less closes at once, and a gap
			// of 3 moves 1, so every gap shrinks each tick. For example, a gap of 100 goes to 65,
			// then 43.
			return Math.abs(d) <= 2 ? d : (int) (d * .35);
		}
	});

	private final MouseAdapter mouse = new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
			comp.requestFocus();
			// Kept so a drag becomes a reorder only after moving more than 5 pixels from here.
			pressPoint = e.getPoint();
			gesture = Gesture.NONE;
			// Bounds must match the current cells before hit-testing.
			ensureLayout();
			DocumentNode n = getDocumentNode(e.getPoint());
			SelectionModel s = comp.getSelectionModel();
			if (ScrollablePreview.isPopupTrigger(e)) {
				// A right press on a selected cell keeps the whole selection for the menu; on an
				// unselected one it selects that cell alone.
				if (n != null && !s.contains(n))
					s.setSingleSelection(n);
				showContextualMenu(e.getPoint());
				return;
			}
			if (!SwingUtilities.isLeftMouseButton(e))
				return;
			if (isHeaderVisible() && e.getY() < getHeaderHeight()) {
				gesture = Gesture.SCRUB;
				// Times left of the start are clamped to 0.
				comp.setSelectedTime(Math.max(0, getTimeForX(e.getX())));
				return;
			}
			// Tested before the cells, so a press within 3 pixels of a frame's right edge
			// stretches it instead of selecting, even inside the next cell.
			Edge edge = getEdgeAt(e.getPoint());
			if (edge != null && isDraggingEdgeSupported(edge)) {
				gesture = Gesture.DURATION;
				stretched = (VisualCanvas) edge.node;
				return;
			}
			if (n == null) {
				// Empty space in the visual track sets the time; empty space in the sound tracks
				// does nothing.
				if (e.getY() < getTrackTop() + getVisualTrackHeight())
					comp.setSelectedTime(Math.max(0, getTimeForX(e.getX())));
				return;
			}
			if (e.isShiftDown()) {
				List<DocumentNode> list = new ArrayList<DocumentNode>(Arrays.asList(s.getSelection()));
				if (!list.remove(n))
					list.add(n);
				s.setSelection(list.toArray(new DocumentNode[list.size()]));
			} else if (!s.contains(n)) {
				s.setSingleSelection(n);
			}
			gesture = Gesture.PRESS;
		}

		public void mouseDragged(MouseEvent e) {
			if (gesture == Gesture.SCRUB) {
				comp.setSelectedTime(Math.max(0, getTimeForX(e.getX())));
			} else if (gesture == Gesture.DURATION) {
				double start = getStartTime(stretched);
				// A frame lasts at least .05 s: with a start of 2.0 and the pointer at 1.5, the
				// duration is .05, not -.5.
				float d = (float) Math.max(.05, getTimeForX(e.getX()) - start);
				try {
					// Each move replaces the plan; a move that cannot be planned shows the cells
					// unchanged.
					setPlan(AnimationRules.get().createChangeDurationPlan(new VisualCanvas[] { stretched }, new float[] { d }));
				} catch (AnimationRules.PlanException x) {
					removePlan();
				}
			} else if ((gesture == Gesture.PRESS && pressPoint.distance(e.getPoint()) > 5 && selectionContainsVisual()) || gesture == Gesture.REORDER) {
				gesture = Gesture.REORDER;
				dragTo(e.getPoint());
			}
		}

		public void mouseReleased(MouseEvent e) {
			Gesture g = gesture;
			gesture = Gesture.NONE;
			if ((g == Gesture.DURATION || g == Gesture.REORDER) && plan != null) {
				Plan p = plan;
				// The preview is dropped before the change is made, so the layout does not show
				// the plan over the changed document. With no editor, the plan is dropped and
				// nothing changes.
				removePlan();
				DocumentEditor editor = documentManager.getSelectedDocumentEditor();
				try {
					if (editor != null)
						p.execute(editor, null);
				} catch (AnimationRules.PlanException x) {
					AnimationRules.get().relayExceptions(comp, new ArrayList<AnimationRules.PlanException>(Arrays.asList(x)));
				} catch (Exception x) {
					ErrorManager.println(x);
				}
			} else if (g == Gesture.REORDER) {
				// A reorder with no valid plan still clears the drag edge and nodes.
				removePlan();
			} else if (g == Gesture.PRESS && !e.isShiftDown()) {
				// a click on one of several selected cells, not dragged, selects it alone
				DocumentNode n = getDocumentNode(e.getPoint());
				if (n != null && comp.getSelectionModel().getSelection().length > 1)
					comp.getSelectionModel().setSingleSelection(n);
			}
		}

		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(e))
				return;
			DocumentNode n = getDocumentNode(e.getPoint());
			// A scene's cell toggles the scene. A frame toggles its parent only when that parent
			// has a group above it, so the root group is never toggled.
			VisualCanvasGroup g = n instanceof VisualCanvasGroup ? (VisualCanvasGroup) n : n instanceof VisualCanvas
					&& n.getParent() instanceof VisualCanvasGroup && n.getParent().getParent() instanceof VisualCanvasGroup ? (VisualCanvasGroup) n
					.getParent() : null;
			if (g != null) {
				comp.setExpanded(g, !comp.isExpanded(g));
				// Opening or closing changes which nodes are cells, and the preferred width.
				buttonsDirty = true;
				comp.revalidate();
				comp.repaint();
			}
		}
	};

	private final KeyAdapter keys = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				gesture = Gesture.NONE;
				removePlan();
			} else if (e.getKeyCode() == KeyEvent.VK_LEFT || e.getKeyCode() == KeyEvent.VK_RIGHT) {
				List<DocumentNode> cells = getCells();
				DocumentNode lead = comp.getSelectionModel().getLeadingSelection();
				int i = cells.indexOf(lead) + (e.getKeyCode() == KeyEvent.VK_LEFT ? -1 : 1);
				// With no leading cell, either arrow selects the first cell. At either end nothing
				// changes, and the key is left unconsumed.
				if (lead == null || cells.indexOf(lead) < 0)
					i = 0;
				if (i >= 0 && i < cells.size()) {
					comp.getSelectionModel().setSingleSelection(cells.get(i));
					e.consume();
				}
			}
		}
	};

	private final PropertyChangeListener animationListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			buttonsDirty = true;
		}
	}, timeListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			// The old and new values of this property must be Numbers.
			repaintThumb(((Number) e.getOldValue()).floatValue(), ((Number) e.getNewValue()).floatValue());
		}
	};

	/** The cells are laid out again after each change of the documents of the manager. */
	public VisualTreeAnimationComponentUI(VisualTreeAnimationComponent comp, DocumentManager documentManager) {
		this.comp = comp;
		this.documentManager = documentManager;
		documentManager.addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent e) {
				buttonsDirty = true;
			}
		});
	}

	private static BufferedImage createSceneOverlay() {
		// An 80 by 12 dark translucent band with white 4 by 6 marks every 8 pixels from x = 3: ten
		// marks, the last at 75.
		BufferedImage bi = new BufferedImage(80, 12, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(new Color(0, 0, 0, 140));
		g.fillRect(0, 0, 80, 12);
		g.setColor(new Color(255, 255, 255, 200));
		for (int x = 3; x < 80; x += 8)
			g.fillRect(x, 3, 4, 6);
		g.dispose();
		return bi;
	}

	public void installUI(JComponent c) {
		c.addMouseListener(mouse);
		c.addMouseMotionListener(mouse);
		c.addKeyListener(keys);
		c.addPropertyChangeListener(VisualTreeAnimationComponent.ANIMATION_PROPERTY, animationListener);
		c.addPropertyChangeListener("treeAnimation.selectedTime", timeListener);
		// Focusable so Escape and the arrows reach the key listener; a press requests focus.
		c.setFocusable(true);
	}

	public void uninstallUI(JComponent c) {
		c.removeMouseListener(mouse);
		c.removeMouseMotionListener(mouse);
		c.removeKeyListener(keys);
		c.removePropertyChangeListener(VisualTreeAnimationComponent.ANIMATION_PROPERTY, animationListener);
		c.removePropertyChangeListener("treeAnimation.selectedTime", timeListener);
		// Stopped so the timer no longer repaints the component after the UI is removed.
		slide.stop();
	}

	// ---- layout ----

	/** Lays the cells out for the plan (null for none), making room at the edge for the nodes dragged. */
	protected abstract void updateTimeFunctionAndVisualCellBounds(Edge visualDragEdge, List<DocumentNode> visualNodes, Plan plan);

	public abstract int getXForTime(double time);

	public abstract double getTimeForX(int x);

	/** The width the component wants. */
	public abstract int getPreferredWidth();

	public abstract int getVisualTrackHeight();

	public int getAudioTrackHeight() {
		return 20;
	}

	public int getHeaderHeight() {
		return 16;
	}

	public boolean isHeaderVisible() {
		return headerVisible;
	}

	public void setHeaderVisible(boolean b) {
		headerVisible = b;
		buttonsDirty = true;
		comp.revalidate();
		comp.repaint();
	}

	private int getTrackTop() {
		return isHeaderVisible() ? getHeaderHeight() : 0;
	}

	public Dimension getPreferredSize(JComponent c) {
		ensureLayout();
		VisualTreeAnimation a = comp.getVisualTreeAnimation();
		int tracks = a == null ? 0 : a.getAudioTrackCount();
		// For example, a header of 16, a visual track of 60 and two sound tracks of 20 give a
		// height of 116.
		return new Dimension(getPreferredWidth(), getTrackTop() + getVisualTrackHeight() + tracks * getAudioTrackHeight());
	}

	/** Lays the cells out when they changed (a document changes before its listeners hear of it). */
	private void ensureLayout() {
		List<DocumentNode> cells = getCells();
		// The list is compared in order. While a plan is set, the layout is redone on every call,
		// so the targets follow the plan during a drag.
		if (!buttonsDirty && plan == null && cells.equals(laidOut))
			return;
		buttonsDirty = false;
		laidOut = cells;
		// Only targets are cleared: shown keeps old places, so a cell that returns during a drag
		// slides from where it was.
		targets.clear();
		updateTimeFunctionAndVisualCellBounds(dragEdge, dragged, plan);
	}

	/** Sets where a cell goes; while a drag is planned it slides there. */
	public void setBounds(DocumentNode node, Rectangle r) {
		targets.put(node, new Rectangle(r));
		// Without a plan, cells jump to their places. During a drag, cells already shown slide,
		// and new ones appear at once.
		if (plan == null || !shown.containsKey(node)) {
			shown.put(node, new Rectangle(r));
		} else if (!shown.get(node).equals(r) && !slide.isRunning()) {
			slide.start();
		}
	}

	/**
	 * The place of a cell (or of a sound's bar), or null.
	 * 
	 * @param animated true for where it is shown now, false for where it goes
	 */
	public Rectangle getBounds(DocumentNode node, boolean animated) {
		if (node instanceof AudioEntry)
			return getAudioBounds((AudioEntry) node);
		Rectangle r = findBounds(node, animated);
		// Only frames and scenes trigger one fresh layout and retry; other nodes give null at
		// once.
		if (r == null && (node instanceof VisualCanvas || node instanceof VisualCanvasGroup)) {
			// the document changed (off the event thread) since the cells were laid out
			buttonsDirty = true;
			ensureLayout();
			r = findBounds(node, animated);
		}
		// A copy, so callers cannot move the stored place.
		return r == null ? null : new Rectangle(r);
	}

	private Rectangle findBounds(DocumentNode node, boolean animated) {
		Rectangle r = (animated ? shown : targets).get(node);
		// A scene with no cell of its own takes the place of its first frame.
		if (r == null && node instanceof VisualCanvasGroup && ((VisualCanvasGroup) node).getCanvasCount() > 0)
			r = (animated ? shown : targets).get(((VisualCanvasGroup) node).getCanvas(0));
		return r;
	}

	private Rectangle getAudioBounds(AudioEntry e) {
		VisualTreeAnimation a = comp.getVisualTreeAnimation();
		if (a == null || !(e.getParent() instanceof AudioTrack))
			return null;
		int track = 0;
		// A sound whose track is not found goes on track 0.
		for (int i = 0; i < a.getAudioTrackCount(); i++) {
			if (a.getAudioTrack(i) == e.getParent())
				track = i;
		}
		int x = getXForTime(e.getStartTime()), x2 = getXForTime(e.getStartTime() + e.getDuration());
		// The bar is at least 2 pixels wide and inset 2 pixels top and bottom: 16 pixels high on a
		// 20-pixel track.
		return new Rectangle(x, getTrackTop() + getVisualTrackHeight() + track * getAudioTrackHeight() + 2, Math.max(2, x2 - x),
				getAudioTrackHeight() - 4);
	}

	/**
	 * The cells of the visual track, left to right: the frames and scenes of the animation, a
	 * scene's frames in its place while it is open.
	 */
	public Iterator<DocumentNode> getVisualTrackIterator() {
		return getCells().iterator();
	}

	private List<DocumentNode> getCells() {
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		VisualTreeAnimation a = comp.getVisualTreeAnimation();
		if (a != null && a.getVisualCanvasGroup() != null)
			addCells(a.getVisualCanvasGroup(), list);
		return list;
	}

	private void addCells(VisualCanvasGroup group, List<DocumentNode> list) {
		for (DocumentNode n : group.getChildArray()) {
			// Open scenes are replaced by their contents, to any depth; other kinds of children
			// are not cells.
			if (n instanceof VisualCanvasGroup && comp.isExpanded((VisualCanvasGroup) n))
				addCells((VisualCanvasGroup) n, list);
			else if (n instanceof VisualCanvas || n instanceof VisualCanvasGroup)
				list.add(n);
		}
	}

	/**
	 * Whether the node has a cell: a frame or scene of the visual track, or the first frame of a
	 * closed scene (which its cell shows).
	 */
	public boolean isShowingNode(DocumentNode node) {
		for (DocumentNode n : getCells()) {
			if (n == node || (n instanceof VisualCanvasGroup && ((VisualCanvasGroup) n).getCanvasCount() > 0
					&& ((VisualCanvasGroup) n).getCanvas(0) == node))
				return true;
		}
		return false;
	}

	private double getStartTime(DocumentNode n) {
		VisualCanvasGroup root = comp.getVisualTreeAnimation().getVisualCanvasGroup();
		// The node must be a frame or a scene, and the component must have an animation.
		return n instanceof VisualCanvas ? root.getStartTimeOfCanvas((VisualCanvas) n) : root.getStartTimeOfGroup((VisualCanvasGroup) n);
	}

	// ---- what is where ----

	/** The cell (its frame or scene) or the sound at a point, or null. */
	public DocumentNode getDocumentNode(Point p) {
		ensureLayout();
		// Cells are tested before sounds.
		for (DocumentNode n : getCells()) {
			Rectangle r = getBounds(n, false);
			if (r != null && r.contains(p))
				return n;
		}
		VisualTreeAnimation a = comp.getVisualTreeAnimation();
		for (int t = 0; a != null && t < a.getAudioTrackCount(); t++) {
			for (AudioEntry e : a.getAudioTrack(t).getAudioEntries()) {
				Rectangle r = getAudioBounds(e);
				if (r != null && r.contains(p))
					return e;
			}
		}
		return null;
	}

	/** The right edge of a frame's cell near a point, or null. */
	private Edge getEdgeAt(Point p) {
		for (DocumentNode n : getCells()) {
			Rectangle r = getBounds(n, false);
			// Within 3 pixels on either side of a frame's right edge, over the cell's full height.
			// The first such frame in track order wins.
			if (n instanceof VisualCanvas && r != null && p.y >= r.y && p.y < r.y + r.height && Math.abs(p.x - (r.x + r.width)) <= 3)
				return new Edge(n, false);
		}
		return null;
	}

	/** Whether the edge of a cell may be dragged: the right edge of a frame, to change its duration. */
	protected boolean isDraggingEdgeSupported(Edge edge) {
		return edge.isRight() && edge.node instanceof VisualCanvas;
	}

	/** Whether the selection holds frames or scenes. */
	public boolean selectionContainsVisual() {
		for (DocumentNode n : comp.getSelectionModel().getSelection()) {
			if (n instanceof VisualCanvas || n instanceof VisualCanvasGroup)
				return true;
		}
		return false;
	}

	/** Whether a cell is shown as selected. */
	protected boolean isFocused(DocumentNode node) {
		return comp.getSelectionModel().contains(node);
	}

	/** Selects every cell of the visual track. */
	public void selectAll() {
		List<DocumentNode> cells = getCells();
		comp.getSelectionModel().setSelection(cells.toArray(new DocumentNode[cells.size()]));
	}

	// ---- planned changes ----

	/** Shows the cells as a plan (a drag under way) would leave them; null shows them as they are. */
	public void setPlan(Plan p) {
		plan = p;
		buttonsDirty = true;
		comp.revalidate();
		comp.repaint();
	}

	/** Shows the cells as they are again, ending a drag. */
	public void removePlan() {
		plan = null;
		dragEdge = null;
		dragged = null;
		buttonsDirty = true;
		comp.revalidate();
		comp.repaint();
	}

	/** Plans moving the selected cells to the edge of the cell nearest a point. */
	private void dragTo(Point p) {
		List<DocumentNode> nodes = new ArrayList<DocumentNode>();
		for (DocumentNode n : comp.getSelectionModel().getSelection()) {
			if (n instanceof VisualCanvas || n instanceof VisualCanvasGroup)
				nodes.add(n);
		}
		Edge edge = null;
		int best = Integer.MAX_VALUE;
		for (DocumentNode n : getCells()) {
			Rectangle r = getBounds(n, false);
			if (r == null || nodes.contains(n))
				continue;
			// Distance to the nearer side of each cell that is not being dragged.
			int d = Math.min(Math.abs(p.x - r.x), Math.abs(p.x - r.x - r.width));
			if (d < best) {
				best = d;
				// The pointer on a cell's left half gives its left edge. A cell at x 100, 40 wide,
				// gives left for x 110 and right for x 125.
				edge = new Edge(n, p.x < r.x + r.width / 2);
			}
		}
		if (edge == null || nodes.isEmpty())
			return;
		Plan p2;
		try {
			TreePosition position = edge.isLeft() ? TreePosition.forNode(edge.node) : TreePosition.forSibling(edge.node);
			p2 = AnimationRules.get().createReorderPlan(nodes.toArray(new DocumentNode[nodes.size()]), position);
		} catch (AnimationRules.PlanException x) {
			p2 = null;
		}
		// If no plan can be made, the edge and nodes are cleared too, so the cells are laid out as
		// they are.
		dragEdge = p2 == null ? null : edge;
		dragged = p2 == null ? null : nodes;
		setPlan(p2);
	}

	// ---- painting ----

	public void paint(Graphics g0, JComponent c) {
		ensureLayout();
		// The copies keep hints, colours and clips from leaking to the caller or from one track to
		// the next.
		Graphics2D g = (Graphics2D) g0.create();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			if (isHeaderVisible())
				paintHeaderBackground(g);
			paintVisualTrack((Graphics2D) g.create());
			paintAudioTracks((Graphics2D) g.create());
			// Drawn last, over the header and every track.
			int x = getXForTime(comp.getSelectedTime());
			g.setColor(new Color(220, 40, 40));
			g.drawLine(x, 0, x, c.getHeight());
		} finally {
			g.dispose();
		}
	}

	/** Paints the header's background. */
	protected void paintHeaderBackground(Graphics2D g) {
		g.setPaint(new GradientPaint(0, 0, new Color(245, 245, 245), 0, getHeaderHeight(), new Color(215, 215, 215)));
		g.fillRect(0, 0, comp.getWidth(), getHeaderHeight());
		g.setColor(Color.gray);
		g.drawLine(0, getHeaderHeight(), comp.getWidth(), getHeaderHeight());
	}

	/** Paints the cells of the visual track. */
	protected abstract void paintVisualTrack(Graphics2D g);

	/** Paints the sounds of the sound tracks as bars with their names. */
	protected void paintAudioTracks(Graphics2D g) {
		VisualTreeAnimation a = comp.getVisualTreeAnimation();
		g.setFont(trackNameFont);
		for (int t = 0; a != null && t < a.getAudioTrackCount(); t++) {
			for (AudioEntry e : a.getAudioTrack(t).getAudioEntries()) {
				Rectangle r = getAudioBounds(e);
				boolean selected = comp.getSelectionModel().contains(e);
				g.setColor(selected ? new Color(120, 170, 240) : new Color(160, 200, 160));
				g.fillRoundRect(r.x, r.y, r.width, r.height, 6, 6);
				g.setColor(selected ? new Color(30, 80, 170) : new Color(70, 120, 70));
				g.drawRoundRect(r.x, r.y, r.width, r.height, 6, 6);
				if (e.getName() != null) {
					Graphics2D g2 = (Graphics2D) g.create();
					// The name is clipped 2 pixels inside the bar and centred vertically by font
					// size.
					g2.clipRect(r.x + 2, r.y, r.width - 4, r.height);
					g2.setColor(Color.black);
					g2.drawString(e.getName(), r.x + 4, r.y + (r.height + trackNameFont.getSize()) / 2 - 1);
					g2.dispose();
				}
			}
		}
	}

	/** Repaints where the selected time was and is. */
	protected void repaintThumb(float oldTime, float newTime) {
		int x1 = getXForTime(oldTime), x2 = getXForTime(newTime);
		// A 5-pixel strip, x - 2 to x + 2, around the old and new lines.
		comp.repaint(x1 - 2, 0, 5, comp.getHeight());
		comp.repaint(x2 - 2, 0, 5, comp.getHeight());
	}

	/** Shows the contextual menu of the cells at a point. */
	protected abstract void showContextualMenu(Point p);

	/** A time as minutes, seconds and hundredths: "0:05", "1:02.5". */
	public String formatTime(double seconds) {
		// For example, 65.25 gives 6525 hundredths: "1:05.25". 62.5 gives "1:02.5", and 3600 gives
		// "60:00".
		long hundredths = Math.round(seconds * 100);
		String s = String.format("%d:%02d", hundredths / 6000, (hundredths / 100) % 60);
		long rest = hundredths % 100;
		return rest == 0 ? s : rest % 10 == 0 ? s + "." + rest / 10 : s + String.format(".%02d", rest);
	}

	/**
	 * Draws a transition's thumbnail into the image: the frames before and after it half way
	 * through the transition (white where there is no frame).
	 */
	public void loadTransitionThumbnail(TransitionCanvas tc, BufferedImage bi) {
		// Both images match bi's size and start white. A missing neighbour, or one that is a
		// transition, stays white.
		BufferedImage from = thumbnail(tc.getPreviousCanvas(), bi), to = thumbnail(tc.getNextCanvas(), bi);
		Graphics2D g = bi.createGraphics();
		Transition t = tc.getTransition();
		if (t != null) {
			t.paint(g, from, to, .5f, tc.getTransitionOption());
		} else {
			g.drawImage(from, 0, 0, null);
			// With no transition, the next frame is drawn at half opacity over the previous one.
			g.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, .5f));
			g.drawImage(to, 0, 0, null);
		}
		g.dispose();
	}

	private static BufferedImage thumbnail(VisualCanvas c, BufferedImage like) {
		BufferedImage bi = new BufferedImage(like.getWidth(), like.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		g.dispose();
		if (c != null && !(c instanceof TransitionCanvas))
			c.getThumbnail(bi);
		return bi;
	}

	public void update(Graphics g, JComponent c) {
		// The background is filled only when the component is opaque.
		if (c.isOpaque()) {
			g.setColor(c.getBackground());
			g.fillRect(0, 0, c.getWidth(), c.getHeight());
		}
		paint(g, c);
	}
}
