package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Handles drawn over the selected members of a document's canvas, which the user drags to change
 * them. The canvas view paints the controls over the canvas and passes them its mouse events, in
 * canvas coordinates, before handling the events itself; controls that are not active neither
 * paint nor take events. Each document editor keeps the controls made for it.
 */
public abstract class VisualComponentControls {
	static final String CONTROLS_KEY = "visual component controls";
	/** The size of a handle on screen, in pixels, whatever the zoom. */
	public static final int HANDLE_SIZE = 8;
	static final Color HANDLE_COLOR = new Color(0x3070e0);

	protected final DocumentEditor editor;
	private boolean active = true;
	private final List<ChangeListener> changeListeners = new CopyOnWriteArrayList<ChangeListener>();

	protected VisualComponentControls(DocumentEditor editor) {
		this.editor = editor;
		// Locks the editor so two controls made at once cannot each make a list and have one list
		// replace the other.
		synchronized (editor) {
			getControls(editor).add(this);
		}
	}

	@SuppressWarnings("unchecked")
	private static List<VisualComponentControls> getControls(DocumentEditor editor) {
		List<VisualComponentControls> list = (List<VisualComponentControls>) editor.get(CONTROLS_KEY, null);
		if (list == null) {
			// A copy-on-write list, so the list can be walked while controls are added.
			list = new CopyOnWriteArrayList<VisualComponentControls>();
			editor.set(CONTROLS_KEY, list);
		}
		return list;
	}

	/** The controls of that type made for the document editor, in the order they were made. */
	@SuppressWarnings("unchecked")
	public static <T extends VisualComponentControls> T[] get(DocumentEditor editor, Class<T> type) {
		List<T> found = new ArrayList<T>();
		synchronized (editor) {
			for (VisualComponentControls c : getControls(editor)) {
				if (type.isInstance(c))
					found.add(type.cast(c));
			}
		}
		// Array.newInstance gives an array of the real type, which makes the cast valid. If
		// nothing is found the array is empty.
		return found.toArray((T[]) Array.newInstance(type, found.size()));
	}

