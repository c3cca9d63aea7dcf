/*
 * Alt-tag editor that adds no behaviour of its own: it passes the frame to AltTagEditor and leaves
 * acceptance of each node to the superclass.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.AltTagEditor;
import com.t4l.tree.DocumentNode;

public class WBAltTagEditor extends AltTagEditor 
{

    public WBAltTagEditor(ApplicationFrame appFrame)
    {
        super(appFrame);
    }
    
    public boolean acceptsObject(DocumentNode obj)
    {
        return super.acceptsObject(obj);
    }

}
