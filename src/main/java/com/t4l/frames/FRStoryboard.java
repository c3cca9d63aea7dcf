/*
 * Shows the canvases of the window's visual root as thumbnails in a wrapping list inside a
 * vertically scrolling pane. Cell sizes are recomputed from the viewport width, the column count
 * and the root's aspect ratio when the list is resized or shown, when the root's list data
 * changes, and when a document action changes the root's dimensions. After each visual document
 * action, only the cells whose canvases changed are repainted, clipped to the visible range,
 * unless a changed shape is unfinished or a changed text box is being edited. Select-all and cut,
 * copy and paste keys on the list are routed to the window's own actions.
 */
package com.t4l.frames;

import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.util.ActionList;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VCGList;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class FRStoryboard extends JPanel {
	StoryboardList list;
	JScrollPane scrollList;
	FRWindow window;
	/**
	 * Moves are ignored because only a resize or show can change the width that cell sizes depend
	 * on.
	 */
	ComponentListener sizeListener = new ComponentListener() {
		public void componentHidden(ComponentEvent e) {}
		public void componentMoved(ComponentEvent e) {}
		public void componentResized(ComponentEvent e) {
			recalculateSizes();
		}
		public void componentShown(ComponentEvent e) {
			recalculateSizes();			
		}		
	};
	/**
	 * Divides the viewport width into cell width in recalculateSizes and sets how many cells share
	 * a row.
	 */
	int columnCount = 2;
	
	public FRStoryboard(FRWindow w) {
		window = w;
		list = new StoryboardList(w, w.getVisualRoot());
		// With HORIZONTAL_WRAP and a fixed cell width, cells fill rows left to right, so each row
		// holds columnCount thumbnails.
		list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;
		// The horizontal bar is never shown, so cells must fit the viewport width; the vertical
		// bar is always shown, so the viewport width does not change as rows are added.
		scrollList = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		list.setAutoscrolls(true);
		add(scrollList, c);
		list.addComponentListener(sizeListener);
		// This may return early while the list has no width yet; the size listener recalculates
		// once it is laid out.
		recalculateSizes();
		window.getVisualRoot().addListDataListener(new ListDataListener() {
			public void contentsChanged(ListDataEvent e) {
				recalculateSizes();
				repaint();
			}

			public void intervalAdded(ListDataEvent e) {
				recalculateSizes();
				repaint();
			}

			public void intervalRemoved(ListDataEvent e) {
				recalculateSizes();
				repaint();
			}
		});
		
		ActionManagerListener actionListener = new ActionManagerListener() {
			// Starting at -1 makes the first action always recalculate sizes.
			int lastWidth = -1;
			int lastHeight = -1;
			
			public void actionPerformed(ActionManagerEvent e) {
				VisualCanvasGroup visualRoot = window.getVisualRoot();
				int w = visualRoot.getWidth();
				int h = visualRoot.getHeight();
				
				// A change to the root's width or height changes the thumbnail aspect ratio and so
				// the cell height.
				if (w != lastWidth || h != lastHeight) {
					recalculateSizes();
					repaint();
					lastWidth = w;
					lastHeight = h;
				}
				int idx1 = -1;
				int idx2 = -1;
				
				Action action = e.getSourceAction();
				// Non-visual actions still get the size check above but no cell repaint.
				if (!action.isVisual(e.getContext())) {
					return;
				}
				DocumentNode[] nodes = action.getChangedObjects(e.getContext(), false);
				// Any changed shape that is unfinished, or text box still being edited, cancels
				// the repaint for this action.
				for(int i = 0; i < nodes.length; i++) {
					if (nodes[i] instanceof VisualShape) {
						if (!((VisualShape)nodes[i]).isFinished()) {
							return;
						}
					} else if (nodes[i] instanceof VisualTextBox) {
						if (((VisualTextBox)nodes[i]).isEditing()) {
							return;
						}
					}
				}
				// Finds the lowest and highest list index among the changed canvases, mapping
				// members to their canvas; changes on canvases 4 and 1 give the range 1 to 4.
				for(int i = 0; i < nodes.length; i++) {
					VisualCanvas c = null;
					DocumentNode node = nodes[i];
					if (node instanceof VisualCanvas) {
						c = (VisualCanvas)node;
					} else if (node instanceof VisualMember) {
						c = ((VisualMember)node).getCanvas();
					}
					if (c != null) {
						int idx = list.getIndexOfCanvas(c);
						if (idx1 == -1 || idx1 > idx) {
							idx1 = idx;
						}
						if (idx2 == -1 || idx2 < idx) {
							idx2 = idx;
						}					
					}
				}
				if (idx1 > -1 && idx2 > -1) {
					if (idx1 < list.getFirstVisibleIndex()) {
						idx1 = list.getFirstVisibleIndex();
					}
					if (idx2 > list.getLastVisibleIndex()) {
						idx2 = list.getLastVisibleIndex();
					}
					// Any exception from getCellBounds or repaint is ignored here.
					try {
						list.repaint(list.getCellBounds(idx1, idx2));
					} catch (Exception e1) {}
				}
			}
		};
		w.getDocumentManager().addActionListener(actionListener);

		// Re-posts itself until window.selectAllItem exists, then binds that item's accelerator
		// key, with the shortcut modifier, to selectAll on this list.
		MiscAWT.invokeLater(new Runnable() {
			public void run() {
				if (window.selectAllItem == null) {
					MiscAWT.invokeLater(this);
				} else {
					char c2  = window.selectAllItem.getAccelerator().getKeyChar();
					list.getInputMap().put(
							KeyStroke.getKeyStroke(new Character(c2), ActionList.shortcutKeyMask),
							"Select All");
					list.getActionMap().put("Select All", new AbstractAction() {
						public void actionPerformed(ActionEvent e) {
							selectAll();
						}
					});
				}				
			}			
		});

		// Keys mapped by the list to the TransferHandler cut, copy and paste action names reach
		// ClipboardAction wrappers instead.
		list.getActionMap().put(TransferHandler.getCutAction().getValue(javax.swing.Action.NAME),
				new ClipboardAction(window.actions.cut));
		list.getActionMap().put(TransferHandler.getCopyAction().getValue(javax.swing.Action.NAME),
				new ClipboardAction(window.actions.copy));
		list.getActionMap().put(TransferHandler.getPasteAction().getValue(javax.swing.Action.NAME),
				new ClipboardAction(window.actions.paste));
	}

	/**
	 * Selects all the thumbnails in the list
	 */
	public void selectAll() {
		// Builds the indices 0 to size-1; an empty model gives an empty array and clears the
		// selection.
		int rows[] = new int[list.getModel().getSize()];
		for(int i = 0; i < rows.length; i++) {
			rows[i] = i;
			
		}
		list.setSelectedIndices(rows);		
	}
	
	/**
	 * @return A list of the document nodes in the listbox (list is a copy)
	 */
	public DocumentNode [] getDocumentNodeList() {
		// A new array is filled on each call, and each element is cast to DocumentNode.
		int size = list.getModel().getSize();
		DocumentNode[] dn = new DocumentNode[size];
		for(int i = 0; i < size; i++) {
			dn[i] = (DocumentNode)list.getModel().getElementAt(i);
		}
		return dn;
	}

	/**
	 * Forwards a clipboard key to window.actionListener as an ActionEvent whose source is the
	 * wrapped action and whose command is that action's NAME as a string, or null if it has none.
	 */
	class ClipboardAction extends AbstractAction {
		AbstractAction action;
		
		public ClipboardAction(AbstractAction action) {
			this.action = action;
		}

		public void actionPerformed(ActionEvent e) {
			Object name = action.getValue(javax.swing.Action.NAME);
			if (name != null) {
				name = name.toString();
			}
			window.actionListener.actionPerformed(
					new ActionEvent(action, 0, (String)name));			
		}		
	}
	
	/**
	 * Height reserved below each thumbnail for its caption line.
	 */
	int fontSize = 12;
	/**
	 * These start at 5 and are replaced by each successful recalculateSizes.
	 */
	int cellWidthMinusPadding = 5;
	int cellHeightMinusPadding = 5;
	
	/**
	 * Returns the viewport's size minus its insets, or null when the list is not inside a
	 * viewport.
	 */
	private Dimension getViewportSize() {
		Container c = list.getParent();
		if (c instanceof JViewport) {
			JViewport jv = (JViewport)c;
			Insets i = jv.getInsets();
			return new Dimension(jv.getWidth() - i.left - i.right,
					jv.getHeight() - i.top - i.bottom);
		}
		return null;
	}
		
	/**
	 * @return An array of the objects being dragged 
	 */
	public Object [] getDraggingObjects() {
		return list.getDraggingObjects();
	}
	
	private void recalculateSizes() {
		int totalW = list.getWidth();
		Dimension d = getViewportSize();
		if (d != null) {
			totalW = d.width;
		}
		
		// Example: a 400-pixel viewport with 2 columns gives 200-pixel cells; with insets of 4 on
		// every side the thumbnail is 192 wide, and a 640x480 root gives 192/640*480+1 = 145 high,
		// so the cell is 145+4+4+12+4 = 169 high.
		int cellWidth = totalW / columnCount;
		
		// A cell narrower than 5 pixels leaves all sizes unchanged.
		if (cellWidth < 5) {
			return;
		}	
		Insets pad = list.getThumbnailInsets();
		
		cellWidthMinusPadding = cellWidth - pad.left - pad.right;
		VisualCanvasGroup visualRoot = window.getVisualRoot();
		float movieWidth = visualRoot.getWidth();
		float widthProportion = ((float)cellWidthMinusPadding) / movieWidth; 
		cellHeightMinusPadding = (int)(widthProportion * visualRoot.getHeight() + 1);
		// Keeps tall canvases no taller than wide.
		if (cellHeightMinusPadding > cellWidthMinusPadding) {
			cellHeightMinusPadding = cellWidthMinusPadding;
		}
		int height = cellHeightMinusPadding + pad.top + pad.bottom;
		
		height += fontSize + pad.bottom;
		list.setFixedCellHeight(height);
		list.setFixedCellWidth(cellWidth);
		// Rounds up, so 5 canvases in 2 columns make 3 rows.
		int rows = list.getModel().getSize() / columnCount;
		while (rows * columnCount < list.getModel().getSize()) {
			rows++;
		}
		d = new Dimension(totalW, rows * height);
		list.setVisibleRowCount(rows);
	}
	
	/**
	 * DstOut first erases the destination under the icon shifted one pixel in each direction,
	 * DstOver then fills the halo colour only where the destination is transparent, and SrcOver
	 * draws the icon on top, leaving the composite as SrcOver.
	 */
	public static void paintIconWithHalo(Graphics2D g, int x, int y, Component c, Icon i, Color haloColor) {
		  int iW = i.getIconWidth();
		  int iH = i.getIconHeight();
		  
		  g.setComposite(AlphaComposite.DstOut);
		  i.paintIcon(c, g, x - 1, y);
		  i.paintIcon(c, g, x + 1, y);
		  i.paintIcon(c, g, x, y - 1);
		  i.paintIcon(c, g, x, y + 1);
		  g.setComposite(AlphaComposite.DstOver);
		  g.setColor(haloColor);
		  g.fillRect(x - 1, y - 1, iW + 3, iH + 3);
		  g.setComposite(AlphaComposite.SrcOver);
		  i.paintIcon(c, g, x, y);
	}
	
	class StoryboardList extends VCGList {
		
		public StoryboardList(ApplicationFrame f, VisualCanvasGroup theGroup) {
			super(f, theGroup);
		}

		@Override
		protected void paintDecorations(Graphics2D g, JComponent c, Object obj, Rectangle thumbnailBounds, Rectangle2D textBounds) {
			// Takes the icon from the frame tree and places it so it overhangs the thumbnail's
			// bottom-right corner by 4 pixels.
			Icon i = window.frameTree.getIcon((DocumentNode)obj);
			int x = thumbnailBounds.x + thumbnailBounds.width - i.getIconWidth() + 4;
			int y = thumbnailBounds.y + thumbnailBounds.height - i.getIconHeight() + 4;

			if (c.isOpaque()) {
				paintIconWithHalo(g, x, y, c, i, Color.white);
			} else {
				i.paintIcon(c, g, x, y);
			}
		}
		
		@Override
		public boolean showPopup(MouseEvent e, int index) {
			// A null event or an index of -1 returns false with no popup; a click outside the
			// current selection first makes that item the only selection.
			if (e != null && index != -1) {
				DocumentNode obj = (DocumentNode)getModel().getElementAt(index);
				if (!window.getSelectionModel().contains(obj)) {
					window.getSelectionModel().setSingleSelection(obj);
					window.updateControls();
				}
				window.frameTree.showPopupMenu(e, false, false);   
				return true;
			}
			return false;
		}		
	}
	
	/**
	 * Redraws a given list of document nodes
	 * @param n The array of nodes to redraw
	 */
	public void repaint(DocumentNode [] n) {
		// Uses the same index range as the action listener, plus cells next to transition
		// canvases: addIdx1 is one past the running lowest index when a canvas's next canvas is a
		// transition, addIdx2 one before the running highest when its previous one is.
		int idx1 = -1;
		int idx2 = -1;
		int addIdx1 = -1;
		int addIdx2 = -1;
		for(int i = 0; i < n.length; i++) {
			VisualCanvas c = null;
			DocumentNode node = n[i];
			if (node instanceof VisualCanvas) {
				c = (VisualCanvas)node;
			} else if (node instanceof VisualMember) {
				c = ((VisualMember)node).getCanvas();
			}
			if (c != null) {
				int idx = list.getIndexOfCanvas(c);
				if (idx1 == -1 || idx1 > idx) {
					idx1 = idx;
				}
				if (idx2 == -1 || idx2 < idx) {
					idx2 = idx;
				}
				if (c.getNextCanvas() instanceof TransitionCanvas) {
					if (addIdx1 == -1 || addIdx1 > idx1 + 1) {
						addIdx1 = idx1 + 1;
					}
				}
				if (c.getPreviousCanvas() instanceof TransitionCanvas) {
					if (addIdx2 == -1 || addIdx2 < idx2 - 1) {
						addIdx2 = idx2 - 1;
					}
				}
			}
		}		
		repaintIndexed(idx1, idx2, false);
		// The extra cells are repainted only if they lie outside the main range's ends, and they
		// are deferred.
		if (addIdx1 > -1 && addIdx1 > idx1) {
			repaintIndexed(addIdx1, addIdx1, true);
		}
		if (addIdx2 > -1 && addIdx2 < idx2) {
			repaintIndexed(addIdx2, addIdx2, true);
		}
		
	}	
	
	/**
	 * When lazy, the repaint is posted to run later through MiscAWT.invokeLater instead of now.
	 */
	private void repaintIndexed(final int idx1, final int idx2, boolean lazy) {
		if (lazy) {
			MiscAWT.invokeLater(new Runnable() {
				public void run() {
					repaintIndexed(idx1, idx2);
				}				
			});
			return;
		}
		repaintIndexed(idx1, idx2);
	}
	
	/**
	 * The range is clipped to the visible cells, and any exception from getCellBounds or repaint
	 * is ignored.
	 */
	private void repaintIndexed(int idx1, int idx2) {
		if (idx1 > -1 && idx2 > -1) {
			if (idx1 < list.getFirstVisibleIndex()) {
				idx1 = list.getFirstVisibleIndex();
			}
			if (idx2 > list.getLastVisibleIndex()) {
				idx2 = list.getLastVisibleIndex();
			}
			try {
				list.repaint(list.getCellBounds(idx1, idx2));
			} catch (Exception e1) {}
		}		
	}
}
