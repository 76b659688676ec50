/*
 * Checks viewer behaviour on one shared window, opened once on a generated 30-frame 320×180 clip
 * at 25 fps and quit after every test has run. The zoom test runs wholly on the event thread and
 * sets canvas size and zoom fields directly. The speed test drives the frame through key events.
 * The icon test needs no window.
 */
package com.belrarix.viewer;

import static com.belrarix.viewer.ViewerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.kitfox.svg.SVGUniverse;

import java.awt.event.KeyEvent;
import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ViewerRulesTest {

	@TempDir
	static File folder;
	static Viewer.ViewerFrame frame;

	@BeforeAll
	static void openClip() throws Exception {
		frame = open(makeVideo(new File(folder, "clip.mp4"), 30, 320, 180, 25).getPath());
	}

	@AfterAll
	static void close() throws Exception {
		quit(frame);
	}

	@Test
	void zoomSnapsWhereTheImageFillsTheHeightThenResumesTheList() throws Exception {
		onEdt(() -> {
			// With a 200-pixel-high canvas, the 180-pixel image fills the height at zoom 0.9.
			frame.canvas.setSize(400, 200);
			frame._mousePoint = null;
			frame._zoom = 1f;
			frame._zoomIndex = 7;
			// 1.0 to 0.75 crosses the height fit of 180 / 200
			assertTrue(frame.zoom(1));
			assertEquals(0.9f, frame.getZoom(), 0.0001);
			assertTrue(frame.zoom(1));
			assertEquals(0.75f, frame.getZoom());
			assertTrue(frame.zoom(-1));
			assertEquals(0.9f, frame.getZoom(), 0.0001);
			assertTrue(frame.zoom(-1));
			assertEquals(1f, frame.getZoom());
			// the ends of the list hold
			for (int i = 0; i < 20; i++) frame.zoom(-1);
			assertEquals(5f, frame.getZoom());
		});
	}

	@Test
	void playerSpeedsSlowDownByTheTableAndSpeedUpByTheOther() throws Exception {
		move(frame, 50, 50);
		key(frame, KeyEvent.VK_SPACE);
		try {
			// Digit keys 1 to 5 divide the clip's 25 fps by 1, 2, 6, 12 and 60.
			double[] expected = { 25, 25 / 2.0, 25 / 6.0, 25 / 12.0, 25 / 60.0 };
			for (int speed = 1; speed <= 5; speed++) {
				key(frame, KeyEvent.VK_0 + speed);
				assertEquals(expected[speed - 1], frame._playerThread.getFrameRate1(), 0.0001);
			}
			// The typed shifted digits multiply instead: '!' gives 25×1, '%' gives 25×5 = 125, and
			// '"' gives 25×2 = 50.
			typed(frame, '!');
			assertEquals(25, frame._playerThread.getFrameRate1(), 0.0001);
			typed(frame, '%');
			assertEquals(125, frame._playerThread.getFrameRate1(), 0.0001);
			typed(frame, '"');
			assertEquals(50, frame._playerThread.getFrameRate1(), 0.0001);
		} finally {
			// Pressing space again stops playback, so the shared frame is not left playing for the
			// other tests.
			key(frame, KeyEvent.VK_SPACE);
		}
	}

	@Test
	void menuIconsNamedAlikeUpToTheirSeparatorKeepTheirOwnDrawings() {
		SVGUniverse universe = new SVGUniverse();
		String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"48\" height=\"48\" fill=\"#000000\"><rect width=\"%d\" height=\"%d\"/></svg>";
		// Both icons share one universe. Their 40×40 and 4×4 squares cover 1600 and 16 of the
		// 48×48 pixels, so the tenfold check passes only if each icon draws its own SVG.
		MenuIcon large = new MenuIcon(universe, "Fill: f", 0, 0, 70, String.format(svg, 40, 40));
		MenuIcon small = new MenuIcon(universe, "File: f", 0, 0, 70, String.format(svg, 4, 4));
		assertTrue(painted(large._image, 0) > painted(small._image, 0) * 10);
	}
}
