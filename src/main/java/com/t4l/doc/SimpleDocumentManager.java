package com.t4l.doc;

import java.awt.Frame;

/**
 * The manager of a window that edits one document at a time.
 */
public class SimpleDocumentManager extends DocumentManager {

	public SimpleDocumentManager(Frame rootFrame) {
		super(rootFrame);
	}

	/** True while the window has no editor. */
	public boolean canAddDocumentEditor() {
		// At most one editor. Once it has one, another document goes to a new window.
		return getDocumentEditors().length == 0;
	}
}
