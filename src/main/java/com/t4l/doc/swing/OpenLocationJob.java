package com.t4l.doc.swing;

import com.t4l.io.MiscIO;
import com.t4l.io.location.IOLocation;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;

/**
 * The opening of a document from a location that is not a file on disk (a server, a project on
 * the online portal): the window's parser reads it through the location.
 */
public class OpenLocationJob extends OpenDocumentJob {
	private final IOLocation location;

	public OpenLocationJob(ApplicationFrame<?> frame, IOLocation location) {
		// There is neither a file nor a group, so getFile returns null.
		super(frame, null, null);
		this.location = location;
	}

	public IOLocation getLocation() {
		return location;
	}

	public String getName() {
		// Named after the location's name without its suffix.
		return MiscIO.getFileNameWithoutSuffix(location.getName());
	}

	protected DocumentNode readDocument(TaskDescription taskDescription) throws Exception {
		return frame.getDocumentParser().parse(frame, location, taskDescription, false, false);
	}
}
