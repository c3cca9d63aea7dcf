package com.t4l.visual.animation;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.doc.DocumentEditor;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.animation.AnimationRules.PlanException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Changes to an animation worked out before they are made: frames, scenes and sounds added or
 * moved, frame durations and sound times set. A plan can say what the animation will be like
 * (the durations it plans), be checked against the {@link AnimationRules}, and be made as one
 * undoable action.
 */
public class Plan {
	/**
	 * Applied in this order and reverted in reverse, so a later change to the same node wins.
	 */
	final List<Op> ops = new ArrayList<Op>();
	private DocumentNode[] selectionAfter;
	private boolean selectionSet;
	/** The animation as it will be, worked out when first asked for. */
	private DocumentNode plannedRoot;
	private Map<DocumentNode, Planned> planned;

	void insert(TreePosition position, DocumentNode[] nodes) {
		ops.add(new Insert(position.parent, position.sibling, nodes));
		changed();
	}

	void setCadence(VisualCanvas canvas, int cadence) {
		// A canvas always shows for at least one tick.
		ops.add(new SetCadence(canvas, Math.max(1, cadence)));
		changed();
	}

	void setAudioTime(AudioEntry e, double startTime, double duration) {
		ops.add(new SetAudioTime(e, startTime, duration));
		changed();
	}

	/**
	 * Drops the cached plan so that the next query rebuilds it with the new change.
	 */
	void changed() {
		planned = null;
	}

	/** The duration (in seconds) the canvas will have. */
	public double getDuration(VisualCanvas canvas) {
		Planned p = getPlanned(canvas);
		// A canvas outside the planned tree keeps its present duration.
		return p == null ? canvas.getDuration() : p.duration;
	}

	/** The duration the group will have: that of the canvases it will hold. */
	public double getDuration(VisualCanvasGroup group) {
		Planned p = getPlanned(group);
		return p == null ? group.getDuration() : p.getDuration();
	}

	/** The nodes selected once the plan is made; without this the selection is left as it is. */
	public void setSelectionAfterAction(DocumentNode[] selection) {
		selectionAfter = selection;
		// The flag tells an explicit null selection apart from none given.
		selectionSet = true;
	}

	/** The rules the plan breaks (none if it may be made). */
	public List<PlanException> getValidationExceptions(Document document) {
		return AnimationRules.get().validate(this, document);
	}

	/**
	 * Makes the changes, as one action of the editor's action manager.
	 * 
	 * @param eventKey the gesture making the plan (see {@link Action}), or null
	 * @return the ID of the action
	 * @throws PlanException the first rule the plan breaks; nothing is changed
	 * @throws LockedException if a node the plan changes is locked
	 */
	public String execute(DocumentEditor editor, Object eventKey) throws PlanException, LockedException {
		List<PlanException> problems = getValidationExceptions(editor.getDocument());
		// Only the first problem is thrown. The action has not been performed, so nothing has
		// changed.
		if (!problems.isEmpty())
			throw problems.get(0);
		ActionManager manager = editor.getActionManager();
		PlanAction action = new PlanAction(manager.newActionContext(), this, eventKey);
		if (selectionSet)
			action.setSelectionAfterAction(selectionAfter);
		manager.perform(action);
		return action.getActionID();
	}

	// ---- the animation as it will be ----

	/** A frame, scene, track, sound or the root of the animation as it will be after the plan. */
	static class Planned {
		final DocumentNode node;
		Planned parent;
		final List<Planned> children = new ArrayList<Planned>();
		/** Seconds: a canvas's duration, or a sound's. */
		double duration;
		double startTime;

		Planned(DocumentNode node) {
			this.node = node;
			// Each planned node starts from the node's present values. The ops then overwrite
			// them.
			if (node instanceof VisualCanvas) {
				duration = ((VisualCanvas) node).getDuration();
			} else if (node instanceof AudioEntry) {
				duration = ((AudioEntry) node).getDuration();
				startTime = ((AudioEntry) node).getStartTime();
			}
		}

