/*
 * Checks chroma keying. A Chromakey clears the alpha of pixels close to its key colour, within the
 * tolerance set by setChromaRange, and leaves other pixels untouched. It behaves the same when
 * used directly and through the multi-filter it creates. A second test checks that
 * BasicMultiFilter desaturates, and that replaceChromaValues copies a global key's chroma settings
 * into a member filter.
 */
package com.t4l.raster.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

public class ChromakeyTest {
	static final int GREEN = 0xff00ff00, NEAR_GREEN = 0xff14e61e, RED = 0xffff0000, WHITE = 0xffffffff, SKIN = 0xffe0b090;

	/**
	 * Builds a one-row ARGB image with one pixel per column, so getRGB(i, 0) reads back the i-th
	 * value.
	 */
	static BufferedImage image(int... argb) {
		BufferedImage bi = new BufferedImage(argb.length, 1, BufferedImage.TYPE_INT_ARGB);
		bi.setRGB(0, 0, argb.length, 1, argb, 0, argb.length);
		return bi;
	}

	/** As Frames keys a member: its Chromakey as a multi-filter, then the member's image filtered. */
	@Test
	public void keyingRemovesTheKeyColourWithinTheToleranceAndKeepsTheRest() {
		Chromakey key = new Chromakey();
		key.setChromaKeyColor(Color.green);
		// The range is set while keying is still off, to show that a range alone changes nothing.
		// At -0.5 NEAR_GREEN is taken; at -1 it survives.
		key.setChromaRange(-0.5f);
		BufferedImage off = image(GREEN, RED);
		key.filter(off);
		assertEquals(GREEN, off.getRGB(0, 0), "keying off changes nothing");

		key.setChromaKeying(true);
		for (ImageFilter f : new ImageFilter[] { key, key.createAsMultiFilter() }) {
			BufferedImage bi = image(GREEN, NEAR_GREEN, RED, WHITE, SKIN);
			f.filter(bi);
			// The unsigned shift by 24 isolates the alpha byte, and zero means the pixel became
			// fully transparent.
			assertEquals(0, bi.getRGB(0, 0) >>> 24, "the key colour goes");
			assertEquals(0, bi.getRGB(1, 0) >>> 24, "a nearby green, within the tolerance, goes");
			assertEquals(RED, bi.getRGB(2, 0));
			assertEquals(WHITE, bi.getRGB(3, 0));
			assertEquals(SKIN, bi.getRGB(4, 0));
		}

		key.setChromaRange(-1f);
		BufferedImage narrow = image(GREEN, NEAR_GREEN);
		key.filter(narrow);
		assertEquals(0, narrow.getRGB(0, 0) >>> 24);
		assertEquals(NEAR_GREEN, narrow.getRGB(1, 0), "the narrowest tolerance keeps the nearby green");
	}

	@Test
	public void multiFilterAdjustsColoursAndCopiesChromaValues() {
		BasicMultiFilter f = new BasicMultiFilter();
		f.setSaturate(-1);
		BufferedImage bi = image(RED);
		f.filter(bi);
		int p = bi.getRGB(0, 0);
		// The shifts pull red from bits 16 to 23, green from 8 to 15 and blue from 0 to 7. All
		// three equal means a grey.
		assertTrue(((p >> 16) & 0xff) == (p & 0xff) && ((p >> 8) & 0xff) == (p & 0xff), "no saturation gives grey");

		Chromakey global = new Chromakey();
		global.setChromaKeying(true);
		global.setChromaKeyColor(Color.blue);
		MultiFilter member = new BasicMultiFilter();
		// The global key is the source and the member is the target. Afterwards the member has the
		// same chroma settings and reports itself as used.
		Chromakey.replaceChromaValues(new ImageFilter[] { global }, new ImageFilter[] { member });
		assertTrue(global.chromaEquals(member) && member.isUsed());
	}
}
