/*
 * Whenever the listened component gains focus, focus is handed straight to the viewer frame;
 * losing focus does nothing.
 */
package com.belrarix.viewer;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class FocusHandler implements FocusListener {
	
	final Viewer.ViewerFrame viewerFrame;
	
	FocusHandler(Viewer.ViewerFrame viewerFrame) {
		this.viewerFrame = viewerFrame;
	}

	@Override
	public void focusGained(FocusEvent e) {
		viewerFrame.requestFocus();
	}

	@Override
	public void focusLost(FocusEvent e) {

	}
}
