/*
 * Configures the inherited color filter editor to include mouse states and leave out chroma key.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicColorFilterEditor;

public class WBColorFilterEditor extends BasicColorFilterEditor
{

    public WBColorFilterEditor(ApplicationFrame appFrame)
    {
        super(appFrame);
    }

    public boolean includeMouseStates()
    {
        return true;
    }

    public boolean includeChromaKey()
    {
        return false;
    }
    
}
