package com.t4l.visual.animation;

import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;

/** A plan that moves frames and scenes; a scene's sounds move with it. */
public class ReorderVisualElementsPlan extends Plan {
	private final DocumentNode[] nodes;

	ReorderVisualElementsPlan(DocumentNode[] nodes, TreePosition position) {
		this.nodes = nodes.clone();
		insert(position, nodes);
	}

	/** The time the moved frames and scenes take (the gap they open where they go). */
	public double getDurationOfDisplacedVisualNodes(Document document) {
		double d = 0;
		for (DocumentNode n : nodes) {
			// Durations come from the plan of the document's root. A node outside that tree adds
			// nothing.
			Planned p = plan(document.getRoot()).get(n);
			if (p != null)
				d += p.getDuration();
		}
		return d;
	}
}
