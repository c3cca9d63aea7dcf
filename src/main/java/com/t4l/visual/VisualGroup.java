package com.t4l.visual;

import com.t4l.tree.DocumentNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of members moved, flipped and painted as one. A group may be a button (Share) or clip
 * art (a picture made of shapes, shown and edited as a picture).
 */
public class VisualGroup extends AbstractVisualGroup {
	static final String BUTTON_KEY = "button";
	static final String CLIP_ART_KEY = "clipart";

	/** Makes groups of members. */
	public static class Factory {
		/**
		 * A new group holding the members (taken from their parents), in the place the first of them
		 * held.
		 */
		public VisualGroup group(VisualMember[] members) {
			// When the array is empty the group is returned without a parent.
			VisualGroup g = new VisualGroup();
			DocumentNode parent = members.length == 0 ? null : members[0].getParent();
			// The place is worked out against the parent as it is now, while each member is still
			// in it.
			int index = parent == null ? -1 : parent.getIndex(members[0]);
			for (VisualMember m : members) {
				// Each member of the same parent that sits before the first one is removed by add,
				// so the place moves down by one. Example: members at 3 and 1 give place 3, then 2
				// once the one at 1 has left.
				if (parent != null && m.getParent() == parent && parent.getIndex(m) < index)
					index--;
				g.add(m);
			}
			if (parent != null)
				parent.add(g, index);
			return g;
		}
	}

	public static final Factory factory = new Factory();

	public VisualGroup() {
	}

	public static boolean isClipArt(DocumentNode node) {
		return node instanceof VisualGroup && ((VisualGroup) node).isClipArt();
	}

	public static boolean isButtonOrClipArt(DocumentNode node) {
		return node instanceof VisualGroup && (((VisualGroup) node).isButton() || ((VisualGroup) node).isClipArt());
	}

	/** True for a button, or a group whose members are all buttons or groups of buttons. */
	public static boolean isButtonOrGroupOfButtons(DocumentNode node) {
		if (!(node instanceof VisualGroup))
			return false;
		VisualGroup g = (VisualGroup) node;
		if (g.isButton())
			return true;
		// An empty group is not counted as a group of buttons.
		if (g.getChildCount() == 0)
			return false;
		for (DocumentNode child : g.getChildArray()) {
			if (!isButtonOrGroupOfButtons(child))
				return false;
		}
		return true;
	}

	/**
	 * The nodes with each group that is neither clip art nor a button replaced by its members (and,
	 * if recursive, theirs in turn).
	 */
	public static DocumentNode[] expandNonClipArt(DocumentNode[] nodes, boolean recursive) {
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		expand(nodes, recursive, list);
		return list.toArray(new DocumentNode[list.size()]);
	}

	private static void expand(DocumentNode[] nodes, boolean recursive, List<DocumentNode> list) {
		for (DocumentNode n : nodes) {
			// Buttons and clip art stay whole; only plain groups are opened.
			if (n instanceof VisualGroup && !isButtonOrClipArt(n)) {
				if (recursive)
					expand(n.getChildArray(), true, list);
				else
					list.addAll(java.util.Arrays.asList(n.getChildArray()));
			} else {
				list.add(n);
			}
		}
	}

	public boolean isButton() {
		return Boolean.TRUE.equals(getValue(BUTTON_KEY));
	}

	public void setButton(boolean b) {
		// False is kept as no value at all, so only groups that are buttons carry the key.
		setValue(BUTTON_KEY, b ? Boolean.TRUE : null);
	}

	public boolean isClipArt() {
		return Boolean.TRUE.equals(getValue(CLIP_ART_KEY));
	}

	public void setClipArt(boolean b) {
		setValue(CLIP_ART_KEY, b ? Boolean.TRUE : null);
	}
}
