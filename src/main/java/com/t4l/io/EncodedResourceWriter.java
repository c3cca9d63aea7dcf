package com.t4l.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A resource that is costly to produce (an image rendered and encoded, for instance): it is
 * encoded once, the first time it is written, and the same bytes are written every later time,
 * such as when the resource manager compares it and then when it is flushed.
 */
public abstract class EncodedResourceWriter extends ResourceWriter {
	private byte[] encoded;

	/** Produces the contents; called at most once per writer unless it fails. */
	public abstract void encodeResource(OutputStream out) throws IOException;

	@Override
	public void outputResource(OutputStream out) throws IOException {
		byte[] bytes;
		// Encoding happens under the lock, so two writes at once encode only once; the writing
		// itself is outside the lock.
		synchronized (this) {
			if (encoded == null) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				// If encoding throws, encoded stays null and the next write tries again.
				encodeResource(b);
				encoded = b.toByteArray();
			}
			bytes = encoded;
		}
		out.write(bytes);
	}
}
