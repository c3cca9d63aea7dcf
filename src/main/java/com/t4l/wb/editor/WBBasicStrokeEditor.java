/*
 * Stroke editor offered in the default, move, shape, freehand and polygon workspace modes. It
 * declines objects that WBTextStrokeEditor.accepts approves and removes tables from the members
 * that can take a stroke.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicStrokeEditor;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.PredicateUtils;

public class WBBasicStrokeEditor extends BasicStrokeEditor
{

    /**
     * @constructor
     */
    public WBBasicStrokeEditor(ApplicationFrame frame)
    {
        super(
            frame, 
            new ScrollablePreview.WorkspaceMode[] {
                ScrollablePreview.DEFAULT_MODE,
                VisualCanvasPanel.MOVE_MODE,
                VisualCanvasPanel.SHAPE_MODE,
                VisualCanvasPanel.FREEHAND_MODE,
                VisualCanvasPanel.POLYGON_MODE
            }
        );       
    }
    
    /**
     * returns true if the editor should be responsible
     */
    public boolean acceptsObject(DocumentNode obj)
    {
        // An object matched by WBTextStrokeEditor.accepts is always refused here, before the
        // superclass rules are checked.
        if ( WBTextStrokeEditor.accepts(obj) ) return false;
        return super.acceptsObject(obj);
    }

    /**
     * @return an array of objects that can take strokes.
     */
    protected VisualMember[] getHasStrokes()
    {
        VisualMember[] allStrokes = super.getHasStrokes();
        // Copied into an ArrayList because CollectionUtils.filter removes elements in place.
        ArrayList filteredStrokes = new ArrayList(Arrays.asList(allStrokes));

        //we remove the table as a possibility
        CollectionUtils.filter(
            filteredStrokes, 
            PredicateUtils.notPredicate(
                PredicateUtils.instanceofPredicate(VisualTable.class)
            )
        );
        
        return (VisualMember[])filteredStrokes.toArray(new VisualMember[filteredStrokes.size()]);
    }
}
