package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sets keyed values of nodes (a null value, or {@link #NULL}, removes the key); undo gives each
 * node its old values back. Consecutive actions of one gesture (the same event key) that set the
 * same keys of the same nodes are undone as one.
 */
public class SetValueAction extends Action {
	private static final long serialVersionUID = 1L;

	/**
	 * A private enum constant can equal no value a caller makes, so NULL is found by identity.
	 */
	private enum Null {
		VALUE
	}

	/** Stands for "no value" where a null cannot be stored, as in a Hashtable of new values. */
	public static final Object NULL = Null.VALUE;

	private final Map<String, Object> values;
	private List<Map<String, Object>> oldValues;

	/**
	 * @param nodes the nodes (elements that are not nodes are skipped)
	 */
	public SetValueAction(InitiatingActionContext context, Object[] nodes, String key, Object value, Object eventKey) throws LockedException {
		super(context, nodes(nodes), eventKey);
		// Collections.singletonMap accepts a null value, so a null value is kept as it is.
		values = Collections.singletonMap(key, value);
	}

	public SetValueAction(InitiatingActionContext context, DocumentNode node, String key, Object value, Object eventKey) throws LockedException {
		this(context, new Object[] { node }, key, value, eventKey);
	}

	public SetValueAction(InitiatingActionContext context, DocumentNode node, Map<String, Object> values, Object eventKey) throws LockedException {
		super(context, new DocumentNode[] { node }, eventKey);
		// Copied so that later changes to the caller's map do not reach this action; a
		// LinkedHashMap sets the keys in the order of that copy.
		this.values = new LinkedHashMap<String, Object>(values);
	}

	private static DocumentNode[] nodes(Object[] objects) {
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		for (Object o : objects) {
			if (o instanceof DocumentNode)
				list.add((DocumentNode) o);
		}
		return list.toArray(new DocumentNode[list.size()]);
	}

	/** Whether this action sets (or removes) that key. */
	public boolean containsKey(String key) {
		return values.containsKey(key);
	}

	/** Joins an earlier action that set the same keys of the same nodes. */
	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		SetValueAction earlier = (SetValueAction) earlierAction;
		// Only the key sets are compared, not the values, so each step of one drag joins the step
		// before.
		return earlier.values.keySet().equals(values.keySet())
				&& Arrays.equals(earlier.getChangedObjects(context), getChangedObjects(context));
	}

	protected void doWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		// Old values are read only on the first run. The HashMap keeps a null for a key the node
		// had no value for, and undo writes that null back.
		if (oldValues == null) {
			oldValues = new ArrayList<Map<String, Object>>();
			for (DocumentNode n : nodes) {
				Map<String, Object> old = new HashMap<String, Object>();
				for (String key : values.keySet())
					old.put(key, n.getValue(key));
				oldValues.add(old);
			}
		}
		for (DocumentNode n : nodes) {
			for (Map.Entry<String, Object> e : values.entrySet())
				n.setValue(e.getKey(), e.getValue() == NULL ? null : e.getValue());
		}
	}

	protected void undoWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		for (int i = 0; i < nodes.length; i++) {
			// Each node's old values are found by index, so the nodes must come back in the order
			// they were read.
			for (Map.Entry<String, Object> e : oldValues.get(i).entrySet())
				nodes[i].setValue(e.getKey(), e.getValue());
		}
	}
}
