/*
 * Adds commands that insert and remove table rows and columns to the object menu and the context
 * menu when a table or a cell inside one is selected. A selection listener refreshes the cached
 * flags and counts in updateFromSelection, and the menu-building methods read them to decide which
 * items to add and enable. One shared listener turns a clicked item into a row or column index
 * taken from the selected cells and hands it to one of four methods. Each of those wraps the
 * change in an action run by the document editor's action manager, and the action keeps serialized
 * before and after copies of the table for undo and redo.
 */
package com.t4l.wb.editor;

import com.t4l.action.Action;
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
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class WBTableRowColumnEditor extends Editor
{
	/**
	 * Object-menu items whose labels are filled in by updateEditorLocale.
	 */
	JMenuItem				insertRowItem				= new JMenuItem("");
	JMenuItem				insertColumnItem			= new JMenuItem("");
	JMenuItem				removeRowItem				= new JMenuItem("");
	JMenuItem				removeColumnItem			= new JMenuItem("");

	/**
	 * A second set of items for the popup menu, because a Swing component can sit in only one
	 * container at a time; both sets share menuListener.
	 */
	JMenuItem				insertRowContextItem		= new JMenuItem("");
	JMenuItem				insertColumnContextItem		= new JMenuItem("");
	JMenuItem				removeRowContextItem		= new JMenuItem("");
	JMenuItem				removeColumnContextItem		= new JMenuItem("");

	/**
	 * The operation is chosen by comparing the event source by identity against the eight items,
	 * so an item not listed here does nothing.
	 */
	ActionListener			menuListener				= new ActionListener()
														{
															public void actionPerformed(ActionEvent e)
															{
																Object source = e.getSource();
																VisualTable table = getSelectedTable();
																if (source == insertRowItem
																		|| source == insertRowContextItem)
																{
																	// Insertion uses the largest selected row, or the
																	// last row when no cell of this table is selected:
																	// with cells selected in rows 1 and 3 the index is
																	// 3, and a 4-row table with no selected cell also
																	// gives 3.
																	int index = getSelectedRow(table, true);
																	if (index == -1)
																		index = table.getRows() - 1;
																	insertRow(table, index);
																}
																else if (source == insertColumnItem
																		|| source == insertColumnContextItem)
																{
																	int index = getSelectedColumn(table, true);
																	if (index == -1)
																		index = table.getCols() - 1;
																	insertColumn(table, index);
																}
																else if (source == removeRowItem
																		|| source == removeRowContextItem)
																{
																	// Removal uses the smallest selected row and throws
																	// when no cell of the table is selected, so a remove
																	// item must only be reachable while such a cell
																	// exists.
																	int index = getSelectedRow(table, false);
																	if (index == -1)
																		throw new RuntimeException();
																	removeRow(table, index);
																}
																else if (source == removeColumnItem
																		|| source == removeColumnContextItem)
																{
																	int index = getSelectedColumn(table, false);
																	if (index == -1)
																		throw new RuntimeException();
																	removeColumn(table, index);
																}
															}
														};

	/**
	 * Determines whether the table operations may be performed: a table must
	 * be selected, it must not be locked, and locks must be available for it.
	 * 
	 * @return true if a selected, unlocked table exists whose locks are
	 *         available, false otherwise.
	 */
	protected boolean isEnabled()
	{
		VisualTable table = getSelectedTable();
		boolean enabled = false;
		if (table != null)
			enabled = !table.isLocked();
		// The lock check runs even when no table was found, and its result can only clear the
		// flag, never set it.
		boolean locks = areLocksAvailable(table);
		if (!locks)
			enabled = false;
		return enabled;
	}

	/**
	 * Determines the currently selected table. First the leading selection and
	 * its ancestors are searched for a table; if none is found, the first table
	 * among the selected objects is returned.
	 * 
	 * @return a currently selected table or null when no selected table was
	 *         found.
	 */
	public VisualTable getSelectedTable()
	{
		// Walking up from the leading selection means a selected cell, or anything nested inside a
		// cell, resolves to the nearest enclosing table.
		DocumentNode lead = getSelectionModel().getLeadingSelection();
		while (lead != null)
		{
			if (lead instanceof VisualTable)
				return (VisualTable) lead;
			lead = lead.getParent();
		}
		// Fallback when the leading selection has no table ancestor: the whole selection is
		// scanned in order and the first table wins.
		Object[] sel = getSelectionModel().getSelection();
		for (int i = 0; i < sel.length; i++)
			if (sel[i] instanceof VisualTable)
				return (VisualTable) sel[i];
		return null;
	}

	/**
	 * Figures out the row index of the selected leaf objects inside the given
	 * table.
	 * 
	 * @param table
	 *            the table whose selected cells are examined.
	 * @param findMax
	 *            when true the largest row index is returned, otherwise the
	 *            smallest.
	 * @return the row index, or -1 if no selected object lies in the table.
	 */
	public int getSelectedRow(VisualTable table, boolean findMax)
	{
		int result = -1;
		Object[] nodes = getSelectionModel().getLeafObjects();
		VisualMember[][] children = table.getChildLocations();
		for (int i = 0; i < nodes.length; i++)
		{
			DocumentNode node = (DocumentNode) nodes[i];
			if (node.isDescendantOf(table))
			{
				// getChildLocations holds only the table's direct children, so the leaf is lifted
				// to the ancestor that is a direct child before matching.
				while (node.getParent() != table)
					node = node.getParent();
				// The grid is indexed [col][row] and every position holding the node is checked,
				// so one node found at several positions counts each of them.
				for (int col = 0; col < children.length; col++)
					for (int row = 0; row < children[col].length; row++)
						if (children[col][row] == node)
						{
							// -1 doubles as "nothing found yet": any row beats it when looking for
							// the maximum, and it is replaced outright when looking for the
							// minimum. For leaves in rows 2 then 0 with findMax false, the result
							// goes -1, 2, 0.
							if (findMax && row > result)
								result = row;
							else if (!findMax && (result == -1 || row < result))
								result = row;
						}
			}
		}
		return result;
	}

	/**
	 * Figures out the column index of the selected leaf objects inside the
	 * given table.
	 * 
	 * @param table
	 *            the table whose selected cells are examined.
	 * @param findMax
	 *            when true the largest column index is returned, otherwise the
	 *            smallest.
	 * @return the column index, or -1 if no selected object lies in the table.
	 */
	public int getSelectedColumn(VisualTable table, boolean findMax)
	{
		int result = -1;
		Object[] nodes = getSelectionModel().getLeafObjects();
		VisualMember[][] children = table.getChildLocations();
		for (int i = 0; i < nodes.length; i++)
		{
			DocumentNode node = (DocumentNode) nodes[i];
			if (node.isDescendantOf(table))
			{
				while (node.getParent() != table)
					node = node.getParent();
				for (int col = 0; col < children.length; col++)
					for (int row = 0; row < children[col].length; row++)
						if (children[col][row] == node)
						{
							// Same scheme as getSelectedRow, but keeping the column index of each
							// match.
							if (findMax && col > result)
								result = col;
							else if (!findMax && (result == -1 || col < result))
								result = col;
						}
			}
		}
		return result;
	}

//------------------------
//	Constructor
//------------------------
	public WBTableRowColumnEditor(ApplicationFrame<?> appFrame)
	{
		super(appFrame);

		// Keeps the cached flags and counts current as the selection changes.
		getSelectionModel().addChangeListener(new SelectionListener()
		{
			public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection)
			{
				updateFromSelection();
			}
		});

		// All eight items share one listener, which dispatches on the event source.
		insertRowItem.addActionListener(menuListener);
		insertColumnItem.addActionListener(menuListener);
		removeRowItem.addActionListener(menuListener);
		removeColumnItem.addActionListener(menuListener);

		insertRowContextItem.addActionListener(menuListener);
		insertColumnContextItem.addActionListener(menuListener);
		removeRowContextItem.addActionListener(menuListener);
		removeColumnContextItem.addActionListener(menuListener);
	}

	@Override
	public UpdateModel createUpdateModel()
	{
		return new DefaultUpdateModel(this, new Class[] { RemoveRowAction.class, RemoveColumnAction.class, InsertRowAction.class, InsertColumnAction.class});
	}

	/**
	 * Cached by updateFromSelection and read by the menu builders; rowCount and columnCount only
	 * mean something while one of the two flags is true.
	 */
	boolean	tableIsSelected	= false;
	boolean	cellIsSelected	= false;
	int		rowCount;
	int		columnCount;

	private void updateFromSelection()
	{
		Object[] sel = getSelectionModel().getSelection();
		tableIsSelected = false;
		// The loop does not stop at the first match, so with several unlocked tables selected the
		// counts come from the last one.
		for (int i = 0; i < sel.length; i++)
		{
			if (sel[i] instanceof VisualTable && !((VisualTable) sel[i]).isLocked())
			{
				tableIsSelected = true;
				rowCount = ((VisualTable) sel[i]).getRows();
				columnCount = ((VisualTable) sel[i]).getCols();
			}
		}
		// This pass runs after the table pass, so a leaf inside an unlocked table overwrites the
		// counts set above; the last such leaf wins.
		cellIsSelected = false;
		Object[] nodes = getSelectionModel().getLeafObjects();
		for (int i = 0; i < nodes.length; i++)
		{
			DocumentNode node = (DocumentNode) nodes[i];
			// The walk starts at the leaf's parent and stops at the innermost unlocked table, which
			// sets the counts.
			while (node != null)
			{
				node = node.getParent();
				if (node instanceof VisualTable && !((VisualTable) node).isLocked())
				{
					cellIsSelected = true;
					rowCount = ((VisualTable) node).getRows();
					columnCount = ((VisualTable) node).getCols();
					break;
				}
			}
		}
	}

	public void removeRow(VisualTable table, int row)
	{
		try
		{
			// A LockedException thrown while building or performing the action is only printed, so
			// callers get no sign that the row was not removed.
			DocumentEditor docEditor = getDocumentEditor();
			docEditor.getActionManager().perform(new RemoveRowAction(docEditor.getActionManager().newActionContext(), table, row));
		}
		catch (LockedException exc)
		{
			exc.printStackTrace();
		}
	}

	public void removeColumn(VisualTable table, int column)
	{
		try
		{
			DocumentEditor docEditor = getDocumentEditor();
			docEditor.getActionManager().perform(new RemoveColumnAction(docEditor.getActionManager().newActionContext(), table, column));
		}
		catch (LockedException exc)
		{
			exc.printStackTrace();
		}
	}

	public void insertRow(VisualTable table, int row)
	{
		try
		{
			// Same pattern as removeRow: a fresh action context, the action performed through the
			// manager, and a lock failure printed and ignored.
			DocumentEditor docEditor = getDocumentEditor();
			docEditor.getActionManager().perform(new InsertRowAction(docEditor.getActionManager().newActionContext(), table, row));
		}
		catch (LockedException exc)
		{
			exc.printStackTrace();
		}
	}

	public void insertColumn(VisualTable table, int column)
	{
		try
		{
			DocumentEditor docEditor = getDocumentEditor();
			docEditor.getActionManager().perform(new InsertColumnAction(docEditor.getActionManager().newActionContext(), table, column));
		}
		catch (LockedException exc)
		{
			exc.printStackTrace();
		}
	}

