/*
 * Shows a single video frame or image, or two frames split side by side or stacked, on an AWT
 * canvas inside an OpenCanvasFrame subclass, with zoom, pan, a bar of SVG menu icons, per-video
 * progress bars with lap markers, a measuring overlay and an export progress ring. Callers pass
 * frames in through showImage or showImages, often after converting them with getFrameImage, and
 * report sizes with setImageSize and frame counts with setProgress. The canvas's paint then
 * redraws everything through a double-buffered BufferStrategy. The view state _zoom, _x and _y is
 * shared by drawImages, the coordinate helpers and the overlays: offsets are in image pixels,
 * _zoom is image pixels per screen pixel, and every offset change passes through go(), which
 * clamps it. paint needs the buffer strategy created at the end of initCanvas, and it caches the
 * font metrics that the text helpers read.
 */
package com.belrarix.viewer;

import com.kitfox.svg.SVGUniverse;
import com.belrarix.karting.Session;
import com.belrarix.utils.Log;
import com.belrarix.utils.Maths;
import com.belrarix.utils.Strings;

import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.bytedeco.javacv.OpenCanvasFrame;

/**
 * Builds on inherited state that this file reads but does not declare: canvas, buffer, converter,
 * inverseGamma, needInitialResize and initialScale.
 */
public class ZoomableCanvasFrame extends OpenCanvasFrame {

  public static final int VIDEO_NONE = -1;
  public static final int VIDEO_ALL = 0;
  public static final int VIDEO_1 = 1;
  public static final int VIDEO_2 = 2;

  /**
   * Source pixel size of the first video, used by zoom, go and drawImages to scale and clamp the
   * view.
   */
  protected int _w1, _h1; // image 1 width and height
  /**
   * Second video's size; the two-argument setImageSize leaves both at 0.
   */
  protected int _w2, _h2; // image 2 width and height

  /**
   * Image-pixel offset of the visible region's top-left corner; go() keeps it between 0 and the
   * image size minus the view size.
   */
  protected int _x, _y; // image drawing top left

  /**
   * Offset saved by home() and added back by back().
   */
  protected int _backX, _backY;  // last coords before going home

  /**
   * Ascending zoom steps. _zoom counts image pixels per screen pixel, so 2f shows the image at
   * half size and 0.5f at double size; zoom() walks this table and index 7 holds 1f.
   */
  protected float[] _zooms = {0.05f,0.1f,0.175f,0.25f,0.325f,0.5f,0.75f,1f,1.25f,1.5f,2f,2.5f,5f};
  /**
   * Starts on the 1f entry so it matches _zoom; zoomToFit moves it to the entry nearest a computed
   * zoom.
   */
  protected int _zoomIndex = 7;
  protected float _zoom = 1f;
  /**
   * Export fraction from 0 to 1: the ring is painted only while it lies strictly between 0 and 1,
   * and the export icon shows only while it is 0 or below.
   */
  protected float _exportProgress = 0f;

  /**
   * Pointer position in canvas pixels; when null, zoom() anchors on a fixed point and paint draws
   * no overlays at all.
   */
  protected Point _mousePoint;
  /**
   * Start of a measurement; while it is set, paint hides the menu bar and progress bars and draws
   * the distance readout instead.
   */
  protected Point _mouseMeasurePoint;
  /**
   * Ends of the dashed line; paint shifts them by the offset divided by the zoom before drawing.
   */
  protected Point _p1, _p2;

  /**
   * One entry for a single view, two for a split view whose layout comes from _session.horizontal.
   */
  protected Image[] _images;  // current frames to show as an array of Images
  protected int _currentFrame1, _totalFrames1; // frame numbers for first video
  protected int _currentFrame2, _totalFrames2; // frame numbers for second video
  /**
   * Set during paint from Session.getMarkersIndex; drawProgressBar also uses it as its loop
   * counter, which leaves it equal to the marker count until paint overwrites it.
   */
  protected int _markerIndex = -1; // lap marker index under the mouse point, none at first

  /**
   * Read by the icon visibility functions and by paint; _showUI makes the menu bar and progress
   * bars draw whatever the pointer position.
   */
  protected boolean _isVideo, _isPlaying, _showUI, _makeMarkers;

  protected Cursor _cursorDefault = new Cursor(Cursor.DEFAULT_CURSOR);
  protected Cursor _cursorMove = new Cursor(Cursor.MOVE_CURSOR);
  protected Cursor _cursorHand = new Cursor(Cursor.HAND_CURSOR);

  protected Font _font = new Font("SansSerif", Font.PLAIN, 16);
  protected FontMetrics _fontMetrics;

  protected FFmpegFrameGrabber _grabber1, _grabber2;
  protected Frame _frame1, _frame2;
  protected Java2DFrameConverter _converter1 = new Java2DFrameConverter(), _converter2 = new Java2DFrameConverter();

  protected File _file1, _file2;

  protected Session _session;

  protected SVGUniverse _svg = new SVGUniverse();

  protected List<MenuIcon> _icons;

  protected Timer _timer;
  protected TimerTask _timerTask;

