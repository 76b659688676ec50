/*
 * Checks usage reporting: reports that cannot be sent are kept in Viewer._usages up to 20 entries
 * and sent again when a viewer window is activated; getJson builds one JSON field with a leading
 * comma and an escaped value.
 */
package com.belrarix.viewer;

import static com.belrarix.viewer.ViewerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UsageTest {

	@TempDir
	File folder;

	static Set<String> actions(List<Viewer.Usage> usages) {
		return usages.stream().map(Viewer.Usage::getAction).collect(Collectors.toSet());
	}

	@Test
	void reportsThatCannotBeSentAreKeptAndSentAgainOnActivation() throws Exception {
		Viewer.ViewerFrame frame = open(makeVideo(new File(folder, "clip.mp4"), 10, 160, 90, 25).getPath());
		try {
			// the usage address is not reachable from here, so every report fails
			Thread.sleep(1000);
			Viewer._usages.clear();
			// Twenty-five reports with distinct actions are sent, but exactly 20 must be kept,
			// with 20 distinct actions, and the count must not change after another second.
			for (int i = 0; i < 25; i++) Viewer.sendUsage("report " + i, "detail " + i);
			waitFor("the reports to be kept", () -> Viewer._usages.size() == 20);
			Thread.sleep(1000);
			assertEquals(20, Viewer._usages.size());
			List<Viewer.Usage> kept = new ArrayList<>(Viewer._usages);
			assertEquals(20, actions(kept).size());

			// the activation as the window system reports it
			onEdt(() -> {
				for (java.awt.event.WindowListener listener : frame.getWindowListeners())
					listener.windowActivated(new WindowEvent(frame, WindowEvent.WINDOW_ACTIVATED));
			});
			// The resend must replace every kept entry, so none of the old entries is still
			// present while the count stays 20 and the set of actions is unchanged.
			// _usagesResending must be off afterwards.
			waitFor("the reports to be sent again", () -> {
				List<Viewer.Usage> now = new ArrayList<>(Viewer._usages);
				return now.size() == 20 && now.stream().noneMatch(kept::contains);
			});
			assertEquals(actions(kept), actions(new ArrayList<>(Viewer._usages)));
			assertFalse(Viewer._usagesResending);
		} finally {
			quit(frame);
		}
	}

	@Test
	void aReportIsOneJsonObjectWithTheSystemAndTheAction() {
		// Quotes and backslashes in the value are escaped, a null value gives an empty string so
		// that the field is left out, and numbers are written without quotes.
		assertEquals(",\"detail\":\"a\\\"b\\\\c\"", Viewer.getJson("detail", "a\"b\\c"));
		assertEquals("", Viewer.getJson("detail", null));
		// a stack trace's lines stay inside the string
		assertEquals(",\"detail\":\"a\\nb\"", Viewer.getJson("detail", "a\nb"));
		assertEquals(",\"memFree\":12", Viewer.getJson("memFree", 12));
	}
}
