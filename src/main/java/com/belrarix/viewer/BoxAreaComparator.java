/*
 * Orders boxes by area, largest first, by subtracting the first box's width times height from the
 * second's.
 */
package com.belrarix.viewer;

import com.belrarix.karting.Session;

import java.util.Comparator;

class BoxAreaComparator implements Comparator<Session.Box> {
	
	final Viewer.ViewerFrame viewerFrame;
	BoxAreaComparator(Viewer.ViewerFrame viewerFrame) {
		this.viewerFrame = viewerFrame;
	}
	
	
	@Override
	public int compare(Session.Box b0, Session.Box b1) {
		return (b1.w * b1.h) - (b0.w * b0.h);
	}
}