  /**
   * Builds the menu icons. The order of the adds is their left-to-right order, because paint lays
   * out only the visible icons, in list order, 55 px apart.
   */
  public ZoomableCanvasFrame(String title, double gamma) {

    super(title, gamma);

    // Shows video controls once a video with a first file is loaded.
    MenuIcon.VisibleFunction videoFunction = new MenuIcon.VisibleFunction() {
      @Override public boolean isVisible() {
        if (_isVideo && _file1 != null) return true;
        return false;
      }
    };

    // Also needs a session holding exactly one file, so the zoom and pan icons stay hidden when no
    // session is set.
    MenuIcon.VisibleFunction singleVideoFunction = new MenuIcon.VisibleFunction() {
      @Override public boolean isVisible() {
        if (_isVideo && _file1 != null && _session != null && _session.files != null && _session.files.length == 1) return true;
        return false;
      }
    };

    // Limits the settings and laps icons to drone sessions.
    MenuIcon.VisibleFunction droneFunction = new MenuIcon.VisibleFunction() {
      @Override public boolean isVisible() {
        if (_isVideo && _file1 != null && _session != null && _session.type == Session.TYPE_DRONE) return true;
        return false;
      }
    };

    // Each icon shares _svg and carries a hover title, a key code and its SVG markup. Icons given
    // no visibility function rely on MenuIcon's own default, and paint uses the VK_O key code to
    // keep the open icon visible before any file is loaded.
    _icons = new ArrayList<MenuIcon>();
    _icons.add(new MenuIcon(_svg,"Open - o", 0, 0, KeyEvent.VK_O, "<svg xmlns=\"http://www.w3.org/2000/svg\" height=\"48px\" viewBox=\"0 -960 960 960\" width=\"48px\" fill=\"#000000\"><path d=\"M220-80q-24 0-42-18t-18-42v-680q0-24 18-42t42-18h340l240 240v270h-60v-230H520v-220H220v680h410v60H220Zm658 1L750-207v125h-60v-228h228v60H792l128 128-42 43Zm-658-61v-680 680Z\"/></svg>"));
    // Play and stop share the space key and have opposite conditions on _isPlaying, so exactly one
    // of the two is drawn for a video.
    _icons.add(new MenuIcon(_svg,"Play - space bar", 0, 0, KeyEvent.VK_SPACE, "<svg xmlns=\"http://www.w3.org/2000/svg\" height=\"48px\" viewBox=\"0 -960 960 960\" width=\"48px\" fill=\"#000000\"><path d=\"m383-310 267-170-267-170v340Zm97 230q-82 0-155-31.5t-127.5-86Q143-252 111.5-325T80-480q0-83 31.5-156t86-127Q252-817 325-848.5T480-880q83 0 156 31.5T763-763q54 54 85.5 127T880-480q0 82-31.5 155T763-197.5q-54 54.5-127 86T480-80Zm0-60q142 0 241-99.5T820-480q0-142-99-241t-241-99q-141 0-240.5 99T140-480q0 141 99.5 240.5T480-140Zm0-340Z\"/></svg>", new MenuIcon.VisibleFunction() {
      @Override public boolean isVisible() {
        if (_isVideo && !_isPlaying) return true;
        return false;
      }
    }));
    _icons.add(new MenuIcon(_svg,"Stop - space bar", 0, 0, KeyEvent.VK_SPACE, "<svg xmlns=\"http://www.w3.org/2000/svg\" height=\"48px\" viewBox=\"0 -960 960 960\" width=\"48px\" fill=\"#000000\"><path d=\"M330-330h300v-300H330v300ZM480.27-80q-82.74 0-155.5-31.5Q252-143 197.5-197.5t-86-127.34Q80-397.68 80-480.5t31.5-155.66Q143-709 197.5-763t127.34-85.5Q397.68-880 480.5-880t155.66 31.5Q709-817 763-763t85.5 127Q880-563 880-480.27q0 82.74-31.5 155.5Q817-252 763-197.68q-54 54.31-127 86Q563-80 480.27-80Zm.23-60Q622-140 721-239.5t99-241Q820-622 721.19-721T480-820q-141 0-240.5 98.81T140-480q0 141 99.5 240.5t241 99.5Zm-.5-340Z\"/></svg>", new MenuIcon.VisibleFunction() {
      @Override public boolean isVisible() {
        if (_isVideo && _isPlaying) return true;
        return false;
      }
    }));
    _icons.add(new MenuIcon(_svg,"Slow down video playback - 1 to 5", 0, 0, KeyEvent.VK_K, "<svg xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:cc=\"http://creativecommons.org/ns#\" xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:svg=\"http://www.w3.org/2000/svg\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:sodipodi=\"http://sodipodi.sourceforge.net/DTD/sodipodi-0.dtd\" xmlns:inkscape=\"http://www.inkscape.org/namespaces/inkscape\" height=\"48px\" viewBox=\"0 -960 960 960\" width=\"48px\" fill=\"#000000\" version=\"1.1\" id=\"svg1472\" sodipodi:docname=\"slower.svg\" inkscape:version=\"0.92.5 (2060ec1f9f, 2020-04-08)\"> <metadata id=\"metadata1478\"> <rdf:RDF> <cc:Work  rdf:about=\"\">  <dc:format>image/svg+xml</dc:format>  <dc:type  rdf:resource=\"http://purl.org/dc/dcmitype/StillImage\" />  <dc:title></dc:title> </cc:Work> </rdf:RDF> </metadata> <defs id=\"defs1476\" /> <sodipodi:namedview pagecolor=\"#ffffff\" bordercolor=\"#666666\" borderopacity=\"1\" objecttolerance=\"10\" gridtolerance=\"10\" guidetolerance=\"10\" inkscape:pageopacity=\"0\" inkscape:pageshadow=\"2\" inkscape:window-width=\"1920\" inkscape:window-height=\"1056\" id=\"namedview1474\" showgrid=\"false\" inkscape:zoom=\"13.906433\" inkscape:cx=\"-1.0169492\" inkscape:cy=\"24\" inkscape:window-x=\"0\" inkscape:window-y=\"24\" inkscape:window-maximized=\"1\" inkscape:current-layer=\"svg1472\" /> <path d=\"m 880,-530 c -1.33333,-40 -9.5,-78.33333 -24.5,-115 -15,-36.66667 -35.16667,-70.33333 -60.5,-101 l -46,45 c 19.33333,25.33333 34.83333,52.33333 46.5,81 11.66667,28.66667 19.16667,58.66667 22.5,90 z m -192,-230 48,-48 c -32,-24 -66.5,-42.5 -103.5,-55.5 -37,-13 -75.5,-22.16667 -115.5,-27.5 v 60 c 31.33333,5.33333 61.33333,13.83333 90,25.5 28.66667,11.66667 55.66667,26.83333 81,45.5 z M 437,-89 v -60 C 351.66667,-161.66667 281,-200.16667 225,-264.5 169,-328.83333 141,-404 141,-490 c 0,-86 28,-161.16667 84,-225.5 56,-64.33333 126.66667,-102.83333 212,-115.5 v -60 c -102.66667,10 -187.66667,53.5 -255,130.5 -67.33333,77 -101,167.16667 -101,270.5 0,103.33333 33.66667,193.33333 101,270 67.33333,76.66667 152.33333,120.333333 255,131 z\" id=\"path1470\" inkscape:connector-curvature=\"0\" sodipodi:nodetypes=\"csccsccccsccscccsssccsssc\" /> <path style=\"stroke-width:1\" d=\"m 399.72905,-667.23172 v 342.03124 L 667.73686,-496.2161 Z\" id=\"path834\" inkscape:connector-curvature=\"0\" sodipodi:nodetypes=\"cccc\" /> <path style=\"stroke-width:1\" d=\"m 596.56516,-232.36458 v -60 c 220.00003,0 11.48604,0 220.00003,0 v 60 c -220.00003,0 -74.86382,0 -220.00003,0 z\" id=\"path863\" inkscape:connector-curvature=\"0\" sodipodi:nodetypes=\"ccccc\" /></svg>", videoFunction));
    _icons.add(new MenuIcon(_svg,"Speed up video playback - shift and 1 to 5", 0, 0, KeyEvent.VK_I, "<svg xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:cc=\"http://creativecommons.org/ns#\" xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:svg=\"http://www.w3.org/2000/svg\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:sodipodi=\"http://sodipodi.sourceforge.net/DTD/sodipodi-0.dtd\" xmlns:inkscape=\"http://www.inkscape.org/namespaces/inkscape\" height=\"48px\" viewBox=\"0 -960 960 960\" width=\"48px\" fill=\"#000000\" version=\"1.1\" id=\"svg836\" sodipodi:docname=\"faster.svg\" inkscape:version=\"0.92.5 (2060ec1f9f, 2020-04-08)\"> <metadata id=\"metadata842\"> <rdf:RDF> <cc:Work rdf:about=\"\"> <dc:format>image/svg+xml</dc:format> <dc:type rdf:resource=\"http://purl.org/dc/dcmitype/StillImage\" /> <dc:title></dc:title> </cc:Work> </rdf:RDF> </metadata> <defs id=\"defs840\" /> <sodipodi:namedview pagecolor=\"#ffffff\" bordercolor=\"#666666\" borderopacity=\"1\" objecttolerance=\"10\" gridtolerance=\"10\" guidetolerance=\"10\" inkscape:pageopacity=\"0\" inkscape:pageshadow=\"2\" inkscape:window-width=\"1920\" inkscape:window-height=\"1056\" id=\"namedview838\" showgrid=\"false\" inkscape:zoom=\"17.958333\" inkscape:cx=\"24\" inkscape:cy=\"24.578728\" inkscape:window-x=\"0\" inkscape:window-y=\"24\" inkscape:window-maximized=\"1\" inkscape:current-layer=\"svg836\" /> <path style=\"stroke-width:0.05\" d=\"m 22.199219,3.4492188 c -2,0.2666666 -3.923438,0.7249999 -5.773438,1.375 -1.85,0.65 -3.575781,1.5753906 -5.175781,2.7753906 L 13.650391,10 c 1.266666,-0.9333333 2.615494,-1.6920573 4.048828,-2.2753906 1.433333,-0.5833334 2.933333,-1.008724 4.5,-1.2753906 z m 4,0 v 3 C 30.465885,7.0825521 34.000781,9.0079427 36.800781,12.224609 39.600781,15.441276 41,19.2 41,23.5 c 8.235867,-0.031 -2.565528,0.0409 3,0 0,-5.166667 -1.684115,-9.675391 -5.050781,-13.5253906 -3.366667,-3.85 -7.616667,-6.0253906 -12.75,-6.5253906 z M 8.3007812,10.699219 C 7.0341146,12.232552 6.0253906,13.916667 5.2753906,15.75 c -0.75,1.833333 -1.1579427,3.75 -1.2246094,5.75 h 3.0996094 c 0.1666667,-1.566667 0.5416667,-3.066667 1.125,-4.5 0.5833334,-1.433333 1.3575521,-2.784115 2.3242184,-4.050781 z m 11.0488278,4.25 V 32.050781 L 32.75,23.5 Z M 4.0507812,25.5 c 0.1333334,2 0.5567709,3.925391 1.2734376,5.775391 0.7166666,1.85 1.7098958,3.52539 2.9765624,5.02539 l 2.2988278,-2.25 c -0.9999996,-1.2 -1.7829423,-2.533333 -2.349609,-4 C 7.6833333,28.584115 7.3170573,27.066667 7.1503906,25.5 Z M 13.550781,37 11.25,39.400391 c 1.566667,1.166666 3.266276,2.083333 5.099609,2.75 1.833334,0.666666 3.734506,1.133724 5.701172,1.40039 v -3 C 20.517448,40.284115 19.032943,39.841276 17.599609,39.224609 16.166276,38.607943 14.817448,37.866667 13.550781,37 Z\" transform=\"matrix(20,0,0,20,0,-960)\" id=\"path834\" inkscape:connector-curvature=\"0\" sodipodi:nodetypes=\"csccsccccsccsccsccscccccccsccsccccsccsc\" /> <path style=\"stroke-width:1\" d=\"m 663.8283,-146.14849 v -80 h -80 v -60 h 80 v -80 h 60 v 80 h 80.00001 v 60 H 723.8283 v 80 z\" id=\"path863\" inkscape:connector-curvature=\"0\" sodipodi:nodetypes=\"ccccccccccccc\" /></svg>", videoFunction));
    _icons.add(new MenuIcon(_svg,"Previous frame - , (and alt or shift)", 0, 0, KeyEvent.VK_COMMA, "<svg height=\"48px\" viewBox=\"0 -960 960 960\" width=\"48px\" fill=\"#000000\" version=\"1.1\" id=\"svg1\" sodipodi:docname=\"playleft_arrow_50dp_000000_FILL0_wght400_GRAD0_opsz48.svg\" inkscape:version=\"1.3.1 (9b9bdc1480, 2023-11-25, custom)\" xmlns:inkscape=\"http://www.inkscape.org/namespaces/inkscape\" xmlns:sodipodi=\"http://sodipodi.sourceforge.net/DTD/sodipodi-0.dtd\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:svg=\"http://www.w3.org/2000/svg\"><defs id=\"defs1\" /><sodipodi:namedview id=\"namedview1\" pagecolor=\"#ffffff\" bordercolor=\"#000000\" borderopacity=\"0.25\" inkscape:showpageshadow=\"2\" inkscape:pageopacity=\"0.0\" inkscape:pagecheckerboard=\"0\" inkscape:deskcolor=\"#d1d1d1\" showgrid=\"false\" inkscape:zoom=\"16.833333\" inkscape:cx=\"24\" inkscape:cy=\"24\" inkscape:window-width=\"1920\" inkscape:window-height=\"1011\" inkscape:window-x=\"0\" inkscape:window-y=\"32\" inkscape:window-maximized=\"1\" inkscape:current-layer=\"svg1\" /><path d=\"m 760,-203 v -560 l -440,280 z m -60,-280 z m 0,171 -269,-171 269,-171 z\" id=\"path1\" /></svg>", videoFunction));
    _icons.add(new MenuIcon(_svg,"Next frame - . (and alt or shift)", 0, 0, KeyEvent.VK_PERIOD, "<svg xmlns=\"http://www.w3.org/2000/svg\" height=\"48px\" viewBox=\"0 -960 960 960\" width=\"48px\" fill=\"#000000\"><path d=\"M320-203v-560l440 280-440 280Zm60-280Zm0 171 269-171-269-171v342Z\"/></svg>", videoFunction));
    _icons.add(new MenuIcon(_svg,"Go to time or frame - g", 0, 0, KeyEvent.VK_G, "<svg height=\"48px\" viewBox=\"0 -960 960 960\" width=\"48px\" fill=\"#000000\" version=\"1.1\" id=\"svg1\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:svg=\"http://www.w3.org/2000/svg\"><defs id=\"defs1\" /><path d=\"m 120,-120 v -60 h 60 v 60 z m 0,-660 v -60 h 60 v 60 z m 165,660 v -60 h 60 v 60 z m 0,-660 v -60 h 60 v 60 z m 165,660 v -60 h 60 v 60 z m 165,0 v -60 h 60 v 60 z m 0,-660 v -60 h 60 v 60 z m -165,0 v -60 h 60 v 60 z\" id=\"path1\" /><path d=\"m 779.70877,-119.8077 v -60 h 60 v 60 z m 0,-660 v -60 h 60 v 60 z\" id=\"path1-5\" /><path d=\"m 285.37826,-201.04033 v -560 l 440,280 z m 60,-280 z m 0,171 269,-171 -269,-171 z\" id=\"path1-2\" /></svg>", videoFunction));
    _icons.add(new MenuIcon(_svg,"Zoom in +", 0, 0, KeyEvent.VK_ADD, "<svg xmlns=\"http://www.w3.org/2000/svg\" height=\"48px\" viewBox=\"0 -960 960 960\" width=\"48px\" fill=\"#000000\"><path d=\"M784-120 532-372q-30 24-69 38t-83 14q-109 0-184.5-75.5T120-580q0-109 75.5-184.5T380-840q109 0 184.5 75.5T640-580q0 44-14 83t-38 69l252 252-56 56ZM380-400q75 0 127.5-52.5T560-580q0-75-52.5-127.5T380-760q-75 0-127.5 52.5T200-580q0 75 52.5 127.5T380-400Zm-40-60v-80h-80v-80h80v-80h80v80h80v80h-80v80h-80Z\"/></svg>", singleVideoFunction));
    _icons.add(new MenuIcon(_svg,"Zoom out -", 0, 0, KeyEvent.VK_SUBTRACT, "<svg xmlns=\"http://www.w3.org/2000/svg\" height=\"48px\" viewBox=\"0 -960 960 960\" width=\"48px\" fill=\"#000000\"><path d=\"M796-121 533-384q-30 26-69.96 40.5Q423.08-329 378-329q-108.16 0-183.08-75Q120-479 120-585t75-181q75-75 181.5-75t181 75Q632-691 632-584.85 632-542 618-502q-14 40-42 75l264 262-44 44ZM377-389q81.25 0 138.13-57.5Q572-504 572-585t-56.87-138.5Q458.25-781 377-781q-82.08 0-139.54 57.5Q180-666 180-585t57.46 138.5Q294.92-389 377-389ZM275-556v-60h201v60H275Z\"/></svg>", singleVideoFunction));
    _icons.add(new MenuIcon(_svg,"Move / pan - click and drag mouse or arrow keys (and alt or shift)", 0, 0, KeyEvent.VK_UNDEFINED, "<svg xmlns=\"http://www.w3.org/2000/svg\" height=\"48px\" viewBox=\"0 -960 960 960\" width=\"48px\" fill=\"#000000\"><path d=\"M480-80 317-243l44-44 89 89v-189h60v189l89-89 44 44L480-80ZM238-322 80-480l159-159 44 44-85 85h189v60H198l84 84-44 44Zm484 0-44-44 84-84H574v-60h188l-84-84 44-44 158 158-158 158ZM450-574v-188l-84 84-44-44 158-158 158 158-44 44-84-84v188h-60Z\"/></svg>", singleVideoFunction));
    _icons.add(new MenuIcon(_svg,"Previous file - [", 0, 0, KeyEvent.VK_OPEN_BRACKET, "<svg xmlns=\"http://www.w3.org/2000/svg\" height=\"48px\" viewBox=\"0 -960 960 960\" width=\"48px\" fill=\"#000000\"><path d=\"M220-240v-480h60v480h-60Zm520 0L394-480l346-240v480Zm-60-240Zm0 125v-250L499-480l181 125Z\"/></svg>"));
    _icons.add(new MenuIcon(_svg,"Next file - ]", 0, 0, KeyEvent.VK_CLOSE_BRACKET, "<svg xmlns=\"http://www.w3.org/2000/svg\" height=\"48px\" viewBox=\"0 -960 960 960\" width=\"48px\" fill=\"#000000\"><path d=\"M680-240v-480h60v480h-60Zm-460 0v-480l346 240-346 240Zm60-240Zm0 125 181-125-181-125v250Z\"/></svg>"));
    _icons.add(new MenuIcon(_svg,"Reload - r", 0, 0, KeyEvent.VK_R, "<svg xmlns=\"http://www.w3.org/2000/svg\" height=\"48px\" viewBox=\"0 -960 960 960\" width=\"48px\" fill=\"#000000\"><path d=\"M480-280q-73 0-127.5-45.5T284-440h62q13 44 49.5 72t84.5 28q58 0 99-41t41-99q0-58-41-99t-99-41q-29 0-54 10.5T382-580h58v60H280v-160h60v57q27-26 63-41.5t77-15.5q83 0 141.5 58.5T680-480q0 83-58.5 141.5T480-280ZM180-120q-24 0-42-18t-18-42v-172h60v172h172v60H180Zm428 0v-60h172v-172h60v172q0 24-18 42t-42 18H608ZM120-608v-172q0-24 18-42t42-18h172v60H180v172h-60Zm660 0v-172H608v-60h172q24 0 42 18t18 42v172h-60Z\"/></svg>"));
    _icons.add(new MenuIcon(_svg,"Settings - s", 0, 0, KeyEvent.VK_S, "<svg xmlns=\"http://www.w3.org/2000/svg\" height=\"48px\" viewBox=\"0 -960 960 960\" width=\"48px\" fill=\"#000000\"><path d=\"M427-120v-225h60v83h353v60H487v82h-60Zm-307-82v-60h247v60H120Zm187-166v-82H120v-60h187v-84h60v226h-60Zm120-82v-60h413v60H427Zm166-165v-225h60v82h187v60H653v83h-60Zm-473-83v-60h413v60H120Z\"/></svg>", droneFunction));
    _icons.add(new MenuIcon(_svg,"Laps - l", 0, 0, KeyEvent.VK_L, "<svg xmlns=\"http://www.w3.org/2000/svg\" height=\"48px\" viewBox=\"0 -960 960 960\" width=\"48px\" fill=\"#000000\"><path d=\"M180-120q-24 0-42-18t-18-42v-600q0-24 18-42t42-18h600q24 0 42 18t18 42v600q0 24-18 42t-42 18H180Zm0-500h600v-160H180v160Zm0 220h600v-160H180v160Zm0 220h600v-160H180v160Zm63-490v-60h60v60h-60Zm0 220v-60h60v60h-60Zm0 220v-60h60v60h-60Z\"/></svg>", droneFunction));
    // Shown when no session is set or it is not a drone session, so it is hidden exactly where
    // droneFunction shows its icons.
    _icons.add(new MenuIcon(_svg,"Add second video or session - a", 0, 0, KeyEvent.VK_A,  "<svg xmlns=\"http://www.w3.org/2000/svg\" height=\"48px\" viewBox=\"0 -960 960 960\" width=\"48px\" fill=\"#000000\"><path d=\"M780-780H620h4-32 188Zm-248 0q0-24 18-42t42-18h188q24 0 42 18t18 42v440h-60v-440H592v660q-24 0-42-18t-18-42v-600ZM180-120q-24 0-42-18t-18-42v-600q0-24 18-42t42-18h187q24 0 42 18t18 42v600q0 24-18 42t-42 18H180Zm187-660H180v600h187v-600Zm0 0H180h187ZM780-40v-80h-80v-60h80v-80h60v80h80v60h-80v80h-60Z\"/></svg>", new MenuIcon.VisibleFunction() {
      // The explicit null test lets this icon show for videos that have no session at all.
      @Override public boolean isVisible() {
        if (_isVideo && _file1 != null && (_session == null || (_session != null && _session.type != Session.TYPE_DRONE))) return true;
        return false;
      }
    }));
    // This icon and the next one share key C and test opposite values of _session.horizontal, so a
    // multi-file session shows one of the pair. Both read _session.files without a null check, so
    // files must be set whenever a session is.
    _icons.add(new MenuIcon(_svg,"Change videos to vertical orientation - c", 0, 0, KeyEvent.VK_C, "<svg height=\"48px\" viewBox=\"0 -960 960 960\" width=\"48px\" fill=\"#000000\" version=\"1.1\" id=\"svg1\" sodipodi:docname=\"splitscreenv_50dp_000000_FILL0_wght400_GRAD0_opsz48.svg\" inkscape:version=\"1.3.1 (9b9bdc1480, 2023-11-25, custom)\" xmlns:inkscape=\"http://www.inkscape.org/namespaces/inkscape\" xmlns:sodipodi=\"http://sodipodi.sourceforge.net/DTD/sodipodi-0.dtd\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:svg=\"http://www.w3.org/2000/svg\"><defs id=\"defs1\" /><sodipodi:namedview id=\"namedview1\" pagecolor=\"#ffffff\" bordercolor=\"#000000\" borderopacity=\"0.25\" inkscape:showpageshadow=\"2\" inkscape:pageopacity=\"0.0\" inkscape:pagecheckerboard=\"0\" inkscape:deskcolor=\"#d1d1d1\" showgrid=\"false\" inkscape:zoom=\"16.833333\" inkscape:cx=\"24\" inkscape:cy=\"24\" inkscape:window-width=\"1920\" inkscape:window-height=\"1011\" inkscape:window-x=\"0\" inkscape:window-y=\"32\" inkscape:window-maximized=\"1\" inkscape:current-layer=\"svg1\" /> <path d=\"m 533,-780 q 0,-24 18,-42 18,-18 42,-18 h 187 q 24,0 42,18 18,18 18,42 v 600 q 0,24 -18,42 -18,18 -42,18 H 593 q -24,0 -42,-18 -18,-18 -18,-42 z m 60,0 v 600 h 187 v -600 z m -473,0 q 0,-24 18,-42 18,-18 42,-18 h 188 q 24,0 42,18 18,18 18,42 v 600 q 0,24 -18,42 -18,18 -42,18 H 180 q -24,0 -42,-18 -18,-18 -18,-42 z m 60,0 v 600 h 188 v -600 z m 413,0 h 187 z m -413,0 h 188 z\" id=\"path1\" /></svg>", new MenuIcon.VisibleFunction() {
      @Override public boolean isVisible() {
        if (_isVideo && _session != null && (_session.files.length > 1 && !_session.horizontal)) return true;
        return false;
      }
    }));
    _icons.add(new MenuIcon(_svg,"Change videos to horizontal orientation - c", 0, 0, KeyEvent.VK_C, "<svg xmlns=\"http://www.w3.org/2000/svg\" height=\"48px\" viewBox=\"0 -960 960 960\" width=\"48px\" fill=\"#000000\"><path d=\"M180-533q-24 0-42-18t-18-42v-187q0-24 18-42t42-18h600q24 0 42 18t18 42v187q0 24-18 42t-42 18H180Zm0-60h600v-187H180v187Zm0 473q-24 0-42-18t-18-42v-188q0-24 18-42t42-18h600q24 0 42 18t18 42v188q0 24-18 42t-42 18H180Zm0-60h600v-188H180v188Zm0-413v-187 187Zm0 413v-188 188Z\"/></svg>", new MenuIcon.VisibleFunction() {
      @Override public boolean isVisible() {
        if (_isVideo && _session != null && (_session.files.length > 1 && _session.horizontal)) return true;
        return false;
      }
    }));
    // The marker pair works the same way on _makeMarkers: one icon appears for each state.
    _icons.add(new MenuIcon(_svg,"Add markers on play - y", 0, 0, KeyEvent.VK_Y, "<svg xmlns=\"http://www.w3.org/2000/svg\" height=\"48px\" viewBox=\"0 -960 960 960\" width=\"48px\" fill=\"#000000\"><path d=\"m634-448 86 77v60H510v241l-30 30-30-30v-241H240v-60l80-77v-332h-50v-60h414v60h-50v332Zm-313 77h312l-59-55v-354H380v354l-59 55Zm156 0Z\"/></svg>", new MenuIcon.VisibleFunction() {
      @Override public boolean isVisible() {
        if (_isVideo && _session != null && !_makeMarkers) return true;
        return false;
      }
    }));
    _icons.add(new MenuIcon(_svg,"Do not add markers on play - y", 0, 0, KeyEvent.VK_Y, "<svg xmlns=\"http://www.w3.org/2000/svg\" height=\"48px\" viewBox=\"0 -960 960 960\" width=\"48px\" fill=\"#000000\"><path d=\"M664-840v60h-30v394l-60-60v-334H380v140l-60-60v-80h-30v-60h374ZM480-40l-30-30v-241H240v-60l80-77v-84L55-797l42-42L846-89l-42 42-264-264h-30v241l-30 30ZM321-371h159L380-471v45l-59 55Zm156-172Zm-97 72Z\"/></svg>", new MenuIcon.VisibleFunction() {
      @Override public boolean isVisible() {
        if (_isVideo && _session != null && _makeMarkers) return true;
        return false;
      }
    }));
    _icons.add(new MenuIcon(_svg,"Export - e", 0, 0, KeyEvent.VK_X, "<svg xmlns=\"http://www.w3.org/2000/svg\" height=\"48px\" viewBox=\"0 -960 960 960\" width=\"48px\" fill=\"#000000\"><path d=\"M452-202h60v-201l82 82 42-42-156-152-154 154 42 42 84-84v201ZM220-80q-24 0-42-18t-18-42v-680q0-24 18-42t42-18h361l219 219v521q0 24-18 42t-42 18H220Zm331-554v-186H220v680h520v-494H551ZM220-820v186-186 680-680Z\"/></svg>", new MenuIcon.VisibleFunction() {
      @Override public boolean isVisible() {
        // Hides export while progress is above 0, so a second export cannot be started from the
        // bar while the ring is showing.
        if (_session != null && _session.files != null && _exportProgress <= 0) return true;
        return false;
      }
    }));
    _icons.add(new MenuIcon(_svg,"Save - s", 0, 0, KeyEvent.VK_S, "<svg xmlns=\"http://www.w3.org/2000/svg\" height=\"48px\" viewBox=\"0 -960 960 960\" width=\"48px\" fill=\"#000000\"><path d=\"m730-124 146-146-42-42-74 74v-181h-60v181l-74-74-42 42 146 146ZM580 0v-60h300V0H580ZM220-160q-24 0-42-18t-18-42v-600q0-24 18-42t42-18h306l234 234v167h-60v-141H500v-200H220v600h300v60H220Zm0-60v-600 600Z\"/></svg>"));
    _icons.add(new MenuIcon(_svg,"Help - h", 0, 0, KeyEvent.VK_H, "<svg xmlns=\"http://www.w3.org/2000/svg\" height=\"48px\" viewBox=\"0 -960 960 960\" width=\"48px\" fill=\"#000000\"><path d=\"M484-247q16 0 27-11t11-27q0-16-11-27t-27-11q-16 0-27 11t-11 27q0 16 11 27t27 11Zm-35-146h59q0-26 6.5-47.5T555-490q31-26 44-51t13-55q0-53-34.5-85T486-713q-49 0-86.5 24.5T345-621l53 20q11-28 33-43.5t52-15.5q34 0 55 18.5t21 47.5q0 22-13 41.5T508-512q-30 26-44.5 51.5T449-393Zm31 313q-82 0-155-31.5t-127.5-86Q143-252 111.5-325T80-480q0-83 31.5-156t86-127Q252-817 325-848.5T480-880q83 0 156 31.5T763-763q54 54 85.5 127T880-480q0 82-31.5 155T763-197.5q-54 54.5-127 86T480-80Zm0-60q142 0 241-99.5T820-480q0-142-99-241t-241-99q-141 0-240.5 99T140-480q0 141 99.5 240.5T480-140Zm0-340Z\"/></svg>"));
    _icons.add(new MenuIcon(_svg,"Quit - q", 0, 0, KeyEvent.VK_Q, "<svg xmlns=\"http://www.w3.org/2000/svg\" height=\"48px\" viewBox=\"0 -960 960 960\" width=\"48px\" fill=\"#000000\"><path d=\"M180-120q-24 0-42-18t-18-42v-600q0-24 18-42t42-18h299v60H180v600h299v60H180Zm486-185-43-43 102-102H360v-60h363L621-612l43-43 176 176-174 174Z\"/></svg>"));

    _timer = new Timer();

  }

