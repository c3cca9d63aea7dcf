package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.visual.VisualImage;

import java.awt.geom.Rectangle2D;

/**
 * Crops pictures: sets the part of each picture that is shown (a rectangle in the picture's
 * pixels), or shows the whole picture again (null). Undo gives each picture its old crop;
 * changes of one gesture (dragging a crop handle) undo as one.
 */
public class SetClipAction extends SetValueAction {
	private static final long serialVersionUID = 1L;

	/** The value a picture keeps its crop rectangle in. */
	public static final String CLIP_KEY = "clip";

	public SetClipAction(InitiatingActionContext context, VisualImage[] images, Rectangle2D clip, Object eventKey) throws LockedException {
		// The clip is copied, so the caller can keep changing its own rectangle while dragging;
		// null stays null and shows the whole picture.
		super(context, images, CLIP_KEY, clip == null ? null : new Rectangle2D.Double(clip.getX(), clip.getY(), clip.getWidth(), clip.getHeight()),
				eventKey);
	}
}
