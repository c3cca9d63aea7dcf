/*
 * Lock editor that keeps lock actions off canvases: it rejects canvases and canvas groups, turns
 * off canvas contextual items, and skips its contextual menu items while a text box is being
 * edited.
 */
package com.t4l.frames.editor;

import com.t4l.editor.LockEditor;
import com.t4l.frames.FRWindow;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.geom.Point2D;

import javax.swing.JPopupMenu;

public class FRLockEditor extends LockEditor{

	public FRLockEditor(FRWindow fr) {
		super(fr);
	}

	public boolean showContextualItemsForCanvas() {
		return false;
	}

	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
		// don't show lock actions if text box is in editing
	    if(appFrame.isTextBoxInEditingMode())
	        return;

	    super.updateContextualMenu(menu, clickedObject, p);

	}

	public boolean acceptsObject(DocumentNode obj) {
		// Both canvas kinds are rejected before the inherited check, so the parent cannot accept
		// them.
		if (obj instanceof VisualCanvasGroup)
			return false;
		if (obj instanceof VisualCanvas)
			return false;
		
		return super.acceptsObject(obj);
	}



}
