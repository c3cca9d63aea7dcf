package com.t4l.visual.swing;

import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.SurveyableNode;
import com.t4l.tree.TreePosition;
import com.t4l.util.Strings;
import com.t4l.visual.action.SetNameAction;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A tree of the nodes of a document (the root itself hidden), selected together with the window's
 * selection. Rows are renamed in place, dragged to another place (and things dropped from outside)
 * through the subclass, deleted with the Delete key.
 */
public abstract class VisualTree extends JTree {
	private static final long serialVersionUID = 1L;

	protected final ApplicationFrame<?> frame;
	/** The rows being dragged, or null. */
	protected MutableTreeNode[] draggedNode;
	/** Where what is dragged would go, or null. */
	protected TreePosition indicatedPosition;
	/**
	 * While above zero, changes of the tree's selection are not passed to the window. It is a
	 * count so nested adjustments keep it set.
	 */
	private int adjusting;
	private Point pressPoint;

	/** Selects in the tree the nodes of the window's selection. */
	protected final Runnable updateSelectionModelRunnable = new Runnable() {
		public void run() {
			Object root = getModel().getRoot();
			if (!(root instanceof DocumentNode.TreeNodeView))
				return;
			DocumentNode rootNode = ((DocumentNode.TreeNodeView) root).getDocumentNode();
			List<TreePath> paths = new ArrayList<TreePath>();
			for (DocumentNode n : frame.getSelectionModelDelegate().getSelection()) {
				TreePath p = TreePosition.getTreeNodePath(n, rootNode);
				// The hidden root is never selected, and nodes not found under the root are left
				// out.
				if (p != null && n != rootNode)
					paths.add(p);
			}
			// This stops the tree's listener from sending the same selection back to the window.
			adjusting++;
			try {
				setSelectionPaths(paths.toArray(new TreePath[paths.size()]));
			} finally {
				adjusting--;
			}
		}
	};

