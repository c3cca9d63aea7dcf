package com.t4l.doc.swing;

import com.t4l.collaboration.CollaborationGroup;
import com.t4l.doc.collaboration.CollaborationService;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;

/**
 * The opening of a document shared by a collaboration group just joined: the document comes from
 * the group's host.
 */
public class JoinCollaborationGroupJob extends OpenDocumentJob {
	private final String name;

	public JoinCollaborationGroupJob(ApplicationFrame<?> frame, CollaborationGroup group, String name) {
		// There is no file, so the name is given instead of taken from one.
		super(frame, null, group);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	protected DocumentNode readDocument(TaskDescription taskDescription) throws Exception {
		// The progress is indeterminate while the document is asked of the group's host.
		taskDescription.setIndeterminate(true);
		return CollaborationService.requestDocument(getCollaborationGroup());
	}
}
