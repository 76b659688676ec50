/*
 * Gathers export options in a modeless dialogue: still image or video, whether to open the result,
 * and for video a duration, a playback speed and a marker wait mode. The minutes, seconds and
 * frames spinners are kept in step through calculateFrames and a reverse listener, and the
 * _doChanges flag stops each update from echoing back. The frame rate used for that arithmetic is
 * refreshed from the viewer's grabbers in setVisible before the frames are recomputed. Export
 * either saves an image through the viewer, or builds a timestamped .mp4 path, lets the user
 * confirm it and hands the chosen settings to a new ExportThread.
 */
package com.belrarix.viewer.dialogues;

import com.belrarix.viewer.Viewer;
import com.belrarix.viewer.threads.ExportThread;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public class ExportDialogue extends JDialog {

	/**
	 * Pairs a label, shown in a combo box through toString, with the integer code that is passed
	 * on to the export.
	 */
	public static class ComboItem {
		
		private String _displayName;
		private int _value;
	
		public ComboItem(String displayName,int value) {
			_displayName = displayName;
			_value = value;
		}
	
		public int getValue() {
			return _value;
		}
	
		@Override
		public String toString() {
			return _displayName;
		}
	
	}

	private Viewer.ViewerFrame _viewer;

	private JRadioButton _radioImage;
	private JRadioButton _radioVideo;
	
	private JCheckBox _checkboxOpen;

	private JSpinner _spinnerMinutes;
	private JSpinner _spinnerSeconds;
	private JSpinner _spinnerFrames;
	
	private JComboBox<ComboItem> _comboSpeed;
	
	private JPanel _panelWait;

	private JButton _buttonCancel;
	private JButton _buttonExport;

	/**
	 * Frames per second used to convert between time and frame counts; it starts at 30 and is
	 * replaced in setVisible from the loaded video grabbers.
	 */
	private double _frameRate = 30d;

	/**
	 * False while one spinner is being set from another, so the listeners skip their own updates
	 * and the two sides do not loop.
	 */
	private boolean _doChanges = true;

	public ExportDialogue(Viewer.ViewerFrame viewer) {

		super(viewer, "Export", false);

		_viewer = viewer;

		setLayout(new BorderLayout());

		JPanel panelTop = new JPanel(new GridLayout(2, 1));
		panelTop.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

		_radioImage = new JRadioButton("Image");
		_radioVideo = new JRadioButton("Video", true);

		ButtonGroup group = new ButtonGroup();
		group.add(_radioImage);
		group.add(_radioVideo);

		JPanel panelRadioButtons = new JPanel();
		panelRadioButtons.add(_radioImage);
		panelRadioButtons.add(_radioVideo);

		panelTop.add(panelRadioButtons);

		_checkboxOpen = new JCheckBox("Open when finished", true);

		panelTop.add(_checkboxOpen);

		add(panelTop, BorderLayout.NORTH);

		final JPanel panelVideoSettingsOuter = new JPanel();
		panelVideoSettingsOuter.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		final JPanel panelVideoSettings = new JPanel();
		panelVideoSettings.setBorder(BorderFactory.createTitledBorder("Video settings"));
		panelVideoSettings.setLayout(new GridBagLayout());

		_spinnerMinutes = new JSpinner(new SpinnerNumberModel(0, 0, 59, 1));
		_spinnerSeconds = new JSpinner(new SpinnerNumberModel(0, 0, 59, 1));
		// The upper bound is fixed here at 90 seconds' worth of frames at the starting rate, which
		// is 2700.
		_spinnerFrames = new JSpinner(new SpinnerNumberModel(0, 0, (int) (90 * _frameRate), 1));

		GridBagConstraints gbc = new GridBagConstraints();

		gbc.insets = new Insets(2, 10, 2, 10);

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.WEST;
		panelVideoSettings.add(new JLabel("Minutes:"), gbc);

		gbc.gridx = 1;
		gbc.gridy = 0;
		panelVideoSettings.add(new JLabel("Seconds:"), gbc);

		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panelVideoSettings.add(_spinnerMinutes, gbc);

		gbc.gridx = 1;
		gbc.gridy = 1;
		panelVideoSettings.add(_spinnerSeconds, gbc);
		
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.WEST;
		panelVideoSettings.add(new JLabel("Frames:"), gbc);

		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.CENTER;
		panelVideoSettings.add(_spinnerFrames, gbc);
		
		gbc.gridx = 0;
		gbc.gridy = 4;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.WEST;
		panelVideoSettings.add(new JLabel("Speed:"), gbc);
		
		// Negative values are slowdowns by that divisor and positive values are speed-ups; there
		// is no 0 or -1, so real time is 1.
		ComboItem[] speedItems = { new ComboItem("x 1/5 (One fifth speed)", -5) , new ComboItem("x 1/4 (Quarter speed)", -4)
								 , new ComboItem("x 1/3 (Third speed)", -3) , new ComboItem("x 1/2 (Half speed)", -2)
								 , new ComboItem("x 1 (Real time)", 1) , new ComboItem("x 2 (Twice speed)", 2)
								 , new ComboItem("x 3 (Three times speed)", 3) , new ComboItem("x 4 (Four times speed)", 4)
								 , new ComboItem("x 5 (Five times speed)", 5) };
		
		_comboSpeed = new JComboBox<ComboItem>(speedItems);
		
		// Preselects the entry that matches the viewer's current speed with its sign flipped. For
		// example, a viewer speed of 2 gives -2, Half speed, while 0, 1 or -1 all map to Real
		// time. When nothing matches, the combo keeps its first item.
		int speed = _viewer.getSpeed() * -1;
		if (Math.abs(speed) <= 1) speed = 1;		

		for (int i = 0; i < speedItems.length; i++) {
			ComboItem speedItem = speedItems[i];
			if (speed == speedItem.getValue()) {
				_comboSpeed.setSelectedIndex(i);
				break;
			}
		}
		
		gbc.gridx = 0;
		gbc.gridy = 5;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(0, 10, 10, 10);
		panelVideoSettings.add(_comboSpeed, gbc);
		
		// Holds the marker wait choice; setVisible hides it unless a second video and at least two
		// markers exist.
		_panelWait = new JPanel(new GridLayout(2, 1));
		
		gbc.gridx = 0;
		gbc.gridy = 6;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		panelVideoSettings.add(_panelWait, gbc);
		
		// Codes 0, 1 and 2 are passed unchanged to ExportThread as the wait mode.
		ComboItem[] waitOptions = { new ComboItem("Don't wait at markers", 0) , new ComboItem("Wait at markers", 1)
								  , new ComboItem("Wait between markers", 2) };
		
		JComboBox<ComboItem> comboWait = new JComboBox<ComboItem>(waitOptions);
		
		_panelWait.add(new JLabel("Marker wait type:"));
		_panelWait.add(comboWait);
		
		panelVideoSettingsOuter.add(panelVideoSettings);

		JPanel panelMain = new JPanel();
		panelMain.setLayout(new BorderLayout());
		
		panelMain.add(panelVideoSettingsOuter, BorderLayout.CENTER);
		
		add(panelMain, BorderLayout.CENTER);

		_buttonCancel = new JButton("Cancel");
		_buttonExport = new JButton("Export");

		JPanel panelButtons = new JPanel();
		panelButtons.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
		panelButtons.add(_buttonCancel);
		panelButtons.add(_buttonExport);

		add(panelButtons, BorderLayout.SOUTH);
		
		// Image export needs no video settings, so the panel is hidden and the dialogue is
		// repacked to shrink it.
		_radioImage.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				panelVideoSettings.setVisible(false);
				pack();
			}
		});

		_radioVideo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {				
				panelVideoSettings.setVisible(true);
				pack();
			}
		});

		ChangeListener durationChangeListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (_doChanges) {
					calculateFrames();
				}
			}
		};

		_spinnerMinutes.addChangeListener(durationChangeListener);		
		_spinnerSeconds.addChangeListener(durationChangeListener);

		_spinnerFrames.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (_doChanges) {
					// Splits a frame count into minutes and seconds. At 30 fps, 4000 frames gives
					// 4000/1800 = 2 minutes and (int) 133.3 % 60 = 13 seconds, dropping the
					// leftover frames.
					int totalFrames = (int) _spinnerFrames.getValue();
					_doChanges = false;
					_spinnerMinutes.setValue(totalFrames / (int) (60 * _frameRate));
					_spinnerSeconds.setValue((int) (totalFrames / _frameRate) % 60);
					_doChanges = true;
				}
			}
		});

		// Fires the duration listener, so the frames spinner starts at 5 seconds' worth of frames,
		// 150 at 30 fps.
		_spinnerSeconds.setValue(5);

		_buttonCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});

		_buttonExport.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				
				// get open checkbox
				boolean open = _checkboxOpen.isSelected();
				
				if (_radioVideo.isSelected()) {		
		            
					// get the default working folder
		            File workingFolderExport = _viewer.getWorkingFolderExport();
		            	
					// if it's not set, then use the folder of the main input file
					if (workingFolderExport == null) workingFolderExport = _viewer.getFile1().getParentFile();
						            
		            // The default name joins both input names, each stripped of its extension and
		            // followed by an underscore, then a timestamp with a two-digit year. For
		            // inputs a.mov and b.mov this gives a_b_ plus yyMMddHHmmss plus .mp4 in the
		            // working export folder.
		            SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
		
		            String filePath = workingFolderExport + File.separator + removeFileExtenstion(_viewer.getFile1()) + removeFileExtenstion(_viewer.getFile2()) + dateFormat.format(new Date()) + ".mp4";
		                    
		            File selectedFile = new File(filePath);
		            
		            // The duration is taken in frames, not seconds.
		            int duration = Integer.parseInt(_spinnerFrames.getValue().toString());
		            
					// When the picker returns null, nothing is exported and the dialogue stays
					// open.
					File file = _viewer.pickFileSaveVideo(selectedFile);
					if (file != null) {
						
						// if the file exists warn the user that it will be replaced
						if (file.exists()) {
							// give the user a chance to bail here
							if (_viewer.showFileExistsConfirmDialogue(file.getName()) != JOptionPane.OK_OPTION) return;
						}
						
						int speed = ((ComboItem) _comboSpeed.getSelectedItem()).getValue();
						
						int wait = ((ComboItem) comboWait.getSelectedItem()).getValue();
						
						// The open flag travels with the other settings rather than being handled
						// here.
						new ExportThread(_viewer, file, open, duration, speed, wait);
						
						// set the default save folder the parent folder of the file just saved
						_viewer.setWorkingFolderExport(file.getParentFile());
	
						setVisible(false);
					}		
										
				} else {
					// In the image branch, the dialogue closes only when a file came back. If Open
					// when finished is ticked, the saved image opens in a new viewer frame queued
					// on the event thread.
					File file = _viewer.saveImage();
					if (file != null) {
						setVisible(false);
					}
					if (open && file != null) {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								new Viewer.ViewerFrame(file.getPath(), null);
							}
						});
					}
				}
			}			
		});
		
		panelVideoSettings.setVisible(true);

	}

	/**
	 * Returns the name without its last extension, plus an underscore, for building the default
	 * video name. clip.v1.mp4 gives clip.v1_. A name with no dot, or one whose only dot comes
	 * first such as .cfg, stays whole, giving .cfg_. Null gives an empty string, so a missing
	 * second input adds nothing.
	 */
	public String removeFileExtenstion(File file) {

		if (file == null) return "";

		// get file name and strip extension
		String fileName = file.getName(); 
		int extPos = fileName.lastIndexOf(".");

		if(extPos>0) {
		    fileName = fileName.substring(0,extPos);
		}
		return fileName + "_";
	}

	/**
	 * Rebuilds the frame count from minutes and seconds at the current rate, with the listeners
	 * muted so the frames listener does not write back. For example, 1 minute 5 seconds at 30 fps
	 * gives 1800 + 150 = 1950.
	 */
	public void calculateFrames() {                	
		_doChanges = false;
		int minutes = (int) _spinnerMinutes.getValue();
		int seconds = (int) _spinnerSeconds.getValue();       
		_spinnerFrames.setValue((int)(minutes * 60 * _frameRate + seconds * _frameRate));
		_doChanges = true;
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
						
			// The rate comes from the first grabber when it exists. When the wait panel applies,
			// the rate is raised to the second grabber's if that is higher. Frames are then
			// recomputed so the shown time stays the same under the new rate.
			if (_viewer.getGrabber1() != null) {
				_frameRate = _viewer.getGrabber1().getFrameRate();
			}
			
			if (_viewer.getGrabber2() == null || _viewer.getSession().markers == null || _viewer.getSession().markers.size() < 2) {
				_panelWait.setVisible(false);
			} else {
				_panelWait.setVisible(true);
				double frameRate2 = _viewer.getGrabber2().getFrameRate();
				if (frameRate2 > _frameRate) _frameRate = frameRate2;
			}
								
			calculateFrames();
			_buttonExport.grabFocus();
			pack();
			Viewer.sendUsage("export dialogue");
		}
		super.setVisible(visible);
	}

}
