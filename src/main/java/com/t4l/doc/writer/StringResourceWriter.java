package com.t4l.doc.writer;

import com.t4l.io.ResourceWriter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a text (a style sheet, a script, a small file) as a UTF-8 resource.
 */
public class StringResourceWriter extends ResourceWriter {
	private final String text;

	public StringResourceWriter(String text) {
		this.text = text;
	}

	public void outputResource(OutputStream out) throws IOException {
		// Always UTF-8, whatever the platform's default charset, and written without a byte order
		// mark.
		out.write(text.getBytes("UTF-8"));
	}
}
