package com.t4l.visual.swing;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.action.ReorderAction;
import com.t4l.visual.action.SetNameAction;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * The canvases of a group (all of them, scenes included, in order) as a list of thumbnails with
 * their names, selected together with the window's selection. Rows are reordered by dragging,
 * renamed in place and deleted with the Delete key; a canvas with a sound shows a button that
 * plays it.
 */
public class VCGList extends VisualList {
	/**
	 * Serialization version.
	 */
	private static final long serialVersionUID = 1L;

	/** The button drawn on thumbnails of canvases with a sound; one sound plays at a time. */
	public static class AudioButton {
		/**
		 * The button is 16 pixels square.
		 */
		static final int SIZE = 16;
		private static AudioEntry playing;

		/** The button's place on a thumbnail: its top right corner. */
		static Rectangle getBounds(Rectangle thumbnail) {
			// 2 pixels in from the thumbnail's top right: a thumbnail at x 5 and 100 wide puts the
			// button at x 87.
			return new Rectangle(thumbnail.x + thumbnail.width - SIZE - 2, thumbnail.y + 2, SIZE, SIZE);
		}

		static void paint(Graphics2D g, Rectangle r, boolean on) {
			// A translucent white disc behind the glyph, so it shows over any thumbnail.
			g.setColor(new Color(255, 255, 255, 200));
			g.fillOval(r.x, r.y, r.width, r.height);
			g.setColor(on ? new Color(0x3070e0) : Color.darkGray);
			// The speaker glyph is laid out around the button's centre.
			int cx = r.x + r.width / 2, cy = r.y + r.height / 2;
			g.fillRect(cx - 5, cy - 2, 3, 5);
			g.fillPolygon(new Polygon(new int[] { cx - 3, cx + 2, cx + 2, cx - 3 }, new int[] { cy - 2, cy - 6, cy + 7, cy + 3 }, 4));
		}

		static synchronized boolean isPlaying(AudioEntry e) {
			// Compared by identity.
			return playing == e;
		}

		/** Plays the sound, or stops it if it is playing. */
		static synchronized void toggle(AudioEntry e) {
			// Read before stopping: a press on the sound that plays only stops it, while any other
			// sound stops the one playing and then plays.
			boolean was = playing == e;
			stopAllPlayback();
			if (!was) {
				playing = e;
				// Starts playing from now.
				e.play(System.currentTimeMillis(), false);
			}
		}

		/** Stops the sound a button plays. */
		public static synchronized void stopAllPlayback() {
			if (playing != null)
				playing.stop();
			// Cleared even when nothing was playing.
			playing = null;
		}
	}

	private final ApplicationFrame<?> frame;
	private VisualCanvasGroup group;
	private boolean deletable = true;
	private final CanvasModel model;

	/**
	 * Any change in the group makes the model read all its canvases again.
	 */
	private final ListDataListener groupListener = new ListDataListener() {
		public void intervalAdded(ListDataEvent e) {
			model.changed();
		}

		public void intervalRemoved(ListDataEvent e) {
			model.changed();
		}

		public void contentsChanged(ListDataEvent e) {
			model.changed();
		}
	};

	/** The canvases of the group, read from it each time. */
	private class CanvasModel extends AbstractListModel<Object> {
		private static final long serialVersionUID = 1L;
		/**
		 * Read from the group in changed(); empty when there is no group.
		 */
		private VisualCanvas[] canvases = new VisualCanvas[0];

		public int getSize() {
			return canvases.length;
		}

		public Object getElementAt(int index) {
			return canvases[index];
		}

		void changed() {
			// Fires removed or added for the rows past the shorter length and changed for the rows
			// both lengths share: going from 5 to 3 fires removed 3–4 and changed 0–2.
			int old = canvases.length;
			canvases = group == null ? new VisualCanvas[0] : group.getAllCanvases();
			if (old > canvases.length)
				fireIntervalRemoved(this, canvases.length, old - 1);
			else if (old < canvases.length)
				fireIntervalAdded(this, old, canvases.length - 1);
			if (Math.min(old, canvases.length) > 0)
				fireContentsChanged(this, 0, Math.min(old, canvases.length) - 1);
			// Brings the list's selection back in line with the rows just read.
			syncListToModel();
		}
	}