	public VisualTree(ApplicationFrame<?> frame) {
		super(new NameModel());
		((NameModel) getModel()).tree = this;
		this.frame = frame;
		setRootVisible(false);
		setShowsRootHandles(true);
		setEditable(true);
		setCellRenderer(new Renderer());
		frame.getSelectionModelDelegate().addChangeListener(new SelectionListener() {
			public void selectionChanged(SelectionModel m, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
				MiscAWT.runInEventDispatchThread(false, updateSelectionModelRunnable);
			}
		});
		addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				if (adjusting > 0)
					return;
				// Rows that are not document nodes are dropped from the selection sent.
				frame.getSelectionModelDelegate().setSelection(DocumentNodeUtils.getDocumentNodeArrayForTreeNodeArray(getSelectedNodes()));
			}
		});
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// A drag can start only from a left press on a row already selected.
				pressPoint = null;
				if (ScrollablePreview.isPopupTrigger(e)) {
					showPopupMenu(e);
					return;
				}
				TreePath p = getPathForLocation(e.getX(), e.getY());
				if (SwingUtilities.isLeftMouseButton(e) && p != null && isPathSelected(p))
					pressPoint = e.getPoint();
			}

			public void mouseDragged(MouseEvent e) {
				// The pointer must move 5 pixels before a drag starts. Once dragging, every move
				// updates the indicator.
				if (pressPoint == null || (draggedNode == null && pressPoint.distance(e.getPoint()) < 5))
					return;
				if (draggedNode == null) {
					MutableTreeNode[] nodes = getSelectedNodes();
					// If the locks are refused, nothing is dragged and pressPoint stays set, so
					// the next move tries again.
					if (nodes.length == 0 || !acquireDragLocks(nodes))
						return;
					draggedNode = nodes;
				}
				dragIndicator(e.getPoint());
			}

			public void mouseReleased(MouseEvent e) {
				pressPoint = null;
				if (draggedNode == null)
					return;
				MutableTreeNode[] nodes = draggedNode;
				TreePosition p = indicatedPosition;
				// The drag is always ended and its locks released, even when the drop throws.
				try {
					if (p != null)
						drop(nodes, p);
				} finally {
					dragCancel();
				}
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, new DropTargetAdapter() {
			public void dragOver(DropTargetDragEvent e) {
				// For things from outside nothing is known of what they are, so any position is
				// accepted, and only as a copy.
				indicatedPosition = getPosition(e.getLocation(), null);
				repaint();
				if (indicatedPosition == null)
					e.rejectDrag();
				else
					e.acceptDrag(DnDConstants.ACTION_COPY);
			}

			public void dragExit(DropTargetEvent e) {
				indicatedPosition = null;
				repaint();
			}

			public void drop(DropTargetDropEvent e) {
				TreePosition p = getPosition(e.getLocation(), null);
				// The indicator is cleared before the subclass takes the drop.
				indicatedPosition = null;
				if (p == null) {
					e.rejectDrop();
					return;
				}
				e.acceptDrop(DnDConstants.ACTION_COPY);
				VisualTree.this.drop(e, p);
			}
		}, true);
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete nodes");
		// Backspace deletes too.
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "delete nodes");
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel drag");
		getActionMap().put("delete nodes", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				// While a name is being edited, the keys edit the text and delete nothing.
				if (!isEditing())
					deleteSelection();
			}
		});
		getActionMap().put("cancel drag", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				// Escape ends a drag first; only with no drag does it cancel editing.
				if (draggedNode != null)
					dragCancel();
				else if (isEditing())
					cancelEditing();
			}
		});
	}

	/** Renames through the tree: a row edited in place is renamed with an undoable action. */
	private static class NameModel extends DefaultTreeModel {
		private static final long serialVersionUID = 1L;
		VisualTree tree;

		NameModel() {
			super(null);
		}

		public void valueForPathChanged(TreePath path, Object newValue) {
			// A null value becomes an empty name. The event key is null, so each rename in place
			// is undone on its own.
			tree.setName((TreeNode) path.getLastPathComponent(), newValue == null ? "" : newValue.toString(), null);
		}
	}

	private MutableTreeNode[] getSelectedNodes() {
		TreePath[] paths = getSelectionPaths();
		List<MutableTreeNode> list = new ArrayList<MutableTreeNode>();
		if (paths != null) {
			for (TreePath p : paths) {
				if (p.getLastPathComponent() instanceof MutableTreeNode)
					list.add((MutableTreeNode) p.getLastPathComponent());
			}
		}
		return list.toArray(new MutableTreeNode[list.size()]);
	}

	/** Selects every row shown. */
	public void selectAll() {
		if (getRowCount() > 0)
			setSelectionInterval(0, getRowCount() - 1);
	}

	public Object getRoot() {
		return getModel().getRoot();
	}

	public DocumentEditor getDocumentEditor() {
		return frame.getDocumentEditor();
	}

	/** Renames a node, as one undoable action (those of one gesture, the same event key, undone as one). */
	public void setName(TreeNode obj, String newName, Object eventKey) {
		DocumentEditor editor = getDocumentEditor();
		DocumentNode[] nodes = DocumentNodeUtils.getDocumentNodeArrayForTreeNodeArray(new Object[] { obj });
		// Without an editor, or when the row is not a document node, nothing is renamed.
		if (editor == null || nodes.length == 0)
			return;
		ActionManager am = editor.getActionManager();
		try {
			am.perform(new SetNameAction(am.newActionContext(), nodes, newName));
		} catch (LockedException e) {
			// A locked node keeps its name; the error is only reported.
			ErrorManager.println(e);
		}
	}

	/**
	 * Shows the nodes changed (as by an action): the tree is read again from the document,
	 * keeping the rows open and selected.
	 */
	public void repaint(DocumentNode[] changed) {
		MiscAWT.runInEventDispatchThread(false, new Runnable() {
			public void run() {
				Object root = getModel().getRoot();
				if (root == null)
					return;
				TreePath rootPath = new TreePath(root);
				List<TreePath> open = new ArrayList<TreePath>();
				// The open rows are remembered before the reload, since the rebuilt tree would
				// show them closed.
				Enumeration<TreePath> e = getExpandedDescendants(rootPath);
				while (e != null && e.hasMoreElements())
					open.add(e.nextElement());
				// An edit in progress is ended before its row is rebuilt.
				if (isEditing())
					stopEditing();
				// the rows the reload unselects are not unselected in the document
				adjusting++;
				try {
					((DefaultTreeModel) getModel()).reload();
					for (TreePath p : open) {
						// Paths whose nodes were moved or removed are not reopened.
						if (isInTree(p))
							expandPath(p);
					}
				} finally {
					adjusting--;
				}
				// Once adjusting is back down, the selection is taken again from the window.
				updateSelectionModelRunnable.run();
				repaint();
			}
		});
	}

	/** Whether every node of the path is still the child of the node before it. */
	private static boolean isInTree(TreePath p) {
		// This starts at 1 because the first component, the root, has no parent in the path.
		for (int a = 1; a < p.getPathCount(); a++) {
			TreeNode parent = (TreeNode) p.getPathComponent(a - 1);
			if (parent.getIndex((TreeNode) p.getPathComponent(a)) < 0)
				return false;
		}
		return true;
	}

	/** The name a node is shown with, or null for its own (or a default). */
	public String getPreferredRenderedName(DocumentNode node) {
		return null;
	}

	/** The icon a node is shown with, or null for the tree's own. */
	public Icon getIcon(DocumentNode node) {
		return null;
	}

	// ---- dragging ----

	/** Whether a node of the tree takes the objects as children. */
	protected boolean canAcceptChildren(SurveyableNode parent, Object[] possibleChildren) {
		if (!(parent instanceof DocumentNode.TreeNodeView))
			return false;
		DocumentNode p = ((DocumentNode.TreeNodeView) parent).getDocumentNode();
		DocumentNode[] children = DocumentNodeUtils.getDocumentNodeArrayForTreeNodeArray(possibleChildren);
		// When none of the objects is a document node, nothing is accepted.
		return children.length > 0 && TreePosition.canAcceptChild(p, children, false);
	}

	/** Locks the rows to be dragged; false stops the drag. */
	protected boolean acquireDragLocks(MutableTreeNode[] nodes) {
		return true;
	}

	protected boolean releaseDragLocks(MutableTreeNode[] nodes) {
		return true;
	}

	/**
	 * Where things dropped at a point go: into a row that takes them (its middle), else before or
	 * after it; null if nowhere.
	 */
	private TreePosition getPosition(Point p, Object[] dragged) {
		TreePath path = getClosestPathForLocation(p.x, p.y);
		if (path == null || !(path.getLastPathComponent() instanceof DocumentNode.TreeNodeView))
			return null;
		DocumentNode.TreeNodeView view = (DocumentNode.TreeNodeView) path.getLastPathComponent();
		DocumentNode node = view.getDocumentNode();
		Rectangle r = getPathBounds(path);
		// f is the point's place down the row, 0 at its top and 1 at its bottom. For a 20-pixel
		// row, a point 4 pixels down gives f = 0.2. A row with no bounds counts as hit in the
		// middle.
		double f = r == null || r.height == 0 ? .5 : (p.y - r.y) / (double) r.height;
		boolean any = dragged == null;
		// The middle half of a row, 0.25 to 0.75, drops into it when it takes the children.
		if (f > .25 && f < .75 && (any || canAcceptChildren(view, dragged)))
			return TreePosition.forNewChild(node);
		TreeNode parent = view.getParent();
		// Nothing goes beside a node with no document parent, or beside a row whose parent does
		// not take the things dragged.
		if (node.getParent() == null || !(parent instanceof SurveyableNode) || (!any && !canAcceptChildren((SurveyableNode) parent, dragged)))
			return null;
		// The upper half of a row places before it and the lower half after it. An f of exactly
		// 0.5 counts as the upper half.
		return f <= .5 ? TreePosition.forNode(node) : TreePosition.forSibling(node);
	}

	/** Shows where the rows dragged to a point (of the tree) would go. */
	public void dragIndicator(Point p) {
		// A position is shown only while rows are being dragged.
		indicatedPosition = draggedNode == null ? null : getPosition(p, draggedNode);
		repaint();
	}

	/** Ends a drag of rows without moving them. */
	public void dragCancel() {
		// The fields are cleared before the locks are released, so the drag is over even if
		// releasing fails.
		MutableTreeNode[] nodes = draggedNode;
		draggedNode = null;
		pressPoint = null;
		indicatedPosition = null;
		if (nodes != null)
			releaseDragLocks(nodes);
		repaint();
	}

	/** Moves the rows dragged to a place. */
	public abstract void drop(TreeNode[] draggedNodes, TreePosition droppedPosition);

	/** Takes what was dropped from outside the tree at a place. */
	public abstract void drop(DropTargetDropEvent e, TreePosition droppedPosition);

	/** Deletes the selected nodes (the Delete key). */
	public abstract boolean deleteSelection();

	/** Shows the contextual menu of the rows. */
	public abstract void showPopupMenu(MouseEvent e);

	public void paint(Graphics g) {
		super.paint(g);
		TreePosition p = indicatedPosition;
		if (p == null)
			return;
		DocumentNode root = ((DocumentNode.TreeNodeView) getRoot()).getDocumentNode();
		// With a sibling, a bar is drawn along the bottom of its row. Without one, the bar goes
		// along the top of the parent's first child. With no child at all, a box is drawn around
		// the parent's row.
		DocumentNode anchor = p.sibling != null ? p.sibling : p.parent.getChildCount() > 0 ? p.parent.getChildAt(0) : null;
		TreePath path = anchor == null ? null : TreePosition.getTreeNodePath(anchor, root);
		Rectangle r = path == null ? null : getPathBounds(path);
		g.setColor(Color.black);
		if (r != null) {
			g.fillRect(r.x, p.sibling != null ? r.y + r.height - 1 : r.y - 1, getWidth() - r.x, 2);
		} else {
			path = TreePosition.getTreeNodePath(p.parent, root);
			r = path == null ? null : getPathBounds(path);
			if (r != null)
				g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
		}
	}

	/** Shows each node with its preferred name (else its own, else a default) and its icon. */
	private class Renderer extends DefaultTreeCellRenderer {
		private static final long serialVersionUID = 1L;

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			if (value instanceof DocumentNode.TreeNodeView) {
				DocumentNode n = ((DocumentNode.TreeNodeView) value).getDocumentNode();
				String name = getPreferredRenderedName(n);
				if (name == null)
					name = n.getName();
				// A node with no name, or an empty one, shows as untitled.
				setText(name == null || name.length() == 0 ? Strings.Get("VisualTree.Untitled") : name);
				Icon icon = VisualTree.this.getIcon(n);
				// With no icon of its own, the node keeps the icon the default renderer chose.
				if (icon != null)
					setIcon(icon);
			}
			return this;
		}
	}
}
