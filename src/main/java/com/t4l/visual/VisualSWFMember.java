package com.t4l.visual;

import java.io.File;

/**
 * A Flash movie: its file (the "src_file" value an exported page copies) and whether it loops.
 * It is drawn as its preview, or as a box naming its file.
 */
public class VisualSWFMember extends HeavyweightVisualMember {
	static final String FILE_KEY = "src_file";
	static final String LOOP_KEY = "loop";

	VisualSWFMember() {
	}

	public VisualSWFMember(File file) {
		setValue(FILE_KEY, file);
		setUntransformedBounds(new java.awt.geom.Rectangle2D.Double(0, 0, 320, 240));
		setName(file.getName());
	}

	/** Whether the movie starts again when it ends (it does unless set otherwise). */
	public boolean isLooping() {
		// Only a stored FALSE turns looping off; no value means the movie loops.
		return !Boolean.FALSE.equals(getValue(LOOP_KEY));
	}

	public void setLooping(boolean b) {
		// Looping, the default, is kept as no value; only "off" is stored.
		setValue(LOOP_KEY, b ? null : Boolean.FALSE);
	}

	protected String getPlaceholderText() {
		File f = (File) getValue(FILE_KEY);
		// Without a file the box is labelled "SWF".
		return f == null ? "SWF" : f.getName();
	}
}
