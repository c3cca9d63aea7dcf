/*
 * Configures the text style editor for frames documents. It drops subscript and superscript by
 * default, keeps alignment on the same row, and adds nothing to the object or contextual menus.
 */
package com.t4l.frames.editor;

import com.t4l.editor.gui.BasicTextStyleEditor;
import com.t4l.frames.FRWindow;
import com.t4l.tree.DocumentNode;

import java.awt.geom.Point2D;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/** an editor for text properties on frames docs */
public class FRTextStyleEditor extends BasicTextStyleEditor
{
	FRWindow frw;

	/**
	 * These defaults are static, so they take effect once when the class loads and apply to every
	 * instance created afterward.
	 */
	static
	{
		includeSubscriptDefault = false;
		includeSuperscriptDefault = false;
	}

	public FRTextStyleEditor( FRWindow frame )
	{
		super(frame);
		frw = frame;
	}

	protected boolean isAlignmentOnSeparateRow() { return false; }

	/**
	 * Left empty so text style editing adds no entries to the object menu.
	 */
	public void updateObjectMenu(JMenu item) {
	}

	public void updateContextualMenu(JPopupMenu popup, DocumentNode clickedObject, Point2D location)
	{
	}


}
