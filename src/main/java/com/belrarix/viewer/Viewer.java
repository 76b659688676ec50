/*
 * Runs a desktop viewer for videos, still images and JSON kart sessions, and reports notable
 * actions as JSON usage records. main fills the static system description on the Swing thread and
 * opens a ViewerFrame; each frame registers in the shared _frames list, and the process exits when
 * quit removes the last one. loadFile is the entry point for content: it picks the kind by
 * extension, loads a session and, for drone sessions, filters its detected boxes through size,
 * merge, split and heat-map passes, then starts one or two FFmpeg grabbers that later calls read
 * from. updateImage, driven by moveFrames, the player thread and the file watcher, seeks and grabs
 * frames, converts them and draws session overlays through drawInfo. sendUsage builds each record
 * on the caller's thread but posts it in the background, keeping up to 20 failed records.
 */
package com.belrarix.viewer;

import com.belrarix.karting.Session;
import com.belrarix.utils.Log;
import com.belrarix.utils.Maths;
import com.belrarix.utils.Strings;
import com.belrarix.viewer.dialogues.DeleteDialogue;
import com.belrarix.viewer.dialogues.ExportDialogue;
import com.belrarix.viewer.dialogues.GotoDialogue;
import com.belrarix.viewer.dialogues.HelpDialogue;
import com.belrarix.viewer.dialogues.LapsDialogue;
import com.belrarix.viewer.dialogues.MessageDialogue;
import com.belrarix.viewer.dialogues.SettingsDialogue;
import com.belrarix.viewer.threads.FileWatcherThread;
import com.belrarix.viewer.threads.PlayerThread;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.indexer.UByteRawIndexer;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgcodecs;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.MatVector;
import org.bytedeco.opencv.opencv_core.Scalar;
import org.bytedeco.opencv.opencv_core.Size;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GraphicsCard;
import oshi.hardware.HardwareAbstractionLayer;

/**
 * Holds the process-wide state that every window shares: the system description that main fills
 * once, the cache of usage records that could not be posted, and the ViewerFrame window class.
 */
public class Viewer {
	
	/**
	 * Records whose post failed, oldest first. It stays null until the first failure, because
	 * cacheUsage creates it lazily, and it is capped at the 20 most recent.
	 */
	public static List<Usage> _usages;
	public static boolean _usagesResending;
	
	/**
	 * One usage record kept for resending: the action label and its free-text detail, both fixed
	 * at construction.
	 */
	public static class Usage {
		private String _action;
		private String _detail;
		public String getAction() {
			return _action;
		}
		public String getDetail() {
			return _detail;
		}
		public Usage(String action, String detail) {
			_action = action;
			_detail = detail;
		}
		
	}
	
	public static final String VERSION = "1.0.0";
	
	/**
	 * Endpoint that every usage record is POSTed to as a JSON body.
	 */
	public static final String USAGE_URL = "https://vendor.example/viewer/";

	/**
	 * System description fields that every usage record carries. main sets them once on the Swing
	 * thread, and they stay null before that or if gathering fails; getJson drops a null string,
	 * so those keys are then missing from the record.
	 */
	public static String _dir;
	public static String _user;
	public static String _os;
	public static String _java;
	public static String _cpu;
	public static String _gpu;
	
	/**
	 * Builds one ",\"key\":\"value\"" fragment so that callers can append pairs in any order after
	 * the opening field.
	 */
	public static String getJson(String jKey, String jValue) {
		if (jValue == null) return "";
		// The leading comma lets each pair follow the opening "app" field, and a null value adds
		// nothing. Backslashes are escaped before quotes so the backslashes added for quotes are
		// not doubled: a"b\c becomes a\"b\\c. Line breaks and tabs, as in a stack trace, are
		// escaped too.
		return ",\"" + jKey + "\":\"" + jValue.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "\"";
	}
	
	/**
	 * Numeric form, written without quotes: ("memFree", 1024) gives ,"memFree":1024.
	 */
	public static String getJson(String jKey, long jValue) {
		return ",\"" + jKey + "\":" + jValue;
	}
	
	/**
	 * Synchronized because the failure path in sendUsage runs on a pool thread, and several posts
	 * can fail at once.
	 */
	public static synchronized void cacheUsage(String action, String detail) {
		if (_usages == null) _usages = new ArrayList<Usage>();
		// Dropping index 0 before adding keeps at most 20 entries: with 20 stored, a 21st call
		// removes the oldest and then appends the new one.
		if (_usages.size() >= 20) _usages.remove(0);
		_usages.add(new Usage(action, detail));
	}
	
	/**
	 * Every failure is swallowed here. The JSON is built on the calling thread with memory and
	 * disk figures taken at call time, and only the network exchange runs in the background.
	 */
	public static void sendUsage(String action, String detail, Throwable e) {
		try {

			if (e != null) {
				// Only the exception's class name and its frames go into the detail, one frame per
				// line, not its message. For example, detail "grabber 1" with an IOException
				// becomes "grabber 1 java.io.IOException " followed by the frames.
				String stackTrace = e.getClass().getName() + " ";
				if (e.getStackTrace() != null) {
					for (StackTraceElement element : e.getStackTrace()) {
						stackTrace += element + "\n";
					}
				}
				if (detail == null) detail = stackTrace;
				else detail += " " + stackTrace;
			}
			
			// Heap figures are in bytes: free is unused space within the heap currently allocated
			// (total), and max is the most the heap may grow to.
			Runtime runtime = Runtime.getRuntime();
			
			// Calculate memory usage
			long memFree = runtime.freeMemory();
			long memTotal = runtime.totalMemory();
			long memMax = runtime.maxMemory();
			
			// Free and total space are those of the file system root that "/" resolves to, not of
			// the folder holding the viewed file.
			File disk = new File("/");
			
			long diskFree = disk.getFreeSpace();
			long diskTotal = disk.getTotalSpace();

			// The object opens with a fixed app field so that each getJson fragment can begin with
			// its comma, and the closing brace is appended last.
			StringBuilder jsonString = new StringBuilder("{\"app\":\"RapidViewer\"");
			jsonString.append(getJson("version", VERSION));
			jsonString.append(getJson("dir", _dir));
			jsonString.append(getJson("user", _user));
			jsonString.append(getJson("os", _os));
			jsonString.append(getJson("java", _java));
			jsonString.append(getJson("cpu", _cpu));
			jsonString.append(getJson("gpu", _gpu));			
			jsonString.append(getJson("memTotal", memTotal));	
			jsonString.append(getJson("memFree", memFree));
			jsonString.append(getJson("memMax", memMax));
			jsonString.append(getJson("diskFree", diskFree));
			jsonString.append(getJson("diskTotal", diskTotal));
			jsonString.append(getJson("action", action));
			jsonString.append(getJson("detail", detail));
			jsonString.append("}");


			// detail may be reassigned above, so it is not effectively final; the lambda needs
			// this final copy to cache the record if the post fails.
			final String finalDetail = detail;
			
			// runAsync returns at once, so callers, mostly on the Swing thread, never wait on the
			// network.
			CompletableFuture.runAsync(() -> {
				
	            try {
	                URL url = new URL(USAGE_URL);

	                // openConnection does not connect yet. The connection is made when the output
	                // stream is opened below.
	                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	                connection.setRequestMethod("POST");
	                connection.setRequestProperty("Content-Type", "application/json; utf-8");
	                connection.setRequestProperty("Accept", "application/json");
	                connection.setDoOutput(true);

	                // The body is sent as UTF-8 bytes, matching the declared content type, and
	                // try-with-resources closes the stream before the response is read.
	                try (OutputStream os = connection.getOutputStream()) {
	                    byte[] input = jsonString.toString().getBytes("utf-8");
	                    os.write(input, 0, input.length);
	                }

	                // Reading the status completes the exchange. The code is discarded, so only a
	                // thrown exception, such as a failed connection, leads to caching; an error
	                // status returned by the server does not.
	                connection.getResponseCode();
	                
	            } catch (Exception ex) {
	            	// keep the usage if it could not be sent
	            	cacheUsage(action, finalDetail);
	            }
			});

        } catch (Exception ex) {
        	// usage reporting failures are ignored
        }		
	}
	
	/**
	 * Shorthands for the three-argument form, passing null for the missing detail or throwable.
	 */
	public static void sendUsage(String action) {
		sendUsage(action, null, null);
	}
	
	public static void sendUsage(String action, String detail) {
		sendUsage(action, detail, null);
	}
	
	public static void sendUsage(String action, Throwable e) {
		sendUsage(action, null, e);
	}
	
	/**
	 * frame for displaying videos, images and sessions
	 *
	 */
	public static class ViewerFrame extends ZoomableCanvasFrame implements FileWatcherThread.FileChangeListener {
		
		/**
		 * File type lists. ALL feeds the general open dialogue, ADD leaves out images, VIDEOS
		 * decides in loadFile whether a file is played through a grabber, and the single-entry
		 * lists give pickFileSave the extension it appends.
		 */
		public static final String[] FILE_EXTENSIONS_ALL = {"mp4","mpg","avi","mov","jpg","jpeg","png","json"};
		public static final String[] FILE_EXTENSIONS_ADD = {"mp4","mpg","avi","mov","json"};
		public static final String[] FILE_EXTENSIONS_VIDEOS = {"mp4","mpg","avi","mov"};
		public static final String[] FILE_EXTENSIONS_IMAGE = {"jpg"};
		public static final String[] FILE_EXTENSIONS_VIDEO = {"mp4"};
		public static final String[] FILE_EXTENSIONS_SESSION = {"json"};
		
		/**
		 * Every open viewer window, shared across instances. The constructor adds to it and quit
		 * removes from it, and the process exits once it becomes empty.
		 */
		public static List<JFrame> _frames;
		
		/**
		 * The frame itself, as the owner of its dialogues and the source of its key events.
		 */
		ViewerFrame _this;
		
		/**
		 * Filtered boxes per frame, indexed by frame number. Frames without data hold null slots.
		 * loadFile rebuilds the list for drone sessions, and updateImage grows it lazily while
		 * finding to frame.
		 */
		List<List<Session.Box>> _frameBoxes;
		
		private MessageDialogue _messageDialogue;
		GotoDialogue _gotoDialogue;
		DeleteDialogue _deleteDialogue;
		LapsDialogue _lapsDialogue;
		SettingsDialogue _settingsDialogue;
		private ExportDialogue _exportDialogue;
		HelpDialogue _helpDialogue;
		
		private KeyListener _keyListener;
		
		/**
		 * Cleared whenever a new frame is grabbed, because a frame's transform only holds for that
		 * frame.
		 */
		AffineTransform _inverseTransform;

		boolean _shiftDown;
		boolean _altDown;
		
		/**
		 * Set when the session changes, for example on deleteMarker or when a missing video is
		 * relocated. checkDirty asks about saving only while it is true, and a successful save
		 * clears it.
		 */
		boolean _dirty;
		boolean _deleteNoAsk;
		
		/**
		 * When true, loading a drone session drops its karts and updateImage rebuilds tracking one
		 * shown frame at a time. When false, loadFile tracks all frames at once if the session has
		 * no karts.
		 */
		boolean _findToFrame;
		/**
		 * Frame counts read from the grabbers when they start, used as end-of-video limits in
		 * updateImage.
		 */
		int _totalFrames1;
		int _totalFrames2;
		/**
		 * Pending relative moves for each video. updateImage consumes them and resets them to 0.
		 * Values 0 and 1 cause no seek there, because the next grab advances one frame by itself.
		 */
		int _moveFrames1;
		int _moveFrames2;
		int _moveX;
		int _moveY;
		int _moveStartFinish;
		/**
		 * Shown only in the title: values from -1 to 1 show "x 1", a negative value n shows "x
		 * |n|", and a larger positive n shows "x 1/n".
		 */
		int _speed;
		/**
		 * Frame position captured when loadFile runs with reload set, restored once the new
		 * grabber has started, then zeroed so that later opens start from the beginning.
		 */
		private int _reloadFrameNumber;
		
		
		/**
		 * Watches the open file's folder. It is replaced when a file from another folder is
		 * loaded, and rebuilt after saving a session.
		 */
		private FileWatcherThread _fileWatcherThread;		
		PlayerThread _playerThread;
		
