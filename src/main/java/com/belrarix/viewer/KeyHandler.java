/*
 * Turns key events on the viewer frame into actions on the frame's shared state: zoom, pan, frame
 * stepping, playback speed, markers, file loading and dialogues. keyPressed picks one action per
 * key code; arrow keys only store a step in _moveX or _moveY, and every press ends by passing the
 * stored steps to frame.offset. keyReleased clears those steps and the Shift and Alt flags. When
 * one arrow axis is released while the other still has a step, it schedules a repeat task every 40
 * ms that dispatches a fresh press for the remaining axis. keyTyped sets a speed from the
 * characters that shifted digit keys produce.
 */
package com.belrarix.viewer;

import com.belrarix.karting.Session;
import com.belrarix.utils.Log;
import com.belrarix.viewer.dialogues.DeleteDialogue;
import com.belrarix.viewer.dialogues.GotoDialogue;
import com.belrarix.viewer.dialogues.HelpDialogue;
import com.belrarix.viewer.threads.PlayerThread;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FrameGrabber;

// keyboard handling for the viewer frame
class KeyHandler implements KeyListener {

	final Viewer.ViewerFrame frame;

	KeyHandler(Viewer.ViewerFrame frame) {
		this.frame = frame;
	}

	@Override
	public void keyPressed(KeyEvent ev) {

		int code = ev.getKeyCode();

		// These start from the stored steps, so while an arrow step is still set, pressing any
		// other key also pans again at the end.
		int moveX = frame._moveX;
		int moveY = frame._moveY;

		// if any key other than m is pressed ignore mouse measuring point
		if (code != KeyEvent.VK_M)
			frame._mouseMeasurePoint = null;
		
		// Shift and Alt are tracked in frame flags rather than read from the event, and
		// keyReleased clears them.
		if (code == KeyEvent.VK_SHIFT) {
			frame._shiftDown = true;
		} else if (code == KeyEvent.VK_ALT) {
			frame._altDown = true;

		} else if (code == KeyEvent.VK_EQUALS || code == KeyEvent.VK_ADD) {
		
			if (frame.zoom(1)) {
				frame.redrawInfo();
				frame.updateTitle();
			}

		} else if (code == KeyEvent.VK_MINUS || code == KeyEvent.VK_SUBTRACT) {
				
			if (frame.zoom(-1)) {
				frame.redrawInfo();
				frame.updateTitle();
			}

		} else if (code == KeyEvent.VK_LEFT || code == KeyEvent.VK_RIGHT) {
			
			// The step is 10, or 100 with Shift, or 1 with Alt. Alt is checked last, so
			// Shift+Alt+Left gives -1.
			moveX = 10;	

			if (frame._shiftDown)
				moveX = 100;

			if (frame._altDown)
				moveX = 1;

			if (code == KeyEvent.VK_LEFT)
				moveX = moveX * -1;
			
			// Stored so keyReleased and the repeat tasks can tell which axis is active; the tasks
			// read its sign to choose the direction.
			frame._moveX = moveX;
			
		} else if (code == KeyEvent.VK_UP || code == KeyEvent.VK_DOWN) {
			
			moveY = 10;	

			if (frame._shiftDown)
				moveY = 100;

			if (frame._altDown)
				moveY = 1;

			if (code == KeyEvent.VK_UP)
				moveY = moveY * -1;
			
			frame._moveY = moveY;

		} else if (code == KeyEvent.VK_D || code == KeyEvent.VK_DELETE) {
			
			// With a marker selected, D or Delete removes that marker rather than the file. Only
			// the Delete key skips the dialogue when _deleteNoAsk is set.
			if (frame._markerIndex >= 0) {
			
				frame.deleteMarker();
	
			} else {
				
				// a new dialogue asks as it is made
				if (frame._deleteDialogue == null)
					frame._deleteDialogue = new DeleteDialogue(frame);
				else if (frame._deleteNoAsk && code == KeyEvent.VK_DELETE)
					frame.deleteFile();
				else
					// open the delete file dialogue
					frame._deleteDialogue.setVisible(true);
	
			}
			
		} else if (code == KeyEvent.VK_Y) {
						
			// Y toggles whether Space adds markers, and the repaint makes the canvas reflect the
			// new state.
			frame._makeMarkers = !frame._makeMarkers;
			
			frame.canvas.repaint();
			
		} else if (code == KeyEvent.VK_R) {
				
			// R reloads. It stops the player, zeroes both frame move counters, drops markers and
			// selections, and closes the laps dialogue.
			if (frame._playerThread != null)
				frame._playerThread.interrupt();
			
			frame._moveFrames1 = 0;
			frame._moveFrames2 = 0;
				
			if (frame._session != null) {
	
			 	frame._session.removeMarkers();
			 	
				if (frame._selectedKarts != null)
					frame._selectedKarts.clear();
				
				if (frame._selectedLaps != null)
					frame._selectedLaps.clear();
				
				if (frame._lapsDialogue != null) {					
					frame._lapsDialogue.dispose();
					frame._lapsDialogue = null;
				}
				
				// In _findToFrame mode only the session's karts are dropped. Otherwise the session
				// is reset and moved by its frame count with the frame boxes.
				if (frame._findToFrame) {
					
					frame._session.karts = null;
					
				}
				else {
					
					frame._session.reset();
					
					if (frame._session.frames != null)
						frame._session.move(frame._session.frames.size(), frame._frameBoxes);
					
				}
				
				frame._session.frameCount = 0;
			}
			
			// A failed restart is logged and reported, but the image is still updated afterwards.
			try {
				
				if (frame._grabber1 != null) frame._grabber1.restart();
				if (frame._grabber2 != null) frame._grabber2.restart();
		
			} catch (FrameGrabber.Exception ex) {
				Log.e("Reload can't restart grabber", ex);
				Viewer.sendUsage("grabber restart error", ex);
			}
			
			frame.updateImage();
			
		} else if (code == KeyEvent.VK_OPEN_BRACKET || code == KeyEvent.VK_CLOSE_BRACKET) {

			// The player is stopped before loadNext switches the file; '[' passes false and ']'
			// passes true.
			frame.stopPlayer();
				
			if (code == KeyEvent.VK_OPEN_BRACKET) {
				frame.loadNext(false);			
			} else {
				frame.loadNext(true);			
			}

		} else if (code == KeyEvent.VK_O || code == KeyEvent.VK_L) {
	
			// L shows laps only when a session exists. Without one, L acts like O and opens a file
			// once checkDirty allows it.
			if (code == KeyEvent.VK_L && frame._session != null) {
				frame.showLaps();
				// refocus on main GUI to pick up keys more reliably
				frame.requestFocus();	
			} else if (frame.checkDirty()) {	
				File file = frame.pickFileOpenAll(frame._workingFolderOpen);
				if (file != null)
					frame.loadFile(file);
			}
			
		} else if (code == KeyEvent.VK_A) {			
				
				// A adds a second video, and only when the first file is a video with a grabber. A
				// JSON file supplies the video path and the start positions for the second video.
				if (frame._isVideo && frame._grabber1 != null) {				
	
					File file = frame.pickFileAdd(frame._workingFolderOpen);
	
					if (file != null) {
						try {
							
							int startFrame = 0;
							
							// json session
							if (file.getName().endsWith(".json")) {
																	
								frame._workingFolderSession = file.getParentFile();
		
								// load the session file to see if we have another file
								Session newSession = Session.load(file);	
															
								// check session has been loaded
								if (frame._session != null && frame._session.markers != null && newSession != null && newSession.files != null && newSession.files.length > 0 && newSession.files[0].length() > 0) {									
	
									// get file from session
									file = new File(newSession.files[0]);		
									
									// A session pointing at a missing video asks the user to
									// locate it, and choosing nothing aborts the add.
									if (!file.exists()) {
										
										// raise a dialogue telling user to re-locate the video file
										frame.showFileNotFoundDialogue(file.getName());
										
										// on dialogue close prompt user to locate the file
										File chosenVideo = frame.pickFileOpenVideo(file);
										
										// if they chose one make that the video
										if (chosenVideo == null)
											return;
										else 
											file = chosenVideo;	
	
									}
							
									// Each loaded marker's first position is copied by index into
									// marker[1] of the existing markers. For example, with 3
									// existing markers and 2 loaded ones, the third existing
									// marker gets 0.
									if (newSession.markers != null && newSession.markers.size() > 0) {
										
										// get the starting position of the loaded session
										startFrame = newSession.markers.get(0)[0];									
										
										// loop our existing markers
										for (int index = 0; index < frame._session.markers.size(); index++) {
											
											int[] marker = frame._session.markers.get(index);
											
											// marker[0] = existing frame position (video 1 only)
											// newSession.markers.get(index)[0] = loaded session frame position (representing video 2 only)
											
											
											if (newSession.markers.size() > index) {
												
												// second video frame
												marker[1] = newSession.markers.get(index)[0];
												
											} else {
												
												marker[1] = 0;
												
											}
																		
										}
									}
									
								} else {
									// Nothing is added when there are no current markers or the
									// session lists no file.
									return;
								}
							
							} else {
								
								// A plain video file removes existing markers and turns marker
								// making on.
								frame._workingFolderOpen = file.getParentFile();
								
								// remove any existing markers
								if (frame._session != null)
									frame._session.removeMarkers();

								// set make markers to true
								frame._makeMarkers = true;

							}
													
						 	// Any earlier second grabber is closed before it is replaced.
						 	if (frame._grabber2 != null)
						 		frame._grabber2.close();
								 	
							// create the second grabber
							Log.d("Adding grabber 2...");
							
							frame._grabber2 = new FFmpegFrameGrabber(file);								
							frame._grabber2.start();
							
							frame.logGrabberInfo(frame._grabber2, "Grabber 2");
							
							frame._totalFrames2 = frame._grabber2.getLengthInFrames();
							
														
							frame._file2 = file;
							
							// update the session, or add the second file to it
							if (frame._session != null && frame._session.files.length >= 2) 
								frame._session.files[1] = frame._file2.getPath();
							else if (frame._session != null)
								frame._session.addFile(frame._file2.getPath());
							
							// The layout size is recomputed from both videos' dimensions before
							// the markers are rescaled to it.
							frame.setImageSize(frame._grabber1.getImageWidth(), frame._grabber1.getImageHeight(), frame._grabber2.getImageWidth(), frame._grabber2.getImageHeight());
							
							frame.resizeMarkers();
							
							// a post file add start frame has been defined use that
							if (startFrame > 0 && startFrame < frame._grabber2.getLengthInVideoFrames()) {									
								frame._grabber2.setVideoFrameNumber(startFrame);
								frame.updateImage(2);	
							} else {
								frame.updateImage(0);	
							}
							
							// check the dialogues
							frame.checkDialogues();
									
						} catch (Exception ex) {
							// Any failure while adding is logged, reported and shown in an error
							// dialogue.
							Log.e("Error adding grabber 2 : " + ex.getMessage(), ex);	
							Viewer.sendUsage("grabber adding error", ex);
							frame.showErrorDialogue("Error adding file", ex);	
						}
					}		
				}
			
		} else if (code == KeyEvent.VK_C) {
			
			// C flips the session's horizontal flag, then rescales the markers and redraws,
			// because the layout depends on it.
			if (frame._session != null)
				frame._session.horizontal = !frame._session.horizontal;
			
			frame.resizeMarkers();
			
			frame.updateImage(-1);
			
			frame.checkDialogues();

		} else if (code == KeyEvent.VK_COMMA || code == KeyEvent.VK_PERIOD) {

			frame.stopPlayer();
				
			// The step is 10 frames, 100 with Shift, or 1 with Alt; Comma makes it negative. It
			// applies to the video under the mouse.
			int frames = 10;
			
			if (frame._shiftDown)
				frames = 100;
			
			if (frame._altDown)
				frames = 1;
			
			if (code == KeyEvent.VK_COMMA)
				frames = frames * -1;
			
			frame.moveFrames(frames, frame.getMouseVideoNumber());

		} else if (code == KeyEvent.VK_SPACE) {
		
			// if player is running stop it
			if (frame._playerThread != null && frame._playerThread.getRunning()) {
					
				frame.stopPlayer();
	
			}
			else {
				
				// A marker is added when marker making is on and no modifier is held, or when it
				// is off and Shift or Alt is held. A modifier therefore inverts the Y toggle. -1
				// stands in for the second video's values when it is absent.
				if (frame._session != null && frame._grabber1 != null && ((!frame._shiftDown && !frame._altDown && frame._makeMarkers) || ((frame._shiftDown || frame._altDown) && !frame._makeMarkers))) {
					frame._dirty = true; 
					if (frame._grabber2 == null)
						frame._session.addMarkers(frame.canvas.getWidth(), frame._grabber1.getLengthInFrames(), -1, frame._grabber1.getFrameNumber(), -1);
					else
						frame._session.addMarkers(frame.canvas.getWidth(), frame._grabber1.getLengthInFrames(), frame._grabber2.getLengthInFrames(), frame._grabber1.getFrameNumber(), frame._grabber2.getFrameNumber());
				}
				
				// start the player thread ( in paused state )
				frame._playerThread = new PlayerThread(frame);
				// The new thread takes the current speed so playback keeps the chosen rate.
				frame._playerThread.setSpeed(frame._speed);
								
			}
		
		} else if (code == KeyEvent.VK_1 || code == KeyEvent.VK_2 || code == KeyEvent.VK_3 || code == KeyEvent.VK_4 || code == KeyEvent.VK_5) {
			
			// Digits 1 to 5 set the speed to that digit, negated with Shift or Alt: Shift+3 gives
			// -3. keyTyped may then override it from the typed character.
			frame._speed = 1;
	
			switch (code) {
			case KeyEvent.VK_2 :
				frame._speed = 2;
				break;
			case KeyEvent.VK_3 :
				frame._speed = 3;
				break;
			case KeyEvent.VK_4 :
				frame._speed = 4;
				break;
			case KeyEvent.VK_5 :
				frame._speed = 5;
			}
				
			if (ev.isShiftDown() || ev.isAltDown()) 
				frame._speed *= -1;
			
			if (frame._playerThread != null)
				frame._playerThread.setSpeed(frame._speed);

			frame.updateTitle();
			
		} else if (code == KeyEvent.VK_K) {
			
			// K raises the speed by one up to 5, skipping -1 and 0. For example, -2 goes to -1 and
			// then is set to 1.
			if (frame._speed < 5) 
				frame._speed++;
						
			if (frame._speed == -1 || frame._speed == 0)
				frame._speed = 1;
			
			if (frame._playerThread != null)
				frame._playerThread.setSpeed(frame._speed);
			
			frame.updateTitle();
			
		} else if (code == KeyEvent.VK_I) {
			
			if (frame._speed > -5) 
				frame._speed--;
						
			if (frame._speed == 0 || frame._speed == -1)
				frame._speed = -2;
			
			if (frame._playerThread != null)
				frame._playerThread.setSpeed(frame._speed);
			
			frame.updateTitle();
						
		} else if (code == KeyEvent.VK_U) {
			
			frame.stopPlayer();
			
			if (frame._grabber1 == null)
				frame.updateImage();
			else {
				// Stepping video 1 back one frame and then forward one redraws the current frame.
				frame.moveFrames(-1, 1);
				frame.moveFrames(1, 1);
			}

		} else if (code == KeyEvent.VK_M) {
			
			// M pins the measuring point at the current mouse position or clears it; every other
			// key also clears it.
			if (frame._mouseMeasurePoint == null) {
				frame._mouseMeasurePoint = frame._mousePoint;
			} else {
				frame._mouseMeasurePoint = null;
			}
			
		} else if (code == KeyEvent.VK_G) {

			// The goto dialogue is created on first use but shown only once a video grabber
			// exists.
			if (frame._gotoDialogue == null)
				frame._gotoDialogue = new GotoDialogue(frame);
			
			if (frame._grabber1 != null)
				frame._gotoDialogue.setVisible(true);
						
		} else if (code == KeyEvent.VK_J) {
				
			// J shows the session's JSON built from the current frame of video 1 and the value 20.
			if (frame._session != null && frame._grabber1 != null)
				frame.showMessage(frame._session.getJson(frame._grabber1.getFrameNumber(), 20));
			
		} else if (code == KeyEvent.VK_H) {
			
			if (frame._helpDialogue == null)
				frame._helpDialogue = new HelpDialogue(frame);

			frame._helpDialogue.setVisible(true);
			
		} else if (code == KeyEvent.VK_S) {

			// if there's no session just export
			if (frame._session == null) {
				// S exports when there is no session, opens settings for drone sessions, and
				// otherwise saves the session.
				frame.export();
			}
			else if (frame._session.type == Session.TYPE_DRONE) {
				frame.showSettings();
			}
			else 
			{	
				frame.saveSession();
			}
		} else if (code == KeyEvent.VK_E || code == KeyEvent.VK_X) {
			
			frame.export();
						
		} else if (code == KeyEvent.VK_Q) {
	
			frame.quit();
			
		} 

		// Pans whenever a step is stored, not only on arrow presses.
		if (moveX != 0 || moveY != 0) {
			frame.offset(moveX, moveY);
		}
		
	}

