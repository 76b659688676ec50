/*
 * Reacts to viewer window events. Opening picks a file if none is set, quits when none is chosen,
 * and otherwise loads it with the markers given at construction. Activation resets the modifier
 * flags and resends queued usage reports. Closing quits.
 */
package com.belrarix.viewer;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;

// handle window interaction for the viewer frame
class WindowHandler implements WindowListener {

	private final Viewer.ViewerFrame frame;
	private final List<int[]> markers;

	WindowHandler(Viewer.ViewerFrame frame, List<int[]> markers) {
		this.frame = frame;
		this.markers = markers;
	}

	@Override
	public void windowActivated(WindowEvent e) {
		
		// Key releases that happen while the window is inactive may never arrive, so both flags
		// are reset on activation.
		frame._altDown = false;
		frame._shiftDown = false;
		
		// The _usagesResending flag blocks re-entry. The queue is copied and cleared before
		// sending, so the loop iterates a snapshot even if sendUsage adds to Viewer._usages.
		if (!Viewer._usagesResending && Viewer._usages != null && Viewer._usages.size() > 0) {
			
			Viewer._usagesResending = true;
			
			List<Viewer.Usage> usages = new ArrayList<Viewer.Usage>();
			
			usages.addAll(Viewer._usages);
			
			Viewer._usages.clear();
			
			// send usages
			for (Viewer.Usage usage : usages) {								
				Viewer.sendUsage(usage.getAction(), usage.getDetail());						
			}
			
			Viewer._usagesResending = false;
			
		}

	}
	
	@Override
	public void windowClosed(WindowEvent e) {
	}
	
	@Override
	public void windowClosing(WindowEvent e) {
		frame.quit();
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}
	
	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {		
	}

	@Override
	public void windowOpened(WindowEvent e) {
		if (frame._file1 == null)	
			frame._file1 = frame.pickFileOpenAll(null);
		if (frame._file1 == null)
			frame.quit();
		else {	
			frame.setExtendedState(Frame.NORMAL);
			frame.pack();
			frame.setLocation(0, 0);
			// A missing file clears both file references, and the window is still shown with
			// nothing loaded.
			if (frame._file1.exists())
				frame.loadFile(frame._file1, markers);
			else {
				frame._file1 = null;
				frame._file2 = null;
			}
			frame.setVisible(true);
		}
	}
	
}
