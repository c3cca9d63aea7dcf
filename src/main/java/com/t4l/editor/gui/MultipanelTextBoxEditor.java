/*
 * Swaps the first row of the basic text box editor's controls for a wrapping list of text box
 * kinds, each drawn as a small scaled preview. Picking a kind in the list calls change with that
 * kind's int. updateComponents selects the kind of the first outer member back into the list.
 * While it does, the adjusting counter makes the selection listener ignore the events this raises.
 * Previews are built the first time a kind is painted and are then kept per kind.
 */
package com.t4l.editor.gui;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.TextBoxEditor;
import com.t4l.error.ErrorManager;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The text box editor that offers each kind of text box as a picture in a list (a panel of
 * previews) rather than as buttons.
 */
public class MultipanelTextBoxEditor extends BasicTextBoxEditor {
	/** A list cell showing a visual member scaled to fit the cell. */
	public static abstract class VisualMemberListCellRenderer extends JComponent implements ListCellRenderer<Object> {
		private static final long serialVersionUID = 1L;
		private VisualMember member;

		public VisualMemberListCellRenderer() {
			setOpaque(true);
		}

		/** The member a value of the list shows. */
		protected abstract VisualMember getMember(Object listValue);

		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// A null value leaves member null, so the cell paints only its selection or list
			// background.
			member = value == null ? null : getMember(value);
			setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
			return this;
		}

		protected void paintComponent(Graphics g0) {
			Graphics2D g = (Graphics2D) g0.create();
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			if (member != null) {
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				Rectangle2D b = member.getBounds(true, true);
				// Fits the member's bounds into the cell with a 4-pixel margin on each side;
				// Math.max(1, ...) keeps empty bounds from dividing by zero. Example: a 48x48 cell
				// and 100x60 bounds give min(40/100, 40/60) = 0.4.
				double scale = Math.min((getWidth() - 8) / Math.max(1, b.getWidth()), (getHeight() - 8) / Math.max(1, b.getHeight()));
				// Moves to the cell's centre, scales, then moves the bounds' centre to the origin,
				// so the preview is centred whatever the bounds' position.
				g.translate(getWidth() / 2.0, getHeight() / 2.0);
				g.scale(scale, scale);
				g.translate(-b.getCenterX(), -b.getCenterY());
				member.paint(VisualComponent.DEFAULT_TICK, g, false);
			}
			// Disposes the copy made by create, leaving the caller's graphics unchanged.
			g.dispose();
		}
	}

	private final JList<Integer> kindList;
	private final JScrollPane kindScrollPane;
	/**
	 * Above zero while updateComponents sets the selection itself; the listener then returns
	 * early, so change is not called for it.
	 */
	private int adjusting = 0;

	/**
	 * @param scrollPanes whether text boxes sit in scroll panes, so a box may scroll
	 * @param includeBackground whether the background controls are shown
	 */
	public MultipanelTextBoxEditor(ApplicationFrame<?> frame, boolean scrollPanes, boolean includeBackground) {
		super(frame, scrollPanes, includeBackground);
		List<Integer> kinds = new ArrayList<Integer>();
		kinds.add(TextBoxEditor.TYPE_PLAIN);
		// The scrolling kind is only listed when text boxes sit in scroll panes.
		if (scrollPanes)
			kinds.add(TextBoxEditor.TYPE_SCROLL_PANE);
		// Bubble kinds are built as a shape shifted left by 8 bits plus a tail style; the other
		// constants are used as they are.
		for (int k : new int[] { SQUARE, (VisualBubble.ROUNDED << 8) + VisualBubble.TAIL_WEDGE, CIRCLE,
				(VisualBubble.CLOUD << 8) + VisualBubble.TAIL_WEDGE, CLOUD, (VisualBubble.BURST << 8) + VisualBubble.TAIL_SHOUT, FLOW })
			kinds.add(k);
		kindList = new JList<Integer>(kinds.toArray(new Integer[kinds.size()]));
		kindList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		// With HORIZONTAL_WRAP, -1 lets each row hold as many 48-pixel cells as the width allows.
		kindList.setVisibleRowCount(-1);
		kindList.setFixedCellWidth(48);
		kindList.setFixedCellHeight(48);
		kindList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		kindList.setCellRenderer(new VisualMemberListCellRenderer() {
			private static final long serialVersionUID = 1L;
			// Previews are cached per kind, so each is built once however often the list repaints.
			private final Map<Integer, VisualMember> previews = new HashMap<Integer, VisualMember>();

			protected VisualMember getMember(Object listValue) {
				Integer kind = (Integer) listValue;
				VisualMember m = previews.get(kind);
				if (m == null) {
					VisualTextBox text = new VisualTextBox(" ", false);
					text.setUntransformedBounds(new Rectangle2D.Double(0, 0, 100, 60));
					// Kinds at or below TYPE_SCROLL_PANE get a framed scroll pane preview, which
					// scrolls only for TYPE_SCROLL_PANE; the rest become bubbles whose shape is
					// set from the kind.
					if (kind.intValue() <= TextBoxEditor.TYPE_SCROLL_PANE) {
						VisualScrollPane pane = VisualScrollPane.create(text, false, kind.intValue() == TextBoxEditor.TYPE_SCROLL_PANE, null);
						pane.setStroke(new BasicStroke(2));
						pane.setStrokePaint(Color.black);
						pane.setStrokeActive(true);
						m = pane;
					} else {
						VisualBubble b = VisualBubble.createBubble(text);
						b.setBubble(kind.intValue());
						m = b;
					}
					previews.put(kind, m);
				}
				return m;
			}
		});
		kindList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				Integer kind = kindList.getSelectedValue();
				// Skips programmatic selection, events in the middle of a mouse drag, and a
				// cleared selection.
				if (adjusting > 0 || e.getValueIsAdjusting() || kind == null)
					return;
				try {
					change(kind.intValue());
				} catch (com.t4l.action.LockedException x) {
					ErrorManager.println(x);
				}
			}
		});
		kindScrollPane = new JScrollPane(kindList);
		kindScrollPane.setPreferredSize(new Dimension(180, 110));
	}

	public JComponent[][] getComponents() {
		JComponent[][] rows = super.getComponents();
		// Row 0 of the basic editor's rows becomes the label followed by the kind list.
		rows[0] = new JComponent[] { label, kindScrollPane };
		return rows;
	}

	public void updateComponents() {
		super.updateComponents();
		VisualMember[] outers = getOuters();
		adjusting++;
		try {
			// With no outer member nothing is selected; otherwise the list scrolls so the selected
			// kind is visible.
			if (outers.length == 0)
				kindList.clearSelection();
			else
				kindList.setSelectedValue(Integer.valueOf(getKind(outers[0])), true);
		} finally {
			// The finally block resets the counter even if selecting throws, so later user picks
			// still reach change.
			adjusting--;
		}
	}
}
