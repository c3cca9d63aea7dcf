package com.t4l.print;

import com.t4l.awt.Paintable;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * How tiles (pages, cards, frames) are laid out on printed sheets: a grid of rows and columns
 * inside the sheet's margins, with padding between the cells. Each tile is scaled to fit its cell,
 * keeping its proportions, and centred in it; the flip pattern turns some cells upside down (for
 * tent cards and folded cards). Sizes are in points (1/72 inch) on a US Letter sheet.
 * <p>
 * Changes fire property changes named "rows", "columns", "orientation", "insets",
 * "innerPadding", "flipPattern", or the key of a {@link #setProperty(String, Object) property}.
 */
public class PrintLayout {
	private final PropertyChangeSupport support = new PropertyChangeSupport(this);
	private final Map<String, Object> properties = new HashMap<String, Object>();
	/**
	 * A new Paper is US Letter, 612 by 792 points. Its own margins are replaced in
	 * createPageFormat.
	 */
	private final Paper paper = new Paper();
	private int rows = 1, columns = 1, innerPadding = 18;
	private int orientation = PageFormat.PORTRAIT;
	private Insets insets = new Insets(36, 36, 36, 36);
	private int[] flipPattern = { 0 };

	public void addPropertyChangeListener(PropertyChangeListener l) {
		support.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		support.removePropertyChangeListener(l);
	}

	public int getRows() {
		return rows;
	}

	public void setRows(int rows) {
		if (rows < 1)
			throw new IllegalArgumentException("rows (" + rows + ") must be positive");
		int old = this.rows;
		this.rows = rows;
		// PropertyChangeSupport sends no event when the old and new values are equal.
		support.firePropertyChange("rows", old, rows);
	}

	public int getColumns() {
		return columns;
	}

	public void setColumns(int columns) {
		if (columns < 1)
			throw new IllegalArgumentException("columns (" + columns + ") must be positive");
		int old = this.columns;
		this.columns = columns;
		support.firePropertyChange("columns", old, columns);
	}

	/** PageFormat.PORTRAIT or PageFormat.LANDSCAPE. */
	public int getOrientation() {
		return orientation;
	}

	/** @return whether the orientation changed */
	public boolean setOrientation(int orientation) {
		if (orientation != PageFormat.PORTRAIT && orientation != PageFormat.LANDSCAPE)
			throw new IllegalArgumentException("unsupported orientation: " + orientation);
		int old = this.orientation;
		if (old == orientation)
			return false;
		this.orientation = orientation;
		support.firePropertyChange("orientation", old, orientation);
		return true;
	}

	/** The sheet's margins in points. */
	public Insets getInsets() {
		// A copy is returned so callers cannot change the stored margins.
		return (Insets) insets.clone();
	}

	public void setInsets(Insets insets) {
		Insets old = this.insets;
		// A copy is stored so later changes to the caller's Insets have no effect. Equal insets
		// fire no event.
		this.insets = (Insets) insets.clone();
		support.firePropertyChange("insets", old, insets);
	}

	/** The space between neighbouring cells, in points. */
	public int getInnerPadding() {
		return innerPadding;
	}

	public void setInnerPadding(int innerPadding) {
		int old = this.innerPadding;
		this.innerPadding = innerPadding;
		support.firePropertyChange("innerPadding", old, innerPadding);
	}

	/**
	 * Which cells are turned upside down: cell i of a sheet is flipped when
	 * pattern[i % pattern.length] is 1.
	 */
	public void setFlipPattern(int[] pattern) {
		if (pattern.length == 0)
			throw new IllegalArgumentException("empty flip pattern");
		int[] old = flipPattern;
		flipPattern = pattern.clone();
		// The arrays are compared by content because PropertyChangeSupport compares them by
		// identity and would always fire.
		if (!Arrays.equals(old, pattern))
			support.firePropertyChange("flipPattern", old, pattern);
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	/**
	 * Stores a setting of the print job (such as the format or whether to print borders).
	 * 
	 * @return whether the value changed
	 */
	public boolean setProperty(String key, Object value) {
		Object old = properties.get(key);
		// This is a null-safe comparison. Setting the same value, or null over null, fires nothing
		// and returns false.
		if (old == null ? value == null : old.equals(value))
			return false;
		properties.put(key, value);
		support.firePropertyChange(key, old, value);
		return true;
	}

	/** The size of a sheet in points, for the current orientation. */
	private int getSheetWidth() {
		// Landscape swaps the paper's width and height. The cast drops any fraction of a point.
		return (int) (orientation == PageFormat.PORTRAIT ? paper.getWidth() : paper.getHeight());
	}

	private int getSheetHeight() {
		return (int) (orientation == PageFormat.PORTRAIT ? paper.getHeight() : paper.getWidth());
	}

	/** A page format for the sheet: its orientation, and the whole paper printable. */
	public PageFormat createPageFormat() {
		Paper p = (Paper) paper.clone();
		// The whole paper is made printable because each Sheet paints its own margins.
		p.setImageableArea(0, 0, p.getWidth(), p.getHeight());
		PageFormat pf = new PageFormat();
		pf.setPaper(p);
		pf.setOrientation(orientation);
		return pf;
	}

	/**
	 * The sheets holding the tiles, as many tiles per sheet as the grid has cells.
	 * 
	 * @param firstSheet the index of the first sheet wanted
	 * @param sheetCount how many sheets are wanted (fewer are returned when the tiles run out)
	 */
	public Paintable[] createPaintables(Paintable[] tiles, int firstSheet, int sheetCount) {
		int perSheet = rows * columns;
		List<Paintable> sheets = new ArrayList<Paintable>();
		// The loop stops after sheetCount sheets or once a sheet would start past the last tile.
		// Example: 10 tiles on a 2 by 2 grid give sheets 0 to 2.
		for (int s = firstSheet; s < firstSheet + sheetCount && s * perSheet < tiles.length; s++) {
			// The last sheet may hold fewer tiles. In that example it holds 2.
			Paintable[] onSheet = new Paintable[Math.min(perSheet, tiles.length - s * perSheet)];
			System.arraycopy(tiles, s * perSheet, onSheet, 0, onSheet.length);
			sheets.add(new Sheet(onSheet));
		}
		return sheets.toArray(new Paintable[sheets.size()]);
	}

	/** Prints the sheets {@link #createPaintables} makes, one per page. */
	public Printable createPrintable(Paintable[] tiles, int firstSheet, int sheetCount) {
		return new SheetPrintable(createPaintables(tiles, firstSheet, sheetCount));
	}

	/** Prints sheets one per page, each scaled down if needed to fit the page's printable area. */
	static class SheetPrintable implements Printable {
		final Paintable[] sheets;

		SheetPrintable(Paintable[] sheets) {
			this.sheets = sheets;
		}

		public int print(Graphics g, PageFormat pf, int pageIndex) {
			if (pageIndex < 0 || pageIndex >= sheets.length)
				return NO_SUCH_PAGE;
			Paintable sheet = sheets[pageIndex];
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				g2.translate(pf.getImageableX(), pf.getImageableY());
				// min(1, …) shrinks a sheet to fit the page but never enlarges it.
				double scale = Math.min(1, Math.min(pf.getImageableWidth() / sheet.getWidth(),
						pf.getImageableHeight() / sheet.getHeight()));
				g2.scale(scale, scale);
				sheet.paint(g2, true);
			} finally {
				g2.dispose();
			}
			return PAGE_EXISTS;
		}
	}

	/** One sheet: the layout's settings at the time it was made, and its tiles. */
	class Sheet implements LayoutPaintable {
		final Paintable[] tiles;
		/**
		 * These fields copy the layout's settings when the sheet is made, so later changes to the
		 * layout do not alter sheets already made.
		 */
		final int width = getSheetWidth(), height = getSheetHeight(), rowCount = rows, columnCount = columns,
				padding = innerPadding;
		final Insets margins = getInsets();
		final int[] flips = flipPattern.clone();

		Sheet(Paintable[] tiles) {
			this.tiles = tiles;
		}

		public Paintable[] getPaintables() {
			return tiles.clone();
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public void paint(Graphics g, boolean topLeft) {
			// Example: a 612 point wide sheet with 36 point margins, 2 columns and 18 points of
			// padding gives (612 − 72 − 18) / 2 = 261 points per cell.
			double cellWidth = (width - margins.left - margins.right - (columnCount - 1) * padding)
					/ (double) columnCount;
			double cellHeight = (height - margins.top - margins.bottom - (rowCount - 1) * padding) / (double) rowCount;
			for (int i = 0; i < tiles.length; i++) {
				Paintable tile = tiles[i];
				// A null or empty tile leaves its cell blank. The index still advances, so the
				// following tiles keep their cells.
				if (tile == null || tile.getWidth() <= 0 || tile.getHeight() <= 0)
					continue;
				// Cells are filled in rows: tile i sits in column i % columnCount and row i /
				// columnCount.
				double x = margins.left + (i % columnCount) * (cellWidth + padding);
				double y = margins.top + (i / columnCount) * (cellHeight + padding);
				double scale = Math.min(cellWidth / tile.getWidth(), cellHeight / tile.getHeight());
				double w = tile.getWidth() * scale, h = tile.getHeight() * scale;
				Graphics2D g2 = (Graphics2D) g.create();
				try {
					AffineTransform tx = new AffineTransform();
					// The tile is centred in its cell. The turn about (w/2, h/2) comes before the
					// scale, so it happens in scaled units about the tile's centre.
					tx.translate(x + (cellWidth - w) / 2, y + (cellHeight - h) / 2);
					if (flips[i % flips.length] == 1)
						tx.rotate(Math.PI, w / 2, h / 2);
					tx.scale(scale, scale);
					g2.transform(tx);
					// The clip is in tile units, so a tile cannot paint outside its own box.
					g2.clipRect(0, 0, tile.getWidth(), tile.getHeight());
					tile.paint(g2, true);
				} finally {
					g2.dispose();
				}
			}
		}

		public String toString() {
			return "Sheet" + Arrays.asList(tiles);
		}
	}
}
