/*
 * Plays one or two videos by keeping each frame grabber in step with wall-clock time elapsed since
 * a start instant. Each pass of the loop refreshes the chosen image, works out how many frames
 * each video lags behind where its rate says it should be, and then jumps ahead, grabs frames to
 * catch up, or sleeps. It then reports progress and picks which video to refresh next. Rates come
 * from setSpeed, which also resets the start instant and start frames through setStarts.
 */
package com.belrarix.viewer.threads;

import com.belrarix.utils.Log;
import com.belrarix.viewer.Viewer;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FrameGrabber;

public class PlayerThread extends Thread {

	/**
	 * Speeds 2 to 5 divide the base rate by these factors, and speeds -2 to -5 multiply it, so
	 * only those ranges index inside the arrays.
	 */
	private static final int[] _speedAdjSlow = new int[]{1, 2, 6, 12, 60};
	private static final int[] _speedAdjFast = new int[]{1, 2, 3, 4, 5};
	private Viewer.ViewerFrame _viewer;
	private volatile boolean _running;
	private int _speed;
	private int _totalFrames1;
	private int _totalFrames2;
	private int _startFrame1;
	private int _startFrame2;
	private double _frameRate1;
	private double _frameRate2;
	private long _startTime;
	
	private FFmpegFrameGrabber _grabber1;
	private FFmpegFrameGrabber _grabber2;

	public boolean getRunning() {
		return _running;
	}
	
	public int getSpeed() {
		return _speed;
	}
	
	public double getFrameRate1() {
		return _frameRate1;
	}
	
	public double getFrameRate2() {
		return _frameRate2;
	}


	public PlayerThread(Viewer.ViewerFrame pViewer) {
			
		_viewer = pViewer;
		
		_grabber1 = _viewer.getGrabber1();
		_grabber2 = _viewer.getGrabber2();
		
		_totalFrames1 = _grabber1.getLengthInVideoFrames();
		
		if (_grabber2 != null) {
			_totalFrames2 = _grabber2.getLengthInVideoFrames();
		}
				
		_running = true;
		
		start();
		
	}
	
	public void setStarts() {
		
		_startTime = System.currentTimeMillis();
		
		if (_grabber1 != null) {
			_startFrame1 = _grabber1.getFrameNumber();
		}
		
		if (_grabber2 != null) {
			_startFrame2 = _grabber2.getFrameNumber();
		}
		
	}
	
	
	public double calcFrameRate(FrameGrabber pFrameGrabber) {
		
		double frameRate = 0;
		
		if (pFrameGrabber != null) {
			
			frameRate = pFrameGrabber.getFrameRate();
					
			// For example, a 30 fps video at speed 3 plays at 30 / 6 = 5 fps, while at speed -3 it
			// plays at 30 × 3 = 90 fps; speeds 0, 1 and -1 keep the base rate.
			if (_speed > 1) frameRate = frameRate / _speedAdjSlow[_speed - 1];
			if (_speed < -1) frameRate = frameRate * _speedAdjFast[(_speed * -1) -1];
			
		}
		
		return frameRate;
	}
	
	public void setSpeed(int pSpeed) {
				
		_speed = pSpeed;
		
		// Rebases timing so that a speed change does not count elapsed time at the old rate, and
		// before the new rates so that the player never applies them to the old start time.
		setStarts();
		
		_frameRate1 = calcFrameRate(_grabber1);
		_frameRate2 = calcFrameRate(_grabber2);
		
		Log.d("Playing at " + _frameRate1 + " and " + _frameRate2);
		
	}
	


