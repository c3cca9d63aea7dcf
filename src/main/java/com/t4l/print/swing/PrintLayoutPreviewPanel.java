/*
 * Keeps a private copy of the tiles, has the PrintLayout cut them into sheets, and paints the
 * sheet at pageIndex inside an inner component, scaled to that component's size. Any property
 * change on the layout, and any new set of tiles, rebuilds the sheets and passes the old index
 * back through setPageIndex. That call clamps the index to the new count, refreshes the navigation
 * label and buttons, and repaints. NavigationPanel is an inner class that reads and moves the
 * outer panel's pageIndex and sheets directly.
 */
package com.t4l.print.swing;

import com.t4l.awt.Paintable;
import com.t4l.print.PrintLayout;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows how tiles come out on printed sheets with a {@link PrintLayout}: one sheet at a time,
 * scaled to fit, with buttons to page through the sheets.
 */
public class PrintLayoutPreviewPanel extends JComponent {
	private static final long serialVersionUID = 1L;

	/** The page buttons and the "page n of m" label under the preview. */
	public class NavigationPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		private final JButton prev = new JButton("<"), next = new JButton(">");
		private final JLabel label = new JLabel();
		private Callable<String> labelCallable;

		NavigationPanel() {
			super(new FlowLayout(FlowLayout.CENTER, 6, 2));
			setOpaque(false);
			add(prev);
			add(label);
			add(next);
			ActionListener l = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Both buttons share this listener and step the index by one. setPageIndex
					// clamps the result, so a step past either end stays on the first or last
					// sheet.
					setPageIndex(pageIndex + (e.getSource() == next ? 1 : -1));
				}
			};
			prev.addActionListener(l);
			next.addActionListener(l);
		}

		public JButton getPrevButton() {
			return prev;
		}

		public JButton getNextButton() {
			return next;
		}

		/** The index of the sheet shown. */
		public int getPageIndex() {
			return pageIndex;
		}

		public int getPageCount() {
			return sheets.length;
		}

		/** Sets what writes the page label; null for the default "page n of m". */
		public void setPageLabelCallable(Callable<String> c) {
			labelCallable = c;
			updatePageLabelText();
		}

		/** Refreshes the label and the buttons' enabled states. */
		public void updatePageLabelText() {
			String text;
			try {
				// The default label counts from one and shows a total of at least 1. An empty
				// preview therefore reads page 1 of 1. An exception from a custom callable is
				// rethrown unchecked.
				text = labelCallable != null ? labelCallable.call() : Strings.Get("PixiePrintDialog.pageLabel",
						new String[] { "" + (pageIndex + 1), "" + Math.max(1, sheets.length) });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			label.setText(text);
			prev.setEnabled(pageIndex > 0);
			// With no sheets this is 0 < -1, so both buttons end up disabled.
			next.setEnabled(pageIndex < sheets.length - 1);
		}
	}

	private final PrintLayout layout;
	/**
	 * Created before tiles and sheets are assigned in field order, so NavigationPanel's
	 * constructor must not read sheets or refresh its label.
	 */
	private final NavigationPanel navigation = new NavigationPanel();
	private Paintable[] tiles = new Paintable[0];
	private Paintable[] sheets = new Paintable[0];
	private int pageIndex;
	private boolean centered;

	private final JComponent sheetView = new JComponent() {
		private static final long serialVersionUID = 1L;

		protected void paintComponent(Graphics g) {
			paintSheet((Graphics2D) g, getWidth(), getHeight());
		}
	};

	public PrintLayoutPreviewPanel(PrintLayout layout) {
		this.layout = layout;
		setLayout(new BorderLayout());
		add(sheetView, BorderLayout.CENTER);
		add(navigation, BorderLayout.SOUTH);
		sheetView.setPreferredSize(new Dimension(260, 260));
		layout.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				updateSheets();
			}
		});
		updateSheets();
	}

	public NavigationPanel getNavigationPanel() {
		return navigation;
	}

	public void setNavigationControlsVisible(boolean b) {
		navigation.setVisible(b);
	}

	/** Whether the sheet sits in the middle of the panel (else at its top left). */
	public void setContentCentered(boolean b) {
		centered = b;
		repaint();
	}

	/** Sets the tiles to lay out (the layout's cells, in order). */
	public void setPaintables(Paintable[] tiles) {
		this.tiles = tiles == null ? new Paintable[0] : tiles.clone();
		updateSheets();
	}

	private void setPageIndex(int i) {
		// With no sheets, min(i, -1) gives -1 and max keeps 0. The index is then 0 though nothing
		// exists, which is why paintSheet checks the length first.
		pageIndex = Math.max(0, Math.min(i, sheets.length - 1));
		navigation.updatePageLabelText();
		repaint();
	}

	private void updateSheets() {
		int perSheet = layout.getRows() * layout.getColumns();
		// Ceiling division. With 7 tiles on a 2x2 grid, (7 + 3) / 4 = 2 sheets. No tiles gives 0
		// and an empty array.
		sheets = layout.createPaintables(tiles, 0, (tiles.length + perSheet - 1) / perSheet);
		// Re-clamps the current page. If page 3 was shown and the layout now makes 2 sheets, the
		// index becomes 1.
		setPageIndex(pageIndex);
	}

	private void paintSheet(Graphics2D g, int width, int height) {
		if (sheets.length == 0)
			return;
		Paintable sheet = sheets[pageIndex];
		int pad = 6;
		// Fits the sheet inside a 6-pixel border. A 260x260 view and a 612x792 sheet give
		// min(248/612, 248/792) ≈ 0.313, so w = 191 and h = 248. The scale is 0 or less when the
		// view is no larger than the border.
		double scale = Math.min((width - 2.0 * pad) / sheet.getWidth(), (height - 2.0 * pad) / sheet.getHeight());
		if (scale <= 0)
			return;
		int w = (int) (sheet.getWidth() * scale), h = (int) (sheet.getHeight() * scale);
		// Centred, that example sits at x = (260 - 191) / 2 = 34 and y = 6.
		int x = centered ? (width - w) / 2 : pad, y = centered ? (height - h) / 2 : pad;
		g = (Graphics2D) g.create();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.setColor(new Color(0, 0, 0, 40));
			// A faint shadow 3 pixels down and right, drawn before the white sheet covers all of
			// it but its offset edge.
			g.fillRect(x + 3, y + 3, w, h);
			g.setColor(Color.white);
			g.fillRect(x, y, w, h);
			g.setColor(Color.gray);
			g.drawRect(x, y, w - 1, h - 1);
			g.translate(x, y);
			// The clip is set before scaling, in view pixels, so the sheet's painting cannot spill
			// outside the white rectangle.
			g.clipRect(0, 0, w, h);
			g.scale(scale, scale);
			sheet.paint(g, true);
		} finally {
			g.dispose();
		}
	}
}
