package com.t4l.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes one resource (an image, a page, a script ...) of a document or an export when it is
 * flushed to its destination. Registering a writer with a {@link ResourceManager} costs nothing;
 * the contents are produced only when written.
 */
public abstract class ResourceWriter {

	/**
	 * Writes the full contents to the stream. It is called only when the resource is written, so
	 * the work is done then.
	 */
	public abstract void outputResource(OutputStream out) throws IOException;

	/**
	 * Whether two writers can be told equal by comparing their output, so a resource written twice
	 * under different names is stored once. The default is true.
	 */
	public boolean isComparable() {
		// A writer returns false when its output must not stand for another's.
		return true;
	}
}