		/** The duration of a canvas, or the total of the canvases in a group. */
		double getDuration() {
			// A group's own duration field is unused; it is always the sum of its children, nested
			// groups included.
			if (!(node instanceof VisualCanvasGroup))
				return duration;
			double d = 0;
			for (Planned c : children)
				d += c.getDuration();
			return d;
		}

		/** The planned group of frames of the planned root. */
		Planned getVisualRoot() {
			for (Planned c : children) {
				if (c.node instanceof VisualCanvasGroup)
					return c;
			}
			return null;
		}

		/** The time a planned frame or scene starts, from the start of the group; -1 if not in it. */
		double getStartTime(Planned target) {
			double t = 0;
			for (Planned c : children) {
				if (c == target)
					return t;
				// Searches nested groups too. For example, with a 2s frame and then a group of 1s
				// and 3s frames, the group's second frame starts at 2 + 1 = 3.
				if (c.node instanceof VisualCanvasGroup) {
					double inner = c.getStartTime(target);
					if (inner >= 0)
						return t + inner;
				}
				t += c.getDuration();
			}
			return -1;
		}

		/** The sounds of the planned tracks, track by track. */
		List<List<Planned>> getTracks() {
			List<List<Planned>> tracks = new ArrayList<List<Planned>>();
			for (Planned c : children) {
				if (c.node instanceof AudioTrack)
					tracks.add(c.children);
			}
			return tracks;
		}
	}

	/**
	 * Other kinds of node are left out of the planned tree, so ops on them plan nothing.
	 */
	private static boolean isPlannable(DocumentNode n) {
		return n instanceof VisualCanvas || n instanceof VisualCanvasGroup || n instanceof AudioTrack || n instanceof AudioEntry
				|| n instanceof VisualTreeAnimation;
	}

	static Planned build(DocumentNode n, Map<DocumentNode, Planned> map) {
		Planned p = new Planned(n);
		map.put(n, p);
		for (DocumentNode c : n.getChildArray()) {
			if (isPlannable(c)) {
				Planned pc = build(c, map);
				pc.parent = p;
				p.children.add(pc);
			}
		}
		return p;
	}

	private static DocumentNode rootOf(DocumentNode n) {
		while (n.getParent() != null)
			n = n.getParent();
		return n;
	}

	/**
	 * The root of the tree the plan changes (that of the first node it changes), or the
	 * document's root for a plan that changes nothing.
	 */
	DocumentNode getRoot(Document document) {
		for (Op op : ops) {
			// An Insert is known by its parent, and other ops by their first node.
			DocumentNode n = op instanceof Insert ? ((Insert) op).parentNode : op.getNodes()[0];
			if (n != null)
				return rootOf(n);
		}
		return document.getRoot();
	}

	/** The planned node, or null if it is not in the tree the plan changes. */
	Planned getPlanned(DocumentNode node) {
		// Planning any node builds its whole tree.
		return plan(rootOf(node)).get(node);
	}

	/** The planned animation of that root: the tree with the plan's changes made. */
	synchronized Map<DocumentNode, Planned> plan(DocumentNode root) {
		// Only one root is cached. Asking for another root rebuilds the plan and replaces the
		// cache.
		if (planned == null || plannedRoot != root) {
			// Keyed by node identity, not by equals.
			Map<DocumentNode, Planned> map = new IdentityHashMap<DocumentNode, Planned>();
			build(root, map);
			for (Op op : ops)
				op.plan(map);
			planned = map;
			plannedRoot = root;
		}
		return planned;
	}

	// ---- the changes ----

	/** A node as a change names it: the node itself, or the node of its ID in a copy of the document. */
	static class Ref implements Serializable {
		private static final long serialVersionUID = 1L;
		private final long id;
		/**
		 * The node is not serialized. After deserialization it is looked up by ID, and it stays
		 * null without a document.
		 */
		private transient DocumentNode node;

