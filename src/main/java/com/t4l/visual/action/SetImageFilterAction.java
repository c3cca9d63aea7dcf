package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.raster.looks.Look;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sets an image filter: as the colour filter of members' default look, as the chroma key of
 * members (replacing the chroma keys among their image filters), or as the global chroma key of a
 * document (a {@link Chromakey} kept as the root's {@link ImageFilter#IMAGEFILTER_GLOBAL_KEY}
 * value). Undo puts back what each node had.
 */
public class SetImageFilterAction extends Action {
	private static final long serialVersionUID = 1L;

	private final boolean global, look;
	/**
	 * Transient fields are not written out when the action is serialized.
	 */
	private transient MultiFilter filter;
	private transient Object[] old;

	/**
	 * @param global true to make the filter's chroma key the global key of the nodes (document
	 *            roots)
	 * @param look true to set the filter as the members' look filter, false to set it as their
	 *            chroma key
	 */
	public SetImageFilterAction(InitiatingActionContext context, DocumentNode[] nodes, MultiFilter filter, boolean global, boolean look)
			throws LockedException {
		super(context, nodes);
		this.filter = filter;
		this.global = global;
		this.look = look;
	}

	/** Sets the filter on the members (as their look filter, or chroma key); changes of one gesture undo as one. */
	public SetImageFilterAction(InitiatingActionContext context, DocumentNode[] nodes, MultiFilter filter, Object eventKey, boolean look)
			throws LockedException {
		super(context, nodes, eventKey);
		this.filter = filter;
		this.global = false;
		this.look = look;
	}

	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		SetImageFilterAction a = (SetImageFilterAction) earlierAction;
		// Only actions of the same kind on the same nodes merge, so one undo gives back the first
		// record.
		return a.global == global && a.look == look && Arrays.equals(a.getChangedObjects(context), getChangedObjects(context));
	}

	protected void doWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		// Recorded on the first run only; a redo must not take its own result as the old state.
		boolean record = old == null;
		if (record)
			old = new Object[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			DocumentNode n = nodes[i];
			if (global) {
				if (record)
					old[i] = documentRoot(n).getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
				Chromakey key = new Chromakey();
				// A new key takes over the filter's chroma values; the filter itself is not stored
				// as the global key.
				Chromakey.replaceChromaValues(new ImageFilter[] { filter }, new ImageFilter[] { key });
				key.setGlobalKey(true);
				documentRoot(n).setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, key);
			} else if (n instanceof VisualMember) {
				VisualMember m = (VisualMember) n;
				if (look) {
					// The look is cloned so the member's current look does not change before
					// setLook; the old value is a second clone, so later edits do not reach it.
					Look l = m.getLook(VisualMember.MouseState.DEFAULT).clone();
					if (record)
						old[i] = l.clone();
					l.setImageFilter(filter);
					m.setLook(VisualMember.MouseState.DEFAULT, l);
				} else {
					ImageFilter[] f = m.getImageFilter();
					if (record)
						old[i] = f;
					List<ImageFilter> list = new ArrayList<ImageFilter>();
					for (int a = 0; f != null && a < f.length; a++) {
						// Earlier chroma keys and multi-filters are dropped, so the new filter
						// replaces them instead of being added to them.
						if (!(f[a] instanceof Chromakey || f[a] instanceof MultiFilter))
							list.add(f[a]);
					}
					list.add(filter);
					m.setImageFilter(list.toArray(new ImageFilter[list.size()]));
				}
			}
		}
	}

	/** The root of the node's document, where document-wide values are kept (see Document.getValue). */
	private static DocumentNode documentRoot(DocumentNode n) {
		// Falls back to the node itself when it has no document, or the document has no root.
		return n.getDocument() != null && n.getDocument().getRoot() != null ? n.getDocument().getRoot() : n;
	}

	protected void undoWork(ActionContext context, TaskDescription taskDescription) {
		DocumentNode[] nodes = getChangedObjects(context);
		// Reverse order: when nodes share one root, the first node's record holds the key from
		// before the action, and it is set last.
		for (int i = nodes.length - 1; i >= 0; i--) {
			DocumentNode n = nodes[i];
			if (global)
				documentRoot(n).setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, old[i]);
			else if (n instanceof VisualMember && look)
				((VisualMember) n).setLook(VisualMember.MouseState.DEFAULT, (Look) old[i]);
			else if (n instanceof VisualMember)
				((VisualMember) n).setImageFilter((ImageFilter[]) old[i]);
		}
	}
}
