package com.t4l.visual.swing;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.controls.VisualComponentControls;

import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * A canvas view that takes what is dropped on it: files, pictures, web addresses and members
 * become members of the canvas where they are dropped (offered first to the on-canvas controls),
 * and a picture dropped on a shape that takes it as a fill becomes its fill.
 */
public class DroppableVisualCanvasPanel extends VisualCanvasPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * The types asked of decodeTransferable.
	 */
	private static final String[] TYPES = new String[] { "all" };

	public DroppableVisualCanvasPanel(DocumentEditor editor) {
		super(editor);
		// The drop target sits on the content panel and takes drops as copies.
		new DropTarget(getContentPanel(), DnDConstants.ACTION_COPY_OR_MOVE, new DropTargetAdapter() {
			public void dragEnter(DropTargetDragEvent e) {
				// Entering is judged the same way as moving over the view.
				dragOver(e);
			}

			// Drags are refused while drops are off or no canvas is shown, matching drop().
			public void dragOver(DropTargetDragEvent e) {
				if (isDropEnabled() && getCanvas() != null)
					e.acceptDrag(DnDConstants.ACTION_COPY);
				else
					e.rejectDrag();
			}

			public void drop(DropTargetDropEvent e) {
				DroppableVisualCanvasPanel.this.drop(e);
			}
		}, true);
	}

	/** Takes a drop (on this view or on another component, whose point is converted). */
	public void drop(DropTargetDropEvent e) {
		if (!isDropEnabled() || getCanvas() == null) {
			e.rejectDrop();
			return;
		}
		// Accepted before decoding; dropComplete then reports whether the data could be used.
		e.acceptDrop(DnDConstants.ACTION_COPY);
		// The drop may have been passed on from another component, so its point is converted into
		// the content panel.
		Point p = SwingUtilities.convertPoint(e.getDropTargetContext().getComponent(), e.getLocation(), getContentPanel());
		Transferable t = e.getTransferable();
		try {
			Object data = ClipboardManager.decodeTransferable(t, TYPES);
			// Brings the data to one array: a collection, an array, a single object, or null as an
			// empty array.
			Object[] obj = data instanceof Collection ? ((Collection<?>) data).toArray() : data instanceof Object[] ? (Object[]) data
					: data == null ? new Object[0] : new Object[] { data };
			// Only the topmost, visible, unlocked member on the canvas can take a fill; the canvas
			// counts where no member is.
			VisualComponent target = getComponentAtPoint(transformToAbstract(p), true, 0, false, false, true, false);
			// Only a single dropped object can become a fill; if filling fails (for example it is
			// no picture), it is added as a member instead.
			if (obj.length == 1 && target != null && isDropFillable(target, t, t.getTransferDataFlavors(), e.getDropAction())
					&& fill(target, obj[0]))
				e.dropComplete(true);
			else {
				dropAtPoint(obj, p, e.getDropAction(), null);
				e.dropComplete(true);
			}
		} catch (Exception ex) {
			// Any failure while decoding or adding ends the drop as unsuccessful.
			ErrorManager.handle(ex);
			e.dropComplete(false);
		}
		// Focus goes back to the view so its keys work right after the drop.
		getContentPanel().requestFocusInWindow();
	}

	/**
	 * Whether a drop on the component makes the picture dropped its fill rather than a new
	 * member: shapes that are not locked take one.
	 */
	public boolean isDropFillable(VisualComponent c, Transferable tf, DataFlavor[] df, int dropAction) {
		// The transferable, flavours and drop action go unused here; subclasses may use them.
		return !c.isLocked() && c instanceof VisualShape;
	}

	/**
	 * Makes a picture the fill of a component (of the shapes in it, for a group), as one
	 * undoable action; false if the object is no picture or the component has nothing to fill.
	 */
	private boolean fill(VisualComponent c, Object picture) {
		List<DocumentNode> targets = new ArrayList<DocumentNode>();
		// A group passes the fill on to the shapes, boxes and canvases inside it.
		collectFillables(c, targets);
		if (targets.isEmpty())
			return false;
		try {
			// The picture is read by making a member of it; anything other than a single picture
			// refuses the fill.
			VisualMember[] m = VisualMember.createVisualMember(picture, null);
			if (m.length != 1 || !(m[0] instanceof VisualImage))
				return false;
			BufferedImage bi = ((VisualImage) m[0]).getBufferedImage();
			// The texture is anchored at the origin and spans the picture's pixel size in canvas
			// units.
			Paint paint = new TexturePaint(bi, new Rectangle(0, 0, bi.getWidth(), bi.getHeight()));
			ActionManager am = getDocumentEditor().getActionManager();
			am.perform(new FillAction(am.newActionContext(), targets.toArray(new DocumentNode[targets.size()]), paint));
			return true;
		} catch (Exception e) {
			// Any failure returns false, so the caller adds the object as a member instead.
			return false;
		}
	}

	private static void collectFillables(DocumentNode n, List<DocumentNode> list) {
		// Collecting stops at the first fillable node on each path and does not look inside it.
		if (n instanceof VisualShape || n instanceof VisualBox || n instanceof VisualCanvas)
			list.add(n);
		else
			for (DocumentNode child : n.getChildArray())
				collectFillables(child, list);
	}

	private static Paint getFill(DocumentNode n) {
		// Called only on nodes that collectFillables chose; any other node would fail the cast to
		// VisualCanvas.
		return n instanceof VisualShape ? ((VisualShape) n).getFill() : n instanceof VisualBox ? ((VisualBox) n).getFill() : ((VisualCanvas) n).getFill();
	}

	/** Sets the fill of shapes, boxes or canvases; undo gives each the one it had. */
	static class FillAction extends Action {
		private static final long serialVersionUID = 1L;
		private final Paint[] before;
		/**
		 * Whether each shape's fill was on, because set() turns it on.
		 */
		private final boolean[] beforeActive;
		private final Paint after;

		FillAction(InitiatingActionContext context, DocumentNode[] nodes, Paint after) throws LockedException {
			super(context, nodes);
			before = new Paint[nodes.length];
			beforeActive = new boolean[nodes.length];
			for (int a = 0; a < nodes.length; a++) {
				before[a] = getFill(nodes[a]);
				beforeActive[a] = nodes[a] instanceof VisualShape && ((VisualShape) nodes[a]).isFillActive();
			}
			this.after = after;
		}

		/**
		 * Never joined to an earlier action, so each fill undoes on its own.
		 */
		protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
			return false;
		}

		private void set(DocumentNode n, Paint p) {
			if (n instanceof VisualShape) {
				((VisualShape) n).setFill(p);
				((VisualShape) n).setFillActive(true);
			} else if (n instanceof VisualBox) {
				((VisualBox) n).setFill(p);
			} else {
				((VisualCanvas) n).setFill(p);
			}
		}

		protected void doWork(ActionContext context, TaskDescription taskDescription) {
			// Every node gets the same paint.
			for (DocumentNode n : getChangedObjects(context))
				set(n, after);
		}

		protected void undoWork(ActionContext context, TaskDescription taskDescription) {
			// before[a] is paired with the a-th changed object, so that order must match the array
			// given to the constructor.
			DocumentNode[] nodes = getChangedObjects(context);
			for (int a = 0; a < nodes.length; a++) {
				set(nodes[a], before[a]);
				// set() turned the fill on; this puts back the state it had.
				if (nodes[a] instanceof VisualShape)
					((VisualShape) nodes[a]).setFillActive(beforeActive[a]);
			}
		}
	}

	/**
	 * Adds what was dropped at a point of this view: members as they are (copies of members
	 * already in the document), files, pictures and web addresses as the members made of them,
	 * after the on-canvas controls had the first claim on them. Canvases and empty entries are
	 * skipped.
	 */
	public void dropAtPoint(Object[] obj, Point p, int dropAction, TaskDescription td) throws Exception {
		List<ExtendedURL> urls = new ArrayList<ExtendedURL>();
		List<VisualMember> members = new ArrayList<VisualMember>();
		for (Object o : obj) {
			// Nulls and canvases are skipped.
			if (o == null || o instanceof VisualCanvas)
				continue;
			// Members that already have a parent belong to a document and are cloned, so the
			// originals stay where they are; other document nodes are dropped.
			if (o instanceof ExtendedURL)
				urls.add((ExtendedURL) o);
			else if (o instanceof VisualMember)
				members.add(((VisualMember) o).getParent() != null ? ((VisualMember) o).cloneNode() : (VisualMember) o);
			else if (!(o instanceof DocumentNode)) {
				for (VisualMember m : VisualMember.createVisualMember(o, td))
					members.add(m);
			}
		}
		VisualMember[] m = members.toArray(new VisualMember[members.size()]);
		// The controls are asked only when there are members: last to first, as for a press. The
		// first one that takes the drop ends it, and nothing more is added.
		if (m.length > 0) {
			VisualComponentControls[] c = getVisualComponentControls();
			for (int a = c.length - 1; a >= 0; a--) {
				if (c[a].drop(obj, m, p, dropAction))
					return;
			}
		}
		// Web addresses skip the controls and are turned into members only in addVisualMembers.
		addVisualMembers(urls.toArray(new ExtendedURL[urls.size()]), m, p, dropAction, td);
	}

	/**
	 * Adds the members, and those made of the web addresses, centred where they were dropped (a
	 * point of this view; null for the middle of the canvas), through the window when there is
	 * one.
	 */
	public void addVisualMembers(ExtendedURL[] urls, VisualMember[] members, Point p, int dropAction, TaskDescription td) {
		List<VisualMember> all = new ArrayList<VisualMember>();
		try {
			// Members are made of the addresses first, so they come before the members dropped as
			// they are.
			for (ExtendedURL url : urls) {
				for (VisualMember m : VisualMember.createVisualMember(url, td))
					all.add(m);
			}
			for (VisualMember m : members)
				all.add(m);
			// With nothing to add this returns early; the finally block still finishes the task.
			if (all.isEmpty())
				return;
			VisualMember[] m = all.toArray(new VisualMember[all.size()]);
			Point2D loc = p == null ? null : transformToAbstract(p);
			ApplicationFrame<?> frame = getApplicationFrame();
			// The window adds them when there is one; otherwise they go straight on the canvas, at
			// its middle when no point was given.
			if (frame != null) {
				frame.add(m, loc, AddAction.AddType.DRAGGED, true, true, false, td);
			} else {
				VisualCanvas c = getCanvas();
				// With no canvas the centre is null, and addToCanvas adds nothing.
				addToCanvas(m, loc != null ? loc : c == null ? null : new Point2D.Double(c.getWidth() / 2.0, c.getHeight() / 2.0),
						AddAction.AddType.DRAGGED, td);
			}
		} catch (Exception e) {
			// Failures are logged rather than thrown, as this may run after the drop has
			// completed.
			ErrorManager.println(e);
		} finally {
			// The task is finished on every path, failures included.
			if (td != null)
				td.finish();
		}
	}
}