		/**
		 * The first selected kart is followed: the view centres on it and its labels are drawn.
		 * Its first selected lap is drawn green and advances automatically. selectLaps replaces
		 * both lists, possibly with null, which is why readers check for null.
		 */
		List<Session.Kart> _selectedKarts;
		List<Session.Lap> _selectedLaps;
		
		/**
		 * Last converted image of video 1. drawInfo paints overlays into this same object, and
		 * redrawInfo draws from it without seeking.
		 */
		private Image _cachedImage;
		
		/**
		 * Last folders used by the open, export and session dialogues. They start null, and
		 * pickFileOpen and saveSession fall back to other folders in that case.
		 */
		File _workingFolderOpen;
		private File _workingFolderExport;
		File _workingFolderSession;
				
		// constructor
		public ViewerFrame(String videoFilePath, List<int[]> markers) {

			// construct the CanvasFrame super class
			super("Rapid Viewer", 5.0);
			
			// only let ffmpeg log errors
			avutil.av_log_set_level(avutil.AV_LOG_ERROR);
			
			// if _frames is null create a blank array to hold frames (ie the first time)
			if (_frames == null) _frames = new ArrayList<JFrame>();
			
			// add this frame the array so we can track it
			_frames.add(this);
			
			// for inners
			_this = this;
			
			// The path is only remembered here. The file is loaded later, after the window opens,
			// through the window handler.
			if (videoFilePath != null) _file1 = new File(videoFilePath);
			
			// The selections start as empty lists so that drawing code finds no selection before
			// the user makes one.
			_selectedKarts = new ArrayList<>();
			_selectedLaps = new ArrayList<>();
			
            // window events: loading the file once the window opens, resending kept usages, closing
            addWindowListener(new WindowHandler(this, markers));
            
            // Kept in a field so that getKeyListener can return the same handler that the frame
            // uses.
            _keyListener = new KeyHandler(this);
            addKeyListener(_keyListener);
            
            // Mouse, wheel, focus and resize handling is attached to the canvas, not the frame,
            // because the canvas is the component under the pointer.
            canvas.addMouseListener(new MouseClickListener(this));
            canvas.addMouseMotionListener(new MouseMotionHandler(this));
            canvas.addMouseWheelListener(new MouseWheelHandler(this));
            canvas.addFocusListener(new FocusHandler(this));
            canvas.addComponentListener(new ResizeHandler(this));
            
            // Regaining canvas focus re-raises any visible export or goto dialogue through
            // checkDialogues, so that these dialogues are not left behind the main window.
            canvas.addFocusListener(new FocusListener() {

				@Override
				public void focusGained(FocusEvent arg0) {
					checkDialogues();
				}

				@Override
				public void focusLost(FocusEvent arg0) {}
            	
            });
            
            // Resizing or showing the frame re-raises the same visible dialogues as a canvas focus
            // gain does.
            this.addComponentListener(new ComponentListener() {

				@Override
				public void componentHidden(ComponentEvent arg0) {
				}

				@Override
				public void componentMoved(ComponentEvent arg0) {
				}

				@Override
				public void componentResized(ComponentEvent arg0) {

					checkDialogues();
				}

				@Override
				public void componentShown(ComponentEvent arg0) {
					checkDialogues();
				}
            	
            });
            
            setMinimumSize(new Dimension(400,100));
            
            // The frame must be focusable to receive the key events that KeyHandler and
            // dispatchKeyPressEvent rely on.
            setFocusable(true);
            
            // we will handle the closing of these frames 
            setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            
            // Made visible only after every listener is attached, so that the window-opened event
            // reaches the handler that loads the file.
            setVisible(true);

            
            // With no start-up path, the detail is null and the record carries no detail key.
            sendUsage("initialised", videoFilePath);
            
		}
		
		public ViewerFrame(String videoFilePath) {
			this(videoFilePath, null);
		}
		
		public ViewerFrame() {
			this(null, null);
		}
		
		public KeyListener getKeyListener() {
			return _keyListener;
		}
		
		public File getFile1() {
			return _file1;
		}
		
		public File getFile2() {
			return _file2;
		}
		
		public File getWorkingFolderOpen() {
			return _workingFolderOpen;
		}
		
		public File getWorkingFolderExport() {
			return _workingFolderExport;
		}
		
		public void setWorkingFolderExport(File folder) {
			_workingFolderExport = folder;
		}
		
		public File getWorkingFolderSession() {
			return _workingFolderSession;
		}
		
		public FFmpegFrameGrabber getGrabber1() {
			return _grabber1;
		}
		
		public FFmpegFrameGrabber getGrabber2() {
			return _grabber2;
		}

		public Java2DFrameConverter getConverter1() {
			return _converter1;
		}
		
		public Java2DFrameConverter getConverter2() {
			return _converter2;
		}
		
		public int getCurrentFrame1() {
			return _currentFrame1;
		}
		
		public int getCurrentFrame2() {
			return _currentFrame2;
		}
		
		public int getSpeed() {
			return _speed;
		}
				
		public Session getSession() {
			return _session;
		}
		
		public List<Session.Kart> getSelectedKarts() {
			return _selectedKarts;
		}
		
		public List<Session.Lap> getSelectedLaps() {
			return _selectedLaps;
		}
		
		public boolean isShiftDown() {
			return _shiftDown;
		}
		
		public boolean isAltDown() {
			return _altDown;
		}
		
		public boolean isFindToFrame() {
			return _findToFrame;
		}
				
		public void setFrame1(Frame frame) {
			_frame1 = frame;
		}
		
		public void setFrame2(Frame frame) {
			_frame2 = frame;
		}
		
		public void setPlaying(boolean isPlaying) {
			_isPlaying = isPlaying;
		}
				
		public boolean getDirty() {
			return _dirty;
		}
		
		public void setDirty(boolean dirty) {
			_dirty = dirty;
		}
		
		public boolean getDeleteNoAsk() {
			return _deleteNoAsk;
		}
		
		public void setDeleteNoAsk(boolean deleteNoAsk) {
			_deleteNoAsk = deleteNoAsk;
		}
		
		/**
		 * Creates a KEY_PRESSED event on this frame, with no modifiers and no character, so that
		 * code can trigger a key-bound action through the same KeyHandler a real key press uses.
		 */
		public void dispatchKeyPressEvent(int keyCode) {
			_this.dispatchEvent(new KeyEvent(_this, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED));
		}
		
		/**
		 * The calling thread sleeps a full second after interrupting the player, so any caller
		 * that finds a player running, such as loadFile or quit, takes at least that long. Nothing
		 * happens when no player is running.
		 */
		public void stopPlayer() {
			
			if (_playerThread != null) {
				
				// stop any playing in progress
				_playerThread.interrupt();
				_playerThread = null;
				
				// The playing flag is cleared here instead of waiting for the interrupted thread
				// to report that it stopped.
				_isPlaying = false;
				
				// allow time for interrupted thread to stop
				try { Thread.sleep(1000); } catch (InterruptedException e) {}
				
			}
		}
		
		/**
		 * The settings, laps and message dialogues are created on first use and then reused, so
		 * their state survives between showings.
		 */
		public void showSettings() {
			
			if (_settingsDialogue == null) {
				_settingsDialogue = new SettingsDialogue(this);
			}
			
			_settingsDialogue.setVisible(true);
		}
		
		public void showLaps() {
			
			if (_lapsDialogue == null) {
				_lapsDialogue = new LapsDialogue(this);
			}
			
			_lapsDialogue.setVisible(true);
		}
		
		public void showMessage(String message) {
			if (_messageDialogue == null) {
				_messageDialogue = new MessageDialogue(this);
			}
			_messageDialogue.show(message);
		}
		
		/**
		 * Scales the session markers to the canvas width and the video lengths in frames. Video 2
		 * contributes a length of 0 when only one video is open. Nothing happens without both a
		 * session and grabber 1.
		 */
		public void resizeMarkers() {
			
			if (_session != null && _grabber1 != null) {
				
				if (_grabber2 == null) {
					_session.resizeMarkers(canvas.getWidth(), _grabber1.getLengthInFrames(), 0);
				} else {
					_session.resizeMarkers(canvas.getWidth(), _grabber1.getLengthInFrames(), _grabber2.getLengthInFrames());
				}
				
			}
		}
		
		/**
		 * Requires a non-null session. It removes the marker at _markerIndex and marks the session
		 * unsaved.
		 */
		public void deleteMarker() {
			_dirty = true;
			_session.removeMarker(_markerIndex);
			canvas.repaint();
		}
		
		/**
		 * Calling setVisible(true) on a window that is already visible brings it to the front, so
		 * only dialogues the user has open are raised.
		 */
		public void checkDialogues() {
			if (_exportDialogue != null && _exportDialogue.isVisible()) {
				_exportDialogue.setVisible(true);
			}
			if (_gotoDialogue != null && _gotoDialogue.isVisible()) {
				_gotoDialogue.setVisible(true);
			}
		}
		
