package com.t4l.visual.animation;

import com.t4l.animation.Animation;
import com.t4l.audio.AudioTrack;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A Frames document: its frames in time (a group of frames and scenes, its first child) and its
 * sound tracks (the children after it; the last is the background track).
 */
public class VisualTreeAnimation extends DocumentNode {
	/** The number of sound tracks of a new animation. */
	static final int DEFAULT_AUDIO_TRACK_COUNT = 3;

	/**
	 * The largest size frames are shown at while the animation plays, which fits the screen; the
	 * program sets it as it starts.
	 */
	public static Dimension playbackImageSize = new Dimension(640, 480);

	/**
	 * Adds no children, so getVisualCanvasGroup returns null and the track count is 0 until
	 * children are added.
	 */
	VisualTreeAnimation() {
	}

	/** An animation without frames, with that many sound tracks. */
	public VisualTreeAnimation(int audioTrackCount) {
		// The frames go in first, ahead of the tracks, so the sound tracks are the children after
		// it.
		add(new VisualCanvasGroup(true));
		for (int a = 0; a < audioTrackCount; a++)
			add(new AudioTrack());
	}

	public boolean isAcceptableChild(DocumentNode child) {
		// Only one group of frames is taken: a second one is refused while the first is a child.
		return child instanceof AudioTrack || (child instanceof VisualCanvasGroup && getVisualCanvasGroup() == null);
	}

	/** The animation's name, else that of its frames and scenes (named after the file they came from). */
	public String getName() {
		String name = super.getName();
		VisualCanvasGroup group = getVisualCanvasGroup();
		// With no name of its own and no group of frames, the name is null.
		return name == null && group != null ? group.getName() : name;
	}

	/** The frames and scenes. */
	public VisualCanvasGroup getVisualCanvasGroup() {
		for (int a = 0; a < getChildCount(); a++) {
			if (getChildAt(a) instanceof VisualCanvasGroup)
				return (VisualCanvasGroup) getChildAt(a);
		}
		return null;
	}

	public int getAudioTrackCount() {
		int n = 0;
		for (int a = 0; a < getChildCount(); a++) {
			if (getChildAt(a) instanceof AudioTrack)
				n++;
		}
		return n;
	}

	/** The sound track at that index among the tracks. */
	public AudioTrack getAudioTrack(int index) {
		for (int a = 0; a < getChildCount(); a++) {
			// The index counts down at each track, and the track where it reaches zero is
			// returned; a negative index never matches and ends in the exception.
			if (getChildAt(a) instanceof AudioTrack && index-- == 0)
				return (AudioTrack) getChildAt(a);
		}
		throw new IndexOutOfBoundsException("No audio track " + index);
	}

	/**
	 * The animation as a movie is made of it: the frame shown at each time, at the size of the
	 * frames, played as in playback (object animations move).
	 */
	public class ExportableAnimation extends Animation {
		public int getWidth() {
			return getVisualCanvasGroup().getWidth();
		}

		public int getHeight() {
			return getVisualCanvasGroup().getHeight();
		}

		public double getDuration() {
			return getVisualCanvasGroup().getDuration();
		}

		public void paint(Graphics2D g, double time) {
			VisualCanvasGroup group = getVisualCanvasGroup();
			// No frame at that time paints nothing.
			VisualCanvas c = group.getCanvasAtTime(time);
			if (c == null)
				return;
			// Works on a copy, so the playback hint and the scale do not stay on the caller's
			// graphics.
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				g2.setRenderingHint(VisualComponent.KEY_PLAYBACK_MODE, VisualComponent.VALUE_PLAYBACK_MODE_TRUE);
				// Stretches the frame to the group's size: a 320x240 frame in a 640x480 group is
				// scaled by 2 each way. A frame with no width or height is painted unscaled.
				if (c.getWidth() > 0 && c.getHeight() > 0)
					g2.scale((double) getWidth() / c.getWidth(), (double) getHeight() / c.getHeight());
				// The frame gets the time since it started: if it starts at 4s and the time is
				// 5.5s, it is 1.5s in.
				c.paint(c.getPercentForTime(time - group.getStartTimeOfCanvas(c)), g2, false);
			} finally {
				g2.dispose();
			}
		}
	}

	/**
	 * Orders nodes as they come in their tree (a parent before its children); nodes of different
	 * trees are ordered by their roots' IDs.
	 */
	public static class VisualComparator implements Comparator<DocumentNode> {
		public int compare(DocumentNode n1, DocumentNode n2) {
			if (n1 == n2)
				return 0;
			List<DocumentNode> p1 = path(n1), p2 = path(n2);
			// Paths start at the root, so index 0 holds the roots.
			if (p1.get(0) != p2.get(0))
				return Long.compare(p1.get(0).getID(), p2.get(0).getID());
			// Starts at 1 because the roots are the same here. The first place the paths differ is
			// ordered by child index.
			for (int a = 1; a < Math.min(p1.size(), p2.size()); a++) {
				DocumentNode c1 = p1.get(a), c2 = p2.get(a);
				if (c1 != c2)
					return c1.getParent().getIndex(c1) - c2.getParent().getIndex(c2);
			}
			// One path holds the other, so the shorter path, the ancestor, comes first.
			return p1.size() - p2.size();
		}

		private static List<DocumentNode> path(DocumentNode n) {
			List<DocumentNode> list = new ArrayList<DocumentNode>();
			// Adds each parent at the front, so the root ends up first and the node last.
			for (; n != null; n = n.getParent())
				list.add(0, n);
			return list;
		}
	}
}