	@Override
	public void run() {
		
		_viewer.setPlaying(true);
		
		// which video to refresh next: 0 = both, 1 or 2 = that one only, -1 = none
		int updateVideoNumber = 1;
		
		if (_grabber2 != null) {
			updateVideoNumber = 0;
		}
		
		setStarts();
		
		while(_running) {
			
			if (updateVideoNumber != -1) {		
				_viewer.updateImage(updateVideoNumber);
			}
			
			int frameDifference1 = 0;
			int frameDifference2 = 0;
			
			long timeDifference = System.currentTimeMillis() - _startTime;
			
			int expectedFrame1 = (int)(timeDifference * _frameRate1 / 1000);
			int frameNumber1 = _grabber1.getFrameNumber();
			
			// The result is how many frames the video is behind schedule: after 2000 ms at 30 fps,
			// 60 frames are expected, and a grabber that started at 100 and now reads 150 lags by
			// 10.
			frameDifference1 = expectedFrame1 - frameNumber1 + _startFrame1;
						
			int frameNumber2 = 0;
			
			if (_grabber2 != null) {
				int expectedFrame2 = (int)(timeDifference * _frameRate2 / 1000);
				frameNumber2 = _grabber2.getFrameNumber();
				frameDifference2 = expectedFrame2 - _grabber2.getFrameNumber() + _startFrame2;
			}
			
			// A lag of more than three seconds' worth of frames (over 90 at 30 fps) is handled by
			// a jump instead of grabbing frames one at a time, with negative lags clamped to 0.
			if (frameDifference1 > _frameRate1 * 3 || frameDifference2 > _frameRate2 * 3) {
				
				if (frameDifference1 < 0) frameDifference1 = 0;
				if (frameDifference2 < 0) frameDifference2 = 0;
				
				_viewer.moveFrames(frameDifference1, frameDifference2, true);

			} else {
				
				if (frameDifference1 > 0 || frameDifference2 > 0) {
					
					if (frameDifference1 > 1) {
						
						try {						
							// Starting at 1 grabs one frame fewer than the lag, so a lag of 4
							// grabs 3 frames.
							for (int i = 1 ; i < frameDifference1 ; i ++) {							
								_viewer.setFrame1(_grabber1.grabImage());
							}
						} catch (FFmpegFrameGrabber.Exception ex) {
							Log.e("Player error grabbing video 1 frame", ex);
						}						
						
					}
					
					
					if (_grabber2 != null && frameDifference2 > 1) {
						
						try {						
							for (int i = 1 ; i < frameDifference2 ; i ++) {	
								_viewer.setFrame2(_grabber2.grabImage());
							}												
						} catch (FFmpegFrameGrabber.Exception ex) {
							Log.e("Player error grabbing video 2 frame", ex);
						}						
							
					}
					
				} else {
					
					try {
						// A negative lag means the video is ahead, so this turns it into
						// milliseconds to wait: 3 frames ahead at 30 fps gives 100 ms.
						long sleepTime1 = (long)( frameDifference1 * (1d/_frameRate1) * -1000 );
						long sleepTime2 = (long)( frameDifference2 * (1d/_frameRate2) * -1000 );
						// The wait takes the shorter of the two times so neither video overshoots,
						// and never drops below 16 ms.
						Thread.sleep( Math.max(16, Math.min(sleepTime1, sleepTime2)) );
					} catch (InterruptedException ie) {
						
					}
					
				}
				
			}
				
			if (_grabber2 == null) {
				
				// Progress uses the frame numbers read before any catch-up in this pass.
				_viewer.setProgress(frameNumber1, _totalFrames1);
				
			} else {
			
				_viewer.setProgress(frameNumber1, _totalFrames1, frameNumber2, _totalFrames2);
				
			}
			
		
			// A video that was behind schedule this pass gets its image refreshed at the start of
			// the next one.
			if (frameDifference1 > 0 ) {
				
				if (_grabber2 == null) {
					
					updateVideoNumber = 1;
					
				} else {
					
					if (frameDifference2 > 0) {
						
						updateVideoNumber = 0;
						
					} else {
						
						updateVideoNumber = 1;
						
					}
					
				}
				
			} else {
				
				if (_grabber2 == null) {
					
					updateVideoNumber = -1;
					
				} else {
					
					if (frameDifference2 > 0) {
						
						updateVideoNumber = 2;
						
					} else {
						
						updateVideoNumber = -1;
						
					}
					
				}
				
			}
			
		}

		
	}

	@Override
	public void interrupt() {
		// Clearing the flag lets the loop finish its current pass and then exit.
		_running = false;
		super.interrupt();
	}	
	

}
