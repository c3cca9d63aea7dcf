/*
 * Text box editor built on BasicTextBoxEditor, passing true for both of its flags.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicTextBoxEditor;

public class WBTextBoxEditor extends BasicTextBoxEditor
{
	public WBTextBoxEditor(ApplicationFrame appFrame)
	{
		super(appFrame, true, true);
	}
}
