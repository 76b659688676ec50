/*
 * Exercises the Session marker helpers. Side by side, each bar is 200 px wide and a marker's x is
 * its frame scaled by width over total minus one. For example, frame 50 of 101 lands at 50 * 200 /
 * 100 = 100.
 */
package com.belrarix.karting;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SessionMarkersTest {

	@Test
	void markersStaySortedSkipDuplicatesAndSitOnTheirBars() {
		Session session = new Session(320, 180, null, "a.mp4", "b.mp4");
		// side by side, each bar is half of 400
		session.addMarkers(400, 101, 51, 50, 10);
		session.addMarkers(400, 101, 51, 20, 40);
		// Repeating the first pair adds nothing, and the earlier frame 20 is still sorted first.
		session.addMarkers(400, 101, 51, 50, 10);
		assertEquals(2, session.markers.size());
		assertArrayEquals(new int[] { 20, 40, 40, 160 }, session.markers.get(0));
		assertArrayEquals(new int[] { 50, 10, 100, 40 }, session.markers.get(1));

		// x 101 and 159 are one pixel off the stored 100 and 160 and still match, while 102 does
		// not.
		assertEquals(1, session.getMarkersIndex(1, 101));
		assertEquals(0, session.getMarkersIndex(2, 159));
		assertEquals(-1, session.getMarkersIndex(1, 102));

		// stacked, each bar is the full width
		session.horizontal = false;
		session.resizeMarkers(400, 101, 0);
		// Stacked, the first x is rescaled to 50 * 400 / 100 = 200.
		assertArrayEquals(new int[] { 50, 10, 200, 40 }, session.markers.get(1));

		session.removeMarker(0);
		assertEquals(50, session.getMarker(0)[0]);
	}

	@Test
	void progressRunsFromZeroToTheFullWidthAndMarksNegativeFrames() {
		assertEquals(0, Session.getProgressX(0, 101, 500));
		assertEquals(250, Session.getProgressX(50, 101, 500));
		// The last frame, 100 of 101, reaches the full 500.
		assertEquals(500, Session.getProgressX(100, 101, 500));
		assertEquals(-1, Session.getProgressX(-1, 101, 500));
	}
}
