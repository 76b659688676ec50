package com.belrarix.viewer.dialogues;

import com.belrarix.viewer.Viewer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

@SuppressWarnings("serial")
public class MessageDialogue extends JDialog {

	private Viewer.ViewerFrame _viewer;
	private JTextArea _text;
	private JButton _closeButton;

	/**
	 * Modeless, like help. A null viewer is accepted; closing then ends the process, as nothing
	 * else is open.
	 */
	public MessageDialogue(Viewer.ViewerFrame viewer) {

		super(viewer, "Rapid Viewer", false);

		_viewer = viewer;

		// the window's own close ends the process too when there is no viewer
		if (_viewer == null)
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		setLayout(new BorderLayout(10, 10));

		// long text, such as a session's JSON, scrolls
		_text = new JTextArea();
		_text.setEditable(false);
		_text.setLineWrap(true);
		_text.setWrapStyleWord(true);
		_text.setBorder(new EmptyBorder(10, 10, 10, 10));

		JScrollPane scrollPane = new JScrollPane(_text);
		scrollPane.setPreferredSize(new Dimension(500, 300));
		add(scrollPane, BorderLayout.CENTER);

		_closeButton = new JButton("Close");
		_closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				// without a viewer there is nothing else open, so exit
				if (_viewer == null)
					System.exit(0);
			}
		});

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.setBorder(new EmptyBorder(0, 10, 10, 10));
		buttonPanel.add(_closeButton);
		add(buttonPanel, BorderLayout.SOUTH);

		pack();

		setLocationRelativeTo(_viewer);
	}

	/**
	 * Shows the text from its start and focuses Close.
	 */
	public void show(String message) {
		_text.setText(message);
		_text.setCaretPosition(0);
		setVisible(true);
		_closeButton.requestFocus();
		Viewer.sendUsage("message dialogue");
	}

}
