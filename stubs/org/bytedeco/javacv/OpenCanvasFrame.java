package org.bytedeco.javacv;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

/**
 * Stand-in for the opened canvas frame that ZoomableCanvasFrame extends: JavaCV's CanvasFrame does
 * the frame's work, and this class only opens what CanvasFrame keeps private or protected, so that
 * a subclass can draw the canvas itself and other classes of its package can reach the canvas.
 */
public class OpenCanvasFrame extends CanvasFrame {

	// Set by initCanvas, which the CanvasFrame constructor calls before this class's field
	// initialisers run, so the canvas and its resize flag have no initialisers.
	public Canvas canvas;
	protected Color color;
	protected BufferedImage buffer;
	protected Java2DFrameConverter converter = new Java2DFrameConverter();

	public OpenCanvasFrame(String title, double gamma) {
		super(title, gamma);
	}

	@Override
	public Dimension getCanvasSize() {
		return canvas.getSize();
	}

	/**
	 * A buffer the size of the canvas, keeping what the old buffer held.
	 */
	@Override
	public Graphics2D createGraphics() {
		if (buffer == null || buffer.getWidth() != canvas.getWidth() || buffer.getHeight() != canvas.getHeight()) {
			BufferedImage newBuffer = canvas.getGraphicsConfiguration().createCompatibleImage(canvas.getWidth(), canvas.getHeight(), Transparency.TRANSLUCENT);
			if (buffer != null) {
				Graphics g = newBuffer.getGraphics();
				g.drawImage(buffer, 0, 0, null);
				g.dispose();
			}
			buffer = newBuffer;
		}
		return buffer.createGraphics();
	}
}
