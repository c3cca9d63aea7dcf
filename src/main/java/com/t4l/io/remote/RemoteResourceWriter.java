package com.t4l.io.remote;

import com.t4l.io.ResourceWriter;

/**
 * A resource that a published page needs from the server it is published to, such as a script
 * the page's other files load.
 */
public abstract class RemoteResourceWriter extends ResourceWriter {

	/**
	 * Whether the pages cannot work without this resource, so failing to write it fails the
	 * publish rather than leaving a warning. The default is false.
	 */
	public boolean isRequiredResource() {
		// Optional by default. Subclasses whose pages fail without them return true.
		return false;
	}
}
