package com.t4l.visual;

import com.t4l.swing.warning.WarningContainer;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.deprecated.DeprecationFilter;
import com.t4l.xml.XMLZipReader;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Makes the members of a document file: reads its node tree and passes every node through the
 * deprecation filters the program installed, which mend or remove what an older version saved.
 */
public class DocumentNodeFactory {
	/**
	 * Copy-on-write, so filters may be added while a document is being read. Each pass over the
	 * list sees it as it was when that pass began.
	 */
	private static final List<DeprecationFilter> filters = new CopyOnWriteArrayList<DeprecationFilter>();

	public static void addDeprecationFilter(DeprecationFilter filter) {
		filters.add(filter);
	}

	/**
	 * Reads the document and filters each of its nodes (a node before its children).
	 * 
	 * @param creator the program that saved the document
	 * @param creatorVersion the version of that program
	 * @param warnings where filters record what the user is to be told
	 */
	public static DocumentNode read(File file, String creator, String creatorVersion, WarningContainer warnings) throws IOException {
		DocumentNode root = new XMLZipReader(file).read();
		filter(root, creator, creatorVersion, warnings);
		return root;
	}

	private static void filter(DocumentNode node, String creator, String creatorVersion, WarningContainer warnings) {
		// Filters run in the order they were added, each on the node before any of its children.
		for (DeprecationFilter f : filters)
			f.filter(node, creator, creatorVersion, warnings);
		// The children are fetched after the filters ran, so children a filter removed or added
		// are visited as they now stand.
		for (DocumentNode child : node.getChildArray())
			filter(child, creator, creatorVersion, warnings);
	}
}
