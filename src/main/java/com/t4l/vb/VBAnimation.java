package com.t4l.vb;

import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * An animation in the binary format of version 2.0. Nothing here describes that format, so no
 * such file is read: making one reports that the file cannot be converted, as an error the
 * opening code shows the user.
 */
public class VBAnimation {
	/**
	 * @throws IOException always, with a message for the user: 2.0 files cannot be converted here
	 */
	public VBAnimation(FileInputStream in, TaskDescription taskDescription) throws IOException {
		// The stream is neither read nor closed here, so closing it stays with the caller.
		throw new IOException(Strings.Get("VBAnimation.CannotConvert"));
	}

	/** Never reached: no 2.0 animation is ever read (see the constructor). */
	public VisualTreeAnimation convertToVisualAnimation() {
		// No instance can exist, because the constructor always throws.
		throw new IllegalStateException(Strings.Get("VBAnimation.CannotConvert"));
	}
}
