package com.t4l.slideshow.editor;

import com.t4l.doc.DocumentEditor;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

/**
 * Edits the slide show settings of a document, which its root keeps as the value
 * {@link #SETTINGS_KEY}.
 */
public class SlideShowEditor {
	public static final String SETTINGS_KEY = "slideShowSettings";

	/**
	 * The document's settings; a document that has none gets settings of the size of its first
	 * page (and keeps them, so later changes are saved with it).
	 */
	public static VisualCanvasSlideShowSettings getSlideShowSettings(DocumentEditor editor) {
		DocumentNode root = editor.getDocument().getRoot();
		// The lock on the root stops two callers from each creating and storing different
		// settings.
		synchronized (root) {
			Object v = root.getValue(SETTINGS_KEY);
			if (v instanceof VisualCanvasSlideShowSettings)
				return (VisualCanvasSlideShowSettings) v;
			VisualCanvas first = findCanvas(root);
			// A document without a canvas gets 0 x 0 settings.
			VisualCanvasSlideShowSettings s = first == null ? new VisualCanvasSlideShowSettings(0, 0)
					: new VisualCanvasSlideShowSettings(first.getWidth(), first.getHeight());
			root.setValue(SETTINGS_KEY, s);
			return s;
		}
	}

	/**
	 * Searches depth first with the parent before its children, so the result is the first canvas
	 * in document order, and the root itself counts.
	 */
	private static VisualCanvas findCanvas(DocumentNode n) {
		if (n instanceof VisualCanvas)
			return (VisualCanvas) n;
		for (int a = 0; a < n.getChildCount(); a++) {
			VisualCanvas c = findCanvas(n.getChildAt(a));
			if (c != null)
				return c;
		}
		return null;
	}
}
