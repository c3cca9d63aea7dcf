/*
 * Inherits the canvas dimension editor but overrides shouldShow to return false, so it is never
 * displayed.
 */
package com.t4l.frames.editor;

import com.t4l.editor.gui.BasicCanvasDimensionEditor;
import com.t4l.frames.FRWindow;

public class FRCanvasDimensionEditor extends BasicCanvasDimensionEditor {

    public FRCanvasDimensionEditor(final FRWindow appFrame) {
        super(appFrame);
    }

    public boolean shouldShow() {
        return false;
    }

}