		Ref(DocumentNode node) {
			this.node = node;
			id = node.getID();
		}

		DocumentNode get(Document d) {
			if (node == null && d != null)
				node = d.getObjectByID(id);
			return node;
		}
	}

	abstract static class Op implements Serializable {
		private static final long serialVersionUID = 1L;

		abstract void apply(Document d);

		abstract void revert(Document d);

		abstract DocumentNode[] getNodes();

		abstract void plan(Map<DocumentNode, Planned> map);
	}

	/** Puts nodes (new ones, or moved from where they are) in their order after a sibling. */
	static class Insert extends Op {
		private static final long serialVersionUID = 1L;
		final transient DocumentNode parentNode, siblingNode;
		final transient DocumentNode[] nodes;
		private final Ref parent, sibling;
		private final Ref[] refs;
		private Ref[] oldParents;
		private int[] oldIndices;

		Insert(DocumentNode parent, DocumentNode sibling, DocumentNode[] nodes) {
			parentNode = parent;
			siblingNode = sibling;
			this.nodes = nodes.clone();
			this.parent = new Ref(parent);
			this.sibling = sibling == null ? null : new Ref(sibling);
			refs = new Ref[nodes.length];
			for (int a = 0; a < nodes.length; a++)
				refs[a] = new Ref(nodes[a]);
		}

		DocumentNode[] getNodes() {
			return nodes.clone();
		}

		void apply(Document d) {
			DocumentNode p = parent.get(d);
			// Old parents and indices are recorded before anything is removed, so they are the
			// original positions.
			oldParents = new Ref[refs.length];
			oldIndices = new int[refs.length];
			for (int a = 0; a < refs.length; a++) {
				DocumentNode n = refs[a].get(d);
				DocumentNode old = n.getParent();
				if (old != null) {
					oldParents[a] = new Ref(old);
					oldIndices[a] = old.getIndex(n);
				}
			}
			// All nodes are removed before the sibling's index is read, since each removal shifts
			// the indices.
			for (Ref r : refs) {
				DocumentNode n = r.get(d);
				if (n.getParent() != null)
					n.getParent().remove(n);
			}
			DocumentNode s = sibling == null ? null : sibling.get(d);
			// With no sibling, the nodes go first in the parent.
			int index = s == null ? 0 : p.getIndex(s) + 1;
			for (Ref r : refs)
				p.add(r.get(d), index++);
		}

		void revert(Document d) {
			Integer[] order = new Integer[refs.length];
			for (int a = 0; a < refs.length; a++) {
				order[a] = a;
				DocumentNode n = refs[a].get(d);
				if (n.getParent() != null)
					n.getParent().remove(n);
			}
			// Restoring in rising old index puts each node back exactly. For example, with old
			// indices 1 and 3, adding 1 first leaves room for 3.
			Arrays.sort(order, new Comparator<Integer>() {
				public int compare(Integer a, Integer b) {
					return oldIndices[a] - oldIndices[b];
				}
			});
			for (int a : order) {
				// A node that had no parent (a new one) is only removed.
				if (oldParents[a] != null)
					oldParents[a].get(d).add(refs[a].get(d), oldIndices[a]);
			}
		}

		void plan(Map<DocumentNode, Planned> map) {
			Planned p = map.get(parentNode);
			if (p == null)
				return;
			List<Planned> moving = new ArrayList<Planned>();
			for (DocumentNode n : nodes) {
				Planned pn = map.get(n);
				// New nodes are not in the tree yet and are built here.
				if (pn == null)
					pn = build(n, map);
				else if (pn.parent != null)
					pn.parent.children.remove(pn);
				pn.parent = p;
				moving.add(pn);
			}
			// A sibling not in the planned tree gives -1 + 1 = 0, so the nodes go first. The clamp
			// keeps the index inside the list.
			int index = siblingNode == null ? 0 : p.children.indexOf(map.get(siblingNode)) + 1;
			p.children.addAll(Math.max(0, Math.min(index, p.children.size())), moving);
		}
	}

