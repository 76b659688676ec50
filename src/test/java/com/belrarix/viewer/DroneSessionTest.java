/*
 * Builds a synthetic drone race video, writes drone sessions made from it as JSON, opens each in a
 * viewer window and checks kart tracking, lap splitting, the drawing over the video, the settings,
 * the laps table, selection on the canvas, the JSON view, box filtering and the heat map. media
 * runs once and fills the static video that every session(...) call and every test reads, and
 * close quits whichever window the latest test stored in frame. Several tests change a Session
 * from DroneSessions.session before writing it, so the opened file carries those changes. onCanvas
 * reads the frame's current zoom and offsets, so it reflects only the zooms and pans made before
 * it is called.
 */
package com.belrarix.viewer;

import static com.belrarix.viewer.ViewerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.belrarix.karting.DroneSessions;
import com.belrarix.karting.Session;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;

import com.belrarix.viewer.dialogues.LapsDialogue;
import com.belrarix.viewer.dialogues.MessageDialogue;
import com.belrarix.viewer.dialogues.SettingsDialogue;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DroneSessionTest {

	@TempDir
	static File folder;
	static File video;

	Viewer.ViewerFrame frame;

	@BeforeAll
	static void media() throws Exception {
		// The video has 400 frames at the drone width, height and frame rate; the folder is
		// static, so the file outlives each test and every test shares it.
		video = makeVideo(new File(folder, "drone.mp4"), 400, DroneSessions.WIDTH, DroneSessions.HEIGHT, DroneSessions.FRAME_RATE);
	}

	@AfterEach
	void close() throws Exception {
		// Runs after every test, including one that fails, so a failing assertion still closes the
		// window.
		quit(frame);
	}

	/**
	 * Every session written through here comes from the shared video with the same arguments; only
	 * the file name and drawShapes differ, and drawShapes is set before writing so that it is
	 * saved in the file.
	 */
	static File session(String name, boolean drawShapes) throws Exception {
		Session session = DroneSessions.session(video, 3, 400, -1, 0, 0);
		session.drawShapes = drawShapes;
		return DroneSessions.write(session, new File(folder, name));
	}

	@Test
	void aDroneSessionTracksKartsSplitsLapsAndDrawsTheNumbers() throws Exception {
		frame = open(session("Race.json", false).getPath());
		// Opening a session is expected to leave one non-empty PNG per processing stage, named
		// from the lower-cased base name of the session file: "Race.json" gives race_heat.png,
		// race_thresh.png and so on.
		for (String stage : new String[] { "heat", "thresh", "dilate", "contours", "mask" })
			assertTrue(new File(folder, "race_" + stage + ".png").length() > 0, stage);

		Session session = frame.getSession();
		assertEquals(3, session.karts.size());
		for (Session.Kart kart : session.karts) {
			assertTrue(kart.laps.size() >= 3, kart + " " + kart.laps.size());
			// Index 1 is the lap checked for every kart; it must be complete, its ps must have
			// LAP_FRAMES entries give or take one, and its first entry must lie near x 320 with y
			// between 260 and 340.
			Session.Lap lap = kart.laps.get(1);
			assertTrue(lap.complete);
			assertEquals(DroneSessions.LAP_FRAMES, lap.ps.size(), 1);
			assertEquals(320, lap.ps.get(0).x, 15);
			assertTrue(lap.ps.get(0).y > 260 && lap.ps.get(0).y < 340);
		}
		assertTrue(frame.getTitle().contains("| karts 3"), frame.getTitle());

		// the numbers are drawn over the video's own first frame
		BufferedImage shown = (BufferedImage) frame.getImage();
		// Counts the pixels where the decoded first frame of the video differs from the image the
		// frame shows; more than 100 changes means something was drawn over the frame. shown is
		// read with raw's bounds, so both images are taken to have the video's size.
		int changed = 0;
		try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(video); Java2DFrameConverter converter = new Java2DFrameConverter()) {
			grabber.start();
			BufferedImage raw = converter.convert(grabber.grabImage());
			for (int x = 0; x < raw.getWidth(); x++)
				for (int y = 0; y < raw.getHeight(); y++)
					if (raw.getRGB(x, y) != shown.getRGB(x, y)) changed++;
		}
		assertTrue(changed > 100, "pixels changed " + changed);
	}

	@Test
	void drawShapesKeepsTheFindingShapesOfEachFrame() throws Exception {
		frame = open(session("shapes.json", true).getPath());
		// Only with drawShapes on is frame 10 expected to keep a non-empty shapes list after
		// opening; every other test writes drawShapes as false.
		assertFalse(frame.getSession().frames.get(10).shapes.isEmpty());
	}

	/** The colour a laps table cell is drawn in. */
	static java.awt.Color foreground(JTable table, int row, int column) throws Exception {
		// Runs on the event dispatch thread; prepareRenderer returns the component set up for that
		// cell, and its foreground is the colour the table paints the cell in.
		return onEdt(() -> table.prepareRenderer(table.getCellRenderer(row, column), row, column).getForeground());
	}

	/** Where a point of the image is on the canvas. */
	Point onCanvas(int x, int y) {
		// Divides the image point's distance from the offsets by the zoom and rounds it: with
		// offsets of 0 and a zoom of 0.5, image x 320 gives canvas x 640.
		return new Point(Math.round((x - frame.getOffsetX()) / frame.getZoom()), Math.round((y - frame.getOffsetY()) / frame.getZoom()));
	}

	/**
	 * Returns the nth spinner, counting from 0, whose number model maximum equals max, in the
	 * order find visits them, or null if there are fewer. The one-element arrays let the lambda
	 * keep a count and a result, and the predicate answers true only once the wanted spinner is
	 * recorded.
	 */
	static JSpinner spinner(SettingsDialogue dialogue, int max, int nth) {
		JSpinner[] found = new JSpinner[1];
		int[] count = { 0 };
		find(dialogue, JSpinner.class, sp -> {
			if ((Integer) ((SpinnerNumberModel) sp.getModel()).getMaximum() == max && count[0]++ == nth) found[0] = sp;
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	void settingsMoveTheLineApplyTheValuesAndAskToSaveOnQuit() throws Exception {
		// the settings read the maps named after the video
		frame = open(session("drone.json", false).getPath());
		// On a drone session, S opens the settings dialogue.
		key(frame, KeyEvent.VK_S);
		SettingsDialogue settings = window(SettingsDialogue.class);
		// The first spinner bounded by the width shows 320 and the second spinner bounded by the
		// height shows 340.
		JSpinner x1 = spinner(settings, DroneSessions.WIDTH, 0);
		assertEquals(320, x1.getValue());
		assertEquals(340, spinner(settings, DroneSessions.HEIGHT, 1).getValue());
		for (JPanel map : new JPanel[] { find(settings, JPanel.class, pl -> pl.getClass().getSimpleName().equals("ImagePanel")) })
			assertTrue(onEdt(() -> map.getPreferredSize().height) > 0);

		// A spinner change reaches the session at once: x1 becomes 300 and _p1 equals what
		// translatePoint gives for (300, 260).
		onEdt(() -> x1.setValue(300));
		assertEquals(300, frame.getSession().x1);
		assertEquals(frame.translatePoint(300, 260), frame._p1);

		// drag the line's second end 20 px right on the canvas
		Point end = onCanvas(320, 340);
		move(frame, end.x, end.y);
		mouse(frame, MouseEvent.MOUSE_DRAGGED, end.x + 20, end.y, MouseEvent.BUTTON1);
		int x2 = frame.translateX(end.x + 20);
		assertTrue(x2 > 330, "" + x2);
		assertEquals(x2, frame.getSession().x2);
		assertEquals(x2, spinner(settings, DroneSessions.WIDTH, 1).getValue());

		// apply a kart-finding size; the frame and the files stay
		onEdt(() -> x1.setValue(320));
		onEdt(() -> spinner(settings, DroneSessions.WIDTH, 1).setValue(320));
		move(frame, 200, 150);
		keyWith(frame, KeyEvent.VK_SHIFT, KeyEvent.VK_PERIOD);
		// The first spinner bounded by 20 is set to 5, and Apply stores it as boxTooSmall; the
		// session must still name the video and keep 3 karts, and a laps dialogue must be showing.
		onEdt(() -> spinner(settings, 20, 0).setValue(5));
		press(settings, "Apply");
		assertEquals(5, frame.getSession().boxTooSmall);
		assertEquals(101, titleFrame(frame, 1));
		assertEquals(video.getPath(), frame.getSession().files[0]);
		assertEquals(3, frame.getSession().karts.size());
		window(LapsDialogue.class);

		press(settings, "Cancel");
		assertFalse(settings.isShowing());

		// Quitting after the settings changes asks a question; it is answered No, and the test
		// waits until the viewer window is no longer displayable.
		withAnotherWindow(() -> {
			keyLater(frame, KeyEvent.VK_Q);
			pressLater(windowWithButton("No"), "No");
			waitFor("the viewer to close", () -> !frame.isDisplayable());
		});
	}

	@Test
	void lapsListTimesSelectLapsAndKartsOnTheTableAndTheCanvas() throws Exception {
		frame = open(session("laps.json", false).getPath());
		Session session = frame.getSession();
		// L opens the laps table with one row per kart and "Lap 2" as the heading of column 2.
		// Times are shown with three decimals; in the first rows the lap cells are magenta and
		// blue.
		key(frame, KeyEvent.VK_L);
		LapsDialogue laps = window(LapsDialogue.class);
		JTable table = find(laps, JTable.class, t -> true);
		assertEquals(3, table.getRowCount());
		assertEquals("Lap 2", table.getColumnName(2));
		assertEquals("25.000", table.getValueAt(0, 2));
		assertEquals(java.awt.Color.magenta, foreground(table, 0, 2));
		assertEquals(java.awt.Color.blue, foreground(table, 1, 2));

		// a lap moves the video to its start
		Session.Kart first = session.karts.stream().filter(k -> k.number == 1).findFirst().get();
		Session.Lap lap = first.laps.get(1);
		java.awt.Rectangle cell = table.getCellRect(0, 2, true);
		// Clicking a lap cell seeks to the start of that lap. Title frames count from 1, so the
		// title shows startFrame + 1, and that lap becomes the first selected lap.
		onEdt(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + 5, cell.y + 5, 1, false, MouseEvent.BUTTON1)));
		assertEquals(lap.startFrame + 1, titleFrame(frame, 1));
		assertEquals(lap, frame.getSelectedLaps().get(0));

		// a click on another kart on the canvas adds it, the right button takes it off
		int current = lap.startFrame;
		Session.Kart other = session.karts.stream().filter(k -> k != first).findFirst().get();
		// Takes the other kart's getFrameP at the current frame and turns it into canvas
		// coordinates. A left click there adds that kart after the kart already selected, and a
		// right click at the same place takes it off again.
		Session.P p = other.getFrameP(current);
		Point at = onCanvas(p.x, p.y);
		click(frame, at.x, at.y);
		assertEquals(2, frame.getSelectedKarts().size());
		assertEquals(other, frame.getSelectedKarts().get(1));
		click(frame, at.x, at.y, MouseEvent.BUTTON3);
		assertEquals(1, frame.getSelectedKarts().size());

		// the kart column centres the kart
		for (int i = 0; i < 4; i++) key(frame, KeyEvent.VK_EQUALS);
		Session.P kp = first.getFrameP(frame.getCurrentFrame1());
		java.awt.Rectangle kartCell = table.getCellRect(0, 0, true);
		onEdt(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, kartCell.x + 5, kartCell.y + 5, 1, false, MouseEvent.BUTTON1)));
		Point centred = onCanvas(kp.x, kp.y);
		assertEquals(frame.getWidth() / 2, centred.x, 2);
	}

	@Test
	void aClickOnTheCanvasFindsAKartOnALaterLapOfAMovingView() throws Exception {
		Session session = DroneSessions.session(video, 3, 400, -1, 0, 0);
		// the view moves two pixels a frame, as a drifting drone's does
		for (Session.Frame f : session.frames) f.transform = new double[] { 1, 0, 0, 1, 2 * f.number, 0 };
		// Every frame's transform is set before the session is written, so the opened file carries
		// the moving view.
		frame = open(DroneSessions.write(session, new File(folder, "drift.json")).getPath());
		move(frame, 10, 10);
		keyWith(frame, KeyEvent.VK_SHIFT, KeyEvent.VK_PERIOD);
		int current = frame.getCurrentFrame1();
		// Picks the kart whose lap at the current frame began latest and requires that lap to have
		// begun after frame 20. A click on the kart's point, mapped through the moving view, must
		// then select exactly that kart.
		Session.Kart kart = frame.getSession().karts.stream().max((a, b) -> a.getFrameLap(current).startFrame - b.getFrameLap(current).startFrame).get();
		assertTrue(kart.getFrameLap(current).startFrame > 20);
		Session.P p = kart.getFrameP(current);
		Point at = onCanvas(p.x, p.y);
		click(frame, at.x, at.y);
		assertEquals(java.util.List.of(kart), frame.getSelectedKarts());
	}

	@Test
	void jShowsTheSessionJsonOfTheFrame() throws Exception {
		frame = open(session("json.json", false).getPath());
		key(frame, KeyEvent.VK_J);
		// The owner filter picks the message belonging to this frame rather than a dialogue of
		// another window. The text must start with the frames object keyed "0" and contain the
		// karts array.
		MessageDialogue message = window(MessageDialogue.class, m -> m.getOwner() == frame);
		String text = onEdt(() -> find(message, JTextArea.class, t -> true).getText());
		assertTrue(text.startsWith("{\"frames\":{\"0\":{\"number\":0"), text.substring(0, 60));
		assertTrue(text.contains("\"karts\":[{\"number\":"));
		onEdt(() -> message.dispose());
	}

	@Test
	void boxesTooSmallTooLargeOrOffTheTrackDropAndMultiKartBoxesSplit() throws Exception {
		Session session = DroneSessions.session(video, 3, 400, -1, 0, 0);
		Session.P wide = DroneSessions.position(1, 5, 125, 0), tiny = DroneSessions.position(11, 20, 125, 0), large = DroneSessions.position(9, 10, 125, 0);
		// Frame 5 gets four extra boxes: one wide and one tiny near computed track positions, one
		// large, and one in the top-left corner.
		session.frames.get(5).boxes.add(new Session.Box(wide.x - 45, wide.y - 7, 90, 14, false, 0.9f));
		session.frames.get(5).boxes.add(new Session.Box(tiny.x - 4, tiny.y - 4, 8, 8, false, 0.9f));
		session.frames.get(5).boxes.add(new Session.Box(large.x - 65, large.y - 10, 130, 20, false, 0.9f));
		session.frames.get(5).boxes.add(new Session.Box(5, 5, 24, 14, false, 0.9f));
		frame = open(DroneSessions.write(session, new File(folder, "boxes.json")).getPath());
		java.util.List<Session.Box> boxes = frame._frameBoxes.get(5);
		// After opening, frame 5 must hold exactly six boxes: three with w 30, h 12 and confidence
		// 0.5, and three with w 24, h 14 and confidence 1. The added boxes may survive only in
		// these forms.
		assertEquals(6, boxes.size(), boxes.toString());
		assertEquals(3, boxes.stream().filter(b -> b.w == 30 && b.h == 12 && b.confidence == 0.5f).count());
		assertEquals(3, boxes.stream().filter(b -> b.w == 24 && b.h == 14 && b.confidence == 1f).count());
		assertEquals(3, frame.getSession().karts.size());
	}

	@Test
	void aBorderCellBusierThanTheTrackIsFullInTheHeatMap() throws Exception {
		Session session = DroneSessions.session(video, 3, 400, -1, 0, 0);
		// a kart parked in the top left corner for the whole session
		for (Session.Frame f : session.frames) f.boxes.add(new Session.Box(2, 2, 24, 14, false, 0.9f));
		frame = open(DroneSessions.write(session, new File(folder, "parked.json")).getPath());
		BufferedImage heat = javax.imageio.ImageIO.read(new File(folder, "parked_heat.png"));
		assertEquals(255, heat.getRaster().getSample(0, 0, 0));
	}

	@Test
	void theFastestLapCountsOnlyCompleteLapsOverTwentySeconds() throws Exception {
		// The three karts get laps of 118, 125 and 132 frames, and a frame rate of 6 makes these
		// about 19.7, 20.8 and 22 seconds. 125 must be magenta, 132 blue and 118 black.
		Session session = DroneSessions.session(video, new int[] { 118, 125, 132 }, 400, -1, 0, 0);
		session.frameRate = 6;
		frame = open(DroneSessions.write(session, new File(folder, "fastest.json")).getPath());
		key(frame, KeyEvent.VK_L);
		JTable table = find(window(LapsDialogue.class), JTable.class, t -> true);
		for (int row = 0; row < 3; row++) {
			int r = row;
			// Table row r is taken to be kart number r + 1, and the colour is checked against that
			// kart's lap at index 1.
			int lapFrames = frame.getSession().karts.stream().filter(k -> k.number == r + 1).findFirst().get().laps.get(1).ps.size();
			java.awt.Color colour = foreground(table, r, 2);
			// 118 frames at 6 fps is under 20 s, so the 125 frame laps are the fastest
			assertEquals(lapFrames == 125 ? java.awt.Color.magenta : lapFrames == 132 ? java.awt.Color.blue : java.awt.Color.black, colour, "" + lapFrames);
		}
	}
}
