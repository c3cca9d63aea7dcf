package com.t4l.visual.animation;

import com.t4l.audio.AudioEntry;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.animation.Plan.Planned;

import java.util.List;
import java.util.Map;

/**
 * The rules of Frames: besides those of every animation, a sound ends by the end of the scene it
 * starts in (or, when it starts in no scene, by the end of the animation), and a scene's sounds
 * keep their place in it when the scene moves.
 */
public class FramesAnimationRules extends AnimationRules {
	/** A sound would play past the end of its scene, or of the animation. */
	public static class AudioSceneCollisionException extends PlanException {
		private static final long serialVersionUID = 1L;
		private final transient Plan plan;
		private final transient AudioEntry entry;
		private final double startTime, end;

		AudioSceneCollisionException(Plan plan, Planned entry, double end) {
			super(Strings.Get("FramesAnimationRules.AudioSceneCollision", entry.node.getName()));
			this.plan = plan;
			this.entry = (AudioEntry) entry.node;
			startTime = entry.startTime;
			this.end = end;
			// The key names the sound by its ID.
			key = "scene " + entry.node.getID();
		}

		/**
		 * Changes the plan so the sound stops at the end of its scene.
		 * 
		 * @throws PlanException if the sound starts at or after that end
		 */
		public void clipAudio() throws PlanException {
			// Clipping needs some length left. A sound starting at or within EPSILON of the
			// scene's end cannot be clipped, so it fails with the same message.
			if (end - startTime <= EPSILON)
				throw new PlanException(getMessage());
			plan.setAudioTime(entry, startTime, end - startTime);
		}
	}

	void check(Plan plan, Planned root, List<PlanException> list) {
		super.check(plan, root, list);
		Planned visual = root.getVisualRoot();
		if (visual == null)
			return;
		double total = visual.getDuration();
		for (List<Planned> track : root.getTracks()) {
			for (Planned e : track) {
				// The end defaults to the animation's total, so a sound that starts in no scene
				// (past the last child, or in a single frame of the root) must end by the end of
				// the animation.
				double end = total, t = 0;
				for (Planned c : visual.children) {
					double d = c.getDuration();
					// The sound belongs to the first child whose span covers its start. A start
					// within EPSILON of a child's end counts as the next child. For example, with
					// children of 2s and 3s, a sound at 1.9s falls in the first one; if that child
					// is a scene, the sound must end by 2s.
					if (e.startTime < t + d - EPSILON) {
						if (c.node instanceof VisualCanvasGroup)
							end = t + d;
						break;
					}
					t += d;
				}
				if (e.startTime + e.duration > end + EPSILON)
					list.add(new AudioSceneCollisionException(plan, e, end));
			}
		}
	}

	public ReorderVisualElementsPlan createReorderPlan(DocumentNode[] nodes, TreePosition position) throws PlanException {
		ReorderVisualElementsPlan plan = super.createReorderPlan(nodes, position);
		moveSceneSounds(plan, rootOf(position.parent));
		return plan;
	}

	public Plan createChangeDurationPlan(VisualCanvas[] canvases, float[] durations) throws PlanException {
		Plan plan = super.createChangeDurationPlan(canvases, durations);
		// With no canvases there is nothing to move. The first canvas's tree stands for all of
		// them.
		if (canvases.length > 0)
			moveSceneSounds(plan, rootOf(canvases[0]));
		return plan;
	}

	private static DocumentNode rootOf(DocumentNode n) {
		while (n.getParent() != null)
			n = n.getParent();
		return n;
	}

	/** Plans moving the sounds inside each scene as much as the plan moves the scene. */
	static void moveSceneSounds(Plan plan, DocumentNode root) {
		// The empty plan gives the times as they are now. This plan gives them as they will be.
		Map<DocumentNode, Planned> now = new Plan().plan(root), after = plan.plan(root);
		Planned visualNow = now.get(root).getVisualRoot(), visualAfter = after.get(root).getVisualRoot();
		if (visualNow == null || visualAfter == null)
			return;
		double start = 0;
		for (Planned scene : visualNow.children) {
			double d = scene.getDuration();
			Planned moved = after.get(scene.node);
			// The shift is the new start minus the old start. For example, a scene that starts at
			// 4s and moves to 1s gives -3, so its sound at 5s goes to 2s.
			double delta = moved == null ? 0 : visualAfter.getStartTime(moved) - start;
			// Only scenes that are still directly in the frames, and that really shift, carry
			// their sounds.
			if (scene.node instanceof VisualCanvasGroup && moved != null && moved.parent == visualAfter && Math.abs(delta) > EPSILON) {
				for (List<Planned> track : now.get(root).getTracks()) {
					for (Planned e : track) {
						// Only sounds lying wholly inside the scene's old span move, with EPSILON
						// of slack at each end. A sound that crosses the scene's edge keeps its
						// time.
						if (e.startTime >= start - EPSILON && e.startTime + e.duration <= start + d + EPSILON)
							plan.setAudioTime((AudioEntry) e.node, e.startTime + delta, e.duration);
					}
				}
			}
			start += d;
		}
	}
}
