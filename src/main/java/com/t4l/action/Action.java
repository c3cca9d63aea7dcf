package com.t4l.action;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.MetaInfo;
import com.t4l.doc.SelectionModel;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.xml.XMLZipReader;
import com.t4l.xml.XMLZipWriter;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * An undoable change to the nodes of a document, performed by an {@link ActionManager}. The
 * action names the nodes it changes when it is made; its work (doWork) and the reverse of it
 * (undoWork) find them again in the context they run in, so the same action can be done, undone
 * and redone. Work that runs again as a redo must give the same result as the first run.
 * <p>
 * An action also remembers the selection before it, which undo restores, and may name the
 * selection after it, which do and redo set. Nodes are remembered by their IDs too, so an action
 * read back from a stream finds the nodes of the document it is performed in.
 */
public abstract class Action implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Makes the IDs of actions and of lock transactions. */
	public static final Random ActionIDGenerator = new Random();

	/** Where an action is: not performed yet, done (or redone), or undone. */
	public enum ActionState {
		STATE_PENDING, STATE_DONE, STATE_UNDONE
	}

	/**
	 * Made once per action and serialized with it, so a copy read from a stream keeps the same ID.
	 */
	private final String actionID = Long.toHexString(ActionIDGenerator.nextLong());
	private final NodeRef[] changed;
	private final NodeRef[] selectionBefore;
	private NodeRef[] selectionAfter;
	/**
	 * Transient, so in a copy read from a stream the event key is null.
	 */
	private transient Object eventKey;
	private boolean transparent, bufferedLocally;
	/**
	 * Volatile, since the state may be read on threads other than the one that sets it.
	 */
	private volatile ActionState state = ActionState.STATE_PENDING;
	/**
	 * Transient: hooks stay with this object and are not part of a copy.
	 */
	private transient List<ActionHook> hooks;

	/**
	 * @param changedObjects the nodes the action changes
	 * @throws LockedException if one of the nodes is locked
	 */
	protected Action(InitiatingActionContext context, DocumentNode[] changedObjects) throws LockedException {
		this(context, changedObjects, (Object) null);
	}

	/**
	 * @param eventKey the user gesture that made the action (a slider drag, for example):
	 *            consecutive actions of the same class and key may become one undo step (see
	 *            {@link #concatenateAfter}); null for none
	 */
	protected Action(InitiatingActionContext context, DocumentNode[] changedObjects, Object eventKey) throws LockedException {
		// The selection before is read from the context now, when the action is made, not when it
		// runs.
		this(context, changedObjects, currentSelection(context), null);
		this.eventKey = eventKey;
	}

	/**
	 * @param selectionBefore the selection undo restores
	 * @param selectionAfter the selection do and redo set (null leaves the selection alone)
	 */
	protected Action(InitiatingActionContext context, DocumentNode[] changedObjects, DocumentNode[] selectionBefore, DocumentNode[] selectionAfter)
			throws LockedException {
		// Every node is checked before anything is recorded, so a locked node leaves no half-made
		// action. Null entries are skipped, but changedObjects itself must not be null.
		for (DocumentNode n : changedObjects) {
			if (n != null && n.isLocked())
				throw new LockedException(Strings.Get("Action.lockedError", n.getName() != null ? n.getName() : n.getClass().getSimpleName()));
		}
		// Null entries are dropped; a null array would stay null.
		changed = NodeRef.of(changedObjects);
		this.selectionBefore = NodeRef.of(selectionBefore);
		// A null selection after stays null, which leaves the selection alone on do and redo.
		this.selectionAfter = NodeRef.of(selectionAfter);
	}

	private static DocumentNode[] currentSelection(InitiatingActionContext context) {
		SelectionModel model = context == null ? null : context.getSelectionModel();
		return model == null ? null : model.getSelection();
	}

	public String getActionID() {
		return actionID;
	}

	public ActionState getState() {
		return state;
	}

	void setState(ActionState state) {
		this.state = state;
	}

	Object getEventKey() {
		return eventKey;
	}

	/**
	 * Whether this action shows in the document's views; views skip repainting for actions that
	 * are not. Actions are visual unless they say otherwise.
	 */
	public boolean isVisual(ActionContext context) {
		return true;
	}

	/**
	 * @return every node this action changes, as found in the context; a node that left the
	 *         document is given as it is.
	 * @throws IllegalStateException if a node cannot be found
	 */
	public DocumentNode[] getChangedObjects(ActionContext context) {
		return getChangedObjects(context, true);
	}

	/**
	 * @param all true for every node the action changes (see {@link #getChangedObjects(ActionContext)});
	 *            false for only those now in the context's document, as views want them
	 */
	public DocumentNode[] getChangedObjects(ActionContext context, boolean all) {
		return resolve(changed, context, all);
	}

	static DocumentNode[] resolve(NodeRef[] refs, ActionContext context, boolean all) {
		Document d = context == null ? null : context.getDocument();
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		for (NodeRef ref : refs) {
			DocumentNode n = ref.get(d);
			// With all, a node that cannot be found is an error; without it, the node is left out.
			if (n == null && all)
				throw new IllegalStateException("Node " + ref.id + " is not in the document.");
			// Without all, nodes detached from the document are left out too, unless there is no
			// document to test them against.
			if (n != null && (all || d == null || NodeRef.isIn(n, d)))
				list.add(n);
		}
		return list.toArray(new DocumentNode[list.size()]);
	}

	/**
	 * @return the selection this action remembers from before it (a DocumentNode[]), for
	 *         {@link #setSelectionAfterAction(Object)} when the selection is to stay as it is.
	 */
	public Object getSelectionBeforeAction(InitiatingActionContext context) {
		return getSelectionBefore(context);
	}

	/** The selection undo restores, or null if none was known. */
	DocumentNode[] getSelectionBefore(ActionContext context) {
		// Null means no selection was known. An empty array means nodes were known but none of
		// them is in the document now.
		return selectionBefore == null ? null : resolve(selectionBefore, context, false);
	}

	/** The selection do and redo set, or null to leave the selection alone. */
	DocumentNode[] getSelectionAfter(ActionContext context) {
		return selectionAfter == null ? null : resolve(selectionAfter, context, false);
	}

	/**
	 * Names the selection to set once the action is done (or redone).
	 * 
	 * @param selection the nodes (a DocumentNode[] or any array of nodes, or one node); null
	 *            leaves the selection as the action finds it
	 */
	public void setSelectionAfterAction(Object selection) {
		if (selection == null) {
			selectionAfter = null;
		} else if (selection instanceof DocumentNode) {
			selectionAfter = NodeRef.of(new DocumentNode[] { (DocumentNode) selection });
		} else {
			List<DocumentNode> list = new ArrayList<DocumentNode>();
			// Array elements that are not nodes are ignored. A value that is neither a node nor an
			// object array throws ClassCastException. An empty array selects nothing, unlike null.
			for (Object o : (Object[]) selection) {
				if (o instanceof DocumentNode)
					list.add((DocumentNode) o);
			}
			selectionAfter = NodeRef.of(list.toArray(new DocumentNode[list.size()]));
		}
	}

	/**
	 * A transparent action joins the undo step before it, so one undo (or redo) takes back both.
	 */
	public void setTransparent(boolean b) {
		transparent = b;
	}

	boolean isTransparent() {
		return transparent;
	}

	/**
	 * A locally buffered action (one of the many a slider drag makes, say) is held with the
	 * actions that follow it with the same event key until {@link ActionManager#flushBufferedAction()}
	 * commits them as one undo step.
	 */
	public void setBufferedLocally(boolean b) {
		bufferedLocally = b;
	}

	boolean isBufferedLocally() {
		return bufferedLocally;
	}

	/** Runs the hook once, right after this action is first performed. */
	public synchronized void addActionHook(ActionHook hook) {
		if (hooks == null)
			hooks = new ArrayList<ActionHook>();
		hooks.add(hook);
	}

	synchronized ActionHook[] takeHooks() {
		// The list is cleared, so each hook runs at most once even if this is called again.
		ActionHook[] h = hooks == null ? new ActionHook[0] : hooks.toArray(new ActionHook[hooks.size()]);
		hooks = null;
		return h;
	}

	/** The name undo and redo menu items give this action, or null. */
	String getMenuName() {
		// The key is "Action." followed by the class's simple name: for a class named X,
		// "Action.X".
		return Strings.DEFAULT.get("Action." + getClass().getSimpleName());
	}

	/**
	 * Asked when this action follows an earlier one of the same class and event key in the same
	 * undo step's gesture.
	 * 
	 * @return true to become part of the earlier action's undo step
	 */
	protected abstract boolean concatenateAfter(ActionContext context, Action earlierAction);

	/** Makes the change: the first time, and again as a redo. */
	protected abstract void doWork(ActionContext context, TaskDescription taskDescription) throws Exception;

	/** Takes the change back. */
	protected abstract void undoWork(ActionContext context, TaskDescription taskDescription) throws Exception;

	/**
	 * Saves a node (and its children) in a file, so its state can be put back later with
	 * {@link #readObject(File)}.
	 * 
	 * @param temporary true to have the file deleted when the program exits
	 */
	protected File writeObject(DocumentNode node, boolean temporary) throws IOException {
		// Without temporary, the caller must delete the file.
		File file = File.createTempFile("action", ".zip");
		if (temporary)
			file.deleteOnExit();
		new XMLZipWriter(file, node, MetaInfo.EmbeddedPreviews.NONE).run();
		return file;
	}

	/** Reads back a copy of a node saved by {@link #writeObject(DocumentNode, boolean)}. */
	protected DocumentNode readObject(File file) throws IOException {
		// The result is a new node, not the one that was written.
		return new XMLZipReader(file).read();
	}

	/**
	 * A node an action refers to: the node itself while in this program, and its ID, by which a
	 * copy of the action finds the node in another copy of the document.
	 */
	protected static final class NodeRef implements Serializable {
		private static final long serialVersionUID = 1L;

		private long id;
		private transient DocumentNode node;

		public NodeRef(DocumentNode node) {
			this.node = node;
			// node must not be null. The ID is read now and read again when the reference is
			// written.
			id = node.getID();
		}

		static NodeRef[] of(DocumentNode[] nodes) {
			if (nodes == null)
				return null;
			List<NodeRef> list = new ArrayList<NodeRef>();
			for (DocumentNode n : nodes) {
				if (n != null)
					list.add(new NodeRef(n));
			}
			return list.toArray(new NodeRef[list.size()]);
		}

		/**
		 * @return the node, or (for a copy of an action) the node of that ID in the document; null
		 *         if neither is known
		 */
		public DocumentNode get(Document document) {
			// Once found, the node is cached, so the document is searched for it only once.
			if (node == null && document != null)
				node = document.getObjectByID(id);
			return node;
		}

		public DocumentNode get(ActionContext context) {
			return get(context == null ? null : context.getDocument());
		}

		static boolean isIn(DocumentNode node, Document document) {
			DocumentNode root = node;
			// A node is in the document when the root above it is the document's root, compared by
			// identity.
			while (root.getParent() != null)
				root = root.getParent();
			return document.getRoot() == root;
		}

		private void writeObject(ObjectOutputStream out) throws IOException {
			// The ID is read again before writing, so the stream carries the node's ID at that
			// moment.
			if (node != null)
				id = node.getID();
			out.defaultWriteObject();
		}
	}

	/**
	 * Where some nodes are in their parents, so they can be put back there after they were taken
	 * out or moved.
	 */
	protected static final class Locations implements Serializable {
		private static final long serialVersionUID = 1L;

		private final NodeRef[] nodes, parents;
		private final int[] indices;

		/** Records the places of the nodes that have a parent, the lowest index first. */
		public Locations(DocumentNode[] nodes) {
			List<DocumentNode> list = new ArrayList<DocumentNode>();
			for (DocumentNode n : nodes) {
				// Nodes with no parent have no place to record and are left out, so restore will
				// not put them back.
				if (n != null && n.getParent() != null)
					list.add(n);
			}
			DocumentNode[] a = list.toArray(new DocumentNode[list.size()]);
			final Map<DocumentNode, Integer> index = new HashMap<DocumentNode, Integer>();
			// The indices are read before sorting, since the comparator uses them.
			for (DocumentNode n : a)
				index.put(n, n.getParent().getIndex(n));
			Arrays.sort(a, new Comparator<DocumentNode>() {
				public int compare(DocumentNode n1, DocumentNode n2) {
					// This gives ascending order, which restore relies on.
					return index.get(n1) - index.get(n2);
				}
			});
			this.nodes = new NodeRef[a.length];
			parents = new NodeRef[a.length];
			indices = new int[a.length];
			for (int i = 0; i < a.length; i++) {
				this.nodes[i] = new NodeRef(a[i]);
				parents[i] = new NodeRef(a[i].getParent());
				indices[i] = index.get(a[i]);
			}
		}

		/** Takes the nodes out of their parents. */
		public void remove(ActionContext context) {
			for (int i = 0; i < nodes.length; i++) {
				DocumentNode n = nodes[i].get(context);
				// A node that is already out of its parent is skipped.
				if (n.getParent() != null)
					n.getParent().remove(n);
			}
		}

		/** Puts the nodes, taken out of their parents, back where they were. */
		public void restore(ActionContext context) {
			// Adding in ascending index order rebuilds the parent. Take children A B C D E:
			// removing B (1) and D (3) leaves A C E. Adding B at 1 and then D at 3 gives A B C D E
			// again, while adding D first would put it after E.
			for (int i = 0; i < nodes.length; i++)
				parents[i].get(context).add(nodes[i].get(context), indices[i]);
		}
	}

	/**
	 * Where actions run: the document and the editor of an ActionManager.
	 */
	public static class ActionContext {
		final ActionManager manager;

		ActionContext(ActionManager manager) {
			this.manager = manager;
		}

		public DocumentEditor getDocumentEditor() {
			return manager.getDocumentEditor();
		}

		/** The document the actions change, or null while the manager has no editor. */
		public Document getDocument() {
			DocumentEditor editor = getDocumentEditor();
			// Null while the manager has no editor; resolve then uses only the nodes already
			// cached.
			return editor == null ? null : editor.getDocument();
		}
	}

	/**
	 * The context an action is made in, which also knows the selection of the editor.
	 */
	public static class InitiatingActionContext extends ActionContext {
		InitiatingActionContext(ActionManager manager) {
			super(manager);
		}

		/** The selection of the document's editor, or null while the manager has no editor. */
		public SelectionModel getSelectionModel() {
			DocumentEditor editor = getDocumentEditor();
			return editor == null ? null : editor.getSelectionModel();
		}
	}
}
