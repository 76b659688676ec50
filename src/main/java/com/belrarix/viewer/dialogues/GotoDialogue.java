/*
 * A non-modal dialog that moves the viewer to a chosen frame in one of up to two videos. The
 * minutes/seconds spinners and the frame spinner update each other through change listeners, and
 * the _doChanges flag stops these updates from echoing back and forth. The radio buttons choose
 * which grabber supplies the frame maximum and the frame rate used for the conversion, and
 * setVisible refreshes both each time the dialog is shown. Go to takes the difference between the
 * chosen frame and that grabber's current frame and passes it to viewer.moveFrames.
 */
package com.belrarix.viewer.dialogues;

import com.belrarix.viewer.Viewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.bytedeco.javacv.FrameGrabber;

@SuppressWarnings("serial")
public class GotoDialogue extends JDialog {

	/**
	 * Owning viewer, which supplies the grabbers, the session layout and the video under the
	 * mouse.
	 */
	private Viewer.ViewerFrame _viewer;
	/**
	 * Lets the anonymous listeners refer to the dialog, since inside them `this` is the listener.
	 */
	private JDialog _this;
	/**
	 * Hidden by setVisible when there is no second grabber, so only one video can be targeted.
	 */
	private JPanel _panelVideoOuter;
	private JRadioButton _radioVideo1;
	private JRadioButton _radioVideo2;
	private JSpinner _spinnerFrames;
	
	/**
	 * Cleared while one listener writes to the other spinners, so that the change events those
	 * writes fire are ignored instead of converting back again.
	 */
	private boolean _doChanges = true;

