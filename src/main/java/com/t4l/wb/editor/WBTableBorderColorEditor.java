/*
 * Limits the inherited stroke editor to table nodes and supplies the localization keys for its
 * stroke label and its checkbox tooltip.
 */
package com.t4l.wb.editor;

import com.t4l.editor.gui.BasicStrokeEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualTable;
import com.t4l.wb.WebBlenderFrame;

/**
 * This is an editor for setting a table's border color.
 */
public class WBTableBorderColorEditor extends BasicStrokeEditor
{

	public WBTableBorderColorEditor(WebBlenderFrame f)
	{
		super(f, false, false, false); 
	}
	
	@Override
	public boolean acceptsObject(DocumentNode obj)
	{
		// Any other node type is rejected, and so is null, since instanceof is false for null.
		return (obj instanceof VisualTable);
	}

	@Override
	protected String getStrokeLabelKey()
	{
		return ("tableBorderLabel");
	}
	
	@Override
	public String getCheckboxToolTipKey()
	{
		return("tableBorderButtonToolTip");
	}

}