  public float getZoom() {
    return _zoom;
  }

  /**
   * Returns the first entry, so showImage or showImages must have run before this is called.
   */
  public Image getImage() {
    return _images[0];
  }

  public Image[] getImages() {
    return _images;
  }

  public BufferedImage getBufferedImage() {
    return buffer;
  }

  /**
   * Reports the first video's size only, even in a split view.
   */
  public int getImageWidth() {
    return _w1;
  }

  public int getImageHeight() {
    return _h1;
  }

  /**
   * Offsets are in image pixels, not screen pixels.
   */
  public int getOffsetX() {
    return _x;
  }

  public int getOffsetY() {
    return _y;
  }

  public SVGUniverse getSVG() {
    return _svg;
  }

  public float getExportProgress() {
    return _exportProgress;
  }

  /**
   * Repaints so that the ring and the export icon's visibility follow the new value straight away.
   */
  public void setExportProgress(float exportProgress) {
    _exportProgress = exportProgress;
    canvas.repaint();
  }

  public Image getFrameImage(Frame frame) {
    // Uses the inherited converter rather than _converter1 or _converter2. It applies gamma 1.0,
    // that is no correction, to TYPE_CUSTOM frames and inverseGamma to the rest, and never flips
    // channels.
    return converter.getBufferedImage(frame, Java2DFrameConverter.getBufferedImageType(frame) == BufferedImage.TYPE_CUSTOM ? 1.0 : inverseGamma, false, null);
  }

