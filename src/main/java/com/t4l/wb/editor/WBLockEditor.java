/*
 * Narrows which nodes the lock editor accepts. Canvases and canvas groups are refused, a table is
 * accepted whole, and a member nested inside a table is refused. All other nodes are left to the
 * base class rule.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.LockEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;

public class WBLockEditor extends LockEditor
{

	public WBLockEditor(ApplicationFrame appFrame)
	{
		super(appFrame);
	}

	public boolean showContextualItemsForCanvas()
	{
		return false;
	}
	
	public boolean acceptsSelection()
	{
		return acceptsAllInSelection(true);
	}
	
	public boolean acceptsObject(DocumentNode n)
	{
		if (n instanceof VisualCanvasGroup)
		{
			return false;
		}
		if (n instanceof VisualCanvas)
		{
			return false;
		}
		// A table itself is accepted here, before the nested-member rule below can refuse its
		// contents.
		if (n instanceof VisualTable)
		{
			return true;
		}
		if
			(
					(n instanceof VisualMember)
				&&
					((VisualMember)n).isDescendantOf(VisualTable.class)
			)
		{
			return false;
		}
		return super.acceptsObject(n);
	}
}
