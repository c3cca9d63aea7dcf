/*
 * Checks how Guides.snap moves a coordinate. It stays unchanged while snapping is off, then moves
 * to a nearby visible guide of the matching orientation, or to a grid line of the spacing given as
 * the third argument. It also checks that clear keeps guides while they are locked.
 */
package com.t4l.awt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class GuidesTest {

	@Test
	public void positionsSnapToTheNearestGuideOrGridLineOnlyWhenSnappingIsOn() {
		Guides g = new Guides();
		g.addGuide(false, 100);
		g.addGuide(false, 104);
		g.addGuide(true, 50);
		assertEquals(102.0, g.snap(false, 102, 0), "snapping off");
		g.setGuideSnapOn(true);
		assertEquals(104.0, g.snap(false, 103, 0), "nearest vertical guide");
		assertEquals(50.0, g.snap(true, 47, 0), "horizontal guide");
		// 120 is 16 away from the nearest guide at 104, too far to snap, and grid snapping is
		// still off.
		assertEquals(120.0, g.snap(false, 120, 0), "too far from any guide");
		g.setGridSnapOn(true);
		assertEquals(120.0, g.snap(false, 122, 40), "grid line when no guide is near");
		assertEquals(100.0, g.snap(false, 100, 33), "on a guide it stays, though a grid line is near");
		g.setVisible(false);
		assertEquals(100.0, g.snap(false, 101, 50), "hidden guides do not snap; the grid line at 100 does");

		g.setLocked(true);
		g.clear();
		assertEquals(3, g.getGuidesCount(), "locked guides stay");
		g.setLocked(false);
		g.clear();
		assertEquals(0, g.getGuidesCount());
	}
}
