/*
 * Builds a non-modal about dialog: a vertical column holding an SVG logo drawn from an embedded
 * string, a title, a version, a clickable link and two notice labels, with a single Close button
 * below. The constructor lays out the whole window and shows it before returning. The overridden
 * setVisible focuses the Close button and reports a usage event on every show. Whether a viewer
 * frame is passed decides three things: which SVGUniverse loads the logo, what closing the window
 * does, and whether the Close button ends the program.
 */
package com.belrarix.viewer.dialogues;

import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGException;
import com.kitfox.svg.SVGUniverse;
import com.belrarix.viewer.Viewer;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.StringReader;
import java.net.URI;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Creating an instance also shows it, because the constructor ends with setVisible(true), so
 * callers get an open window straight from new.
 */
public class HelpDialogue extends JDialog {

	/**
	 * Owner frame, which may be null; null marks standalone use and is tested in the constructor
	 * and in the Close button's listener.
	 */
	private Viewer.ViewerFrame _viewer;
	/**
	 * Needed because inside the anonymous ActionListener below, this refers to the listener and
	 * not to the dialog.
	 */
	private JDialog _this;
	/**
	 * Kept as a field because setVisible(true) focuses it, so it must be assigned before any call
	 * that makes the dialog visible; the constructor assigns it before its own setVisible(true) at
	 * the end.
	 */
	private JButton _closeButton;