		/**
		 * Returns whether closing or replacing may go ahead. The prompt appears only when a
		 * session exists, the settings dialogue has been created and there are unsaved changes.
		 * Yes saves and proceeds, No proceeds, and closing the prompt returns false.
		 */
		public boolean checkDirty() {
			boolean proceed = false;
			if (_session != null && _settingsDialogue != null && _dirty) {
				
				int confirm = JOptionPane.showConfirmDialog(_this, "Do you want to save?", "Save", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (confirm == JOptionPane.YES_OPTION) {
					saveSession();
					proceed = true;
				} else if (confirm == JOptionPane.NO_OPTION) {
					proceed = true;
				}
				
			} else {
				proceed = true;
			}
			return proceed;
		}
		
		/**
		 * The order is: confirm unsaved work, stop playback, stop both grabbers, close frames and
		 * converters, dispose the window, then unregister it. A grabber that fails to stop is
		 * logged and reported, and the rest of the teardown still runs.
		 */
		public void quit() {
			
			boolean quit = checkDirty();
			
			if (quit) {
				
				stopPlayer();
				
				if (_grabber1 != null) {
					try {
						_grabber1.stop();
					} catch (FFmpegFrameGrabber.Exception e) {
						Log.e("Error stopping grabber 1 : " + e.getMessage(), e);
						sendUsage("grabber stopping error", "grabber 1", e);
					}
				}
				
				if (_grabber2 != null) {
					try {
						_grabber2.stop();
					} catch (FFmpegFrameGrabber.Exception e) {
						Log.e("Error stopping grabber 2 : " + e.getMessage(), e);
						sendUsage("grabber stopping error", "grabber 2", e);
					}
				}
				
				if (_frame1 != null) _frame1.close();
				if (_frame2 != null) _frame2.close();
				
				if (_converter1 != null) _converter1.close();
				if (_converter2 != null) _converter2.close();
				
				dispose();
				
				// remove this frame form our static list
				_frames.remove(this);
				
				// The record is posted in the background, so an exit on the next line may come
				// before it is sent.
				sendUsage("quit", "");
				
				// if there are no open view frames exit
				if (_frames.size() == 0) System.exit(0);
				
			}
		}
		
		/**
		 * The fps is rounded to two decimals, and the position is shown 1-based. Elapsed and
		 * remaining seconds are frames divided by fps: at frame 149 of 900 at 30 fps this gives
		 * "150 / toTime(5) (toTime(25))".
		 */
		public String getGrabberTitle(FrameGrabber grabber) {
			
			int frameNumber = grabber.getFrameNumber();
			double frameRate = grabber.getFrameRate();
			int totalFrames = grabber.getLengthInFrames();
			
			String title = " (" + (Math.round(grabber.getFrameRate() * 100) / 100f) + " fps)";
			title += " | " + (frameNumber + 1) + " / " + Strings.toTime((int)Math.round((frameNumber) / frameRate)) + " (" + Strings.toTime((int)Math.round((totalFrames - frameNumber) / frameRate)) + ") ";

			return title;
			
		}
		
		/**
		 * The title is built from the file name, the size, the grabber position of each open
		 * video, the speed, the kart count of the current session frame when the session has that
		 * frame, and the zoom shown as 1/_zoom, so a _zoom of 0.5 reads "zoom: 2.0".
		 */
		public void updateTitle() {
			
			String title = _file1.getName() + " | " + _w1 + " x " + _h1;
			
			if (_grabber1 != null) {
				
				title += getGrabberTitle(_grabber1); 
				
				if (_grabber2 != null && _file2 != null) {
					title += " + " + _file2.getName() + " | " + _w2 + " x " + _h2 + " " + getGrabberTitle(_grabber2);
				}
				
				// The speed expression works as follows: -1 to 1 gives 1, -4 gives 4, and 4 gives
				// "1/4".
				title += " | x " + (Math.abs(_speed) <= 1 ? 1 : _speed < 1 ? _speed * -1 : "1/" + _speed);
				
				int frameNumber = _grabber1.getFrameNumber();
				
				if (_session != null && _session.frames != null && _session.frames.size() > frameNumber) title += " | karts " + _session.frames.get(frameNumber).karts;

			}
			
			title += " | zoom: " + (Math.round((1 / _zoom) * 100) / 100f);
			
			_this.setTitle(title);
			
		}
		
		/**
		 * Flow: apply any pending seek, grab the next frame of the requested video, then either
		 * feed the session tracker (find-to-frame mode) or convert and show one or two images, and
		 * finally clear the pending moves. moveSession false skips the tracker branch. Non-video
		 * files are re-read with ImageIO. Every exception is logged and reported instead of being
		 * thrown.
		 */
		public void updateImage(boolean moveSession, int videoNumber) {
					
			if (_file1 != null) {
				
				try { 
					
					if (_isVideo) {
					
						if (_grabber1 != null) {
							
							if (_grabber1.hasVideo()) {
							
								// if we are requesting new frames
								if (_moveFrames1 != 0 && _moveFrames1 != 1) {
									
									// get the current frame number from the grabber
									int frameNumber = _grabber1.getFrameNumber();
									
									// increment the frame number by the move amount
									frameNumber += _moveFrames1;
									
									// A negative result is clamped to 0: at frame 5, a move of -10
									// seeks to frame 0.
									if (frameNumber < 0) frameNumber = 0;
									
									try {
										// seek using the frame number
										_grabber1.setVideoFrameNumber(frameNumber);
									} catch (java.lang.Exception e) {
										Log.e("Error seeking with grabber 1 in update image: " + e.getMessage(), e);
										sendUsage("grabber seeking error", "grabber 1", e);
									}

								}
								
								// if we're updating both frames do grabber two as well
								if (_grabber2 != null && _moveFrames2 != 0 && _moveFrames2 != 1) {
									
									int frameNumber = _grabber2.getFrameNumber();
									frameNumber += _moveFrames2;
									
									if (frameNumber < 0) frameNumber = 0;
									
									try {
										_grabber2.setVideoFrameNumber(frameNumber);
									} catch (java.lang.Exception e) {
										Log.e("Error seeking with grabber 2 in update image: " + e.getMessage(), e);
										sendUsage("grabber seeking error", "grabber 2", e);
									}
								}
								
								// don't grab beyond the last frame of the video
								if (_grabber1.getFrameNumber() < (_totalFrames1 - 1)) {
									
									// if we're grabbing 1 or this is the inital grab
									if ((_frame1 == null || videoNumber == 1 || videoNumber == 0))
										if (_grabber2 == null || _moveFrames1 == _moveFrames2 || videoNumber != 2)
											_frame1 = _grabber1.grabImage();
		
								} 
								
								int frameNumber1 = _grabber1.getFrameNumber();
								
								// if we didn't grab one, stop the player
								if (_frame1 == null) {
									
									stopPlayer();
									
								} else {
		
									// reset the inverse transform
									_inverseTransform = null;
									
									// if there is a session and we're moving data move the session
									if (moveSession && _session != null && _findToFrame && _session.frames != null && _session.frames.size() > frameNumber1) {
										
										Log.d("Moving session");

										setProgress(frameNumber1, _totalFrames1);
																				
										if (_frameBoxes == null) _frameBoxes = new ArrayList<>();
										
										
										// grow the frame rect array to the size of this frame number
										while (frameNumber1 + 1 > _frameBoxes.size()) _frameBoxes.add(null);
										
										// get the frame
										Session.Frame f = _session.frames.get(frameNumber1);

										// store the original boxes
										_frameBoxes.set(frameNumber1, f.copyBoxes());
											
										// if there are karts and we are moving more than one frame
										if (_session.karts != null && _moveFrames1 != 0 && _moveFrames1 != 1) _session.move(frameNumber1, _frameBoxes);
										
									    // we are displaying so grab this frames box array and draw the image
									    List<Session.Box> boxes = _frameBoxes.get(frameNumber1);
									    
									    // we are finding to frame so update the drawing over the video frames
									    _session.addFrameBoxes(frameNumber1, boxes);	
																												
									} else {
										
										// ask converter to get frame 1 as image with existing transform
										Image image1 = _converter1.getBufferedImage(_frame1, 1.0, false, null);
										
										_cachedImage = image1;
										
										// one video
										if (_grabber2 == null) {
											
											setProgress(frameNumber1, _totalFrames1);
											
											// draw information on image
											Image infoImage = drawInfo(image1, frameNumber1);
											
											// The view follows the first selected kart by centring
											// on its position in this frame, when it has one.
											if (_selectedKarts != null && _selectedKarts.size() > 0) {
												
												Session.P p = _selectedKarts.get(0).getFrameP(frameNumber1);
												
												if (p != null) {
												
													centre(p.x, p.y);
													
								    			}
											}
																						
											showImage(infoImage);
											
										} else {
											
											// Video 2 stops two frames before its end, one earlier
											// than video 1. Its grab follows the same request
											// rules, mirrored for video 2.
											if (_grabber2.getFrameNumber() < (_totalFrames2 - 2)) {
												
												// if we're grabbing 2 or this is the inital grab
												if (_frame2 == null || videoNumber == 2 || videoNumber == 0)
													if (_moveFrames1 == _moveFrames2 || videoNumber != 1)
														_frame2 = _grabber2.grabImage();
		
											}
											
											int frameNumber2 = _grabber2.getFrameNumber();
											
											// With two videos, progress shows both positions and
											// no session overlay is drawn.
											setProgress(frameNumber1, _totalFrames1, frameNumber2, _totalFrames2);
											
											// ask converter to get frame 2 as image with existing transform
											Image image2 = _converter2.getBufferedImage(_frame2, 1.0, false, null);
											
											showImages(image1, image2);
											
										}
									}
								}
								
								// Clearing the pending moves stops a later updateImage, for
								// example from a redraw, from repeating the same seek.
								if (_moveFrames1 != 0) _moveFrames1 = 0;
								if (_moveFrames2 != 0) _moveFrames2 = 0;
							
							} else {
								
								// video reader has been closed - stop them
								
								Log.d("Video reader is closed");
								
								try {
									
									// When grabber 1 no longer reports video, both grabbers are
									// stopped and dropped, so later calls skip the video path
									// until a file is loaded again.
									if (_grabber1 != null) {
										_grabber1.stop();
										_grabber1 = null;
									}
									if (_grabber2 != null) {
										_grabber2.stop();
										_grabber2 = null;
									}
									
								} catch (FFmpegFrameGrabber.Exception e) {
									Log.e("Error stopping grabber : " + e.getMessage(), e);
									sendUsage("grabber stopping error", "grabber 1 or 2", e);
								}
								_frame1 = null;
								_frame2 = null;
								
							}
						}
					} else {
						
						// load image
						BufferedImage image = ImageIO.read(_file1);
						if (image != null) {
							
							setImageSize(image.getWidth(), image.getHeight());
							
							setProgress(1, 1);
	
							showImage(image);
							
						}
						
					}
					
					updateTitle();
					
				} catch (java.lang.Exception e) {
					Log.e("Failed to update image : " + e.getMessage(), e);
					sendUsage("image update error", "move session=" + moveSession + " videoNumber=" + videoNumber, e);
				}

			}
		}
		
		public void updateImage() {
			// Grabs from both videos and lets the session move.
			updateImage(true, 0);
		}
		
		/**
		 * updates the image, grabbing from video 1, 2, both (0) or neither (-1)
		 */
		public void updateImage(int videoNumber) {
			// Always lets the session move. Use the two-argument form to suppress that, as
			// selectLaps does.
			updateImage(true, videoNumber);
		}
		
		/**
		 * Returns the same image with overlays painted in place: debug shapes, the two calibration
		 * points, selected laps and kart number labels. It draws only when the session has an
		 * entry for frameNumber. A null image returns null. It throws when a frame transform
		 * cannot be inverted.
		 */
		public Image drawInfo(Image image, int frameNumber) throws NoninvertibleTransformException {
						
			// return if image is null
			if (image == null) return null;
			
			// if there is a session draw on it
			if (image != null && _session != null && (_session.karts != null || _session.frames != null) && _session.frames.size() > frameNumber) {
				
				Graphics2D g = (Graphics2D) image.getGraphics();
				
				// switch on anti aliasing
			    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			    Session.Frame sessionFrame = _session.frames.get(frameNumber);
				List<Session.Shape> shapes = sessionFrame.shapes;
				
				if (shapes != null && _session.drawShapes) {
					for (Session.Shape shape : shapes) {
						shape.draw(g);
					}
				}
				
				// The calibration points are stored in canvas coordinates for the canvas to paint,
				// and only when both first coordinates are positive.
				if (_session.x1 > 0 && _session.y1 > 0) {
					_p1 = translatePoint(_session.x1, _session.y1);
					_p2 = translatePoint(_session.x2, _session.y2);
					canvas.repaint();
				}
				
				// Zoom levels above index 6 get a 2-pixel stroke for the lap lines.
				if (_zoomIndex > 6) g.setStroke(new BasicStroke(2));
				else g.setStroke(new BasicStroke(1));
				
				
				if (_session.karts != null) {

					Session.Kart selectedKart = null;
					
					if (_selectedKarts != null && _selectedKarts.size() > 0) {
						
						selectedKart = _selectedKarts.get(0);
						
						Session.P p = selectedKart.getFrameP(frameNumber);
						
						// Each lap point is mapped from the coordinates of the frame where it was
						// recorded into the current frame's coordinates, so that a moving camera's
						// laps line up. The first lap is drawn green and later laps yellow, and
						// points of type J switch the segment to orange.
						if (_selectedLaps != null && _selectedLaps.size() > 0) {
							
							AffineTransform inverseTransform = getInverseTransform(frameNumber);
							
							g.setColor(Color.green);
							
							for (int i = 0; i < _selectedLaps.size(); i++) {
							
								Session.Lap lap = _selectedLaps.get(i);
								
								Session.P p1 = lap.ps.get(0);
								p1 = transformP(inverseTransform, lap.startFrame, p1);
								
								for (int j = 1; j < lap.ps.size(); j++) {

									Session.P p2 = lap.ps.get(j);
									p2 = transformP(inverseTransform, lap.startFrame + j, p2);
									
									if (p2.t == Session.P.Type.J) g.setColor(Color.orange);
									else {
										if (i == 0) g.setColor(Color.green);
										else g.setColor(Color.yellow);
									}
									
									// With no current kart position the whole lap is drawn.
									// Otherwise, segments starting within tooClose of the kart are
									// skipped, unless shapes are drawn, in which case d is 0 and
									// every segment is drawn. The red one-pixel line marks each
									// drawn segment's start.
									if (p == null) {
										
										g.drawLine(p1.x, p1.y, p2.x, p2.y);
										
									} else {
										
										double d = _session.drawShapes ? 0 : Maths.distance(p, p1);
										
										if (_session.drawShapes || d > _session.tooClose) {
										
											g.drawLine(p1.x, p1.y, p2.x, p2.y);
											g.setColor(Color.red);
											g.drawLine(p1.x, p1.y, p1.x, p1.y);
											
										}
										
									}
									
									p1 = p2;
								
								}
								
								g.setColor(Color.yellow);
								
								// When this frame reaches the first lap's last point, that lap
								// leaves the selection. If the next selected lap is already the
								// kart's following lap, the kart is removed from the selection
								// instead. Otherwise the following lap is put first, and the laps
								// dialogue is told of the change.
								if (i == 0) {
									
									Session.P lp = lap.getFrameP(frameNumber);
									int lpi = lap.ps.indexOf(lp);
									
									// at the last point of the lap move onto the next lap
									if (lpi == lap.ps.size() - 1) {
										
										int li = selectedKart.laps.indexOf(lap);
										
										if (li >= 0 && selectedKart.laps.size() > li + 1) {
											
											Session.Lap nextLap = selectedKart.laps.get(li + 1);
											
											_selectedLaps.remove(0);
											
											if (_selectedLaps.size() > 0 && _selectedLaps.get(0) == nextLap) _selectedKarts.remove(0);
											else _selectedLaps.add(0, nextLap);
																							
											if (_lapsDialogue != null) _lapsDialogue.updateSelection(_selectedKarts, _selectedLaps);										
										}
										
									}
									
								}
								
							}
	
						}
						
					}
					
					// The image centre, used below as the fallback direction for labels.
					int mx = getImageWidth() / 2; 
					int my = getImageHeight() / 2;
					
					g.setStroke(new BasicStroke(1));
					
					// the canvas sets the metrics on its first paint, which may not have run yet
					if (_fontMetrics == null) _fontMetrics = g.getFontMetrics(_font);
					
					for (Session.Kart kart : _session.karts) {
						
						String number = kart.number + "";
						
						// Labels use the kart's position one frame ahead of frameNumber, and p1
						// comes from the two-argument getFrameP call with 1, falling back to p.
						Session.P p = kart.getFrameP(frameNumber + 1);
						
						if (p != null) {

							int ox = 0;
							int oy = 0;
							
							// The label line starts at p1 and runs 20 pixels perpendicular to the
							// step from p1 to p.
							Session.P p1 = kart.getFrameP(frameNumber + 1, 1);
							
							if (p1 == null) p1 = p;
							else {
							
								// Calculate the components of the vector
					            double vecX = p.x - p1.x;
					            // For example, p = (110, 100) and p1 = (100, 100) give a step of
					            // (10, 0), a perpendicular of (0, 10) and a unit vector of (0, 1),
					            // so the label end is at (100, 80), 20 pixels above p1.
					            double vecY = p.y - p1.y;

					            // Calculate the perpendicular vector components
					            double perpVecX = -vecY;
					            double perpVecY = vecX;

					            // Calculate the magnitude of the perpendicular vector
					            double magnitude = Math.sqrt(perpVecX * perpVecX + perpVecY * perpVecY);

					            // Normalize the perpendicular vector
					            double unitPerpVecX = perpVecX / magnitude;
					            // If p equals p1, the magnitude is 0 and both unit components are
					            // NaN. Casting NaN to int gives 0, which sends the label to the
					            // fallback below.
					            double unitPerpVecY = perpVecY / magnitude;

					            // Calculate the new point perpendicular to the vector
					            double distanceFromPoint2 = 20.0;
					            ox = (int) (p1.x - distanceFromPoint2 * unitPerpVecX);
					            oy = (int) (p1.y - distanceFromPoint2 * unitPerpVecY);								
							}
							
							// if we did't set the offset, try lines pointing to the mid of the image
							if (ox == 0 || oy == 0) {
								// The fallback triggers when either offset coordinate is 0 and
								// points 20 pixels from p away from the image centre. For example,
								// with the centre at (320, 240) and p = (350, 280), the delta is
								// (30, 40) and the distance 50, giving (362, 296).
								int deltaX = p.x - mx;
								int deltaY = p.y - my;
								double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
								ox = (int) (p.x + 20 * deltaX / distance);
								oy = (int) (p.y + 20 * deltaY / distance);
							}
							
							g.setColor(Color.white);
							
							g.drawLine(p1.x, p1.y, ox, oy);
							
							// The text starts 4 pixels left of the line end and a quarter of the
							// font height lower, so that it sits roughly centred on the line's
							// end.
							drawStringWithBackground(g, number, ox - 4, oy + _fontMetrics.getHeight() / 4);
						
						}
					}
				}
				
			}
			
			return image;
		}
		
		/**
		 * simply redraws the last frame analysis info
		 */
		public void redrawInfo() {
			

			// Redraws overlays on the current frame without moving. If no image is cached, one
			// frame is grabbed and the grabber is then set back to frameNumber - 1. Without a
			// session the canvas is only repainted.
			try {
				
				if (_grabber1 != null) {

					int frameNumber = _grabber1.getFrameNumber();
										
					// if we don't have a cached frame go and get it
					if (_cachedImage == null) {
						
						Log.d("Redraw grabbing frame from video 1");
						
						// Only a frame with image channels is cached, so a grab that returns audio
						// or nothing leaves the cache empty.
						Frame frame = _grabber1.grabImage();
						
						if (frame != null && frame.imageChannels > 0) _cachedImage = getFrameImage(frame);
						
						// rewind one frame
						_grabber1.setVideoFrameNumber(frameNumber - 1);
					}				
															
					updateTitle();
					
					if (_session == null) {
						// nothing to draw so just repaint
						canvas.repaint();
					} else {
						
						Image infoImage = drawInfo(_cachedImage, frameNumber);
						
						showImage(infoImage);
						
					}

				}
			} catch (java.lang.Exception e) {
				Log.e("Failed to redraw image : " + e.getMessage(), e);
				sendUsage("image redraw error", e);
			}
		}
		
		/**
		 * The text is logged and also returned, so loadFile can add it to the usage detail.
		 */
		public String logGrabberInfo(FFmpegFrameGrabber grabber, String s) {
			String grabberInfo = s + " " + grabber.getImageWidth() + " x " + grabber.getImageHeight() + " frame rate: " + grabber.getFrameRate();
			Log.d(grabberInfo);
			return grabberInfo;
		}
		
		/**
		 * Loads a video, image or session into this window. reload keeps the current frame
		 * position; applySettings copies the settings dialogue's values into the freshly loaded
		 * drone session. A nonexistent file only sends the usage record. Early returns (a
		 * cancelled relocation, a load error) leave the previous file, grabbers and session in
		 * place.
		 */
		public void loadFile(File file, boolean reload, boolean applySettings, List<int[]> markers) {
			
			Log.d("Loading file " + file + " ...");
			
			// getTotalSpace reports the size of the partition holding the file, not the file's own
			// length.
			String usageDetail = file.getPath() + " " + file.getTotalSpace() + " ";
			
			// if the path is valid
			if (file != null && file.exists()) {
				
				// Any playback stops and the dialogues tied to the old content are hidden before
				// anything is replaced.
				stopPlayer();
				
				if (_exportDialogue != null) _exportDialogue.setVisible(false);
				if (_gotoDialogue != null) _gotoDialogue.setVisible(false);
				if (_lapsDialogue != null) _lapsDialogue.setVisible(false);
				if (_settingsDialogue != null) _settingsDialogue.setVisible(false);
				
				File file1 = file;
				File file2 = null;
				
				boolean dirty = false;
				
				// The watcher is retargeted when the new file is in the same folder as the current
				// one. Otherwise it is stopped and a new one is created below.
				if (_fileWatcherThread != null) {
					if (_file1 != null && file.getParentFile().equals(_file1.getParentFile())) {
						_fileWatcherThread.setFile(file);
					} else {
						_fileWatcherThread.interrupt();
						_fileWatcherThread = null;						
					}
				}
				
				try {
					if (_fileWatcherThread == null) {
						_fileWatcherThread = new FileWatcherThread(file, this);
					}
				} catch (IOException e) {
					Log.e("Error making WatcherThread : " + e.getLocalizedMessage(), e);
					sendUsage("watcher error", e);
				}

				String filename = file1.getName().toLowerCase();
				
				// The kind is decided from the lower-cased extension. A .json session also counts
				// as video, because it is played through its recorded videos.
				_isVideo = false;
				
				// work out isVideo
				for (String movieExt : FILE_EXTENSIONS_VIDEOS) {
					if (filename.endsWith("." + movieExt)) {
						_isVideo = true;
						break;
					}
				}
				
				if (filename.endsWith(".json")) {
					
					// Session folders are remembered apart from open folders, and pickFileOpen
					// falls back to them.
					_workingFolderSession = file.getParentFile();
					
					try {
						
						_isVideo = true;
						
						Session session = Session.load(file);
						
						// The session's first recorded path becomes the video to open. If it is
						// missing, the user is asked to find it. A cancel ends the load, and it
						// also brings up the UI when nothing was open before.
						session.file = file;
						
						// create file for this reference
						file1 = new File(session.files[0]);
						
						// if file can't be found ask user to locate it
						if (!file1.exists()) {
							
							usageDetail += "file 1 missing ";
							
							showFileNotFoundDialogue(file1.getName());
							
							// pick a video to open
							File pickFile = pickFileOpenVideo(file1);
							
							if (pickFile != null && pickFile.exists()) {
								file1 = pickFile;
								// get this here for moving session data and informing user they need to save
								session.files[0] = file1.getPath();	
								// The relocated path is written back into the session, which is
								// then marked unsaved so that checkDirty offers to save it.
								session.folder = file1.getParent();
								dirty = true;
							} else {
								if (_file1 == null) _showUI = true;
								canvas.repaint();
								return;
							}
						}
						
						usageDetail += file1.getPath() + " " + file1.getTotalSpace() + " ";
						
						// A second recorded video is resolved in the same way. Cancelling its
						// relocation also ends the load, here without a repaint.
						if (session.files.length > 1) {
							
							// create file for this reference
							file2 = new File(session.files[1]);
							
							// if file can't be found ask user to locate it
							if (!file2.exists()) {
								
								usageDetail += "file 2 missing ";
								
								showFileNotFoundDialogue(file2.getName());
								
								// pick a video to open
								File pickFile = pickFileOpenVideo(file2);
								
								if (pickFile != null && pickFile.exists()) {
									file2 = pickFile;
									// get this here for moving session data and informing user they need to save
									session.files[1] = file2.getPath();	
									dirty = true;
								} else return;
							}
							
							usageDetail += file2.getPath() + " " + file2.getTotalSpace() + " ";
							
						}
						
						// ensure selected laps are now empty 
						if (_selectedKarts != null) _selectedKarts.clear();
						// Old selections refer to the old session's karts, so they are emptied,
						// and the laps dialogue is disposed so that showLaps rebuilds it for the
						// new session.
						if (_selectedLaps != null) _selectedLaps.clear();
						
						if (_lapsDialogue != null) {
							_lapsDialogue.dispose();
							_lapsDialogue = null;
						}
						
						// reset the frame count
						session.frameCount = 0;

						// drone session
						if (session.type == Session.TYPE_DRONE) {
							
							// Drone sessions go through the box filtering below. Other session
							// types are used as loaded.
							usageDetail += "drone ";
							
							
							// The settings values replace the file's values only when
							// applySettings is set, which requires a current session because its
							// file and video paths are kept. Otherwise the relocation flag becomes
							// _dirty, but only when the settings dialogue exists.
							if (_settingsDialogue != null) {
								
								if (applySettings) {
								
									session.x1 = _settingsDialogue.getX1();
									session.y1 = _settingsDialogue.getY1();
									session.x2 = _settingsDialogue.getX2();
									session.y2 = _settingsDialogue.getY2();
									
									session.boxTooSmall = _settingsDialogue.getBoxTooSmall();
									
									session.boxCombineSize = _settingsDialogue.getBoxCombineSize();
									session.boxCombineClose = _settingsDialogue.getBoxCombineClose();
									
									session.boxMaxSize = _settingsDialogue.getBoxMaxSize();
									
									session.boxMultiSize = _settingsDialogue.getBoxMultiSize();
									session.boxMultiKartSize = _settingsDialogue.getBoxMultiKartSize();
									
									session.heatMapMinTemp = _settingsDialogue.getHeatMapMinTemp();
									session.heatMapMaxTemp = _settingsDialogue.getHeatMapMaxTemp();
									
									session.heatMapMinArea = _settingsDialogue.getHeatMapMinArea();
									
									session.drawShapes = _settingsDialogue.getDrawShapes();
									
									// keep the files of the current session
									session.file = _session.file;
									session.files = _session.files;
									
								} else {
									
									_dirty = dirty; 
								}
								
							}							
							
							// used to split combined multi boxes into kart boxes
							final float kartRatio = 1.85f;
							
							// used to reduce minimum box size to match reduction in box size due to distortion (not currently enabled)
							final float distortion = 1.0f;
							
							// shadow offsets (not currently enabled)
							final int xo = 0;
							// With the factor fixed at 1.0, d below works out to 1.0 - 0 * p =
							// 1.0, so every size threshold is used unscaled. With both shadow
							// offsets at 0, the shadow adjustment block is skipped.
							final int yo = 0;
							
							// Heat-map cells are 20 by 20 pixels of the video.
							final int heatmapSampleSize = 20;
							
							// A cell counts as hot when it holds more than half of the busiest
							// cell's count, and a hot cell survives only if its cooler neighbours
							// add up to at least half of that count.
							final double heatMapMaxArea = 0.50;
							
							final double heatMapMinSum = 0.50;
							
							
							// Reused buffer for the projected corner in the third pass.
							double[] t = new double[2];
							
							// get video width and height
							int w = session.width;
							int h = session.height;
							
							// centre of image
							int cx = w / 2;
							int cy = h / 2;
							
							// Distance from the centre to a corner, used to turn a box's distance
							// from the centre into a 0-to-1 fraction: at 1280 x 720, cd =
							// sqrt(640*640 + 360*360), about 734.3.
							double cd = Math.sqrt(cx * cx + cy * cy);
							
							boolean drawShapes = session.drawShapes;
							
							// create empty heatmap for on / off track test and make enough rows in kart array for every frame
							int heatmapMax = 0;
							// Integer division drops partial cells: 1280 x 720 gives 64 x 36
							// cells. Box centres past the last full cell are clamped into it.
							int mw = w / heatmapSampleSize;
							int mh = h / heatmapSampleSize;
							
							int[][] heatmap = new int[mh][mw];
							
							// Rebuilt for every frame of the session. Frame numbers may skip, and
							// skipped indexes stay null.
							_frameBoxes = new ArrayList<List<Session.Box>>();
							
							// remove anything that's too small or too big, combine close ones as they are likely to be one kart, 
							// break up large ones, then use the heat map to remove any that are off the track.
							
							for (Session.Frame frame : session.frames) {
								
								// if this is a new frame / row is missing
								while (frame.number + 1 > _frameBoxes.size()) _frameBoxes.add(null);

								// The boxes are filtered as a copy, so the session's own boxes
								// stay unchanged. The filtered list is stored before the passes
								// run and is edited in place by them.
								List<Session.Box> boxes = frame.copyBoxes();
														
								_frameBoxes.set(frame.number, boxes);
								
								// Debug shapes are collected only when drawShapes is set.
								// Otherwise frame.shapes becomes null and drawInfo skips it.
								List<Session.Shape> shapes = null;
								if (drawShapes) shapes = new ArrayList<Session.Shape>();
								frame.shapes = shapes;
								
								// first pass, remove anything too small or too big
								
								for (int i = 0; i < boxes.size(); i++) {
									
									// First pass: a box is removed if either side is at or below
									// boxTooSmall, drawn blue, or at or above boxMultiSize, drawn
									// red. Kept boxes are drawn yellow. With limits 5 and 80, a
									// 4x20 box goes blue, 90x30 goes red, and 20x10 is kept.
									Session.Box rect = boxes.get(i);
									
									int x = rect.x;
									int y = rect.y;
									int bw = rect.w;
									int bh = rect.h;
									
									int bx = x + (bw / 2);
									int by = y + (bh / 2);
									
									double dist = Maths.distance(bx, by, cx, cy);
									
									double p = dist / cd;
									
									double d = 1.0 - (1f - distortion) * p;
									
									if (xo != 0 || yo != 0) {
								
										if (xo != 0) {
											// update bounds according to shadow size
											bw -= Math.abs(xo) * d;
										}
											
										if (xo < 0) {
											// x is too far left move right
											x += bw;
										}
										
										if (yo != 0) {
											// update bounds
											bh -= Math.abs(yo) * d;
										}
										
										if (yo < 0) {
											// y is too far up move down
											y += bh;
										}
										
										rect = new Session.Box(x, y, bw, bh, rect.topLeft, rect.confidence);
										
									}
									
									if (bw <= session.boxTooSmall * d || bh <= session.boxTooSmall * d || bw >= session.boxMultiSize * d || bh >= session.boxMultiSize * d) {
										
										// remove from copy boxes
										boxes.remove(i);
										// Stepping back after a removal keeps the next box, which
										// has shifted into index i, from being skipped.
										i--;
										
										if (drawShapes) {
											if (bw <= session.boxTooSmall * d || bh <= session.boxTooSmall * d) {
												Session.addShape(shapes, Color.blue, rect);
											} else {
												Session.addShape(shapes, Color.red, rect);
											}
										}
										
									} else {
										
										// store the distortion level of this box
										rect.distortion = d;
																		
										if (drawShapes) Session.addShape(shapes, Color.yellow, rect);
										
									}
								}	
								
								// sort largest first
								boxes.sort(new BoxAreaComparator(this));
								
								// second pass, combine small ones with nearby ones as they are likely to be the one kart 
								
								for (int i = 0; i < boxes.size(); i++) {
									
									// Second pass: a box with both sides at or below
									// boxCombineSize may be merged into a box earlier in the
									// sorted list, one that comes before it in the sort.
									Session.Box rect = boxes.get(i);
									
									double d = rect.distortion;
									
									int w2 = rect.w;
									int h2 = rect.h;
									
									if (w2 <= session.boxCombineSize * d && h2 <= session.boxCombineSize * d) {

										Map<Integer, Session.Box> closeBoxes = new HashMap<Integer, Session.Box>();
										
										int x = rect.x;
										int y = rect.y;												
																							
										// first see if this rectangle is close to any earlier one
										for (int j = i - 1; j >= 0; j--) {
											
											Session.Box bigRect = boxes.get(j);
											
											int bw = bigRect.w;
											int bh = bigRect.h;
											int bx = bigRect.x;
											int by = bigRect.y;
											
											// Each of the four values is the gap along one side
											// and is negative where the boxes overlap, so their
											// maximum is the larger gap. For example, a small box
											// at x 100, w 10 and a big one at x 115, w 30 give dx1
											// = 5 and dx2 = -45. If the y ranges overlap, 5 must
											// be at most boxCombineClose.
											int dx1 = bx - (x + w2);
											int dx2 = x - (bx + bw);
											
											int dy1 = by - (y + h2);
											int dy2 = y - (by + bh);
											
											if (Math.max(dx1, Math.max(dx2, Math.max(dy1, dy2))) <= session.boxCombineClose * d) {
												
												if (drawShapes) {
													Session.addShape(shapes, Color.orange, rect);
													Session.addShape(shapes, Color.yellow, bigRect);
												}
												
												// make a rectangle combining these two rectangles
												int xl = Math.min(x, bx);
												int yt = Math.min(y, by);
												int xr = Math.max(x + w2, bx + bw);
												int yb = Math.max(y + h2, by + bh);
												
												int rw = xr - xl;
												int rh = yb - yt;
												
												// The merged box is the bounding box of both. Its
												// topLeft flag is false only when the small box is
												// offset from the big one by at least w2 (the same
												// width is used for both axes) and twice its area
												// exceeds the big box's area.
												Session.Box combinedRect = new Session.Box(xl, yt, rw, rh);
												
												// set the diagonal orientation of the combined box
												combinedRect.topLeft = (x - bx >= w2 || y - by >= w2) && w2 * h2 * 2 > bw * bh ? false : true;
												
												closeBoxes.put(j, combinedRect);
												
											}
										}
										
										// if we found at least one box we want to combine with
										if (closeBoxes.size() > 0) {											
											
											// find the closest combined box
											int cbi = -1;
											// The nearest candidate wins, and the starting value
											// of 100 means only a candidate nearer than 100 can be
											// chosen.
											double cbd = 100;
											
											for (int j : closeBoxes.keySet()) {
												
												double dis = Maths.distance(closeBoxes.get(j), rect);
												
												if (dis < cbd) {
													cbi = j;
													cbd = dis;
												}
											}
											
											Session.Box newRect = closeBoxes.get(cbi);
											
											if (drawShapes) {
												Session.addShape(shapes, Color.yellow, newRect);
											}
											
											// The merged box replaces the partner at its own
											// index. Because the partner index is below i,
											// removing i afterwards and stepping back keeps the
											// scan aligned.
											boxes.remove(cbi);
											boxes.add(cbi, newRect);
											
											// remove ourselves from the arrays
											boxes.remove(i);i--;
											
										}
									}
								}
								
								// third pass, split up boxes that could contain more than one kart
								
								List<Session.Box> splitBoxes = new ArrayList<Session.Box>();
								
								// Third pass: boxes within the kart size range get full
								// confidence, boxes up to the multi size are split into estimated
								// kart boxes, and larger ones are dropped and drawn black. Only
								// the split boxes and the magenta shapes use the projected x and
								// y. A box kept whole keeps its own coordinates.
								for (int i = 0; i < boxes.size(); i++) {
									
									Session.Box rect =  boxes.get(i);
									
									double d = rect.distortion;
									
									int w2 = rect.w;
									int h2 = rect.h;
									
									int x = rect.x;
									int y = rect.y;
									
									// project these points onto the top down view 
									if (frame.transform != null) {
										
										// When the frame has a transform, the box's corner is
										// projected through it into the top-down view before the
										// splits are placed.
										AffineTransform currentTransform = new AffineTransform(frame.transform);
										
										currentTransform.transform(new double[] { x, y }, 0, t, 0, 1);
										
										x = (int) t[0];
										y = (int) t[1];									
										
									}
									
									if (w2 > session.boxTooSmall * d && h2 > session.boxTooSmall * d && w2 <= session.boxMaxSize * d && h2 <= session.boxMaxSize * d) {
								
										rect.confidence = Session.CONFIDENCE_FULL;
																				
									} else	if (w2 < session.boxMultiSize * d && h2 < session.boxMultiSize * d) {
										
										if (drawShapes) {
											if (rect.topLeft) {
												Session.addShape(shapes, Color.magenta, new Session.P[] {new Session.P(x, y), new Session.P(x + w2, y + h2)} );
											} else {
												Session.addShape(shapes, Color.magenta, new Session.P[] {new Session.P(x, y + h2), new Session.P(x + w2, y)} );
											}
										}
										
										boxes.remove(i);i--;
										
										// The kart count comes from the longer side divided by
										// boxMultiKartSize. For example, 60x20 with a size of 25
										// gives 2 karts, each 30x10. Since 30 > 10 * 1.85, it
										// splits side by side into two 30x20 boxes, at x and x+30.
										int wr = (int)(w2 / (session.boxMultiKartSize * 1f));
										
										if (h2 > w2) {
											wr = (int) (h2 / (session.boxMultiKartSize * 1f));									
										}
										
										// calc the new size
										w2 /= wr;
										h2 /= wr;
										
										// work out orientation of the split we wish to create
										if (w2 > h2 * kartRatio) {
											
											// A wide box splits into side-by-side slices of the
											// full height (h2 * wr). A tall box splits into
											// stacked slices of the full width. A near-square box
											// gets boxes along its diagonal.
											for (int k = 0; k < wr; k++) {
												Session.Box box = new Session.Box(x + (w2 * k), y, w2, h2 * wr);
												box.confidence = Session.CONFIDENCE_MULTI;
												splitBoxes.add(box);
												if (drawShapes) Session.addShape(shapes, Color.magenta, box);
											}
										
										} else if (h2 > w2 * kartRatio) {
											
											for (int k = 0; k < wr; k++) {
												Session.Box box = new Session.Box(x, y + (h2 * k), w2 * wr, h2);
												box.confidence = Session.CONFIDENCE_MULTI;
												splitBoxes.add(box);
												if (drawShapes) Session.addShape(shapes, Color.magenta, box);
											}
										
										} else {
																				
											
											// With topLeft set, the diagonal boxes step down and
											// right. Otherwise they start at the bottom-left and
											// step up and right.
											if (rect.topLeft) {
												
												for (int k = 0; k < wr; k++) {
													Session.Box box = new Session.Box(x + w2 * k, y + (h2 * k), w2, h2);
													box.confidence = Session.CONFIDENCE_MULTI;
													splitBoxes.add(box);
													if (drawShapes) Session.addShape(shapes, Color.magenta, box);
												}
												
											} else {
												
												for (int k = 0; k < wr; k++) {
													// For example, with rect.h 40, wr 2 and h2 20, k = 0
													// places a box at y+20 and k = 1 at y.
													Session.Box box = new Session.Box(x + w2 * k, y + (rect.h - h2) - (h2 * k), w2, h2);
													box.confidence = Session.CONFIDENCE_MULTI;
													splitBoxes.add(box);
													if (drawShapes) Session.addShape(shapes, Color.magenta, box);
												}
												
											}
											
										}
										
									} else {
										
										// These are boxes at or above boxMultiSize on a side; they
										// are removed here.
										boxes.remove(i);i--;
										
										if (drawShapes) Session.addShape(shapes, Color.black, rect);
										
									}

									
								}
								
								// add our split boxes back in
								boxes.addAll(splitBoxes);
								
								// The split boxes are appended only after the pass, so they are
								// not split again. Each remaining box then adds one to the cell
								// under its centre, and heatmapMax tracks the busiest cell over
								// all frames.
								for (int i = 0; i < boxes.size(); i++) {
									
									Session.Box rect = boxes.get(i);
									
		    						int mbx = (rect.getX() + (rect.getWidth() / 2)) / heatmapSampleSize;
		    						int mby = (rect.getY() + (rect.getHeight() / 2)) / heatmapSampleSize;
		    						
		    						if (mbx > mw - 1) mbx = mw - 1;
		    						if (mbx < 0) mbx = 0;
		    						if (mby > mh - 1) mby = mh - 1;
		    						if (mby < 0) mby = 0;
		    						
		    						heatmap[mby][mbx]++;
		    						
		    						if (heatmap[mby][mbx] > heatmapMax) {
		    							heatmapMax = heatmap[mby][mbx];
		    						}
									
								}
							}
							
							// now remove any hot cells without enough support from their neighbours
							
							int newHeatMapMax = 0;
							
							// Interior cells only: border rows and columns are never pruned.
							// Pruning works in place, so cells later in the scan see neighbours
							// already zeroed.
							for (int y = 1; y < mh - 1; y++) {
								for (int x = 1; x < mw - 1; x++) {
									
									if (heatmap[y][x] > heatMapMaxArea * heatmapMax) {
							
						                // The sum starts at minus the cell's own count so that,
						                // when the cell itself passes the cool test below, the two
						                // cancel and only neighbours count.
						                int sum = -heatmap[y][x];
						                
						                for (int yo2 = -1; yo2 <= 1; yo2++) {
						                    for (int xo2 = -1; xo2 <= 1; xo2++) {
												// Only neighbours cooler than heatMapMaxTemp percent
												// of the maximum count. For example, with a maximum
												// of 100 and a temperature of 90, a hot cell of 80
												// is zeroed if its cooler neighbours total less than
												// 50.
												if (heatmap[y + yo2][x + xo2] < (session.heatMapMaxTemp / 100f) * heatmapMax) {
													sum += heatmap[y + yo2][x + xo2];
												}
						                    }
						                }
						                
						                if (sum < heatMapMinSum * heatmapMax) {
						                	heatmap[y][x] = 0;
						                }
						                
									}
									
									// The new maximum covers only interior cells, because border
									// cells are not scanned.
									if (heatmap[y][x] > newHeatMapMax) newHeatMapMax = heatmap[y][x];
								}
							}
			                
							// convert to opencv image
							Mat heatmapMat = new Mat(mh, mw, opencv_core.CV_8UC1);
							// Counts are scaled to 0 to 255 against the new maximum: with a new
							// maximum of 40, a count of 10 becomes 63.
							UByteRawIndexer heatmapIndex = (UByteRawIndexer)heatmapMat.createIndexer();
							for (int y = 0; y < mh; y++) {
								for (int x = 0; x < mw; x++) {
									if (heatmap[y][x] <= newHeatMapMax) {
										heatmapIndex.put(y, x, (int)(((heatmap[y][x] * 1f) / (newHeatMapMax * 1f)) * 255f));
									} else {
										// border cells are not pruned and may pass the maximum
										heatmapIndex.put(y, x, 255);
									}
								}
							}
							// Each filtering stage is written as a PNG beside the session's video
							// folder, named after the lower-cased session file with a stage
							// suffix.
							opencv_imgcodecs.imwrite(session.folder + "/" + filename.replace(".json", "_heat.png"), heatmapMat);
							
							// Binary threshold at heatMapMinTemp percent of 255. A setting of 20
							// keeps cells above 51 as 255 and sets the rest to 0.
							opencv_imgproc.threshold(heatmapMat, heatmapMat, (session.heatMapMinTemp / 100f) * 255, 255, opencv_imgproc.THRESH_BINARY);
							opencv_imgcodecs.imwrite(session.folder + "/" + filename.replace(".json", "_thresh.png"), heatmapMat);
							
				            // grow the thresholded mask to fill any small gaps
				            Mat maskMat = new Mat();
							// Structuring element shape 0 is a rectangle, so the mask grows by up
							// to two cells in each direction.
							opencv_imgproc.dilate(heatmapMat, maskMat, opencv_imgproc.getStructuringElement(0, new Size(5, 5)));
							
							opencv_imgcodecs.imwrite(session.folder + "/" + filename.replace(".json", "_dilate.png"), maskMat);
				            
							// find the contours of the mask
							MatVector contours = new MatVector();
							// RETR_LIST returns every contour without a hierarchy, and
							// CHAIN_APPROX_SIMPLE keeps only the end points of straight runs.
							opencv_imgproc.findContours(maskMat, contours, opencv_imgproc.RETR_LIST, opencv_imgproc.CHAIN_APPROX_SIMPLE);
							
							Log.d("Found " + contours.size() + " countours");
							
							// This drawing only feeds the debug image. The filtering uses maskMat.
							Mat contourMap = Mat.zeros(mh, mw, opencv_core.CV_32SC1).asMat();
							
							opencv_imgproc.polylines(contourMap, contours, false, Scalar.WHITE);
							
							opencv_imgcodecs.imwrite(session.folder + "/" + filename.replace(".json", "_contours.png"), contourMap);
							
							
							// The minimum area is a percentage of the grid's cell count: a 64 x 36
							// grid at 2 percent gives 46.08 cells.
							double calcMinArea = (mw * mh) * (session.heatMapMinArea / 100f);
							
							Log.d("Min contour area " + session.heatMapMinArea);
				            
							MatVector removeContours = new MatVector();
							
							for (int i = 0; i < contours.size(); i++) {
								
								Mat contour = contours.get(i);
								
								double area = opencv_imgproc.contourArea(contour);
								
				                Log.d("Contour " + i + " has area " + area);
				                
				                if (area < calcMinArea) {
				                	Log.d("(removing)");
				                	removeContours.push_back(contour);
				                }
				                
							}
							
							// black out any contours with area smaller than minimum contour area
							opencv_imgproc.fillPoly(maskMat, removeContours, Scalar.BLACK);
							
							// Contours below the minimum area are filled black in the mask before
							// it is saved and copied back.
							opencv_imgcodecs.imwrite(session.folder + "/" + filename.replace(".json", "_mask.png"), maskMat);
							
							// copy the mask back into the heatmap as 0 / 1
							UByteRawIndexer maskIndex = (UByteRawIndexer)maskMat.createIndexer();
							
							// The heat-map array is reused to hold the final mask, 1 for track and
							// 0 elsewhere.
							for (int y = 0; y < mh; y++) {
								for (int x = 0; x < mw; x++) {
									int v = maskIndex.get(y, x, 0);
									if (v > 0) v = 1;
									heatmap[y][x] = v;
								}
							}
							
							
							// remove any boxes whose centre lies outside the mask
							for (Session.Frame frame : session.frames) {
								
								// Final filter: a box survives only if its centre cell is 1.
								// Centres outside the grid are removed here, whereas the counting
								// pass clamped them to the edge.
								List<Session.Box> boxes = _frameBoxes.get(frame.number);
								
								for (int i = 0; i < boxes.size(); i++) {
									
									Session.Box rect = boxes.get(i);
									
									int x = ((rect.getX() + (rect.getWidth() / 2)) / heatmapSampleSize);
									int y = ((rect.getY() + (rect.getHeight() / 2)) / heatmapSampleSize);
									
									if (x < 0 || y < 0 || x >= mw || y >= mh || heatmap[y][x] != 1) {
										boxes.remove(i);i--;
									}
								}
							}
							
							// Karts the file already had are kept only when not finding to frame.
							// In that case, tracking runs over all frames at once, using the frame
							// count and the filtered boxes, and only if the session has no karts.
							if (_findToFrame) {
								
								// wipe the karts because we don't know them yet.
								session.karts = null;
																
							} else if (session.karts == null || session.karts.size() == 0) {
								
								// if we're not finding to frames
								session.reset();
								
								session.move(session.frames.size(), _frameBoxes);
							}
							
						}
						
						// The new session replaces the old one only after all processing has
						// succeeded. On any error, the old session stays and the user sees the
						// error dialogue.
						_session = session;
						
					} catch (java.lang.Exception e) {
						Log.e("Error loading : " + e.getMessage(), e);
						sendUsage("loading error", file1.getPath(), e);
						showErrorDialogue("Error opening file " + file1, e);
						return;
					}
				} else {
					
					_workingFolderOpen = file.getParentFile();
					
					_session = null;
					
					_p1 = null;
					_p2 = null;
					
				}
				
				if (_isVideo) {
					
					// Reset to false on each video load.
					_deleteNoAsk = false;
					
					// remember the current frame when reloading
					if (_grabber1 != null && reload) _reloadFrameNumber = _grabber1.getFrameNumber();
					
					// if there is already a grabber stop it
					if (_grabber1 != null) {
						// The old grabbers are released before new ones start. A release failure
						// is logged and reported, and the load continues.
						try {
							
							Log.d("Stopping grabber 1...");
							
							_grabber1.release();
							_grabber1 = null;
							_frame1 = null;
						} catch (FFmpegFrameGrabber.Exception e) {
							Log.e("Error releasing grabber 1 : " + e.getMessage(), e);
							sendUsage("grabber release error", "grabber 1", e);
						}
					}
					if (_grabber2 != null) {
						try {
							
							Log.d("Stopping grabber 2...");
							
							_grabber2.release();
							_grabber2 = null;
							_frame2 = null;
						} catch (FFmpegFrameGrabber.Exception e) {
							Log.e("Error releasing grabber 2 : " + e.getMessage(), e);
							sendUsage("grabber release error", "grabber 2", e);
						}
					}		
					
					// create the new grabbers
					
					Log.d("Creating grabbers...");
					
					// For a session, file1 is its first recorded video, possibly relocated above.
					_grabber1 = new FFmpegFrameGrabber(file1);
		
					// start the grabber and load the next frame
					try {
						
						Log.d("Starting grabber 1...");
						
						_grabber1.start();
						_totalFrames1 = _grabber1.getLengthInFrames();
						
						usageDetail += logGrabberInfo(_grabber1, "Grabber 1") + " " + _totalFrames1 + " ";
						
						int w1 = _grabber1.getImageWidth();
						int h1 = _grabber1.getImageHeight();
						
						// A freshly started grabber is at frame 0, so the first marker's values
						// act as start frames: a marker of [250, 300] moves video 1 by 250 and
						// video 2 by 300.
						if (_session != null && _session.markers != null && _session.markers.size() > 0) {
							int[] sessionMarker = _session.markers.get(0);
							if (sessionMarker.length > 0 && sessionMarker[0] > 0) {
								moveFrames(sessionMarker[0], 1);
							}
						}
						
						// if there is a second file make a grabber for it as well
						if (file2 == null) {
							
							setImageSize(w1, h1);
							
						} else {
							
							_grabber2 = new FFmpegFrameGrabber(file2);
							Log.d("Starting grabber 2...");
							_grabber2.start();
							_totalFrames2 = _grabber2.getLengthInFrames();
							
							usageDetail += logGrabberInfo(_grabber2, "Grabber 2") + " " + _totalFrames2 + " ";
							
							int w2 = _grabber2.getImageWidth();
							int h2 = _grabber2.getImageHeight();
							
							setImageSize(w1, h1, w2, h2);
							
							if (_session != null && _session.markers != null && _session.markers.size() > 0) {
								int[] sessionMarker = _session.markers.get(0);
								if (sessionMarker.length > 1 && sessionMarker[1] > 0) {
									moveFrames(sessionMarker[1], 2);
								}
							}
						}
						
						// The frame position saved for a reload is restored only when it lies
						// within the new video's length.
						if (_reloadFrameNumber > 0 && _reloadFrameNumber < _totalFrames1) {						
							
							_grabber1.setVideoFrameNumber(_reloadFrameNumber);
							
						}
						
						// ensure this is reset now so following opens of the same file don't try to reload the frame
						_reloadFrameNumber = 0;
						
						// A plain video gets a new session built from its size, the markers passed
						// in and its path, so that session-based features have one to work with.
						if (_session == null) {
						
							_session = new Session(w1, h1, markers, file.getPath());								
						}
						
						// Runs after both grabbers are set, since the marker scale depends on
						// their lengths.
						resizeMarkers();
						
					} catch (FFmpegFrameGrabber.Exception e) {
						Log.e("Error starting grabber : " + e.getMessage(), e);
						sendUsage("grabber starting error", "grabber 1", e);
					}
				} else {
					// A still image needs no grabbers, so any left from a previous video are
					// closed and dropped.
					if (_grabber1 != null) {
						try {
							_grabber1.close();
						} catch (FrameGrabber.Exception e) {
							Log.e("Error closing grabber 1 : " + e.getMessage(), e);
							sendUsage("grabber closing error", "grabber 1", e);
						}
						_grabber1 = null;
						_frame1 = null;
					}
					if (_grabber2 != null) {
						try {
							_grabber2.close();
						} catch (FrameGrabber.Exception e) {
							Log.e("Error closing grabber 2 : " + e.getMessage(), e);
							sendUsage("grabber closing error", "grabber 2", e);
						}
						_grabber2 = null;
						_frame2 = null;
					}		
				}
				
				// The current files change only here, after loading has succeeded, so the early
				// returns above leave the window showing its previous content.
				_file1 = file1;
				_file2 = file2;
				
				_showUI = true;

				// With -1 and the frames just cleared, updateImage grabs the first frame of video
				// 1, or of both videos when each moved by the same amount. It then fits the zoom,
				// sets the title and hides the UI after three seconds.
				updateImage(-1);
				
				zoomToFit();
				
				updateTitle();
				
				// set off the timer to turn off the UI after 3 seconds
				_timer.schedule(new HideUiTask(this), 3 * 1000);
				
			}
			
			// Sent on every call, including for a missing file, with whatever detail was gathered.
			sendUsage("loaded", usageDetail);
		}
		
		public void loadFile(File file, List<int[]> markers) {
			loadFile(file, false, false, markers);
		}
		
		public void loadFile(File file) {
			loadFile(file, false, false, null);
		}
				
		/**
		 * Reloads the current session file with reload set, keeping the frame position, and with
		 * the dialogue's settings applied. It requires a current session. It then refreshes the
		 * dialogue and shows the laps.
		 */
		public void applySettings() {
			loadFile(_session.file, true, true, null);
			if (_settingsDialogue != null) _settingsDialogue.update();
			showLaps();
		}
		
		/**
		 * The starting location is the given file, else the last open folder, else the session
		 * folder. A directory becomes the current folder, and a file is preselected. An approved
		 * pick updates the open folder. A cancel returns null.
		 */
		public File pickFileOpen(String fileTypeDescription, String[] fileExtensions, File selectedFile) {
			
			File file = null;
			
			if (selectedFile == null) {
				if (_workingFolderOpen != null) {
					selectedFile = _workingFolderOpen;
				} 
			}

			if (selectedFile == null) {
				if (_workingFolderSession != null) {
					selectedFile = _workingFolderSession;
				} 
			}
				
			JFileChooser fileChooser = new JFileChooser();
	
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fileChooser.setFileFilter(new FileNameExtensionFilter(fileTypeDescription, fileExtensions));
			if (selectedFile != null) {
				if (selectedFile.isDirectory()) {
					fileChooser.setCurrentDirectory(selectedFile);
				} else {
					fileChooser.setSelectedFile(selectedFile);
				}
			}
			
			int result = fileChooser.showOpenDialog(null);
			
			if (result == JFileChooser.APPROVE_OPTION) {
				
				// get the selected file
			    file = fileChooser.getSelectedFile();
			    
			    _workingFolderOpen = file.getParentFile();
			    
			}
			
			return file;
			
		}
		
		public File pickFileOpenAll(File selectedFile) {			
			return pickFileOpen("Video, image, and session files", FILE_EXTENSIONS_ALL, selectedFile);			
		}
		
		public File pickFileOpenVideo(File selectedFile) {			
			return pickFileOpen("Video files", FILE_EXTENSIONS_VIDEOS, selectedFile);			
		}
		
		public File pickFileAdd(File selectedFile) {			
			return pickFileOpen("Video and session files", FILE_EXTENSIONS_ADD, selectedFile);			
		}
		
		/**
		 * Loads the file next to the current one, in name order, among the folder's known types.
		 * It wraps around at the ends: with a, b and c open at c, forwards loads a. A current file
		 * missing from the list loads the first file, or the last when going backwards.
		 */
		public File loadNext(boolean forwards) {
			
			File file = null;
			
			// get a list of all the files in this folder
			File parent1 = _file1.getParentFile();
			
            List<File> files = new ArrayList<>();
            
            // Only files of the known extensions are listed. Collections.sort orders them by path,
            // which within one folder means by name.
            for (File filteredFile : parent1.listFiles(new FileExtensionFilter(this))) {
                files.add(filteredFile);
            }
                
            // sort them alphabetically
            Collections.sort(files);
            
            // loop through looking for a selected match
            for (int i = 0; i < files.size(); i++) {

            	if (_file1.getName().equals(files.get(i).getName())) {
            		if (forwards) {
            			// get the next one infront of us
            			if (files.size() > i + 1) file = files.get(i + 1);
            		} else if (i > 0) {
        				file = files.get(i - 1);
        			}
            		
            		break;
            	}
            }
            
            if (file == null) {
            	
                // ok if we got here we couldn't find the next one so wrap around
                if (forwards) file = files.get(0); 
                else file = files.get(files.size() - 1);
            	
            }
            
            loadFile(file);
            
            return file;
		}
			
		/**
		 * Stores one pending move and redraws at once. A videoNumber other than 1 or 2 stores
		 * nothing but still redraws. A running player has its timing reset, so the playback rate
		 * holds after the jump.
		 */
		public void moveFrames(int moveFrames, int videoNumber) {
			
			if (_isVideo) {
				
				// store the movement quantity
				
				if (videoNumber == 1) _moveFrames1 = moveFrames;
				if (videoNumber == 2) _moveFrames2 = moveFrames;
					
				updateImage(videoNumber);
				
				// if we're in a player thread update the time so we keep moving at the same rate
				if (_playerThread != null) _playerThread.setStarts();
								
			}
			
		}
		
		/**
		 * Both pending moves are stored. Only positive amounts choose which video the redraw
		 * grabs: both positive gives 0, one positive gives 1 or 2. If neither is positive, nothing
		 * is redrawn, and the values wait for the next updateImage.
		 */
		public void moveFrames(int frames1, int frames2, boolean update) {
			
			if (_isVideo) {

				_moveFrames1 = frames1;
				_moveFrames2 = frames2;
				
				if (update) {
					
					if (frames1 > 0 && frames2 > 0) {
						
						updateImage(0);
						
					} else if (frames1 > 0) {
						updateImage(1);
					} else	if (frames2 > 0) {
						updateImage(2);
					}
				}
					
				// if we're in a player thread update the time so we keep moving at the same rate
				if (_playerThread != null) _playerThread.setStarts();
								
			}
		}
	
		/**
		 * After an approved pick, the first extension is appended when the path does not already
		 * end with it (case ignored): "lap3" becomes "lap3.json", while "LAP3.JSON" is kept. A
		 * cancel returns null.
		 */
		public File pickFileSave(String fileTypeDescription, String[] fileExtensions, File selectedFile) {
			
			File file = null;
			
			JFileChooser fileChooser = new JFileChooser();
	
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fileChooser.setFileFilter(new FileNameExtensionFilter(fileTypeDescription, fileExtensions));
			
			if (selectedFile != null) {
				if (selectedFile.isDirectory()) {
					fileChooser.setCurrentDirectory(selectedFile);
				} else {
					fileChooser.setSelectedFile(selectedFile);
				}
			}
			
			int result = fileChooser.showSaveDialog(null);
			
			if (result == JFileChooser.APPROVE_OPTION) {

				// get the selected file
			    file = fileChooser.getSelectedFile();
			    
			    // if the file doesn't end with the first extension in the list
			    String extention = fileExtensions[0];
			    String path = file.getPath();
			    if (!path.toLowerCase().endsWith(extention)) {
			    	// add it
			    	path += "." + extention;
			    	file = new File(path);
			    }
			    
			}
			
			return file;
			
		}
		
		public File pickFileSaveImage(File selectedFile) {			
			return pickFileSave("Image files", FILE_EXTENSIONS_IMAGE, selectedFile);			
		}
		
		public File pickFileSaveVideo(File selectedFile) {			
			return pickFileSave("Video files", FILE_EXTENSIONS_VIDEO, selectedFile);			
		}
		
		public File pickFileSaveSession(File selectedFile) {			
			return pickFileSave("Session files", FILE_EXTENSIONS_SESSION, selectedFile);			
		}
		
		public void showFileNotFoundDialogue(String missingFileName) {
			JOptionPane.showMessageDialog(_this, "File " + missingFileName + " can not be found, please locate it.", "File not found", JOptionPane.INFORMATION_MESSAGE);
		}
		
		/**
		 * Every error shown this way is also sent as an "error" usage record, together with its
		 * exception.
		 */
		public void showErrorDialogue(String message, Throwable exception) {
			sendUsage("error", message, exception);
			JOptionPane.showMessageDialog(_this, message + "\n\n" + exception.getMessage() + "\n\n", "Error", JOptionPane.ERROR_MESSAGE);
		}
		
		public int showFileExistsConfirmDialogue(String fileName) {
			return JOptionPane.showConfirmDialog(_this, "File " + fileName + " exists.\n\nAre you sure you want to replace it?\n\nThis cannot be undone.\n\n", "Replace file", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		}
		
		/**
		 * Returns the saved file, or null when there is no session or the user cancels or declines
		 * to overwrite. The watcher is paused so the write is not seen as an outside change. A
		 * proposed file name is derived when the session has none. Afterwards a new watcher is
		 * made on the same file.
		 */
		public File saveSession() {
			
			File file = null;
			
			if (_session != null) {
				try {
					
					// interrupt the filewatcher thread or we receive a file change due to what we are about to do
					if (_fileWatcherThread != null) _fileWatcherThread.interrupt();
					
					File folder = _workingFolderSession;
					// With no session folder known yet, the JVM's working directory is the
					// default.
					if (folder == null) folder = new File(System.getProperty("user.dir"));
					
					if (_session.file == null) _session.file = _session.getSaveFile(folder);
						
					file = pickFileSaveSession(_session.file);
					
					if (file != null) {
						
						if (!file.exists() || showFileExistsConfirmDialogue(file.getName()) == JOptionPane.YES_OPTION) {
							
							_session.save(file);							
							_dirty = false;
							
						} else {
							file = null;
						}
					}				
				} catch(IOException ex) {
					
					Log.e("Error saving session", ex);
					
					sendUsage("save session error", file.getPath(), ex);
					
					showErrorDialogue("Error saving session.", ex);
				}
				
				// the save is done, so watch the open file again
				if (_fileWatcherThread != null) {
					try {
						_fileWatcherThread = new FileWatcherThread(_fileWatcherThread.getFile(), this);
					} catch (IOException e) {
						Log.e("Error making WatcherThread : " + e.getLocalizedMessage(), e);
					}
				}
			}
			
			return file;
			
		}
		
		/**
		 * The proposed name is the file's base name plus the 1-based frame padded to five digits,
		 * with the second video's name and frame when present, and .jpg. For example, clip.mp4 at
		 * grabber frame 41 gives clip_00042.jpg. A name without a dot is proposed unchanged.
		 */
		public File saveImage() {
	        
	        // make a default jpeg name for it in the same folder
	        File folder = _workingFolderExport;
	        if (folder == null) folder = _file1.getParentFile();
	        	        
	        String newFileName = _file1.getName();
	        
	        // remove the extension
	        int i = newFileName.lastIndexOf(".");
	        
	        if (i > 0) {
	        	newFileName = newFileName.substring(0,i);
	        	// add the frame number  
				if (_isVideo) {
					  	
					newFileName += "_" + String.format("%05d", _grabber1.getFrameNumber() + 1);
					
			        if (_file2 != null && _grabber2 != null) {
			        	
			        	String file2Name = _file2.getName();
			        	
				        i = file2Name.lastIndexOf(".");
			        	
						newFileName += "_" + file2Name.substring(0,i) + "_" + String.format("%05d", _grabber2.getFrameNumber() + 1);
					}
					
				}
				
	        	newFileName += ".jpg";
	        }
	        
		    File selectedFile = new File(folder + File.separator + newFileName);		    

		    File file = pickFileSaveImage(selectedFile);
		    
			if (file != null) {
				
				if (file.exists() && showFileExistsConfirmDialogue(file.getName()) != JOptionPane.YES_OPTION) {
					return null;
				}
					
				try {
					// we need to zoom or the aspect may not be 1 : 1
					boolean zoomed = true;
					// Images are saved zoomed unless a session is open.
					if (_session != null) zoomed = false;
					_workingFolderExport = file.getParentFile(); 
					save(file, zoomed);
				} catch (IOException ex) {
					Log.e("Error saving image " + ex.getMessage(), ex);
					sendUsage("export image error", file.getPath(), ex);
					showErrorDialogue("Error saving image.", ex);
				}
			}
		    
			// Reported for every chosen file that was not declined, including one whose write
			// failed above.
			if (file != null) sendUsage("exported image", file.getPath() + " " + file.getTotalSpace());
			
			return file;
			
		}
		
		/**
		 * A video opens the export dialogue, but only while no export is in progress (progress 0
		 * or less). A still image is saved directly as a JPEG.
		 */
		public void export() {
			
			if (_file1 != null) {
				
				if (_isVideo) {
					
					if (_exportDialogue == null) _exportDialogue = new ExportDialogue(this);
					
					if (getExportProgress() <= 0) {
						_exportDialogue.setVisible(true);
					}					
				} else {
					
					saveImage();
					
				}
				
			}
		}
		
		public void deleteFile() {
		
			if (_file1 != null) {
				
				// A copy of the path is kept, because loading the next file replaces _file1 before
				// the delete.
				File deleteFile = new File(_file1.getPath());
				
				if (_file1.exists()) {
		            
	                Log.d("Deleteing file " + deleteFile + " ...");
					            
	                // load the next file so we don't get kicked out of this folder
	                loadNext(true);
	                
	                // delete the file
		            deleteFile.delete();
				}
			}
		}
		
		/**
		 * Replaces the selection, possibly with null lists. When there is both a kart and a lap,
		 * video 1 jumps to the first lap's start by a relative move: from frame 500 to a lap
		 * starting at 320 is a move of -180. It then redraws without moving the session.
		 */
		public void selectLaps(List<Session.Kart> karts, List<Session.Lap> laps) {
			
			_selectedKarts = karts;
			_selectedLaps = laps;

			if (karts!= null && laps != null && karts.size() > 0 && laps.size() > 0 && _grabber1 != null) {
				Session.Lap l = laps.get(0);
				moveFrames(l.startFrame - _grabber1.getFrameNumber(), 1);
			}
			
			updateImage(false, -1);
		}
		
		/**
		 * Returns null when the session has no entry for the frame or the frame has no six-value
		 * transform. The six values follow AffineTransform's flat-matrix order.
		 */
		public AffineTransform getInverseTransform(int frameNumber) throws NoninvertibleTransformException {
			
			AffineTransform inverseTransform = null;
			
			if (_session != null && _session.frames != null && _session.frames.size() > frameNumber) {
				
				// return the inverse transform for this frame with which we can untransform all frame xy back into one co-ordinate system
		
				// get this frames transform
				double[] currentTransformArr = _session.frames.get(frameNumber).transform;
				
				// if it's present
				if (currentTransformArr != null && currentTransformArr.length == 6) {
				
					// use this frame transform for translation
					AffineTransform currentTransform = new AffineTransform(currentTransformArr);
					
					// create inverse
					inverseTransform = currentTransform.createInverse();
					
				}
			}
			
			return inverseTransform;
			
		}
		
		/**
		 * Maps a point recorded in frameNumber into the current frame: the point's own frame
		 * transform is applied first, then the current frame's inverse. Without an inverse or a
		 * six-value transform, the original point is returned unchanged. The point type is kept.
		 */
		public Session.P transformP(AffineTransform inverseTransform, int frameNumber, Session.P p) {
			
			Session.P tp = p;
			
			if (inverseTransform != null && _session.frames.size() > frameNumber) {
				
				// transform this point to the current frame's co-ordinates
				
				double[] pointTransformArr = _session.frames.get(frameNumber).transform;
				
				// if it's present
				if (pointTransformArr != null && pointTransformArr.length == 6) {
				
					// use this point transform for translation
					AffineTransform pointTransform = new AffineTransform(pointTransformArr);
					
					// create the combined transform
					AffineTransform transformCurrentToPoint = new AffineTransform();
			
					transformCurrentToPoint.concatenate(inverseTransform);
					transformCurrentToPoint.concatenate(pointTransform);
				
					double[] result = new double [2];
					
					// apply the concatenated transform
					transformCurrentToPoint.transform(new double[] { p.x, p.y }, 0, result, 0, 1);
					
					// update the x y
					tp = new Session.P(result[0], result[1], p.t);
				}
			}
			
			return tp;
			
		}
		
		/**
		 * Called by the file watcher. The modified file becomes _file1. An empty file is ignored.
		 * A still image is simply redrawn.
		 */
		@Override
		public void onFileModified(File imageFile) {
            
            Log.d("File modified! Size is " + imageFile.length());
            
            _file1 = imageFile;
            
            // if the file is not empty
            if (_file1.length() > 0) {
            	
            	// only reload the video if it is not locked by another process
            	if (_isVideo) {
            		
                    // A video is reloaded, keeping its frame position, only if an exclusive lock
                    // can be taken at once. tryLock returns null while another program holds a
                    // lock, so the file stays in use until that writer lets go. Opening in rw mode
                    // needs write access, and any failure is logged and reported.
                    try {
                    	
                    	boolean canLock = false;
                    	
                    	RandomAccessFile raf = new RandomAccessFile(_file1, "rw");
                    	
                    	FileChannel channel = raf.getChannel();
                    	
            		    FileLock lock = channel.tryLock();
            		    
            		    if (lock == null) {
            		    	Log.d("Could NOT get a lock");
            		    } else {
            		    	Log.d("Could get a lock");
            		    	canLock = true;
            		    	lock.release();
            		    }
            		    
            		    raf.close();
            		    
            		    if (canLock) loadFile(_file1, true, false, null);

                    	
                    } catch (java.lang.Exception ex) {
                    	Log.e("Could not get lock on file " + _file1, ex);
                    	sendUsage("file modified error", "lock", ex);
                    }        		
            		
            	} else {
            		
            		updateImage();
            		
            	}
            	
            	repaint();
            }
		}
		
	}
	
	/**
	 * Application entry point
	 * 
	 * @param args
	 */ 
	public static void main(String[] args) {

		Log.d("Starting Rapid Viewer...");
				
		// Setup runs on the Swing thread because it creates Swing windows.
		SwingUtilities.invokeLater(new Runnable() {

		    public void run(){

		    	try {
		    		
		    		// Failures while reading system properties are ignored, leaving the affected
		    		// fields null, and they are then left out of usage records.
		    		_dir = System.getProperty("user.dir");
		    		_user = System.getProperty("user.name");
		    		_os = System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch");
		    		_java = System.getProperty("java.version");
		    		
		    	} catch (Exception e) {
		    		
		    	}
		    	
		    	try {

		    		// CPU and GPU names are read through OSHI. The CPU entry ends with the logical
		    		// processor count, and each graphics card name is followed by a space.
		    		SystemInfo si = new SystemInfo();
			        HardwareAbstractionLayer hal = si.getHardware();
			        CentralProcessor processor = hal.getProcessor();
			        
			        _cpu = processor.getProcessorIdentifier().getName() + " " + processor.getLogicalProcessorCount();
			        
			        _gpu = "";
			        
			        for (GraphicsCard card : hal.getGraphicsCards()) {
			        	_gpu += card.getName() + " "; 
			        }
		    		
		    	} catch (Exception e) {
		    		
		    		
		    	}
		    	
		    	// The start record carries every argument, even though only the first is used.
		    	sendUsage("started with args " + java.util.Arrays.toString(args));
		    	
		        // set the expires date
			    LocalDate expiresDate = LocalDate.of(2025, 1, 1);
			    
			    // After the fixed expiry, only a message dialogue is shown and no viewer window
			    // opens, so the process keeps running without a viewer to quit.
			    if (LocalDate.now().isAfter(expiresDate)) {
			    
			        Log.d("Expired on " + expiresDate);
			        
			        sendUsage("expired");
			        
			        MessageDialogue messageDialogue = new MessageDialogue(null);
			        messageDialogue.show("Thank you for using this evaluation version of the Rapid Viewer.\n\nIt has now expired.\n\nPlease contact us for the latest version at info@vendor.example");
			        
			    } else {
			    
			    	Log.d("Opening Rapid Viewer...");
			    			    	
			    	// Only the first argument is opened as a file. The others are ignored.
			    	if (args == null || args.length == 0) {
			    		new ViewerFrame();
			    	} else {
			    		new ViewerFrame(args[0]);
			    	}
			    }
		    	
		    }

		});
		
	}

}
