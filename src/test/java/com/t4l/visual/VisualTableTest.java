/*
 * These tests check that a canvas holding a bold text box and a 2 by 2 table paints each part in
 * the right place, and that the same pixels come back after a save to a zip and a read. A second
 * test merges two table cells and splits them again. The paint helper renders a canvas into an
 * image of the canvas's own size. The hasDarkPixel helper then scans a rectangle of that image for
 * ink.
 */
package com.t4l.visual;

import static org.junit.jupiter.api.Assertions.*;

import com.t4l.doc.MetaInfo;
import com.t4l.text.BasicElement;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipReader;
import com.t4l.xml.XMLZipWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.text.SimpleAttributeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class VisualTableTest {
	/**
	 * JUnit gives each test a fresh temporary folder, which is where the zip written by the first
	 * test goes.
	 */
	@TempDir
	File dir;

	/**
	 * The image is exactly the canvas size, so pixel coordinates equal canvas coordinates. The
	 * graphics are disposed before the image is returned.
	 */
	private static BufferedImage paint(VisualCanvas c) {
		BufferedImage bi = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		c.paint(g, false);
		g.dispose();
		return bi;
	}

	/**
	 * The mask keeps the lowest byte of the ARGB value, the blue channel, and anything under 0x80
	 * counts as dark: white gives 0xff and black gives 0. Start points are truncated to int, and
	 * each loop runs while below the max, so a rectangle from 10.5 to 20 scans pixels 10 through
	 * 19.
	 */
	private static boolean hasDarkPixel(BufferedImage bi, Rectangle2D r) {
		for (int y = (int) r.getY(); y < r.getMaxY(); y++) {
			for (int x = (int) r.getX(); x < r.getMaxX(); x++) {
				if ((bi.getRGB(x, y) & 0xff) < 0x80)
					return true;
			}
		}
		return false;
	}

	@Test
	public void textAndTablePaintWhereTheyAreAndOpenAgainTheSame() throws Exception {
		VisualCanvasGroup root = new VisualCanvasGroup(false);
		VisualCanvas canvas = new VisualCanvas(Color.white, 320, 200);
		root.add(canvas);
		VisualTextBox text = new VisualTextBox("Hello", false);
		SimpleAttributeSet big = new SimpleAttributeSet();
		// The size of 40 is why the box's height is expected to exceed 40 once the box is placed.
		big.addAttribute(BasicElement.FontSize, 40);
		big.addAttribute(BasicElement.Bold, Boolean.TRUE);
		text.setAttributes(big);
		text.translate(10, 10);
		VisualTable table = new VisualTable(2, 2);
		// As the second test's bounds show, a new 2 by 2 table has cells 100 wide and 30 high, so
		// this one covers x 100 to 300 and y 120 to 180. The first index of getChildAt is the
		// column.
		table.translate(100, 120);
		table.setFill(Color.yellow);
		table.getChildAt(1, 1).setValue(VisualTable.CELL_BACKGROUND_KEY, Color.green);
		canvas.add(text, true);
		canvas.add(table, true);

		// The bounds are read after the box is added, so they reflect the box grown to fit its
		// text.
		Rectangle2D t = text.getBounds();
		assertTrue(t.getHeight() > 40, "the box grows to its text: " + t);
		BufferedImage before = paint(canvas);
		assertTrue(hasDarkPixel(before, t));
		// This is a 30 by 50 strip just right of the text box, which must hold no ink: the text
		// paints only inside its own bounds.
		assertFalse(hasDarkPixel(before, new Rectangle2D.Double(t.getMaxX() + 1, 10, 30, 50)));
		// (150,135) lies in cell (0,0), which shows the table fill. (250,165) lies in cell (1,1),
		// at x 200 to 300 and y 150 to 180, which shows its own green background. (200,140) sits
		// on the border between the columns. (90,160) lies left of the table, on the white canvas.
		assertEquals(Color.yellow.getRGB(), before.getRGB(150, 135));
		assertEquals(Color.green.getRGB(), before.getRGB(250, 165));
		assertEquals(Color.black.getRGB(), before.getRGB(200, 140));
		assertEquals(Color.white.getRGB(), before.getRGB(90, 160));

		File file = new File(dir, "doc.zip");
		// run() is called directly, so the zip is fully written before the reader opens it.
		new XMLZipWriter(file, new XMLDocumentWrapper(root), MetaInfo.EmbeddedPreviews.NONE).run();
		VisualCanvas read = ((VisualCanvasGroup) new XMLZipReader(file).read()).getCanvas(0);
		// Members come back in the order they were added: the text box at index 0 and the table at
		// index 1.
		VisualTable readTable = (VisualTable) read.getMembers()[1];
		assertEquals("Hello", ((VisualTextBox) read.getMembers()[0]).getText());
		// Cell IDs survive the round trip, not just the cell contents.
		assertEquals(table.getChildAt(1, 1).getID(), readTable.getChildAt(1, 1).getID());
		BufferedImage after = paint(read);
		// Every pixel is compared, and the message names the failing x,y.
		for (int y = 0; y < before.getHeight(); y++) {
			for (int x = 0; x < before.getWidth(); x++)
				assertEquals(before.getRGB(x, y), after.getRGB(x, y), x + "," + y);
		}
	}

	@Test
	public void cellsMergeIntoOneAndSplitAgain() {
		VisualTable table = new VisualTable(2, 2);
		// Each cell holds a text box as its first child.
		VisualTextBox a = (VisualTextBox) table.getChildAt(0, 0).getChildAt(0), b = (VisualTextBox) table.getChildAt(1, 0).getChildAt(0);
		a.setText("a");
		b.setText("b");
		// These are the IDs of the two cells of the top row, columns 0 and 1.
		long[] row = { table.getChildAt(0, 0).getID(), table.getChildAt(1, 0).getID() };
		try {
			// Cell (0,0) and cell (1,1) lie on a diagonal and do not fill a rectangle. The merge
			// must throw and leave all 4 cells in place.
			table.mergeCells(new long[] { row[0], table.getChildAt(1, 1).getID() });
			fail("cells that fill no rectangle were merged");
		} catch (IllegalArgumentException e) {
			assertEquals(4, table.getChildCount());
		}

		// The merge returns the surviving cell, the top-left one, and both grid slots of the top
		// row now point to it, leaving 3 children.
		VisualComponent merged = table.mergeCells(row);
		VisualMember[][] grid = table.getChildLocations();
		assertEquals(3, table.getChildCount());
		assertSame(merged, grid[0][0]);
		assertSame(merged, grid[1][0]);
		assertNotSame(merged, grid[0][1]);
		// The texts of the merged cells are joined with a newline into the surviving cell's box.
		assertEquals("a\nb", a.getText());
		// Two 100-wide columns in one 30-high row give 0,0,200,30.
		assertEquals(new Rectangle2D.Double(0, 0, 200, 30), table.getMemberCellBounds((VisualMember) merged, false));
		assertEquals(200, merged.getBounds().getWidth(), 1e-9);

		// Splitting puts the survivor back in slot [0][0] at one column's width of 100, and a new
		// cell fills slot [1][0].
		table.split(new long[] { merged.getID() }, false);
		grid = table.getChildLocations();
		assertEquals(4, table.getChildCount());
		assertSame(merged, grid[0][0]);
		assertNotSame(merged, grid[1][0]);
		assertEquals(100, merged.getBounds().getWidth(), 1e-9);
	}
}
