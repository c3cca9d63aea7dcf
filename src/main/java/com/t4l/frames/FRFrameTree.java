/*
 * Shows the frames document's node tree, choosing an icon per node type and counting expandable
 * and collapsible rows so the owning window can refresh its controls. Drops from outside the tree
 * are decoded from the Transferable and added through an AddAction. Drops from inside the tree are
 * trimmed to their top-most nodes, then moved either by a ReorderAction or by an animation plan.
 * While a drag is under way, dragIndicator previews the reorder plan on the storyboard and
 * timeline, and locks on the dragged nodes are held under one transaction id until released.
 * Context-menu items are built on first use and mirror the window's own menu items and actions.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.SelectionModel;
import com.t4l.error.ErrorManager;
import com.t4l.frames.editor.FramesGroupingEditor;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.MimicMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.SurveyableNode;
import com.t4l.tree.TreePosition;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ReorderAction;
import com.t4l.visual.animation.AnimationRules;
import com.t4l.visual.animation.Plan;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualTree;

import java.awt.Color;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.TransferHandler;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Extends the VisualTree to add frame-specific item icons and grouping features.
 */
public class FRFrameTree extends VisualTree implements Localizable {
	private static final long serialVersionUID = 1L;

	/**
	 * The icon drawn for text objects in the frame tree
	 */
	public static final Icon DEFAULT_TEXT_ICON = Tech4Learning
			.getIcon("frames/resources/fl_textobject.png");
	/**
	 * The icon drawn for shape objects in the frame tree
	 */
	public static final Icon DEFAULT_SHAPE_ICON = Tech4Learning
			.getIcon("frames/resources/fl_shapeobject.png");
	/**
	 * The icon drawn for image objects in the frame tree
	 */
	public static final Icon DEFAULT_IMAGE_ICON = Tech4Learning
			.getIcon("frames/resources/fl_imageobject.png");
	/**
	 * The icon drawn for visual canvases in the frame tree (containing at least one visual member)
	 */
	public static final Icon DEFAULT_CANVAS_ICON = Tech4Learning
			.getIcon("frames/resources/fl_frame.png");
	/**
	 * The icon dawn for empty visual canvases (visual canvases containing zero visual members)
	 */
	public static final Icon DEFAULT_EMPTY_CANVAS_ICON = Tech4Learning
			.getIcon("frames/resources/fl_blankframe.png");
	/**
	 * The icon dawn for transition canvases and transition groups
	 */
	public static final Icon DEFAULT_TRANSITION_GROUP_ICON = Tech4Learning
			.getIcon("frames/resources/fl_transitiongroup.png");
	/**
	 * The icon dawn for scene objects in the frame tree
	 */
	public static final Icon DEFAULT_SCENE_ICON = Tech4Learning
			.getIcon("frames/resources/fl_scene.png");

	/**
	 * used for the collapsing and expanding of all nodes in the tree window
	 */
	int collapsible = 0;
	/**
	 * Number of visible collapsed rows whose node has at least one child; collapsible counts
	 * visible expanded rows. Both change only in updateCollapsibleCounts.
	 */
	int expandable = 0;

	/**
	 * Adjusts the number of expandable and collapsible nodes in the frames tree so that the frames
	 * window can correctly update the enabled status of the collapse / expand buttons.
	 */
	public void updateCollapsibleCounts() {
		// Keeps the previous counts so frWindow.updateControls runs only when one of them actually
		// changes.
		int oldCollapsible = collapsible;
		int oldExpandable = expandable;
		collapsible = 0;
		expandable = 0;
		// Only visible rows are walked, so nodes under a collapsed parent count for nothing, and
		// collapsed leaves are skipped. Example: an expanded root with two collapsed children, one
		// of which has children, gives collapsible 1 and expandable 1.
		for (int i = 0; i < getRowCount(); i++) {
			if (isExpanded(i))
				collapsible++;
			else if (isCollapsed(i)) {
				TreePath path = getPathForRow(i);
				if (path != null) {
					TreeNode node = (TreeNode) path.getLastPathComponent();
					if (node != null) {
						if (node.getChildCount() > 0)
							expandable++;
					}
				}
			}
		}
		if ((oldCollapsible != collapsible) || (oldExpandable != expandable)) {
			frWindow.updateControls();
		}
	}

	/**
	 * Returns the number of collapsible nodes
	 * 
	 * @return the number of collapsible nodes
	 */
	public int getCollapsibleNodeCount() {
		return collapsible;
	}