//--------------------------
//	Editor
//--------------------------
	public boolean acceptsSelection()
	{
		return acceptsAllInSelection(false);
	}

	public boolean acceptsObject(DocumentNode obj)
	{
		// Accepts a table itself or any node that has a table as an ancestor.
		DocumentNode node = obj;
		if (node instanceof VisualTable)
			return true;
		if (node.isDescendantOf(VisualTable.class))
			return true;
		return false;
	}

	public JComponent[][] getComponents()
	{
		// One row holding no components, so this editor contributes nothing beyond its menu items.
		return new JComponent[][] { new JComponent[] {} };
	}

	public void updateComponents()
	{

	}

	public void updateObjectMenu(JMenu objectMenu)
	{
		// Labels are refreshed for the default locale on every build, and the selection is re-read
		// so the flags are current even if no selection event has arrived.
		updateEditorLocale(Locale.getDefault());
		boolean enabled = isEnabled();
		updateFromSelection();
		boolean item = false;
		if (tableIsSelected)
		{
			// A separator goes in only when the menu already has items, which avoids a leading
			// separator.
			if (objectMenu.getItemCount() > 0)
				objectMenu.addSeparator();
			item = true;
			objectMenu.add(insertRowItem);
			objectMenu.add(insertColumnItem);
			insertRowItem.setEnabled(enabled);
			insertColumnItem.setEnabled(enabled);
		}
		if (cellIsSelected)
		{
			// When the insert items were just added, the remove items follow them with no
			// separator between.
			if (!item && objectMenu.getItemCount() > 0)
				objectMenu.addSeparator();
			objectMenu.add(removeRowItem);
			objectMenu.add(removeColumnItem);
			// A table cannot be cut below one row or one column: in a 1-row, 3-column table Remove
			// Row is disabled while Remove Column stays enabled.
			removeRowItem.setEnabled(enabled && rowCount > 1);
			removeColumnItem.setEnabled(enabled && columnCount > 1);
		}
	}

	public void updateEditorLocale(Locale locale)
	{
		super.updateEditorLocale(locale);

		// The shared string locale is set before the lookups so both item sets get labels in the
		// requested locale from the same keys.
		Strings.getDefaultStrings().setLocale(locale);

		insertRowItem.setText(Strings.Get("tableInsertRow"));
		insertColumnItem.setText(Strings.Get("tableInsertColumn"));
		removeRowItem.setText(Strings.Get("tableRemoveRow"));
		removeColumnItem.setText(Strings.Get("tableRemoveColumn"));

		insertRowContextItem.setText(Strings.Get("tableInsertRow"));
		insertColumnContextItem.setText(Strings.Get("tableInsertColumn"));
		removeRowContextItem.setText(Strings.Get("tableRemoveRow"));
		removeColumnContextItem.setText(Strings.Get("tableRemoveColumn"));
	}

	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p)
	{
		// Unlike updateObjectMenu this does not call updateFromSelection, so it relies on the
		// flags left by the last selection change or object-menu build.
		boolean enabled = isEnabled();
		boolean item = false;
		if (tableIsSelected)
		{
			if (menu.getComponentCount() > 0)
				menu.addSeparator();
			item = true;
			menu.add(insertRowContextItem);
			menu.add(insertColumnContextItem);
			insertRowContextItem.setEnabled(enabled);
			insertColumnContextItem.setEnabled(enabled);
		}
		if (cellIsSelected)
		{
			if (!item && menu.getComponentCount() > 0)
				menu.addSeparator();
			menu.add(removeRowContextItem);
			menu.add(removeColumnContextItem);
			removeRowContextItem.setEnabled(enabled && rowCount > 1);
			removeColumnContextItem.setEnabled(enabled && columnCount > 1);
		}
	}

	//--------------
	// Actions
	//--------------
	static class InsertRowAction extends Action
	{
		private static final long	serialVersionUID	= 1L;

		/**
		 * Serialized copies of the table taken before and after the first run of doWork; undo
		 * restores the first, redo restores the second.
		 */
		SerializableFile			oldTable;
		SerializableFile			newTable			= null;
		int							index;

		public InsertRowAction(InitiatingActionContext context, VisualTable table, int index) throws LockedException
		{
			super(context, new DocumentNode[] { table }, new DocumentNode[] { table },
					new DocumentNode[] { table });
			this.index = index;

			setBufferedLocally(true);
		}

		protected boolean concatenateAfter(ActionContext context, Action earlierAction)
		{
			return false;
		}

		protected void doWork(ActionContext context, TaskDescription taskDescription) throws Exception
		{
			Object[] obj = getChangedObjects(context);
			VisualTable table = (VisualTable) obj[0];
			// Only the first run actually inserts; later runs assign the stored after-copy, so a
			// redo reproduces the first result exactly instead of inserting again.
			if (newTable == null)
			{
				// The before-copy is taken only once, so it keeps the table as it was before any
				// run.
				if (oldTable == null)
					oldTable = new SerializableFile(writeObject(table, true), true);
				table.insertRow(index);
				newTable = new SerializableFile(writeObject(table, true), true);
			}
			else
				table.assign(readObject(newTable.getFile()));
		}

		protected void undoWork(ActionContext context, TaskDescription taskDescription) throws Exception
		{
			Object[] obj = getChangedObjects(context);
			VisualTable table = (VisualTable) obj[0];
			// Restoring the before-copy requires that doWork has already run at least once.
			table.assign(readObject(oldTable.getFile()));
		}
	}

	/**
	 * Same snapshot scheme as InsertRowAction, applied to table.insertColumn.
	 */
	static class InsertColumnAction extends Action
	{
		private static final long	serialVersionUID	= 1L;

		SerializableFile			oldTable;
		SerializableFile			newTable			= null;
		int							index;

		public InsertColumnAction(InitiatingActionContext context, VisualTable table, int index) throws LockedException
		{
			super(context, new DocumentNode[] { table }, new DocumentNode[] { table },
					new DocumentNode[] { table });
			this.index = index;

			setBufferedLocally(true);
		}

		protected boolean concatenateAfter(ActionContext context, Action earlierAction)
		{
			return false;
		}

		protected void doWork(ActionContext context, TaskDescription taskDescription) throws Exception
		{
			Object[] obj = getChangedObjects(context);
			VisualTable table = (VisualTable) obj[0];
			if (newTable == null)
			{
				if (oldTable == null)
					oldTable = new SerializableFile(writeObject(table, true), true);
				table.insertColumn(index);
				newTable = new SerializableFile(writeObject(table, true), true);
			}
			else
				table.assign(readObject(newTable.getFile()));
		}

		protected void undoWork(ActionContext context, TaskDescription taskDescription) throws Exception
		{
			Object[] obj = getChangedObjects(context);
			VisualTable table = (VisualTable) obj[0];
			table.assign(readObject(oldTable.getFile()));
		}
	}

	/**
	 * Same snapshot scheme as InsertRowAction, applied to table.removeRow, but without
	 * setBufferedLocally.
	 */
	static class RemoveRowAction extends Action
	{
		private static final long	serialVersionUID	= 1L;

		SerializableFile			oldTable;
		SerializableFile			newTable			= null;
		int							index;

		public RemoveRowAction(InitiatingActionContext context, VisualTable table, int index) throws LockedException
		{
			super(context, new DocumentNode[] { table }, new DocumentNode[] { table },
					new DocumentNode[] { table });
			this.index = index;
		}

		protected boolean concatenateAfter(ActionContext context, Action earlierAction)
		{
			return false;
		}

		protected void doWork(ActionContext context, TaskDescription taskDescription) throws Exception
		{
			Object[] obj = getChangedObjects(context);
			VisualTable table = (VisualTable) obj[0];
			if (newTable == null)
			{
				if (oldTable == null)
					oldTable = new SerializableFile(writeObject(table, true), true);
				table.removeRow(index);
				newTable = new SerializableFile(writeObject(table, true), true);
			}
			else
				table.assign(readObject(newTable.getFile()));
		}

		protected void undoWork(ActionContext context, TaskDescription taskDescription) throws Exception
		{
			Object[] obj = getChangedObjects(context);
			VisualTable table = (VisualTable) obj[0];
			table.assign(readObject(oldTable.getFile()));
		}
	}

	/**
	 * Same snapshot scheme as RemoveRowAction, applied to table.removeColumn.
	 */
	static class RemoveColumnAction extends Action
	{
		private static final long	serialVersionUID	= 1L;

		SerializableFile			oldTable;
		SerializableFile			newTable			= null;
		int							index;

		public RemoveColumnAction(InitiatingActionContext context, VisualTable table, int index) throws LockedException
		{
			super(context, new DocumentNode[] { table }, new DocumentNode[] { table },
					new DocumentNode[] { table });
			this.index = index;
		}

		protected boolean concatenateAfter(ActionContext context, Action earlierAction)
		{
			return false;
		}

		protected void doWork(ActionContext context, TaskDescription taskDescription) throws Exception
		{
			Object[] obj = getChangedObjects(context);
			VisualTable table = (VisualTable) obj[0];
			if (newTable == null)
			{
				if (oldTable == null)
					oldTable = new SerializableFile(writeObject(table, true), true);
				table.removeColumn(index);
				newTable = new SerializableFile(writeObject(table, true), true);
			}
			else
				table.assign(readObject(newTable.getFile()));
		}

		protected void undoWork(ActionContext context, TaskDescription taskDescription) throws Exception
		{
			Object[] obj = getChangedObjects(context);
			VisualTable table = (VisualTable) obj[0];
			table.assign(readObject(oldTable.getFile()));
		}
	}
}
