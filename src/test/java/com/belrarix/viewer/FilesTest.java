/*
 * Checks the viewer's file handling: saving and reopening two-video sessions, pairing an added
 * session's markers, exporting MP4 and JPEG, deleting with a question, the help dialogue, and
 * reloading a file that changed on disk. Two 100-frame 320 by 180 clips are made once in a shared
 * temp folder, and each test copies them into its own subfolder with copy, so its deletes and
 * overwrites stay there. viewer records every window it opens in frames, and close quits them all
 * after each test. withMarkers is the shared setup: it opens clip 1, adds clip 2 with A, then lays
 * two markers.
 */
package com.belrarix.viewer;

import static com.belrarix.viewer.ViewerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.belrarix.karting.Session;
import com.belrarix.viewer.dialogues.ExportDialogue;
import com.belrarix.viewer.dialogues.HelpDialogue;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesTest {

	@TempDir
	static File folder;
	static File clip1, clip2;

	List<Viewer.ViewerFrame> frames = new ArrayList<>();

	@BeforeAll
	static void media() throws Exception {
		clip1 = makeVideo(new File(folder, "a_clip.mp4"), 100, 320, 180, 25);
		clip2 = makeVideo(new File(folder, "b_clip.mp4"), 100, 320, 180, 25);
	}

	@AfterEach
	void close() throws Exception {
		// Also quits the windows an export opens, which the test adds to frames by hand.
		for (Viewer.ViewerFrame frame : frames) quit(frame);
	}

	Viewer.ViewerFrame viewer(File file) throws Exception {
		Viewer.ViewerFrame frame = open(file.getPath());
		frames.add(frame);
		return frame;
	}

	/** Two videos with two markers. */
	Viewer.ViewerFrame withMarkers(File dir) throws Exception {
		Viewer.ViewerFrame frame = viewer(copy(clip1, dir));
		// keyLater is used because A opens a chooser that choose then answers. The wait is needed
		// because the second video loads only after the chooser closes.
		keyLater(frame, KeyEvent.VK_A);
		choose(copy(clip2, dir));
		waitFor("the second video", () -> frame.getFile2() != null);
		move(frame, 50, 50);
		// Each round steps 10 frames and presses space twice; every round is expected to leave one
		// marker, as the count of 2 checks.
		for (int i = 0; i < 2; i++) {
			key(frame, KeyEvent.VK_PERIOD);
			key(frame, KeyEvent.VK_SPACE);
			key(frame, KeyEvent.VK_SPACE);
		}
		assertEquals(2, frame.getSession().markers.size());
		return frame;
	}

	/**
	 * Creates the folder and copies only when the target does not exist yet, so a second call for
	 * the same folder returns the file already there.
	 */
	static File copy(File file, File dir) throws Exception {
		dir.mkdirs();
		File to = new File(dir, file.getName());
		if (!to.exists()) Files.copy(file.toPath(), to.toPath());
		return to;
	}

	@Test
	void savesAVideoSessionAsksBeforeReplacingAndReopensIt() throws Exception {
		// The saved file must list both videos, the side-by-side layout and the same markers as
		// the open session.
		Viewer.ViewerFrame frame = withMarkers(new File(folder, "save"));
		File saved = new File(folder, "save/pair.json");
		keyLater(frame, KeyEvent.VK_S);
		choose(saved);
		waitFor("the session file", () -> saved.length() > 0);
		Session session = Session.load(saved);
		assertEquals(2, session.files.length);
		assertTrue(session.horizontal);
		List<int[]> markers = frame.getSession().markers;
		assertArrayEquals(markers.get(1), session.markers.get(1));

		// saving over it asks first, and No keeps it
		key(frame, KeyEvent.VK_C);
		keyLater(frame, KeyEvent.VK_S);
		choose(saved);
		pressLater(windowWithButton("No"), "No");
		waitFor("the question to go", () -> !frame.getSession().horizontal && Session.load(saved).horizontal);

		// The reopened session shows both names and starts at the first marker in each video;
		// title frames count from 1, so each marker frame plus 1.
		Viewer.ViewerFrame reopened = viewer(saved);
		assertTrue(reopened.getTitle().contains("a_clip.mp4") && reopened.getTitle().contains("+ b_clip.mp4"), reopened.getTitle());
		assertEquals(2, reopened.getSession().markers.size());
		assertEquals(markers.get(0)[0] + 1, titleFrame(reopened, 1));
		assertEquals(markers.get(0)[1] + 1, titleFrame(reopened, 2));
	}

	@Test
	void aSessionAddedWithAPairsItsMarkersOntoTheOpenOnes() throws Exception {
		Viewer.ViewerFrame frame = viewer(copy(clip1, new File(folder, "pairs")));
		move(frame, 50, 50);
		// Shift-space is used here instead of the first plain space, and the open session must
		// have markers at indexes 0 and 1 before the other session is added.
		for (int i = 0; i < 2; i++) {
			key(frame, KeyEvent.VK_PERIOD);
			keyWith(frame, KeyEvent.VK_SHIFT, KeyEvent.VK_SPACE);
			key(frame, KeyEvent.VK_SPACE);
		}
		// The added session holds clip 2 with markers at frames 30 and 60. A pairs them in order
		// onto the open markers, and the second video goes to the first of them, which shows as 31
		// in the title.
		Session other = new Session(320, 180, new ArrayList<>(List.of(new int[] { 30, 0, 0, 0 }, new int[] { 60, 0, 0, 0 })), clip2.getPath());
		File json = new File(folder, "pairs/other.json");
		other.save(json);
		keyLater(frame, KeyEvent.VK_A);
		choose(json);
		waitFor("the second video", () -> frame.getFile2() != null);
		assertEquals(30, frame.getSession().markers.get(0)[1]);
		assertEquals(60, frame.getSession().markers.get(1)[1]);
		assertEquals(31, titleFrame(frame, 2));
	}

	@Test
	void exportsTheChosenLengthAsAnMp4AndOpensItWithItsMarkers() throws Exception {
		Viewer.ViewerFrame frame = withMarkers(new File(folder, "export"));
		// from the first marker on
		click(frame, frame.getSession().markers.get(0)[2], frame.canvas.getHeight() - 5);
		key(frame, KeyEvent.VK_E);
		ExportDialogue export = window(ExportDialogue.class);
		assertTrue(find(export, JLabel.class, l -> "Marker wait type:".equals(l.getText())).isShowing());
		// The spinner showing 5 is set to 2; the spinner whose maximum is over 59 must then show
		// 50, which is 2 seconds at 25 fps.
		JSpinner seconds = onEdt(() -> find(export, JSpinner.class, sp -> sp.getValue().equals(5)));
		onEdt(() -> seconds.setValue(2));
		assertEquals(50, onEdt(() -> find(export, JSpinner.class, sp -> (Integer) ((SpinnerNumberModel) sp.getModel()).getMaximum() > 59).getValue()));
		File out = new File(folder, "export/out.mp4");
		pressLater(export, "Export");
		choose(out);
		// The finished export opens in its own viewer window, so it is added to frames for close
		// to quit. The working file must be gone, the output must have 50 frames and the two
		// markers, and the export progress must be back at 0.
		Viewer.ViewerFrame opened = window(Viewer.ViewerFrame.class, f -> out.equals(f.getFile1()));
		frames.add(opened);
		assertFalse(new File(folder, "export/working_out.mp4").exists());
		assertEquals(50, countFrames(out));
		assertEquals(2, opened.getSession().markers.size());
		// the ring is gone and Export offered again
		assertEquals(0f, frame.getExportProgress());

		// one video three times as fast keeps every third frame
		Viewer.ViewerFrame single = viewer(copy(clip1, new File(folder, "fast")));
		key(single, KeyEvent.VK_E);
		ExportDialogue fast = window(ExportDialogue.class, d -> d.getOwner() == single);
		onEdt(() -> find(fast, JSpinner.class, sp -> sp.getValue().equals(5)).setValue(2));
		// Index 6 of the combo box is taken as three times the speed. Two seconds are 50 frames,
		// and keeping every third leaves 50 / 3, which is 16 in integer division.
		onEdt(() -> find(fast, JComboBox.class, c -> true).setSelectedIndex(6));
		find(fast, JCheckBox.class, c -> true).setSelected(false);
		File fastOut = new File(folder, "fast/fast.mp4");
		pressLater(fast, "Export");
		choose(fastOut);
		waitFor("the sped-up export", () -> fastOut.length() > 0 && single.getExportProgress() == 0f);
		assertEquals(50 / 3, countFrames(fastOut));
	}

	@Test
	void exportsTheViewAsAJpegNamedFromTheFileAndFrame() throws Exception {
		Viewer.ViewerFrame frame = viewer(copy(clip1, new File(folder, "still")));
		move(frame, 50, 50);
		key(frame, KeyEvent.VK_PERIOD);
		key(frame, KeyEvent.VK_E);
		ExportDialogue export = window(ExportDialogue.class);
		find(export, JCheckBox.class, c -> true).setSelected(false);
		// Image makes the export a JPEG of the view. After one period step the title shows frame
		// 11, and the suggested name joins the base name with that number padded to five digits.
		onEdt(() -> find(export, JRadioButton.class, r -> "Image".equals(r.getText())).doClick());
		pressLater(export, "Export");
		File jpeg = chooseSuggested();
		assertEquals("a_clip_00011.jpg", jpeg.getName());
		waitFor("the jpeg", () -> jpeg.length() > 0);
		BufferedImage image = ImageIO.read(jpeg);
		// The JPEG's width is the 320 image pixels divided by the zoom, capped at the window
		// width.
		assertEquals(Math.min((int) (320 / frame.getZoom()), frame.getWidth()), image.getWidth());

		// E on an image saves it straight away
		BufferedImage png = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		File still = new File(folder, "still/picture.png");
		ImageIO.write(png, "png", still);
		Viewer.ViewerFrame picture = viewer(still);
		// With an image open, E goes straight to the chooser and suggests the base name with .jpg.
		keyLater(picture, KeyEvent.VK_E);
		File saved = chooseSuggested();
		assertEquals("picture.jpg", saved.getName());
		waitFor("the picture's jpeg", () -> saved.length() > 0);
	}

	@Test
	void deleteAsksOnceLoadsTheNextFileAndCanStopAsking() throws Exception {
		File dir = new File(folder, "delete");
		// Three files sit in a fresh folder, so deleting a_clip loads b_clip and deleting b_clip
		// loads c_clip.
		File a = copy(clip1, dir), b = copy(clip2, dir);
		File c = new File(dir, "c_clip.mp4");
		Files.copy(clip1.toPath(), c.toPath());
		Viewer.ViewerFrame frame = viewer(a);
		keyLater(frame, KeyEvent.VK_D);
		pressLater(windowWithButton("Yes"), "Yes");
		waitFor("the next file", () -> frame.getTitle().startsWith("b_clip.mp4"));
		assertFalse(a.exists());
		// Waits long enough for a second question to appear if one were going to; the delete
		// dialogue must not be showing.
		Thread.sleep(500);
		assertFalse(frame._deleteDialogue.isShowing(), "asked twice");

		keyLater(frame, KeyEvent.VK_D);
		Window ask = windowWithButton("Yes");
		// Ticking the box and then answering No keeps b_clip but stops the question, so the next
		// Delete removes b_clip at once and loads c_clip.
		onEdt(() -> find(ask, JCheckBox.class, x -> true).doClick());
		pressLater(ask, "No");
		waitFor("the question to go", () -> !ask.isShowing());
		assertTrue(b.exists());
		key(frame, KeyEvent.VK_DELETE);
		assertFalse(b.exists());
		assertTrue(frame.getTitle().startsWith("c_clip.mp4"), frame.getTitle());
	}

	@Test
	void helpShowsNameVersionAndCloses() throws Exception {
		Viewer.ViewerFrame frame = viewer(clip1);
		key(frame, KeyEvent.VK_H);
		HelpDialogue help = window(HelpDialogue.class);
		assertNotNull(find(help, JLabel.class, l -> "Version 1.0.0".equals(l.getText())));
		// the logo panel paints something besides its background
		JPanel logo = find(help, JPanel.class, p -> p.getPreferredSize().equals(new Dimension(110, 70)));
		BufferedImage image = new BufferedImage(110, 70, BufferedImage.TYPE_INT_RGB);
		onEdt(() -> logo.paint(image.getGraphics()));
		assertTrue(painted(image, logo.getBackground().getRGB()) > 0);
		press(help, "Close");
		assertFalse(help.isShowing());

		// with no viewer, the window's own close disposes it so the program can end
		HelpDialogue alone = onEdt(() -> new HelpDialogue(null));
		onEdt(() -> alone.dispatchEvent(new java.awt.event.WindowEvent(alone, java.awt.event.WindowEvent.WINDOW_CLOSING)));
		assertFalse(alone.isDisplayable());
	}

	@Test
	void aChangedFileIsReloadedAtTheSameFrameAfterOpeningAnotherFolder() throws Exception {
		Viewer.ViewerFrame frame = viewer(copy(clip1, new File(folder, "watch1")));
		File watched = copy(clip2, new File(folder, "watch2"));
		// O opens a file in a second folder. From frame 1, shift-period then comma leaves frame
		// 91, and after the file is replaced with a 250-frame clip, the reload must keep that
		// frame in the title.
		keyLater(frame, KeyEvent.VK_O);
		choose(watched);
		waitFor("the second folder's file", () -> frame.getTitle().startsWith("b_clip.mp4"));
		move(frame, 50, 50);
		keyWith(frame, KeyEvent.VK_SHIFT, KeyEvent.VK_PERIOD);
		key(frame, KeyEvent.VK_COMMA);
		int at = titleFrame(frame, 1);
		File longer = makeVideo(new File(folder, "longer.mp4"), 250, 320, 180, 25);
		Files.copy(longer.toPath(), watched.toPath(), StandardCopyOption.REPLACE_EXISTING);
		waitFor("the reload", () -> frame.getGrabber1() != null && frame.getGrabber1().getLengthInFrames() == 250);
		waitFor("the frame kept", () -> frame.getTitle().contains("| " + at + " / "));
	}

	@Test
	void aChangedFileIsStillReloadedAfterASave() throws Exception {
		File watched = copy(clip1, new File(folder, "saved"));
		Viewer.ViewerFrame frame = viewer(watched);
		File saved = new File(folder, "saved/a_clip.json");
		// Saving a session into the clip's folder must not stop the reload when the clip is
		// replaced.
		keyLater(frame, KeyEvent.VK_S);
		choose(saved);
		waitFor("the session file", () -> saved.length() > 0);
		File longer = makeVideo(new File(folder, "longer_saved.mp4"), 250, 320, 180, 25);
		Files.copy(longer.toPath(), watched.toPath(), StandardCopyOption.REPLACE_EXISTING);
		waitFor("the reload", () -> frame.getGrabber1() != null && frame.getGrabber1().getLengthInFrames() == 250);
	}
}
