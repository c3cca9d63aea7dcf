/*
 * Offers an optional background fill for text boxes and is kept out of the menu. A scroll pane is
 * judged by its first child, so a scrolled text box is accepted as well.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicBackgroundFillableEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

public class WBTextBackgroundFillableEditor extends BasicBackgroundFillableEditor
{
	public boolean isMenuItemVisible()
	{
		return false;
	}

	public WBTextBackgroundFillableEditor(ApplicationFrame frame)
	{
		super(frame);
	}

	public String getLabelText()
	{
		return Strings.Get("backgroundFillableEditorShowBackgroundLabel");
	}

	public boolean acceptsObject(DocumentNode obj)
	{
		// Only child index 0 of the scroll pane is examined.
		if (obj instanceof VisualScrollPane)
			obj = ((VisualScrollPane)obj).getChildAt(0);
		if (obj instanceof VisualTextBox)
			return true;
		return false;
	}

	public boolean isBackgroundFillOptional()
	{
		return true;
	}
}
