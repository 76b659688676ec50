package com.belrarix.viewer;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;

/**
 * Drives viewer windows as a user would: keys and clicks on the event thread, dialogues answered
 * through their own buttons, media made on the spot.
 */
public class ViewerTestSupport {

	/** An H.264 mp4 whose frames are numbered in white on a changing colour. */
	public static File makeVideo(File file, int frames, int w, int h, double frameRate) throws Exception {
		FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, w, h);
		recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
		recorder.setFormat("mp4");
		recorder.setFrameRate(frameRate);
		recorder.start();
		Java2DFrameConverter converter = new Java2DFrameConverter();
		for (int i = 0; i < frames; i++) {
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D g = image.createGraphics();
			g.setColor(new Color((i * 7) % 255, 90, 160));
			g.fillRect(0, 0, w, h);
			g.setColor(Color.white);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 4));
			g.drawString("" + i, w / 4, h / 2);
			g.dispose();
			recorder.record(converter.convert(image));
		}
		recorder.stop();
		recorder.release();
		return file;
	}

	public static int countFrames(File file) throws Exception {
		try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file)) {
			grabber.start();
			int count = 0;
			while (grabber.grabImage() != null) count++;
			grabber.stop();
			return count;
		}
	}

	public static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	public static <T> T onEdt(Callable<T> c) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(c.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}

	/** Opens a viewer behind the expiry check and waits until its file is shown. */
	public static Viewer.ViewerFrame open(String path) throws Exception {
		AtomicReference<Viewer.ViewerFrame> frame = new AtomicReference<>();
		onEdt(() -> frame.set(new Viewer.ViewerFrame(path)));
		waitFor("the file to show", () -> frame.get().getTitle().contains(" | zoom: "));
		return frame.get();
	}

	public interface Step {
		void run() throws Exception;
	}

	/** Runs the step with one more window counted, so a viewer that quits does not end the process. */
	public static void withAnotherWindow(Step step) throws Exception {
		JFrame keeper = new JFrame();
		Viewer.ViewerFrame._frames.add(keeper);
		try {
			step.run();
		} finally {
			Viewer.ViewerFrame._frames.remove(keeper);
		}
	}

	/** Quits with another window counted, so the process goes on. */
	public static void quit(Viewer.ViewerFrame frame) throws Exception {
		if (frame == null || !frame.isDisplayable()) return;
		withAnotherWindow(() -> onEdt(() -> frame.quit()));
	}

	public static void key(Viewer.ViewerFrame frame, int keyCode) throws Exception {
		onEdt(() -> frame.dispatchKeyPressEvent(keyCode));
	}

	/** Sends the key later, for keys that open a modal dialogue. */
	public static void keyLater(Viewer.ViewerFrame frame, int keyCode) {
		SwingUtilities.invokeLater(() -> frame.dispatchKeyPressEvent(keyCode));
	}

	public static void release(Viewer.ViewerFrame frame, int keyCode) throws Exception {
		onEdt(() -> frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED)));
	}

	/** A key pressed with shift (or alt) held, as the viewer tracks them. */
	public static void keyWith(Viewer.ViewerFrame frame, int modifier, int keyCode) throws Exception {
		key(frame, modifier);
		key(frame, keyCode);
		release(frame, modifier);
	}

	public static void typed(Viewer.ViewerFrame frame, char c) throws Exception {
		onEdt(() -> frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c)));
	}

	public static void mouse(Viewer.ViewerFrame frame, int id, int x, int y, int button) throws Exception {
		int modifiers = button == MouseEvent.BUTTON3 ? MouseEvent.BUTTON3_DOWN_MASK : MouseEvent.BUTTON1_DOWN_MASK;
		onEdt(() -> frame.canvas.dispatchEvent(new MouseEvent(frame.canvas, id, System.currentTimeMillis(), modifiers, x, y, 1, false, button)));
	}

	public static void move(Viewer.ViewerFrame frame, int x, int y) throws Exception {
		mouse(frame, MouseEvent.MOUSE_MOVED, x, y, MouseEvent.NOBUTTON);
	}

	public static void click(Viewer.ViewerFrame frame, int x, int y, int button) throws Exception {
		move(frame, x, y);
		mouse(frame, MouseEvent.MOUSE_CLICKED, x, y, button);
	}

	public static void click(Viewer.ViewerFrame frame, int x, int y) throws Exception {
		click(frame, x, y, MouseEvent.BUTTON1);
	}

	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			if (onEdt(condition)) return;
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	/** The first showing window that the test holds. */
	@SuppressWarnings("unchecked")
	public static <T extends Window> T window(Class<T> type, Predicate<T> test) throws Exception {
		AtomicReference<T> found = new AtomicReference<>();
		waitFor("a " + type.getSimpleName(), () -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing() && test.test((T) w)) {
					found.set((T) w);
					return true;
				}
			return false;
		});
		return found.get();
	}

	public static <T extends Window> T window(Class<T> type) throws Exception {
		return window(type, w -> true);
	}

	/** The first component of the type under the container that passes the test, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && test.test((T) c)) return (T) c;
			if (c instanceof Container) {
				T t = find((Container) c, type, test);
				if (t != null) return t;
			}
		}
		return null;
	}

	/** The showing window that holds a button with this text. */
	public static Window windowWithButton(String text) throws Exception {
		return window(Window.class, w -> find(w, AbstractButton.class, b -> text.equals(b.getText()) && b.isShowing()) != null);
	}

	public static void press(Container container, String text) throws Exception {
		AbstractButton button = find(container, AbstractButton.class, b -> text.equals(b.getText()));
		if (button == null) fail("no button " + text);
		onEdt(() -> button.doClick());
	}

	/** Presses a button of a modal dialogue later, as its event loop runs. */
	public static void pressLater(Container container, String text) {
		AbstractButton button = find(container, AbstractButton.class, b -> text.equals(b.getText()));
		if (button == null) fail("no button " + text);
		SwingUtilities.invokeLater(() -> button.doClick());
	}

	/** Answers the open file chooser with this file, or cancels it with null. */
	public static void choose(File file) throws Exception {
		chooseFrom(chooser -> file);
	}

	/** Takes the name the open file chooser suggests, and returns it. */
	public static File chooseSuggested() throws Exception {
		AtomicReference<File> suggested = new AtomicReference<>();
		chooseFrom(chooser -> {
			suggested.set(chooser.getSelectedFile());
			return suggested.get();
		});
		return suggested.get();
	}

	private static void chooseFrom(java.util.function.Function<JFileChooser, File> answer) throws Exception {
		Window dialog = window(Window.class, w -> find(w, JFileChooser.class, c -> true) != null);
		JFileChooser chooser = find(dialog, JFileChooser.class, c -> true);
		SwingUtilities.invokeLater(() -> {
			File file = answer.apply(chooser);
			if (file == null) chooser.cancelSelection();
			else {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
		});
		waitFor("the chooser to close", () -> !dialog.isShowing());
	}

	/** How many pixels of the image are not the background colour. */
	public static int painted(BufferedImage image, int background) {
		int count = 0;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				if (image.getRGB(x, y) != background) count++;
		return count;
	}

	/** The one-based frame number the title shows for the video, 1 or 2. */
	public static int titleFrame(Viewer.ViewerFrame frame, int video) throws Exception {
		String[] parts = frame.getTitle().split(" fps\\) \\| ");
		return Integer.parseInt(parts[video].split(" ")[0]);
	}
}