	@Override
	public void keyReleased(KeyEvent ev) {

		// stop any repeating move
		if (frame._timerTask != null) {
			// Cancelling first ensures at most one repeat task runs at a time.
			frame._timerTask.cancel();
			frame._timerTask = null;
		}

		int code = ev.getKeyCode();

		if (code == KeyEvent.VK_SHIFT) {
			frame._shiftDown = false;
		} else if (code == KeyEvent.VK_ALT) {
			frame._altDown = false;
		} else if (code == KeyEvent.VK_LEFT || code == KeyEvent.VK_RIGHT) {

			// If the vertical step is still set, a task starts at once and re-sends Up or Down
			// every 40 ms until another key is released.
			frame._moveX = 0;

			// keep moving vertically if that key is still held
			if (frame._moveY != 0) {
				frame._timerTask = new RepeatMoveYTask(this, ev);
				frame._timer.scheduleAtFixedRate(frame._timerTask, 0, 40);
			}

		} else if (code == KeyEvent.VK_UP || code == KeyEvent.VK_DOWN) {

			// If the horizontal step is still set, a task starts at once and re-sends Left or
			// Right every 40 ms.
			frame._moveY = 0;

			// keep moving horizontally if that key is still held
			if (frame._moveX != 0) {
				frame._timerTask = new RepeatMoveXTask(this, ev);
				frame._timer.scheduleAtFixedRate(frame._timerTask, 0, 40);
			}

		}

	}

	@Override
	public void keyTyped(KeyEvent ev) {

		char c = ev.getKeyChar();

		// shifted number keys set a reverse speed
		if (c == '!' || c == '"' || c == '@' || c == '\u00a3' || c == '#' || c == '$' || c == '%') {

			switch (c) {
			case '!' :
				frame._speed = 1;
				break;
			case '"' :
			case '@' :
				frame._speed = -2;
				break;
			case '#' :
			case '\u00a3' :
				frame._speed = -3;
				break;
			case '$' :
				frame._speed = -4;
				break;
			case '%' :
				frame._speed = -5;
			}

			if (frame._playerThread != null)
				frame._playerThread.setSpeed(frame._speed);

			frame.updateTitle();

		}

	}
}
