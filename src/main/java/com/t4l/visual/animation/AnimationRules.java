package com.t4l.visual.animation;

import com.t4l.action.AddAction;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.swing.MessageDialog;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.animation.Plan.Planned;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The rules an animation keeps, and the plans that change it within them. The base rule: the
 * sounds of one track never play at the same time. Frames adds its own (see
 * {@link FramesAnimationRules}), and {@link #get()} gives those.
 */
public class AnimationRules {
	/** Times closer than this (in seconds) are the same time. */
	static final double EPSILON = 1e-6;

	/**
	 * One shared instance, so get() always returns the frames rules.
	 */
	private static final AnimationRules rules = new FramesAnimationRules();

	public static AnimationRules get() {
		return rules;
	}

	/** A rule a plan breaks, or a plan that cannot be made; its message is for the user. */
	public static class PlanException extends Exception {
		private static final long serialVersionUID = 1L;

		/** What the exception is about, to tell the same problem found twice. */
		String key;

		public PlanException(String message) {
			super(message);
		}
	}

	/** Two sounds of one track would play at the same time. */
	public static class AudioCollisionException extends PlanException {
		private static final long serialVersionUID = 1L;
		/**
		 * Transient: a deserialized exception keeps its message and times but not the plan or the
		 * sounds.
		 */
		private final transient Plan plan;
		private final transient AudioEntry first, second;
		/**
		 * Times are copied at creation, so clipAudio works from the times that collided even if
		 * the plan later changes them.
		 */
		private final double firstStart, firstDuration, secondStart, secondDuration;

		AudioCollisionException(Plan plan, Planned first, Planned second) {
			super(Strings.Get("AnimationRules.AudioCollision", first.node.getName(), second.node.getName()));
			this.plan = plan;
			this.first = (AudioEntry) first.node;
			this.second = (AudioEntry) second.node;
			firstStart = first.startTime;
			firstDuration = first.duration;
			secondStart = second.startTime;
			secondDuration = second.duration;
			// Built from both IDs in start order, so the same pair found before and after the plan
			// gets the same key, and validate drops it.
			key = "collision " + this.first.getID() + " " + this.second.getID();
		}

		/** The IDs of the sound that starts first and of the other one. */
		public long[] getAudioIDs() {
			return new long[] { first.getID(), second.getID() };
		}

		/**
		 * Changes the plan so the sound of that ID no longer plays with the other: the first is
		 * cut where the second starts; the second starts where the first ends, ending as before.
		 * 
		 * @throws PlanException if nothing of the sound would be left, or the ID is neither sound's
		 */
		public void clipAudio(long id) throws PlanException {
			if (id == first.getID()) {
				// The first is cut where the second starts: first playing from 0 to 5 and second
				// starting at 3 gives the first a duration of 3.
				double d = secondStart - firstStart;
				if (d <= EPSILON)
					throw new PlanException(getMessage());
				plan.setAudioTime(first, firstStart, d);
			} else if (id == second.getID()) {
				// The second keeps its end: first from 0 to 5 and second from 3 to 7 gives the
				// second 5 to 7. This fails when the first ends at or after the second's end.
				double start = firstStart + firstDuration;
				double d = secondStart + secondDuration - start;
				if (d <= EPSILON)
					throw new PlanException(getMessage());
				plan.setAudioTime(second, start, d);
			} else {
				throw new PlanException(getMessage());
			}
		}
	}

	/**
	 * The rules the plan breaks: the animation as it will be is checked, and what it breaks that
	 * the animation does not already break is reported.
	 */
	public List<PlanException> validate(Plan plan, Document document) {
		DocumentNode r = plan.getRoot(document);
		List<PlanException> now = new ArrayList<PlanException>(), planned = new ArrayList<PlanException>();
		// Checked once through an empty plan and once through this one; problems whose key was
		// already found the first time are dropped, so only new ones are reported.
		check(plan, new Plan().plan(r).get(r), now);
		check(plan, plan.plan(r).get(r), planned);
		Set<String> old = new HashSet<String>();
		for (PlanException e : now)
			old.add(e.key);
		for (Iterator<PlanException> i = planned.iterator(); i.hasNext();) {
			if (old.contains(i.next().key))
				i.remove();
		}
		return planned;
	}

	/** Adds the rules the (planned) animation breaks to the list. */
	void check(Plan plan, Planned root, List<PlanException> list) {
		for (List<Planned> track : root.getTracks()) {
			List<Planned> sorted = new ArrayList<Planned>(track);
			// A sorted copy, so the track's own order is left as it is.
			Collections.sort(sorted, new Comparator<Planned>() {
				public int compare(Planned a, Planned b) {
					return Double.compare(a.startTime, b.startTime);
				}
			});
			for (int a = 1; a < sorted.size(); a++) {
				Planned e1 = sorted.get(a - 1), e2 = sorted.get(a);
				// Only neighbours in start order are compared, and touching within EPSILON is
				// allowed: sounds from 0 to 2 and from 2 to 3 do not collide.
				if (e1.startTime + e1.duration > e2.startTime + EPSILON)
					list.add(new AudioCollisionException(plan, e1, e2));
			}
		}
	}

	/** Shows the user what went wrong. */
	public void relayExceptions(Component parent, List<PlanException> exceptions) {
		StringBuilder sb = new StringBuilder();
		for (PlanException e : exceptions) {
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(e.getMessage());
		}
		MessageDialog.showErrorDialog(parent, sb.toString());
	}

	private static VisualTreeAnimation getAnimation(DocumentNode n) {
		// Walks up the parents; gives null when none is an animation.
		while (n != null && !(n instanceof VisualTreeAnimation))
			n = n.getParent();
		return (VisualTreeAnimation) n;
	}

	/** A position where the nodes may go: out of scenes for a scene, which cannot hold one. */
	static TreePosition getAcceptingPosition(DocumentNode[] nodes, TreePosition position) {
		// Climbs out one scene at a time while the parent refuses the nodes; each new position is
		// right after the refusing scene. The climb stops below the top group, even if that
		// refuses too.
		while (!TreePosition.canAcceptChild(position.parent, nodes, true) && position.parent.getParent() instanceof VisualCanvasGroup)
			position = TreePosition.forSibling(position.parent);
		return position;
	}

	/**
	 * Plans adding a sound at its start time, to the requested track or, if that track plays
	 * something then and others may be tried, the first track free for it.
	 * 
	 * @param matchDuration true to make the frames last as long as the sound, by lengthening the
	 *            last frame of the scene (or animation) it starts in
	 * @param selectNewAudio true to select the sound once it is added
	 */
	public Plan createAddAudioPlan(Document document, AudioEntry e, boolean matchDuration, boolean selectNewAudio, int requestedTrackIndex,
			boolean tryOtherTracks) throws PlanException {
		VisualTreeAnimation anim = (VisualTreeAnimation) document.getRoot();
		// Checked first: with no tracks the clamp below would still give track 0.
		if (anim.getAudioTrackCount() == 0)
			throw new PlanException(Strings.Get("AnimationRules.NoAudioTrack"));
		AddNodesPlan plan = new AddNodesPlan();
		double start = e.getStartTime(), end = start + e.getDuration();
		// The request is clamped to the existing tracks: asking for 5 with 3 tracks gives track 2,
		// and asking for -1 gives 0.
		int track = Math.max(0, Math.min(requestedTrackIndex, anim.getAudioTrackCount() - 1));
		// If no track is free, the clamped track is kept even though it plays something then.
		if (tryOtherTracks && !plan.isAudioTimeSpanAvailable(document, track, start, end)) {
			for (int a = 0; a < anim.getAudioTrackCount(); a++) {
				if (plan.isAudioTimeSpanAvailable(document, a, start, end)) {
					track = a;
					break;
				}
			}
		}
		AudioTrack t = anim.getAudioTrack(track);
		DocumentNode sibling = null;
		// The last entry, in the track's order, that starts at or before the new sound becomes its
		// sibling.
		for (AudioEntry other : t.getAudioEntries()) {
			if (other.getStartTime() <= start)
				sibling = other;
		}
		plan.addNodes(new TreePosition(t, sibling), new DocumentNode[] { e }, AddAction.AddType.AUDIO);
		if (matchDuration)
			extendToAudio(plan, anim, start, end);
		if (selectNewAudio)
			plan.setSelectionAfterAction(new DocumentNode[] { e });
		return plan;
	}

	/** Plans lengthening the last frame of the scene (or animation) playing at the start time so it ends at the end time. */
	private static void extendToAudio(Plan plan, VisualTreeAnimation anim, double start, double end) {
		VisualCanvasGroup root = anim.getVisualCanvasGroup();
		VisualCanvas at = root.getCanvasAtTime(start);
		if (at == null)
			return;
		// Frames lying directly in the root group make the whole animation count as the scene.
		VisualCanvasGroup scene = at.getParent() == root ? root : at.getParent();
		double sceneEnd = root.getStartTimeOfGroup(scene) + scene.getDuration();
		VisualCanvas last = scene.getLastCanvas();
		// Rounded up so the frame reaches at least the end: a 2-second last frame at time scale
		// 10, with the sound ending 1.5 seconds past the scene, gets a cadence of ceil(3.5 × 10) =
		// 35.
		if (end > sceneEnd + EPSILON)
			plan.setCadence(last, (int) Math.ceil((last.getDuration() + end - sceneEnd) * last.getTimeScale()));
	}

	/** Plans adding frames or scenes at the position; they are selected once added. */
	public AddNodesPlan createAddVisualElementsPlan(DocumentNode[] nodes, TreePosition position, AddAction.AddType type) {
		return createAddVisualElementsPlan(nodes, position, type, null);
	}

	/**
	 * Plans adding frames or scenes at the position (out of a scene for a scene).
	 * 
	 * @param selection the nodes selected once they are added, or null to select the new nodes
	 */
	public AddNodesPlan createAddVisualElementsPlan(DocumentNode[] nodes, TreePosition position, AddAction.AddType type,
			DocumentNode[] selection) {
		AddNodesPlan plan = new AddNodesPlan();
		// The position is moved out of scenes first, so a scene is never put into a scene.
		plan.addNodes(getAcceptingPosition(nodes, position), nodes, type);
		plan.setSelectionAfterAction(selection == null ? nodes : selection);
		return plan;
	}

	/**
	 * Plans moving frames and scenes to the position.
	 * 
	 * @throws PlanException if the position cannot take them (a scene into a scene, a node into
	 *             itself)
	 */
	public ReorderVisualElementsPlan createReorderPlan(DocumentNode[] nodes, TreePosition position) throws PlanException {
		// A null position is refused like one that cannot take the nodes.
		if (position == null || !TreePosition.canAcceptChild(position.parent, nodes, false))
			throw new PlanException(Strings.Get("AnimationRules.CannotMove"));
		ReorderVisualElementsPlan plan = new ReorderVisualElementsPlan(nodes, position);
		plan.setSelectionAfterAction(nodes);
		return plan;
	}

	/** Plans giving each canvas its duration (in seconds; at least one unit of its time scale). */
	public Plan createChangeDurationPlan(VisualCanvas[] canvases, float[] durations) throws PlanException {
		if (canvases.length != durations.length)
			throw new PlanException(Strings.Get("AnimationRules.BadDurations"));
		Plan plan = new Plan();
		for (int a = 0; a < canvases.length; a++)
			plan.setCadence(canvases[a], Math.round(durations[a] * canvases[a].getTimeScale()));
		return plan;
	}

	/**
	 * Plans the canvases (one after another) sharing the sound's duration evenly, and the sound
	 * starting with the first of them.
	 * 
	 * @return null if they already do
	 */
	public Plan createDistributeCanvasesPlan(AudioEntry audio, VisualCanvas[] canvases) throws PlanException {
		if (canvases.length == 0)
			return null;
		VisualCanvasGroup root = getAnimation(canvases[0]).getVisualCanvasGroup();
		// A 6-second sound over 4 canvases gives 1.5 seconds each, a cadence of 18 at time scale
		// 12; Math.max keeps each canvas at least one unit.
		double each = audio.getDuration() / canvases.length;
		double start = root.getStartTimeOfCanvas(canvases[0]);
		Plan plan = new Plan();
		// A sound starting elsewhere is a change even when every cadence already matches.
		boolean changes = Math.abs(audio.getStartTime() - start) > EPSILON;
		for (VisualCanvas c : canvases) {
			int cadence = Math.max(1, (int) Math.round(each * c.getTimeScale()));
			if (cadence != c.getCadence()) {
				plan.setCadence(c, cadence);
				changes = true;
			}
		}
		if (!changes)
			return null;
		// The sound is moved to start with the first canvas; its duration is kept.
		plan.setAudioTime(audio, start, audio.getDuration());
		return plan;
	}

	/**
	 * Plans adding another animation's frames and sounds at the position: its sounds start as
	 * much later as its frames do, each in the track of its index, and the sounds already after
	 * the position move later by the time the added frames take.
	 * 
	 * @param name the name of the scene the frames are put in
	 * @param preserveVisualTrack true to add the frames and scenes as they are; false to put
	 *            frames that are in no scene into a new scene of that name
	 */
	public Plan createImportAnimationPlan(VisualTreeAnimation animation, TreePosition position, String name, boolean preserveVisualTrack) {
		VisualTreeAnimation target = getAnimation(position.parent);
		// Unchecked, unlike the PlanException the other plans throw.
		if (target == null)
			throw new IllegalArgumentException("The position is in no animation.");
		VisualCanvasGroup incoming = animation.getVisualCanvasGroup();
		DocumentNode[] visual = incoming.getChildArray();
		// Only an animation with no scenes of its own has its frames wrapped; one with scenes is
		// added as it is.
		if (!preserveVisualTrack && visual.length > 0 && !incoming.containsGroups()) {
			VisualCanvasGroup scene = new VisualCanvasGroup(false);
			scene.setName(name);
			for (DocumentNode n : visual)
				scene.add(n);
			visual = new DocumentNode[] { scene };
		}
		AddNodesPlan plan = new AddNodesPlan();
		TreePosition pos = getAcceptingPosition(visual, position);
		VisualCanvasGroup root = target.getVisualCanvasGroup();
		// Where the added frames begin: at the parent's start when there is no sibling, otherwise
		// at the end of the sibling frame or scene.
		double time = pos.sibling == null ? root.getStartTimeOfGroup((VisualCanvasGroup) pos.parent)
				: pos.sibling instanceof VisualCanvas ? root.getStartTimeOfCanvas((VisualCanvas) pos.sibling) + ((VisualCanvas) pos.sibling).getDuration()
						: root.getStartTimeOfGroup((VisualCanvasGroup) pos.sibling) + ((VisualCanvasGroup) pos.sibling).getDuration();
		if (visual.length > 0) {
			plan.addNodes(pos, visual, AddAction.AddType.PASTED);
			// Sounds already in the target from that time on move later by the time the added
			// frames take.
			plan.displaceAudioAfterLastCanvasModification(target.getDocument());
		}
		// Tracks beyond the target's track count are not carried over.
		for (int a = 0; a < animation.getAudioTrackCount() && a < target.getAudioTrackCount(); a++) {
			AudioEntry[] entries = animation.getAudioTrack(a).getAudioEntries();
			if (entries.length == 0)
				continue;
			// The incoming sounds' own start times are shifted: a sound at 1 second in the
			// imported animation, with frames added at 10 seconds, starts at 11.
			for (AudioEntry e : entries)
				e.setStartTime(e.getStartTime() + time);
			// Going through getInsertionPosition keeps several planned adds to one track in order.
			plan.addNodes(plan.getInsertionPosition(TreePosition.forNewChild(target.getAudioTrack(a))), entries, AddAction.AddType.AUDIO);
		}
		plan.setSelectionAfterAction(visual);
		return plan;
	}

	/**
	 * Makes an animation just read keep the rules: it gets its group of frames and at least the
	 * usual number of sound tracks, and each track's sounds are in time order, each cut where the
	 * next one starts.
	 */
	public void importAnimation(VisualTreeAnimation animation) {
		if (animation.getVisualCanvasGroup() == null)
			animation.add(new VisualCanvasGroup(true), 0);
		while (animation.getAudioTrackCount() < VisualTreeAnimation.DEFAULT_AUDIO_TRACK_COUNT)
			animation.add(new AudioTrack());
		for (int a = 0; a < animation.getAudioTrackCount(); a++) {
			AudioTrack track = animation.getAudioTrack(a);
			AudioEntry[] entries = track.getAudioEntries();
			AudioEntry[] sorted = entries.clone();
			java.util.Arrays.sort(sorted, new Comparator<AudioEntry>() {
				public int compare(AudioEntry e1, AudioEntry e2) {
					return Double.compare(e1.getStartTime(), e2.getStartTime());
				}
			});
			// Any entry that is out of place is moved to index b, so after each step the first b +
			// 1 entries are in time order; Arrays.sort on objects is stable, so equal starts keep
			// the track's order.
			for (int b = 0; b < sorted.length; b++) {
				if (sorted[b] != entries[b]) {
					track.remove(sorted[b]);
					track.add(sorted[b], b);
				}
				// A sound running into the next is cut where the next starts: 0 to 4 followed by
				// one starting at 3 gets 3 seconds. Two sounds with the same start leave the first
				// with EPSILON, never zero.
				if (b > 0 && sorted[b - 1].getStartTime() + sorted[b - 1].getDuration() > sorted[b].getStartTime() + EPSILON)
					sorted[b - 1].setValue(AudioEntry.KEY_DURATION, Math.max(EPSILON, sorted[b].getStartTime() - sorted[b - 1].getStartTime()));
			}
		}
	}

}
