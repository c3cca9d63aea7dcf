/*
 * Controls when the shared background-fill editor appears in the frames window. It never appears
 * in capture mode. Otherwise it appears only for nodes that can take a background fill, judging a
 * scroll pane by its first child and excluding canvases and text boxes. The fill is marked
 * optional.
 */
package com.t4l.frames.editor;

import com.t4l.awt.BackgroundFillable;
import com.t4l.editor.gui.BasicBackgroundFillableEditor;
import com.t4l.frames.FRWindow;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

public class FRBackgroundFillableEditor extends BasicBackgroundFillableEditor {

    public FRBackgroundFillableEditor(final FRWindow frame) {
        super(frame);
    }

    public boolean acceptsSelection() {
        // Capture mode is checked before the base visibility test and overrides it.
        if (appFrame.isCaptureMode()) {
            return false;
        }
        return super.shouldShow();
    }

    public boolean acceptsObject(DocumentNode obj) {
        // Unwrapping means a scrolled canvas or text box is rejected just like a bare one.
        if (obj instanceof VisualScrollPane) {
            obj = ((VisualScrollPane) obj).getChildAt(0);
        }
        // The exclusions come before the BackgroundFillable test, so they hold even for types that
        // implement it.
        if (obj instanceof VisualCanvas) {
            return false;
        }
        if (obj instanceof VisualTextBox) {
            return false;
        }
        if (obj instanceof BackgroundFillable) {
            return true;
        }
        return false;
    }

    public boolean isBackgroundFillOptional() {
        return true;
    }

    /*
     * The menu item is always visible.
     */
    public boolean isMenuItemVisible() {
        return true;
    }
}
