package com.belrarix.utils;

import com.belrarix.karting.Session.Box;
import com.belrarix.karting.Session.P;
import com.belrarix.karting.Session.P.Type;

public class Maths {

	/**
	 * Return distance between two points
	 * @param x1 int
	 * @param y1 int
	 * @param x2 int
	 * @param y2 int
	 * @return double
	 */
	public static double distance(int x1, int y1, int x2, int y2) {
		return Math.sqrt((x1-x2)*(x1-x2)+(y1-y2)*(y1-y2));
	}
	
	/**
	 * Return distance between two P
	 * @param p1 P
	 * @param p2 P
	 * @return double
	 */
	public static double distance(P p1, P p2) {
		return distance(p1.x, p1.y, p2.x, p2.y);
	}
	
	/**
	 * Return distance between two Box
	 * @param b1 Box
	 * @param b2 Box
	 * @return double
	 */
	public static double distance(Box b1, Box b2) {
		return distance(boxToP(b1), boxToP(b2));
	}
	
	/**
	 * Returns true if (x,y) in segment bounded by (x1,y1) and (x2,y2)
	 * @param x int
	 * @param y int
	 * @param x1 int
	 * @param y1 int
	 * @param x2 int
	 * @param y2 int
	 * @return boolean
	 */
	public static boolean inSegment(int x, int y, int x1, int y1, int x2, int y2) {
		if (x >= Math.min(x1, x2) && x <= Math.max(x1, x2) && y >= Math.min(y1, y2) && y <= Math.max(y1, y2)) return true;
		return false;
	}
	
	/**
	 * Returns true if two segments intersect
	 * @param x1 int
	 * @param y1 int
	 * @param x2 int
	 * @param y2 int
	 * @param x3 int
	 * @param y3 int
	 * @param x4 int
	 * @param y4 int
	 * @return boolean
	 */
	public static boolean intersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		int m1 = (y2-y1)*(x4-x3);
		int m2 = (y4-y3)*(x2-x1);
		if (m1 == m2) return false;
		int x = ((x2-x1)*(x4*y3-x3*y4)-(x4-x3)*(x2*y1-x1*y2))/(m1-m2);
		int y = ((y2-y1)*(x4*y3-x3*y4)-(y4-y3)*(x2*y1-x1*y2))/(m1-m2);
		boolean intersect1 = inSegment(x, y, x1, y1, x2, y2);
		boolean intersect2 = inSegment(x, y, x3, y3, x4, y4);
		if (intersect1 && intersect2) return true;
		return false;
	}
	
	/**
	 * Return the mid point of a box
	 * @param b Box
	 * @return P
	 */
	public static P boxToP(Box b) {
		int x = b.getX() + b.getWidth() / 2;
		int y = b.getY() + b.getHeight() / 2;
		return new P(x, y, Type.A);
	}
	
	/**
	 * Returns true if point p in box b
	 * @param p P
	 * @param b Box
	 * @return boolean
	 */
	public static boolean inBox(P p, Box b) {
		return inSegment(p.x, p.y, b.getX(), b.getY(), b.getX() + b.getWidth(), b.getY() + b.getHeight());
	}
	
	/**
	 * Smooth out points using a straight line
	 * @param pins Session.P 
	 * @return Session.P
	 */
	public static P[] smoothPs(P...pins) {
		P[] pouts = null;
		int x1 = pins[0].x;
		int y1 = pins[0].y;
		int x2 = pins[pins.length - 1].x;
		int y2 = pins[pins.length - 1].y;
		int xc = x2 - x1;
		if (xc != 0) {
			pouts = new P[pins.length - 2];
			float m = (y2 - y1) / (1.0f * xc);
			int c = (int) (y1 - m * x1);					
			for (int i = 0; i < pins.length - 2; i++) {
				int px = (int) (x1 + (1.0f * (x2 - x1)) / ((pins.length - 1) * 1.0f) * (i + 1));
				int py = (int) (m * px) + c;
				pouts[i] = pins[i + 1];
				pouts[i].x = px;
				pouts[i].y = py;
				pouts[i].t = Type.M;
			}
		}
		return pouts;
	}
	
}
