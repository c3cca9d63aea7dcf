package com.t4l.editor;

/**
 * Anchors the icons of the text box editors (text alignment: resources/leftalign.png,
 * centeralign.png, rightalign.png), which are loaded beside this class.
 */
public class VisualTextBoxEditor {
	/**
	 * Never made: the class only anchors where the icons are loaded from.
	 */
	private VisualTextBoxEditor() {
	}
}