	/**
	 * Returns the number of expandable nodes
	 * 
	 * @return the number of expandable nodes
	 */
	public int getExpandableNodeCount() {
		return expandable;
	}

	/**
	 * Constructor
	 * 
	 * @param frWindow
	 *            the assocated instance of the frames window
	 */
	public FRFrameTree(FRWindow frWindow) {
		super(frWindow);
		setBackground(Color.white);
		this.frWindow = frWindow;
		// Maps the standard Swing cut, copy and paste action names to ClipboardAction wrappers, so
		// those key bindings reach the window's own clipboard actions.
		getActionMap().put(TransferHandler.getCutAction().getValue("Name"),
				new ClipboardAction(frWindow.actions.cut));
		getActionMap().put(TransferHandler.getCopyAction().getValue("Name"),
				new ClipboardAction(frWindow.actions.copy));
		getActionMap().put(TransferHandler.getPasteAction().getValue("Name"),
				new ClipboardAction(frWindow.actions.paste));
		// Keeps the collapse and expand counts current after every expansion or collapse.
		this.addTreeExpansionListener(treeExpansionListener);
		setBackground(Color.white);
		// Selecting a node will not expand its ancestors on its own.
		super.setExpandsSelectedPaths(false);
		// Used only by the popup menu to decide whether group and ungroup are enabled.
		groupEditor = new FramesGroupingEditor(frWindow);
	}

	/**
	 * Returns whether the given node in the tree can accept the first of the given children.
	 * Groups never accept children; other cases fall back to the superclass.
	 * 
	 * @param parent
	 *            the parent in the frame tree to check
	 * @param possibleChildren
	 *            the set of children to check to see if they can be moved beneath the parent
	 * @return true if the parent can accept the first of the possible children
	 */
	@Override
	protected boolean canAcceptChildren(SurveyableNode parent, Object[] possibleChildren) {
		// Frame-specific checks apply only to document-node views; any other parent goes straight
		// to the superclass.
		if (parent instanceof DocumentNode.TreeNodeView) {
			DocumentNode node = ((DocumentNode.TreeNodeView) parent).getDocumentNode();

			if (node instanceof VisualGroup)
				return false;
			// Only the first candidate child is tested; the rest of the array is ignored. If the
			// first one is not a DocumentNode, the superclass decides.
			if ((possibleChildren != null) && (possibleChildren.length > 0)
					&& (possibleChildren[0] instanceof DocumentNode)) {
				DocumentNode tn[] = { (DocumentNode) possibleChildren[0] };
				return TreePosition.canAcceptChild(node, tn, false);
			}
		}
		return super.canAcceptChildren(parent, possibleChildren);
	}

	/**
	 * getRowCount is read again on each pass, because collapsing row i removes its descendants'
	 * rows, so row i+1 becomes the next visible row.
	 */
	public void collapseNodes() {
		for (int i = 0; i < getRowCount(); i++) {
			if (isExpanded(i))
				collapseRow(i);
		}
	}

	/**
	 * Expanding row i adds its children as new rows after it, so the same loop later reaches and
	 * expands them too, opening every level. Calling expandRow on a leaf has no effect.
	 */
	public void expandNodes() {
		for (int i = 0; i < getRowCount(); i++) {
			if (!isExpanded(i))
				expandRow(i);
		}
	}

	/**
	 * Forwards a clipboard key command to the window's action listener, with the wrapped action as
	 * the event source and its Name value as the command string. It does nothing while no document
	 * editor is set.
	 */
	class ClipboardAction extends AbstractAction {
		AbstractAction action;

		public ClipboardAction(AbstractAction action) {
			this.action = action;
		}

		public void actionPerformed(ActionEvent e) {
			// A null Name is passed on as a null command string.
			Object name = action.getValue("Name");
			if (name != null)
				name = name.toString();
			if (getDocumentEditor() != null)
				frWindow.actionListener.actionPerformed(new ActionEvent((Object) action, 0,
						(String) name));
		}
	}

	/**
	 * Owning window; it supplies the actions, the selection model, the storyboard, the timeline
	 * and the document root.
	 */
	FRWindow frWindow;

	@Override
	public String getPreferredRenderedName(DocumentNode obj) {
		// Returns the localized empty-text placeholder only for a text box or text bubble that has
		// no "name" value and is set to clear its text when editing begins. It returns null in
		// every other case.
		if (VisualMemberUtils.isTextOrTextBubble(obj)) {
			VisualTextBox t = VisualMemberUtils.getTextBox((VisualMember) obj);
			if (t != null) {
				if (t.getValue("name") == null) {
					if (t.isDeleteTextWhenEditingBegins())
						return Strings.Get("FrameListEmptyTextBoxName");
				}
			}
		}
		return null;
	}

