package com.belrarix.viewer;

import static com.belrarix.viewer.ViewerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VideoViewerTest {

	@TempDir
	static File folder;
	static File clip1, clip2, still;

	Viewer.ViewerFrame frame, frame2;

	@BeforeAll
	static void media() throws Exception {
		clip1 = makeVideo(new File(folder, "a_clip.mp4"), 250, 320, 180, 25);
		clip2 = makeVideo(new File(folder, "b_clip.mp4"), 150, 320, 180, 25);
		BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		image.setRGB(10, 10, Color.red.getRGB());
		still = new File(folder, "c_still.png");
		ImageIO.write(image, "png", still);
	}

	@AfterEach
	void close() throws Exception {
		quit(frame);
		quit(frame2);
	}

	@Test
	void opensAVideoOnItsFirstFrameAndAnImage() throws Exception {
		frame = open(clip1.getPath());
		String title = frame.getTitle();
		assertTrue(title.startsWith("a_clip.mp4 | 320 x 180 (25.0 fps) | 1 / 0:00 (0:10)"), title);
		assertEquals(320, frame.getImage().getWidth(null));

		frame2 = open(still.getPath());
		assertTrue(frame2.getTitle().startsWith("c_still.png | 200 x 100"), frame2.getTitle());
		assertEquals(Color.red.getRGB(), ((BufferedImage) frame2.getImage()).getRGB(10, 10));
	}
}
