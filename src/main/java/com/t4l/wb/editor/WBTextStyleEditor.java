/*
 * Text style editor that supplies the superclass with the selected text boxes and narrows which
 * nodes it accepts. acceptsObject recurses through groups, unwraps a scroll pane to its first
 * child, rejects text boxes inside a button group, and leaves every other case to the superclass.
 * Both menu hooks are overridden to add nothing.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicTextStyleEditor;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

public class WBTextStyleEditor extends BasicTextStyleEditor {
	public WBTextStyleEditor(ApplicationFrame f) {
		super(f);
	}

	public HasText[] getHasTexts() {
		DocumentNode[] nodes = getSelectionModel().getSelection();
		Vector processed = new Vector();

		VisualMemberUtils.getTextBoxes(nodes, processed);
		// Storing into a HasText array throws ArrayStoreException if any collected node is not a
		// HasText.
		return (HasText[])processed.toArray(new HasText[processed.size()]);
	}

	/** Returns true if the editor applies to one object in the selection. */
	public boolean acceptsObject(DocumentNode obj) {
		if(obj instanceof VisualGroup) {
			// Every child must pass, and an empty group passes.
			for(int a = 0; a < obj.getChildCount(); a++) if(!acceptsObject(obj.getChildAt(a))) return false;
			return true;
		}

		// Bubbles are not unwrapped here, unlike in the color editor; they go straight to the
		// superclass check.
		if(obj instanceof VisualScrollPane) obj = ((VisualScrollPane)obj).getChildAt(0);
		if(obj instanceof VisualTextBox) {
			VisualGroup g = ((VisualTextBox)obj).getParentGroup(obj);
			/* Text inside buttons is not accepted. */
			if(g != null && g.isButton()) return false;
		}

		return super.acceptsObject(obj);
	}

	public void updateObjectMenu(JMenu objectMenu) {
		/* Add nothing. */
	}

	public void updateContextualMenu(JPopupMenu contextMenu, DocumentNode clickedObject, Point2D mouseLocation) {
		/* Add nothing. */
	}
}
