/*
 * Stroke editor for the frames around text. accepts decides which nodes qualify, and getHasStrokes
 * gives the superclass the bubble or scroll pane that directly contains each selected text box.
 * The inherited edit button is hidden in the constructor.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicStrokeEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;

import java.util.Vector;

public class WBTextStrokeEditor extends BasicStrokeEditor {
	public WBTextStrokeEditor(ApplicationFrame<?> f) {
		super(f);
		/* hide the edit button. */
		editButton.setVisible(false);
	}

	public boolean acceptsObject(DocumentNode obj) {
		return accepts(obj);
	}

	/**
	 * Accepts bubbles and scroll panes that are not inside a table, as well as groups made only of those.
	 */
	public static boolean accepts(DocumentNode obj) {
		if(obj instanceof VisualGroup) {
			// Every child must pass, and an empty group passes.
			for(int a = 0; a < obj.getChildCount(); a++) if(!accepts(obj.getChildAt(a))) return false;
			return true;
		}

		/* Table texts are not accepted. */
		if(obj instanceof VisualTable) return false;

		// The table and button-or-clip-art checks run before the bubble test, so a bubble for
		// which isButtonOrClipArt is true is rejected.
		if(VisualGroup.isButtonOrClipArt(obj)) {
			return false;
		}

		if(obj instanceof VisualBubble) return true;
		// A scroll pane with a table anywhere above it is rejected.
		if(obj instanceof VisualScrollPane && !(obj.isDescendantOf(VisualTable.class))) return true;

		return false;
	}

	public VisualMember[] getHasStrokes() {
		Vector<VisualTextBox> v1 = new Vector<VisualTextBox>();
		VisualMemberUtils.getTextBoxes(getSelection(), v1);
		VisualTextBox[] boxes = v1.toArray(new VisualTextBox[v1.size()]);
		Vector<VisualMember> v2 = new Vector<VisualMember>();

		for(int a = 0; a < boxes.length; a++) {
			// Only the direct parent counts; a text box whose parent is neither kind adds nothing,
			// so the result can be shorter than the box list.
			DocumentNode t = boxes[a].getParent();
			if(t instanceof VisualBubble) {
				v2.add((VisualBubble)t);
			}
			else
			if(t instanceof VisualScrollPane) {
				v2.add((VisualScrollPane)t);
			}
		}

		return (VisualMember[])v2.toArray(new VisualMember[v2.size()]);
	}
}
