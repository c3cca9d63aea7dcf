/*
 * Checks that a landscape two-by-two PrintLayout spreads frames over 792 by 612 point sheets, four
 * to a sheet, and fits each frame into its padded cell. Tile does not draw pixels. It records
 * where the sheet's transform puts its origin. All six tiles share one corners list, which fills
 * in paint order. The test then checks a flip pattern, the Printable's page count, and that
 * setProperty reports a change only once.
 */
package com.t4l.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.awt.Paintable;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class PrintLayoutTest {
	/** A frame-sized tile that records where on the sheet its top left corner lands. */
	static class Tile implements Paintable {
		final List<Point2D> corners;

		Tile(List<Point2D> corners) {
			this.corners = corners;
		}

		public int getWidth() {
			return 400;
		}

		public int getHeight() {
			return 300;
		}

		public void paint(Graphics g, boolean topLeft) {
			// The current transform maps the tile's own origin to sheet coordinates. Since the
			// frame is scaled and centred in its cell, that point is the frame's top left corner
			// on the sheet.
			corners.add(((Graphics2D) g).getTransform().transform(new Point2D.Double(0, 0), null));
		}
	}

	@Test
	public void fourFramesPerSheet() throws Exception {
		PrintLayout layout = new PrintLayout();
		layout.setOrientation(PageFormat.LANDSCAPE);
		layout.setColumns(2);
		layout.setRows(2);
		layout.setInsets(new Insets(36, 36, 36, 36));
		layout.setInnerPadding(20);
		List<Point2D> corners = new ArrayList<Point2D>();
		Paintable[] frames = new Paintable[6];
		for (int i = 0; i < frames.length; i++)
			frames[i] = new Tile(corners);

		Paintable[] sheets = layout.createPaintables(frames, 0, 2);
		assertEquals(2, sheets.length);
		assertEquals(4, ((LayoutPaintable) sheets[0]).getPaintables().length);
		assertEquals(2, ((LayoutPaintable) sheets[1]).getPaintables().length);
		assertEquals(792, sheets[0].getWidth());
		assertEquals(612, sheets[0].getHeight());

		// cells of 350 x 260 points; a 400 x 300 frame scales by 0.8667 to 346.7 x 260, centred
		BufferedImage img = new BufferedImage(792, 612, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		sheets[0].paint(g, true);
		g.dispose();
		assertEquals(4, corners.size());
		// Worked numbers: each cell is (792 - 72 - 20) / 2 = 350 wide and (612 - 72 - 20) / 2 =
		// 260 high. x is 36 + (350 - 346.67) / 2 = 37.67, and the next column adds 350 + 20.
		// Height has no slack, so y is 36 and then 36 + 260 + 20 = 316.
		double[][] expected = { { 37.67, 36 }, { 407.67, 36 }, { 37.67, 316 }, { 407.67, 316 } };
		for (int i = 0; i < 4; i++) {
			assertEquals(expected[i][0], corners.get(i).getX(), .01, "x of frame " + i);
			assertEquals(expected[i][1], corners.get(i).getY(), .01, "y of frame " + i);
		}

		// a flipped cell is turned about its centre: its corner is the tile's far corner
		corners.clear();
		layout.setFlipPattern(new int[] { 1, 0 });
		g = img.createGraphics();
		// Only the second sheet is made here, and it holds two frames, as the two recorded corners
		// show.
		layout.createPaintables(frames, 1, 1)[0].paint(g, true);
		g.dispose();
		assertEquals(2, corners.size());
		// After a half turn about the cell centre, the origin lands at the frame's bottom right:
		// 37.67 + 346.67 across and 36 + 260 down.
		assertEquals(37.67 + 346.67, corners.get(0).getX(), .01);
		assertEquals(36 + 260, corners.get(0).getY(), .01);

		Printable printable = layout.createPrintable(frames, 0, 5);
		PageFormat pf = layout.createPageFormat();
		assertEquals(PageFormat.LANDSCAPE, pf.getOrientation());
		g = img.createGraphics();
		// Printable page indexes start at 0. With six frames at four a sheet, index 1 is the last
		// sheet, so index 2 is past the end.
		assertEquals(Printable.PAGE_EXISTS, printable.print(g, pf, 1));
		assertEquals(Printable.NO_SUCH_PAGE, printable.print(g, pf, 2));
		g.dispose();
		// setProperty returns true when it changes the value and false when the value is already
		// set, as the repeated call shows.
		assertTrue(layout.setProperty("format", Integer.valueOf(4)));
		assertTrue(!layout.setProperty("format", Integer.valueOf(4)));
	}
}
