package com.t4l.doc.swing;

import com.t4l.collaboration.CollaborationGroup;
import com.t4l.io.MiscIO;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;

import java.io.File;

/**
 * The opening of a document in a window: where it comes from (a file, and the collaboration group
 * sharing it, if any) and how it is read.
 */
public class OpenDocumentJob {
	protected final ApplicationFrame<?> frame;
	private final File file;
	private final CollaborationGroup group;

	/**
	 * @param group the group sharing the document, or null
	 */
	public OpenDocumentJob(ApplicationFrame<?> frame, File file, CollaborationGroup group) {
		// The file is null for documents that come from elsewhere. Such subclasses override
		// getName and readDocument.
		this.frame = frame;
		this.file = file;
		this.group = group;
	}

	/** The file opened, or null. */
	public File getFile() {
		return file;
	}

	public CollaborationGroup getCollaborationGroup() {
		return group;
	}

	/** The name of the document opened. */
	public String getName() {
		// Depends on the file, so a job without one must override this.
		return MiscIO.getFileNameWithoutSuffix(file);
	}

	/** Reads the document, reporting to the task. */
	protected DocumentNode readDocument(TaskDescription taskDescription) throws Exception {
		return frame.parseNewDocument(file, taskDescription, false, false);
	}
}
