/*
 * Export editor whose default save directory comes from SystemConfiguration.mydocuments, or is
 * null when that setting is unset.
 */
package com.t4l.frames.editor;

import com.t4l.SystemConfiguration;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.ExportVisualMemberEditor;

import java.io.File;

public class FRExportVisualMemberEditor extends ExportVisualMemberEditor{

	public FRExportVisualMemberEditor(ApplicationFrame f, String nameKey) {
		super(f, nameKey);
	}
	
	public File getDefaultSaveDirectory(){
		
		return SystemConfiguration.mydocuments == null ? null : new File(SystemConfiguration.mydocuments);
	}

}