	public Object[] getDraggingObjects() {
		// Returns an empty array rather than null when nothing is being dragged.
		if (draggedNode == null)
			return new Object[0];
		return draggedNode;
	}

	public Icon getIcon(TreeNode t) {
		if (t instanceof DocumentNode.TreeNodeView)
			return getIcon(((DocumentNode.TreeNodeView) t).getDocumentNode());
		// Only document-node views have frame icons.
		throw new IllegalArgumentException("Frames cannot get icon for generic TreeNode");
	}

	public Icon getIcon(DocumentNode n) {
		// A scroll pane is shown with the icon of its first child.
		if (n instanceof VisualScrollPane) {
			n = ((VisualScrollPane) n).getChildAt(0);
		}
		// Order of tests matters. Text comes first. A group that is not clip art gets the shape
		// icon, while clip-art groups, images and bubbles get the image icon. TransitionCanvas is
		// tested before VisualCanvas.
		boolean isClipArt = VisualGroup.isClipArt(n);
		if (n instanceof VisualTextBox) {
			return DEFAULT_TEXT_ICON;
		} else if ((n instanceof VisualShape) || ((n instanceof VisualGroup) && !isClipArt)) {
			return DEFAULT_SHAPE_ICON;
		} else if ((n instanceof VisualImage) || (n instanceof VisualGroup)
				|| (n instanceof VisualBubble)) {
			return DEFAULT_IMAGE_ICON;
		} else if (n instanceof TransitionCanvas) {
			return DEFAULT_TRANSITION_GROUP_ICON;
		} else if (n instanceof VisualCanvas) {
			VisualCanvas vc = (VisualCanvas) n;
			// A canvas with no children gets the blank-frame icon instead.
			if (vc.getChildCount() > 0)
				return DEFAULT_CANVAS_ICON;
			return DEFAULT_EMPTY_CANVAS_ICON;
		} else if (n instanceof VisualCanvasGroup) {
			VisualCanvasGroup vcg = (VisualCanvasGroup) n;
			Object obj = vcg.getValue("transition");
			if (obj != null) {
				// The "transition" value is compared by its string form, so any value that prints
				// as "true" marks a transition group.
				if (obj.toString().equals("true"))
					return DEFAULT_TRANSITION_GROUP_ICON;
			}
			return DEFAULT_SCENE_ICON;
		}
		// Node types not listed above get no icon.
		return null;
	}

	Runnable validationRunnable = new Runnable() {
		// One shared empty group is created per tree and shown as the root whenever the window has
		// no animation.
		VisualCanvasGroup emptyGroup = new VisualCanvasGroup(true);

		public void run() {
			VisualTreeAnimation anim = frWindow.getDocumentNodeRoot();
			DefaultTreeModel treeModel = (DefaultTreeModel) getModel();
			TreeNode correctRoot;
			if (anim == null)
				correctRoot = emptyGroup.getTreeNodeView();
			else
				correctRoot = anim.getVisualCanvasGroup().getTreeNodeView();
			// The root is replaced and reloaded only when it differs, so repeated validation does
			// not reload the tree.
			if (treeModel.getRoot() != correctRoot) {
				treeModel.setRoot(correctRoot);
				setModel(treeModel);
				treeModel.reload();
			}
		}
	};

	public void validateRoot() {
		// The root check runs on the event dispatch thread.
		MiscAWT.runInEventDispatchThread(true, validationRunnable);
	}

	public void reloadAnimation() {
		// Fixes the root first, then reports a structure change from the animation node's view and
		// reloads the model.
		Runnable runnable = new Runnable() {
			public void run() {
				validateRoot();
				DefaultTreeModel treeModel = (DefaultTreeModel) getModel();
				VisualTreeAnimation rootNode = frWindow.getDocumentNodeRoot();
				treeModel.nodeStructureChanged((rootNode).getTreeNodeView());
				setModel(treeModel);
				treeModel.reload();
				// Queued with invokeLater, so the selection update runs after this reload has
				// finished.
				MiscAWT.invokeLater(updateSelectionModelRunnable);
			}
		};

		MiscAWT.runInEventDispatchThread(true, runnable);
	}

	/**
	 * Nodes that may be dropped into the frame tree. We support all possible types.
	 */
	private static final String[] types = new String[] { "all" };

