package com.t4l.audio.tts;

import com.t4l.audio.AudioEntry;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualTextBox;

/**
 * Speech on a page: the text of a text box on it, spoken. The entry keeps the ID of the text
 * box; the document holding the box is given to it after it is made or opened.
 */
public class TTSEntry extends AudioEntry {
	public static final String KEY_TEXT_BOX_ID = "textBoxID";
	/**
	 * A transient value, not saved, so it must be set again after the document is opened.
	 */
	private static final String TEXT_BOX_ROOT = "textBoxRoot";

	public TTSEntry() {
	}

	/** The ID of the text box spoken, or -1 if none is set. */
	public long getTextBoxID() {
		Object id = getValue(KEY_TEXT_BOX_ID);
		// A missing or non-numeric value reads as -1.
		return id instanceof Number ? ((Number) id).longValue() : -1;
	}

	public void setTextBoxID(long id) {
		setValue(KEY_TEXT_BOX_ID, id);
	}

	/** The document in which the text box is looked up by its ID; not saved. */
	public void setTextBoxRoot(Document root) {
		setTransientValue(TEXT_BOX_ROOT, root);
	}

	/** The text box spoken, looked up by its ID in the document; null if it is not there. */
	public VisualMember getTextBox(Document document) {
		long id = getTextBoxID();
		// With no document or a negative ID, no lookup is done and the result is null.
		DocumentNode n = document == null || id < 0 ? null : document.getObjectByID(id);
		return n instanceof VisualMember ? (VisualMember) n : null;
	}

	/** The text spoken: that of the text box in the document set by setTextBoxRoot, or null. */
	public String getTTS() {
		// This is null when no root was set, when the box is not found, or when the member holds
		// no text box.
		VisualMember m = getTextBox((Document) getTransientValue(TEXT_BOX_ROOT));
		VisualTextBox box = m == null ? null : VisualMemberUtils.getTextBox(m);
		return box == null ? null : box.getText();
	}
}
