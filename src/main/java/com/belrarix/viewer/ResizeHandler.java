/*
 * On each resize of the component it listens to, asks the viewer frame to recompute its markers.
 */
package com.belrarix.viewer;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ResizeHandler extends ComponentAdapter {
	final Viewer.ViewerFrame viewerFrame;
	ResizeHandler(Viewer.ViewerFrame viewerFrame) {
		this.viewerFrame = viewerFrame;
	}
	@Override
	public void componentResized(ComponentEvent e) {
		viewerFrame.resizeMarkers();
	}
}