	/**
	 * The controls of that type of the canvas view: those it paints, or else those of its document
	 * editor; made for the editor (with the view, if they take one) if it has none. Null for no
	 * view.
	 */
	public static <T extends VisualComponentControls> T get(VisualCanvasPanel panel, Class<T> type) {
		if (panel == null)
			return null;
		for (VisualComponentControls c : panel.getVisualComponentControls()) {
			if (type.isInstance(c))
				return type.cast(c);
		}
		DocumentEditor editor = panel.getDocumentEditor();
		T[] found = get(editor, type);
		if (found.length > 0)
			return found[0];
		// Tries the (view, editor) constructor first, then (editor). The superclass constructor
		// registers the new controls, so the next call finds them. Any failure is thrown as
		// IllegalArgumentException.
		try {
			try {
				return type.getConstructor(VisualCanvasPanel.class, DocumentEditor.class).newInstance(panel, editor);
			} catch (NoSuchMethodException e) {
				return type.getConstructor(DocumentEditor.class).newInstance(editor);
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot make " + type.getName(), e);
		}
	}

	public boolean isActive() {
		return active;
	}

	/** Shows or hides these handles; listeners hear of a change. */
	public void setActive(boolean b) {
		// Listeners are told only when the value really changes.
		if (active == b)
			return;
		active = b;
		fireStateChanged();
	}

	public void addChangeListener(ChangeListener l) {
		// The same listener is never added twice. The copy-on-write list lets a listener remove
		// itself while the event is being sent.
		if (!changeListeners.contains(l))
			changeListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	protected void fireStateChanged() {
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : changeListeners)
			l.stateChanged(e);
	}

	/**
	 * Paints the handles.
	 * 
	 * @param g a graphics in canvas coordinates
	 * @param scale the screen pixels per canvas unit (the zoom), so handles keep their size
	 */
	public abstract void paint(Graphics2D g, double scale);

	/**
	 * A press at a point of the canvas.
	 * 
	 * @param modifiers the modifiers of the mouse event (shift keeps proportions)
	 * @return true if these controls take the press and the drag that follows
	 */
	public boolean mousePressed(Point2D p, double scale, int modifiers) {
		return false;
	}

	/** The mouse moved with the button down, after a press these controls took. */
	public void mouseDragged(Point2D p, int modifiers) {
	}

	/** The button went up, after a press these controls took: the change is made here. */
	public void mouseReleased(Point2D p, int modifiers) {
	}

	/**
	 * Offers members made of dropped files (or library items) to these controls.
	 * 
	 * @param dropped what was dropped
	 * @param members the members made of it
	 * @param p where, in the view
	 * @return true if these controls placed them
	 */
	public boolean drop(Object[] dropped, VisualMember[] members, Point p, int dropAction) {
		return false;
	}

	/** The selected members that may be changed (visible, unlocked). */
	protected VisualMember[] getTargets() {
		List<VisualMember> list = new ArrayList<VisualMember>();
		for (DocumentNode n : editor.getSelectionModel().getSelection()) {
			if (n instanceof VisualMember && !n.isLocked() && ((VisualMember) n).isVisible())
				list.add((VisualMember) n);
		}
		return list.toArray(new VisualMember[list.size()]);
	}

	/** A handle's square around a point, at its size on screen. */
	protected static Rectangle2D handle(Point2D center, double scale) {
		// Divides by the zoom so a handle stays 8 pixels on screen: at zoom 4 it is 2 canvas units
		// wide.
		double s = HANDLE_SIZE / scale;
		return new Rectangle2D.Double(center.getX() - s / 2, center.getY() - s / 2, s, s);
	}

	protected static void paintHandle(Graphics2D g, Point2D center, double scale, boolean round) {
		Rectangle2D r = handle(center, scale);
		java.awt.Shape s = round ? new java.awt.geom.Ellipse2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight()) : r;
		g.setColor(Color.white);
		g.fill(s);
		g.setColor(HANDLE_COLOR);
		// A stroke one pixel wide on screen.
		g.setStroke(new BasicStroke((float) (1 / scale)));
		g.draw(s);
	}

	/** Performs an action in the document's undo queue; a locked document is reported. */
	protected void perform(Action action) {
		editor.getActionManager().perform(action);
	}

	/**
	 * Moves, stretches, flips or turns members by a transform of the canvas; undo applies the
	 * inverse.
	 */
	static class TransformAction extends Action {
		private static final long serialVersionUID = 1L;
		final AffineTransform transform;

		TransformAction(InitiatingActionContext context, DocumentNode[] members, AffineTransform transform) throws LockedException {
			super(context, members);
			// Keeps its own copy, so later changes to the caller's transform do not alter the
			// action.
			this.transform = new AffineTransform(transform);
		}

		protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
			return false;
		}

		protected void doWork(ActionContext context, TaskDescription taskDescription) {
			apply(context, transform);
		}

		protected void undoWork(ActionContext context, TaskDescription taskDescription) throws NoninvertibleTransformException {
			// A transform with no inverse throws here.
			apply(context, transform.createInverse());
		}