  /**
   * Null input is ignored. On the first call, for a resizable frame, the canvas is sized from the
   * first image times initialScale.
   */
  public void showImages(Image... images) {
    if (images == null) return;
    if (isResizable() && needInitialResize) {
      int w = (int)Math.round(images[0].getWidth(null) * initialScale);
      int h = (int)Math.round(images[0].getHeight(null) * initialScale);
      setCanvasSize(w, h);
    }
    // Clears the inherited color field; the canvas paints with its own color field, which shadows
    // this one.
    color = null;
    _images = images;
    // Paints at once on the calling thread; paint ignores the null argument and draws through the
    // buffer strategy.
    canvas.paint(null);
  }

  /**
   * Only stores the counts and does not repaint, so the progress bar shows them on the next paint.
   */
  public void setProgress(int currentFrame, int totalFrames) {
    _currentFrame1 = currentFrame;
    _totalFrames1 = totalFrames;
  }

  public void setProgress(int currentFrame1, int totalFrames1, int currentFrame2, int totalFrames2) {
    _currentFrame1 = currentFrame1;
    _totalFrames1 = totalFrames1;
    _currentFrame2 = currentFrame2;
    _totalFrames2 = totalFrames2;
  }

  /**
   * The trailing offset(0,0) re-clamps the current offset against the new size and repaints. For
   * example, _x of 900 with a new _w1 of 1280 in a 1280-wide frame at zoom 1 falls back to 0.
   */
  public void setImageSize(int w1, int h1, int w2, int h2) {
    _w1 = w1;
    _h1 = h1;
    _w2 = w2;
    _h2 = h2;
    createGraphics();
    offset(0,0);
  }

