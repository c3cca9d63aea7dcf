package com.t4l.visual.animation;

import com.t4l.action.AddAction;
import com.t4l.audio.AudioEntry;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A plan that adds frames, scenes and sounds. */
public class AddNodesPlan extends Plan {
	private final List<DocumentNode> added = new ArrayList<DocumentNode>();

	/**
	 * Plans adding the nodes, in their order, at the position.
	 * 
	 * @param type why they are added
	 */
	public void addNodes(TreePosition position, DocumentNode[] nodes, AddAction.AddType type) {
		// The nodes are kept in the order they were planned across calls, which is the order
		// getNewObjectIDs reports them in.
		insert(position, nodes);
		for (DocumentNode n : nodes)
			added.add(n);
	}

	/** The IDs of the nodes this plan adds. */
	public long[] getNewObjectIDs() {
		long[] ids = new long[added.size()];
		for (int a = 0; a < ids.length; a++)
			ids[a] = added.get(a).getID();
		return ids;
	}

	/**
	 * Where nodes asked to go at the position go, after those this plan already adds there, so
	 * nodes added one by one at one position keep their order.
	 */
	public TreePosition getInsertionPosition(TreePosition position) {
		// Starting from the requested sibling, each planned insert after it under the same parent
		// moves it to that insert's last node. Inserting A, B after X and then asking again after
		// X gives a position after B.
		DocumentNode sibling = position.sibling;
		for (Op op : ops) {
			if (op instanceof Insert) {
				Insert i = (Insert) op;
				// Parents and siblings are compared by identity; an empty insert has no last node
				// and is skipped.
				if (i.parentNode == position.parent && i.siblingNode == sibling && i.nodes.length > 0)
					sibling = i.nodes[i.nodes.length - 1];
			}
		}
		return new TreePosition(position.parent, sibling);
	}

	/** Whether no sound of the track (as it will be) plays between the times. */
	public boolean isAudioTimeSpanAvailable(Document document, int trackIndex, double startTime, double endTime) {
		List<List<Planned>> tracks = plan(document.getRoot()).get(document.getRoot()).getTracks();
		if (trackIndex < 0 || trackIndex >= tracks.size())
			return false;
		for (Planned e : tracks.get(trackIndex)) {
			// Overlap with EPSILON of slack: touching is not a clash, so a sound playing from 0 to
			// 2 leaves the span from 2 to 3 free.
			if (e.startTime < endTime - AnimationRules.EPSILON && e.startTime + e.duration > startTime + AnimationRules.EPSILON)
				return false;
		}
		return true;
	}

	/**
	 * Plans moving the sounds that play from the place the last frames or scenes are added (and
	 * that this plan does not add) later by the time those frames take, so they stay with the
	 * frames they played with.
	 */
	public void displaceAudioAfterLastCanvasModification(Document document) {
		Insert last = null;
		// The last insert whose first node is a frame or scene wins; the other nodes' types are
		// not checked.
		for (Op op : ops) {
			if (op instanceof Insert && ((Insert) op).nodes.length > 0
					&& (((Insert) op).nodes[0] instanceof VisualCanvas || ((Insert) op).nodes[0] instanceof VisualCanvasGroup))
				last = (Insert) op;
		}
		if (last == null)
			return;
		DocumentNode root = document.getRoot();
		Map<DocumentNode, Planned> map = plan(root);
		Planned visualRoot = map.get(root).getVisualRoot();
		// The time at which the first added node starts in the planned animation.
		double time = visualRoot.getStartTime(map.get(last.nodes[0]));
		double shift = 0;
		for (DocumentNode n : last.nodes)
			shift += map.get(n).getDuration();
		// Nothing moves when the time is negative or the added frames take no time.
		if (time < 0 || shift <= 0)
			return;
		for (List<Planned> track : map.get(root).getTracks()) {
			for (Planned e : track) {
				// Sounds this plan adds keep the times they were given; a sound starting exactly
				// at the time (within EPSILON) moves too.
				if (!added.contains(e.node) && e.startTime >= time - AnimationRules.EPSILON)
					setAudioTime((AudioEntry) e.node, e.startTime + shift, e.duration);
			}
		}
	}
}
