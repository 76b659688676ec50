/*
 * Timer task that clears the frame's show-UI flag and repaints the canvas so the overlay
 * disappears.
 */
package com.belrarix.viewer;

import java.util.TimerTask;

class HideUiTask extends TimerTask {
	final Viewer.ViewerFrame viewerFrame;
	HideUiTask(Viewer.ViewerFrame viewerFrame) {
		this.viewerFrame = viewerFrame;
	}
	@Override
	public void run() { 
		viewerFrame._showUI = false;
		viewerFrame.canvas.repaint();
	}
}
