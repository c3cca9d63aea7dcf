package com.t4l.visual;

import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.export.Exportable;
import com.t4l.tree.DocumentNode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A grid of cells: each child is a cell member placed at a column and row and spanning one or
 * more columns and rows (merged cells), so that every place of the grid holds exactly one
 * cell. The rows and columns share the table's bounds by their sizes. A text cell (a scroll pane
 * of text, or a text box) fills its cell; any other member is fitted inside its cell at its
 * "tableCellSize" (0 to 1, whole cell by default) and placed by "tableHAlign" and "tableVAlign"
 * (0 to 1, centred by default). A cell's "cell background" colour is painted behind it, over the
 * table's fill, and the grid is drawn with the table's stroke.
 */
public class VisualTable extends VisualMember implements HasOptionalFill, HasStroke, Exportable {
	static final String ROW_SIZES_KEY = "row-sizes";
	static final String COLUMN_SIZES_KEY = "column-sizes";
	static final String FILL_KEY = "fill";
	static final String FILL_ACTIVE_KEY = "fill-active";
	static final String STROKE_KEY = "stroke";
	static final String STROKE_PAINT_KEY = "stroke-paint";
	static final String STROKE_ACTIVE_KEY = "stroke-active";
	/** The place of a cell: its column, row, and the columns and rows it spans. */
	static final String[] POSITION_KEYS = { "table-column", "table-row" };
	static final String[] SPAN_KEYS = { "table-column-span", "table-row-span" };
	static final String CELL_SIZE_KEY = "tableCellSize";
	static final String H_ALIGN_KEY = "tableHAlign";
	static final String V_ALIGN_KEY = "tableVAlign";
	static final String CELL_BACKGROUND_KEY = "cell background";
	static final int COLUMNS = 0, ROWS = 1;
	static final double DEFAULT_COLUMN_WIDTH = 100, DEFAULT_ROW_HEIGHT = 30;

	VisualTable() {
	}

