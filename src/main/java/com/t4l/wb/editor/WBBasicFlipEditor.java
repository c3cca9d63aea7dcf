/*
 * Flip editor whose horizontal and vertical buttons use this application's icons, with narrower
 * acceptance rules than BasicFlipEditor. It rejects shapes inside tables, selections with more
 * than one leaf inside a table, members whose group cannot transform, anything while the selection
 * is in a scroll pane, and heavyweight members. A flip is first offered to each
 * VisualTransformControls of the document editor. If none handles it, an undoable FlipAction runs
 * over getObjects(). getObjects maps text boxes and scroll panes to their enclosing button group.
 */
package com.t4l.wb.editor;

import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.CanTransform;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicFlipEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.HeavyweightVisualMember;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.FlipAction;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualTransformControls;

import java.util.Vector;

public class WBBasicFlipEditor extends BasicFlipEditor 
{

    /**
     * @constructor
     */
    public WBBasicFlipEditor(ApplicationFrame frame)
    {
        super(
            frame,
            Tech4Learning.getIcon("wb/resources/flipHorizontal_wb.png"),
            Tech4Learning.getIcon("wb/resources/flipVertical_wb.png")
        );
        
        horizontalButton.setContentAreaFilled(true);
        verticalButton.setContentAreaFilled(true);
        
    }

    /**
     * returns whether the selection is acceptable
     */
    public boolean acceptsSelection()
    {
        boolean accepted = super.acceptsSelection();
        if ( !accepted ) return false;
        
        // no more than one selected object may lie inside a VisualTable.
        Object[] selection = getSelectionModel().getLeafObjects();
        // Counts selected leaves under any VisualTable. Example: two table cells' contents
        // selected gives 2, so the selection is rejected; one table item plus shapes outside gives
        // 1, so it is accepted.
        int insideTable = 0;
        for ( int i = 0; i < selection.length; i++ ) {
            // Every leaf is cast to DocumentNode; a leaf of another type throws
            // ClassCastException.
            DocumentNode node = (DocumentNode)selection[i];
            if ( node.isDescendantOf(VisualTable.class)) {
                insideTable++;
            }
        }
        if ( insideTable > 1 ) {
            return false;            
        }
        
        return accepted;
        
    }

    public boolean acceptsObject(DocumentNode obj) 
    {
        DocumentNode node = (DocumentNode)obj;
        if ( node instanceof VisualShape 
          && node.isDescendantOf(VisualTable.class)
        ) {
            return false;
        }
        
        if ( obj instanceof VisualMember ) {
            // Normally tests the enclosing group; for a group, the group itself must implement
            // CanTransform.
            VisualGroup group = ((VisualMember)obj).getParentGroup(obj);
            if ( obj instanceof VisualGroup ) {
                group = (VisualGroup) obj;
            }
            if ( group != null && !(group instanceof CanTransform) ) {
                return false;
            }
            
            // Depends on the whole current selection, not on obj. Any selection inside a scroll
            // pane rejects every object.
            if (VisualMemberUtils.getScrollPane(getSelectionModel().getSelection()) != null) {
                return false;
            }
        }
        if ( obj instanceof HeavyweightVisualMember ) {
            return false;
        }
        return super.acceptsObject(obj);
    }
    
    /**
     * actual flipping
     */
    public void flipHorizontal()
    {
        DocumentEditor docEditor = getDocumentEditor();
        VisualTransformControls[] controls =
            (VisualTransformControls[])
                VisualComponentControls.get(
                    docEditor,
                    VisualTransformControls.class
                );
        // The first control that returns true has handled the flip, and no FlipAction is created.
        for ( VisualTransformControls c : controls ) {
            if ( c.flipHorizontal() ) return;
        }
            
    	
        try {
            Action.InitiatingActionContext actionContext = 
            	getDocumentEditor().getActionManager().newActionContext();
            // true selects a horizontal flip; flipVertical passes false.
            FlipAction action = new FlipAction(
            	actionContext,
            	getObjects(),
                true
            );
        	
            // Restores the pre-flip selection after the action, so the same objects stay selected
            // once it is performed.
            action.setSelectionAfterAction(
            	action.getSelectionBeforeAction(actionContext)
            );
            
            getDocumentEditor().getActionManager().perform(action);
            
        } catch (LockedException e) {
        }
		
    }

    /**
     * actual flipping
     */
    public void flipVertical()
    {
        DocumentEditor docEditor = getDocumentEditor();
        VisualTransformControls[] controls =
            (VisualTransformControls[])
                VisualComponentControls.get(
                    docEditor,
                    VisualTransformControls.class
                );
        // Same fallback order as flipHorizontal: transform controls first, then a vertical
        // FlipAction.
        for ( VisualTransformControls c : controls ) {
            if ( c.flipVertical() ) return;
        }
        
        try {
            Action.InitiatingActionContext actionContext = 
            	getDocumentEditor().getActionManager().newActionContext();
            FlipAction action = new FlipAction(
            	actionContext,
            	getObjects(),
                false
            );
        	
            action.setSelectionAfterAction(
            	action.getSelectionBeforeAction(actionContext)
            );
            
            getDocumentEditor().getActionManager().perform(action);
            
        } catch (LockedException e) {
        }
		
    }
    
    public VisualMember[] getObjects()
    {
    	// The contains check keeps one entry per distinct result. For example, three text boxes
    	// inside one button group yield that group once.
    	Vector objects = new Vector();
    	Object[] leaves = getSelectionModel().getLeafObjects();
    	VisualMember obj;
    	for ( int i = 0; i < leaves.length; i++ ) {
            obj = getButtonGroup((VisualMember)leaves[i]);
            if ( !objects.contains(obj)) {
                objects.add(obj);
            }
    	}
    	// Returns null rather than an empty array when nothing is selected.
    	if ( objects.size() == 0 ) return null;
    	return (VisualMember[])objects.toArray(new VisualMember[objects.size()]);
    }
    
    protected VisualMember getButtonGroup(VisualMember m) {
        // Accepted text boxes and scroll panes stand for their parent group only when it is a
        // button, and map to null otherwise. Other accepted members stand for themselves; rejected
        // members map to null.
        if ( acceptsObject(m) ) {
        if ( m instanceof VisualTextBox || m instanceof VisualScrollPane) {
            VisualGroup g = m.getParentGroup(m);
            if ( g != null && g.isButton() ) return g;
            return null;
        }
        return m;
        }
        return null;
    }
}
