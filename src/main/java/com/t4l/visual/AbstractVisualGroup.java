package com.t4l.visual;

import com.t4l.tree.DocumentNode;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.tree.TreeNode;

/**
 * A member made of members: its bounds are the union of its children's, moving or flipping it
 * moves or flips them, and it paints them in order (under its own opacity and look).
 */
public abstract class AbstractVisualGroup extends VisualMember {
	/** Whether trees show groups as leaves, hiding the members inside (Frames turns this on). */
	public static boolean HIDE_CHILDREN_OF_GROUPS = false;

	private TreeNodeView view;

	public boolean isAcceptableChild(DocumentNode child) {
		return child instanceof VisualMember;
	}

	public Rectangle2D getUntransformedBounds() {
		// Starts as the first member's bounds, and each further member's bounds are added. With no
		// member children the answer is an empty rectangle at 0,0.
		Rectangle2D r = null;
		for (DocumentNode child : getChildArray()) {
			if (!(child instanceof VisualMember))
				continue;
			Rectangle2D b = ((VisualMember) child).getBounds();
			if (r == null)
				r = b;
			else
				r.add(b);
		}
		return r == null ? new Rectangle2D.Double() : r;
	}

	/** Moves and stretches the children so that together they fill the rectangle. */
	public void setUntransformedBounds(Rectangle2D r) {
		Rectangle2D b = getUntransformedBounds();
		// A group with no width or height cannot be scaled to fit, since that would divide by
		// zero, so it is left unchanged.
		if (b.getWidth() <= 0 || b.getHeight() <= 0)
			return;
		// Read right to left: move b's corner to the origin, scale, then move to r. With b =
		// (10,10,20,20) and r = (0,0,40,40) the scale is 2, so (10,10) goes to (0,0) and (30,30)
		// goes to (40,40).
		AffineTransform t = AffineTransform.getTranslateInstance(r.getX(), r.getY());
		t.scale(r.getWidth() / b.getWidth(), r.getHeight() / b.getHeight());
		t.translate(-b.getX(), -b.getY());
		setTransform(t);
	}

	/** A group keeps no transform of its own: the transform is applied to each child. */
	public AffineTransform getTransform() {
		return new AffineTransform();
	}

	public void setTransform(AffineTransform t) {
		// The identity moves nothing, so it returns before marking the group dirty.
		if (t.isIdentity())
			return;
		for (DocumentNode child : getChildArray()) {
			if (child instanceof VisualMember) {
				VisualMember m = (VisualMember) child;
				// Each child gets its own copy so t is unchanged for the next child. Concatenating
				// applies the child's transform first and then t.
				AffineTransform a = new AffineTransform(t);
				a.concatenate(m.getTransform());
				m.setTransform(a);
			}
		}
		setDirty(true);
	}

	public Rectangle2D getBounds() {
		return getUntransformedBounds();
	}

	protected void paintContents(Graphics2D g, float tick) {
		for (DocumentNode child : getChildArray()) {
			if (child instanceof VisualMember)
				((VisualMember) child).paint(tick, g, true);
		}
	}

	/** The node shown in trees: a leaf while HIDE_CHILDREN_OF_GROUPS is on. */
	public synchronized TreeNodeView getTreeNodeView() {
		// Made once and kept; synchronized so two threads cannot each make one.
		if (view == null) {
			view = new TreeNodeView() {
				public int getChildCount() {
					// The flag is read on every call, so changing it takes effect without making
					// the view again.
					return HIDE_CHILDREN_OF_GROUPS ? 0 : super.getChildCount();
				}

				public TreeNode getChildAt(int index) {
					if (HIDE_CHILDREN_OF_GROUPS)
						throw new ArrayIndexOutOfBoundsException(index);
					return super.getChildAt(index);
				}
			};
		}
		return view;
	}

	public VisualMember cloneNode() {
		AbstractVisualGroup copy = (AbstractVisualGroup) super.cloneNode();
		// The copy makes its own view on first use instead of sharing the original's.
		copy.view = null;
		return copy;
	}
}
