package com.t4l.tree;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers for arrays of document nodes.
 */
public class DocumentNodeUtils {

	/**
	 * @return the nodes as an array of that type; every node must be of it.
	 */
	public static <T> T[] convertArrayTo(DocumentNode[] nodes, Class<T> type) {
		T[] array = newArray(type, nodes.length);
		for (int i = 0; i < nodes.length; i++)
			array[i] = type.cast(nodes[i]);
		return array;
	}

	/**
	 * @return the nodes that are instances of the type, in their order.
	 */
	public static <T> T[] filterObjects(Class<T> type, DocumentNode[] nodes) {
		List<T> list = new ArrayList<T>();
		for (DocumentNode n : nodes) {
			if (type.isInstance(n))
				list.add(type.cast(n));
		}
		return list.toArray(newArray(type, list.size()));
	}

	/**
	 * @return the nodes that are instances of the type, in their order; for an interface type
	 *         (Fillable...) a DocumentNode[], so it serves where document nodes are wanted.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] isolateInstancesOf(DocumentNode[] nodes, Class<? super T> type) {
		List<Object> list = new ArrayList<Object>();
		for (DocumentNode n : nodes) {
			if (type.isInstance(n))
				list.add(n);
		}
		// For an interface type the runtime array type is DocumentNode[], so the result can be
		// stored only where a DocumentNode[] or Object[] is expected.
		return list.toArray((T[]) Array.newInstance(type.isInterface() ? DocumentNode.class : type, list.size()));
	}

	/**
	 * Drops each node whose parent, grandparent... is also in the array, so a copy or move takes
	 * each subtree once. The result has the array type of the argument.
	 */
	public static DocumentNode[] filterRootObjects(DocumentNode[] nodes) {
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		List<DocumentNode> all = Arrays.asList(nodes);
		for (DocumentNode n : nodes) {
			boolean nested = false;
			for (DocumentNode p = n.getParent(); p != null && !nested; p = p.getParent())
				nested = all.contains(p);
			if (!nested)
				list.add(n);
		}
		// Built by reflection, so the result keeps the argument's array type.
		DocumentNode[] array = (DocumentNode[]) Array.newInstance(nodes.getClass().getComponentType(), list.size());
		return list.toArray(array);
	}

	/**
	 * An ID above the seed that neither the document nor the set already holds.
	 */
	public static long generateUniqueID(long seed, Document document, Set<Long> usedIDs) {
		return generateUniqueID(seed, new Document[] { document }, usedIDs);
	}

	/**
	 * An ID above the seed that none of the documents nor the set already holds.
	 */
	public static long generateUniqueID(long seed, Document[] documents, Set<Long> usedIDs) {
		// The search starts above the seed but never below 1: seed -3 starts at 1, seed 7 at 8. A
		// seed of Long.MAX_VALUE wraps, so the search starts at 1.
		long id = Math.max(seed + 1, 1);
		while (true) {
			boolean free = usedIDs == null || !usedIDs.contains(id);
			for (int i = 0; free && i < documents.length; i++)
				free = documents[i] == null || documents[i].getObjectByID(id) == null;
			if (free)
				return id;
			id++;
		}
	}

	/**
	 * @return the document nodes shown by an array of tree node views (other elements are
	 *         skipped).
	 */
	public static DocumentNode[] getDocumentNodeArrayForTreeNodeArray(Object[] treeNodes) {
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		if (treeNodes != null) {
			for (Object t : treeNodes) {
				if (t instanceof DocumentNode.TreeNodeView)
					list.add(((DocumentNode.TreeNodeView) t).getDocumentNode());
				else if (t instanceof DocumentNode)
					list.add((DocumentNode) t);
			}
		}
		return list.toArray(new DocumentNode[list.size()]);
	}

	/**
	 * @return the nodes in document order (a node before its children, children in their order);
	 *         nodes of different documents stay grouped in their first order.
	 */
	public static DocumentNode[] sort(DocumentNode[] nodes) {
		final Map<DocumentNode, List<Integer>> paths = new HashMap<DocumentNode, List<Integer>>();
		final List<Document> documents = new ArrayList<Document>();
		for (DocumentNode n : nodes) {
			List<Integer> path = new ArrayList<Integer>();
			// The path is the child indexes from the root down: the third child of the root's
			// first child has [0, 2].
			for (DocumentNode c = n; c.getParent() != null; c = c.getParent())
				path.add(0, c.getParent().getIndex(c));
			paths.put(n, path);
			// Documents are numbered in the order their nodes first appear.
			if (!documents.contains(n.getDocument()))
				documents.add(n.getDocument());
		}
		// The argument array is left in its order.
		DocumentNode[] sorted = nodes.clone();
		Arrays.sort(sorted, new Comparator<DocumentNode>() {
			public int compare(DocumentNode a, DocumentNode b) {
				int d = documents.indexOf(a.getDocument()) - documents.indexOf(b.getDocument());
				if (d != 0)
					return d;
				List<Integer> pa = paths.get(a), pb = paths.get(b);
				for (int i = 0; i < pa.size() && i < pb.size(); i++) {
					d = pa.get(i) - pb.get(i);
					if (d != 0)
						return d;
				}
				// When one path starts with the other, the shorter one, the ancestor, sorts first.
				return pa.size() - pb.size();
			}
		});
		return sorted;
	}

	public static DocumentNode[] toDocumentNodeArray(Collection<? extends DocumentNode> nodes) {
		return nodes.toArray(new DocumentNode[nodes.size()]);
	}

	/**
	 * @return the nodes as an array of that type; every node must be of it.
	 */
	public static <T> T[] toDocumentNodeArray(Collection<? extends DocumentNode> nodes, Class<T> type) {
		return convertArrayTo(toDocumentNodeArray(nodes), type);
	}

	@SuppressWarnings("unchecked")
	private static <T> T[] newArray(Class<T> type, int length) {
		return (T[]) Array.newInstance(type, length);
	}
}
