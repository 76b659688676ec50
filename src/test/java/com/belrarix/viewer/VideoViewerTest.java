/*
 * Drives the viewer window with keys and the mouse on two clips and a still image that are made
 * once. It covers opening, play and speed, stepping and seeking, zoom and pan, adding a second
 * video, markers, moving between files, reload, quit, the chooser, the icon bar, and sessions
 * whose video does not exist. The clips have 250 and 150 frames at 25 fps and 320 by 180 pixels,
 * and the PNG has one red pixel at (10, 10) to show it loads unchanged. A second window goes in
 * frame2, and both windows are quit after each test.
 */
package com.belrarix.viewer;

import static com.belrarix.viewer.ViewerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import com.belrarix.karting.Session;
import com.belrarix.viewer.dialogues.GotoDialogue;
import com.belrarix.viewer.threads.PlayerThread;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VideoViewerTest {

	@TempDir
	static File folder;
	static File clip1, clip2, still;

	Viewer.ViewerFrame frame, frame2;

	@BeforeAll
	static void media() throws Exception {
		// 250 frames at 25 fps are the 10 seconds shown as "(0:10)" in the title.
		clip1 = makeVideo(new File(folder, "a_clip.mp4"), 250, 320, 180, 25);
		clip2 = makeVideo(new File(folder, "b_clip.mp4"), 150, 320, 180, 25);
		BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		image.setRGB(10, 10, Color.red.getRGB());
		still = new File(folder, "c_still.png");
		ImageIO.write(image, "png", still);
	}

	@AfterEach
	void close() throws Exception {
		quit(frame);
		quit(frame2);
	}

	@Test
	void opensAVideoOnItsFirstFrameAndAnImage() throws Exception {
		frame = open(clip1.getPath());
		String title = frame.getTitle();
		assertTrue(title.startsWith("a_clip.mp4 | 320 x 180 (25.0 fps) | 1 / 0:00 (0:10)"), title);
		assertEquals(320, frame.getImage().getWidth(null));

		frame2 = open(still.getPath());
		assertTrue(frame2.getTitle().startsWith("c_still.png | 200 x 100"), frame2.getTitle());
		assertEquals(Color.red.getRGB(), ((BufferedImage) frame2.getImage()).getRGB(10, 10));

		// a window whose file has gone still opens shown, not minimised
		quit(frame2);
		// A path to a file that does not exist must still open a window, with no file loaded, in
		// the normal rather than the minimised state.
		onEdt(() -> frame2 = new Viewer.ViewerFrame(new File(folder, "gone.mp4").getPath()));
		waitFor("the window to open", () -> frame2.isShowing() && frame2.getFile1() == null);
		assertEquals(java.awt.Frame.NORMAL, frame2.getExtendedState());
	}

	@Test
	void spacePlaysAndStopsAndTheKeysSetTheSpeed() throws Exception {
		frame = open(clip1.getPath());
		key(frame, KeyEvent.VK_SPACE);
		// Space plays until the title passes frame 5; after the second space the frame must hold
		// still and no player thread may remain.
		waitFor("play to advance", () -> titleFrame(frame, 1) > 5);
		key(frame, KeyEvent.VK_SPACE);
		int stopped = titleFrame(frame, 1);
		Thread.sleep(300);
		assertEquals(stopped, titleFrame(frame, 1));
		assertNull(frame._playerThread);

		key(frame, KeyEvent.VK_3);
		assertTrue(frame.getTitle().contains("| x 1/3 |"), frame.getTitle());
		onEdt(() -> frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_PRESSED, 0, KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_4, '$')));
		assertTrue(frame.getTitle().contains("| x 4 |"), frame.getTitle());
		typed(frame, '#');
		assertTrue(frame.getTitle().contains("| x 3 |"), frame.getTitle());
		key(frame, KeyEvent.VK_K);
		key(frame, KeyEvent.VK_K);
		assertEquals(1, frame.getSpeed());
		key(frame, KeyEvent.VK_I);
		assertEquals(-2, frame.getSpeed());
	}

	@Test
	void stepsSeeksAndGoesToAFrame() throws Exception {
		frame = open(clip1.getPath());
		int h = frame.canvas.getHeight(), w = frame.canvas.getWidth();
		// Steps act on the video under the mouse. From frame 1, period gives 11, shift-period 111,
		// alt-comma 110 and comma 100.
		move(frame, w / 2, h / 2);
		key(frame, KeyEvent.VK_PERIOD);
		assertEquals(11, titleFrame(frame, 1));
		keyWith(frame, KeyEvent.VK_SHIFT, KeyEvent.VK_PERIOD);
		assertEquals(111, titleFrame(frame, 1));
		keyWith(frame, KeyEvent.VK_ALT, KeyEvent.VK_COMMA);
		assertEquals(110, titleFrame(frame, 1));
		key(frame, KeyEvent.VK_COMMA);
		assertEquals(100, titleFrame(frame, 1));

		// the progress bar: half way along is half the clip
		click(frame, w / 2, h - 5);
		assertEquals(126, titleFrame(frame, 1), frame.getTitle());

		key(frame, KeyEvent.VK_G);
		GotoDialogue go = window(GotoDialogue.class);
		// The goto dialogue opens with 126 and 5 in its spinners, 126 frames being about 5 seconds
		// at 25 fps. Setting 200 frames must turn the other spinner to 8, which is 200 / 25.
		JSpinner[] spinners = onEdt(() -> new JSpinner[] {
				find(go, JSpinner.class, sp -> ((Integer) sp.getValue()) == 126),
				find(go, JSpinner.class, sp -> ((Integer) sp.getValue()) == 5) });
		onEdt(() -> spinners[0].setValue(200));
		assertEquals(8, spinners[1].getValue());
		press(go, "Go to");
		assertEquals(200, titleFrame(frame, 1));

		// at 29.97 fps, frame 59 is still in the first second
		frame2 = open(makeVideo(new File(folder, "ntsc.mp4"), 60, 160, 90, 29.97).getPath());
		key(frame2, KeyEvent.VK_G);
		GotoDialogue go2 = window(GotoDialogue.class, d -> d.getOwner() == frame2);
		// The frames spinner is the one whose maximum is over 59; the other must show 1 once it is
		// set to 59.
		JSpinner frames = onEdt(() -> find(go2, JSpinner.class, sp -> (Integer) ((javax.swing.SpinnerNumberModel) sp.getModel()).getMaximum() > 59));
		onEdt(() -> frames.setValue(59));
		assertNotNull(find(go2, JSpinner.class, sp -> sp != frames && sp.getValue().equals(1)));
		onEdt(() -> go2.dispose());
	}

	@Test
	void zoomsPansAndMeasures() throws Exception {
		frame = open(clip1.getPath());
		move(frame, 10, 100);
		key(frame, KeyEvent.VK_EQUALS);
		// The zoom is read from the title text after "zoom: ". The wheel event with rotation -1
		// must zoom further in, and minus must go back to the text seen after the first step.
		String zoomedIn = frame.getTitle().replaceAll(".*zoom: ", "");
		assertTrue(Float.parseFloat(zoomedIn) > 1, frame.getTitle());
		onEdt(() -> frame.canvas.dispatchEvent(new java.awt.event.MouseWheelEvent(frame.canvas, MouseEvent.MOUSE_WHEEL, 0, 0, 10, 100, 0, false, java.awt.event.MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1)));
		assertTrue(Float.parseFloat(frame.getTitle().replaceAll(".*zoom: ", "")) > Float.parseFloat(zoomedIn), frame.getTitle());
		key(frame, KeyEvent.VK_MINUS);
		assertEquals(zoomedIn, frame.getTitle().replaceAll(".*zoom: ", ""));

		key(frame, KeyEvent.VK_EQUALS);
		key(frame, KeyEvent.VK_EQUALS);
		// After zooming in twice, dragging from (60, 60) to (30, 30) must raise both offsets, and
		// the left arrow must lower the x offset by exactly 10.
		int x = frame.getOffsetX(), y = frame.getOffsetY();
		move(frame, 60, 60);
		mouse(frame, MouseEvent.MOUSE_DRAGGED, 30, 30, MouseEvent.BUTTON1);
		assertTrue(frame.getOffsetX() > x && frame.getOffsetY() > y, frame.getOffsetX() + "," + frame.getOffsetY());
		x = frame.getOffsetX();
		key(frame, KeyEvent.VK_LEFT);
		assertEquals(x - 10, frame.getOffsetX());
		release(frame, KeyEvent.VK_LEFT);

		move(frame, 20, 100);
		// M records the mouse point for measuring, and M again clears it.
		key(frame, KeyEvent.VK_M);
		assertEquals(new java.awt.Point(20, 100), frame._mouseMeasurePoint);
		key(frame, KeyEvent.VK_M);
		assertNull(frame._mouseMeasurePoint);
	}

	/** Adds the second clip with A; marker making comes on. */
	private void addSecond() throws Exception {
		keyLater(frame, KeyEvent.VK_A);
		choose(clip2);
		waitFor("the second video", () -> frame.getTitle().contains(" + b_clip.mp4"));
	}

	@Test
	void addsASecondVideoAndStepsSeeksAndGoesToEachOnItsOwn() throws Exception {
		frame = open(clip1.getPath());
		addSecond();
		int h = frame.canvas.getHeight(), w = frame.canvas.getWidth();
		// The two videos start side by side; the left half of the canvas addresses video 1 and the
		// right half video 2, so period over the right half steps only video 2, from 1 to 11.
		assertTrue(frame.getSession().horizontal);
		int first = titleFrame(frame, 1);
		move(frame, w * 3 / 4, h / 2);
		key(frame, KeyEvent.VK_PERIOD);
		assertEquals(first, titleFrame(frame, 1));
		assertEquals(11, titleFrame(frame, 2));
		move(frame, w / 4, h / 2);
		key(frame, KeyEvent.VK_PERIOD);
		assertEquals(first + 10, titleFrame(frame, 1));

		// the right bar seeks the second video: three quarters along is half of it
		click(frame, w * 3 / 4, h - 5);
		assertEquals(76, titleFrame(frame, 2), frame.getTitle());
		assertEquals(first + 10, titleFrame(frame, 1));

		move(frame, w * 3 / 4, h / 2);
		key(frame, KeyEvent.VK_G);
		GotoDialogue go = window(GotoDialogue.class);
		JSpinner frames = find(go, JSpinner.class, sp -> (Integer) ((javax.swing.SpinnerNumberModel) sp.getModel()).getMaximum() > 59);
		// over the second video the frames go up to its length
		assertEquals(frame.getGrabber2().getLengthInFrames(), ((javax.swing.SpinnerNumberModel) frames.getModel()).getMaximum());
		onEdt(() -> frames.setValue(30));
		press(go, "Go to");
		assertEquals(30, titleFrame(frame, 2));
		assertEquals(first + 10, titleFrame(frame, 1));

		// lying across the middle, the dialogue takes the video under the mouse as it is entered
		press(go, "Cancel");
		move(frame, w / 4, h / 2);
		key(frame, KeyEvent.VK_G);
		assertEquals(frame.getGrabber1().getLengthInFrames(), ((javax.swing.SpinnerNumberModel) frames.getModel()).getMaximum());
		onEdt(() -> go.setLocation(frame.getWidth() / 2 - go.getWidth() / 2, go.getY()));
		move(frame, w * 3 / 4, h / 2);
		java.awt.Component inside = go.getContentPane().getComponent(0);
		onEdt(() -> inside.dispatchEvent(new MouseEvent(inside, MouseEvent.MOUSE_ENTERED, 0, 0, 5, 5, 0, false)));
		assertEquals(frame.getGrabber2().getLengthInFrames(), ((javax.swing.SpinnerNumberModel) frames.getModel()).getMaximum());
		press(go, "Cancel");

		// C stacks the videos, so the lower half addresses video 2, and comma takes it back 10
		// frames from 30 to 20.
		key(frame, KeyEvent.VK_C);
		assertFalse(frame.getSession().horizontal);
		// stacked: the lower half is the second video
		move(frame, w / 2, h * 3 / 4);
		key(frame, KeyEvent.VK_COMMA);
		assertEquals(20, titleFrame(frame, 2));
	}

	@Test
	void makesMovesToAndRemovesMarkers() throws Exception {
		frame = open(clip1.getPath());
		addSecond();
		// Adding a second video turns marker making on, and Y turns it off and then back on.
		assertTrue(frame._makeMarkers);
		key(frame, KeyEvent.VK_Y);
		assertFalse(frame._makeMarkers);
		key(frame, KeyEvent.VK_Y);
		int h = frame.canvas.getHeight(), w = frame.canvas.getWidth();
		int first1 = titleFrame(frame, 1) - 1, first2 = titleFrame(frame, 2) - 1;
		// Each round steps both videos 10 frames and presses space twice, leaving one marker whose
		// first two entries are the two frames; index 2 of a marker is used as its x on the bar.
		for (int i = 0; i < 3; i++) {
			move(frame, w / 4, h / 2);
			key(frame, KeyEvent.VK_PERIOD);
			move(frame, w * 3 / 4, h / 2);
			key(frame, KeyEvent.VK_PERIOD);
			key(frame, KeyEvent.VK_SPACE);
			key(frame, KeyEvent.VK_SPACE);
		}
		List<int[]> markers = frame.getSession().markers;
		assertEquals(3, markers.size());
		assertArrayEquals(new int[] { first1 + 10, first2 + 10 }, Arrays.copyOf(markers.get(0), 2));
		int[] second = markers.get(1);

		// a click on the marker moves both videos to it
		move(frame, w / 4, h / 2);
		key(frame, KeyEvent.VK_COMMA);
		// A click on a marker's x on the bar moves both videos to its frames. A right click
		// removes marker 2, hovering over marker 1 sets _markerIndex, and D then removes the
		// hovered marker without creating a delete dialogue.
		click(frame, second[2], h - 5);
		assertEquals(second[0] + 1, titleFrame(frame, 1));
		assertEquals(second[1] + 1, titleFrame(frame, 2));

		click(frame, markers.get(2)[2], h - 5, MouseEvent.BUTTON3);
		assertEquals(2, markers.size());
		move(frame, markers.get(1)[2], h - 5);
		waitFor("the marker under the mouse", () -> frame._markerIndex == 1);
		key(frame, KeyEvent.VK_D);
		assertEquals(1, markers.size());
		assertNull(frame._deleteDialogue);
	}

	@Test
	void bracketsLoadTheNextAndPreviousFileWrappingRound() throws Exception {
		frame = open(clip1.getPath());
		// ] from a_clip must give b_clip, two [ presses must go back to a_clip and then wrap to
		// c_still, and ] from c_still must wrap to a_clip.
		key(frame, KeyEvent.VK_CLOSE_BRACKET);
		assertTrue(frame.getTitle().startsWith("b_clip.mp4"), frame.getTitle());
		key(frame, KeyEvent.VK_OPEN_BRACKET);
		key(frame, KeyEvent.VK_OPEN_BRACKET);
		assertTrue(frame.getTitle().startsWith("c_still.png"), frame.getTitle());
		key(frame, KeyEvent.VK_CLOSE_BRACKET);
		assertTrue(frame.getTitle().startsWith("a_clip.mp4"), frame.getTitle());
	}

	@Test
	void reloadClearsMarkersAndRestartsAtTheStart() throws Exception {
		frame = open(clip1.getPath());
		move(frame, 50, 50);
		keyWith(frame, KeyEvent.VK_SHIFT, KeyEvent.VK_PERIOD);
		keyWith(frame, KeyEvent.VK_SHIFT, KeyEvent.VK_SPACE);
		key(frame, KeyEvent.VK_SPACE);
		assertEquals(1, frame.getSession().markers.size());
		// R reloads the file, which empties the markers and goes back to frame 1.
		key(frame, KeyEvent.VK_R);
		assertEquals(0, frame.getSession().markers.size());
		assertEquals(1, titleFrame(frame, 1));
	}

	@Test
	void quitStopsPlayAndReleasesWhileTheOtherWindowGoesOn() throws Exception {
		frame = open(clip1.getPath());
		frame2 = open(clip2.getPath());
		// Quitting a playing window must stop its player thread, remove the window from _frames
		// and release its grabber, while the other window stays open until its own window-closing
		// event.
		key(frame, KeyEvent.VK_SPACE);
		PlayerThread player = frame._playerThread;
		key(frame, KeyEvent.VK_Q);
		assertFalse(frame.isDisplayable());
		assertFalse(Viewer.ViewerFrame._frames.contains(frame));
		assertFalse(player.isAlive());
		// a released grabber holds no input any more
		assertThrows(NullPointerException.class, () -> frame.getGrabber1().getLengthInTime());
		assertTrue(frame2.isDisplayable());

		withAnotherWindow(() -> onEdt(() -> frame2.dispatchEvent(new WindowEvent(frame2, WindowEvent.WINDOW_CLOSING))));
		assertFalse(frame2.isDisplayable());
	}

	@Test
	void withoutAPathTheChooserAsksAndCancelQuits() throws Exception {
		// Without a path the window asks with a chooser, and cancelling it with choose(null) quits
		// the viewer. The field is set from the event dispatch thread, so the wait checks it for
		// null first.
		withAnotherWindow(() -> {
			SwingUtilities.invokeLater(() -> frame = new Viewer.ViewerFrame());
			choose(null);
			waitFor("the viewer to quit", () -> frame != null && !frame.isDisplayable());
		});
		SwingUtilities.invokeLater(() -> frame = new Viewer.ViewerFrame());
		choose(clip2);
		waitFor("the chosen clip", () -> frame.getTitle().startsWith("b_clip.mp4"));
	}

	@Test
	void theIconBarShowsAfterALoadAndItsOpenIconOpensAnother() throws Exception {
		// After a load the icon bar shows with every icon painted, then hides by itself. The click
		// at (30, 30) hits the first icon and is posted later because it opens a chooser that
		// choose must answer; the bar must show again after the new clip loads.
		frame = open(clip1.getPath());
		assertTrue(frame._showUI);
		for (MenuIcon icon : frame._icons) assertTrue(painted(icon._image, 0) > 0, icon.getTitle());
		waitFor("the icon bar to hide", () -> !frame._showUI);
		// the first icon is Open
		move(frame, 30, 30);
		SwingUtilities.invokeLater(() -> frame.canvas.dispatchEvent(new MouseEvent(frame.canvas, MouseEvent.MOUSE_CLICKED, 0, 0, 30, 30, 1, false, MouseEvent.BUTTON1)));
		choose(clip2);
		waitFor("the other clip", () -> frame.getTitle().startsWith("b_clip.mp4"));
		assertTrue(frame._showUI);
	}

	@Test
	void aSessionWhoseVideoIsMissingAsksToLocateIt() throws Exception {
		// The session names a video that does not exist and has a marker at frame 20. Opening it
		// shows a message answered OK, then a chooser that locates clip 1; the viewer must go to
		// the marker, shown as 21, and store clip 1's path in the session.
		Session session = new Session(320, 180, new ArrayList<>(List.of(new int[] { 20, 0, 0, 0 })), new File(folder, "gone.mp4").getPath());
		File json = new File(folder, "missing.json");
		session.save(json);
		SwingUtilities.invokeLater(() -> frame = new Viewer.ViewerFrame(json.getPath()));
		pressLater(windowWithButton("OK"), "OK");
		choose(clip1);
		waitFor("the located clip", () -> frame.getTitle().startsWith("a_clip.mp4"));
		assertEquals(21, titleFrame(frame, 1));
		assertEquals(clip1.getPath(), frame.getSession().files[0]);
		json.delete();
	}
}
