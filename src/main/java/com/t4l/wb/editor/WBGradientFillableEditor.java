/*
 * Adapts the shared gradient fill editor to this program's node types. acceptsObject turns away
 * netcasts and anything inside one, tables, canvases, buttons, clip art and whatever
 * WBTextColorEditor accepts. getFillableSelection drops tables and swaps netcast contents for the
 * netcast itself. updateComponents uses isSelectionOnlyText and isSelectedTextLink to retitle and
 * enable the two color wells, so it must run again whenever the selection or locale changes.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicGradientFillableEditor;
import com.t4l.i18n.Localizable;
import com.t4l.swing.ColorWell;
import com.t4l.text.BasicElement;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.netcast.VisualNetcast;

import java.util.ArrayList;
import java.util.Locale;

public class WBGradientFillableEditor extends BasicGradientFillableEditor
		implements Localizable
{

	public WBGradientFillableEditor(ApplicationFrame appFrame)
	{
		super(appFrame, true, true);
	}

	public void updateEditorLocale(Locale locale)
	{
		// The string table's locale is switched before updateComponents so the color well tooltips
		// are re-read in the new language, and only then is the superclass told.
		Strings.getDefaultStrings().setLocale(locale);
		updateComponents();
		super.updateEditorLocale(locale);
	}
	
	public boolean shouldShow()
	{
		return super.shouldShow();
	}

	public boolean acceptsObject(DocumentNode n)
	{
		if
			(
					(n instanceof VisualNetcast)
				||
					n.isDescendantOf(VisualNetcast.class)
			)
		{
			return false;
		}
		if (n instanceof VisualTable)
		{
			return false;
		}
		if (n instanceof VisualCanvas)
		{
			return false;
		}
		if
			(
					(VisualGroup.isButtonOrGroupOfButtons(n))
				||
					VisualGroup.isClipArt(n)
			)
		{
			return false;
		}
		if (WBTextColorEditor.accepts(n))
		{
			return false; // WBTextColorEditor will handle it.
		}
		return super.acceptsObject(n);
	}
	
	public DocumentNode[] getFillableSelection()
	{
		DocumentNode[] fillables = super.getFillableSelection();
		ArrayList filteredFillables = new ArrayList();
		for (int i = 0; i < fillables.length; i++)
		{
			DocumentNode fillable = fillables[i];
			if (fillable instanceof VisualTable)
			{ // bypass this completely
				continue;
			}
			// A node inside a netcast is replaced by that netcast, so the fill lands on the
			// container; two selected children of one netcast add it twice, since nothing removes
			// duplicates.
			DocumentNode ancestorNetcast = fillables[i].getAncestor(VisualNetcast.class);
			if (ancestorNetcast != null)
			{
				filteredFillables.add(ancestorNetcast);
			}
			else
			{
				filteredFillables.add(fillable);
			}
		}
		return (DocumentNode[])filteredFillables.toArray(new DocumentNode[filteredFillables.size()]);
	}
	
	public void updateComponents()
	{
		super.updateComponents();
		ColorWell[] colorWells = { colorWell1, colorWell2 };
		if (colorWells == null)
		{
			return;
		}
		for (int i = 0; i < colorWells.length; i++)
		{
			// Text-only selections get the text tooltip, and the wells are disabled when that text
			// carries a hyperlink; any other selection gets the plain tooltip and enabled wells.
			if (isSelectionOnlyText())
			{
				colorWells[i].setToolTipText(Strings.Get("fillEditorColorWellTextToolTip"));
				if (isSelectedTextLink())
				{
					colorWells[i].setEnabled(false);
				}
				else
				{
					colorWells[i].setEnabled(true);
				}
			}
			else
			{
				colorWells[i].setToolTipText(Strings.Get("fillEditorColorWellToolTip"));
				colorWells[i].setEnabled(true);
			}
		}
	}
	
	public boolean isSelectedTextLink()
	{
		// Only the first selected object decides the result: a scroll pane is unwrapped to its
		// first child, a non-text-box gives false, and an empty selection also gives false.
		Object[] obj = getSelectionModel().getSelection();
		for (int a = 0; a < obj.length; a++)
		{
			if (obj[a] instanceof VisualScrollPane)
			{
				obj[a] = ((VisualScrollPane)obj[a]).getChildAt(0);
			}
			if (!(obj[a] instanceof VisualTextBox))
			{
				return false;
			}
			VisualTextBox textBox = (VisualTextBox)obj[a];
			boolean result;
			if (textBox.isEditing())
			{
				int[] selection = textBox.getSelection();
				// An end of -1 marks a caret with no range, so the check collapses to that one
				// position, e.g. {5, -1} becomes {5, 5}.
				if (selection[1] == -1)
				{
					selection[1] = selection[0];
				}
				result = textBox.isAttributeDefined(selection[0], selection[1], BasicElement.Hyperlink, true);
			}
			else
			{
				result = textBox.isAttributeDefined(0, textBox.getTextLength(), BasicElement.Hyperlink, true);
			}
			return result;
		}
		return false;
	}
	
	public boolean isSelectionOnlyText()
	{
		// Each selected object is checked after a scroll pane is unwrapped to its first child; an
		// empty selection yields true.
		Object[] obj = getSelectionModel().getSelection();
		for (int a = 0; a < obj.length; a++)
		{
			if (obj[a] instanceof VisualScrollPane)
			{
				obj[a] = ((VisualScrollPane)obj[a]).getChildAt(0);
			}
			if (!(obj[a] instanceof VisualTextBox))
			{
				return false;
			}
		}
		return true;
	}
}
