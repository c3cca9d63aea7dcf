/*
 * Limits the vertical text alignment editor to text boxes that are table cells, either directly or
 * wrapped in a scroll pane. Selection is judged on its leaf nodes.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicTextVerticalAlignmentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;

public class WBTextCellVerticalAlignmentEditor extends BasicTextVerticalAlignmentEditor
{
	public WBTextCellVerticalAlignmentEditor(ApplicationFrame appFrame)
	{
		super(appFrame, false);
	}

	public boolean acceptsObject(DocumentNode node)
	{
		// A scroll pane is judged by its first child.
		if (node instanceof VisualScrollPane)
			node = ((VisualScrollPane) node).getChildAt(0);

		if (!(node instanceof VisualTextBox))
			return false;

		VisualTextBox textBox = (VisualTextBox) node;

		// The scroll pane around a wrapped text box is skipped, so the table test applies to the
		// real container: text box, then scroll pane, then table.
		DocumentNode parent;
		if (textBox.getParent() instanceof VisualScrollPane)
			parent = textBox.getParent().getParent();
		else
			parent = textBox.getParent();

		return parent instanceof VisualTable;
	}

	public boolean acceptsSelection()
	{
		return acceptsLeafNodesInSelection(false);
	}
}
