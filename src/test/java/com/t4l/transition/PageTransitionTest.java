/*
 * Paints transitions from PageTransition.get between a solid red page and a solid blue page on 40
 * by 20 images, then samples single pixels. A blend at 500 of 1000 gives about half of each
 * colour, pure red at 0 and pure blue at the end. A rightward wipe at the halfway mark leaves blue
 * on the left and red on the right. Asking for the PDF type returns a PdfTransition instead.
 */
package com.t4l.transition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PdfTransition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

public class PageTransitionTest {
	private static BufferedImage filled(Color c) {
		BufferedImage bi = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, 40, 20);
		g.dispose();
		return bi;
	}

	/**
	 * time is measured against the duration given to get. The from page is red and the to page is
	 * blue.
	 */
	private static BufferedImage paintAt(PageTransitionObj t, long time) {
		BufferedImage bi = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		t.paint(g, filled(Color.red), filled(Color.blue), time);
		g.dispose();
		return bi;
	}

	@Test
	public void midpointMixesBothPages() {
		PageTransitionObj blend = (PageTransitionObj) PageTransition.get(PageTransitionConstants.PAGE_XTION_TYPE_T4L_APP,
				BricTransitionRenderer.BLEND, null, 1000);
		Color mid = new Color(paintAt(blend, 500).getRGB(20, 10));
		// Half red and half blue gives about 128 in each channel. The bound of under 3 allows up
		// to 2 for rounding in the blend.
		assertTrue(Math.abs(mid.getRed() - 128) < 3 && Math.abs(mid.getBlue() - 128) < 3, mid.toString());
		assertEquals(Color.red.getRGB(), paintAt(blend, 0).getRGB(20, 10));
		assertEquals(Color.blue.getRGB(), paintAt(blend, 1000).getRGB(20, 10));

		PageTransitionObj wipe = (PageTransitionObj) PageTransition.get(PageTransitionConstants.PAGE_XTION_TYPE_T4L_APP,
				BricTransitionRenderer.WIPE, new TransitionOption("bricTransitions.options.right"), 1000);
		BufferedImage half = paintAt(wipe, 500);
		// At 500 of 1000 the wipe has covered about half the 40-pixel width from the left, so x 5
		// is already blue and x 35 still red.
		assertEquals(Color.blue.getRGB(), half.getRGB(5, 10));
		assertEquals(Color.red.getRGB(), half.getRGB(35, 10));

		assertTrue(PageTransition.get(PageTransitionConstants.PAGE_XTION_TYPE_PDF, BricTransitionRenderer.WIPE, null, 1500) instanceof PdfTransition);
	}
}
