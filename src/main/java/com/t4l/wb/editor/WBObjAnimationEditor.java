/*
 * Object animation sequence editor that differs from its base only by allowing action triggers.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicObjectAnimationSequenceEditor;

public class WBObjAnimationEditor extends BasicObjectAnimationSequenceEditor {
    public WBObjAnimationEditor(ApplicationFrame in_appFrame) {
        super(in_appFrame);
    }

    protected boolean allowsActionTriggers() {
        return true;
    }
}
