package com.t4l.visual.deprecated;

import com.t4l.swing.warning.WarningContainer;
import com.t4l.tree.DocumentNode;

/**
 * Mends or removes, as a document is opened, what an older version of a program saved that this
 * version no longer supports, and tells the user about it through the warnings.
 */
public abstract class DeprecationFilter {
	/**
	 * Filters one node of an opened document (each node is passed in turn).
	 * 
	 * @param creator the name of the program that saved the document
	 * @param creatorVersion the version of that program
	 * @param warnings where to record what the user should be told
	 */
	public abstract void filter(DocumentNode node, String creator, String creatorVersion, WarningContainer warnings);
}
