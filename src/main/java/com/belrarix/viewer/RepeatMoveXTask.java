package com.belrarix.viewer;

import java.awt.event.KeyEvent;
import java.util.TimerTask;

// repeats the horizontal move key while the vertical one has been released
class RepeatMoveXTask extends TimerTask {

	private final KeyHandler listener;
	private final KeyEvent ev;

	RepeatMoveXTask(KeyHandler listener, KeyEvent ev) {
		this.listener = listener;
		this.ev = ev;
	}

	@Override
	public void run() {
		// Pressed one ms after the released key with no modifiers; keyPressed still sizes the step
		// from the frame's shift and alt flags.
		listener.frame.dispatchEvent(new KeyEvent(listener.frame, KeyEvent.KEY_PRESSED, ev.getWhen() + 1, 0, (listener.frame._moveX > 0 ? KeyEvent.VK_RIGHT : KeyEvent.VK_LEFT), ' '));    			
	}
}
