/*
 * Adds merge and split commands for table cells to the object menu and the context menu. A
 * selection listener recomputes shared flags on every selection change: whether exactly one
 * unlocked table is selected, and whether the selected cells fill a rectangle that can be merged
 * or split. Both menu builders read those flags to decide which items to show. Choosing an item
 * builds an undoable action through the document editor's action manager, which snapshots the
 * table before and after the change so that undo and redo restore those snapshots.
 */
package com.t4l.wb.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.io.SerializableFile;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 *	Editor for merging and splitting table cells
 */

public class WBTableMergeEditor extends Editor {
	/**
	 * The popup gets its own items because a Swing component can sit in only one container at a
	 * time. The texts stay empty until updateEditorLocale fills them.
	 */
	JMenuItem mergeItem=new JMenuItem(""),
		splitHorizontalItem=new JMenuItem(""),
		splitVerticalItem=new JMenuItem(""),
		mergeContextualItem=new JMenuItem(""),
		splitHorizontalContextualItem=new JMenuItem(""),
		splitVerticalContextualItem=new JMenuItem("");
	
	/**
	 * Each menu item and its contextual twin run the same operation.
	 */
	ActionListener menuListener=new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src=e.getSource();
			getSelectedTable();
			if (src==mergeItem || src==mergeContextualItem) merge();
			else if (src==splitHorizontalItem || src==splitHorizontalContextualItem) splitHorizontal();
			else if (src==splitVerticalItem || src==splitVerticalContextualItem) splitVertical();
		}
	};
	
	/**
	 * A LockedException thrown while building or performing the action is caught and dropped, so
	 * the command then does nothing.
	 */
	public void merge() {
		try {
			DocumentEditor docEditor=getDocumentEditor();
			MergeCellsAction action=new MergeCellsAction(docEditor.getActionManager().newActionContext(),getSelectedTable());
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) { }
	}
	public void splitHorizontal() {
		try {
			DocumentEditor docEditor=getDocumentEditor();
			// Passing true requests a horizontal split; splitVertical passes false.
			SplitCellsAction action=new SplitCellsAction(docEditor.getActionManager().newActionContext(),getSelectedTable(),true);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) { }
	}
	public void splitVertical() {
		try {
			DocumentEditor docEditor=getDocumentEditor();
			SplitCellsAction action=new SplitCellsAction(docEditor.getActionManager().newActionContext(),getSelectedTable(),false);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) { }
	}

	/**
	 * Walks up from the leading selection to its nearest enclosing table. If there is none, it
	 * falls back to the first table found in the whole selection, and returns null if there is
	 * none there either.
	 */
	public VisualTable getSelectedTable() {
		DocumentNode obj=getSelectionModel().getLeadingSelection();
		while (obj!=null) {
			if (obj instanceof VisualTable) return (VisualTable)obj;
			obj=obj.getParent();
		} 
		Object[] selection=getSelectionModel().getSelection();
		for (int i=0;i<selection.length;i++) if (selection[i] instanceof VisualTable) return (VisualTable)selection[i];
		return null; 
	}
	
	boolean oneTableIsSelected=false;
	
	/**
	 * These flags are reset on each selection change and are set only while oneTableIsSelected
	 * holds.
	 */
	boolean canMerge=false;
	boolean canSplitVertical=false;
	boolean canSplitHorizontal=false;
	int rowCount,columnCount;
	
	public WBTableMergeEditor(ApplicationFrame frame) {
		super(frame);
		getSelectionModel().addChangeListener(new SelectionListener() {
			public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
				DocumentNode[] obj=getSelectionModel().getSelection();
				VisualTable table=null;
				
				oneTableIsSelected=false;
				canMerge=false;
				canSplitVertical=false;
				canSplitHorizontal=false;
				
				// Finds the single unlocked table in the selection. A second unlocked table clears
				// the choice and ends the loop by pushing i past the end.
				for (int i=0;i<obj.length;i++) {
					if (obj[i] instanceof VisualTable && !((VisualTable)obj[i]).isLocked()) {
						if (table==null) {
							table=(VisualTable)obj[i];
							oneTableIsSelected=true;
							rowCount=((VisualTable)obj[i]).getRows();
							columnCount=((VisualTable)obj[i]).getCols();
						} else {
							table=null;
							oneTableIsSelected=false;
							i=obj.length;
						}
					}
				}
				// If the selection's locks are not available, table becomes null and no command is
				// offered.
				boolean locksAvailable=areLocksAvailable(obj);
				if (!locksAvailable) table=null;
				if (table!=null) {
					// A merged cell occupies several grid positions and holds the same object in
					// each, which is what the checks below rely on.
					VisualMember[][] cells=table.getChildLocations();
					// bounding rectangle of the selected cells
					int minY=-1,maxY=-1,minX=-1,maxX=-1;
					for (int i=0;i<obj.length;i++) {
						DocumentNode node=obj[i];
						// Nodes outside the table are nulled in the array so they cannot match any
						// grid position later.
						if (!node.isDescendantOf(table)) obj[i]=null;
						else for (int y=0;y<cells.length;y++) for (int x=0;x<cells[y].length;x++) {
							if (cells[y][x]==node) {
								if (minY==-1) {
									minY=y;maxY=y;minX=x;maxX=x;
								}
								if (y<minY) minY=y;
								if (y>maxY) maxY=y;
								if (x<minX) minX=x;
								if (x>maxX) maxX=x;
							}								
						}
					}
					// every cell inside the rectangle must be selected
					boolean failed=false;
					// Every grid position inside the bounding rectangle must hold a selected node.
					// The first gap pushes x and y past their maxima to leave both loops. If no
					// selected node was found in the grid at all, minY stays -1 and the check
					// fails.
					if (minY>-1) for (int y=minY;y<=maxY;y++) for (int x=minX;x<=maxX;x++) {
						boolean hit=false;
						for (int i=0;i<obj.length;i++) if (cells[y][x]==obj[i]) hit=true;
						if (!hit) {
							x=maxX+1;
							y=maxY+1;
							failed=true;
						}
					} else failed=true;
					
					boolean rectIsSelected=!failed;
					if (rectIsSelected) {
						VisualMember cell=null;
						
						canMerge=false;
						
						// Merging needs at least two distinct cells in the rectangle. For example,
						// in a 2x2 block of four separate cells the second position differs from
						// the first, so canMerge becomes true.
						for (int y=minY;y<=maxY;y++) for (int x=minX;x<=maxX;x++) {
							if (cell==null) cell=cells[y][x];
							else if (cell!=cells[y][x]) {
								canMerge=true;
								cell=null;
							}
						}
						// Here the whole rectangle is one cell. A cell spanning rows 0-1 of column
						// 0 gives minY=0, maxY=1 and minX=maxX=0, so it can split vertically but
						// not horizontally.
						if (!canMerge && cell!=null) {
							canSplitHorizontal=minX!=maxX;
							canSplitVertical=minY!=maxY;
						}						
					}					
				}
			}
		});
		mergeItem.addActionListener(menuListener);
		splitHorizontalItem.addActionListener(menuListener);
		splitVerticalItem.addActionListener(menuListener);
		mergeContextualItem.addActionListener(menuListener);
		splitHorizontalContextualItem.addActionListener(menuListener);
		splitVerticalContextualItem.addActionListener(menuListener);
	}
	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this,new Class[] { MergeCellsAction.class, SplitCellsAction.class });
	}
	public boolean acceptsSelection() {
		return this.acceptsAllInSelection(false);
	}
	/**
	 * Accepts tables and any node nested anywhere inside a table.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		if (obj instanceof VisualTable) return true;
		if (obj.isDescendantOf(VisualTable.class)) return true;
		return false;
	}
	public JComponent[][] getComponents() {
		return new JComponent[][] { {} };
	}

	public void updateComponents() {
	}
	public void updateObjectMenu(JMenu objectMenu) {
		// Refreshes the item texts from the default locale before the items are added.
		this.updateEditorLocale(Locale.getDefault());
		if (oneTableIsSelected) {
			if (canMerge || canSplitHorizontal || canSplitVertical) {
				// A separator is added only when the menu already holds items, so the menu never
				// starts with one.
				if (objectMenu.getItemCount()>0) objectMenu.addSeparator();
				if (canMerge) objectMenu.add(mergeItem);
				if (canSplitHorizontal) objectMenu.add(splitHorizontalItem);
				if (canSplitVertical) objectMenu.add(splitVerticalItem);
			}
		}
	}
	public void updateEditorLocale(Locale locale) {
		super.updateEditorLocale(locale);
		Strings.getDefaultStrings().setLocale(locale);
		mergeItem.setText(Strings.Get("tableMerge"));
		splitHorizontalItem.setText(Strings.Get("tableSplitH"));
		splitVerticalItem.setText(Strings.Get("tableSplitV"));
		mergeContextualItem.setText(Strings.Get("tableMerge"));
		splitHorizontalContextualItem.setText(Strings.Get("tableSplitH"));
		splitVerticalContextualItem.setText(Strings.Get("tableSplitV"));
	}
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
		if (oneTableIsSelected) {
			if (canMerge || canSplitHorizontal || canSplitVertical) {
				if (menu.getComponentCount()>0) menu.addSeparator();
				if (canMerge) menu.add(mergeContextualItem);
				if (canSplitHorizontal) menu.add(splitHorizontalContextualItem);
				if (canSplitVertical) menu.add(splitVerticalContextualItem);
			}
		}
	}
	/**
	 * Climbs from each selected leaf inside the table up to the table's direct child, so it gets
	 * the cell rather than the content inside it. Climbing overwrites entries of the leafs array.
	 * The set drops duplicates, so two leaves in one cell yield a single ID. The array order
	 * follows the set's iteration order, not the order of the selection.
	 */
	protected static long[] getSelectedTableChildrenIDs(Action.ActionContext context, VisualTable table) {
		DocumentNode[] leafs=context.getDocumentEditor().getSelectionModel().getLeafObjects();
		Set<Long> ids=new HashSet<Long>();
		for (int i=0;i<leafs.length;i++) if (leafs[i].isDescendantOf(table)) {
			while (leafs[i].getParent()!=table) leafs[i]=leafs[i].getParent();
			ids.add(new Long(leafs[i].getID()));
		}
		long[] array=new long[ids.size()];
		Iterator<Long> iter=ids.iterator();
		int ctr=0;
		while (iter.hasNext()) array[ctr++]=iter.next();
		return array;
	}

	static class MergeCellsAction extends Action {
		private static final long serialVersionUID = 1L;
		SerializableFile oldTable=null;
		SerializableFile newTable=null;
		
		/**
		 * The IDs are captured at construction, so later selection changes do not alter what is
		 * merged.
		 */
		long[] mergedCellIDs;
		
		public MergeCellsAction(InitiatingActionContext context, VisualTable table) throws LockedException {
			super(context, new DocumentNode[] { table });
			mergedCellIDs=WBTableMergeEditor.getSelectedTableChildrenIDs(context,table);
		}
		@Override
		protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
			return false;
		}
		@Override
		protected void doWork(ActionContext context, TaskDescription taskDescription) throws Exception {
			Object[] obj=getChangedObjects(context);
			VisualTable table=(VisualTable)obj[0];
			
			// The first run snapshots the table before any change; undoWork restores from this
			// snapshot, so it requires doWork to have run once.
			if (oldTable==null) {
				oldTable=new SerializableFile(writeObject(table,true),true);
			}
			// Only the first run merges and records the result. Later runs (redo) reassign the
			// table from the newTable snapshot instead of merging again.
			if (newTable==null) {
				VisualComponent component=table.mergeCells(mergedCellIDs);
		
				newTable=new SerializableFile(writeObject(table,true),true);
				
				// The selection after the action is the merged component plus its ancestors up to,
				// but not including, the canvas. When the component is a scroll pane, the pane's
				// first child is added too.
				Vector children=new Vector();
				if (component instanceof VisualScrollPane) children.add(((VisualScrollPane)component).getChildAt(0));
				while (component!=null && !(component instanceof VisualCanvas)) {
					children.add(component);
					component=(VisualComponent)component.getParent();
				}

				VisualMember[] array=(VisualMember[])children.toArray(new VisualMember[children.size()]);
				setSelectionAfterAction(array);
			} else table.assign(readObject(newTable.getFile()));
		}
		@Override
		protected void undoWork(ActionContext context, TaskDescription taskDescription) throws Exception {
			Object[] obj=getChangedObjects(context);
			VisualTable table=(VisualTable)obj[0];
			// Replaces the table's state with the snapshot taken before the merge.
			table.assign(readObject(oldTable.getFile()));
		}
	}

	static class SplitCellsAction extends Action {
		private static final long serialVersionUID = 1L;
		SerializableFile oldTable=null;
		SerializableFile newTable=null;
		boolean horizontal;
		long[] splitCellIDs;
		
		public SplitCellsAction(InitiatingActionContext context, VisualTable table, boolean horizontal) throws LockedException {
			super(context, new DocumentNode[] { table });
			splitCellIDs=WBTableMergeEditor.getSelectedTableChildrenIDs(context, table);
			this.horizontal=horizontal;
			// After a split the table itself becomes the selection, unlike a merge, which selects
			// the merged component.
			setSelectionAfterAction(new DocumentNode[] { table });
			setBufferedLocally(true);
			// When run, the hook flushes the action manager's buffered action. Any failure there
			// is only printed and does not stop the action.
			addActionHook(new ActionHook() {
				public void run(ActionContext context, Action action) {
					try {
						context.getDocumentEditor().getActionManager().flushBufferedAction();
					} catch (Exception e) { e.printStackTrace(); }
				}
			});
		}
		@Override
		protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
			return false;
		}
		@Override
		protected void doWork(ActionContext context, TaskDescription taskDescription) throws Exception {
			Object[] obj=getChangedObjects(context);
			VisualTable table=(VisualTable)obj[0];
			
			if (oldTable==null) {
				oldTable=new SerializableFile(writeObject(table,true),true);
			}
			if (newTable==null) {
				// The IDs and the direction are fixed at construction, so redo needs neither the
				// selection nor a second split; it reassigns the stored result.
				table.split(splitCellIDs,horizontal);
			
				newTable=new SerializableFile(writeObject(table,true),true);
			} else table.assign(readObject(newTable.getFile()));
		}
		@Override
		protected void undoWork(ActionContext context, TaskDescription taskDescription) throws Exception {
			Object[] obj=getChangedObjects(context);
			VisualTable table=(VisualTable)obj[0];
			// Restores the pre-split snapshot, which exists only after doWork has run.
			table.assign(readObject(oldTable.getFile()));
		}
	}
}
