/*
 * Rotation editor that passes clockwise and counterclockwise icons from application resources to
 * its base class and reports that it rotates separately.
 */
package com.t4l.wb.editor;

import com.t4l.Tech4Learning;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicRotatableEditor;

public class WBRotatableEditor extends BasicRotatableEditor {

    public boolean isRotatingSeparately() {
        return true;
    }

    public WBRotatableEditor(ApplicationFrame frame) {
        super(frame,

                Tech4Learning.getIcon("wb/resources/rotateCW.png"),
                Tech4Learning.getIcon("wb/resources/rotateCCW.png"));
    }
}