	/**
	 * Popup items stay null until the first showPopupMenu call builds them; updateLocale checks
	 * renameItem for that reason.
	 */
	JMenuItem cutItem;
	JMenuItem copyItem;
	JMenuItem pasteItem;
	JMenuItem pasteMultipleItem;
	JMenuItem deleteItem;
	JMenuItem duplicateItem;
	JMenuItem selectAllItem;
	JMenuItem groupItem;
	JMenuItem ungroupItem;
	JMenuItem collapseItem;
	JMenuItem expandItem;
	LocalizedMenuItem renameItem;
	FramesGroupingEditor groupEditor;

	/**
	 * Drop handling in the frames tree window
	 * 
	 * @param e
	 *            the original drop target event
	 * @param droppedPosition
	 *            the user-requested position in the frame tree where the drop occurred
	 */
	public void drop(DropTargetDropEvent e, TreePosition droppedPosition) {
		Transferable t = e.getTransferable();
		try {
			// When the decoded value is a list, only its first element is used. A non-node element
			// is passed to createVisualMember; if that call fails, the element is kept unchanged
			// and reaches the unsupported-type branch.
			Object obj = ClipboardManager.decodeTransferable(t, types);
			if (obj instanceof List) {
				obj = ((List<?>) obj).get(0);
				if (!(obj instanceof DocumentNode)) {
					try {
						// attempt to convert to a DocumentNode
						VisualMember m[] = VisualMember.createVisualMember(obj, null);
						if (m != null)
							obj = m[0];
					} catch (Exception e1) {
					}
				}
			}
			if (obj instanceof DocumentNode) {
				DocumentNode n = (DocumentNode) obj;
				// A rejection by the drop parent throws a RuntimeException. The catch below logs
				// it and reports the drop as incomplete.
				if (!TreePosition.canAcceptChild(droppedPosition.parent, n, false)) {
					System.err.println("The parent node of type "
							+ droppedPosition.parent.getClass().getName()
							+ " rejected the file of type " + n.getClass().getName());
					throw new RuntimeException(Strings.Get("DragNotCompletedError"));
				}
				try {
					// The dragged node is inserted at the dropped position through the window's
					// action manager, marked as a DRAGGED add.
					AddAction addAction = new AddAction(frWindow.getDocumentEditor()
							.getActionManager().newActionContext(), droppedPosition,
							new DocumentNode[] { n }, false, AddAction.AddType.DRAGGED);
					frWindow.getActionManager().perform(addAction);
				} catch (Exception ex) {
					ErrorManager.println(ex);
					throw new RuntimeException(Strings.Get("DragNotCompletedError"));
				}
			} else {
				throw new RuntimeException("Unsupported object type: " + obj.getClass().getName());
			}
			e.dropComplete(true);
		} catch (RuntimeException e2) {
			ErrorManager.println(e2);
			e.dropComplete(false);
		}
		repaint();
	}

	/**
	 * Removes every descendant of n from v, recursively, so only top-most dragged nodes remain.
	 * Example: dragging a frame together with a text box inside it moves just the frame.
	 */
	private void collapse(Vector v, DocumentNode n) {
		for (int i = 0; i < n.getChildCount(); i++) {
			v.remove(n.getChildAt(i));
			collapse(v, n.getChildAt(i));
		}
	}

	public boolean deleteSelection() {
		// Always reports success, whatever the window's delete does.
		frWindow.delete(true, true);
		return true;
	}

	public void drop(TreeNode[] draggedNodes, TreePosition droppedPosition) {
		// Converts the dragged tree-node views to their document nodes and uses the DocumentNode
		// drop below.
		drop(DocumentNodeUtils.getDocumentNodeArrayForTreeNodeArray(draggedNodes), droppedPosition);
	}

	public void dragCancel() {
		super.dragCancel();
		// Clears the plan previews left on the storyboard and timeline after the superclass
		// cancels the drag.
		frWindow.storyboard.getUI().removePlan();
		frWindow.timeline.getUI().removePlan();
	}

	public void dragIndicator(Point p) {
		super.dragIndicator(p);
		DocumentNode[] draggedNodes = DocumentNodeUtils
				.getDocumentNodeArrayForTreeNodeArray(draggedNode);
		Plan plan = null;
		try {
			// The reorder plan is rebuilt for indicatedPosition each time the indicator moves. If
			// building it fails, the error is logged once and a null plan is still handed to both
			// views.
			plan = AnimationRules.get().createReorderPlan(draggedNodes, indicatedPosition);
		} catch (Exception e) {
			ErrorManager.printOnce(e);
		}
		try {
			frWindow.storyboard.getUI().setPlan(plan);
			frWindow.timeline.getUI().setPlan(plan);
		} catch (CollaborationException e) {
			// A collaboration conflict while showing the preview cancels the whole drag.
			dragCancel();
		}
	}

