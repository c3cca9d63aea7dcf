package com.t4l.importFiles;

import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;

import java.io.File;
import java.util.List;

/**
 * A page (or frame, or other part) of a saved document, chosen to be imported into another one.
 * Pages sort by document, then by their place in it.
 */
public class DocumentPage implements Comparable<DocumentPage> {
	private final File source;
	private final int index;
	private final DocumentNode node;

	/**
	 * @param source the document the page is read from
	 * @param index the page's place in the document
	 * @param node the page as read
	 */
	public DocumentPage(File source, int index, DocumentNode node) {
		this.source = source;
		this.index = index;
		this.node = node;
	}

	public int compareTo(DocumentPage other) {
		// Orders by path text, so one file reached by two different paths sorts as two. Indexes
		// are compared directly rather than subtracted.
		int c = source.getPath().compareTo(other.source.getPath());
		return c != 0 ? c : index < other.index ? -1 : index == other.index ? 0 : 1;
	}

	/**
	 * Adds copies of the pages' nodes to the list, in the pages' order, so importing a page twice
	 * gives two pages.
	 * 
	 * @throws com.t4l.UserCancelledException if the task is cancelled
	 */
	public static void getNodesToImport(List<DocumentPage> pages, List<DocumentNode> nodes, TaskDescription td) {
		if (td != null) {
			// One progress step per page.
			td.setIndeterminate(false);
			td.setMaximum(pages.size());
		}
		for (int i = 0; i < pages.size(); i++) {
			if (td != null) {
				// Checked before each page; pages already added stay in the list when it throws.
				td.checkCancellation();
				td.setProgress(i);
			}
			DocumentNode copy = pages.get(i).node.cloneNode();
			// The clone may lack the name, so it is copied from the original.
			if (copy.getName() == null)
				copy.setName(pages.get(i).node.getName());
			nodes.add(copy);
		}
	}
}
