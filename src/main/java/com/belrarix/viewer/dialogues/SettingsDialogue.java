/*
 * Provides a non-modal settings window for the viewer, with spinners for the start/finish line
 * endpoints, the kart-finding box thresholds and the heat map percentages, a draw-shapes checkbox,
 * and previews of the session's heat map and mask images. Each time the window is shown,
 * setVisible takes the viewer's current Session and, unless the viewer is dirty, rebuilds every
 * spinner model from the session values and reloads the two images through update(). Only the four
 * line spinners write straight back to the session and trigger a redraw. The other controls are
 * read by the viewer through the getters once Apply marks it dirty and calls applySettings.
 */
package com.belrarix.viewer.dialogues;

import com.belrarix.karting.Session;
import com.belrarix.utils.Log;
import com.belrarix.viewer.Viewer;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SettingsDialogue extends JDialog {
	
	/**
	 * Holds this dialogue so the anonymous Cancel listener can reach it, since "this" inside that
	 * listener is the listener itself.
	 */
	SettingsDialogue _dialog;
	
	Viewer.ViewerFrame _viewer;
	
	/**
	 * Assigned only in setVisible(true), and dereferenced by the line spinners' change listeners,
	 * so the dialogue must have been shown before those spinners change value.
	 */
	Session _session;
	
	JSpinner _x1, _y1, _x2, _y2, _boxTooSmall, _boxCombineSize, _boxCombineClose, _boxMaxSize, _boxMultiSize, _boxMultiKartSize, _heatMapMinTemp, _heatMapMaxTemp, _heatMapMinArea;
	
	ImagePanel _heatMap, _mask;
	
	JCheckBox _drawShapes;
	
	/**
	 * Draws an image scaled to fit inside the panel with its aspect ratio kept, centred along the
	 * axis that has space left over.
	 */
	private static class ImagePanel extends JPanel {
		private BufferedImage _image;
		private int _imageWidth, _imageHeight;
		
		/**
		 * Returns null and logs the error when reading fails, leaving any image already shown in
		 * place.
		 */
		public BufferedImage setImage(String imagePath) {
			BufferedImage image = null;
			try {
				image = ImageIO.read(new File(imagePath));		
				setImage(image);				
			} catch (IOException ex) {
				Log.e("Error loading image panel file " + imagePath, ex);
			}
			return image;
		}

	    /**
	     * Caches the dimensions so paintComponent and getPreferredSize need not query the image
	     * each time.
	     */
	    public void setImage(BufferedImage image) {
	        _image = image;
	        _imageWidth = image.getWidth();
	        _imageHeight = image.getHeight();
	        repaint();
	    }

	    @Override
	    protected void paintComponent(Graphics g) {
	        super.paintComponent(g);
	        if (_image != null) {
	            int panelWidth = getWidth();
	            int panelHeight = getHeight();

	            double imageAspect = (double) _imageWidth / _imageHeight;
	            double panelAspect = (double) panelWidth / panelHeight;

	            int drawWidth, drawHeight, drawX, drawY;

	            // Example: a 640x480 image (aspect 1.333) in a 300x300 panel (aspect 1.0) takes
	            // the else branch, giving a width of 300, a height of 300/1.333 = 225, and drawY =
	            // (300-225)/2 = 37.
	            if (panelAspect > imageAspect) {
	                // Panel is wider than image
	                drawHeight = panelHeight;
	                drawWidth = (int) (panelHeight * imageAspect);
	                drawX = (panelWidth - drawWidth) / 2;
	                drawY = 0;
	            } else {
	                // Panel is taller than image
	                drawWidth = panelWidth;
	                drawHeight = (int) (panelWidth / imageAspect);
	                drawX = 0;
	                drawY = (panelHeight - drawHeight) / 2;
	            }

	            g.drawImage(_image, drawX, drawY, drawWidth, drawHeight, this);
	        }
	    }

	    /**
	     * Takes its width from the parent's current width, so the parent must already be laid out.
	     * With a 300-wide parent and a 640x480 image the result is 300x225. Before any image is
	     * set, the ratio is 0/0 = NaN and the cast gives a height of 0.
	     */
	    @Override
	    public Dimension getPreferredSize() {
	        // fill the parent's width, keeping the image's aspect ratio
	        int panelWidth = getParent().getWidth();
	        int panelHeight = (int) (panelWidth / ((double) _imageWidth / _imageHeight));
	        return new Dimension(panelWidth, panelHeight);
	    }
	}
	
	/**
	 * Reverts a text field to the text it held when focus arrived if, on losing focus, the new
	 * text does not parse as an int.
	 */
	public static class ValidateTextFieldIntFocusListener implements FocusListener {
		
		JTextField _textField;
		/**
		 * Last accepted text, captured at construction and again on every focus gain.
		 */
		String _value;
		
		public ValidateTextFieldIntFocusListener(JTextField textField) {
			_textField = textField;
			_value = textField.getText();
		}
		
		@Override
		public void focusGained(FocusEvent ev) {
			_value = _textField.getText();
		}

		@Override
		public void focusLost(FocusEvent ev) {
			String value = _textField.getText();
			try{
				Integer.parseInt(value);
			} catch (Exception ex) {
				_textField.setText(_value);
			}
		}
	}
	
	/**
	 * Applies the same revert-on-focus-loss rule, testing the text as a double rather than an int.
	 */
	public static class ValidateTextFieldDoubleFocusListener extends ValidateTextFieldIntFocusListener {

		public ValidateTextFieldDoubleFocusListener(JTextField textField) {
			super(textField);
		}
		
		@Override
		public void focusLost(FocusEvent ev) {
			String value = _textField.getText();
			try{
				Double.parseDouble(value);
			} catch (Exception ex) {
				_textField.setText(_value);
			}
		}
		
	}
	
	public SettingsDialogue(Viewer.ViewerFrame viewer) {

		// The false argument makes the dialogue non-modal, so the viewer stays usable while it is
		// open.
		super(viewer, "Settings", false);
				
		setPreferredSize(new Dimension(350, 930));
		setLayout(new FlowLayout());
				
		_dialog = this;
		_viewer = viewer;

		JPanel jpStartFinishOuter = new JPanel();
		jpStartFinishOuter.setBorder(BorderFactory.createTitledBorder("Start / finish line"));
		
		// GridLayout fills row by row, so the four labels form the top row and the four spinners
		// added later sit under them.
		JPanel jpStartFinishInner = new JPanel(new GridLayout(2, 4));
		jpStartFinishInner.setPreferredSize(new Dimension(300, 60));
		jpStartFinishInner.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
		
		jpStartFinishInner.add(new JLabel("x1:"));
		jpStartFinishInner.add(new JLabel("y1:"));
		jpStartFinishInner.add(new JLabel("x2:"));
		jpStartFinishInner.add(new JLabel("y2:"));
		
		// Default JSpinners use an integer number model starting at 0, so the Integer casts in the
		// getters and listeners hold even before setVisible installs bounded models.
		_x1 = new JSpinner();
		_y1 = new JSpinner(); 
		_x2 = new JSpinner();
		_y2 = new JSpinner();		
		
		// Each line spinner pushes its value into the session at once and asks the viewer to
		// redraw, so the line moves as the spinner is dragged; no Apply is needed.
		_x1.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e) {
				_session.x1 = (Integer)_x1.getValue();
				_viewer.redrawInfo();
			}
		});

		_y1.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e) {
				_session.y1 = (Integer)_y1.getValue();
				_viewer.redrawInfo();
			}
		});
		
		_x2.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e) {
				_session.x2 = (Integer)_x2.getValue();
				_viewer.redrawInfo();
			}
		});
		
		_y2.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e) {
				_session.y2 = (Integer)_y2.getValue();
				_viewer.redrawInfo();
			}
		});
		
		jpStartFinishInner.add(_x1);
		jpStartFinishInner.add(_y1);
		jpStartFinishInner.add(_x2);
		jpStartFinishInner.add(_y2);
		
		jpStartFinishOuter.add(jpStartFinishInner);
		add(jpStartFinishOuter);

		
		JPanel jpFindOuter = new JPanel();
		jpFindOuter.setBorder(BorderFactory.createTitledBorder("Kart finding"));
		
		JPanel jpFindInner = new JPanel(new GridBagLayout());
		
		jpFindInner.setPreferredSize(new Dimension(300, 150));
		jpFindInner.setBorder(BorderFactory.createEmptyBorder(0, 10, 5, 10));			
		
		JLabel[] labels = new JLabel[6];
		labels[0] = new JLabel("Too small size: ");
		labels[1] = new JLabel("Combine size: ");
		labels[2] = new JLabel("Combine distance: ");
		labels[3] = new JLabel("Single kart max box size: ");
		labels[4] = new JLabel("Multiple kart box max size: ");
		labels[5] = new JLabel("Multiple kart box kart size: ");

		// create a grid to hold the labels and fill it
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 1.0;
		// Labels in column 0 get weight 2 and spinners in column 1 get weight 3, so extra width is
		// split between them 2:3.
		gbc.weightx = 2.0;
		gbc.gridx = 0;
		// Each label takes row labelNo, matching the row of the spinner added for it below.
		for (int labelNo = 0; labelNo < labels.length; labelNo++) {
			gbc.gridy = labelNo;
			jpFindInner.add(labels[labelNo], gbc);
		}		

		_boxTooSmall = new JSpinner();
		_boxCombineSize = new JSpinner();
		_boxCombineClose = new JSpinner();
		_boxMaxSize = new JSpinner();
		_boxMultiSize = new JSpinner();
		_boxMultiKartSize = new JSpinner();
		
		_boxTooSmall.setToolTipText("Boxes smaller than this (adjusted for lensDistortion) will be rejected");
		_boxCombineSize.setToolTipText("Boxes smaller than this will be combined with larger boxes if close enough");
		_boxCombineClose.setToolTipText("How close by nearest edge that small boxes must be to be combined with larger ones");
		_boxMaxSize.setToolTipText("Boxes smaller than this (after lensDistortion and shadow removal) will be considered a kart, bigger may be considered 2 karts");
		_boxMultiSize.setToolTipText("Boxes up to this size will be considered for having multiple karts");
		_boxMultiKartSize.setToolTipText("The size of a single kart within a multi box (must be at least half of boxTooBig to produce 2 karts)");
		
		gbc.weightx = 3.0;
		gbc.gridx = 1;
		gbc.gridy = 0;
		jpFindInner.add(_boxTooSmall, gbc);
		gbc.gridy = 1;
		jpFindInner.add(_boxCombineSize, gbc);
		gbc.gridy = 2;
		jpFindInner.add(_boxCombineClose, gbc);
		gbc.gridy = 3;
		jpFindInner.add(_boxMaxSize, gbc);
		gbc.gridy = 4;
		jpFindInner.add(_boxMultiSize, gbc);
		gbc.gridy = 5;
		jpFindInner.add(_boxMultiKartSize, gbc);
		
		jpFindOuter.add(jpFindInner);
		
		add(jpFindOuter);
		
		
		
		
		
		JPanel jpMaskOuter = new JPanel();
		jpMaskOuter.setBorder(BorderFactory.createTitledBorder("Track mask"));
		
		JPanel jpMaskInner = new JPanel(new FlowLayout(FlowLayout.LEFT));
		
		jpMaskInner.setPreferredSize(new Dimension(300, 450));
		jpMaskInner.add(new JLabel("Heat map : "));
		
		_heatMap = new ImagePanel();
		
		jpMaskInner.add(_heatMap);
		
		// Two rows of three cells: the three labels fill the first row, and the spinners added
		// after them fill the second row in the same order.
		JPanel jpHeatMapControls = new JPanel(new GridLayout(2, 3));
		
		jpHeatMapControls.setPreferredSize(new Dimension(300, 50));
		
		_heatMapMinTemp = new JSpinner();
		_heatMapMaxTemp = new JSpinner();
		_heatMapMinArea = new JSpinner();
		
		_heatMapMinTemp.setToolTipText("% threshold to max to remove really cold movement spots");
		_heatMapMaxTemp.setToolTipText("% threshold to max to remove too hot spots (like flags!)");
		_heatMapMinArea.setToolTipText("% of total map size of area of contour to remove");
				
		jpHeatMapControls.add(new JLabel("Lower % : "));
		jpHeatMapControls.add(new JLabel("Upper % : "));
		jpHeatMapControls.add(new JLabel("Min area % : "));
		jpHeatMapControls.add(_heatMapMinTemp);
		jpHeatMapControls.add(_heatMapMaxTemp);
		jpHeatMapControls.add(_heatMapMinArea);
		
		jpMaskInner.add(jpHeatMapControls);
		jpMaskInner.add(new JLabel("Mask : "));
		
		_mask = new ImagePanel();
		
		jpMaskInner.add(_mask);
		
		jpMaskOuter.add(jpMaskInner);
		
		add(jpMaskOuter);
		

		JPanel jpOtherOuter = new JPanel();
		jpOtherOuter.setBorder(BorderFactory.createTitledBorder("Other"));
		
		JPanel jpOtherInner = new JPanel(new GridBagLayout());
		
		// The GridBagLayout passed to the constructor is replaced here, so this row is laid out
		// left to right by FlowLayout.
		jpOtherInner.setLayout(new FlowLayout(FlowLayout.LEADING));
		jpOtherInner.setPreferredSize(new Dimension(300, 25));
		
		_drawShapes = new JCheckBox();
		
		jpOtherInner.add(new JLabel("Draw finding shapes: "));
		jpOtherInner.add(_drawShapes);
		
		jpOtherOuter.add(jpOtherInner);
		
		add(jpOtherOuter);
				
		// buttons at the bottom
		JPanel jpButtons = new JPanel();
		jpButtons.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));

		JButton bApply = new JButton("Apply");
		bApply.setMinimumSize(new Dimension(100,50));
		// Marking the viewer dirty first means the next setVisible(true) keeps the current spinner
		// values instead of reloading them from the session.
		bApply.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				_viewer.setDirty(true);
				_viewer.applySettings();
			}
		});
		jpButtons.add(bApply);

		JButton bClose = new JButton("Cancel");
		bClose.setMinimumSize(new Dimension(100,50));
		bClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				// Hides the dialogue without resetting any control; if the viewer is not dirty,
				// the next showing reloads every value from the session.
				_dialog.setVisible(false);
			}
		});
		jpButtons.add(bClose);

		add(jpButtons);
		
		// Key events reach this listener only while the dialogue itself has focus. L asks the
		// viewer to show laps and Escape hands focus back to the viewer.
		addKeyListener(new KeyListener() {
			// listen for key presses and do the appropriate action
			@Override
			public void keyPressed(KeyEvent ev) {
				if (ev.getKeyCode()==KeyEvent.VK_L) {
					viewer.showLaps();
				} else if (ev.getKeyCode()==KeyEvent.VK_ESCAPE) {
					viewer.requestFocus();
				}
			}
			@Override
			public void keyReleased(KeyEvent e) { }
			@Override
			public void keyTyped(KeyEvent ev) { }
		});
		
		
		// Packs after every panel is added so the dialogue is sized from the preferred sizes set
		// above, then centres it on the screen.
		pack();
						
        setLocationRelativeTo(null);
				
	}
	
	public int getX1() {
		return (Integer)_x1.getValue();
	}
	
	public int getY1() {
		return (Integer)_y1.getValue();
	}

	public int getX2() {
		return (Integer)_x2.getValue();
	}
	
	public int getY2() {
		return (Integer)_y2.getValue();
	}
	
	public int getBoxTooSmall() {
		return (Integer)_boxTooSmall.getValue();
	}
	
	public int getBoxCombineSize() {
		return (Integer)_boxCombineSize.getValue();
	}
	
	public int getBoxCombineClose() {
		return (Integer)_boxCombineClose.getValue();
	}
	
	public int getBoxMaxSize() {
		return (Integer)_boxMaxSize.getValue();
	}
	
	public int getBoxMultiSize() {
		return (Integer)_boxMultiSize.getValue();
	}
	
	public int getBoxMultiKartSize() {
		return (Integer)_boxMultiKartSize.getValue();
	}
	
	public int getHeatMapMinTemp() {
		return (Integer)_heatMapMinTemp.getValue();
	}
	
	public int getHeatMapMaxTemp() {
		return (Integer)_heatMapMaxTemp.getValue();
	}
	
	public int getHeatMapMinArea() {
		return (Integer)_heatMapMinArea.getValue();
	}
	
	public boolean getDrawShapes() {
		return _drawShapes.isSelected();
	}
	
	/**
	 * Builds the image paths from the viewer's first file name, lowercased and cut before "_out"
	 * or, if that is absent, before the last dot. For example, "Race1_out.mp4" gives "race1",
	 * which loads "<folder>/race1_heat.png" and "<folder>/race1_mask.png". Needs _session to be
	 * set, which setVisible does before calling this.
	 */
	public void update() {
		
		String file = _viewer.getFile1().getName().toLowerCase();
		int endPos = file.indexOf("_out");
		if (endPos < 0) endPos = file.lastIndexOf(".");
		file = file.substring(0, endPos);
		
		String heatmapFile = _session.folder + "/" + file + "_heat.png";
		String maskFile = _session.folder + "/" + file + "_mask.png";
		
		_heatMap.setImage(heatmapFile);
		_mask.setImage(maskFile);
		
	}
	
	/**
	 * Each setValue fires the spinner's change listener, which writes the coordinate into the
	 * session and redraws, so this also updates the session.
	 */
	public void updateStartFinish(int x1, int y1, int x2, int y2) {
		
		_x1.setValue(x1);
		_y1.setValue(y1);				
		_x2.setValue(x2);
		_y2.setValue(y2);
		
	}
	
	/**
	 * Takes the viewer's session on every showing, so a session swapped in the viewer since the
	 * last showing is picked up.
	 */
	@Override
	public void setVisible(boolean visible) {
		
		// if we are showing the dialogue and have a viewer
		if (visible && _viewer != null) {
			
			// get a handle to the session that should now be in the viewer
			_session = _viewer.getSession();
			
			// if not dirty
			if (!_viewer.getDirty()) {
			
				// set lowest and highest values of the spinner according to video dimensions				
				int videoWidth = _viewer.getImageWidth();
				// The video size caps the line spinners, so the line endpoints cannot leave the
				// frame through the spinners.
				int videoHeight = _viewer.getImageHeight();
			
				// set lowest and highest values and update the appropriate spinners	
				_x1.setModel(new SpinnerNumberModel(_session.x1, 0, videoWidth, 1));	
				_y1.setModel(new SpinnerNumberModel(_session.y1, 0, videoHeight, 1));
				_x2.setModel(new SpinnerNumberModel(_session.x2, 0, videoWidth, 1));
				_y2.setModel(new SpinnerNumberModel(_session.y2, 0, videoHeight, 1));
				
				// Box thresholds start at 1, so none can be set to zero, while the three heat map
				// percentages below allow 0 to 100.
				_boxTooSmall.setModel((new SpinnerNumberModel(_session.boxTooSmall, 1, 20, 1)));
				_boxCombineSize.setModel((new SpinnerNumberModel(_session.boxCombineSize, 1, 50, 1)));
				_boxCombineClose.setModel((new SpinnerNumberModel(_session.boxCombineClose, 1, 50, 1)));
				_boxMaxSize.setModel((new SpinnerNumberModel(_session.boxMaxSize, 1, 100, 1)));
				_boxMultiSize.setModel((new SpinnerNumberModel(_session.boxMultiSize, 1, 200, 1)));
				_boxMultiKartSize.setModel((new SpinnerNumberModel(_session.boxMultiKartSize, 1, 100, 1)));
								
				_heatMapMinTemp.setModel((new SpinnerNumberModel(_session.heatMapMinTemp, 0, 100, 1)));
				_heatMapMaxTemp.setModel((new SpinnerNumberModel(_session.heatMapMaxTemp, 0, 100, 1)));
				_heatMapMinArea.setModel((new SpinnerNumberModel(_session.heatMapMinArea, 0, 100, 1)));
				_drawShapes.setSelected(_session.drawShapes);
				
				update();
			}
			
			// Reports a usage event on every showing, dirty or not; hiding the dialogue does not
			// report one.
			Viewer.sendUsage("settings dialogue");
			
		}
		
		// show the dialogue box
		super.setVisible(visible);
		
	}
	
}
