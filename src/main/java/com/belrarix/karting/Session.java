/*
 * Tracks karts through a sequence of frames from per-frame detection boxes and splits each kart's
 * path into laps at a finish line running from (x1,y1) to (x2,y2). addFrameBoxes is called once
 * per frame: it predicts where every active kart should be, gives each kart the nearest detection,
 * guesses positions for karts it could not match, and turns leftover boxes into candidate,
 * rejoined or new karts. Debug Shapes go into the frame's shape list along the way. move rewinds
 * the tracking to an earlier frame and replays stored boxes. The session is saved and loaded as
 * JSON through Gson with custom adapters for Box, File and Color, and a marker list pairs frame
 * numbers from two videos with their x positions on progress bars.
 */
package com.belrarix.karting;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.belrarix.utils.Comparators;
import com.belrarix.utils.Log;
import com.belrarix.utils.Maths;
import com.belrarix.utils.Strings;

import java.awt.Color;
import java.awt.Graphics;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Session {

	/**
	 * TYPE_DRONE is set by the tracking constructor and TYPE_VIDEO by the constructor that takes
	 * markers.
	 */
	public static final int TYPE_DRONE = 0;
	public static final int TYPE_VIDEO = 1;
	
	/**
	 * Boxes above CONFIDENCE_MULTI get the box-offset correction in addFrameBoxes and may be
	 * accepted up to three times tooFar away in isFeasible.
	 */
	public static final float CONFIDENCE_MULTI = 0.5f;
	public static final float CONFIDENCE_FULL = 1.0f;
	
	/**
	 * getFrameP treats the point at index i as belonging to frame startFrame + i, so ps must hold
	 * exactly one point per processed frame with no gaps.
	 */
	public static class Lap {
		
		public int number;
		public int startFrame;
		public int endFrame;
		public List<P> ps;
		/**
		 * Set by Kart.addP when the following lap begins, if this lap started near the finish line
		 * and has no type J points.
		 */
		public boolean complete;
				
		public Lap(int number, int startFrame) {
			this.number = number;
			this.startFrame = startFrame;
			this.ps = new ArrayList<P>();
		}
		
		/**
		 * Deep copy, so callers can change the returned points without touching the lap.
		 */
		public List<P> copyPs() {
			List<P> ps = new ArrayList<P>();
			for (P p : this.ps) {
				ps.add(new P(p));
			}
			return ps;
		}
		
		/**
		 * pos steps back from frameNumber. With startFrame 100, frameNumber 105 and pos 2, the
		 * index is 3, the point for frame 103; indexes outside the list give null.
		 */
		public P getFrameP(int frameNumber, int pos) {
			int i = frameNumber - this.startFrame - pos;
			if (i >= 0 && i < this.ps.size())
				return this.ps.get(i);
			else
				return null;
		}
		
		public P getFrameP(int frameNumber) {
			return getFrameP(frameNumber, 0);
		}
		
	}
	
	/**
	 * laps are kept in order and the last one is the current lap. ep is only filled while
	 * addFrameBoxes matches a frame. lost is set when a kart has no usable neighbours and its last
	 * type A point is more than 30 points back.
	 */
	public static class Kart {

		public int number;
		public int startFrame;
		public List<Lap> laps;
		public Box box;
		// estimated position for the current frame
		public P ep;
		public boolean lost;
		
		/**
		 * Pending candidates in addFrameBoxes use this constructor and set only startFrame, box
		 * and ep, so their laps list stays null.
		 */
		public Kart() {
			
		}
		
		/**
		 * laps is empty at this point, so addP opens lap 1 at frameNumber before storing p.
		 */
		public Kart(Session s, int number, P p, int frameNumber) {
			this.number = number;
			this.startFrame = frameNumber;
			this.laps = new ArrayList<Lap>();
			addP(s, p, frameNumber);
		}
		
		/**
		 * pos 0 is the current lap and 1 the one before it; null when fewer than pos + 1 laps
		 * exist.
		 */
		public Lap getLap(int pos) {
			if (this.laps.size() > pos)
				return this.laps.get(this.laps.size() - 1 - pos);
			else
				return null;
		}
		public Lap getLap() {
			return getLap(0);
		}
		public void addLap(int frameNumber) {
			this.laps.add(new Lap(laps.size() + 1, frameNumber));
		}
		/**
		 * Counts back across the current lap into the previous lap only. If the current lap holds
		 * 3 points, pos 4 gives index size - 2 of the previous lap. Going past the previous lap
		 * returns null. At least one lap must exist.
		 */
		public P getP(int pos) {
			Lap lap = getLap();
			if (lap.ps.size() > pos)
				return lap.ps.get(lap.ps.size() - 1 - pos);
			else {
				Lap pLap = getLap(1);
				if (pLap != null && pLap.ps.size() > pos - lap.ps.size())
					return pLap.ps.get(pLap.ps.size() - 1 - pos + lap.ps.size());
				else
					return null;
			}
		}
		public P getP() {
			return getP(0);
		}
		
		/**
		 * Returns the first lap, in lap order, whose stored points reach frameNumber, or null if
		 * none does.
		 */
		public Lap getFrameLap(int frameNumber) {
			for (Lap l : this.laps) {
				if (frameNumber >= l.startFrame)
					if (l.ps.size() > frameNumber - l.startFrame)
						return l;
			}
			return null;			
		}
		
		public P getFrameP(int frameNumber, int pos) {
			Lap lap = this.getFrameLap(frameNumber);
			if (lap == null)
				return null;
			else
				return lap.getFrameP(frameNumber, pos);
		}
		
		public P getFrameP(int frameNumber) {
			return getFrameP(frameNumber, 0);
		}
		
		/**
		 * Collects up to frameCount of the most recent points, newest first, walking back through
		 * the laps.
		 */
		public List<P> getPs(int frameCount) {
			List<P> ps = new ArrayList<P>();
			for (int l = this.laps.size() - 1; l >= 0 && ps.size() < frameCount; l--) {
				Lap lap = this.laps.get(l);
				for (int i = lap.ps.size() - 1; i >= 0 && ps.size() < frameCount; i--) {
					ps.add(lap.ps.get(i));
				}
			}
			return ps;
		}
		
		/**
		 * Returns how many points back the newest point of the given type lies: 0 if it is the
		 * latest, -1 if no lap holds one. addFrameBoxes calls it with type A, the type a P gets
		 * when built without one.
		 */
		public int getPTypeAgo(P.Type type) {
			int c = 0;
			for (int l = this.laps.size() - 1; l >= 0; l--) {
				Lap lap = this.laps.get(l);
				for (int i = lap.ps.size() - 1; i >= 0; i--) {
					if (lap.ps.get(i).t == type)
						return c;
					c++;
				}
			}
			return -1;
		}
		
		/**
		 * Uses the same back-counting as getP(pos) but replaces the point in place; if pos reaches
		 * beyond the previous lap, nothing changes.
		 */
		public void updateP(P p, int pos) {
			Lap lap = getLap();
			if (lap.ps.size() > pos) {
				lap.ps.set(lap.ps.size() - 1 - pos, p);
			} else {
				Lap pLap = getLap(1);
				if (pLap != null && pLap.ps.size() > pos - lap.ps.size())
					pLap.ps.set(pLap.ps.size() - 1 - pos + lap.ps.size(), p);
			}
		}
		public void updateP(P p) {
			updateP(p, 0);
		}
		/**
		 * A new lap starts when the step from the previous point to p crosses the finish-line
		 * segment. The current lap must already hold more than 5 points, so a kart wobbling on the
		 * line does not open laps after only a few points.
		 */
		public void addP(Session s, P p, int frameNumber) {
			if (this.laps.size() == 0) 
				addLap(frameNumber);
			Lap lap = getLap();
			P pp = getP();
			if (pp != null && lap.ps.size() > 5 && Maths.intersect(s.x1, s.y1, s.x2, s.y2, p.x, p.y, pp.x, pp.y)) {
				// The lap that just ended stops one frame before the crossing point.
				lap.endFrame = frameNumber - 1;
				addLap(frameNumber);
				// After addLap there are at least three laps, so the lap before the new one itself
				// began at a crossing. The very first lap, which begins wherever tracking started,
				// is never marked complete.
				if (this.laps.size() > 2) {
					// the previous lap is complete if it started close to the finish line and has no joined points
					Lap previousLap = this.laps.get(this.laps.size() - 2);
					P plp = previousLap.ps.get(0);
					// Perpendicular distance from the lap's first point to the line through the
					// finish endpoints. For a line from (0,0) to (0,10) and a point (3,5), the
					// numerator is |10·3| = 30 and the denominator is 10, so d = 3.
					double numerator = Math.abs((s.y2 - s.y1) * plp.x - (s.x2 - s.x1) * plp.y + s.x2 * s.y1 - s.y2 * s.x1);
					double denominator = Math.sqrt(Math.pow(s.y2 - s.y1, 2) + Math.pow(s.x2 - s.x1, 2));
					double d = Math.abs(numerator / denominator);
					// tooFar (30 × skip) is the tolerance. Interpolated type J points mean the
					// kart was rejoined after being lost, so such a lap is not marked complete.
					if (d >= 0 && d < s.tooFar) {
						boolean hasJoins = false;
						for (P jp : previousLap.ps) {
							if (jp.t == P.Type.J) {
								hasJoins = true;
								break;
							}
						}
						if (!hasJoins)
							previousLap.complete = true;
					}
					
				}
				// Switches to the new lap so the crossing point becomes its first point.
				lap = getLap();
			}
			lap.ps.add(p);
		}
		
		@Override
		public String toString() {
			P p = this.getP();
			return number + " (" + p.x + "," + p.y + ")" + (lost ? "[L]" : "");
		}

	}
	
	/**
	 * number is the frame's index, boxes its detections, shapes the debug overlay filled by
	 * addFrameBoxes, and karts the kart count after the frame was processed.
	 */
	public static class Frame {

		public int number;
		public int karts;
		public List<Box> boxes;
		public double[] transform;
		public List<Shape> shapes;
		
		public Frame(int number, List<Box> boxes, double[] transform) {
			this.number = number;
			this.boxes = boxes;
			this.transform = transform;
		}
		
		/**
		 * Deep copy via the Box copy constructor, which does not copy distortion.
		 */
		public List<Box> copyBoxes() {
			List<Box> boxes = new ArrayList<Box>();
			for (Box box : this.boxes) {
				boxes.add(new Box(box));
			}
			return boxes;
		}
		
	}
	
	/**
	 * Integer point. The double constructors truncate toward zero. P does not override equals or
	 * hashCode, so the HashMap in addFrameBoxes finds points by identity, which keeps lookups
	 * working after a matched point's x and y are shifted.
	 */
	public static class P { 
		public static enum Type { A, E, C, R, W, N, L, M, J, S, K }
		public int x;
		public int y;
		public Type t = Type.A;
		public P(int x, int y, Type type) {
			this.x = x;
			this.y = y;
			this.t = type;
		}
		public P(int x, int y) {
			this.x = x;
			this.y = y;
		}
		public P(double x, double y) {
			this.x = (int) x;
			this.y = (int) y;			
		}
		public P(double x, double y, Type type) {
			this.x = (int) x;
			this.y = (int) y;
			this.t = type;
		}
		public P(P p) {
			this.x = p.x;
			this.y = p.y;
			this.t = p.t;
		}
		public String toString() {
			return x + "," + y + " " + t;
		}
	}
	
	public static class Shape {
		public List<P> ps;
		public String text;
		public int radius;
		public Color color = Color.white;
		/**
		 * All shapes share one rule set in draw: text wins, one point draws a circle of radius,
		 * and two points draw a rectangle or a line.
		 */
		public Shape(P... ps) {
			this.ps = new ArrayList<P>();
			Collections.addAll(this.ps, ps);
		}
		public Shape(Color color, P... ps) {
			this(ps);
			this.color = color;
		}
		public Shape(String text, P... ps) {
			this(ps);
			this.text = text;
		}
		public Shape(int text, P... ps) {
			this(ps);
			this.text = text + "";
		}
		public Shape(float text, P... ps) {
			this(ps);
			this.text = text + "";
		}
		/**
		 * The second point holds the box's width and height rather than a corner, which draw reads
		 * as a rectangle size.
		 */
		public Shape(Color color, Box b) {
			this(color, new P(b.getX(), b.getY()), new P(b.getWidth(), b.getHeight()));
		}
		public Shape(Color color, int radius, P p) {
			this(color, p);
			this.radius = radius;
		}
		/**
		 * With two points, a second x below 100 is treated as width and height. A box 30 wide at
		 * (200,150) draws a rectangle, while a second point (400,300) draws a line to it.
		 */
		public void draw(Graphics g) {
			g.setColor(color);
			P p1 = ps.get(0);
			if (text != null)
				g.drawString(text, p1.x, p1.y);
			else if (ps.size() == 1) 
				g.drawOval(p1.x - radius, p1.y - radius, radius * 2, radius * 2);
			else if (ps.size() == 2) {
				P p2 = ps.get(1);
				if (p2.x < 100)
					g.drawRect(p1.x, p1.y, p2.x, p2.y);
				else {
					g.drawLine(p1.x, p1.y, p2.x, p2.y);
				}
			}
		}
		public String toString() {
			return ps + " " + (radius > 0 ? radius + " ": "") + (text != null ? text + " " : "") + color;
		}
	}
	
	/**
	 * distortion is not written by BoxTypeAdapter, so a loaded box returns with 1.
	 */
	public static class Box {
		
		public int x;
		public int y;
		public int w;
		public int h;
		public boolean topLeft;
		public float confidence;
		public double distortion = 1;
		
		public Box(int x, int y, int width, int height) {
			this.x = x;
			this.y = y;
			this.w = width;
			this.h = height;
		}

		public Box(int x, int y, int width, int height, boolean topLeft) {
			this.x = x;
			this.y = y;
			this.w = width;
			this.h = height;
			this.topLeft = topLeft;
		}

		public Box(int x, int y, int width, int height, float confidence) {
			this.x = x;
			this.y = y;
			this.w = width;
			this.h = height;
			this.confidence = confidence;
		}

		public Box(int x, int y, int width, int height, boolean topLeft, float confidence) {
			this.x = x;
			this.y = y;
			this.w = width;
			this.h = height;
			this.topLeft = topLeft;
			this.confidence = confidence;
		}

		public Box(Box box) {
			this.x = box.x;
			this.y = box.y;
			this.w = box.w;
			this.h = box.h;
			this.topLeft = box.topLeft;
			this.confidence = box.confidence;
		}

		public int getX() {
			return this.x;
		}

		public int getY() {
			return this.y;
		}

		public int getWidth() {
			return this.w;
		}

		public int getHeight() {
			return this.h;
		}

		public boolean getTopLeft() {
			return this.topLeft;
		}

		public float getConfidence() {
			return this.confidence;
		}
		
		public String toString() {
			return this.x + "," + this.y + ":" + this.w + "," + this.h + " " + this.topLeft + " " + this.confidence;
		}

	}
	/**
	 * file is where save and append write. x1, y1, x2, y2 are the finish-line endpoints used by
	 * Kart.addP.
	 */
	public File file;
	public int type;
	public int width;
	public int height;
	public int maxKarts;
	public int x1; 
	public int y1; 
	public int x2; 
	public int y2;
	public double frameRate;
	public int boxTooSmall = 10;
	public int boxCombineSize = 18;
	public int boxCombineClose = 8;
	public int boxMaxSize = 60;
	public int boxMultiSize = 120;
	/**
	 * Computed once from boxMaxSize's starting value, giving 30. Changing boxMaxSize later does
	 * not update it.
	 */
	public int boxMultiKartSize = boxMaxSize / 2;
	public int heatMapMinTemp = 20;
	public int heatMapMaxTemp = 90;
	public int heatMapMinArea = 2;
	public int startFrame;
	public int endFrame;
	public int skip;
	public int lastFrame;
	public int frameCount;
	/**
	 * Distance thresholds for matching. The tracking constructor sets them to 20 and 30 times
	 * skip.
	 */
	public int tooClose;
	public int tooFar;
	public String[] files;
	public String folder;
	public int[] fileStartFrames;
	public List<Frame> frames;
	public List<Kart> karts;
	public boolean drawShapes = true;
	public boolean horizontal = true;
	/**
	 * Each marker is {frame in video 1, frame in video 2, x on bar 1, x on bar 2}.
	 */
	public List<int[]> markers;
	/**
	 * newKarts holds candidates built from unmatched boxes and waits for them to move before they
	 * become karts. Boxes within tooClose of a phantomKarts box are dropped.
	 */
	private List<Kart> newKarts = new ArrayList<Kart>();
	private List<Kart> phantomKarts = new ArrayList<Kart>();
	
	public Session() {
		
	}
	
	/**
	 * files must hold at least one path, since folder comes from files[0]. The default finish line
	 * is vertical at mid-width, from half height to 50 above the bottom: for 1920×1080 it runs
	 * from (960,540) to (960,1030).
	 */
	public Session(File file, int width, int height, double frameRate, int skip, int maxKarts, String... files) {
		this.type = TYPE_DRONE;
		this.file = file;
		this.width = width;
		this.height = height;
		this.frameRate = frameRate;
		this.skip = skip;
		this.maxKarts = maxKarts;
		this.files = files;
		if (this.x1 == 0) {
			this.x1 = this.width / 2;
			this.x2 = this.width / 2;
		}
		if (this.y1 == 0) {
			this.y1 = this.height / 2;
			this.y2 = this.height - 50;
		}
		this.frameCount = 1;
		this.folder = new File(files[0]).getParent();
		this.fileStartFrames = new int[files.length];
		this.frames = new ArrayList<Frame>();
		if (this.skip < 0)
			this.skip = 1;
		// With skip 2, tooClose is 40 and tooFar is 60.
		this.tooClose = 20 * this.skip;
		this.tooFar = 30 * this.skip;
	}
		
	/**
	 * Used for two-video marker work. frames and karts stay null here.
	 */
	public Session(int width, int height, List<int[]> markers, String... files) {
		this.type = TYPE_VIDEO;
		this.width = width;
		this.height = height;
		if (markers == null)
			this.markers = new ArrayList<int[]>();
		else
			this.markers = markers;
		this.files = files;
	}
	
	/**
	 * Clears the tracking state so the next addFrameBoxes call builds the karts again from that
	 * frame's boxes.
	 */
	public void reset() {
		this.karts = null;
		this.frameCount = 0;
		this.lastFrame = 0;
		this.newKarts = new ArrayList<Kart>();
		this.phantomKarts = new ArrayList<Kart>();
	}
	
	/**
	 * Kart numbers are 1-based positions in the list, and the kart starts at the current
	 * frameCount.
	 */
	public void addKart(Box box) {
		if (this.karts == null)
			this.karts = new ArrayList<Kart>();
		Kart kart = new Kart(this, this.karts.size() + 1, Maths.boxToP(box), frameCount);
		kart.box = box;
		this.karts.add(kart);
	}
	
	/**
	 * Largest lap count over all karts, or 0 before tracking starts.
	 */
	public int getLapsSize() {
		int lapsSize = 0;
		if (this.karts != null) {
			for (Kart k : this.karts) {
				if (k.laps.size() > lapsSize)
					lapsSize = k.laps.size();
			}
		}
		return lapsSize;
	}
	
	/**
	 * boxes and confidences are parallel lists and are changed in place. Boxes below 0.4
	 * confidence are dropped and labelled. Of two boxes whose x and y both differ by less than 20,
	 * the less confident one is removed, and on a tie box i is removed. Each removal steps the
	 * index back so the next entry is not skipped.
	 */
	public void filterBoxes(List<Box> boxes, List<Float> confidences, List<Shape> shapes) {
		int prox = 20;	
		for (int i = 0; i < boxes.size(); i++) {
			Box b1 = boxes.get(i);
			float conf1 = confidences.get(i);
			
			double w = b1.getWidth();
			double h = b1.getHeight();
			if (h > w) {
				h = w;
				w = b1.getHeight();
			}
			double a = w / h;
			
			if (conf1 < 0.4 && conf1 < 0.75) { // low confidence, throw this box away
				// Each label is raised by 10 per index so labels of nearby dropped boxes do not
				// overlap.
				addShape(shapes, conf1, new P(b1.getX(), b1.getY() - i * 10));
				addShape(shapes, Color.black, b1);
				boxes.remove(i);
				confidences.remove(i);
				i--;
			} else {
				for (int j = 0; j < boxes.size(); j++) {
					if (i != j) {
						Box b2 = boxes.get(j);
						if (Math.abs(b1.getX() - b2.getX()) < prox && Math.abs(b1.getY() - b2.getY()) < prox) {
							if (confidences.get(i) > confidences.get(j)) { 
								boxes.remove(j);
								confidences.remove(j);
								j--;
							} else {
								boxes.remove(i);
								confidences.remove(i);
								i--;
								break;
							}
						}
					}
				}
			}			
		}
	}

	/**
	 * A point within tooFar of the kart's current point is always accepted; up to 3 × tooFar it
	 * needs confidence above 0.5. With tooFar 30, a point 70 away passes at 0.8 but not at 0.4.
	 */
	public boolean isFeasible(Session session, Kart kart, P p, float c, List<Shape> shapes) {
		P kp = kart.getP();
		double d = Maths.distance(p, kp);
		return (d < session.tooFar) || (d < session.tooFar * 3 && c > CONFIDENCE_MULTI);
	}
	
	/**
	 * frames must already hold an entry at number, and its shapes list may be null. Each non-lost
	 * kart gets exactly one new point per call: the matched detection, or its estimate as type R,
	 * which later steps may replace.
	 */
	public void addFrameBoxes(int number, List<Box> boxes) {
		Frame frame = this.frames.get(number);
		List<Shape> shapes = frame.shapes;
		boxes.sort(Comparators.getComparator());
		if (boxes.size() > 0) {
			// A pending candidate is dropped when the nearest box is more than tooClose from where
			// it was seen.
			for (int i = 0; i < this.newKarts.size(); i++) {
				Kart k = this.newKarts.get(i);
				boxes.sort(Comparators.getBoxComparator(k.box));
				Box b = boxes.get(0);
				double d = Maths.distance(b, k.box);
				if (d > tooClose) {
					k.startFrame = number;
					this.newKarts.remove(i);
					i--;
					addShape(shapes, Color.red, k.box);
				}
			}
		}
		if (boxes.size() > 0) {
			// Only the nearest box to each phantom box is removed, and only if it is within
			// tooClose.
			for (Kart pk : this.phantomKarts) {
				Box pb = pk.box;
				addShape(shapes, Color.orange, pb);
				boxes.sort(Comparators.getBoxComparator(pb));
				Box b = boxes.get(0);
				double d = Maths.distance(b, pb);
				if (d < tooClose) {
					boxes.remove(0);					
					addShape(shapes, Color.red, b);
				}
			}
		}
		int rejects = 0;
		Map<P, Box> pBoxes = new HashMap<P, Box>();
		List<Kart> karts = this.karts;
		// First call: one kart per box, numbered in grid-comparator order.
		if (karts == null) {
			karts = new ArrayList<Kart>();
			boxes.sort(Comparators.getGridComparator());
			for (int i = 0; i < boxes.size(); i++) {
				Box box = boxes.get(i);
				addKart(box);
			}			
			this.lastFrame = startFrame;
			karts = this.karts;
		} else {
			// Points are stored skip frames apart, so frameNumber advances by skip.
			int frameNumber = this.lastFrame + this.skip;
			List<P> ps = new ArrayList<P>();
			float avgPx = 0;
			float avgPy = 0;
			for (int i = 0; i < boxes.size(); i++) {
				Box box = boxes.get(i);
				P p = Maths.boxToP(box);
				ps.add(p);
				pBoxes.put(p, box);
				if (this.lastFrame == this.startFrame) {
					avgPx += p.x;
					avgPy += p.y;
				}
			}
			// On the first frame after the karts were created, every kart has one point. The shift
			// between the karts' centroid and the detections' centroid seeds their estimates, but
			// only when the karts sit close together.
			if (this.lastFrame == this.startFrame) {
				double avgD = 0;
				for (Kart k1 : karts) {
					for (Kart k2 : karts) {
						if (k1.number != k2.number) {
							double d = Maths.distance(k1.getP(), k2.getP());
							avgD += d;
						}
					}
				}
				// Mean pairwise distance. With a single kart this is 0/0, which gives NaN; NaN
				// fails the < 200 test, so the offset stays zero.
				avgD = avgD / (karts.size() * (karts.size() - 1));
				if (avgD < 200) {
					float avgKx = 0;
					float avgKy = 0;
					for (Kart kart : karts) {
						P lastP = kart.getP();
						avgKx += lastP.x;
						avgKy += lastP.y;
					}
					avgKx = avgKx / karts.size();
					avgKy = avgKy / karts.size();
					avgPx = avgPx / ps.size();
					avgPy = avgPy / ps.size();
					// Offset = kart centroid − detection centroid. With karts averaging (500,300)
					// and detections (520,310), the offset is (−20,−10), so a kart at (480,290) is
					// expected at (500,300).
					avgPx = avgKx - avgPx;
					avgPy = avgKy - avgPy;
				} else {
					avgPx = 0;
					avgPy = 0;
				}				
			}
			for (Kart kart : karts) {
				if (!kart.lost) {
					P ep = null;
					P p = kart.getP();
					P p1 = kart.getP(1);
					if (p1 == null)
						ep = new P(p.x - avgPx, p.y - avgPy, P.Type.E);
					else {
						P p2 = kart.getP(2);
						int xc = p1.x;
					    int yc = p1.y;
					    // With two points the estimate repeats the last step: p (110,100) after p1
					    // (105,100) gives (115,100).
					    if (p2 == null) {
					    	xc = p.x - p1.x;
						    yc = p.y - p1.y;
						    ep = new P(p.x + xc, p.y + yc, P.Type.E);
					    } else {
						    // With three points, the two-step displacement p − p2 is scaled by d2
						    // / (d1 + d2) and capped at ±10 per axis. For (110,100), (105,100),
						    // (100,100): xc = 10, s = 2, so the estimate is (115,100). If p1
						    // equals p2, s is infinite or NaN and both casts give 0, leaving the
						    // estimate at p.
						    xc = p.x - p2.x;
						    yc = p.y - p2.y;
						    double d1 = Maths.distance(p, p1);
						    double d2 = Maths.distance(p1, p2);
						    double s = (d1 + d2) / d2;
						    xc = (int) (xc / s);
						    yc = (int) (yc / s);
						    int maxEC = 10;
						    if (Math.abs(xc) > maxEC) { 
						    	if (xc > 0) xc = maxEC; 
						    	else xc = - maxEC;
						    }
						    if (Math.abs(yc) > maxEC) { 
						    	if (yc > 0) yc = maxEC; 
						    	else yc = - maxEC; 
						    }
						    ep = new P(p.x + xc, p.y + yc, P.Type.E);
					    }
					    addShape(shapes, kart.number, Color.orange, ep);
					}
					kart.ep = ep;
				}
			}
			List<Kart> rejectedKarts = new ArrayList<Kart>();
			// Greedy matching in list order: each kart takes the remaining point nearest its
			// estimate, so earlier karts win contested points.
			for (Kart kart : karts) {
				if (!kart.lost) {
					P cp = null;
					if (ps.size() > 0) {
						P ep = kart.ep;
						ps.sort(Comparators.getPComparator(ep));					
						cp = ps.get(0);					
						double d = Maths.distance(ep, cp);
						double ktooFar = tooFar;
						// The allowed distance scales by 0.25 for each point since the last type A
						// point. With tooFar 60, a = 8 gives 120 and a = 2 gives 30; a = 0 or −1
						// leaves 60.
						int a = kart.getPTypeAgo(P.Type.A);
						if (a > 0)
							ktooFar = ktooFar * a * 0.25;
						if (d > ktooFar)
							cp = null;
						else {
							// A point within tooClose of another kart's estimate is refused. Lost
							// karts keep their last estimate, since only non-lost karts are
							// cleared at the end of this method, so their estimates also block.
							for (Kart checkKart : karts) {
								if (checkKart.ep != null) {
									double cd = Maths.distance(cp, checkKart.ep);
									if (cd < tooClose && kart.number != checkKart.number) {
										cp = null;
										break;
									}
								}
							}
						}
					}
					// The estimate object itself is stored, so later changes to kart.ep.t also
					// change the stored point's type.
					if (cp == null) {
						kart.ep.t = P.Type.R;
						kart.addP(this, kart.ep, frameNumber);
						rejectedKarts.add(kart);

						rejects++;
					} else {
						Box thisBox = pBoxes.get(cp);
						Box lastBox = kart.box; 
						// A confident box is compared with the kart's previous box, and the point
						// is moved back by half the corner shift. If the last box x is 100 and
						// this one 110, xc is −10 and cp.x rises by 5.
						if (thisBox != null && lastBox != null && thisBox.confidence > CONFIDENCE_MULTI) {		
							int xc = (lastBox.x - thisBox.x);
							int yc = (lastBox.y - thisBox.y);
							P xy = new P(thisBox.x, thisBox.y);
							P wh = new P(thisBox.w, thisBox.h);
							wh.x -= Math.abs(xc);
							wh.y -= Math.abs(yc);
							if (xc < 0) xy.x -= xc;
							if (yc < 0) xy.y -= yc;
							addShape(shapes, Color.green, xy, wh);
							cp.x -= xc / 2;
							cp.y -= yc / 2;
						}
						kart.ep.t = P.Type.C;
						kart.addP(this, cp, frameNumber);
						
						kart.box = thisBox;
						// After the sort, cp is at index 0; removing it stops later karts from
						// taking the same detection.
						ps.remove(0);
					}
					
				}
			}
			// match the remaining points to the closest rejected karts
			if (ps.size() > 0 && rejectedKarts.size() > 0) {
				Iterator<P> it = ps.iterator();
				while (it.hasNext()) {
					if (rejectedKarts.size() == 0)
						break;
					P p = it.next();
					rejectedKarts.sort(Comparators.getKartComparator(p));
					Kart kart = rejectedKarts.get(0);
					float c = pBoxes.get(p).confidence;
					if (isFeasible(this, kart, p, c, shapes)) {
						p.t = P.Type.L;
						kart.updateP(p);
						rejectedKarts.remove(kart);
					}
				}
			}
			if (rejectedKarts.size() > 0) {
				for (int i = 0; i < rejectedKarts.size(); i++) {
					Kart rejectedKart = rejectedKarts.get(i);
					P rp = rejectedKart.getP();
					// This sorts this.karts itself, so the order used by the greedy matching on
					// later frames changes.
					karts.sort(Comparators.getKartComparator(rp));
					List<Kart> closeKarts = new ArrayList<Kart>();
					// Looks at up to 3 of the nearest non-lost karts whose current point is not
					// type R. This skips the rejected kart itself and stops at the first one
					// beyond tooFar.
					L: for (Kart kart : karts) {
						if (closeKarts.size() < 3) {
							if (!kart.lost) {
								P p = kart.getP();
								if (p.t != P.Type.R) {
									int rd = (int) Maths.distance(rp, p);
									if (rd > tooFar)
										break;
									else
										closeKarts.add(kart);
									Box box = kart.box;
									if (box == null) {
										// Without a box, a kart within tooClose counts. When its
										// own estimate is closer to its point than the rejected
										// position is, that kart takes its estimate as type W, and
										// the rejected kart keeps its R point.
										if (rd < tooClose) {
											addShape(shapes, Color.red, rd, rp);
											int ed = (int) Maths.distance(p, kart.ep);
											if (ed < rd) {
												kart.ep.t = P.Type.W;
												kart.updateP(kart.ep);
												rejectedKarts.remove(rejectedKart);
												i--;
												break L;
											}											
										}
									} else if (Maths.inBox(rp, box)) {
										addShape(shapes, Color.yellow, rd, rp);	
										int ed = (int) Maths.distance(p, kart.ep);
										if (ed < rd) {
											kart.ep.t = P.Type.W;
											kart.updateP(kart.ep);
											rejectedKarts.remove(rejectedKart);
											i--;
											break L;
										}										
									}									
								}
							}
						} else {
							break;
						}
					}
					// Still type R: the point moves from the kart's previous point by the close
					// karts' average last step. Steps (+4,0) and (+6,2) average (5,1), moving
					// (200,100) to (205,101).
					if (rejectedKart.ep.t == P.Type.R) {						
						if (closeKarts.size() > 0) {
							int cx = 0;
							int cy = 0;
							for (Kart ck : closeKarts) {
								P ckP1 = ck.getP();
								P ckP2 = ck.getP(1);
								cx += ckP1.x - ckP2.x;
								cy += ckP1.y - ckP2.y;
							}
							cx = cx / closeKarts.size();
							cy = cy / closeKarts.size();
							P rkP = rejectedKart.getP(1);
							if (rkP != null) {
								rp.x = rkP.x + cx;
								rp.y = rkP.y + cy;
								rp.t = P.Type.N;
								rejectedKart.updateP(rp);
							}
						} else {
							// Lost karts stay in the list, so raising maxKarts leaves room for one
							// more new kart.
							if (rejectedKart.getPTypeAgo(P.Type.A) > 30) {
								rejectedKart.lost = true;
								this.maxKarts++;
							}
						}
					}
				}
			}
			// A box counts as missed when no kart's current point is its P object; the test uses
			// ==, which matches the points stored for types C and L.
			if (boxes.size() != karts.stream().filter(k -> !k.lost).count() || rejects > 0) {
				List<Box> missedBoxes = new ArrayList<Box>();			
				Set<P> pks =  pBoxes.keySet();
				for (P p : pks) {
					boolean foundP = false;
					for (Kart kart : karts) {
						if (kart.getP() == p) {
							foundP = true;
							break;
						}
					}
					if (!foundP)
						missedBoxes.add(pBoxes.get(p));
				}
				for (Box b : missedBoxes) {
					float c = b.confidence;
						addShape(shapes, Color.pink, b);
						addShape(shapes, c, Color.pink, new P(b.x, b.y - 5));
						P bp = Maths.boxToP(b);
						boolean newKartAdded = false;
						for (int i = 0; i < this.newKarts.size(); i++) {
							Kart newKart = this.newKarts.get(i);
							double newD = Maths.distance(bp, newKart.ep);
							// A candidate is confirmed by a box within tooFar of where it was
							// first seen (its ep is not updated), at least two frames later, and
							// more than 6 away in Manhattan distance.
							if (newD < tooFar && number - newKart.startFrame > 1) {
								int m = Math.abs(bp.x - newKart.ep.x) + Math.abs(bp.y - newKart.ep.y);
								if (m > 6) {
									// Clearing the whole list drops every other candidate too and
									// ends the loop.
									this.newKarts.clear();
									i--;
									if (this.karts.size() < this.maxKarts) {
										karts.sort(Comparators.getKartComparator(newKart.ep));
										// The candidate must be more than tooClose from every
										// existing kart's estimate, checked through the nearest
										// after sorting.
										if (karts.size() > 0 && Maths.distance(karts.get(0).ep, newKart.ep) > tooClose) {
											boolean joinedLostKart = false;
											karts.sort(Comparators.getKartComparator(bp));
											for (Kart lostKart : karts) {
												if (lostKart.lost) {
													Lap lostLap = lostKart.getLap();
													P lostP = lostKart.getP();
													double lostD = Maths.distance(lostP, bp);
													// Counts the frames since the lost kart's last
													// stored point. A rejoin needs a gap between 1 frame
													// and 5 seconds of frames and a distance below 700.
													int lostFrames = this.frameCount - lostLap.startFrame - lostLap.ps.size() + 1;
													if (lostD < 700.0 && lostFrames > 0 && lostFrames < this.frameRate * 5) {
														Log.d("Point " + bp + " joined to " + lostKart.number + " on frame " + frameNumber + " lap " + lostLap.number + " with distance " + lostD + " and " + lostFrames + " frames");
														// The gap is filled by linear interpolation with
														// type J points. Lost at (100,100), a box at
														// (160,130) and 3 frames give steps of (20,10),
														// adding (100,100), (120,110) and (140,120).
														double deltaX = (double) (bp.x - lostP.x) / lostFrames;
														double deltaY = (double) (bp.y - lostP.y) / lostFrames;
														for (int j = 0; j < lostFrames; j++) {
															int newX = (int) (lostP.x + (j * deltaX));
															int newY = (int) (lostP.y + (j * deltaY));
															lostKart.addP(this, new P(newX, newY, P.Type.J), frameNumber - lostFrames + j + 1);
														}
														lostKart.lost = false;
														joinedLostKart = true;
														break;
													}
												}
											}
											if (!joinedLostKart) {
												addKart(b);
												newKartAdded = true;
											}
										}
									}
								}
							}
						}
						// Only addKart sets newKartAdded, so a box that rejoined a lost kart also
						// becomes a candidate.
						if (!newKartAdded) {
							Kart newKart = new Kart();
							newKart.startFrame = number;
							newKart.box = b;
							newKart.ep = bp;
							this.newKarts.add(newKart);
						}
				}
			}
			this.lastFrame = frameNumber;
			
		}
		// Lost karts keep their estimates, which the tooClose checks of later frames still read.
		if (karts != null) {
			for (Kart kart : karts) {
				if (!kart.lost)
					kart.ep = null; // estimates are only needed while matching
			}
			frame.karts = karts.size();
		}
		this.frameCount++;
	}

	/**
	 * Rewinds to frameNumber. Each lap keeps only points for frames before frameNumber: a lap
	 * starting at 10 with 15 points keeps 10 at frameNumber 20. Laps starting later are dropped,
	 * and so are karts starting later. If fewer points than frameNumber remain, the missing frames
	 * are replayed from frameBoxes, indexed by Frame.number.
	 */
	public void move(int frameNumber, List<List<Box>> frameBoxes) {
		int maxFrame = 0;
		if (this.karts != null) {
			for (int i = 0; i < this.karts.size(); i++) {
				int kartMaxFrame = 0;
				Kart k = this.karts.get(i);
				if (k.startFrame <= frameNumber) {
					for (int j = 0; j < k.laps.size(); j++) {
						Lap l = k.laps.get(j);
						if (frameNumber >= l.startFrame) {
							while (frameNumber < (l.startFrame + l.ps.size())) {
								l.ps.remove(l.ps.size() - 1);
							}
							kartMaxFrame += l.ps.size();
						} else {
							kartMaxFrame += l.startFrame;
							k.laps.remove(j);
							j--;
						}
					}
				} else {
					this.karts.remove(i);
					i--;
				}
				if (maxFrame < kartMaxFrame)
					maxFrame = kartMaxFrame;
			}
		}
		if (maxFrame < frameNumber) {
			for (int i = maxFrame; i < frameNumber; i++) {
				Frame f = this.frames.get(i);
				List<Box> boxes = frameBoxes.get(f.number);
				addFrameBoxes(i, boxes);
			}
			this.frameCount = maxFrame;
		} else {
			// Tracking already covers frameNumber, so only candidates newer than the kept points
			// are dropped. Rewinding to frame 0 clears all tracking.
			if (frameNumber > 0) {
				for (int i = 0; i < this.newKarts.size(); i++) {
					Kart k = this.newKarts.get(i);
					if (k.startFrame > maxFrame) {
						this.newKarts.remove(i);
						i--;
					}
				}
				for (int i = 0; i < this.phantomKarts.size(); i++) {
					Kart k = this.phantomKarts.get(i);
					if (k.startFrame > maxFrame) {
						this.phantomKarts.remove(i);
						i--;
					}
				}
			} else {
				this.karts = null;
				this.newKarts = new ArrayList<Kart>();
				this.phantomKarts = new ArrayList<Kart>();
			}
		}
		this.lastFrame = frameNumber;
		this.frameCount = frameNumber + 1;
	}
	
	/**
	 * Joins each file's base name with "_", then adds a 12-digit timestamp and ".json". A name
	 * with no dot, or only a leading dot, is kept whole. With no files the name is just
	 * "session_", with no timestamp or extension.
	 */
	public File getSaveFile(File folder) {
		String filepath = folder.getAbsolutePath() + File.separator;
		if (this.files == null || this.files.length == 0) {
			filepath += "session_";
		} else {
			int extPos;
			for (String file : this.files) {
				File fileobj = new File(file);
				String filename = fileobj.getName();
				extPos = filename.lastIndexOf(".");
				if (extPos > 0)
					filepath += filename.substring(0, extPos);
				else
					filepath += filename;
				filepath += "_";
			}
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
			filepath += dateFormat.format(new Date());
			filepath += ".json";
		}
		File saveFile = new File(filepath);
		return saveFile;
	}
	/**
	 * Clears karts and every frame's shapes, both on disk and in memory, before writing. A null
	 * file gives a new name in the working directory.
	 */
	public void save(File saveFile) throws IOException {
		this.karts = null;
		if (this.frames != null) {
			for (Frame frame : this.frames) {
				frame.shapes = null;
			}
		}
		if (saveFile == null)
			saveFile = getSaveFile(new File(System.getProperty("user.dir")));
		this.file = saveFile;
		Strings.saveString(toJson(this), this.file);	
	}
	public void save() throws IOException {
		save(null);
	}
	/**
	 * file must be set. save() passes null, so the session is written to a fresh path under the
	 * working directory, not back to the deleted file.
	 */
	public void start() throws IOException {
		this.file.delete();
		save();
	}
	/**
	 * Reads the saved session, appends the frames held in memory, and rewrites the file. Clearing
	 * frames afterwards means each call adds only the frames gathered since the previous one.
	 */
	public void append() throws IOException {
		// add frames only
		Gson gson = getGson();
		FileInputStream fileInputStream = new FileInputStream(this.file);
		InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
		JsonReader jsonReader = new JsonReader(inputStreamReader);
		Session session = gson.fromJson(jsonReader, Session.class);
		jsonReader.close();
		inputStreamReader.close();
		fileInputStream.close();
		session.frames.addAll(this.frames);
		
		FileWriter fileWriter = new FileWriter(this.file);
		JsonWriter jsonWriter = new JsonWriter(fileWriter);
		gson.toJson(session, Session.class, jsonWriter);
		jsonWriter.close();
		fileWriter.close();

		this.frames.clear();
		System.gc();
	}

	
	/**
	 * Builds an object keyed by frame index, newest first, stopping at index 0: frameNumber 5 with
	 * frameCount 3 gives keys 5, 4, 3. frameNumber must be below frames.size().
	 */
	public String getFramesJson(int frameNumber, int frameCount) {
		Gson gson = getGson();
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		for (int i = frameNumber; i > frameNumber - frameCount && i >= 0; i--) {
			if (i != frameNumber) 
				sb.append(",");
			Frame f = frames.get(i);
			sb.append("\"" + i + "\":" + gson.toJson(f));
		}
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * The arguments are ignored: every kart is written, or [] before tracking starts.
	 */
	public String getKartsJson(int frameNumber, int frameCount) {
		if (this.karts == null)
			return "[]";
		return getGson().toJson(this.karts);
	}
	
	public String getJson(int frameNumber, int frameCount) {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"frames\":" + getFramesJson(frameNumber, frameCount));
		sb.append(",\"karts\":" + getKartsJson(frameNumber, frameCount));
		sb.append(",\"startFrame\":" + this.startFrame);
		sb.append(",\"frameCount\":" + this.frameCount);
		sb.append(",\"skip\":" + this.skip);
		sb.append(",\"lastFrame\":" + this.lastFrame);
		sb.append(",\"tooClose\":" + this.tooClose);
		sb.append(",\"tooFar\":" + this.tooFar);
		sb.append(",\"maxKarts\":" + this.maxKarts);
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Built lazily on the first getGson call and shared by every serialization here.
	 */
	static Gson _gson;
	
	public static Gson getGson() {
		if (_gson == null) {
			_gson = new GsonBuilder()
				.registerTypeAdapter(Box.class, new BoxTypeAdapter())
				.registerTypeAdapter(File.class, new FileTypeAdapter())
				.registerTypeAdapter(Color.class, new ColorTypeAdapter())
				.create();
		}
		return _gson;
	}
	
	public static String toJson(Object obj) {
		return getGson().toJson(obj);
    }

	public static List<Kart> fromJson(String obj) {
		return getGson().fromJson(obj, new TypeToken<List<Kart>>(){}.getType());
    }
	
	public static Session load(File file) throws Exception {
		try (Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
			return getGson().fromJson(reader, Session.class);
		}
    }

	/**
	 * Writes {"rgb": n} using getRGB. new Color(int) ignores the top byte, so colours read back
	 * fully opaque. A missing field gives black, and unknown fields are skipped.
	 */
	public static class ColorTypeAdapter extends TypeAdapter<Color> {
		@Override
        public void write(JsonWriter out, Color color) throws IOException {
            if (color == null) {
                out.nullValue();
            } else {
                out.beginObject()
                	.name("rgb").value(color.getRGB())
                	.endObject();
            }
        }
        @Override
        public Color read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            in.beginObject();
            int rgb = 0;
            while (in.peek() != JsonToken.END_OBJECT) {
                String name = in.nextName();
                switch (name) {
                    case "rgb":
                    	rgb = in.nextInt();
                        break;
                	default:
                		break;
                }
    		}
            Color color = new Color(rgb);
            in.endObject();
            return color;
        }
	};

    /**
     * Stores the absolute path under "path"; unknown fields are skipped on reading.
     */
    public static class FileTypeAdapter extends TypeAdapter<File> {
        @Override
        public void write(JsonWriter out, File file) throws IOException {
            if (file == null) {
                out.nullValue();
            } else {
                out.beginObject()
                	.name("path").value(file.getAbsolutePath())
                	.endObject();
            }
        }
        @Override
        public File read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            in.beginObject();
            String path = null;
            while (in.peek() != JsonToken.END_OBJECT) {
                String name = in.nextName();
                switch (name) {
                    case "path":
                    	path = in.nextString();
                        break;
                	default:
                		break;
                }
    		}
            File file = new File(path);
            in.endObject();
            return file;
        }
    }

	/**
	 * Short keys x, y, w, h, c, tl. Missing keys read as 0 or false, and unknown keys are skipped.
	 */
	public static class BoxTypeAdapter extends TypeAdapter<Box> {
        @Override
        public void write(JsonWriter out, Box rect) throws IOException {
            if (rect == null) {
                out.nullValue();
            } else {
                out.beginObject()
                	.name("x").value(rect.getX())
                	.name("y").value(rect.getY())
                	.name("w").value(rect.getWidth())
                	.name("h").value(rect.getHeight())
                	.name("c").value(rect.getConfidence())
                	.name("tl").value(rect.getTopLeft())
                	.endObject();
            }
        }
        @Override
        public Box read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            in.beginObject();
            int x = 0;
            int y = 0;
            int w = 0;
            int h = 0;
            boolean topLeft = false;
            float confidence = 0;
            while (in.peek() != JsonToken.END_OBJECT) {
                String name = in.nextName();
                switch (name) {
                    case "x":
                    	x = in.nextInt();
                        break;
                    case "y":
                    	y = in.nextInt();
                        break;
                    case "w":
                    	w = in.nextInt();
                        break;
                    case "h":
                    	h = in.nextInt();
                        break;
                    case "tl":
                    	topLeft = in.nextBoolean();
                        break;
                    case "c":
                    	confidence = (float) in.nextDouble();
                        break;
                	default:
                		break;
                }
    		}
            Box rect = new Box(x, y, w, h, topLeft, confidence);
            in.endObject();
            return rect;
        }
    }
	
	/**
	 * Every overload ignores a null list, so addFrameBoxes can run for frames without a shape list
	 * and draw nothing.
	 */
	public static void addShape(List<Shape> shapes, Color color, P... p) {
		if (shapes != null) 
			shapes.add(new Shape(color, p));
	}
	public static void addShape(List<Shape> shapes, int number, P... p) {
		if (shapes != null) 
			shapes.add(new Shape(number, p));
	}
	public static void addShape(List<Shape> shapes, float number, P... p) {
		if (shapes != null) 
			shapes.add(new Shape(number, p));
	}
	public static void addShape(List<Shape> shapes, int number, Color c, P... p) {
		if (shapes != null) {
			Shape s = new Shape(number, p);
			s.color = c;
			shapes.add(s);
		}
	}
	public static void addShape(List<Shape> shapes, float number, Color c, P... p) {
		if (shapes != null) {
			Shape s = new Shape(number, p);
			s.color = c;
			shapes.add(s);
		}
	}
	public static void addShape(List<Shape> shapes, String text, P... p) {
		if (shapes != null) 
			shapes.add(new Shape(text, p));
	}
	public static void addShape(List<Shape> shapes, String text, Color c, P... p) {
		if (shapes != null) {
			Shape s = new Shape(text, p);
			s.color = c;
			shapes.add(s);
		}
	}
	public static void addShape(List<Shape> shapes, Color color, int radius, P p) {
		if (shapes != null) 
			shapes.add(new Shape(color, radius, p));
	}
	/**
	 * Stores width and height as the second point; draw shows it as a rectangle when the width is
	 * under 100.
	 */
	public static void addShape(List<Shape> shapes, Color color, Box b) {
		if (shapes != null) 
			shapes.add(new Shape(color, new P(b.getX(), b.getY()), new P(b.getWidth(), b.getHeight())));
	}
	public int[] getMarker(int index) {
		return markers.get(index);
	}
	public void removeMarker(int index) {
		markers.remove(index);
	}
	/**
	 * Recomputes marker x positions for a new bar width, halved when two or more files sit side by
	 * side. The second position is only updated when totalFrames2 is positive.
	 */
	public void resizeMarkers(int w, int totalFrames1, int totalFrames2) {
		if (markers == null || markers.size() <= 0) return;
		if (horizontal && files != null && files.length > 1)
			w = w / 2;
		for (int[] frameNumbers : markers) {
			int x1 = getProgressX(frameNumbers[0], totalFrames1, w);
			frameNumbers[2] = x1;
			if (totalFrames2 > 0) {
				int x2 = getProgressX(frameNumbers[1], totalFrames2, w);
				frameNumbers[3] = x2;
			}
		}
	}
	/**
	 * A pair already present is ignored. Markers stay sorted by their video-1 frame number.
	 */
	public void addMarkers(int w, int totalFrames1, int totalFrames2, int frameNumber1, int frameNumber2) {
		if (markers == null) return;
		for (int[] frameNumbers : markers) {
			if (frameNumber1 == frameNumbers[0] && frameNumber2 == frameNumbers[1])
				return;
		}
		if (horizontal && files != null && files.length > 1)
			w = w / 2;
		int x1 = getProgressX(frameNumber1, totalFrames1, w);
		int x2 = getProgressX(frameNumber2, totalFrames2, w);
		int[] frameNumbers = new int[] { frameNumber1, frameNumber2, x1, x2 };
		markers.add(frameNumbers);
		markers.sort(new Comparator<int[]>() {
			public int compare(final int[] f1, final int[] f2) {
				return f1[0] - f2[0];
			}
		});
	}
	/**
	 * Hit test: returns the first marker within 1 of x on the chosen video's bar, or −1.
	 */
	public int getMarkersIndex(int videoNumber, int x) {
		if (markers != null) {
			for (int i = 0; i < markers.size(); i++) {
				int[] frameNumbers = markers.get(i);
				if ((videoNumber == 1 && Math.abs(x - frameNumbers[2]) < 2) || (videoNumber == 2 && Math.abs(x - frameNumbers[3]) < 2))
					return i;
			}
			return -1;
		}
		return -1;
	}
	public void removeMarkers() {
		if (markers != null)
			markers.clear();
	}
	/**
	 * The second argument goes to getMarkersIndex as an x position on the bar.
	 */
	public void removeMarkers(int videoNumber, int frameNumber) {
		int i = getMarkersIndex(videoNumber, frameNumber);
		if (i >= 0)
			markers.remove(i);
	}
	public void addFile(String file) {
		if (this.files == null) {
			this.files = new String[] { file };
		} else {
			String[] newfiles = new String[this.files.length + 1];
			System.arraycopy(this.files, 0, newfiles, 0, this.files.length);
			newfiles[this.files.length] = file;
			this.files = newfiles;
		}		
	}
	/**
	 * Maps frame 0 to 0 and the last frame to width: frame 50 of 101 on a 400 bar gives 50 / 100 ×
	 * 400 = 200. A negative frame gives −1.
	 */
	public static int getProgressX(int frameNumber, int totalFrames, int width) {
		if (frameNumber < 0)
			return -1;
		else
			return (int) ((frameNumber / (totalFrames * 1.0f - 1)) * width);
	}
}
