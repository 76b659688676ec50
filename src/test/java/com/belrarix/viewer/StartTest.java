/*
 * Checks the two start-up entry points: Viewer.main shows only an expiry message and opens no
 * viewer, and SettingsTest.main shows the settings dialogue on its own, which Cancel hides.
 */
package com.belrarix.viewer;

import static com.belrarix.viewer.ViewerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.belrarix.viewer.dialogues.MessageDialogue;
import com.belrarix.viewer.dialogues.SettingsDialogue;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

class StartTest {

	@Test
	void startShowsTheExpiryMessageAndNoViewer() throws Exception {
		// Counts the viewer windows before main, so the check holds whatever earlier tests left
		// open; _frames may still be null if no viewer was ever made.
		int viewers = Viewer.ViewerFrame._frames == null ? 0 : Viewer.ViewerFrame._frames.size();
		Viewer.main(new String[] { "clip.mp4" });
		MessageDialogue dialogue = window(MessageDialogue.class);
		String text = onEdt(() -> find(dialogue, JTextArea.class, t -> true).getText());
		assertTrue(text.contains("It has now expired."), text);
		assertEquals(viewers, Viewer.ViewerFrame._frames == null ? 0 : Viewer.ViewerFrame._frames.size());
		// its Close ends the process, so the test only takes it down
		onEdt(() -> dialogue.dispose());
	}

	@Test
	void settingsTestShowsTheSettingsAloneAndCancelHidesThem() throws Exception {
		// SettingsTest.main runs on its own thread so that this thread stays free to find the
		// dialogue and press Cancel.
		new Thread(() -> SettingsTest.main(new String[0])).start();
		SettingsDialogue dialogue = window(SettingsDialogue.class);
		press(dialogue, "Cancel");
		waitFor("the settings to hide", () -> !dialogue.isShowing());
		onEdt(() -> dialogue.dispose());
	}
}