	public VCGList(ApplicationFrame<?> frame, VisualCanvasGroup group) {
		// CanvasModel is an inner class and can only be made after super(), so the list starts
		// with a throwaway model.
		super(new javax.swing.DefaultListModel<Object>(), frame.getSelectionModelDelegate());
		this.frame = frame;
		// Must exist before setVisualCanvasGroup, which calls changed().
		model = new CanvasModel();
		setModel(model);
		setVisualCanvasGroup(group);
		setCellRenderer(new Renderer());
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		frame.getDocumentManager().addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent e) {
				// Every action reads the canvases again, since canvases may have been added,
				// removed or reordered; only visual actions clear thumbnails.
				model.changed();
				if (shouldActionRepaint(e)) {
					for (DocumentNode n : e.getSourceAction().getChangedObjects(e.getContext(), false)) {
						// Thumbnails are cleared for the canvases that hold the changed nodes.
						VisualCanvas c = n instanceof VisualComponent ? ((VisualComponent) n).getCanvas() : null;
						if (c != null)
							c.clearThumbnails();
					}
					repaint();
				}
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int i = locationToIndex(e.getPoint());
				if (i < 0)
					return;
				VisualCanvas c = (VisualCanvas) model.getElementAt(i);
				// Only a click on the button of a canvas that has a sound is taken; other clicks
				// are left to the list's selection.
				if (c.getAudioEntry() != null && AudioButton.getBounds(getThumbnailBounds(getCellBounds(i, i))).contains(e.getPoint())) {
					AudioButton.toggle(c.getAudioEntry());
					repaint();
					e.consume();
				}
			}
		});
		// Delete and Backspace both delete the selected rows.
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete canvases");
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "delete canvases");
		getActionMap().put("delete canvases", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				// delete() checks the flag again itself.
				if (isDeletable() && getSelectedIndices().length > 0)
					delete(getSelectedIndices());
			}
		});
	}

	public VisualCanvasGroup getVisualCanvasGroup() {
		return group;
	}

	/** Lists the canvases of another group (or none). */
	public void setVisualCanvasGroup(VisualCanvasGroup g) {
		if (group != null)
			group.removeListDataListener(groupListener);
		group = g;
		if (g != null)
			g.addListDataListener(groupListener);
		model.changed();
	}

	/** The row of the canvas, or -1. */
	public int getIndexOfCanvas(VisualCanvas c) {
		return indexOf(c);
	}

	/** Selects the rows of the canvases (without changing the window's selection). */
	public void setSelection(VisualCanvas[] canvases) {
		List<Integer> rows = new ArrayList<Integer>();
		for (VisualCanvas c : canvases) {
			int i = indexOf(c);
			if (i >= 0)
				rows.add(i);
		}
		int[] r = new int[rows.size()];
		for (int a = 0; a < r.length; a++)
			r[a] = rows.get(a);
		// Raised around the change so that it is seen as coming from here; the finally block
		// lowers it even if selection fails.
		adjustingList++;
		try {
			setSelectedIndices(r);
		} finally {
			adjustingList--;
		}
	}

	/** The canvases being dragged to another place in the list; none when no drag goes on. */
	public Object[] getDraggingObjects() {
		// indicatedPosition is not negative only while rows are being dragged.
		return indicatedPosition >= 0 ? getSelectedValuesList().toArray() : new Object[0];
	}

	public boolean isDeletable() {
		return deletable;
	}

	/** Whether the Delete key deletes the selected canvases. */
	public void setDeletable(boolean b) {
		deletable = b;
	}

	/** Deletes the canvases of the rows through the window (one undoable action). */
	public void delete(int[] indices) {
		if (!isDeletable())
			return;
		DocumentNode[] nodes = new DocumentNode[indices.length];
		for (int a = 0; a < indices.length; a++)
			nodes[a] = (DocumentNode) model.getElementAt(indices[a]);
		// The rows' canvases become the window's selection before the window deletes them.
		frame.getSelectionModel().setSelection(nodes);
		frame.delete(true, true);
	}

	/** Whether an action changed what the thumbnails show (actions that are not visual did not). */
	protected boolean shouldActionRepaint(ActionManagerEvent e) {
		return e.getSourceAction().isVisual(e.getContext());
	}

	/** Shows a contextual menu for a row; this list has none. */
	public boolean showPopup(MouseEvent e, int index) {
		return false;
	}

	/** Renames the canvas of a row, as one undoable action. */
	public void setName(String text, int index) {
		ActionManager am = frame.getActionManager();
		// Without an action manager, or for a row that does not exist, nothing happens.
		if (am == null || index < 0 || index >= model.getSize())
			return;
		try {
			am.perform(new SetNameAction(am.newActionContext(), new DocumentNode[] { (DocumentNode) model.getElementAt(index) }, text));
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	/** Moves the canvases of the rows before the canvas of the row at position (or after the last), as one undoable action. */
	protected boolean moveElements(int[] indices, int position) {
		ActionManager am = frame.getActionManager();
		// With nothing to move, no action is made.
		if (am == null || indices.length == 0)
			return false;
		DocumentNode[] moved = new DocumentNode[indices.length];
		for (int a = 0; a < indices.length; a++)
			moved[a] = (DocumentNode) model.getElementAt(indices[a]);
		int size = model.getSize();
		// A position at or past the last row means after the last canvas: with 4 rows, position 4
		// places them after row 3.
		TreePosition p = position < size ? TreePosition.forNode((DocumentNode) model.getElementAt(position))
				: TreePosition.forSibling((DocumentNode) model.getElementAt(size - 1));
		try {
			Action a = new ReorderAction(am.newActionContext(), moved, p);
			// The moved canvases stay selected after the move and after its undo.
			a.setSelectionAfterAction(moved);
			am.perform(a);
			return true;
		} catch (LockedException e) {
			ErrorManager.println(e);
			return false;
		}
	}

	public void repaintCell(int index) {
		if (index >= 0 && index < model.getSize())
			repaint(getCellBounds(index, index));
	}

	/** The space around a thumbnail in its cell. */
	public Insets getThumbnailInsets() {
		return new Insets(5, 5, 5, 5);
	}

	/** The height of the strip under a thumbnail the name is written (and edited) in. */
	private int getNameStripHeight() {
		// The font size plus 12 pixels: a 12 point font gives a 24 pixel strip.
		return getNameFieldFont(0).getSize() + 12;
	}

	private Rectangle getThumbnailBounds(Rectangle cell) {
		Insets i = getThumbnailInsets();
		int text = isNameVisible() ? getNameStripHeight() : 0;
		// At least 1 pixel each way, because the renderer makes an image of this size. A 100 by
		// 120 cell with 5 pixel insets and a 24 pixel strip gives 90 by 86.
		return new Rectangle(cell.x + i.left, cell.y + i.top, Math.max(1, cell.width - i.left - i.right), Math.max(1, cell.height - i.top - i.bottom
				- text));
	}

	/**
	 * Paints over a cell, after its thumbnail and name: this list adds nothing.
	 * 
	 * @param thumbnailBounds the thumbnail's place in the cell
	 * @param textBounds the name's place in the cell
	 */
	protected void paintDecorations(Graphics2D g, JComponent c, Object obj, Rectangle thumbnailBounds, Rectangle2D textBounds) {
	}

	/** Paints a cell: the canvas's thumbnail, its name, its sound button. */
	private class Renderer extends JComponent implements ListCellRenderer<Object> {
		private static final long serialVersionUID = 1L;
		private VisualCanvas canvas;
		private boolean selected;
		private int index;

		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// One component paints every cell, so these fields are set again for each cell before
			// it paints.
			canvas = (VisualCanvas) value;
			selected = isSelected;
			this.index = index;
			return this;
		}

		protected void paintComponent(Graphics g0) {
			Graphics2D g = (Graphics2D) g0;
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			Rectangle cell = new Rectangle(0, 0, getWidth(), getHeight());
			if (selected) {
				g.setColor(new Color(0xc8daf8));
				g.fillRoundRect(1, 1, cell.width - 2, cell.height - 2, 10, 10);
			}
			Rectangle t = getThumbnailBounds(cell);
			// A fresh image at the thumbnail's size for each paint; the canvas draws its thumbnail
			// into it.
			BufferedImage bi = new BufferedImage(t.width, t.height, BufferedImage.TYPE_INT_ARGB);
			canvas.getThumbnail(bi);
			g.drawImage(bi, t.x, t.y, null);
			Rectangle2D text = new Rectangle2D.Double();
			if (isNameVisible()) {
				String name = canvas.getName() == null ? "" : canvas.getName();
				g.setFont(getNameFieldFont(index));
				text = g.getFontMetrics().getStringBounds(name, g);
				int strip = getNameStripHeight();
				// Centred across the cell, with the baseline centred in the strip and raised 2
				// pixels: cell height 120, strip 24 and ascent 10 give y = 111.
				int x = (int) (cell.width - text.getWidth()) / 2, y = cell.height - strip + (strip + g.getFontMetrics().getAscent()) / 2 - 2;
				g.setColor(Color.black);
				g.drawString(name, x, y);
				// In cell coordinates, with its top at the baseline minus the ascent.
				text = new Rectangle2D.Double(x, y - g.getFontMetrics().getAscent(), text.getWidth(), text.getHeight());
			}
			if (canvas.getAudioEntry() != null)
				AudioButton.paint(g, AudioButton.getBounds(t), AudioButton.isPlaying(canvas.getAudioEntry()));
			paintDecorations(g, VCGList.this, canvas, t, text);
		}
	}
}
