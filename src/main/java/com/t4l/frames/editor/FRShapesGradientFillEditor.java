/*
 * Fill editor for shapes that follows the canvas panel's workspace mode. The lead fillable is a
 * finished selected shape if there is one, else the shape being drawn in freehand, polygon or
 * shape mode, else the recorded paint container. getPaint and isFillActive read from a finished
 * shape or from that container. The editor shows only outside the default mode and not in capture
 * mode, and outside the default mode it offers an empty fillable selection.
 */
package com.t4l.frames.editor;

import com.t4l.awt.Fillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicGradientFillableEditor;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Paint;

/**
 * Inspector content pane for the fill of shapes.
 */
public class FRShapesGradientFillEditor extends BasicGradientFillableEditor {

    public FRShapesGradientFillEditor(ApplicationFrame appFrame) {
        super(appFrame, true, true);
    }

    /**
     * Falls back to DEFAULT_MODE when there is no frame or canvas panel, which also makes
     * shouldShow and getFillableSelection act as in the default mode.
     */
    public ScrollablePreview.WorkspaceMode getMode() {
        if (appFrame != null && appFrame.getVisualCanvasPanel() != null)
            return appFrame.getVisualCanvasPanel().getMode();
        return ScrollablePreview.DEFAULT_MODE;
    }

    public boolean acceptsObject(DocumentNode o) {
        if (o instanceof VisualShape) {
            return true;
        } else {
            return false;
        }
    }

    public boolean shouldShow() {
        if (appFrame.isCaptureMode())
            return false;

        if (appFrame.getVisualCanvasPanel() == null)
            return false;

        // In the default mode the editor stays hidden even when a shape is selected.
        return getMode() != VisualCanvasPanel.DEFAULT_MODE && super.shouldShow();
    }

    public boolean chooseTexturePaintFile() {
        return chooseTexturePaintFile(true);
    }

    public Fillable getLeadFillable() {
    //	if we are in shape creation mode, then we return the shape we are creating
		Object obj = super.getLeadFillable();
		// Only finished shapes are returned directly; an unfinished one falls through to the
		// mode-shape and container checks.
		if (obj instanceof VisualShape && ((VisualShape)obj).isFinished())
			return (Fillable) obj;
    if (appFrame != null && appFrame.getVisualCanvasPanel() != null && (appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.FREEHAND_MODE ||
            appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.POLYGON_MODE || appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.SHAPE_MODE)) {
			// The shape under construction is used only when it implements Fillable; otherwise the
			// recorded container is used.
			VisualMember shape = appFrame.getVisualCanvasPanel().getModeShape();
			if (shape instanceof Fillable)
				return (Fillable) shape;
		}

    	HasOptionalFill hof = getRecordedPaintContainer();
		return hof;
    }
    
    public Paint getPaint() {
		DocumentEditor docEditor = appFrame.getDocumentManager().getSelectedDocumentEditor();
		// Without a selected document editor, black is reported before any shape or container is
		// read.
		if (docEditor == null)
			return Color.black;

		Object obj = getLeadFillable();
		if (obj instanceof VisualShape && ((VisualShape)obj).isFinished())
			return ((VisualShape)obj).getFill();

		// If the lead is the mode shape or an unfinished shape, the paint still comes from the
		// recorded container rather than from that shape.
		HasOptionalFill hof = getRecordedPaintContainer();
		return hof.getFill();
	}

    public boolean isFillActive() {
        Object obj = getLeadFillable();
        if (obj instanceof VisualShape && ((VisualShape)obj).isFinished())
            return ((VisualShape)obj).isFillActive();
        // Uses the same fallback as getPaint: a finished shape's own flag, otherwise the recorded
        // container's.
        HasOptionalFill hof = getRecordedPaintContainer();
        return hof.isFillActive();
    }

     public void updateComponents() {
    	 // actionUpdate runs before the parent refresh, so the inherited update sees its result.
    	 actionUpdate();
            super.updateComponents();
    }
    
    public DocumentNode[] getFillableSelection(){
    	if (getMode() == VisualCanvasPanel.DEFAULT_MODE)
    		return super.getFillableSelection();
    	
    	// Outside the default mode no selected nodes are offered for filling.
    	return new DocumentNode[0];
    }
}