	public GotoDialogue(final Viewer.ViewerFrame viewer) {

		super(viewer, "Go to", false);

		_viewer = viewer;
		
		_this = this;

		setLayout(new BorderLayout());
		
		// video panel
		
		JPanel panelVideo = new JPanel();
		panelVideo.setBorder(BorderFactory.createTitledBorder("Video"));
		panelVideo.setLayout(new GridBagLayout());
		
			_radioVideo1 = new JRadioButton("Left", true);
			_radioVideo2 = new JRadioButton("Right");

			// Choosing a video sets the frame spinner's upper bound to that video's length in
			// frames.
			_radioVideo1.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event){
					if (_radioVideo1.isSelected()) {
						SpinnerNumberModel model = (SpinnerNumberModel)_spinnerFrames.getModel();
						model.setMaximum(_viewer.getGrabber1().getLengthInFrames());
					}
				}
			});
			
			_radioVideo2.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event){
					if (_radioVideo2.isSelected()) {
						SpinnerNumberModel model = (SpinnerNumberModel)_spinnerFrames.getModel();
						model.setMaximum(_viewer.getGrabber2().getLengthInFrames());
					}
				}
			});
			
			ButtonGroup group = new ButtonGroup();
			group.add(_radioVideo1);
			group.add(_radioVideo2);
			
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.insets = new Insets(2, 10, 2, 10);
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.gridwidth = 1;
			panelVideo.add(_radioVideo1, gbc);
			gbc.gridx = 1;
			panelVideo.add(_radioVideo2, gbc);
			
		_panelVideoOuter = new JPanel();
		_panelVideoOuter.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		_panelVideoOuter.add(panelVideo);
		
		add(_panelVideoOuter, BorderLayout.NORTH);
		
		// duration panel
		
		JPanel panelLocation = new JPanel();
		panelLocation.setBorder(BorderFactory.createTitledBorder("Location"));
		panelLocation.setLayout(new GridBagLayout());
		
			
			final JSpinner spinnerMinutes = new JSpinner(new SpinnerNumberModel(0, 0, 59, 1));
			final JSpinner spinnerSeconds = new JSpinner(new SpinnerNumberModel(0, 0, 59, 1));
			// The maximum starts at 1 and is raised to the video length in setVisible and the
			// radio listeners.
			_spinnerFrames = new JSpinner(new SpinnerNumberModel(1, 1, 1, 1));
			
			_spinnerFrames.addChangeListener(new ChangeListener(){
				public void stateChanged(ChangeEvent e) {
					if (_doChanges) {
						// Converts frames to time with the selected video's rate: at 25 fps, 1600
						// frames gives 1600 / 1500 = 1 minute and (int)(1600 / 25) % 60 = 4
						// seconds.
						double frameRate = getFrameRate();
						int totalFrames = (int)_spinnerFrames.getValue();
						_doChanges = false;
						spinnerMinutes.setValue(totalFrames / (int)(60 * frameRate));
						spinnerSeconds.setValue((int)(totalFrames / frameRate) % 60);
						_doChanges = true;
					}
				}
			});
						
			// The spinner counts frames from 1, one more than the grabber's frame number, and the
			// Go to handler uses the same offset.
			_spinnerFrames.setValue(viewer.getGrabber1().getFrameNumber() + 1);
			
			// One listener serves both minutes and seconds, and it always rebuilds the frame count
			// from both values.
			ChangeListener durationChangeListener = new ChangeListener(){
				public void stateChanged(ChangeEvent e) {
					if (_doChanges) {              
						double frameRate = getFrameRate();
						int minutes = (int)spinnerMinutes.getValue();
						int seconds = (int)spinnerSeconds.getValue();
						_doChanges = false;
						// At 25 fps, 1 minute 4 seconds gives 1 * 60 * 25 + 4 * 25 = 1600 frames. No
						// time goes before the first frame, 1.
						_spinnerFrames.setValue(Math.max(1, (int)(minutes * 60 * frameRate + seconds * frameRate)));
						_doChanges = true;
					}  
				}
			};
			
			spinnerMinutes.addChangeListener(durationChangeListener);
			spinnerSeconds.addChangeListener(durationChangeListener);
		        
	        gbc.gridx = 0;
	        gbc.gridy = 0;
	        gbc.gridwidth = 1;
	        gbc.anchor = GridBagConstraints.WEST;
	        panelLocation.add(new JLabel("Minutes:"), gbc);
	               
	        gbc.gridx = 1;
	        panelLocation.add(new JLabel("Seconds:"), gbc);
	        
	        gbc.gridx = 0;
	        gbc.gridy = 1;
	        gbc.anchor = GridBagConstraints.CENTER;
	        gbc.fill = GridBagConstraints.HORIZONTAL;
	        panelLocation.add(spinnerMinutes, gbc);
	        
	        gbc.gridx = 1;
	        panelLocation.add(spinnerSeconds, gbc);
	        
	        gbc.gridx = 0;
	        gbc.gridy = 2;
	        gbc.gridwidth = 2;
	        gbc.anchor = GridBagConstraints.WEST;
	        panelLocation.add(new JLabel("Frames:"), gbc);
	        
	        gbc.gridx = 0;
	        gbc.gridy = 3;
	        gbc.gridwidth = 2;
	        gbc.fill = GridBagConstraints.HORIZONTAL;
	        gbc.anchor = GridBagConstraints.CENTER;
	        gbc.insets = new Insets(0, 10, 10, 10);
	        panelLocation.add(_spinnerFrames, gbc);
		
		JPanel panelDurationOuter = new JPanel();
		panelDurationOuter.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		panelDurationOuter.add(panelLocation);
		
		add(panelDurationOuter, BorderLayout.CENTER);
		
		// bottom buttons
		
		JPanel panelButtons = new JPanel();
		panelButtons.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		
		final JButton buttonCancel = new JButton("Cancel");
		final JButton buttonGoto = new JButton("Go to");
		
		panelButtons.add(buttonCancel, gbc);
		panelButtons.add(buttonGoto, gbc);
		
		add(panelButtons, BorderLayout.SOUTH);
		
		// select the frames text when it gains focus
		
		((JSpinner.DefaultEditor)_spinnerFrames.getEditor()).getTextField().addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent evt) {
				// Deferred so the selection runs after the focus event has been fully processed.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						((JSpinner.DefaultEditor)_spinnerFrames.getEditor()).getTextField().selectAll();
					}
				});
			}
		});
		
		// key listeners for enter and escape keys 
		
		((JSpinner.DefaultEditor)_spinnerFrames.getEditor()).getTextField().addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent ev) {}
			
			public void keyPressed(KeyEvent ev) {}
		
			// Enter performs Go to and returns focus to the viewer; Escape only returns focus and
			// leaves the dialog open.
			public void keyReleased(KeyEvent ev) {
				if (ev.getKeyCode() == KeyEvent.VK_ENTER) {
					buttonGoto.doClick();
					viewer.requestFocus();
				} else if (ev.getKeyCode() == KeyEvent.VK_ESCAPE) {
					viewer.requestFocus();
				}
			}
			
		});
		
		// action listeners for buttons
		
		buttonCancel.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ev){
				setVisible(false);
			}
		});
		buttonGoto.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ev){
				// The frame is read through the value's text form.
				int goFrame = Integer.parseInt( _spinnerFrames.getValue().toString() );
				int videoNumber = 1;
				int currentFrame = viewer.getGrabber1().getFrameNumber() + 1;
				// Video 2 is used only when a second grabber exists and its button is selected; in
				// every other case the move applies to video 1.
				if (viewer.getGrabber2() != null && _radioVideo2.isSelected()) {
					videoNumber = 2;
					currentFrame = viewer.getGrabber2().getFrameNumber() + 1;
				}
				// The move is relative: with goFrame 100 and a grabber frame number of 49,
				// currentFrame is 50 and the viewer moves 50 frames forward. A difference of zero
				// makes no call.
				int moveFrames = goFrame - currentFrame;
				if (moveFrames != 0) {
					viewer.moveFrames(moveFrames, videoNumber);
				}
				viewer.requestFocus();
			}
		});
		
		// When two videos are shown and the dialog spans the viewer's centre line (the vertical
		// midline in the horizontal layout, the horizontal one otherwise), moving the pointer into
		// the dialog selects the video that the viewer reports under the mouse.
		MouseAdapter enterListener = new MouseAdapter(){
			
			@Override
			public void mouseEntered(MouseEvent event) {
				boolean crossesCentre = false;
				if (_viewer.getGrabber2() != null) {
					if (_viewer.getSession().horizontal) {
						int x = _this.getX();
						int w = _this.getWidth();
						int cx = _viewer.getWidth() / 2;
						if ( cx > x && cx < (x + w)) {
							crossesCentre = true;
						}
					} else {
						int y = _this.getY();
						int h = _this.getHeight();
						int cy = _viewer.getHeight() / 2;
						if ( cy > y && cy < (y + h)) {
							crossesCentre = true;
						}
					}
				}
				if (crossesCentre) {
					int videoNumber = _viewer.getMouseVideoNumber();
					// a click, unlike setSelected, runs the listener that sets the frame maximum
					if (videoNumber == 1 && ! _radioVideo1.isSelected()) _radioVideo1.doClick(0);
					if (videoNumber == 2 && ! _radioVideo2.isSelected()) _radioVideo2.doClick(0);
				}
			}
			
			@Override
			public void mouseExited(MouseEvent event) {
			}
    	
		};
		
		// Consumes mouse-move events on components inside this dialog.
		MouseMotionListener motionListener = new MouseMotionAdapter(){
			@Override
			public void mouseMoved(MouseEvent e) {
				if(SwingUtilities.isDescendingFrom(e.getComponent(), _this))
					e.consume(); 
			}
		};
		
		// These listeners are attached only to the content pane's direct children, the three outer
		// panels, and not to the controls inside them.
		for (Component comp: getContentPane().getComponents()) {
			comp.addMouseListener(enterListener);
			comp.addMouseMotionListener(motionListener);
		}
				
	}
	
	/**
	 * Uses the rate of the video the move will apply to, following the same rule as the Go to
	 * handler, so time and frame values match that video.
	 */
	private double getFrameRate() {
		double frameRate = _viewer.getGrabber1().getFrameRate();
		if (_viewer.getGrabber2() != null && _radioVideo2.isSelected()) {
			frameRate = _viewer.getGrabber2().getFrameRate();
		}
		return frameRate;
	}
	
	/**
	 * Each time the dialog is shown, the frame maximum, button labels and selected video are reset
	 * to the viewer's current state; hiding passes straight through.
	 */
	public void setVisible(boolean visible) {
		if (visible) {
			FrameGrabber grabber1 = _viewer.getGrabber1();
			FrameGrabber grabber2 =  _viewer.getGrabber2();
			SpinnerNumberModel model = (SpinnerNumberModel)_spinnerFrames.getModel();
			// Video 1's length is set first; in the two-video case the doClick below replaces it
			// with the selected video's length. If the mouse is over neither video, the previous
			// selection stays but the bound stays at video 1's length.
			model.setMaximum(grabber1.getLengthInFrames());
			if (grabber2 == null) {
				_panelVideoOuter.setVisible(false);
				_radioVideo1.setSelected(true);
			} else {
				_panelVideoOuter.setVisible(true);
				// The labels follow the session layout: Left/Right for side-by-side videos,
				// Top/Bottom otherwise.
				if (_viewer.getSession().horizontal) {
					_radioVideo1.setText("Left");
					_radioVideo2.setText("Right");
				} else {
					_radioVideo1.setText("Top");
					_radioVideo2.setText("Bottom");
				}
				int videoNumber = _viewer.getMouseVideoNumber();
				if (videoNumber == 1) _radioVideo1.doClick(0);
				if (videoNumber == 2) _radioVideo2.doClick(0);
			}
			((JSpinner.DefaultEditor)_spinnerFrames.getEditor()).getTextField().requestFocus();		
			// Pack runs after the video panel's visibility has been set, so the dialog is sized
			// with or without that panel.
			pack();
			// Usage is reported on every show, not only the first.
			Viewer.sendUsage("goto dialogue");
		} 
		super.setVisible(visible);
	}

}
