package com.t4l.tree;

import java.util.HashMap;
import java.util.Map;

/**
 * The document of a tree of DocumentNodes. Every tree has one, kept by its root; it indexes the
 * nodes by ID, and a node that joins the tree with an ID already taken gets a new one.
 */
public class DomDocument extends Document {
	private final DocumentNode root;
	private final Map<Long, DocumentNode> nodesByID = new HashMap<Long, DocumentNode>();

	DomDocument(DocumentNode root) {
		this.root = root;
		// The root's whole subtree is indexed when the document is made.
		register(root);
	}

	public DocumentNode getRoot() {
		return root;
	}

	public DocumentNode getObjectByID(long id) {
		synchronized (nodesByID) {
			return nodesByID.get(id);
		}
	}

	boolean isFree(long id, DocumentNode except) {
		DocumentNode n = getObjectByID(id);
		return n == null || n == except;
	}

	void changeID(DocumentNode node, long oldID, long newID) {
		synchronized (nodesByID) {
			// The old entry is removed only if it is this node, so another node holding that ID
			// keeps its entry.
			if (nodesByID.get(oldID) == node)
				nodesByID.remove(oldID);
			nodesByID.put(newID, node);
		}
	}

	/** Indexes a subtree that joins this document. */
	void register(DocumentNode node) {
		synchronized (nodesByID) {
			DocumentNode other = nodesByID.get(node.getID());
			if (other != null && other != node)
				node.assignID(DocumentNodeUtils.generateUniqueID(node.getID(), this, null));
			nodesByID.put(node.getID(), node);
		}
		for (int i = 0; i < node.getChildCount(); i++)
			register(node.getChildAt(i));
	}

	/** Removes a subtree that leaves this document from the index. */
	void unregister(DocumentNode node) {
		synchronized (nodesByID) {
			// Removed only if the entry is this node, so a node that has since taken the ID stays
			// indexed.
			if (nodesByID.get(node.getID()) == node)
				nodesByID.remove(node.getID());
		}
		for (int i = 0; i < node.getChildCount(); i++)
			unregister(node.getChildAt(i));
	}
}
