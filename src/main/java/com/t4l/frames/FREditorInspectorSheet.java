/*
 * Passes the inspector on to its superclass and keeps the owning window in a private field.
 */
package com.t4l.frames;

import com.t4l.doc.swing.EditorInspectorSheet;
import com.t4l.doc.swing.Inspector;

public class FREditorInspectorSheet extends EditorInspectorSheet {
    private FRWindow frWindow;
    public FREditorInspectorSheet(FRWindow frWindow,Inspector inspector) {
        super(inspector);
        this.frWindow = frWindow;
    }
    
}
