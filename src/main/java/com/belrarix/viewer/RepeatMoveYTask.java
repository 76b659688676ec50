package com.belrarix.viewer;

import java.awt.event.KeyEvent;
import java.util.TimerTask;

// repeats the vertical move key while the horizontal one has been released
class RepeatMoveYTask extends TimerTask {

	private final KeyHandler listener;
	private final KeyEvent ev;

	RepeatMoveYTask(KeyHandler listener, KeyEvent ev) {
		this.listener = listener;
		this.ev = ev;
	}

	@Override
	public void run() {
		// Pressed one ms after the released key with no modifiers; keyPressed still sizes the step
		// from the frame's shift and alt flags.
		listener.frame.dispatchEvent(new KeyEvent(listener.frame, KeyEvent.KEY_PRESSED, ev.getWhen() + 1, 0, (listener.frame._moveY > 0 ? KeyEvent.VK_DOWN : KeyEvent.VK_UP), ' '));    			
	}
}
