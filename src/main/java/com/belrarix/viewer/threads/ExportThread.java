/*
 * Renders the viewer's current one or two videos into a new H.264 file on a background thread,
 * starting from the frames the viewer shows and running for _duration loop frames at the chosen
 * speed. The constructor copies the session settings and starts the thread at once. run opens an
 * FFmpegFrameGrabber per video and builds a marker graph, then loops grabbing, cropping,
 * compositing, labelling and recording frames. With two videos the loop paces the lower-rate video
 * and, depending on the wait mode, holds one video so both reach each marker together. Output goes
 * to a working_ file beside the target and is moved over the target only after success, with
 * progress pushed to the viewer throughout.
 */
package com.belrarix.viewer.threads;

import static org.bytedeco.opencv.global.opencv_imgproc.*;

import com.belrarix.utils.Log;
import com.belrarix.viewer.Viewer;
import com.belrarix.viewer.Viewer.ViewerFrame;

import java.awt.Dimension;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.SwingUtilities;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Point;
import org.bytedeco.opencv.opencv_core.Rect;
import org.bytedeco.opencv.opencv_core.Scalar;
import org.bytedeco.opencv.opencv_core.Size;

public class ExportThread extends Thread{
	
	/**
	 * Wait modes: WAIT_NONE lets each video run freely, WAIT_AT holds the video that reaches a
	 * marker first until the other reaches it, and WAIT_BETWEEN spreads the holds across the
	 * stretch between two markers.
	 */
	public static final int WAIT_NONE = 0;
	public static final int WAIT_AT = 1;
	public static final int WAIT_BETWEEN = 2;
	
	private Viewer.ViewerFrame _viewer;
	/**
	 * Same list object as the session's markers; each entry pairs a frame in video 1 ([0]) with
	 * one in video 2 ([1]), in the viewer's frame numbering. run copies it before trimming, so the
	 * session list is not altered.
	 */
	private List<int[]> _markers;
	/**
	 * True places the two videos side by side, false stacks them.
	 */
	private boolean _horizontal;
	private boolean _open;
	private File _file;
	/**
	 * _duration is the number of loop frames to produce, counted before speed-up skipping; for
	 * _speed, 1 is normal, values above 1 speed up, negative values -n slow down by n, and 0 is
	 * treated as 1.
	 */
	private int _duration;
	private int _speed;
	private int _wait;
	
	public ExportThread(
			ViewerFrame viewer,
			File file, 
			boolean open, 
			int duration, 
			int speed, 
			int wait){
		
		_viewer = viewer;
		_markers = _viewer.getSession().markers;
		_horizontal = viewer.getSession().horizontal;
		_file =  file;
		_open = open;
		_duration = duration;
		_speed = speed;
		_wait = wait;
		
		Viewer.sendUsage("exporting", file.getPath() + " open=" + open + " duration=" + duration + " speed=" + speed + " wait=" + wait);
		
		// start() runs last so every field above is set before run begins on the new thread.
		start();
	}

	/**
	 * Outlines text: eight black copies offset by one pixel in each direction, then the white text
	 * on top, so it stays readable on any background. tx, ty is the baseline origin that putText
	 * expects.
	 */
	public void drawStringWithBackground(Mat output, String text, int fontFace, double fontScale, int thickness, int tx, int ty){
		for(int xo = -1; xo <= 1; xo++)
			for(int yo = -1; yo <= 1; yo++)
				if(xo != 0 || yo != 0)
					putText(output, text, new Point(tx + xo, ty + yo), fontFace, fontScale, Scalar.BLACK, thickness, LINE_AA, false);
		putText(output, text, new Point(tx, ty), fontFace, fontScale, Scalar.WHITE, thickness, LINE_AA, false);
	}
	
