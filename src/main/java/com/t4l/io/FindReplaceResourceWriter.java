package com.t4l.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * A text resource made from one of the program's UTF-8 templates, with each key in the template
 * replaced by its text in one pass.
 */
public class FindReplaceResourceWriter extends ResourceWriter {
	private final String templatePath;
	private final Map<String, String> replacements;

	/**
	 * @param templatePath the template's path among the program's resources, relative to the
	 *            <code>com/t4l</code> package (for example "export/html/resources/epub/nav.xhtml")
	 * @param replacements each key is replaced wherever it appears, by its value
	 */
	public FindReplaceResourceWriter(String templatePath, HashMap<String, String> replacements) {
		this.templatePath = templatePath;
		// Copied, so later changes to the caller's map do not change the output.
		this.replacements = new HashMap<String, String>(replacements);
	}

	@Override
	public void outputResource(OutputStream out) throws IOException {
		// Looked up from the resource root: "epub/nav.xhtml" is read as "/com/t4l/epub/nav.xhtml".
		InputStream in = FindReplaceResourceWriter.class.getResourceAsStream("/com/t4l/" + templatePath);
		if (in == null)
			throw new IOException("Missing template: " + templatePath);
		String text;
		try {
			text = MiscIO.read(in, "UTF-8");
		} finally {
			in.close();
		}
		// one pass, so text put in for one key is never searched for another
		StringBuilder sb = new StringBuilder(text.length());
		int i = 0;
		next: while (i < text.length()) {
			// At each position, the first key in the map's iteration order that matches there is
			// used.
			for (Map.Entry<String, String> e : replacements.entrySet()) {
				// Empty keys are skipped, since they would match at every position.
				if (e.getKey().length() > 0 && text.startsWith(e.getKey(), i)) {
					// A null value removes the key from the text.
					if (e.getValue() != null)
						sb.append(e.getValue());
					i += e.getKey().length();
					continue next;
				}
			}
			sb.append(text.charAt(i++));
		}
		Writer w = new OutputStreamWriter(out, "UTF-8");
		w.write(sb.toString());
		// Flushed but not closed, so the caller's stream stays open.
		w.flush();
	}
}
