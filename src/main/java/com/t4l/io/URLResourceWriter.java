package com.t4l.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * A resource whose contents are read from a URL (usually one of the program's own resources)
 * when it is written.
 */
public class URLResourceWriter extends ResourceWriter {
	private final URL url;

	public URLResourceWriter(URL url) {
		// Fails when the writer is made, rather than later when it is written.
		if (url == null)
			throw new NullPointerException();
		this.url = url;
	}

	@Override
	public void outputResource(OutputStream out) throws IOException {
		// The URL is read afresh on each write. Only the input is closed here.
		InputStream in = url.openStream();
		try {
			MiscIO.write(in, out);
		} finally {
			in.close();
		}
	}
}
