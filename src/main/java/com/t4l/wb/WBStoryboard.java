/*
 * Shows the document's pages as a strip of thumbnails in one scroll pane, swapping the pane's view
 * between a list of normal pages and a list of master pages. Document actions and selection
 * changes both run verifySelection, which picks the list that matches the selected canvases and
 * copies the selection into it. Switching lists pushes the chosen canvas back into the frame's
 * selection model. A shared counter, adjustingControls, mutes list-to-model syncing and scroll
 * handling while lists are swapped. The status bar toggle buttons switch lists and remember each
 * list's last selection across switches.
 */
package com.t4l.wb;

import com.t4l.Application;
import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.border.PartialLineBorder;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.plaf.MarineButtonUI;
import com.t4l.swing.AbstractT4LToolbar;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ResizeCanvasAction;
import com.t4l.visual.swing.VCGList;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class WBStoryboard extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Toolbar holding the label and the two toggle buttons. It also keeps the saved selection
	 * indices of each list, which getSelectionDefault reads.
	 */
	class StatusBarControls extends AbstractT4LToolbar {
		private static final long serialVersionUID = 1L;
		LocalizedToggleButton masterPagesButton = new LocalizedToggleButton(
				new LocalizedString.Basic(
						"WebBlender.storyboard.masterPagesButton"));
		LocalizedToggleButton normalPagesButton = new LocalizedToggleButton(
				new LocalizedString.Basic("WebBlender.storyboard.pagesButton"));
		LocalizedLabel storyboardLabel = new LocalizedLabel(
				"WebBlender.storyboard.label");

		/**
		 * These indices are saved when the user leaves a list and restored on return. Only the
		 * toggle buttons update them, so after pages are added or removed they can point past the
		 * end; setSelectedIndices and getSelectionDefault both handle that.
		 */
		int[] currentNormalSelectionIdx = new int[0];
		int[] currentMasterSelectionIdx = new int[0];

		public StatusBarControls() {
			super(true);

			masterPagesButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// While the counter is raised, both lists' syncModelToList return without
					// acting, so the swap does not push list state into the model. The saved
					// master indices are applied only after the counter drops back.
					adjustingControls++;
					currentNormalSelectionIdx = normalList.getSelectedIndices();

					try {
						setMasterListVisible(true);
					} finally {
						adjustingControls--;
					}

					setSelectedIndices(masterList, currentMasterSelectionIdx);
				}
			});

			normalPagesButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Mirror of the master button: save the master indices, swap to the normal
					// list, then restore the normal indices.
					adjustingControls++;
					currentMasterSelectionIdx = masterList.getSelectedIndices();

					try {
						setMasterListVisible(false);
					} finally {
						adjustingControls--;
					}

					setSelectedIndices(normalList, currentNormalSelectionIdx);
				}
			});

			addGap(1000);
			add(storyboardLabel, 18, 18, false);
			add(normalPagesButton, 0, 0, false);
			add(masterPagesButton, 0, 0, false);
			normalPagesButton.setUI(new MarineButtonUI());
			masterPagesButton.setUI(new MarineButtonUI());

			// updateControls is invoked later
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Deferred because this toolbar is built by a field initializer of the
					// enclosing panel. That runs before its constructor assigns wb and the two
					// lists, which updateControls reads.
					updateControls();
				}
			});

			normalPagesButton.setOpaque(false);
			masterPagesButton.setOpaque(false);

			setBorder(new PartialLineBorder(new Color(0x577dae), true, false,
					false, false));
		}

		protected void updateControls() {
			// isMasterListVisible depends on Swing's showing state, so until the panel is on
			// screen the normal button reads as selected.
			boolean isMasterShowing = isMasterListVisible();
			masterPagesButton.setSelected(isMasterShowing);
			normalPagesButton.setSelected(!isMasterShowing);

			// master pages are unavailable in playback mode
			VisualCanvasPanel vcp = wb.getVisualCanvasPanel();
			if (vcp == null) {
				masterPagesButton.setEnabled(false); 
			} else {
				masterPagesButton.setEnabled(!vcp.getMode().equals(
						VisualCanvasPanel.PLAYBACK_MODE));
			}
		}
	}

	JScrollPane scrollPane = new JScrollPane();
	SelectionModel selectionModel;
	WebBlenderFrame wb;
	WBDocument doc;

	VCGList normalList;
	VCGList masterList;

	StatusBarControls statusBarControls = new StatusBarControls();

	int previewWidth = 35;
	int previewHeight = 35;
	/**
	 * Reentrance counter: while it is above zero, the list selection listener and both lists'
	 * syncModelToList return at once. Every increment in this class is paired with a decrement.
	 */
	int adjustingControls = 0;

	/**
	 * setGroups attaches this to both page groups. Any add, remove or change repaints the selected
	 * thumbnails and reapplies the current orientation's scroll bar and row settings.
	 */
	ListDataListener repaintListener = new ListDataListener() {
		public void contentsChanged(ListDataEvent e) {
			repaintList();
			setHorizontal(horizontal);
		}

		public void intervalAdded(ListDataEvent e) {
			contentsChanged(e);
		}

		public void intervalRemoved(ListDataEvent e) {
			contentsChanged(e);
		}
	};

	/**
	 * Detaches the listener from the current groups before attaching it to the new ones, so
	 * repeated calls do not stack duplicate listeners. Either argument may be null, which leaves
	 * that list without a group.
	 */
	public void setGroups(VisualCanvasGroup pages, VisualCanvasGroup masterPages) {
		if (masterList.getVisualCanvasGroup() != null) {
			masterList.getVisualCanvasGroup().removeListDataListener(
					repaintListener);
		}

		if (normalList.getVisualCanvasGroup() != null) {
			normalList.getVisualCanvasGroup().removeListDataListener(
					repaintListener);
		}

		masterList.setVisualCanvasGroup(masterPages);
		normalList.setVisualCanvasGroup(pages);

		if (pages != null) {
			pages.addListDataListener(repaintListener);
		}

		if (masterPages != null) {
			masterPages.addListDataListener(repaintListener);
		}
	}

	public WBStoryboard(WebBlenderFrame wb) {
		this.wb = wb;
		this.selectionModel = wb.getSelectionModel();
		doc = wb.getDocument();

		// Master pages cannot be deleted or renamed from this list: delete does nothing and inline
		// name editing is refused.
		masterList = new VCGList(wb, null) {
			public void delete(int[] indices) {
			}

			public boolean editCellName(MouseEvent e, int row) {
				return false;
			}

			protected void syncModelToList() {
				if (adjustingControls > 0) {
					return;
				}

				super.syncModelToList();
			}  // syncModelToList

			// Skips the repaint for non-visual actions, and while any changed shape is unfinished
			// or any changed text box is being edited. Thumbnails therefore redraw only once an
			// edit settles; an empty change list returns true.
			protected boolean shouldActionRepaint(ActionManagerEvent e) {
				Action action = e.getSourceAction();
				if (!action.isVisual(e.getContext())) {
					return false;
				}

				DocumentNode[] changed = action
						.getChangedObjects(e.getContext(), false);
				for (int i = 0; i < changed.length; i++) {
					if (changed[i] instanceof VisualShape) {
						if (((VisualShape)changed[i]).isFinished() == false) {
							return false;
						}
					} else if (changed[i] instanceof VisualTextBox) {
						if (((VisualTextBox)changed[i]).isEditing()) {
							return false;
						}
					}
				}

				return true;
			}  // shouldActionRepaint
		};

		normalList = new VCGList(wb, null) {
			// Deletion goes through the frame: the rows at the given indices become the frame
			// selection, and wb.delete acts on that selection. Nothing happens when the list is
			// not deletable.
			public void delete(int[] indices) {
				if (!isDeletable()) {
					return;
				}

				DocumentNode[] obj = new DocumentNode[indices.length];
				ListModel model = getModel();
				for (int i = 0; i < indices.length; i++) {
					obj[i] = (DocumentNode)model.getElementAt(indices[i]);
				}

				wb.getSelectionModel().setSelection(obj);
				wb.delete(true);
			}  // delete

			protected void syncModelToList() {
				if (adjustingControls > 0) {
					return;
				}

				super.syncModelToList();
			}  // syncModelToList

			// Same rule as the master list's override.
			protected boolean shouldActionRepaint(ActionManagerEvent e) {
				Action action = e.getSourceAction();
				if (!action.isVisual(e.getContext())) {
					return false;
				}

				DocumentNode[] changed = action
						.getChangedObjects(e.getContext(), false);
				for (int i = 0; i < changed.length; i++) {
					if (changed[i] instanceof VisualShape) {
						if (((VisualShape)changed[i]).isFinished() == false) {
							return false;
						}
					} else if (changed[i] instanceof VisualTextBox) {
						if (((VisualTextBox)changed[i]).isEditing()) {
							return false;
						}
					}
				}

				return true;
			} 
		};

		// Both lists lay out 100-pixel-wide cells left to right in one visible row, forming a
		// horizontal strip; only normal pages can be dragged.
		normalList.setFixedCellWidth(100);
		normalList.setOpaque(true);
		normalList.setDragEnabled(true);
		normalList.setBackground(Color.white);
		normalList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		normalList.setVisibleRowCount(1);

		masterList.setFixedCellWidth(100);
		masterList.setOpaque(true);
		masterList.setDragEnabled(false);
		masterList.setBackground(Color.white);
		masterList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		masterList.setVisibleRowCount(1);

		// Any document action, and any selection change below, re-runs verifySelection to keep the
		// shown list and its selection in step with the frame.
		wb.getDocumentManager().addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent e) {
				verifySelection();
			}
		});

		selectionModel.addChangeListener(new SelectionListener() {
			public void selectionChanged(SelectionModel selectionModel,
					DocumentNode[] oldSel, DocumentNode[] newSel) {
				verifySelection();
			}
		});

		// Only the normal list's selection model gets this listener, so the master list relies on
		// verifySelection for scrolling.
		ListSelectionModel lsm = normalList.getSelectionModel();
		ListSelectionListener listener = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (adjustingControls > 0) {
					return;
				}

				adjustingControls++;
				ListSelectionModel model = (ListSelectionModel)e.getSource();
				VCGList list = model == normalList.getSelectionModel() ? normalList
						: masterList;

				// Scrolls once the user finishes adjusting the selection, not on every
				// intermediate event.
				if (!e.getValueIsAdjusting()) {
					list.ensureIndexIsVisible(list.getLeadSelectionIndex());
				}

				adjustingControls--;
			}
		};

		lsm.addListSelectionListener(listener);

		scrollPane.setViewportView(normalList);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);

		setBackground(Color.white);
		setOpaque(true);

		scrollPane.getViewport().setBackground(Color.white);
		// Keeps the list's preferred width but fixes the viewport at 100 pixels high, as both its
		// preferred and minimum size.
		Dimension d = normalList.getPreferredScrollableViewportSize();
		d.height = 100;
		scrollPane.getViewport().setPreferredSize(d);
		scrollPane.getViewport().setMinimumSize(d);

		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		add(scrollPane, c);

		// In horizontal mode the cell height follows the viewport height. It is recomputed on
		// resize and whenever a ResizeCanvasAction runs.
		scrollPane.getViewport().addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				syncCellHeight();
			}
		});

		wb.getDocumentManager().addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent e) {
				if (e.getSourceAction() instanceof ResizeCanvasAction) {
					syncCellHeight();
				}
			}
		});

		// Swing's default key bindings look up cut, copy and paste by these action names.
		// Rebinding them to ThumbnailAction makes the keys run the frame's edit actions instead of
		// the list's TransferHandler.
		normalList.getActionMap().put(
				TransferHandler.getCutAction().getValue("Name"),
				new ThumbnailAction(wb.actions.cut));
		normalList.getActionMap().put(
				TransferHandler.getCopyAction().getValue("Name"),
				new ThumbnailAction(wb.actions.copy));
		normalList
				.getActionMap()
				.put(TransferHandler.getPasteAction().getValue("Name"),
						new ThumbnailAction(wb.actions.paste));

		masterList.getActionMap().put(
				TransferHandler.getCutAction().getValue("Name"),
				new ThumbnailAction(wb.actions.cut));
		masterList.getActionMap().put(
				TransferHandler.getCopyAction().getValue("Name"),
				new ThumbnailAction(wb.actions.copy));
		masterList
				.getActionMap()
				.put(TransferHandler.getPasteAction().getValue("Name"),
						new ThumbnailAction(wb.actions.paste));

		scrollPane.setBorder(null);
		setBorder(new PartialLineBorder(Application.lightPanelBorder, true,
				false, false, false));

		setHorizontal(true);

		int prefWidth = 200
				+ scrollPane.getVerticalScrollBar().getPreferredSize().width;
		// Preferred size is 200 pixels plus a vertical scroll bar's width, by 100 pixels high.
		setPreferredSize(new Dimension(prefWidth, 100));

		// Left and right arrows page through the document via the frame's page actions. Consuming
		// the event stops JList from also moving its own selection.
		normalList.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
					wb.actions.nextPage.actionPerformed(new ActionEvent(
							wb.actions.nextPage, 0, "next"));
					e.consume();
				} else if (e.getKeyCode() == KeyEvent.VK_LEFT) {
					wb.actions.prevPage.actionPerformed(new ActionEvent(
							wb.actions.prevPage, 0, "prev"));
					e.consume();
				}
			}
		});

	}  // constructor

	/**
	 * Drops indices outside 0 to size-1 and selects what remains; if none remain it selects row 0.
	 * Example: {0, 5, 2} on a 3-row list keeps {0, 2}, and {7} selects row 0. On an empty list,
	 * JList ignores that setSelectedIndex(0) call.
	 */
	private void setSelectedIndices(JList list, int[] indices) {
		// make sure the selections are valid
		int ctr = 0;
		for (int i = 0; i < indices.length; i++) {
			if (indices[i] >= 0
					&& indices[i] < list.getModel().getSize()) {
				ctr++;
			}
		}

		if (ctr != indices.length) {
			int[] newArray = new int[ctr];
			ctr = 0;

			for (int i = 0; i < indices.length; i++) {
				if (indices[i] >= 0
						&& indices[i] < list.getModel().getSize()) {
					newArray[ctr++] = indices[i];
				}
			}

			indices = newArray;
		}

		if (indices.length > 0) {
			list.setSelectedIndices(indices);
		} else {
			list.setSelectedIndex(0);
		}
	}

	public void toggleMasterListVisible() {
		setMasterListVisible(!isMasterListVisible());
	}

	/**
	 * Returns at once if the requested list is already in the viewport. That early return also
	 * ends the loop in which setting the selection below fires verifySelection, which can call
	 * back here. Otherwise it selects the first row when nothing is selected, makes the first
	 * selected canvas the frame selection, and refreshes the buttons and both lists.
	 */
	public void setMasterListVisible(boolean visible) {
		VisualCanvas canvas;

		if (visible) {
			if (scrollPane.getViewport().getView() == masterList) {
				return;
			}

			scrollPane.setViewportView(masterList);
			if (masterList.getSelectedIndex() == -1) {
				masterList.setSelectedIndex(0);
			}

			canvas = (VisualCanvas)masterList.getSelectedValue();
		} else {
			if (scrollPane.getViewport().getView() == normalList) {
				return;
			}

			scrollPane.setViewportView(normalList);
			if (normalList.getSelectedIndex() == -1) {
				normalList.setSelectedIndex(0);
			}

			canvas = (VisualCanvas)normalList.getSelectedValue();
		}

		if (canvas != null) {
			selectionModel.setSelection(new DocumentNode[] { canvas });
		}

		updateControls();
	}  // setMasterListVisible

	/**
	 * isShowing is true only while the master list is in the viewport and the panel is displayed,
	 * so this returns false before the panel appears.
	 */
	public boolean isMasterListVisible() {
		return masterList.isShowing();
	}

	public void updateControls() {
		// Called at the end of every list switch.
		statusBarControls.updateControls();

		masterList.syncListToModel();
		normalList.syncListToModel();
	}

	public LocalizedToggleButton getMasterPagesButton() {
		return statusBarControls.masterPagesButton;
	}

	/**
	 * Builds a fallback selection from the indices saved for the shown list. An index past the end
	 * maps to the last row, a negative one maps to null, and duplicates are dropped; if nothing
	 * results and the list has rows, the first row is used. Example: saved {1, 7, 9} on a 4-row
	 * list gives rows 1 and 3.
	 */
	protected DocumentNode[] getSelectionDefault() {
		List<DocumentNode> nodes = new Vector<DocumentNode>();

		JList currentList;
		int[] currentIndices;

		if (isMasterListVisible()) {
			currentList = masterList;
			currentIndices = statusBarControls.currentMasterSelectionIdx;
		} else {
			currentList = normalList;
			currentIndices = statusBarControls.currentNormalSelectionIdx;
		}

		int listSize = currentList.getModel().getSize();
		for (int i : currentIndices) {
			DocumentNode node;
			if (i >= listSize) {
				if (listSize > 0) {
					node = (DocumentNode)currentList.getModel().getElementAt(
							listSize - 1);
				} else {
					node = null;
				}
			} else if (i >= 0) {
				node = (DocumentNode)currentList.getModel().getElementAt(i);
			} else {
				node = null;
			}

			if (!nodes.contains(node)) {
				nodes.add(node);
			}
		}

		if (nodes.size() == 0 && listSize > 0) {
			DocumentNode node = (DocumentNode)currentList.getModel().getElementAt(0);
			nodes.add(node);
		}

		return nodes.toArray(new DocumentNode[nodes.size()]);
	}

	public LocalizedToggleButton getPagesButton() {
		return statusBarControls.normalPagesButton;
	}

	/**
	 * Only VisualCanvas entries of the frame selection are read. A canvas whose parent is the
	 * master group counts as a master page; any other counts as a normal page.
	 */
	private void verifySelection() {
		List selectedCanvases = new ArrayList();

		boolean normalPagesSelected = false;
		boolean masterPagesSelected = false;

		Object[] wbSelection = selectionModel.getSelection();
		for (int i = 0; i < wbSelection.length; i++) {
			if (wbSelection[i] instanceof VisualCanvas) {
				VisualCanvas canvas = (VisualCanvas)wbSelection[i];
				selectedCanvases.add(canvas);

				if (canvas.getParent() == wb.getMasterGroup()) {
					masterPagesSelected = true;
				} else {
					normalPagesSelected = true;
				}
			}
		}

		// Lists are switched only when the first selected item is a visual component and the
		// selected canvases are all of one kind. A mixed selection, or one with no canvas, leaves
		// the current list in place.
		if (wbSelection.length > 0
				&& wbSelection[0] instanceof VisualComponent) {
			if (masterPagesSelected && !normalPagesSelected) {
				setMasterListVisible(true);
			} else if (!masterPagesSelected && normalPagesSelected) {
				setMasterListVisible(false);
			}
		}

		// The canvases are copied into whichever list is now showing, and its lead row is scrolled
		// into view. With no canvas selected, that list keeps its own selection.
		if (normalList.isShowing()) {
			if (selectedCanvases.size() > 0) {
				normalList.setSelection((VisualCanvas[])selectedCanvases
						.toArray(new VisualCanvas[0]));
			}
			normalList.ensureIndexIsVisible(normalList.getLeadSelectionIndex());
		} else {
			if (selectedCanvases.size() > 0) {
				masterList.setSelection((VisualCanvas[])selectedCanvases
						.toArray(new VisualCanvas[0]));
			}
			masterList.ensureIndexIsVisible(masterList.getLeadSelectionIndex());
		}  // if-else
	}  // verifySelection

	/**
	 * Does nothing during playback. Otherwise it repaints only the first selected cell of each
	 * list.
	 */
	private void repaintList() {
		if (wb.getVisualCanvasPanel().getMode() == VisualCanvasPanel.PLAYBACK_MODE) {
			return;
		}

		int sel = normalList.getSelectedIndex();
		if (sel != -1) {
			normalList.repaintCell(sel);
		}

		sel = masterList.getSelectedIndex();
		if (sel != -1) {
			masterList.repaintCell(sel);
		}
	}

	/**
	 * Forwards a keyboard cut, copy or paste to the frame's action listener, using the wrapped
	 * action as the event source and its Name value as the command string.
	 */
	class ThumbnailAction extends AbstractAction {
		AbstractAction action;

		public ThumbnailAction(AbstractAction action) {
			this.action = action;
		}

		public void actionPerformed(ActionEvent e) {
			Object name = action.getValue("Name");
			// A null name is passed on as a null command.
			if (name != null) {
				name = name.toString();
			}

			wb.actionListener.actionPerformed(new ActionEvent(action, 0,
					(String)name));
		}
	}

	private boolean horizontal = true;

	/**
	 * Horizontal mode uses one row and an always-visible horizontal scroll bar. Vertical mode sets
	 * the visible row count to -1, which with HORIZONTAL_WRAP lets cells wrap to the viewport
	 * width, and always shows the vertical bar. The flag is stored so repaintListener and
	 * syncCellHeight can reuse it.
	 */
	public void setHorizontal(boolean horizontal) {
		if (!horizontal) {
			scrollPane
					.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			scrollPane
					.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

			normalList.setVisibleRowCount(-1);
			masterList.setVisibleRowCount(-1);
		} else {
			scrollPane
					.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
			scrollPane
					.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);

			normalList.setVisibleRowCount(1);
			masterList.setVisibleRowCount(1);
		}

		this.horizontal = horizontal;
	}

	/**
	 * In horizontal mode, cells take the viewport's full height. In vertical mode, height comes
	 * from the default page shape: 150 for a page taller than it is wide, otherwise 101.
	 */
	private void syncCellHeight() {
		Rectangle2D dbounds = wb.getDefaultPageBounds();

		int h;
		if (!horizontal) {
			if (dbounds.getHeight() > dbounds.getWidth()) {
				h = 150;
			} else {
				h = 101;
			}
		} else {
			h = scrollPane.getViewport().getHeight();
		}

		normalList.setFixedCellHeight(h);
		masterList.setFixedCellHeight(h);
	}

	/**
	 * Only the normal list is affected; the master list's delete ignores this flag.
	 */
	public void setDeletable(boolean deletable) {
		normalList.setDeletable(deletable);
	}

	public JComponent getStatusBarControls() {
		return statusBarControls;
	}
}
