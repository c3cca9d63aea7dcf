/*
 * Direction editor that supplies WebBlender's own flip and rotate sub-editors by overriding the
 * two protected factory methods, each building its editor from the application frame it is given.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicDirectionEditor;
import com.t4l.editor.gui.BasicFlipEditor;
import com.t4l.editor.gui.BasicRotatableEditor;
import com.t4l.tree.DocumentNode;

public class WBDirectionEditor extends BasicDirectionEditor
{

	public WBDirectionEditor(ApplicationFrame<? extends DocumentNode> appFrame)
	{
		super(appFrame, true);
	}

	/**
	 * Creates the default flip editor.
	 */
	protected BasicFlipEditor createFlipEditor(ApplicationFrame<? extends DocumentNode> appFrame)
	{
		return new WBBasicFlipEditor(appFrame);
	}

	/**
	 * Creates the default rotate editor.
	 */
	protected BasicRotatableEditor createRotatableEditor(ApplicationFrame<? extends DocumentNode> appFrame)
	{
		return new WBRotatableEditor(appFrame);
	}
}