  public void setImageSize(int w1, int h1) {
    // A zero second size marks a single-video layout.
    setImageSize(w1, h1, 0, 0);
  }

  /**
   * Returns 0 without a pointer or images and 1 for a single image. For two images it splits the
   * frame's (not the canvas's) width or height in half; for example, with a 1280-wide horizontal
   * layout, x = 700 gives 2. The two-image case expects _session to be set.
   */
  public int getMouseVideoNumber() {
    int n = 0;
    if (_mousePoint != null && _images != null && _images.length > 0) {
      if (_images.length == 1) return 1;
      if (_session.horizontal) {
        int x = _mousePoint.x;
        if (x < getWidth() / 2) return 1;
        return 2;
      }
      int y = _mousePoint.y;
      if (y < getHeight() / 2) return 1;
      return 2;
    }
    return n;
  }

  /**
   * Positive change lowers the index, which means a smaller _zoom and a larger picture. Sessions
   * whose file count is not 1 get false and no change, while no session or null files still zoom.
   */
  public boolean zoom(int change) {
    if (_session != null && _session.files != null && _session.files.length != 1) return false;
    float currentZoom = _zooms[_zoomIndex];
    // When _zoom sits between table entries (after a snap or zoomToFit), snapping is skipped and
    // this step goes straight to a table value.
    boolean customZoom = _zoom != currentZoom;
    _zoomIndex = _zoomIndex - change;
    // Clamps the index to the table, so stepping past either end stays on the first or last entry.
    if (_zoomIndex < 0) _zoomIndex = 0;
    if (_zoomIndex > _zooms.length - 1) _zoomIndex = _zooms.length - 1;
    _zoom = _zooms[_zoomIndex];
    // snap to fit the canvas height or width when a step crosses it
    int h = canvas.getHeight();
    int w = canvas.getWidth();
    int direction = (int)Math.signum(change);
    if (!customZoom && direction != 0) {
      // Snaps when this step carries the on-screen height _h1/_zoom across the canvas height.
      // Example: _h1 = 1080, h = 800, going from 1.25 (864 px) to 1.5 (720 px) crosses 800, so
      // _zoom becomes 1080/800 = 1.35 and the image exactly fills the height.
      if (((change < 0 && (_h1 / currentZoom) > h && (_h1 / _zoom) < h) || (change > 0 && (_h1 / currentZoom) < h && (_h1 / _zoom) > h))) {
        _zoom = _h1 / (h * 1f);
        // Moves the index back by one toward where it came from, so in the example index 9 returns
        // to 8 and the next step starts from a table neighbour of the fitted zoom.
        _zoomIndex = _zoomIndex + direction;
      } else if (((change < 0 && (_w1 / currentZoom) > w && (_w1 / _zoom) < w) || (change > 0 && (_w1 / currentZoom) < w && (_w1 / _zoom) > w))) {
        _zoom = _w1 / (w * 1f);
        _zoomIndex = _zoomIndex + direction;
      }
    }
    // Keeps the image point under the pointer fixed. That point is x*zoom + _x before and must
    // equal x*newZoom + _x' after, so _x' = _x + x*(old - new). For example, x = 400 going from 1
    // to 0.75 shifts _x by 100.
    if (_mousePoint == null) {
      // Without a pointer, the same formula is anchored at the screen point (_w1/2, _h1/2).
      offset((int)(_w1 * (currentZoom - _zoom) / 2f), (int)(_h1 * (currentZoom - _zoom) / 2f));
    } else {
      int x = _mousePoint.x;
      int y = _mousePoint.y;
      offset((int)(x * (currentZoom - _zoom)),(int)(y * (currentZoom - _zoom)));
    }
    offset(0, 0);
    return true;
  }

  /**
   * Picks the larger of the two ratios so the whole image fits the frame. For example, 1920x1080
   * in 1280x800 gives 1.5 against 1.35, so 1.5. The offset is left unchanged, and with no images
   * or zero size it only repaints.
   */
  public void zoomToFit() {
    int h = getHeight();
    int w = getWidth();
    if (_images != null && _images.length > 0 && _h1 > 0 && _w1 > 0) {
      float widthScale = _w1 / (w * 1f);
      float heightScale = _h1 / (h * 1f);
      _zoom = Math.max(widthScale, heightScale);
      // find index of zoom considered by zoom()
      int zoomIndex = 0;
      // A starting gap of 10 is bigger than any distance from a table entry to zooms below about
      // 15, so the nearest entry is always chosen; on a tie the earlier entry wins.
      float zoomDifference = 10f;
      for (int i = 0; i < _zooms.length; i++) {
        float difference = Math.abs(_zooms[i] - _zoom);
        if (difference < zoomDifference) {
          zoomDifference = difference;
          zoomIndex = i;
        }
      }
      _zoomIndex = zoomIndex;
    }
    canvas.repaint();
  }

