package com.belrarix.karting;

import com.belrarix.utils.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Drone sessions for the tests: karts going round an ellipse that crosses the start/finish line at
 * its bottom, written in the session format.
 */
public class DroneSessions {

	public static final int WIDTH = 640, HEIGHT = 360, LAP_FRAMES = 125, FRAME_RATE = 5;

	/** Where kart k (from 0) of n, taking lapFrames a lap, is at frame f. */
	public static Session.P position(int k, int n, int lapFrames, int f) {
		double angle = 2 * Math.PI * (f / (double) lapFrames + k / (double) n);
		return new Session.P(320 + 250 * Math.cos(angle), 180 + 130 * Math.sin(angle));
	}

	/** A session of the given frames with one 24 x 14 box a kart, minus those left out. */
	public static Session session(File video, int karts, int frames, int missingKart, int missingFrom, int missingTo) {
		int[] lapFrames = new int[karts];
		java.util.Arrays.fill(lapFrames, LAP_FRAMES);
		return session(video, lapFrames, frames, missingKart, missingFrom, missingTo);
	}

	/** As above, each kart taking its own frames a lap. */
	public static Session session(File video, int[] lapFrames, int frames, int missingKart, int missingFrom, int missingTo) {
		int karts = lapFrames.length;
		Session session = new Session(null, WIDTH, HEIGHT, FRAME_RATE, 1, karts, video.getPath());
		session.x1 = 320;
		session.y1 = 260;
		session.x2 = 320;
		session.y2 = 340;
		session.drawShapes = false;
		for (int f = 0; f < frames; f++) {
			List<Session.Box> boxes = new ArrayList<>();
			for (int k = 0; k < karts; k++) {
				if (k == missingKart && f >= missingFrom && f < missingTo) continue;
				Session.P p = position(k, karts, lapFrames[k], f);
				boxes.add(new Session.Box(p.x - 12, p.y - 7, 24, 14, false, 0.9f));
			}
			session.frames.add(new Session.Frame(f, boxes, null));
		}
		return session;
	}

	public static File write(Session session, File file) throws Exception {
		Strings.saveString(Session.toJson(session), file);
		return file;
	}
}
