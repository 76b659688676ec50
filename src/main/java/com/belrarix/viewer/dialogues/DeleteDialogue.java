/*
 * Asks the user to confirm deleting a file through a modal dialogue that is built and shown from
 * the constructor, so the constructor does not return until the dialogue is hidden. Yes calls back
 * into the owning viewer frame to delete, No only hides, and the checkbox pushes its state to the
 * frame as a don't-ask-again setting. When no frame is given, either button ends the process
 * instead. Each time the dialogue is shown, focus goes to No and a usage event is sent.
 */
package com.belrarix.viewer.dialogues;

import com.belrarix.viewer.Viewer;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

@SuppressWarnings("serial")
public class DeleteDialogue extends JDialog {

	private Viewer.ViewerFrame _viewer;

	private JCheckBox _checkbox;

	private JButton _buttonYes;
	private JButton _buttonNo;

    public DeleteDialogue(Viewer.ViewerFrame viewer) {

        super(viewer, "Delete file?", true);
        
        this._viewer = viewer;

        setSize(300, 150);

    	setLayout(new BorderLayout());

	    JPanel panelWarning = new JPanel();
	    panelWarning.setBorder(new EmptyBorder(10, 10, 0, 10));
	    
	    Icon warningIcon = UIManager.getIcon("OptionPane.warningIcon");  
	    JLabel warningLabel = new JLabel("Are you sure you want to delete this file?", warningIcon, JLabel.LEFT);
	
	    panelWarning.add(warningLabel);
	    
	    add(panelWarning, BorderLayout.NORTH);
    	
	    _checkbox = new JCheckBox("Don't ask again");
	    // Fires on every toggle, so the frame's setting follows the box in both directions, not
	    // only when the dialogue closes.
	    _checkbox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				boolean checked = _checkbox.isSelected();
				if (_viewer != null) {
					_viewer.setDeleteNoAsk(checked);
				}
			}
	    });

	    JPanel panelCheckBox = new JPanel();
	    panelCheckBox.setBorder(new EmptyBorder(0, 10, 0, 10));
	    
	    panelCheckBox.add(_checkbox);
	    add(panelCheckBox, BorderLayout.CENTER);
	    
	    
	    _buttonYes = new JButton("Yes");
	    _buttonYes.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				if (_viewer == null) {
					System.exit(0);
				} else {
					_viewer.deleteFile();
				}
				// Hides after the delete call returns; with no frame, the exit above means this
				// line is not reached.
				setVisible(false);
			}
	    });
	    
	    _buttonNo = new JButton("No");
	    _buttonNo.requestFocus();
	    _buttonNo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				setVisible(false);
				if (_viewer == null) {
					System.exit(0);
				}
			}
	    });
	    
	    JPanel panelButtons = new JPanel();
	    panelButtons.setBorder(new EmptyBorder(10, 10, 10, 10));
	    
	    panelButtons.add(_buttonYes);
	    panelButtons.add(_buttonNo);
	    
	    add(panelButtons, BorderLayout.SOUTH);

        pack();
        // Because the dialogue is modal, this call blocks until a button hides it.
        setVisible(true);
        
    }

    @Override
    public void setVisible(boolean visible) {
    	if (visible) {
            // Puts keyboard focus on the non-destructive choice each time the dialogue appears.
            _buttonNo.requestFocus();
			Viewer.sendUsage("delete dialogue");
    	}
    	super.setVisible(visible);
    }

}