	/** Sets how long a canvas shows. */
	static class SetCadence extends Op {
		private static final long serialVersionUID = 1L;
		final transient VisualCanvas canvas;
		private final Ref ref;
		private final int cadence;
		private int oldCadence;

		SetCadence(VisualCanvas canvas, int cadence) {
			this.canvas = canvas;
			ref = new Ref(canvas);
			this.cadence = cadence;
		}

		DocumentNode[] getNodes() {
			return new DocumentNode[] { canvas };
		}

		void apply(Document d) {
			VisualCanvas c = (VisualCanvas) ref.get(d);
			// The old value is read when applied, so a revert restores what the op found.
			oldCadence = c.getCadence();
			c.setCadence(cadence);
		}

		void revert(Document d) {
			((VisualCanvas) ref.get(d)).setCadence(oldCadence);
		}

		void plan(Map<DocumentNode, Planned> map) {
			Planned p = map.get(canvas);
			if (p != null)
				p.duration = (double) cadence / canvas.getTimeScale();
		}
	}

	/** Sets when a sound starts and how long it plays. */
	static class SetAudioTime extends Op {
		private static final long serialVersionUID = 1L;
		final transient AudioEntry entry;
		private final Ref ref;
		private final double startTime, duration;
		private double oldStartTime, oldDuration;

		SetAudioTime(AudioEntry entry, double startTime, double duration) {
			this.entry = entry;
			ref = new Ref(entry);
			this.startTime = startTime;
			this.duration = duration;
		}

		DocumentNode[] getNodes() {
			return new DocumentNode[] { entry };
		}

		void apply(Document d) {
			AudioEntry e = (AudioEntry) ref.get(d);
			oldStartTime = e.getStartTime();
			oldDuration = e.getDuration();
			e.setStartTime(startTime);
			e.setValue(AudioEntry.KEY_DURATION, duration);
		}

		void revert(Document d) {
			AudioEntry e = (AudioEntry) ref.get(d);
			e.setStartTime(oldStartTime);
			e.setValue(AudioEntry.KEY_DURATION, oldDuration);
		}

		void plan(Map<DocumentNode, Planned> map) {
			Planned p = map.get(entry);
			if (p != null) {
				p.startTime = startTime;
				p.duration = duration;
			}
		}
	}

	/** A plan made: its changes in order, undone in reverse order. */
	public static class PlanAction extends Action {
		private static final long serialVersionUID = 1L;
		private final Op[] ops;

		PlanAction(InitiatingActionContext context, Plan plan, Object eventKey) throws LockedException {
			super(context, changedNodes(plan), eventKey);
			// The ops are copied into an array so that ops added to the plan later do not change
			// this action.
			ops = plan.ops.toArray(new Op[plan.ops.size()]);
		}

		private static DocumentNode[] changedNodes(Plan plan) {
			// Each node is listed once, in the order it is first changed.
			Set<DocumentNode> set = new LinkedHashSet<DocumentNode>();
			for (Op op : plan.ops)
				Collections.addAll(set, op.getNodes());
			return set.toArray(new DocumentNode[set.size()]);
		}

		protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
			return false;
		}

		protected void doWork(ActionContext context, TaskDescription taskDescription) {
			// Without a context the document is null, and each Ref resolves only to the node it
			// holds.
			Document d = context == null ? null : context.getDocument();
			for (Op op : ops)
				op.apply(d);
		}

		protected void undoWork(ActionContext context, TaskDescription taskDescription) {
			Document d = context == null ? null : context.getDocument();
			// Reverse order, so each revert sees the state its own apply left behind.
			for (int a = ops.length - 1; a >= 0; a--)
				ops[a].revert(d);
		}
	}
}
