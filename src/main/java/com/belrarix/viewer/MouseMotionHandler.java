/*
 * Tracks the pointer over the canvas to drag the start/finish line ends or to pan the view. Moving
 * the mouse records the point and sets _moveStartFinish to 1 or 2 when the pointer is within 5
 * units of end (x1,y1) or (x2,y2), otherwise to 0. A drag then moves that end and reports it to
 * the settings dialogue, or pans by the pointer delta. Both methods store _mousePoint, so each
 * drag step is measured from the previous event.
 */
package com.belrarix.viewer;

import com.belrarix.karting.Session;
import com.belrarix.utils.Log;
import com.belrarix.utils.Maths;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.NoninvertibleTransformException;

class MouseMotionHandler implements MouseMotionListener {
	
	final Viewer.ViewerFrame viewerFrame;
	MouseMotionHandler(Viewer.ViewerFrame viewerFrame) {
		this.viewerFrame = viewerFrame;
	}

	@Override
	public void mouseDragged(MouseEvent e) {

		Point point = e.getPoint();

		if (viewerFrame._mousePoint != null) {
			// dragging the start or finish point?
			if (viewerFrame._moveStartFinish > 0) {
				int x = viewerFrame.translateX(e.getX());
				int y = viewerFrame.translateY(e.getY());

				if (viewerFrame._moveStartFinish == 1) {
					viewerFrame._session.x1 = x;
					viewerFrame._session.y1 = y;
				} else {
					viewerFrame._session.x2 = x;
					viewerFrame._session.y2 = y;
				}

				viewerFrame.redrawInfo();
				if (viewerFrame._settingsDialogue != null)
					viewerFrame._settingsDialogue.updateStartFinish(viewerFrame._session.x1, viewerFrame._session.y1, viewerFrame._session.x2, viewerFrame._session.y2);
			} else {
				// The delta is previous minus current, scaled by zoom. Example: x moving from 100
				// to 90 at zoom 2 offsets by +20.
				int x = (int) ((viewerFrame._mousePoint.x - point.x) * viewerFrame._zoom);
				int y = (int) ((viewerFrame._mousePoint.y - point.y) * viewerFrame._zoom);
				viewerFrame.offset(x, y);
			}
		}

		viewerFrame._mousePoint = point;
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		viewerFrame._mousePoint = e.getPoint();

		if (viewerFrame._session != null) {
			Session.P mp = new Session.P(viewerFrame.translateX(e.getX()), viewerFrame.translateY(e.getY()));

			// see if we can get the inverse transform
			try {
				// Shares the frame's cached inverse transform with click handling.
				if (viewerFrame._inverseTransform == null)
					viewerFrame._inverseTransform = viewerFrame.getInverseTransform(viewerFrame._currentFrame1);
			} catch (NoninvertibleTransformException nite) {
				Log.e("Error getting inverse transform on mouse moved");
				// send usage
				Viewer.sendUsage("inverse transform error", "mouse moved", nite);
			}

			double d = Maths.distance(mp.x, mp.y, viewerFrame._session.x1, viewerFrame._session.y1);
			if (d < 5) {
				viewerFrame._moveStartFinish = 1;
			} else {
				d = Maths.distance(mp.x, mp.y, viewerFrame._session.x2, viewerFrame._session.y2);
				if (d < 5) {
					viewerFrame._moveStartFinish = 2;
				} else {
					viewerFrame._moveStartFinish = 0;
				}
			}

		}

		// Repaints only while paused, so the overlay follows the pointer without competing with
		// playback.
		if (!viewerFrame._isPlaying)
			viewerFrame.canvas.repaint();
	}
}