  public void go(int x, int y) {
    _x = x;
    _y = y;
    int fw = getWidth();
    int fh = getHeight();
    // The view covers frameSize*_zoom image pixels, which caps the offset. For example, _w1 = 1920
    // in a 1280-wide frame at zoom 1 caps _x at 640.
    if (_x > _w1 - (fw * _zoom)) _x = (int)(_w1 - (fw * _zoom));
    if (_y > _h1 - (fh * _zoom)) _y = (int)(_h1 - (fh * _zoom));
    // The lower bound comes last, so an image smaller than the view is pinned at 0: at zoom 2 the
    // cap above is -640 and becomes 0.
    if (_x < 0) _x = 0;
    if (_y < 0) _y = 0;
    canvas.repaint();
  }

  /**
   * x and y are image coordinates. The view's size in image pixels is halved to find the top-left
   * corner, and go() then clamps it; for example, centring 1000 in a 1280-wide view at zoom 1 asks
   * for _x = 360.
   */
  public void centre(int x, int y) {
    int w = (int)(getWidth() * _zoom);
    int h = (int)(getHeight() * _zoom);
    int cx = x - w / 2;
    int cy = y - h / 2;
    go(cx, cy);
  }

  public void offset(int x, int y) {
    go(_x + x, _y + y);
  }

  /**
   * Converts a canvas x to an image x, rounding down. For example, at zoom 2 with _x = 100, canvas
   * 50 maps to 200.
   */
  public int translateX(int x) {
    return (int)Math.floor(x * _zoom + _x);
  }

  public int translateY(int y) {
    return (int)Math.floor(y * _zoom + _y);
  }

  /**
   * Divides by the zoom without removing the offset, so it scales image-pixel values to screen
   * size. For example, at zoom 2, (100, 50) becomes (50, 25).
   */
  public Point translatePoint(int x, int y) {
    return new Point((int)Math.floor(x / _zoom),(int)Math.floor(y / _zoom));
  }

  public Point translatePoint(Point p) {
    return translatePoint(p.x, p.y);
  }

  /**
   * Remembers the current offset, then moves to the image origin.
   */
  public void home() {
    _backX = _x;
    _backY = _y;
    offset(-_x, -_y);
  }

  /**
   * Adds the saved values to the current offset, so the old view comes back exactly only if the
   * view is still at the origin; go() clamps the result.
   */
  public void back() {
    offset(_backX, _backY);
  }

