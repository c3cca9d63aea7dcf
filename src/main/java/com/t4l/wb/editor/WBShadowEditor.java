/*
 * Decides which document nodes the inherited shadow editor applies to, checking in a fixed order.
 * Nodes WBLookEditor accepts are refused first, bubbles and anything inside them are then
 * accepted, and scroll panes, their contents and text boxes are refused. Groups are judged by the
 * rule below, and any other node only when it is a VisualShape.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicShadowLookEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;

public class WBShadowEditor extends BasicShadowLookEditor {

	public WBShadowEditor(ApplicationFrame appFrame) {
	  super(appFrame);		
	}
	
	public boolean acceptsObject(DocumentNode obj) {
		if (WBLookEditor.accepts(obj))
			return false;
		// Checked before the scroll-pane rule, so a bubble inside a scroll pane is still accepted.
		if (obj instanceof VisualBubble || obj.isDescendantOf( VisualBubble.class ) )
			return true;
			
		if (obj instanceof VisualScrollPane || obj.isDescendantOf( VisualScrollPane.class ))
			return false;
	
		if (obj instanceof VisualTextBox) {
			return false;
		}
	  // Button or clip-art groups are accepted outright. Any other group needs every child
	  // accepted by the same rules, recursively, and an empty group passes.
	  if (obj instanceof VisualGroup) {
	  	VisualGroup g = (VisualGroup) obj;
	  	if (g.isButton() || g.isClipArt())
	  		return true;
	  	
	    for (int i = 0; i < g.getChildCount(); i++) {
		    if (!acceptsObject(g.getChildAt(i))) {
		    	return false;
		    }
	    }
	    return true;
	  }
	  
	  return obj instanceof VisualShape;
  }
}
