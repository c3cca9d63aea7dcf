package com.t4l.awt;

import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * An inspector layout that fills a panel with a GridBagLayout of three columns: labels
 * (right-aligned), controls, and extra components. Rows are stacked from the top; spacing set by
 * {@link #setRowGap(int)} and {@link #setBorderInsets(int, int, int, int)} applies to the rows
 * added afterwards.
 */
public class InspectorGridBagLayout extends InspectorLayout {
	final Container panel;
	/**
	 * The gridy of the next row; the filler sits in this row until a component is added.
	 */
	int row = 0;
	int rowGap = 4;
	Insets border = new Insets(4, 4, 4, 4);
	boolean headerMode = false;
	/**
	 * Glue with weighty 1 in the row below the last one. It takes the spare height so the rows
	 * stay at the top, and it is moved down as rows are added.
	 */
	final Component filler = Box.createGlue();

	/** Takes over the panel: its layout is replaced and its contents belong to this layout. */
	public InspectorGridBagLayout(Container panel) {
		this.panel = panel;
		// The panel's previous layout is replaced.
		panel.setLayout(new GridBagLayout());
		clear();
	}

	/** Puts the components side by side in one transparent panel, to be added as one row item. */
	public static JPanel bundle(JComponent... components) {
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		p.setOpaque(false);
		for (JComponent c : components) {
			if (c != null)
				p.add(c);
		}
		return p;
	}

	/** Removes every row. */
	public void clear() {
		// removeAll also takes out the filler, so it is added back at row 0.
		panel.removeAll();
		row = 0;
		addFiller();
	}

	/**
	 * In header mode rows run from edge to edge of the panel, ignoring the left and right border
	 * insets; used for the toolbar at the top of an inspector.
	 */
	public void setIsHeaderMode(boolean b) {
		headerMode = b;
	}

	public int getRowGap() {
		return rowGap;
	}

	public void setRowGap(int gap) {
		rowGap = gap;
	}

	public Insets getBorderInsets() {
		return (Insets) border.clone();
	}

	public void setBorderInsets(int top, int left, int bottom, int right) {
		border = new Insets(top, left, bottom, right);
		// The filler is added again so its bottom inset takes the new border. Rows already added
		// keep their insets.
		panel.remove(filler);
		addFiller();
	}

	private GridBagConstraints constraints(int x, int width) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = x;
		c.gridy = row;
		c.gridwidth = width;
		c.anchor = GridBagConstraints.WEST;
		int left = headerMode ? 0 : border.left, right = headerMode ? 0 : border.right;
		// Only the first row gets the top border; later rows get the row gap. Only column 0 gets
		// the left border; other columns sit 4 pixels after the previous one. Only a component
		// reaching the last column gets the right border. In header mode the borders are 0.
		c.insets = new Insets(row == 0 ? (headerMode ? 0 : border.top) : rowGap, x == 0 ? left : 4, 0,
				x + width >= 3 || width == GridBagConstraints.REMAINDER ? right : 0);
		return c;
	}

	private void add(Component comp, GridBagConstraints c) {
		// The filler is taken out so the component does not share its row; endRow puts it back one
		// row lower.
		panel.remove(filler);
		panel.add(comp, c);
	}

	private void endRow() {
		row++;
		addFiller();
		// Rows can be added while the panel is showing, so the layout is redone and repainted.
		panel.revalidate();
		panel.repaint();
	}

	private void addFiller() {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weighty = 1;
		c.insets = new Insets(0, 0, border.bottom, 0);
		panel.add(filler, c);
	}

	public void addRow(JComponent component, int alignment, boolean stretch) {
		GridBagConstraints c = constraints(0, GridBagConstraints.REMAINDER);
		c.weightx = 1;
		// Alignments other than CENTER and RIGHT give LEFT.
		c.anchor = alignment == SwingConstants.CENTER ? GridBagConstraints.CENTER
				: alignment == SwingConstants.RIGHT ? GridBagConstraints.EAST : GridBagConstraints.WEST;
		c.fill = stretch ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
		add(component, c);
		endRow();
	}

	public void addRow(JComponent label, JComponent control, boolean stretch, JComponent extra) {
		if (label != null) {
			GridBagConstraints c = constraints(0, 1);
			c.anchor = GridBagConstraints.EAST;
			add(label, c);
		}
		if (control != null) {
			// Without an extra component, the control spans the rest of the row.
			GridBagConstraints c = constraints(1, extra == null ? GridBagConstraints.REMAINDER : 1);
			c.weightx = 1;
			c.fill = stretch ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
			add(control, c);
		}
		if (extra != null) {
			GridBagConstraints c = constraints(2, GridBagConstraints.REMAINDER);
			add(extra, c);
		}
		endRow();
	}

	public void addRow(JComponent label, JComponent[] controls) {
		// Null controls are left out by bundle.
		addRow(label, bundle(controls), false, null);
	}

	public void addGap() {
		GridBagConstraints c = constraints(0, GridBagConstraints.REMAINDER);
		// Top inset 0 so the gap is just the strut: with the default row gap of 4 it is 12 pixels.
		c.insets.top = 0;
		add(Box.createVerticalStrut(rowGap * 2 + 4), c);
		endRow();
	}

	/** Adds a bold heading, in the program's language, across the row. */
	public void addLabel(LocalizedString.Basic text) {
		LocalizedLabel label = new LocalizedLabel(text);
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		addRow(label, SwingConstants.LEFT, false);
	}

	/** Adds a horizontal line across the row. */
	public void addSeparator() {
		GridBagConstraints c = constraints(0, GridBagConstraints.REMAINDER);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		add(new JSeparator(), c);
		endRow();
	}
}