	/** A table of empty text cells. */
	public VisualTable(int rows, int columns) {
		// Zero or negative counts would leave sizes that cannot be divided by.
		if (rows < 1 || columns < 1)
			throw new IllegalArgumentException("A table needs a row and a column: " + rows + "x" + columns);
		// Sizes are fractions of the table's length that sum to 1; for example even(4) gives 0.25
		// each.
		setValue(ROW_SIZES_KEY, even(rows));
		setValue(COLUMN_SIZES_KEY, even(columns));
		setValue(STROKE_KEY, new BasicStroke(1));
		setValue(STROKE_PAINT_KEY, Color.black);
		setValue(STROKE_ACTIVE_KEY, Boolean.TRUE);
		// Set through super, as the cells do not exist yet; they are laid out once at the end.
		super.setUntransformedBounds(new Rectangle2D.Double(0, 0, columns * DEFAULT_COLUMN_WIDTH, rows * DEFAULT_ROW_HEIGHT));
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++)
				add(createCell(c, r, 1, 1));
		}
		layoutCells();
	}

	private static double[] even(int n) {
		double[] d = new double[n];
		Arrays.fill(d, 1.0 / n);
		return d;
	}

	/** An empty text cell. */
	private static VisualMember createCell(int column, int row, int columnSpan, int rowSpan) {
		// Each new cell is a scroll pane without bars around empty text.
		VisualMember cell = VisualScrollPane.create(new VisualTextBox("", false), false, false, null);
		setPlace(cell, column, row, columnSpan, rowSpan);
		return cell;
	}

	private static void setPlace(DocumentNode cell, int column, int row, int columnSpan, int rowSpan) {
		cell.setValue(POSITION_KEYS[COLUMNS], column);
		cell.setValue(POSITION_KEYS[ROWS], row);
		cell.setValue(SPAN_KEYS[COLUMNS], columnSpan);
		cell.setValue(SPAN_KEYS[ROWS], rowSpan);
	}

	/**
	 * A missing place counts as position 0 and span 1.
	 */
	private static int get(DocumentNode cell, String key, int defaultValue) {
		Number n = (Number) cell.getValue(key);
		return n == null ? defaultValue : n.intValue();
	}

	private static int position(DocumentNode cell, int axis) {
		return get(cell, POSITION_KEYS[axis], 0);
	}

	private static int span(DocumentNode cell, int axis) {
		return get(cell, SPAN_KEYS[axis], 1);
	}

	private double[] getSizes(int axis) {
		// A copy, so callers such as percents can change it without changing the stored sizes.
		return ((double[]) getValue(axis == ROWS ? ROW_SIZES_KEY : COLUMN_SIZES_KEY)).clone();
	}

	private void setSizes(int axis, double[] sizes) {
		// Stores the sizes as fractions of their sum; example: {100, 50, 50} becomes {0.5, 0.25,
		// 0.25}.
		double sum = 0;
		for (double d : sizes)
			sum += d;
		double[] d = new double[sizes.length];
		for (int i = 0; i < d.length; i++)
			d[i] = sizes[i] / sum;
		setValue(axis == ROWS ? ROW_SIZES_KEY : COLUMN_SIZES_KEY, d);
	}

	public int getRows() {
		return getSizes(ROWS).length;
	}

	public int getCols() {
		return getSizes(COLUMNS).length;
	}

	/** The height of each row, as a percent of the table's height. */
	public double[] getRowPercents() {
		return percents(getSizes(ROWS));
	}

	/** The width of each column, as a percent of the table's width. */
	public double[] getColPercents() {
		return percents(getSizes(COLUMNS));
	}

	private static double[] percents(double[] d) {
		for (int i = 0; i < d.length; i++)
			d[i] *= 100;
		return d;
	}

	/** Tables hold their cells. */
	public boolean isAcceptableChild(DocumentNode child) {
		return child instanceof VisualMember;
	}

	private VisualMember[] getCells() {
		List<VisualMember> list = new ArrayList<VisualMember>();
		for (DocumentNode n : getChildArray()) {
			if (n instanceof VisualMember)
				list.add((VisualMember) n);
		}
		return list.toArray(new VisualMember[list.size()]);
	}

	/** The cell holding the member: the member itself, or the child of this table it is inside of. */
	private VisualMember getCell(DocumentNode member) {
		DocumentNode n = member;
		// Walks up to the child of this table; a member outside the table throws.
		while (n != null && n.getParent() != this)
			n = n.getParent();
		if (n == null)
			throw new IllegalArgumentException("Not in this table: " + member);
		return (VisualMember) n;
	}

	// ---- the grid ----

	/** The grid of cells, [column][row], laid out in their cells first. A merged cell fills each of its places. */
	public VisualMember[][] getChildLocations() {
		return getChildLocations(true);
	}

	/**
	 * The grid of cells, [column][row]; a merged cell fills each of its places.
	 * 
	 * @param layout true to lay the cells out in their places first; false to read the grid only
	 */
	public VisualMember[][] getChildLocations(boolean layout) {
		if (layout)
			layoutCells();
		// Places no cell covers stay null.
		VisualMember[][] grid = new VisualMember[getCols()][getRows()];
		for (VisualMember m : getCells()) {
			int c = position(m, COLUMNS), r = position(m, ROWS);
			// A span past the grid's edge is cut at the edge.
			for (int x = c; x < Math.min(grid.length, c + span(m, COLUMNS)); x++) {
				for (int y = r; y < Math.min(grid[x].length, r + span(m, ROWS)); y++)
					grid[x][y] = m;
			}
		}
		return grid;
	}

	/** The cell at the column and row. */
	public VisualMember getChildAt(int column, int row) {
		// Reads the grid without laying out; a column or row outside the grid throws.
		return getChildLocations(false)[column][row];
	}

	/** The {column, row} of the first place of the cell holding the member. */
	public int[] getColRow(VisualMember member) {
		VisualMember cell = getCell(member);
		return new int[] { position(cell, COLUMNS), position(cell, ROWS) };
	}

	/**
	 * The rectangle of the cell holding the member.
	 * 
	 * @param onCanvas true for canvas coordinates, false for coordinates from the table's top left
	 */
	public Rectangle2D getMemberCellBounds(VisualMember member, boolean onCanvas) {
		VisualMember cell = getCell(member);
		Rectangle2D r = getCellBounds(position(cell, COLUMNS), position(cell, ROWS), span(cell, COLUMNS), span(cell, ROWS));
		if (!onCanvas) {
			Rectangle2D t = getUntransformedBounds();
			r.setRect(r.getX() - t.getX(), r.getY() - t.getY(), r.getWidth(), r.getHeight());
		}
		return r;
	}

	private Rectangle2D getCellBounds(int column, int row, int columnSpan, int rowSpan) {
		Rectangle2D t = getUntransformedBounds();
		double[] x = edges(getSizes(COLUMNS), t.getX(), t.getWidth()), y = edges(getSizes(ROWS), t.getY(), t.getHeight());
		// Spans are cut at the grid's edge. Example: columns {0.5, 0.25, 0.25} over width 200 from
		// x 10 give edges 10, 110, 160, 210, so column 1 spanning 2 is at 110 and 100 wide.
		int c2 = Math.min(x.length - 1, column + columnSpan), r2 = Math.min(y.length - 1, row + rowSpan);
		return new Rectangle2D.Double(x[column], y[row], x[c2] - x[column], y[r2] - y[row]);
	}

	/** The positions of the lines between n cells of the sizes, from start over length. */
	private static double[] edges(double[] sizes, double start, double length) {
		double[] e = new double[sizes.length + 1];
		e[0] = start;
		for (int i = 0; i < sizes.length; i++)
			e[i + 1] = e[i] + sizes[i] * length;
		return e;
	}

	/** Places each cell member in its cell. */
	void layoutCells() {
		for (VisualMember m : getCells()) {
			Rectangle2D cell = getMemberCellBounds(m, true);
			// Text cells fill their cell exactly; bounds are set only when they differ.
			if (m instanceof VisualScrollPane || m instanceof VisualTextBox) {
				if (!cell.equals(m.getUntransformedBounds()))
					m.setUntransformedBounds(cell);
				continue;
			}
			Rectangle2D b = m.getBounds();
			// A member with no area cannot be scaled and is left as it is.
			if (b.getWidth() <= 0 || b.getHeight() <= 0)
				continue;
			double size = number(m, CELL_SIZE_KEY, 1);
			// The scale keeps the member's shape. Example: 50 by 20 in a 100 by 60 cell at size 1
			// gives k = min(2, 3) = 2, so 100 by 40, placed 10 down when centred.
			double k = size * Math.min(cell.getWidth() / b.getWidth(), cell.getHeight() / b.getHeight());
			double w = b.getWidth() * k, h = b.getHeight() * k;
			Rectangle2D r = new Rectangle2D.Double(cell.getX() + (cell.getWidth() - w) * number(m, H_ALIGN_KEY, .5),
					cell.getY() + (cell.getHeight() - h) * number(m, V_ALIGN_KEY, .5), w, h);
			// A small tolerance keeps rounding from setting the bounds again on every layout,
			// which runs on each paint.
			if (Math.abs(r.getX() - b.getX()) + Math.abs(r.getY() - b.getY()) + Math.abs(w - b.getWidth()) + Math.abs(h - b.getHeight()) > 1e-6)
				m.setBounds(r);
		}
	}

	private static double number(DocumentNode n, String key, double defaultValue) {
		Object v = n.getValue(key);
		return v instanceof Number ? ((Number) v).doubleValue() : defaultValue;
	}

	public void setUntransformedBounds(Rectangle2D r) {
		super.setUntransformedBounds(r);
		// Sizes are fractions, so new bounds resize every cell.
		layoutCells();
	}

	// ---- rows and columns ----

	/** Adds a row after the row (of that row's height); the table grows by it. */
	public void insertRow(int row) {
		insert(ROWS, row);
	}

	/** Adds a column after the column (of that column's width); the table grows by it. */
	public void insertColumn(int column) {
		insert(COLUMNS, column);
	}

	/** Removes the row and the cells only in it; the table shrinks by it. The last row stays. */
	public void removeRow(int row) {
		remove(ROWS, row);
	}

	/** Removes the column and the cells only in it; the table shrinks by it. The last column stays. */
	public void removeColumn(int column) {
		remove(COLUMNS, column);
	}

	private double getLength(int axis) {
		Rectangle2D t = getUntransformedBounds();
		return axis == ROWS ? t.getHeight() : t.getWidth();
	}

	private void setLength(int axis, double length) {
		Rectangle2D t = getUntransformedBounds();
		if (axis == ROWS)
			t.setRect(t.getX(), t.getY(), t.getWidth(), length);
		else
			t.setRect(t.getX(), t.getY(), length, t.getHeight());
		// Set through super, so cells are laid out only after insert or remove has updated them.
		super.setUntransformedBounds(t);
	}

	private void insert(int axis, int index) {
		double[] sizes = getSizes(axis);
		// The index is kept from -1 to the last row; -1 inserts before the first, copying its
		// size.
		index = Math.max(-1, Math.min(index, sizes.length - 1));
		double length = getLength(axis), added = sizes[Math.max(0, index)] * length;
		double[] d = new double[sizes.length + 1];
		for (int i = 0; i < d.length; i++)
			d[i] = (i <= index ? sizes[i] : i == index + 1 ? sizes[Math.max(0, index)] : sizes[i - 1]) * length;
		int other = 1 - axis;
		boolean[] covered = new boolean[other == ROWS ? getRows() : getCols()];
		for (VisualMember m : getCells()) {
			int p = position(m, axis), s = span(m, axis);
			// Cells after the new row move one on; cells spanning across it grow into it, and the
			// places they cover along the other axis need no new cell.
			if (p > index)
				m.setValue(POSITION_KEYS[axis], p + 1);
			else if (p + s - 1 > index) {
				m.setValue(SPAN_KEYS[axis], s + 1);
				for (int i = position(m, other); i < position(m, other) + span(m, other); i++)
					covered[i] = true;
			}
		}
		setSizes(axis, d);
		setLength(axis, length + added);
		// New empty cells fill only the places no spanning cell covers.
		for (int i = 0; i < covered.length; i++) {
			if (!covered[i])
				add(axis == ROWS ? createCell(i, index + 1, 1, 1) : createCell(index + 1, i, 1, 1));
		}
		layoutCells();
		setDirty(true);
	}

	private void remove(int axis, int index) {
		double[] sizes = getSizes(axis);
		// Out of range, or the last row or column, does nothing.
		if (sizes.length <= 1 || index < 0 || index >= sizes.length)
			return;
		double length = getLength(axis);
		double[] d = new double[sizes.length - 1];
		for (int i = 0; i < d.length; i++)
			d[i] = sizes[i < index ? i : i + 1] * length;
		for (VisualMember m : getCells()) {
			int p = position(m, axis), s = span(m, axis);
			if (p > index)
				m.setValue(POSITION_KEYS[axis], p - 1);
			else if (p + s - 1 >= index) {
				if (s == 1)
					remove(m);
				else
					m.setValue(SPAN_KEYS[axis], s - 1);
			}
		}
		setSizes(axis, d);
		// The table shrinks by the removed row's share of its length.
		setLength(axis, length - sizes[index] * length);
		layoutCells();
		setDirty(true);
	}

	// ---- merging ----

	/**
	 * Merges the cells of those IDs, which must together fill a rectangle of the grid, into one:
	 * the first cell spans the rectangle and takes the text of the other text cells, which go.
	 * 
	 * @return the merged cell
	 */
	public VisualComponent mergeCells(long[] ids) {
		Set<Long> set = new HashSet<Long>();
		for (long id : ids)
			set.add(id);
		VisualMember[][] grid = getChildLocations(false);
		// IDs that name no cell of this table are ignored.
		int c1 = Integer.MAX_VALUE, r1 = Integer.MAX_VALUE, c2 = -1, r2 = -1;
		List<VisualMember> cells = new ArrayList<VisualMember>();
		for (VisualMember m : getCells()) {
			if (!set.contains(m.getID()))
				continue;
			cells.add(m);
			c1 = Math.min(c1, position(m, COLUMNS));
			r1 = Math.min(r1, position(m, ROWS));
			c2 = Math.max(c2, position(m, COLUMNS) + span(m, COLUMNS) - 1);
			r2 = Math.max(r2, position(m, ROWS) + span(m, ROWS) - 1);
		}
		if (cells.size() < 2)
			throw new IllegalArgumentException("Merging needs two cells of this table.");
		for (int c = c1; c <= c2; c++) {
			for (int r = r1; r <= r2; r++) {
				// Every place of the bounding rectangle must hold a chosen cell; an empty place
				// also fails. Nothing is changed before this check passes.
				if (!cells.contains(grid[c][r]))
					throw new IllegalArgumentException("The cells do not fill a rectangle.");
			}
		}
		// The top-left cell is kept and spans the rectangle.
		VisualMember kept = grid[c1][r1];
		VisualTextBox text = VisualMemberUtils.getTextBox(kept);
		for (VisualMember m : cells) {
			if (m == kept)
				continue;
			VisualTextBox t = VisualMemberUtils.getTextBox(m);
			// Text is carried over only when both cells have text boxes; blank texts are dropped.
			if (text != null && t != null && t.getText().trim().length() > 0)
				text.setText(text.getText().length() == 0 ? t.getText() : text.getText() + "\n" + t.getText());
			remove(m);
		}
		setPlace(kept, c1, r1, c2 - c1 + 1, r2 - r1 + 1);
		layoutCells();
		setDirty(true);
		return kept;
	}

	/**
	 * Splits each merged cell of those IDs into one cell per row it spans (horizontal) or per
	 * column it spans; the cell keeps its first place and the new cells are empty text cells with
	 * its background.
	 */
	public void split(long[] ids, boolean horizontal) {
		int axis = horizontal ? ROWS : COLUMNS, other = 1 - axis;
		Set<Long> set = new HashSet<Long>();
		for (long id : ids)
			set.add(id);
		for (VisualMember m : getCells()) {
			int s = span(m, axis);
			// Only chosen cells spanning two or more on this axis are split.
			if (!set.contains(m.getID()) || s < 2)
				continue;
			m.setValue(SPAN_KEYS[axis], 1);
			for (int i = 1; i < s; i++) {
				int p = position(m, axis) + i;
				// Each new cell spans the other axis as the split cell did.
				VisualMember cell = axis == ROWS ? createCell(position(m, other), p, span(m, other), 1)
						: createCell(p, position(m, other), 1, span(m, other));
				cell.setValue(CELL_BACKGROUND_KEY, m.getValue(CELL_BACKGROUND_KEY));
				add(cell);
			}
		}
		layoutCells();
		setDirty(true);
	}

	// ---- fill and grid ----

	public Paint getFill() {
		return (Paint) getValue(FILL_KEY);
	}

	public void setFill(Paint p) {
		setValue(FILL_KEY, p);
		setDirty(true);
	}

	public boolean isFillActive() {
		// The fill counts as active only when one is set.
		return !Boolean.FALSE.equals(getValue(FILL_ACTIVE_KEY)) && getFill() != null;
	}

	public void setFillActive(boolean b) {
		setValue(FILL_ACTIVE_KEY, b ? null : Boolean.FALSE);
		setDirty(true);
	}

	/** The stroke the grid is drawn with. */
	public BasicStroke getStroke() {
		BasicStroke s = (BasicStroke) getValue(STROKE_KEY);
		return s == null ? new BasicStroke(1) : s;
	}

	public void setStroke(BasicStroke s) {
		setValue(STROKE_KEY, s);
		setDirty(true);
	}

	/** The width of a stroke (1 for a stroke that is not a BasicStroke). */
	public double getStrokeWidth(Object stroke) {
		return stroke instanceof BasicStroke ? ((BasicStroke) stroke).getLineWidth() : 1;
	}

	/** The colour of the grid. */
	public Color getGridColor() {
		Paint p = (Paint) getValue(STROKE_PAINT_KEY);
		return p instanceof Color ? (Color) p : Color.black;
	}

	public void setGridColor(Color c) {
		setValue(STROKE_PAINT_KEY, c);
		setDirty(true);
	}

	public boolean isStrokeActive() {
		// The grid is off unless set; the constructor turns it on.
		return Boolean.TRUE.equals(getValue(STROKE_ACTIVE_KEY));
	}

	public void setStrokeActive(boolean b) {
		setValue(STROKE_ACTIVE_KEY, b ? Boolean.TRUE : null);
		setDirty(true);
	}

	// ---- painting ----

	protected void paintContents(Graphics2D g, float tick) {
		// Laying out first keeps cells in step with changed bounds or sizes.
		layoutCells();
		Rectangle2D t = getUntransformedBounds();
		if (isFillActive()) {
			g.setPaint(getFill());
			g.fill(t);
		}
		VisualMember[] cells = getCells();
		for (VisualMember m : cells) {
			Object c = m.getValue(CELL_BACKGROUND_KEY);
			// Only Color backgrounds are painted; other values are ignored.
			if (c instanceof Color) {
				g.setColor((Color) c);
				g.fill(getMemberCellBounds(m, true));
			}
		}
		for (VisualMember m : cells) {
			Graphics2D g2 = (Graphics2D) g.create();
			// Each cell is clipped to its own cell.
			g2.clip(getMemberCellBounds(m, true));
			m.paint(tick, g2, true);
			g2.dispose();
		}
		if (!isStrokeActive())
			return;
		g.setColor(getGridColor());
		g.setStroke(getStroke());
		// Each cell's own rectangle is drawn, so no line runs inside a merged cell, then the
		// table's edge.
		for (VisualMember m : cells)
			g.draw(getMemberCellBounds(m, true));
		g.draw(t);
	}
}
