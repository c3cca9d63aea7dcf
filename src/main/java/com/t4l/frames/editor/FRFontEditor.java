/*
 * Font editor for the FRWindow whose size slider runs from TextRules' minimum to maximum font size
 * with its label on the right. The editor is hidden in capture mode, and it overrides the object
 * and contextual menu hooks to add nothing.
 */
package com.t4l.frames.editor;

import com.t4l.editor.gui.BasicFontEditor;
import com.t4l.frames.FRWindow;
import com.t4l.swing.LabeledSlider;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.text.TextRules;

import java.awt.geom.Point2D;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

public class FRFontEditor extends BasicFontEditor {
	
	FRWindow frame;

	public FRFontEditor(final FRWindow f) {

		super(f, true, true);
		frame = f;
	}


	protected LabeledSlider getLabeledSlider() {
		
		return new LabeledSlider(TextRules.getFontMin(), TextRules.getFontMax(), false){

			/**
			 * Returns <code>JLabel.RIGHT</code>.
			 */
			protected int labelOrientation() {
				return JLabel.RIGHT;
			}


		};
	}
	
	public boolean shouldShow(){
		
		// Capture mode hides the editor before the inherited visibility rules are checked.
		if (frame.isCaptureMode())
			return false;
		
		return super.shouldShow();
	}
	
	@Override
	protected int getBigButtonSize(){
		return 18;
	}
	
	@Override
	public void updateObjectMenu(final JMenu objectMenu) {
	

	}
	
	@Override
	public void updateContextualMenu(final JPopupMenu popup,
			DocumentNode clickedObject, Point2D clickPoint) {
		
	
		
	}

}
