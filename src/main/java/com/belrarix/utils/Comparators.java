/*
 * Supplies comparators that order points, karts and boxes by distance from a reference point, plus
 * two box orderings that need no reference point: distance from the origin, and a coarse grid
 * order. Each getter creates one static instance on first use and then reuses it. As a result,
 * getPComparator, getKartComparator and getBoxComparator overwrite the reference point of the
 * instance they returned before, and a comparator kept from an earlier call sorts against the
 * newest point. All distances come from Maths.distance.
 */
package com.belrarix.utils;

import com.belrarix.karting.Session.Box;
import com.belrarix.karting.Session.Kart;
import com.belrarix.karting.Session.P;

import java.util.Comparator;

public class Comparators {
	
	public static class PComparator implements Comparator<P> {

		private P p;
		
		public void setP(P p) {
			this.p = p;
		}
		
		@Override
		public int compare(P p1, P p2) {
			double d1 = Maths.distance(p, p1);
			double d2 = Maths.distance(p, p2);
			// Each distance is cut to its whole part before subtracting. For example, 3.2 and 3.9
			// both become 3 and compare as equal (0), while 5.0 against 3.9 gives 5 - 3 = 2.
			return (int) d1 - (int) d2;
		}
		
	}
	
	public static class KartComparator implements Comparator<Kart> {

		private P p;
		
		public void setP(P p) {
			this.p = p;
		}
		
		@Override
		public int compare(Kart k1, Kart k2) {
			// Karts are ranked by the distance of their ep point, not by any other position they
			// hold.
			double d1 = Maths.distance(p, k1.ep);
			double d2 = Maths.distance(p, k2.ep);
			return (int) d1 - (int) d2;
		}
		
	}
	
	public static class BoxComparator implements Comparator<Box> {

		private P p;
		
		public void setBox(Box b) {
			// Only the box's x and y are taken as the reference point, so width and height play no
			// part here.
			p = new P(b.x, b.y);
		}
		
		@Override
		public int compare(Box b1, Box b2) {
			double d1 = Maths.distance(p, new P(b1.x, b1.y));
			double d2 = Maths.distance(p, new P(b2.x, b2.y));
			return (int) d1 - (int) d2;
		}
		
	}
	
	private static PComparator _pComparator;
	
	private static KartComparator _kartComparator;
	
	private static BoxComparator _boxComparator;
	
	private static Comparator<Box> _comparator;
	
	private static Comparator<Box> _gridComparator;
		
	public static PComparator getPComparator(P p) {
		if (_pComparator == null) _pComparator = new PComparator();
		_pComparator.setP(p);
		return _pComparator;
	}
	
	public static KartComparator getKartComparator(P p) {
		if (_kartComparator == null) _kartComparator = new KartComparator();
		_kartComparator.setP(p);
		return _kartComparator;
	}

	public static BoxComparator getBoxComparator(Box b) {
		if (_boxComparator == null) _boxComparator = new BoxComparator();
		_boxComparator.setBox(b);
		return _boxComparator;
	}
	
	public static Comparator<Box> getComparator() {
		if (_comparator == null) {
			_comparator = new Comparator<Box>() {
				@Override
				public int compare(Box r1, Box r2) {
					double d1 = Maths.distance(0, 0, r1.x, r1.y);
					double d2 = Maths.distance(0,0, r2.x, r2.y);
					// Double.compare keeps the fractional part, unlike the reference-point
					// comparators above.
					return Double.compare(d1, d2);
				}
			};
		}
		return _comparator;
	}
	
	public static Comparator<Box> getGridComparator() {
		if (_gridComparator == null) {
			_gridComparator = new Comparator<Box>() {
				@Override
				public int compare(Box r1, Box r2) {
					// Boxes fall into cells 40 wide and 30 high, ordered by column first and then
					// by row. For example, (85,10) and (90,70) share column 2, their rows 0 and 2
					// give -2, and the first sorts ahead.
					int x1 = r1.getX() / 40;
					int x2 = r2.getX() / 40;
					if (x1 == x2) {
						int y1 = r1.getY() / 30;
						int y2 = r2.getY() / 30;
						return y1 - y2;
					}
					return x1 - x2;
				}
			};
		}
		return _gridComparator;
	}

}