	public void drop(DocumentNode[] draggedNodes, TreePosition droppedPosition) {
		try {
			for (int i = 0; i < draggedNodes.length; i++) {
				// Dropping a node onto itself or into its own subtree does nothing; the finally
				// block still cancels the drag.
				if ((draggedNodes[i] == droppedPosition.parent)
						|| (draggedNodes[i].isAncestorOf(droppedPosition.parent))) {
					System.out.println("reordering below one of the nodes");
					return;
				}
			}
			// Copies the nodes and then removes any descendant of another dragged node, so nothing
			// is moved twice.
			Vector<DocumentNode> v = new Vector<DocumentNode>();
			for (int i = 0; i < draggedNodes.length; i++)
				v.add(draggedNodes[i]);
			for (int i = 0; i < draggedNodes.length; i++)
				collapse(v, draggedNodes[i]);
			draggedNodes = new DocumentNode[v.size()];
			draggedNodes = v.toArray(draggedNodes);
			// If the drop sibling is one of the dragged nodes, the position is relative to
			// something being moved, so nothing changes.
			boolean draggedNodesContainsDropPosition = false;
			for (DocumentNode node : draggedNodes) {
				if (node.equals(droppedPosition.sibling)) {
					draggedNodesContainsDropPosition = true;
					break;
				}
			}
			if (!draggedNodesContainsDropPosition) {
				// A non-empty set made only of visual members is moved with a ReorderAction. Any
				// other set, including frames, scenes or an empty set, is moved by executing an
				// animation reorder plan on the document editor.
				if (containsOnlyMembers(draggedNodes)) {
					ReorderAction action = new ReorderAction(frWindow.getActionManager()
							.newActionContext(), draggedNodes, droppedPosition);
					frWindow.getActionManager().perform(action);
				} else {
					Plan plan = AnimationRules.get().createReorderPlan(draggedNodes,
							droppedPosition);
					plan.execute(frWindow.getDocumentEditor(), null);
				}
				repaint();
			}
		} catch (LockedException e) {
			e.printStackTrace();
		} catch (AnimationRules.PlanException e) {
			// A plan failure is wrapped in a one-element list so the window can report it through
			// AnimationRules.
			List<AnimationRules.PlanException> planExceptions = new Vector<AnimationRules.PlanException>();
			planExceptions.add(e);
			AnimationRules.get().relayExceptions(frWindow, planExceptions);
		} finally {
			// Runs on every exit, including the early return, so the storyboard and timeline
			// previews are always cleared.
			dragCancel();
		}
	}

	private static boolean containsOnlyMembers(DocumentNode[] n) {
		for (DocumentNode t : n) {
			if (!(t instanceof VisualMember))
				return false;
		}
		// True only when the array is non-empty and every element is a VisualMember.
		return (n.length > 0);
	}

	public void showPopupMenu(MouseEvent e) {
		// Default popup: it may change the selection and includes the collapse and expand items.
		showPopupMenu(e, true, true);
	}

	JPopupMenu menu = new JPopupMenu();