		private void apply(ActionContext context, AffineTransform t) {
			for (DocumentNode n : getChangedObjects(context)) {
				VisualMember m = (VisualMember) n;
				// The action's transform is applied after the member's own transform. Points go
				// through the member's transform first, then this one, so the move happens in
				// canvas coordinates.
				AffineTransform a = new AffineTransform(t);
				a.concatenate(m.getTransform());
				m.setTransform(a);
			}
		}
	}

	/**
	 * Sets a member's outline (SHAPE), fill (FILL) or object animation (ANIMATION); undo sets the
	 * one it had.
	 */
	static class ChangeAction extends Action {
		private static final long serialVersionUID = 1L;
		static final int SHAPE = 0, FILL = 1, ANIMATION = 2;
		final int kind;
		final Object before, after;

		ChangeAction(InitiatingActionContext context, DocumentNode node, int kind, Object before, Object after) throws LockedException {
			super(context, new DocumentNode[] { node });
			this.kind = kind;
			this.before = before;
			this.after = after;
		}

		protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
			return false;
		}

		protected void doWork(ActionContext context, TaskDescription taskDescription) {
			set(getChangedObjects(context)[0], after);
		}

		protected void undoWork(ActionContext context, TaskDescription taskDescription) {
			set(getChangedObjects(context)[0], before);
		}

		/**
		 * Any kind but SHAPE or ANIMATION sets the fill, chosen by the node's class; a node of
		 * another class fails the cast to VisualCanvas.
		 */
		private void set(DocumentNode n, Object value) {
			if (kind == SHAPE)
				((VisualShape) n).setShape((Shape) value, false);
			else if (kind == ANIMATION)
				((VisualMember) n).setObjectAnimationSequence((ObjectAnimationSequence) value);
			else if (n instanceof VisualShape)
				((VisualShape) n).setFill((Paint) value);
			else if (n instanceof VisualBox)
				((VisualBox) n).setFill((Paint) value);
			else
				((VisualCanvas) n).setFill((Paint) value);
		}
	}

	/** Makes and performs a ChangeAction. */
	protected void change(DocumentNode node, int kind, Object before, Object after) {
		try {
			perform(new ChangeAction(editor.getActionManager().newActionContext(), node, kind, before, after));
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	/** The end points of the segments of a shape, in order. */
	static List<Point2D> getNodes(Shape s) {
		List<Point2D> list = new ArrayList<Point2D>();
		double[] c = new double[6];
		for (PathIterator i = s.getPathIterator(null); !i.isDone(); i.next()) {
			// The end point is the last coordinate pair: a cubic has 3 points, so it is at c[4],
			// c[5]. A close has none and is skipped.
			int n = pointCount(i.currentSegment(c));
			if (n > 0)
				list.add(new Point2D.Double(c[2 * n - 2], c[2 * n - 1]));
		}
		return list;
	}

	private static int pointCount(int segment) {
		return segment == PathIterator.SEG_CUBICTO ? 3 : segment == PathIterator.SEG_QUADTO ? 2 : segment == PathIterator.SEG_CLOSE ? 0 : 1;
	}

	/** The shape with the end point of a segment (numbered as by getNodes) moved to the point. */
	static Shape moveNode(Shape s, int node, Point2D p) {
		Path2D.Double path = new Path2D.Double();
		double[] c = new double[6];
		int index = 0;
		for (PathIterator i = s.getPathIterator(null); !i.isDone(); i.next()) {
			int type = i.currentSegment(c), n = pointCount(type);
			// Only segments with points are counted, so the numbering matches getNodes. A node
			// number that matches nothing gives an unchanged copy.
			if (n > 0 && index++ == node) {
				c[2 * n - 2] = p.getX();
				c[2 * n - 1] = p.getY();
			}
			if (type == PathIterator.SEG_MOVETO)
				path.moveTo(c[0], c[1]);
			else if (type == PathIterator.SEG_LINETO)
				path.lineTo(c[0], c[1]);
			else if (type == PathIterator.SEG_QUADTO)
				path.quadTo(c[0], c[1], c[2], c[3]);
			else if (type == PathIterator.SEG_CUBICTO)
				path.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
			else
				path.closePath();
		}
		return path;
	}

	/** The index of the point whose handle holds p, or -1. */
	static int hit(List<Point2D> points, Point2D p, double scale) {
		// Searches from the last point back, so where handles overlap the later point wins.
		for (int a = points.size() - 1; a >= 0; a--) {
			if (handle(points.get(a), scale).contains(p))
				return a;
		}
		return -1;
	}

	/** Makes and performs a TransformAction on the members. */
	protected void transform(VisualMember[] members, AffineTransform t) {
		try {
			TransformAction action = new TransformAction(editor.getActionManager().newActionContext(), members, t);
			// The moved members stay selected after the action.
			action.setSelectionAfterAction(members);
			perform(action);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}
}