  /**
   * Used both by the canvas paint (toCanvas true) and by save (false). The caller sets the
   * Graphics colour first, and that colour fills any gaps.
   */
  public void drawImages(Graphics g, int w, int h, boolean toCanvas) {

    // set rendering according to zoom and is video
    Graphics2D g2d = (Graphics2D)g;

    // Smoothing hints are set only for video, for shrinking zooms (above 1) or for sessions that
    // are not drone sessions. Otherwise the Graphics defaults apply.
    if (_isVideo || _zoom > 1 || (_session != null && _session.type != Session.TYPE_DRONE)) {
      // These hints apply only to this Graphics object; on the other path the defaults stay in
      // force.
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); // better shapes
      g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON); // better text
      g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED); // no need for quality when panning
      g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR); // better scaling
    }

    if (_images != null && _images.length != 0) {
      if (_images.length == 1) {
        // On-screen size of the whole scaled image. For example, 1920/1.5 = 1280 wide.
        int wz = (int)(_w1 / _zoom);
        int hz = (int)(_h1 / _zoom);
        // fill gap on right or bottom in case window size is bigger than scaled image
        if (w > wz || h > hz || _images == null) {
          // Fills the strip to the right of the image at full height and the strip below it under
          // the image's width, using the colour the caller chose.
          if (toCanvas) {
            g.fillRect(wz, 0, w - wz, h);
            g.fillRect(0, hz, wz, h - hz);
          } else {
            // For saved output, the scaled size is capped at the output size.
            wz = Math.min(wz, w);
            hz = Math.min(hz, h);
          }
        }
        // The source rectangle is always a full image size starting at the offset, which keeps the
        // scale at 1/_zoom. drawImage clips the part that falls outside the image and shrinks the
        // target to match.
        g2d.drawImage(_images[0],
                      0, 0, wz, hz,
                      _x, _y, _x + _w1, _y + _h1,
                      null);
      } else if (_session != null) {
        // split image, showing the middle half of each frame
        // split horizontally
        if (_session.horizontal) {
          // first left
          g2d.drawImage(_images[0],
                        0, 0, w/2, h,
                        _w1/4 + _x, 0, _w1/4*3 + _x, _h1,
                        null);
          // second right
          g2d.drawImage(_images[1],
                        w/2, 0, w, h,
                        _w2/4 + _x, 0, _w2/4*3 + _x, _h2,
                        null);
        // split vertically
        } else {
          // first top
          g2d.drawImage(_images[0],
                        0, 0, w, h/2,
                        0, _h1/4 + _y, _w1, _h1/4*3 + _y,
                        null);
          // second bottom
          g2d.drawImage(_images[1],
                        0, h/2, w, h,
                        0, _h2/4 + _y, _w2, _h2/4*3 + _y,
                        null);
        }
      }
    } else {
      // With no images, the whole area is filled with the caller's colour.
      g.fillRect(0, 0, w, h);
    }
  }

  /**
   * The output size is the smaller of the scaled image and the frame. Because w and h are then
   * never larger than the scaled size, drawImages skips gap filling, and the result is written as
   * a 3-byte BGR JPEG through ImageIO.
   */
  public void save(File file, boolean zoomed) throws IOException {
    int w = getWidth();
    int h = getHeight();
    int wz = (int)(_w1 / _zoom);
    int hz = (int)(_h1 / _zoom);
    w = Math.min(wz, w);
    h = Math.min(hz, h);
    BufferedImage bf = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
    Graphics g = bf.getGraphics();
    drawImages(g, w, h, false);
    ImageIO.write(bf, "jpg", file);
  }

  /**
   * Places a boxed label 10 px right of and below the point, then moves it left to keep a 15 px
   * margin from w. For example, text 200 wide at x = 1200 with w = 1280 moves from 1210 to 1065.
   * It relies on _fontMetrics, which paint sets.
   */
  public void drawStringHint(Graphics2D g2d, Stroke stroke, String string, int x, int y, int w) {
    int tw = _fontMetrics.stringWidth(string);
    int th = _fontMetrics.getAscent();
    int hx = x + 10;
    if (hx + tw > w - 15) hx = w - tw - 15;
    g2d.setStroke(stroke);
    g2d.setColor(Color.black);
    // The box is 10 px wider and 5 px taller than the text, which sits inset by 5 px with its
    // baseline one ascent below the box top.
    g2d.fillRect(hx, (y + 10), tw + 10, th + 5);
    g2d.setColor(Color.white);
    g2d.drawRect(hx, (y + 10), tw + 10, th + 5);
    g2d.drawString(string, hx + 5, y + 10 + th);
  }

  /**
   * Draws the text in black at each of the eight one-pixel neighbours, then in white on top, which
   * gives white text a 1 px black outline on any background.
   */
  public void drawStringWithBackground(Graphics g, String string, int x, int y) {
    g.setColor(Color.black);
    for (int xo = -1; xo <= 1; xo++) {
      for (int yo = -1; yo <= 1; yo++) {
        if (xo != 0 || yo != 0) {
          g.drawString(string, x + xo, y + yo);
        }
      }
    }
    g.setColor(Color.white);
    g.drawString(string, x, y);
  }

  /**
   * Draws a bar 20 px tall whose bottom edge is at y. videoNumber picks which counts, frame rate
   * and marker column to use; a 2 without _grabber2 leaves all of them at zero. Nothing is drawn
   * until _grabber1 exists.
   */
  public void drawProgressBar(Graphics2D g2d, int videoNumber, int x, int y, int w, int mouseX) {

    if (_grabber1 != null) {

      int currentFrame = 0;
      int totalFrames = 0;
      int h = 20;
      double frameRate = 0;
      // Each marker is an int[] of frame numbers, with the first video in column 0 and the second
      // in column 1.
      int markerFrameIndex = 0; // first video frame column

      if (videoNumber == 1) {
        currentFrame = _currentFrame1;
        totalFrames = _totalFrames1;
        frameRate = _grabber1.getFrameRate();
      } else if (videoNumber == 2 && _grabber2 != null) {
        currentFrame = _currentFrame2;
        totalFrames = _totalFrames2;
        frameRate = _grabber2.getFrameRate();
        markerFrameIndex = 1; // second video frame column
      }

      // Session.getProgressX gives the x offset of a frame within width w; the same call places
      // the markers below.
      int px = Session.getProgressX(currentFrame, totalFrames, w);

      // Gray is drawn from the current position onward, then white from the bar start up to it, so
      // the played part shows white.
      g2d.setColor(Color.gray);
      g2d.fillRect(x + px, y - h, w, h);
      g2d.setColor(Color.white);
      g2d.fillRect(x, y - h, px, h);

      if (_session != null && _session.markers != null) {

        List<int[]> markers = _session.markers;

        if (markers.size() > 0) {

          // With fewer than two markers the loop does not run and this stays 0.
          int fastestMarker = 0;
          int fastestSegment = Integer.MAX_VALUE;

          // find fastest segment
          for (int i = 1; i < markers.size(); i++) {
            // Frame gap between neighbouring markers; on ties the first segment is kept. For
            // markers at 100, 400 and 650 the gaps are 300 and 250, so the segment starting at
            // marker 1 is the fastest.
            int segment = markers.get(i)[markerFrameIndex] - markers.get(i - 1)[markerFrameIndex];
            if (segment < fastestSegment) {
              fastestMarker = i - 1; // segment starts at the previous marker
              fastestSegment = segment;
            }
          }

          // Ends as the last marker to the left of the pointer that has a following marker. For
          // marker x values 100, 300 and 500, the pointer at 350 gives 1 and the pointer at 600
          // gives -1, because nothing follows the last marker.
          int mouseMarkerIndex = -1;
          g2d.setColor(Color.black);

          // Uses the _markerIndex field itself as the counter, so it equals markers.size()
          // afterwards.
          for (_markerIndex = 0; _markerIndex < markers.size(); _markerIndex++) {

            int[] frameNumbers = markers.get(_markerIndex);
            int markerX = Session.getProgressX(frameNumbers[markerFrameIndex], totalFrames, w);

            g2d.drawLine(x + markerX, y - h, x + markerX, y);

            if (mouseX > markerX + x) {
              if (_markerIndex < markers.size() - 1) {
                mouseMarkerIndex = _markerIndex;
              } else {
                mouseMarkerIndex = -1;
              }
            }

          }

          // Highlights the segment under the pointer and labels it above the bar.
          if (mouseMarkerIndex >= 0) {

            int startFrame = markers.get(mouseMarkerIndex)[markerFrameIndex];
            int startX = Session.getProgressX(startFrame, totalFrames, w);

            int endFrame = markers.get(mouseMarkerIndex + 1)[markerFrameIndex];
            int endX = Session.getProgressX(endFrame, totalFrames, w);

            // The fastest segment is tinted magenta and any other segment white, in a 3 px strip
            // just above the bar, with a black line on top of it.
            if (mouseMarkerIndex == fastestMarker) {
              g2d.setColor(Color.magenta);
            } else {
              g2d.setColor(Color.white);
            }

            // draw over cursor line
            g2d.fillRect(x + startX + 1, y - h - 2, endX - startX - 1, 3);

            g2d.setColor(Color.black);
            g2d.drawLine(x + startX, y - h - 1, x + endX, y - h - 1);


            // The label gives the frame count and Strings.toTime of frames divided by frame rate.
            // For example, 250 frames at 25 fps passes 10 seconds.
            String text = (endFrame - startFrame) + " / " + Strings.toTime((endFrame - startFrame) / frameRate);
            int textWidth = _fontMetrics.stringWidth(text);
            int textHeight = _fontMetrics.getAscent();
            // Centred over the segment, then kept 5 px from the left edge.
            int tx = x + startX + (endX - startX - textWidth) / 2;
            if (tx < 5) tx = 5;
            // The right limit is w times videoNumber, which for the second bar, drawn at w/2 with
            // width w/2, is the full canvas width.
            if (tx + textWidth > w * videoNumber - 5) tx = w * videoNumber - textWidth - 5;
            drawStringWithBackground(g2d, text, tx, y - 15 - textHeight);

          }

        }

      }

    }

  }

  /**
   * Single-image version of showImages: the same first-call resize, then it wraps the image in a
   * one-element array and paints straight away.
   */
  @Override public void showImage(Image image) {
    if (image == null) return;
    if (isResizable() && needInitialResize) {
      int w = (int)Math.round(image.getWidth(null) * initialScale);
      int h = (int)Math.round(image.getHeight(null) * initialScale);
      setCanvasSize(w, h);
    }
    color = null;
    Image[] images = {image};
    _images = images;
    canvas.paint(null);
  }

  @Override protected void initCanvas(boolean fullScreen, DisplayMode displayMode, double gamma) {

    // Its own color field, a light grey, shadows the frame's field and is the fill for gaps and
    // empty views. The strokes are for overlays: thin for hints, and thick plus dashed for the
    // two-point line.
    canvas = new Canvas() {

      Color color = new Color(200, 200, 200);
      BasicStroke strokeThin = new BasicStroke(1);
      BasicStroke strokeThick = new BasicStroke(4f);
      float[] dash = {10f, 10f};
      // Dashes are 10 px on and 10 px off, 4 px wide.
      BasicStroke strokeDash = new BasicStroke(4f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, dash, 0f);

      // Sends repaint requests straight to paint, so each redraw goes through the buffer strategy.
      @Override public void update(Graphics g) {
        paint(g);
      }

      // Ignores the Graphics passed in (showImage passes null) and draws into the back buffer. It
      // does nothing while the canvas has no size.
      @Override public void paint(Graphics g) {
        try {
          if (canvas.getWidth() > 0 && canvas.getHeight() > 0) {
            BufferStrategy strategy = canvas.getBufferStrategy();
            do {
              // Every overlay that sets a special cursor clears this flag; only when none does is
              // the cursor reset to the default after drawing.
              boolean defaultCursor = true;
              g = strategy.getDrawGraphics();
              Graphics2D g2d = (Graphics2D) g;
              // Set before drawImages so that its gap fills use the canvas grey.
              g.setColor(color);
              int w = canvas.getWidth();
              int h = canvas.getHeight();
              drawImages(g, w, h, true);
              g2d.setStroke(strokeThin);
              g2d.setFont(_font);

              // Cached on the first paint; drawStringHint and the progress bar labels read
              // _fontMetrics and need it.
              if (_fontMetrics == null) _fontMetrics = g2d.getFontMetrics();

              if (_mousePoint != null) {
                int x = _mousePoint.x;
                int y = _mousePoint.y;
                boolean drawCoords = true;
                // The menu bar shows when the pointer is in the top 70 px, when _showUI is set or
                // when no file is loaded, but never while a measurement is running.
                if (((y < 70) || (_showUI || _file1 == null)) && _mouseMeasurePoint == null) {
                  g2d.setColor(Color.gray);
                  g2d.fillRect(0, 0, w, 70);
                  MenuIcon iconHighlight = null;
                  // Visible icons sit in 50 px slots every 55 px. For example, the third visible
                  // icon starts at x = 115 and is highlighted for 115 < x < 165 when y < 70.
                  int ix = 5;
                  for (MenuIcon icon : _icons) {
                    // Before a first file is loaded, only the icon bound to VK_O is drawn.
                    if (icon.isVisible() && (_file1 != null || icon.getKeyCode() == KeyEvent.VK_O)) {
                      boolean highlight = x > ix && x < ix + 50 && y < 70;
                      icon.draw(g2d, ix, 10, highlight);
                      if (highlight) iconHighlight = icon;
                      ix += 55;
                    }
                  }
                  if (iconHighlight != null) {
                    drawStringHint(g2d,strokeThin, iconHighlight.getTitle(), x, y, w);
                    setCursor(_cursorHand); defaultCursor = false;
                  }
                  // Clearing drawCoords means the measurement readout below is drawn only when
                  // neither the menu bar nor a progress bar was drawn.
                  drawCoords = false;
                }

                // Progress bars are drawn only for videos and not while measuring; each shown bar
                // also decides whether the hand cursor appears over a marker.
                if (_images != null && _images.length > 0 && _isVideo && _mouseMeasurePoint == null) {
                  // one image, video
                  if ((_images.length == 1 && y > h - 20) || _showUI) {
                    // The single-video bar runs along the bottom edge at full width and shows when
                    // the pointer is within 20 px of the bottom.
                    drawProgressBar(g2d, 1, 0, h, w, x);
                    if (_session != null && _session.markers != null) {
                      _markerIndex = _session.getMarkersIndex(1, x);
                      if (_markerIndex >= 0) {
                        setCursor(_cursorHand); defaultCursor = false;
                      }
                    }
                    drawCoords = false;
                  }
                  // two images, session
                  if (_images.length == 2 && _session != null && _session.markers != null) {
                    // split horizontally
                    if ((_session.horizontal && y > h - 20) || _showUI) {
                      // Each half of a side-by-side layout gets its own half-width bar. The
                      // pointer x is made relative to the right half before the lookup, so x = 900
                      // in a 1280-wide canvas asks video 2 about 260.
                      drawProgressBar(g2d, 1, 0, h, w/2, x);
                      drawProgressBar(g2d, 2, w/2, h, w/2, x);
                      _markerIndex = -1;
                      if (x < w / 2) {
                        _markerIndex = _session.getMarkersIndex(1, x);
                      } else {
                        _markerIndex = _session.getMarkersIndex(2, x - w / 2);
                      }
                      if (_markerIndex >= 0) {
                        setCursor(_cursorHand); defaultCursor = false;
                      }
                      drawCoords = false;
                    }
                    // split vertically
                    if (!_session.horizontal) {
                      // In a stacked layout the second video's bar is along the bottom edge.
                      if (y > h - 20 || _showUI) {
                        drawProgressBar(g2d, 2, 0, h, w, x);
                        _markerIndex = _session.getMarkersIndex(2, x);
                        if (_markerIndex >= 0) {
                          setCursor(_cursorHand); defaultCursor = false;
                        }
                        drawCoords = false;
                      }
                      // The first video's bar ends at the seam at h/2 and shows when the pointer
                      // is in the 20 px band just above it; with _showUI both bars draw and this
                      // one sets _markerIndex last.
                      if ((y > h / 2 - 20 && y < h / 2) || _showUI) {
                        drawProgressBar(g2d, 1, 0, h / 2, w, x);
                        _markerIndex = _session.getMarkersIndex(1, x);
                        if (_markerIndex >= 0) {
                          setCursor(_cursorHand); defaultCursor = false;
                        }
                        drawCoords = false;
                      }
                    }
                  }

                }
                // Converts the start point and the pointer to image pixels the same way translateX
                // and translateY do, joins the two screen points with a line and labels them.
                if (drawCoords && _mouseMeasurePoint != null) {
                  int xStart = (int)Math.floor(_mouseMeasurePoint.x * _zoom + _x);
                  int yStart = (int)Math.floor(_mouseMeasurePoint.y * _zoom + _y);
                  int xZoom = (int)Math.floor(x * _zoom + _x);
                  int yZoom = (int)Math.floor(y * _zoom + _y);
                  g.setColor(Color.white);
                  g.drawLine(x, y, _mouseMeasurePoint.x, _mouseMeasurePoint.y);
                  String coords = xStart + "," + yStart + " x " + xZoom + "," + yZoom;
                  // Euclidean distance in image pixels, rounded but kept as a double, so (0,0) to
                  // (30,40) prints as 50.0.
                  double distance = Math.round(Math.sqrt((xStart - xZoom) * (xStart - xZoom) + (yStart - yZoom) * (yStart - yZoom)));
                  coords += " = " + distance;
                  g.setColor(Color.white);
                  // A 20 px crosshair at the pointer.
                  g.drawLine(x, y - 10, x, y + 10);
                  g.drawLine(x - 10, y, x + 10, y);
                  drawStringWithBackground(g, coords, x, y);
                }
                if (_p1 != null && _p2 != null) {
                  // The stored ends are shifted by the offset divided by the zoom.
                  int xo = (int)(_x / _zoom);
                  int yo = (int)(_y / _zoom);
                  int p1x = _p1.x - xo;
                  int p1y = _p1.y - yo;
                  int p2x = _p2.x - xo;
                  int p2y = _p2.y - yo;
                  // A thick black line under the white dashes gives a black and white dashed line
                  // that shows on light and dark frames alike.
                  g2d.setStroke(strokeThick);
                  g2d.setColor(Color.black);
                  g2d.drawLine(p1x, p1y, p2x, p2y);
                  g2d.setStroke(strokeDash);
                  g2d.setColor(Color.white);
                  g2d.drawLine(p1x, p1y, p2x, p2y);
                  // The move cursor appears when Maths.distance from the pointer to either end is
                  // under 5.
                  if (Maths.distance(x, y, p1x, p1y) < 5 || Maths.distance(x, y, p2x, p2y) < 5) {
                    setCursor(_cursorMove); defaultCursor = false;
                  }
                }
                // Drawn only while an export is running, as a ring of dots of radius 25 centred 40
                // px from the right edge.
                if (_exportProgress > 0 && _exportProgress < 1) {
                  g2d.setStroke(strokeThick);
                  g2d.setColor(Color.white);
                  int centerX = w - 40; //Center of the circle
                  int centerY = 33;
                  // Progress as degrees; for example, 0.25 gives 90.
                  int angle = (int) (_exportProgress * 360f);
                  int startAngle = angle; //Starting position of the arc
                  int endAngle = angle + angle; //End position of the arc
                  int radius = 25; //Radius of the circle

                  //create dot outline
                  double startRadians = Math.toRadians(startAngle);
                  double endRadians = Math.toRadians(endAngle);
                  g2d.setColor(Color.black);
                  // Dots are placed every 0.025 radians. The black pass uses 7 px dots shifted 1
                  // px up and left under the 5 px white dots, so each white dot has a 1 px dark
                  // edge.
                  double step = 0.025;
                  for (double theta = startRadians; theta <= endRadians; theta += step) {
                    int nextX = centerX - (int)(radius * Math.cos(theta));
                    int nextY = centerY - (int)(radius * Math.sin(theta));
                    g2d.fillOval(nextX - 1, nextY - 1, 7, 7);
                  }

                  // final progress
                  startRadians = Math.toRadians(startAngle);
                  endRadians = Math.toRadians(endAngle);
                  g2d.setColor(Color.white);
                  for (double theta = startRadians; theta <= endRadians; theta += step) {
                    int nextX = centerX - (int)(radius * Math.cos(theta));
                    int nextY = centerY - (int)(radius * Math.sin(theta));
                    g2d.fillOval(nextX, nextY, 5, 5);
                  }

                  // Whole-percent label, so 0.426 shows as 42 %, centred near the ring.
                  String text = (int)(_exportProgress * 100f) + " %";
                  int tw = _fontMetrics.stringWidth(text);
                  int th = _fontMetrics.getAscent();
                  drawStringWithBackground(g2d, text, w - 60 + 22 - tw / 2, centerY + th / 2);

                  // Hovering the 50x50 area around the ring shows a hint.
                  if (x > w - 65 && x < w - 65 + 50 && y > 10 && y < 60) {
                    drawStringHint(g2d, strokeThin, "Export progress", x, y, w);
                  }

                }
              }
              // The graphics are disposed before showing, and the cursor is reset only if no
              // overlay changed it.
              g.dispose();
              if (defaultCursor) setCursor(_cursorDefault);
              // Standard BufferStrategy loop: a restored buffer is drawn again before showing, and
              // after showing the method returns unless the contents were lost, in which case the
              // frame is redrawn.
              if (!strategy.contentsRestored()) {
                strategy.show();
                if (!strategy.contentsLost()) return;
              }
            } while (true);
          }
        } catch (NullPointerException e) {
          // These exceptions are logged and the frame is dropped, so they do not leave paint when
          // it is called directly from showImage or by AWT.
          Log.e("Null when drawing", e);
        }  catch (IllegalStateException e) {
          Log.e("IllegalStaten when drawing", e);
        }
      }
    };

    // A full-screen canvas takes the frame size straight away; otherwise it starts at 10x10 and
    // the first shown image sizes it.
    if (fullScreen) {
      canvas.setSize(getSize());
      needInitialResize = false; // don't do initial resize stuff
    } else {
      canvas.setSize(10, 10);
      needInitialResize = true;
    }

    this.getContentPane().add(canvas);
    canvas.setVisible(true);

    // Two buffers, created only after the canvas is added and visible because a buffer strategy
    // needs a displayable component; paint reads this strategy on every frame.
    canvas.createBufferStrategy(2);

  }

  /**
   * Does nothing when the size is unchanged. Otherwise it does the resize on the event dispatch
   * thread and returns once the resize is done.
   */
  @Override public void setCanvasSize(final int width, final int height) {
    Dimension d = getCanvasSize();
    if (d.width == width && d.height == height) return;
    Runnable r = new Runnable() {
      @Override public void run() {
        setExtendedState(JFrame.NORMAL);
        canvas.setSize(width, height);
        String os = System.getProperty("os.name").toLowerCase();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // On Windows, a canvas taller than the screen minus 50 px makes the frame fill the screen
        // width and that reduced height instead of packing.
        if (os.contains("win") && height > screenSize.height - 50) {
          // leave room for the windows task bar
          setSize(screenSize.width, screenSize.height - 50);
        } else {
          // Packs the frame around the canvas, then grows the canvas by one pixel and restores it.
          pack();
          // force resize instead of repaint
          canvas.setSize(width + 1, height + 1);
          canvas.setSize(width, height);
        }
        // Cleared here so later calls to showImage no longer resize from the image.
        needInitialResize = false;
      }
    };
    // invokeAndWait throws when called from the dispatch thread itself, so in that case the
    // runnable is run directly.
    if (EventQueue.isDispatchThread()) {
      r.run();
    } else {
      try {
        EventQueue.invokeAndWait(r);
      } catch (java.lang.Exception ex) { }
    }
  }

}
