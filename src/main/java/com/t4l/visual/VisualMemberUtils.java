package com.t4l.visual;

import com.t4l.tree.DocumentNode;

import java.util.Vector;

/**
 * Finds the text of members: a text box is reached through the bubble or scroll pane around it,
 * and editors of text treat a bubble and its text as one.
 */
public class VisualMemberUtils {
	/** Whether the node is a bubble (a group made of an outline around text). */
	public static boolean isTextBubble(DocumentNode node) {
		return node instanceof VisualBubble;
	}

	/** Whether the node is a text box, a bubble, or a scroll pane of text. */
	public static boolean isTextOrTextBubble(DocumentNode node) {
		return node instanceof VisualMember && getTextBox((VisualMember) node) != null;
	}

	/** The text box of the member: itself, or the text inside its bubble or scroll pane; null if it has none. */
	public static VisualTextBox getTextBox(VisualMember member) {
		DocumentNode n = member;
		// The text is the bubble's second child; a bubble with fewer than two children yields no
		// text box.
		if (n instanceof VisualBubble && n.getChildCount() > 1)
			n = n.getChildAt(1);
		// Runs after the bubble step as well, so a bubble holding a scroll pane of text still
		// reaches the text box.
		if (n instanceof VisualScrollPane && n.getChildCount() > 0)
			n = n.getChildAt(0);
		return n instanceof VisualTextBox ? (VisualTextBox) n : null;
	}

	/** The bubble holding the text (through its scroll pane), or the node itself when it is in none. */
	public static DocumentNode getParentBubbleOrSelf(DocumentNode node) {
		// A text box inside a scroll pane is looked through to the pane's parent; a null node
		// gives null back.
		DocumentNode p = node == null ? null : node.getParent();
		if (p instanceof VisualScrollPane)
			p = p.getParent();
		return p instanceof VisualBubble ? p : node;
	}

	/** Adds to the list, once each, the text boxes of the nodes and of the members inside them. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void getTextBoxes(DocumentNode[] nodes, Vector list) {
		for (DocumentNode n : nodes) {
			VisualTextBox t = n instanceof VisualMember ? getTextBox((VisualMember) n) : null;
			if (t != null) {
				// A box reached twice (through a bubble and as its own text) is added only once.
				if (!list.contains(t))
					list.add(t);
			} else if (n != null && !(n instanceof VisualCanvas)) {
				// Members without text are searched through their children; a canvas is never
				// descended into.
				getTextBoxes(n.getChildArray(), list);
			}
		}
	}

	/** The first scroll pane among the nodes, or null. */
	public static VisualScrollPane getScrollPane(DocumentNode[] nodes) {
		for (DocumentNode n : nodes) {
			if (n instanceof VisualScrollPane)
				return (VisualScrollPane) n;
		}
		return null;
	}
}
