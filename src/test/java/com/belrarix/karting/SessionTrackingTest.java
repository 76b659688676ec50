package com.belrarix.karting;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SessionTrackingTest {

	static List<List<Session.Box>> boxes(Session session) {
		List<List<Session.Box>> frameBoxes = new ArrayList<>();
		for (Session.Frame frame : session.frames) frameBoxes.add(frame.copyBoxes());
		return frameBoxes;
	}

	static Session tracked(Session session) {
		session.reset();
		session.move(session.frames.size(), boxes(session));
		return session;
	}

	@Test
	void kartsAreFoundAndTheirLapsSplitWhereTheyCrossTheLine() {
		Session session = tracked(DroneSessions.session(new File("drone.mp4"), 3, 400, -1, 0, 0));
		assertEquals(3, session.karts.size());
		for (Session.Kart kart : session.karts) {
			// the first lap runs up to the line, the next are whole and complete
			assertFalse(kart.laps.get(0).complete);
			for (int l = 1; l < kart.laps.size() - 1; l++) {
				Session.Lap lap = kart.laps.get(l);
				assertTrue(lap.complete, kart + " lap " + l);
				assertEquals(DroneSessions.LAP_FRAMES, lap.ps.size(), 1);
				assertEquals(lap.startFrame - 1, kart.laps.get(l - 1).endFrame);
			}
			assertFalse(kart.laps.get(kart.laps.size() - 1).complete);
		}
		assertEquals(3, session.frames.get(399).karts);
	}

	@Test
	void aLostKartIsJoinedAgainAcrossTheGapAndItsLapIsNotComplete() {
		// kart 3 is not seen from frame 150 to 190, long enough to be lost
		Session session = tracked(DroneSessions.session(new File("drone.mp4"), 3, 250, 0, 150, 190));
		Session.Kart kart = session.karts.stream().filter(k -> k.number == 3).findFirst().get();
		Session.Lap lap = kart.getFrameLap(190);
		assertEquals(Session.P.Type.R, kart.getFrameP(170).t);
		// the frames it was lost are filled with a straight line to where it is seen again
		assertEquals(Session.P.Type.J, kart.getFrameP(188).t);
		assertFalse(lap.complete);
	}

	@Test
	void movingBackDropsLaterPointsAndMovingToZeroDropsTheKarts() {
		Session session = tracked(DroneSessions.session(new File("drone.mp4"), 3, 300, -1, 0, 0));
		List<List<Session.Box>> frameBoxes = boxes(session);
		session.move(100, frameBoxes);
		for (Session.Kart kart : session.karts) {
			assertNotNull(kart.getFrameP(99));
			assertNull(kart.getFrameP(100));
		}
		session.move(0, frameBoxes);
		assertNull(session.karts);
	}
}
