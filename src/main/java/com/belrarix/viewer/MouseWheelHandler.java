/*
 * Wheel rotation downwards zooms out one step and upwards zooms in; info and title are refreshed
 * only when zoom returns true. Zero rotation does nothing.
 */
package com.belrarix.viewer;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

class MouseWheelHandler implements MouseWheelListener {
	
	final Viewer.ViewerFrame viewerFrame;
	MouseWheelHandler(Viewer.ViewerFrame viewerFrame) {
		this.viewerFrame = viewerFrame;
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {

		if (e.getWheelRotation() > 0) {
			if (viewerFrame.zoom(-1)) {
				viewerFrame.redrawInfo();
				viewerFrame.updateTitle();
			}
		} else if (e.getWheelRotation() < 0) {
			if (viewerFrame.zoom(1)) {
				viewerFrame.redrawInfo();
				viewerFrame.updateTitle();
			}
		}
	}
}