	@Override
	public void run() {
		

		// Writes to working_<name> in the target's directory; the real file is replaced only by
		// the move at the end, and the catch deletes this partial file.
		String filePath = _file.getParent() + "/working_" + _file.getName();
		
		Log.d("Starting export to " + filePath + " at " + new Date() + " duration = " + _duration + ", speed = " + _speed);
			
		try {

			_viewer.setExportProgress(1f);
				
			// settings
			float zoom = _viewer.getZoom();
			int x = _viewer.getOffsetX();
			int y = _viewer.getOffsetY();
			// Speed 0 is mapped to 1 so the negative-speed branches never divide by zero. Example:
			// speed -2 gives speedAdj 0.5 and speedLabelAdj 0.5; speed 3 gives speedAdj 3 and
			// speedLabelAdj 1.
			if (_speed == 0) _speed = 1;
			// adjust markers according to speed...
			double speedAdj = 1;
			if (_speed < 1) speedAdj = 1d / (_speed * -1);
			else if (_speed > 1) speedAdj = _speed;
			// adjust new duration times by speed
			double speedLabelAdj = 1;
			if (_speed < 1) speedLabelAdj = speedAdj;

			// 1st frames to grab
			int currentFrame1 = _viewer.getCurrentFrame1() + 1;
			// The +1 puts the viewer's frame indices in the form markers are compared in below
			// (marker + 1); the seeks subtract it again.
			int currentFrame2 = _viewer.getCurrentFrame2() + 1;

			// files
			File file1 = _viewer.getFile1();
			File file2 = _viewer.getFile2();

			// open source vids
			FFmpegFrameGrabber grabber1 = new FFmpegFrameGrabber(file1);
			grabber1.start();
			// Positions video 1 at the frame the viewer currently shows, so the export starts
			// where the user is.
			grabber1.setVideoFrameNumber(currentFrame1 - 1);

			// get frame rate
			double frameRate = grabber1.getFrameRate();
			double frameRate1 = frameRate;
			// frameRate2 stays 0 with no second video, and both adj factors stay 1 unless the two
			// rates differ.
			double frameRate2 = 0;
			double frameRate1Adj = 1;
			double frameRate2Adj = 1;

			// need a grabber2 in scope
			FFmpegFrameGrabber grabber2 = null;

			// get height of video and width
			Dimension size = _viewer.getCanvasSize();
			// With one video the canvas size becomes the output size; with two, video 1's image
			// size replaces it.
			int w = size.width;
			int h = size.height;

			double scaleAdj = 1;

			// if second file open
			if (file2 != null){

				// open second file
				grabber2 = new FFmpegFrameGrabber(file2);
				grabber2.start();
				grabber2.setVideoFrameNumber(currentFrame2 - 1);

				// get frame rate
				frameRate2 = grabber2.getFrameRate();

				// frameRate becomes the higher source rate, and the lower-rate video gets an adj
				// factor above 1 that converts its frame counts into output frames. Example: 60
				// and 30 fps give frameRate2Adj = 2 and frameRate 60.
				if (frameRate1 != frameRate2) {
					if (frameRate1 > frameRate2) {
						frameRate2Adj = frameRate1 / frameRate2;
					} else {
						frameRate1Adj = frameRate2 / frameRate1;
						frameRate = frameRate2;
					}
				}

				// get height of video and width
				w = grabber1.getImageWidth();
				h = grabber1.getImageHeight();

				int h2 = grabber2.getImageHeight();

				if (h != h2){
					// Records a height mismatch; video 2 frames are later resized to video 1's
					// size. Example: 1080 over 720 gives 1.5.
					scaleAdj = h / (h2 * 1d);
				}

			}

			// H.264 with 4:2:0 chroma subsampling needs even width and height, so odd sizes lose
			// one pixel.
			if (w % 2 == 1) w -= 1;
			if (h % 2 == 1) h -= 1;

			// slowed down output plays at a lower frame rate
			if (_speed < 1) frameRate = frameRate / (_speed * -1);

			// create recorder
			FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(filePath, w, h);
			// Example: a 30 fps source at speed -2 is recorded at 15 fps; speed-ups keep the rate
			// and skip frames in the loop instead.
			recorder.setFrameRate(frameRate);
			// Container format and bitrate follow video 1, while the codec is forced to H.264.
			recorder.setFormat(grabber1.getFormat());
			recorder.setVideoBitrate(grabber1.getVideoBitrate());

			recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
			recorder.setVideoQuality(20);

			// start recording
			recorder.start();

			// create converters
			OpenCVFrameConverter.ToMat converter1 = new OpenCVFrameConverter.ToMat();
			// converter1 also turns each composed output Mat back into a Frame for the recorder.
			OpenCVFrameConverter.ToMat converter2 = new OpenCVFrameConverter.ToMat();

			// declare mat objects
			Mat mat1 = null;
			Mat mat2 = null;

			// Count the output frames in which each video advanced; the pacing block compares them
			// against the rate ratio.
			int frames1 = 0;
			int frames2 = 0;

			// grab flags
			boolean grab1 = true;
			boolean grab2 = true;

			// grabN false repeats video N's last frame because the other video has the higher
			// rate; waitN true holds video N for marker sync. waitsN sums the hold frames already
			// inserted into video N and shifts WAIT_AT targets.
			boolean wait1 = false;
			boolean wait2 = false;

			int waits1 = 0;
			int waits2 = 0;

			// Loop index at which the current WAIT_BETWEEN stretch began; 0 means none is in
			// progress.
			int waitStart = 0;

			// current marker index
			int markerIndex = 1;

			// markerIndex points at the marker being approached, and the entry before it starts
			// the current stretch. This working copy is trimmed and pruned without touching the
			// session list.
			List<int[]> markers = new ArrayList<int[]>();
			markers.addAll(_markers);

			// remove markers that have already passed
			while (markers.size() > 0 && (markers.get(0)[0] + 1 < currentFrame1 || markers.get(0)[1] + 1 < currentFrame2)) markers.remove(0);

			// graphPoints holds each kept marker's position in output frames (cumulative longest
			// stretch) and graphValues the running drift, the sum of d1 - d2. Example with equal
			// rates and markers (0,0),(30,40),(90,90): points 0, 40, 100 and values 0, -10, 0, so
			// graphHeight is 10.
			List<Integer> graphPoints = new ArrayList<Integer>();
			List<Integer> graphValues = new ArrayList<Integer>();

			graphPoints.add(0);
			graphValues.add(0);

			int graphHeight = 0;
			int minGraphValue = 0;
			int maxGraphValue = 0;

			List<int[]> fileMarkers = new ArrayList<int[]>();
			// Mirrors the kept markers for the exported file, with a zero entry first; only [0] is
			// filled, with each marker's output frame divided by the speed-up factor because
			// skipped frames shorten the file. It is handed to the new viewer when _open is set.
			fileMarkers.add(new int[4]);

			int graphPoint = 0;

			for (int i = 1; i < markers.size(); i++) {

				int d1 = (int) Math.round((markers.get(i)[0] - markers.get(i - 1)[0]) * frameRate1Adj);
				int d2 = (int) Math.round((markers.get(i)[1] - markers.get(i - 1)[1]) * frameRate2Adj);

				graphPoint += Math.max(d1, d2);

				// A marker past the duration is dropped and i steps back so the shifted next entry
				// is checked; graphValues stays index-aligned with markers because only kept
				// markers add to it.
				if (graphPoint > _duration + 1){
					markers.remove(i);
					i--;
				} else {
					graphPoints.add(graphPoint);
					int[] marker = new int[4];
					marker[0] = (int) (speedAdj > 1 ? graphPoint / speedAdj : graphPoint);
					fileMarkers.add(marker);

					int value = d1 - d2 + graphValues.get(i-1);
					graphValues.add(value);

					if (value < minGraphValue) minGraphValue = value;
					if (value > maxGraphValue) maxGraphValue = value;
				}
			}

			graphHeight = maxGraphValue - minGraphValue;

			waits1 = 0;
			waits2 = 0;

			// drawStringWithBackground related
			int fontFace = 0;
			// Text and graph sizes scale with the height relative to 1080 lines; for example, 720
			// gives 0.667.
			double fontScale = 1d * h / 1080;
			int thickness = 2;
			int[] baseline = new int[1];

			// which video to put text on
			int textVideo = 0;
			int textFrames = 0;

			// build text
			String text = "";
			// Example: _duration 1950 at 30 fps and speed 1 gives 65 s, so the label reads "1
			// minute 5 seconds, full speed". At speed -2 with a 30 fps source, frameRate is 15 and
			// speedLabelAdj 0.5, so 300 frames read as 10 seconds.
			int mins = (int) (_duration / frameRate * speedLabelAdj) / 60; 
			if (mins>0) text += mins + " minute" + (mins > 1 ? "s" :  "") + " ";
			text += Math.round(_duration / frameRate * speedLabelAdj) % 60 + " seconds, ";
			if (_speed == 1) text += "full";
			else if (_speed < 1) text += "1/" + (-1 * _speed);
			else text += "x" + _speed;
			text += " speed";

			if (markers.size() > 1){
				if (_wait != WAIT_NONE) text += ", " + markers.size() + " markers";
				if (_wait == WAIT_BETWEEN) text += ", waiting between markers";
				else if (_wait == WAIT_AT) text += ", waiting at markers";
			}

			textVideo = 0;
			// textVideo 0 draws on the composed frame, and 1 or 2 on that video's own image.
			// textFrames counts down per written two-video frame, so the summary shows for about
			// three seconds of output.
			textFrames = (int) (3 * frameRate);

			int i = 0;
			// i counts loop frames with a video-1 image in hand, fresh or held; the loop also ends
			// early when either stream runs out.
			while (i < _duration) {

				float exportProgress = i / (_duration * 1f);

				_viewer.setExportProgress(exportProgress);
				
				
				if (grab1){
					// A held video keeps its previous mat; the "+" label appears only when no
					// other label is still counting down.
					if (wait1){
						if (textFrames == 0){
							text = "+";
							textVideo = 1;
							textFrames = 1;
						}
					} else {
						Frame frame1 = grabber1.grab();
						if (frame1 == null) break;
						// Frames without image channels, such as audio, are skipped by continue
						// before i advances, so they never count toward the duration.
						if (frame1.imageChannels > 0) {
	
							if (mat1 != null && !mat1.isNull()) {
								mat1.close();
							}
							// clone gives mat1 its own pixel copy, independent of the grabbed
							// frame; the previous copy is closed first to free its native memory.
							mat1 = converter1.convert(frame1).clone();
	
						} else {
							// keep stepping frames
							continue;
						}
					}
				}

				// the frame counter only advances once a video frame is in hand
				i++;

				Mat output = null;
				
				// if no second file...
				if (grabber2 == null) {

					// when sped up only every _speed-th frame is written
					if (_speed > 1 && i % _speed != 0) continue;

					// Single video: the zoomed view is cropped from the viewer's offset and scaled
					// back up to the full frame. Example: w 1920 at zoom 0.5 takes a 960-wide
					// region starting at x. Width and height are clamped to the image size.
					int roiWidth = (int) (w * zoom * scaleAdj);
					int roiHeight = (int) (h * zoom * scaleAdj);

					if (roiWidth > mat1.cols()) roiWidth = mat1.cols(); 
					if (roiHeight > mat1.rows()) roiHeight = mat1.rows();

					Rect roi = new Rect(x, y, roiWidth, roiHeight);

					// new Mat(mat1, roi) is a view into mat1, not a copy, so it is closed right
					// after the resize.
					Mat resizedImage = new Mat(mat1, roi);

					output = new Mat(); 

					resize(resizedImage, output, mat1.size());
					
					resizedImage.close();

				} else {

					if (grab2){
						if (wait2){
							if (textFrames == 0){
								text = "+";
								textVideo = 2;
								textFrames = 1;
							}
						} else {
							Frame frame2 = grabber2.grab();

							// Non-image frames are skipped in a loop here rather than by continue,
							// so the video-1 frame already counted in i is still used.
							while (frame2 != null && frame2.imageChannels <= 0) {
								// keep stepping frames
								frame2 = grabber2.grab();
							}

							if (frame2 == null) break;

							if (mat2 != null && !mat2.isNull()) {
								mat2.close();
							}
							mat2 = converter2.convert(frame2).clone();
						}
					}

					// when sped up only every _speed-th frame is written
					if (_speed > 1 && i % _speed != 0) continue;

					// Two videos: each contributes its central half, by width side by side or by
					// height when stacked, placed into the two halves of a w by h output.
					Rect roi1 = null;
					Rect roi2 = null;

					int roiWidth = w;
					int roiHeight = h;

					int x1 = 0;
					int y1 = 0;

					if (_horizontal) {

						// Example: w 1920 gives x1a 480 and roiWidth 960; columns 480 to 1440 of
						// each video are copied to output x 0 and x 960.
						int x1a = w / 4;
						int x2a = (3 * w) / 4;

						roiWidth = x2a - x1a;
						x1 = roiWidth;

						roi1 = new Rect(x1a, 0, roiWidth, h);
						roi2 = new Rect(x1a, 0, roiWidth, h);

						if (scaleAdj != 1){
							// After this resize video 2 matches video 1's size, so the shared roi
							// fits both.
							resize(mat2, mat2, new Size(w, h));
						}

						// add the label
						if (textFrames > 0 && textVideo >= 1){
							Size textSize = getTextSize(text, fontFace, fontScale, thickness, baseline);
							// tx centres the label on the image width, which is also the middle of
							// the kept central half; ty places it just below the top.
							int tx = ((textVideo == 1 ? mat1.cols() : mat2.cols()) - textSize.width()) / 2;
							int ty = textSize.height() + (int) (10 * fontScale);
							drawStringWithBackground(textVideo == 1 ? mat1 : mat2, text, fontFace, fontScale, thickness, tx, ty);
							textFrames--;
						}

					} else {

						int y1a = h / 4;
						int y2a = (3 * h) / 4;

						roiHeight = y2a - y1a;
						y1 = roiHeight;

						roi1 = new Rect(0, y1a, w, roiHeight);
						roi2 = new Rect(0, y1a, w, roiHeight);

						if (scaleAdj != 1){
							resize(mat2, mat2, new Size(w, h));
						}

						// add the label
						if (textFrames > 0 && textVideo >= 1){
							Size textSize = getTextSize(text, fontFace, fontScale, thickness, baseline);
							int tx = ((textVideo == 1 ? mat1.cols() : mat2.cols()) - textSize.width()) / 2;
							// Stacked mode keeps only the rows from y1a on, so ty is offset by y1a
							// to land inside the cropped band.
							int ty = y1a + textSize.height() + (int) (10 * fontScale);
							drawStringWithBackground(textVideo == 1 ? mat1 : mat2, text, fontFace, fontScale, thickness, tx, ty);
							textFrames--;
						}
					}

					Mat resizedImage1 = new Mat(mat1, roi1);
					Mat resizedImage2 = new Mat(mat2, roi2);

					output = new Mat(h, w, mat1.type());

					// half1 and half2 are views into output, so copyTo fills output directly;
					// closing them afterwards releases only the views.
					Mat half1 = output.apply(new Rect(0, 0, roiWidth, roiHeight));
					Mat half2 = output.apply(new Rect(x1, y1, roiWidth, roiHeight));

					resizedImage1.copyTo(half1);
					resizedImage2.copyTo(half2);

					// add the label
					if (textFrames > 0 && textVideo == 0){
						Size textSize = getTextSize(text, fontFace, fontScale, thickness, baseline);
						int tx = (output.cols() - textSize.width()) / 2;
						int ty = textSize.height() + (int) (10 * fontScale);
						drawStringWithBackground(output, text, fontFace, fontScale, thickness, tx, ty);
						textFrames--;
					}

					resizedImage1.close();
					resizedImage2.close();
					half1.close();
					half2.close();

					// An advance counts only for videos actually grabbed this frame.
					if (grab1) frames1++;
					if (grab2) frames2++;

					if (frameRate1 != frameRate2) {

						// Example: at 60 against 30 fps, grab2 is true only while frames2 <=
						// frames1 / 2, so video 2 advances on every other frame and repeats
						// otherwise.
						if (frameRate1 > frameRate2) {
							// frames2 should be frameRate2/frameRate1 lower than frames 1
							if (frames2 <= (frameRate2 / frameRate1) * frames1) {
								grab2 = true;
							} else {
								grab2 = false;
							}
						} else {
							// frames1 should be frameRate1/frameRate2 lower than frames 2
							if (frames1 <= (frameRate1 / frameRate2) * frames2) {
								grab1 = true;
							} else {
								grab1 = false;
							}
						}
					}

					// hold one video back so both reach each marker together
					if (markers != null && markers.size() > 1 && markerIndex < markers.size()){

						// cm and pm are the current and previous marker in the same +1 form as
						// currentFrame1 and currentFrame2, so stretch lengths and distances from
						// the start compare directly.
						int[] currentMarkers = markers.get(markerIndex);
						int cm1 = currentMarkers[0] + 1;
						int cm2 = currentMarkers[1] + 1;

						int[] previousMarkers = markers.get(markerIndex - 1);
						int pm1 = previousMarkers[0] + 1;
						int pm2 = previousMarkers[1] + 1;

						// are both stretches between the markers the same length?
						if((cm1 - pm1) * frameRate1Adj == (cm2 - pm2) * frameRate2Adj){

							// yes, so move onto next marker
							markerIndex++;

						// no, so wait
						} else if (_wait == WAIT_BETWEEN){

							// While the stretches differ by d adjusted frames, the shorter video
							// is held about once every m frames across the stretch instead of all
							// at once. Example: d1 29 and d2 39 give d 10 and m 3, so video 1 is
							// held when p % 3 == 0.
							if (waitStart == 0) waitStart = i;

							wait1 = false;
							wait2 = false;

							int d1 = (int) ((cm1 - pm1) * frameRate1Adj) - 1;
							int d2 = (int) ((cm2 - pm2) * frameRate2Adj) - 1;

							int d = Math.abs( d1 - d2 );

							if (d > 0) {
						
								if (d1 < d2) {
									
									int m = d2 / d;
									int p = i - waitStart + m / 2;
											
									int r = 0;
													
									// Only every _speed-th frame is written, so the period is
									// scaled by _speed and any remainder up to _speed also
									// triggers a hold.
									if (_speed > 1){
										r = _speed;
										m = m * _speed;
									}
									
									if (m > 0 && p % m <= r) wait1 = true;
									
								} else {

									int m = d1 / d;
									int p = i - waitStart + m / 2;

									int r = 0;
													
									if (_speed > 1){
										r = _speed;
										m = m * _speed;
									}
									
									if (m > 0 && p % m <= r) wait2 = true;
								}
							}

							// The stretch ends once as many loop frames as the longer stretch have
							// passed, or at once when there is no difference. The label then shows
							// the difference in seconds to three decimals; for example, 30 against
							// 40 frames at 30 fps reads -0.333.
							if (d == 0 || i - waitStart >= Math.max(d1, d2)){

								if (d > 0) {

									if (d1 < d2) {
										waits2 += d;

										text = ((Math.round((((cm1 - pm1) * frameRate1Adj) - ((cm2 - pm2) * frameRate2Adj)) / frameRate * speedLabelAdj * 1000d)) / 1000f) + "";
										if (markerIndex > 1) {
											// For later markers the bracket gives the total gap
											// since the export start; the sign flip always makes
											// st minus the absolute gap, for example -0.5 for 15
											// frames at 30 fps.
											double sm1 = (cm1 - currentFrame1) * frameRate1Adj;
											double sm2 = (cm2 - currentFrame2) * frameRate2Adj;
											double st = (sm1 - sm2) / frameRate * speedLabelAdj;
											if (sm1 > sm2) st *= -1;
											text += " (" + (Math.round(st * 1000d) / 1000f) + ")";
										}
										textVideo = 1;
									} else {
										waits1 += d;									

										text = ((Math.round((((cm2 - pm2) * frameRate2Adj) - ((cm1 - pm1) * frameRate1Adj)) / frameRate * speedLabelAdj * 1000d)) / 1000f) + "";
										if (markerIndex > 1) {
											double sm1 = (cm1 - currentFrame1) * frameRate1Adj;
											double sm2 = (cm2 - currentFrame2) * frameRate2Adj;
											double st = (sm2 - sm1) / frameRate * speedLabelAdj;									
											if (sm2 > sm1) st *= -1;
											text += " (" + (Math.round(st * 1000d) / 1000f) + ")";
										}
										textVideo = 2;
									}

									textFrames = (int) (3 * frameRate);
								}

								waitStart = 0;
								markerIndex++;
							}

						} else if (_wait == WAIT_AT) {

							// marker at frame minus starting frame times adjustment (rounded to ensure we get every frame)
							int nm1 = (int) Math.ceil((cm1 - currentFrame1) * frameRate1Adj);
							// nm is the loop frame at which each video reaches the marker, shifted
							// by the waits already inserted. Example: starts 101 and 201 with
							// marker values 161 and 251 give nm1 60 and nm2 50, so video 2 is held
							// for i 51 to 60.
							int nm2 = (int) Math.ceil((cm2 - currentFrame2) * frameRate2Adj);

							// The video past its target is held and labelled while the other has
							// not reached its own. The label resets every held frame, so it stays
							// for three seconds after the hold ends.
							if (i > nm1 + waits1 && i <= nm2 + waits2){
								wait1 = true;

								text = ((Math.round((((cm1 - pm1) * frameRate1Adj) - ((cm2 - pm2) * frameRate2Adj)) / frameRate * speedLabelAdj * 1000d)) / 1000f) + "";
								if (markerIndex > 1) {
									
									double sm1 = (cm1 - currentFrame1) * frameRate1Adj;
									double sm2 = (cm2 - currentFrame2) * frameRate2Adj;
									double st = (sm1 - sm2) / frameRate * speedLabelAdj;									
									if (sm1 > sm2) st *= -1;
									text += " (" + (Math.round(st * 1000d) / 1000f) + ")";
								}
								textVideo = 1;
								textFrames = (int) (3 * frameRate);

							} else if (i > nm2 + waits2 && i <= nm1 + waits1) {	
								wait2 = true;

								text = ((Math.round((((cm2 - pm2) * frameRate2Adj) - ((cm1 - pm1) * frameRate1Adj)) / frameRate * speedLabelAdj * 1000d)) / 1000f) + "";
								if (markerIndex > 1) {
									double sm1 = (cm1 - currentFrame1) * frameRate1Adj;
									double sm2 = (cm2 - currentFrame2) * frameRate2Adj;
									double st = (sm2 - sm1) / frameRate * speedLabelAdj;									
									if (sm2 > sm1) st *= -1;
									text += " (" + (Math.round(st * 1000d) / 1000f) + ")";
								}
								textVideo = 2;
								textFrames = (int) (3 * frameRate);

							} else if (wait1 || wait2) {

								// Once both have reached the marker, the held video's waits grow
								// by the stretch difference, rounded up. In the example above,
								// with previous marker values 101 and 201, waits2 grows by 10.
								if (wait1) {
									waits1 += (int) Math.ceil((cm2 - pm2) * frameRate2Adj - (cm1 - pm1) * frameRate1Adj);
								}

								if (wait2) {
									waits2 += (int) Math.ceil((cm1 - pm1) * frameRate1Adj - (cm2 - pm2) * frameRate2Adj);
								}

								// move onto next marker
								markerIndex++;

								// reset
								wait1 = false;

								wait2 = false;
							}
						}
					}
				}


				// if we have a graph to draw on the video
				if (graphPoints.size() > 1){

					// The graph spans the width with a 10-pixel margin on each side, between 50
					// and 150 scaled pixels from the top. Example: w 1920, graphWidth 100 and a
					// point at 40 give x 770.
					int graphWidth = graphPoints.get(graphPoints.size() - 1);

					for (int p = 1; p < graphPoints.size(); p++){

						int p0 = graphPoints.get(p - 1);
						int p1 = graphPoints.get(p);

						int p0x = (int) ((p0 / (graphWidth * 1f)) * (w - 20)) + 10;
						int p1x = (int) ((p1 / (graphWidth * 1f)) * (w - 20)) + 10;

						int p0y = (int) ((((graphValues.get(p - 1) - minGraphValue) / (graphHeight * 1f)) * 100f + 50f) * fontScale);
						int p1y = (int) ((((graphValues.get(p) - minGraphValue) / (graphHeight * 1f)) * 100f + 50f) * fontScale);

						Point dp0b = new Point(p0x, p0y);
						// A thick black line under a thin white one outlines each segment; the
						// white start moves 2 pixels left for every segment after the first.
						Point dp0w = new Point(p > 1 ? p0x - 2 : p0x, p0y);
						Point dp1 = new Point(p1x, p1y);

						line(output, dp0b, dp1, Scalar.BLACK, (int) Math.ceil(3 * fontScale), LINE_AA, 0);
						line(output, dp0w, dp1, Scalar.WHITE, (int) Math.ceil(fontScale), LINE_AA, 0);

						// Gray ticks mark the interior markers; the last point is the graph's end
						// and gets none.
						if (p < graphPoints.size() - 1){

							Point mp1 = new Point(p1x, (int) (50 * fontScale));
							Point mp2 = new Point(p1x, (int) (150 * fontScale));
							line(output, mp1, mp2, Scalar.BLACK, (int) Math.ceil(3 * fontScale), LINE_AA, 0);
							line(output, mp1, mp2, Scalar.GRAY, (int) Math.ceil(fontScale), LINE_AA, 0);
						}							
					}	

					// The playhead at the current loop frame is drawn only while it lies within
					// the graph.
					if (i - 1 <= graphWidth){	

						int px = (int) (((i - 1) / (graphWidth * 1f)) * (w - 20)) + 10;				

						Point pp1 = new Point(px, (int) (50 * fontScale));
						Point pp2 = new Point(px, (int) (150 * fontScale));

						line(output, pp1, pp2, Scalar.BLACK, (int) Math.ceil(3 * fontScale), LINE_AA, 0);
						line(output, pp1, pp2, Scalar.WHITE, (int) Math.ceil(fontScale), LINE_AA, 0);
					}
				}
				
				// output is closed once recorded because each pass builds a new one.
				recorder.record(converter1.convert(output));

				output.close();
			}

			// Reached after the full duration or when a stream ends; the recorder is closed before
			// the move so the working file is complete.
			converter1.close();
			converter2.close();

			// stop recording
			recorder.close();

			// stop grabbing
			grabber1.close();
			if (grabber2 != null) grabber2.close();

			// close mats
			mat1.close();
			if (mat2 != null) mat2.close();

			// rename to the chosen filename
			File workingFile = new File(filePath);
			// REPLACE_EXISTING lets the export overwrite a file already at the chosen path.
			Files.move(workingFile.toPath(), _file.toPath(), StandardCopyOption.REPLACE_EXISTING);

			// done
			Log.d("Export to " + _file.getPath() + " done! " + new Date());
			Viewer.sendUsage("exported", _file.getPath() + " " + _file.getTotalSpace());

			if (_open){
				// The new viewer window is created on the Swing event thread, opened on the
				// exported file with fileMarkers.
				SwingUtilities.invokeLater(new Runnable() {
				   @Override
				   public void run() {
					   Log.d("Creating new frame for export...");
					   new ViewerFrame(_file.getPath(), fileMarkers);
				   }
				});					
			}

		} catch (Exception ex) {

			Log.e("Error with export", ex);
			Viewer.sendUsage("export error", filePath, ex);

			// On any failure the partial working file is removed before the user is told.
			File file = new File(filePath);
			if (file.exists()) file.delete();

			_viewer.showErrorDialogue("Error with export.", ex);
		}

		// Runs after both success and failure, so the progress indicator always clears.
		_viewer.setExportProgress(0f);
		
	}
}