	public void showPopupMenu(MouseEvent e, boolean changeSelection, boolean showNodeControls) {
		// Items are created once, keyed on cutItem. Mimic items copy the state of the window's
		// menu items, while group, ungroup and rename are built from the actions with their icons
		// removed.
		if (cutItem == null) {
			cutItem = new MimicMenuItem(frWindow.cutItem, false);
			copyItem = new MimicMenuItem(frWindow.copyItem, false);
			pasteItem = new MimicMenuItem(frWindow.pasteItem, false);
			deleteItem = new MimicMenuItem(frWindow.deleteItem, false);
			duplicateItem = new MimicMenuItem(frWindow.duplicateItem, false);
			selectAllItem = new MimicMenuItem(frWindow.selectAllItem, false);
			groupItem = frWindow.actions.makeMenuItem(frWindow.actions.group, false);
			groupItem.setIcon(null);
			ungroupItem = frWindow.actions.makeMenuItem(frWindow.actions.ungroup, false);
			ungroupItem.setIcon(null);
			renameItem = frWindow.actions.makeMenuItem(frWindow.actions.rename, false);
			renameItem.setIcon(null);
			collapseItem = new MimicMenuItem(frWindow.collapseItem, false);
			expandItem = new MimicMenuItem(frWindow.expandItem, false);
		}
		// The menu is rebuilt on each call, so showNodeControls can differ between calls.
		menu.removeAll();
		menu.add(cutItem);
		menu.add(copyItem);
		menu.add(pasteItem);
		menu.add(deleteItem);
		menu.add(duplicateItem);
		menu.add(selectAllItem);
		menu.addSeparator();
		menu.add(groupItem);
		menu.add(ungroupItem);
		menu.addSeparator();
		menu.add(renameItem);
		if (showNodeControls) {
			menu.addSeparator();
			menu.add(collapseItem);
			menu.add(expandItem);
		}
		if (changeSelection) {
			// Right-clicking a node outside the selection makes it the only selected node;
			// right-clicking inside the selection keeps a multi-selection. If no path is found, no
			// menu is shown.
			TreePath p = getClosestPathForLocation(e.getX(), e.getY());
			if (p == null)
				return;
			DocumentNode clickedObj = ((DocumentNode.TreeNodeView) p.getLastPathComponent())
					.getDocumentNode();
			SelectionModel selectionModel = frWindow.getSelectionModel(); 
			if (!selectionModel.contains(clickedObj)) {
				selectionModel.setSingleSelection(clickedObj);
				frWindow.updateControls();
			}
		}
		DocumentNode selection[] = frWindow.getSelectionModel().getSelection();
		groupItem.setEnabled(groupEditor.canGroup(selection));
		ungroupItem.setEnabled(groupEditor.canUngroup(selection));
		// Rename is offered only when exactly one node is selected.
		renameItem.setEnabled(frWindow.getSelectionModel().getSelectionSize() == 1);
		// Each mimic item refreshes its state from its source item just before the menu appears.
		for (int i = 0; i < menu.getComponentCount(); i++) {
			if (menu.getComponent(i) instanceof MimicMenuItem) {
				((MimicMenuItem) menu.getComponent(i)).update();
			}
		}

		menu.show((JComponent) e.getSource(), e.getX(), e.getY());
	}

	public void updateLocale(Locale l) {
		// Only the rename item is localized here; before the first popup it is still null.
		if (renameItem != null)
			renameItem.updateLocale(l);
	}

	public void setName(TreeNode obj, String newName, Object eventKey) {
		super.setName(obj, newName, eventKey);
		// Refreshes the window's controls after each rename.
		frWindow.updateControls();
	}

	TreeExpansionListener treeExpansionListener = new TreeExpansionListener() {
		public void treeCollapsed(TreeExpansionEvent e) {
			updateCollapsibleCounts();
		}

		public void treeExpanded(TreeExpansionEvent e) {
			updateCollapsibleCounts();
		}
	};

	public void repaint() {
		super.repaint();
	}
	

	/**
	 * -1 means this tree holds no drag locks; any other value is the id of the transaction that
	 * owns dragLocks.
	 */
	private long dragTransactionID = -1;
	private Collection<? extends Lock> dragLocks;

	@Override
	// Acquire locks on the dragged node(s) for the duration of the drag.
	protected boolean acquireDragLocks(MutableTreeNode[] v) {
		// Locks already held for the current drag are reused instead of being acquired again.
		if (dragTransactionID != -1) {
			return true;
		}
		DocumentNode[] nodes = DocumentNodeUtils.getDocumentNodeArrayForTreeNodeArray(v);
		// Each drag gets a fresh transaction id. The id and locks are stored only when acquisition
		// succeeds, so a refused lock leaves no state behind and returns false.
		long transactionID = Action.ActionIDGenerator.nextLong();
		Collection<? extends DocumentNodeLock.LockProperties> locks = DocumentNodeLock
				.lockProperties(nodes);
		if (getDocumentEditor().getActionManager().acquireLocks(transactionID, locks)) {
			dragTransactionID = transactionID;
			dragLocks = locks;
			return true;
		}
		return false;
	}

	@Override
	protected boolean releaseDragLocks(MutableTreeNode[] draggedNodes) {
		if (dragTransactionID != -1) {
			// Locks are released with the same id and collection used to take them. State is reset
			// whatever the result, so the next drag starts clean.
			boolean released = getDocumentEditor().getActionManager().releaseLocks(
					dragTransactionID, dragLocks);
			dragTransactionID = -1;
			dragLocks = null;
			return released;
		}
		// With no locks held, there is nothing to release, and it reports success.
		return true;
	}
}
