package com.t4l.editor;

import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.visual.VisualMember;

/**
 * The rules the object animation editors share.
 */
public class ObjectAnimationSequenceEditor {
	/**
	 * Holds only static rules and is never made.
	 */
	private ObjectAnimationSequenceEditor() {
	}

	/**
	 * Whether the member plays an object animation: it has one, turned on, and may carry one (see
	 * {@link VisualMember#isObjectAnimationSupported()}).
	 */
	public static boolean isAnimationActive(VisualMember member) {
		ObjectAnimationSequence s = member.getObjectAnimationSequence();
		// The member must not be null. A missing sequence gives false before it is asked whether
		// it is on.
		return s != null && s.isEnabled() && member.isObjectAnimationSupported();
	}
}
