package com.belrarix.viewer;

import static com.belrarix.viewer.ViewerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.belrarix.karting.DroneSessions;
import com.belrarix.karting.Session;

import java.awt.image.BufferedImage;
import java.io.File;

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
		video = makeVideo(new File(folder, "drone.mp4"), 400, DroneSessions.WIDTH, DroneSessions.HEIGHT, DroneSessions.FRAME_RATE);
	}

	@AfterEach
	void close() throws Exception {
		quit(frame);
	}

	static File session(String name, boolean drawShapes) throws Exception {
		Session session = DroneSessions.session(video, 3, 400, -1, 0, 0);
		session.drawShapes = drawShapes;
		return DroneSessions.write(session, new File(folder, name));
	}

	@Test
	void aDroneSessionTracksKartsSplitsLapsAndDrawsTheNumbers() throws Exception {
		frame = open(session("Race.json", false).getPath());
		for (String stage : new String[] { "heat", "thresh", "dilate", "contours", "mask" })
			assertTrue(new File(folder, "race_" + stage + ".png").length() > 0, stage);

		Session session = frame.getSession();
		assertEquals(3, session.karts.size());
		for (Session.Kart kart : session.karts) {
			assertTrue(kart.laps.size() >= 3, kart + " " + kart.laps.size());
			Session.Lap lap = kart.laps.get(1);
			assertTrue(lap.complete);
			assertEquals(DroneSessions.LAP_FRAMES, lap.ps.size(), 1);
			assertEquals(320, lap.ps.get(0).x, 15);
			assertTrue(lap.ps.get(0).y > 260 && lap.ps.get(0).y < 340);
		}
		assertTrue(frame.getTitle().contains("| karts 3"), frame.getTitle());

		// the numbers are drawn over the video's own first frame
		BufferedImage shown = (BufferedImage) frame.getImage();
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
		assertFalse(frame.getSession().frames.get(10).shapes.isEmpty());
	}
}