	/**
	 * Passing null gives a standalone dialog: it creates its own SVGUniverse, disposes itself when
	 * the window is closed, and its Close button calls System.exit.
	 */
	public HelpDialogue(Viewer.ViewerFrame viewer) {

		// The false argument makes the dialog non-modal, so the constructor returns right after
		// showing it and the owner frame stays usable.
		super(viewer, "Help", false);

		// keep reference to viewer for later
		_viewer = viewer;

		// store ourselves
		_this = this;

		// without a viewer the window's own close disposes it, so the program can end
		if (_viewer == null)
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// The window is fixed at 220 by 240 pixels, so the logo, label and button sizes below have
		// to fit inside that space.
		setResizable(false);

		// set size
		setSize(220,240);

		// allow a border for spacing of content
		setLayout(new BorderLayout(10,10));

		// this will hold the logo and the labels
		JPanel topPanel = new JPanel();
		// Y_AXIS stacks the children top to bottom, and each child's CENTER_ALIGNMENT keeps it
		// centred in the column.
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
		// EmptyBorder takes top, left, bottom, right, so the column gets 20 pixels of space above
		// and 10 on the other sides.
		topPanel.setBorder(new EmptyBorder(20,10,10,10));
			
		// a variable to hold the universe which may come from an existing viewer or we create a new one
		SVGUniverse universe;
		
		// without a viewer there is no universe to share
		if (_viewer == null)
			// create a new universe
			universe = new SVGUniverse();
		else
			// use the svg from the viewer's universe
			universe = _viewer.getSVG();
		
		// load the SVG from its embedded string
		final SVGDiagram svg = universe.getDiagram(universe.loadSVG(
			new StringReader("<svg width=\"90px\" height=\"60px\" viewBox=\"0 0 48.437107 32.6525\" version=\"1.1\" id=\"svg1\" inkscape:version=\"1.3.1 (9b9bdc1480, 2023-11-25, custom)\" sodipodi:docname=\"Rapid logo.svg\" xmlns:inkscape=\"http://www.inkscape.org/namespaces/inkscape\" xmlns:sodipodi=\"http://sodipodi.sourceforge.net/DTD/sodipodi-0.dtd\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:svg=\"http://www.w3.org/2000/svg\"><sodipodi:namedview id=\"namedview1\" pagecolor=\"#ffffff\" bordercolor=\"#000000\" borderopacity=\"0.25\" inkscape:showpageshadow=\"2\" inkscape:pageopacity=\"0.0\" inkscape:pagecheckerboard=\"0\" inkscape:deskcolor=\"#d1d1d1\" inkscape:document-units=\"mm\" inkscape:zoom=\"0.53042659\" inkscape:cx=\"14.139563\" inkscape:cy=\"9.4263751\" inkscape:window-width=\"1920\" inkscape:window-height=\"1011\" inkscape:window-x=\"0\" inkscape:window-y=\"32\" inkscape:window-maximized=\"1\" inkscape:current-layer=\"layer1\" /><defs id=\"defs1\"><clipPath id=\"clipPath38-9-3\" clipPathUnits=\"userSpaceOnUse\"><path inkscape:connector-curvature=\"0\" id=\"path36-9-67\" d=\"m 61.633,38.59 h 78.641 V 66.26 H 61.633 Z\" /></clipPath><clipPath id=\"clipPath46-5-5\" clipPathUnits=\"userSpaceOnUse\"><path inkscape:connector-curvature=\"0\" id=\"path44-2-3\" d=\"M 43.5186,110.044 H 128.385 V 53.165 H 43.5186 Z\" /></clipPath></defs><g inkscape:label=\"Layer 1\" inkscape:groupmode=\"layer\" id=\"layer1\" transform=\"translate(-101.33541,-146.04999)\"><g id=\"g5027\" transform=\"matrix(6.4864559,0,0,6.4864559,-196.61974,-113.13351)\"><path inkscape:export-ydpi=\"442.18765\" inkscape:export-xdpi=\"442.18765\" sodipodi:nodetypes=\"cccccccccccccccccccccccccc\" inkscape:connector-curvature=\"0\" id=\"path22-9-6\" style=\"fill:#12100e;fill-opacity:1;fill-rule:nonzero;stroke:#000000;stroke-width:0.162458;stroke-miterlimit:4;stroke-dasharray:none;stroke-opacity:1\" d=\"m 50.792946,41.520271 c 0.829309,-0.002 0.926954,-0.02751 0.943512,0.118873 0.03948,0.348213 -0.82362,0.25218 -1.032752,0.255832 -0.09459,0.466066 0.191131,-0.743975 0.08924,-0.374705 m 0.179753,-1.481412 c -0.64998,0.02301 -1.907317,-0.104014 -2.561288,0.416141 -0.399243,0.300578 -0.656858,0.514974 -1.032581,0.593091 -0.21949,0.04517 -0.797383,0.05154 -1.040648,0.004 0.5424,0.59411 1.373492,0.913114 2.167139,0.593941 0.313485,-0.15012 0.479313,-0.28105 0.729116,-0.268314 -0.126006,0.530089 0.0191,-0.06708 -0.111146,0.466322 -0.68301,0.054 -1.171493,0.628753 -1.756094,0.906576 -0.296418,0.140525 -0.912774,0.155851 -1.179219,0.143582 0.123732,0.09568 0.292172,0.25235 0.441698,0.338448 0.582732,0.33692 1.248845,0.349656 1.840238,0.05434 0.185696,-0.09264 0.400007,-0.124562 0.400007,-0.124562 -0.114797,0.553863 -0.245048,1.19238 -0.3601,1.747942 h 1.630428 c 0.148591,-0.795091 0.257699,-1.447873 0.323589,-1.687232 0.174403,-0.01002 0.313909,0.116241 0.409347,0.286314 0.22985,0.443141 0.385318,0.928398 0.557939,1.400918 h 1.757961 c -0.280795,-0.619413 -0.499012,-1.27695 -0.839837,-1.866051 0.861998,-0.344731 1.246467,-1.509771 0.751022,-2.303248 -0.255237,-0.409857 -0.652528,-0.572543 -1.03878,-0.644037 -0.261266,-0.04874 -0.470057,-0.05247 -1.088791,-0.05816\" /><path inkscape:export-ydpi=\"442.18765\" inkscape:export-xdpi=\"442.18765\" inkscape:connector-curvature=\"0\" id=\"path26-3-2\" style=\"fill:#ed1c24;fill-opacity:1;fill-rule:nonzero;stroke:#ffffff;stroke-width:0.25869;stroke-miterlimit:4;stroke-dasharray:none;stroke-opacity:1\" d=\"m 51.549161,41.211566 c 0.237318,6.01e-4 0.549873,0.163035 0.507502,0.491966 -0.05518,0.430913 -0.555389,0.457491 -0.952594,0.46598 -0.264663,-0.0037 -0.499521,-0.0095 -0.735654,-0.0092 0.06582,-0.313315 0.129417,-0.629262 0.195881,-0.944785 0.328258,-0.0017 0.656689,-0.0067 0.98486,-0.004 m -0.600988,-0.859196 c -0.540191,0.0028 -1.096262,-0.01096 -1.621851,0.0754 -0.36341,0.06435 -0.46148,0.07304 -1.058563,0.505973 -0.332502,0.239957 -0.707549,0.41181 -1.095922,0.415292 0.530938,0.315777 1.11613,0.08975 1.491175,-0.105287 0.306693,-0.159723 0.499523,-0.204721 0.913794,-0.166073 -0.07321,0.354411 -0.145628,0.708822 -0.220584,1.063063 -0.555053,-0.03506 -1.041497,0.265766 -1.438872,0.62264 -0.248275,0.197923 -0.430659,0.30491 -0.865225,0.353392 0.419368,0.209303 0.895877,0.0776 1.294186,-0.120327 0.272049,-0.115048 0.56728,-0.178823 0.863867,-0.153522 -0.122444,0.598865 -0.247777,1.199089 -0.371309,1.799227 h 1.00974 c 0.118285,-0.568296 0.236297,-1.133028 0.355432,-1.69997 0.314333,-0.03703 0.630282,-0.02555 0.877706,0.335139 0.243767,0.432442 0.39848,0.898679 0.567364,1.364831 0.358826,-0.0042 0.732003,0.0062 1.082253,-0.0065 -0.254812,-0.606677 -0.476765,-1.231778 -0.877875,-1.763819 0.666876,-0.08305 1.205284,-0.702454 1.175992,-1.385888 -0.02291,-0.533061 -0.339383,-0.982571 -0.970937,-1.085821 -0.365789,-0.04425 -0.740239,-0.05314 -1.11036,-0.04791\" /><g inkscape:export-ydpi=\"442.18765\" inkscape:export-xdpi=\"442.18765\" inkscape:export-filename=\"/home/user/Desktop/Rapid Logo - large.png\" transform=\"matrix(0.08494021,0,0,-0.08494021,42.417459,49.427061)\" id=\"g32-5-7\"><g id=\"g34-5-0\" clip-path=\"url(#clipPath38-9-3)\"><g id=\"g40-3-9\"><g id=\"g42-8-3\" /><g id=\"g54-6-6\"><g clip-path=\"url(#clipPath46-5-5)\" id=\"g52-0-0\" style=\"opacity:0.215683\"><g transform=\"translate(99.3828,92.8623)\" id=\"g50-3-6\"><path sodipodi:nodetypes=\"ccccccccccccccccccccccccccc\" d=\"M 0,0 C 3.185,-0.826 6.972,0.639 9.933,-0.48 8.617,-4.136 3.736,-3.674 0.562,-3.674 -1.433,-4.323 -0.657,-2.557 -0.589,-1.354 -0.514,-0.94 -0.485,-0.075 0,0 m -0.691,17.146 c -9.09,-0.574 -19.49,1.75 -27.189,-4.37 -4.703,-3.557 -8.016,-6.577 -12.499,-7.135 -2.487,-0.875 -9.027,-0.073 -11.695,-0.382 6.222,-7.246 16.847,-10.749 25.745,-6.126 2.175,0.924 5.013,2.398 7.07,2.257 -0.417,-1.651 -0.13,-3.639 -1.211,-4.996 -8.045,-0.605 -13.676,-7.111 -20.428,-10.646 -3.61,-1.39 -10.764028,-1.81494 -13.916028,-1.81794 1.552733,-1.264169 3.374912,-2.742881 4.975028,-3.85906 6.681,-4.285 15.706,-4.492 22.584,-0.525 1.061,0.187 4.094,2.142 3.617,0.338 -1.354,-6.53 -2.703,-13.058 -4.06,-19.581 h 18.439 c 1.523,6.527 2.622,13.546 4.331,19.794 2.056,0.116 4.717,-1.266 5.069,-3.315 2.706,-5.226 4.536,-10.918 6.568,-16.479 h 20.697 c -3.302,7.305 -5.874,15.05 -9.889,21.95 10.149,4.06 14.804,17.861 8.859,27.147 -2.891,4.895 -8.568,7.661 -14.21,7.441 -4.274,0.376 -8.571,0.374 -12.857,0.305\" style=\"fill:#110f0d;fill-opacity:1;fill-rule:nonzero;stroke:none\" id=\"path48-3-2\" inkscape:connector-curvature=\"0\" /></g></g></g></g></g></g></g></g></svg>"),"Rapid logo"));
		
		// The diagram is parsed once in the constructor and reused on every repaint; svg is final
		// so that this anonymous panel can capture it.
		JPanel logo = new JPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				// If getDiagram returned null, the panel paints only its background and the rest
				// of the dialog is unchanged.
				if (svg != null) {
					Graphics2D g2d = (Graphics2D) g;
					// turn on anti-aliasing
					g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
					svg.setIgnoringClipHeuristic(true);
					try {
						svg.render(g2d);
					}
					catch (SVGException ex) {
					}
				}
		    }
		};
		// Preferred, minimum and maximum are all 110 by 70, because BoxLayout grows a child up to
		// its maximum size; without the cap the logo panel would stretch to the full column width.
		logo.setPreferredSize(new Dimension(110,70));
		logo.setMaximumSize(logo.getPreferredSize());
		logo.setMinimumSize(logo.getPreferredSize());
		logo.setBorder(new EmptyBorder(10,10,10,10));
		logo.setAlignmentX(CENTER_ALIGNMENT);

		// add title
		JLabel appName = new JLabel("Rapid Viewer", SwingConstants.CENTER);
		appName.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
		appName.setAlignmentX(CENTER_ALIGNMENT);
		
		// add version
		JLabel version = new JLabel("Version 1.0.0", SwingConstants.CENTER);
		version.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
		version.setAlignmentX(CENTER_ALIGNMENT);
			
		// add link
		JLabel url = new JLabel("<html><a href='#'>https://vendor.example/viewer/</a></html>");
		url.setCursor(new Cursor(Cursor.HAND_CURSOR));
		url.setAlignmentX(CENTER_ALIGNMENT);
		url.setHorizontalAlignment(SwingConstants.CENTER);
		url.addMouseListener(new MouseAdapter() {
			// on click, try and open the link in the browser
			@Override
			public void mouseClicked(MouseEvent e) {
				try {
					// Desktop.getDesktop throws where the desktop API is not supported, and browse
					// can fail too; any exception is caught, so the click then has no effect.
					Desktop.getDesktop().browse(new URI("https://vendor.example/viewer/"));
				} catch (Exception ex) {}
			}
		});
		
		// add copyright
		JLabel copyright = new JLabel("Copyright 2024 Example Vendor", SwingConstants.CENTER);
		copyright.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
		copyright.setAlignmentX(CENTER_ALIGNMENT);
		
		// add reserved rights
		JLabel reserved = new JLabel("All rights reserved.", SwingConstants.CENTER);
		reserved.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
		reserved.setAlignmentX(CENTER_ALIGNMENT);
		
		topPanel.add(logo);
		topPanel.add(appName);
		topPanel.add(version);
		topPanel.add(url);
		// An empty JPanel with its default FlowLayout prefers 10 by 10 pixels (twice the default
		// gap of 5 in each direction), which gives a small vertical gap in the column.
		topPanel.add(new JPanel()); // gap
		topPanel.add(copyright);
		topPanel.add(reserved);
		
		JPanel buttonPanel = new JPanel();
		// sort out some spacing for the buttons
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		
		// a close button
		_closeButton = new JButton("Close");
		_closeButton.setMinimumSize(new Dimension(200,20));
		_closeButton.addActionListener(new ActionListener() {			
			// on click we close
			@Override
			public void actionPerformed(ActionEvent e) {
				// Hiding rather than disposing keeps this instance, so an owner can show it again
				// by calling setVisible(true).
				_this.setVisible(false);
				// without a viewer there is nothing else open, so exit
				if (_viewer == null)
					System.exit(0);					
			}
		});

		// add some space around the buttons
		buttonPanel.setBorder(new EmptyBorder(0,10,10,10));
		
		// add close button
		buttonPanel.add(_closeButton);
		
		// NORTH and SOUTH each get their preferred height and the centre is empty, so any spare
		// height in the fixed 240-pixel window falls between the column and the button row.
		add(topPanel, BorderLayout.NORTH);
		add(buttonPanel, BorderLayout.SOUTH);
		
		// With a null owner, setLocationRelativeTo centres the dialog on the screen.
		setLocationRelativeTo(_viewer);
		
		requestFocus();
		
		// This call reaches the override below, so the Close button gets focus and one usage event
		// is sent when the dialog first opens.
		setVisible(true);
						
	}
	
	/**
	 * Both the constructor's final call and any later reopening come through here, so every show
	 * is reported once to sendUsage; hiding skips the focus and the report.
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// when asking for visible, focus our close button
		if (visible) {
			// Focus is requested after super.setVisible so the window is already showing when the
			// button asks for focus.
			_closeButton.requestFocus();
			// send statistic
			Viewer.sendUsage("help dialogue");
		}
	}
	
}
