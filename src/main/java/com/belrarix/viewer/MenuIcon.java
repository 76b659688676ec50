package com.belrarix.viewer;

import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGElement;
import com.kitfox.svg.SVGException;
import com.kitfox.svg.SVGUniverse;
import com.belrarix.utils.Log;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.net.URI;

public class MenuIcon {

  // static interface to control visibility of this icon
  public static interface VisibleFunction {
    boolean isVisible();
  }
  
  /**
   * Shared default used by the six-argument constructor, so such icons are always visible.
   */
  public static VisibleFunction _trueFunction = new VisibleFunction() {
    @Override
    public boolean isVisible() {
      return true;
    }
  };
  
  String _title;
  int _x;
  int _y;
  int _keyCode;
  BufferedImage _image;
  BufferedImage _imageHighlight;
  VisibleFunction _visibleFunction;
    
  // default constructor where this is visible all the time
  public MenuIcon(SVGUniverse universe, String title, int x, int y, int keyCode, String markup) {
    this(universe, title, x, y, keyCode, markup, _trueFunction);
  }
  
  // simple constructor
  public MenuIcon(SVGUniverse universe, String title, int x, int y, int keyCode, String markup, VisibleFunction visibleFunction) {
    
    _title = title;
    
    _x = x;
    _y = y;
    
    _keyCode = keyCode;
    
    _visibleFunction = visibleFunction;
    
    // remove anything from the fact the same markup may be used for many icons e.g. svg1 - details, svg1: info
    String name = title;
    // Math.max keeps a found separator over a missing one's -1; with neither found the full title
    // is used.
    int endPos = Math.max(name.indexOf("-"), name.indexOf(":"));
    // The spaces before the separator are trimmed, so "svg1 - details" and "svg1: info" both
    // load as "svg1".
    if (endPos > 0) name = name.substring(0, endPos).trim();
    
    // load the markup into this universe with the name
    URI uri = universe.loadSVG(new StringReader(markup), name);

    // get a diagram
    SVGDiagram svg = universe.getDiagram(uri);

    // get the root element which corresponds to the svg element in the markup
    SVGElement root = svg.getRoot();
    
    // create two images with SVG painted within them
    Graphics2D g2d = createImage(false);
    // Creating each context also stores its image, so both images exist before rendering.
    Graphics2D g2dHighlight = createImage(true);
    
    try {

      // attribute type 1
      root.setAttribute("fill", 1, "#000000");
      // The fill persists on the shared root, so it is set again before each render.
      svg.render(g2d);
      
      root.setAttribute("fill", 1, "#ffffff");
      svg.render(g2dHighlight);

    } catch (SVGException e1) {
      // Both images already exist, so draw still works but may show a blank icon.
      Log.e("Error loading menu icon", e1);
    }

    g2d.dispose();
    g2dHighlight.dispose();
    
  }
  
  public String getTitle() {
    return _title;
  }
  
  public int getKeyCode() {
    return _keyCode;
  }
  
  public Graphics2D createImage(boolean highlight) {
      
    // create buffered image to paint onto
    int size = 50;
    // ARGB starts fully transparent, so only the painted shape covers what is beneath.
    BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);

    // get access to the graphics object
    Graphics2D g2d = image.createGraphics();

    // make it pretty
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    
    // store it
    if (highlight) 
      _imageHighlight = image;
    else
      _image = image;
    
    return g2d;
    
  }

  /**
   * The icon's own offset is added to the caller's origin, e.g. _x 10 and x 100 draw at 110.
   */
  public void draw(Graphics2D g2d, int x, int y, boolean highlight) {
    if (highlight)
      g2d.drawImage(_imageHighlight, _x + x, _y + y, null);
    else
      g2d.drawImage(_image, _x + x, _y + y, null);
  }

  public void draw(Graphics2D g2d, int x, int y) {
    draw(g2d, x, y, false);
  }
  
  public boolean isVisible() {
    return _visibleFunction.isVisible();
  }
  
}
