package com.belrarix.viewer.dialogues;

import com.belrarix.karting.Session;
import com.belrarix.viewer.Viewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

public class LapsDialogue extends JDialog {
	
	private Viewer.ViewerFrame _viewer;
	/**
	 * Lets the anonymous listeners reach the dialogue, since "this" there is the inner class.
	 */
	private LapsDialogue _this;
	private JTable _table;
	private List<Session.Kart> _karts;
	private List<Integer> _fastestLaps;
	private int _fastestKart;
	private List<String> _selectedLapKeys;
	
	public LapsDialogue(final Viewer.ViewerFrame viewer) {
		
		super(viewer, "Laps", false);
		
		_this = this;
		_viewer = viewer;
		
		_karts = new ArrayList<Session.Kart>();
		
		_table = new JTable();
		_table.setFillsViewportHeight(true);
		_table.setRowSelectionAllowed(false);
		
		_selectedLapKeys = new ArrayList<String>();
		
		DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer() {
			
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				
				Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column );
				
			    if (isSelected) {
			    	((JComponent) component).setBorder(null);
			    }
				
			    if (column > 0) {
			    	setHorizontalAlignment(RIGHT);
			    } else {
			    	setHorizontalAlignment(LEFT);
			    }
				
				int fastestColumn = _fastestLaps.get(row);
				
				// Column 0 holds the kart number, so lap index j appears in column j + 1. The first
				// lap never qualifies, so index 0 means the kart has no fastest lap.
				if (column - 1 == fastestColumn && fastestColumn > 0) {
					if (row == _fastestKart) {
						component.setForeground(Color.magenta);
					} else {
						component.setForeground(Color.blue);
					}
				} else {
					component.setForeground(Color.black);
				}
				
				String key = getKey(row, column);
				
				if (_selectedLapKeys.contains(key)) {
					// The first key in the selection is the primary lap and is drawn green; any
					// others are yellow.
					if (_selectedLapKeys.indexOf(key) == 0) {
						component.setBackground(Color.green);
					} else {
						component.setBackground(Color.yellow);
					}
				} else {
					Color color = Color.lightGray;
					if (column > 0) {
						// get the kart
						Session.Kart k = _karts.get(row);
						if (k.laps.size() >= column) {
							// if lap is complete colour it white
							if (k.laps.get(column - 1).complete) {
								color = Color.white;
							}
						}
					}
					component.setBackground(color);
				}
				
			    return component;
			    
			}
			
		};
		
		_table.setDefaultRenderer(Object.class, cellRenderer);
		
		// Swing's own selection colours match the dialog so they stay invisible; the selection is
		// drawn from _selectedLapKeys instead.
		_table.setSelectionBackground(getBackground());
		_table.setSelectionForeground(getForeground());
		
		JTableHeader header = _table.getTableHeader();
		header.setReorderingAllowed(false);
		header.setResizingAllowed(false);
		
		_table.addMouseListener(new MouseAdapter() {
			
			public void mouseClicked(MouseEvent e) {
				
				// get the row and column
				int row = _table.rowAtPoint(e.getPoint());
				int column = _table.columnAtPoint(e.getPoint());
				
				// ignore clicks outside any cell
				if (row < 0 || column < 0) return;
				
				// if column is zero
				if (column == 0) {
					// get the kart
					Session.Kart kart = _karts.get(row);
					// get the kart position
					Session.P p = kart.getFrameP(_viewer.getCurrentFrame1());
					// if we have one
					if (p != null) {
						// centre the session on the kart
						_viewer.centre(p.x, p.y);
					}
				// not column zero so maybe a lap
				} else {
					// get the current table value
					Object data = _table.getValueAt(row, column);
					// if not empty
					if (data != null) {
						// get the key
						String key = getKey(row, column);
						// if right button
						if (e.getButton() == MouseEvent.BUTTON3) {
							if (_selectedLapKeys.contains(key)) {
								_selectedLapKeys.remove(key);
							}
						// any other button
						} else {
							// if shift down (new selection)
							if (_viewer.isShiftDown()) {
								// clear the previously selected keys
								_selectedLapKeys.clear();
								// add the new selection
								_selectedLapKeys.add(key);
							// otherwise add to or remove from selection
							} else {
								// if selected laps contain key
								if (_selectedLapKeys.contains(key)) {
									// if first selection
									if (_selectedLapKeys.indexOf(key) == 0) {
										// remove from selection
										_selectedLapKeys.remove(key);
									// not first selection
									} else {
										// remove from selection
										_selectedLapKeys.remove(key);
										// add to front of list
										_selectedLapKeys.add(0, key);
									}
								} else {
									_selectedLapKeys.add(key);
								}
							}
						}
						// repaint table
						_this.repaint();
						// list of selected karts
						List<Session.Kart> selectedKarts = new ArrayList<Session.Kart>();
						// list of selected laps
						List<Session.Lap> selectedLaps = new ArrayList<Session.Lap>();
						// loop through the selected kart keys
						for (String selectedKey : _selectedLapKeys) {
							// add the kart and lap to the respective list
							selectedKarts.add(getKart(selectedKey));
							// getKart and getLap return null when a key's indexes fall outside the
							// current karts or laps.
							selectedLaps.add(getLap(selectedKey));
						}
						// select the laps
						_viewer.selectLaps(selectedKarts, selectedLaps);
					}
				}
				
			}
		});
		
		// Keys typed while the table has focus also go to the viewer's key listener.
		_table.addKeyListener(viewer.getKeyListener());
		
		JScrollPane scrollPane = new JScrollPane(_table);
		add(scrollPane);
		
		setMinimumSize(new Dimension(120, 86));
		
		showSession(viewer.getSession());
		updateSelection(_viewer.getSelectedKarts(), _viewer.getSelectedLaps());
		
	}
	
	/**
	 * Keys are "row.lapIndex", with the lap index one less than the column, e.g. row 2 column 3
	 * gives "2.2"; rows refer to the sorted _karts.
	 */
	private String getKey(int row, int column) {
		return row + "." + (column - 1);
	}
	
	private Session.Kart getKart(String key) {
		Session.Kart kart = null;
		String[] keyParts = key.split("\\.");
		int kartIndex = Integer.parseInt(keyParts[0]);
		if (_karts.size() > kartIndex) {
			kart = _karts.get(kartIndex);
		}
		return kart;
	}
	
	private Session.Lap getLap(String key) {
		Session.Lap lap = null;
		String[] keyParts = key.split("\\.");
		int kartIndex = Integer.parseInt(keyParts[0]);
		int lapIndex = Integer.parseInt(keyParts[1]);
		if (_karts.size() > kartIndex) {
			Session.Kart kart = _karts.get(kartIndex);
			if (kart.laps.size() > lapIndex) {
				lap = kart.laps.get(lapIndex);
			}
		}
		return lap;
	}
	
	public void showSession(Session session) {
		// The table is rebuilt only on the first call or when the viewer is finding to frame;
		// otherwise the dialogue is just shown again.
		if (_fastestLaps == null || _viewer.isFindToFrame()) {
			_fastestLaps = new ArrayList<Integer>();
			_selectedLapKeys = new ArrayList<String>();
			double minLap = Double.POSITIVE_INFINITY;
			DecimalFormat decimalFormat = new DecimalFormat("0.000");
			_karts.clear();
			if (session.karts != null) _karts.addAll(session.karts);
			// sort the karts by number
			_karts.sort(new Comparator<Session.Kart>() {
		        public int compare(Session.Kart k1, Session.Kart k2) {
		            return k1.number - k2.number;
		        }
		    });
			int kartCount = _karts.size();
			int lapsCount = session.getLapsSize();
			String[] columnNames = new String[lapsCount + 1];
			columnNames[0] = "Kart";
			for (int i = 1;i <= lapsCount; i++) {
				columnNames[i] = "Lap " + i;
			}
			// Cells for laps a kart does not have stay null, which the click handler treats as
			// empty.
			Object[][] data = new String[kartCount][lapsCount + 1];
			for (int i = 0; i < kartCount; i++) {
				Session.Kart kart = _karts.get(i);
				data[i][0] = kart.number + "";
				double minKartLap = Double.POSITIVE_INFINITY;
				int minLapIndex = 0;
				for (int j = 0; j < lapsCount; j++) {
					if (kart.laps.size() > j) {
						Session.Lap lap = kart.laps.get(j);
						// correct lap number if not yet set
						if (lap.number == 0) lap.number = j + 1;
						// Lap time is the lap's frame count divided by the frame rate, e.g. 600
						// frames at 25 fps gives 24.000.
						double lapTime = Math.abs(lap.ps.size()) / session.frameRate;
						// Only complete laps after the first, longer than 20 seconds, can count as
						// a kart's fastest lap.
						if (lap.complete && j > 0 && lapTime > 20 && lapTime < minKartLap) {
							minKartLap = lapTime;
							minLapIndex = j;
						}
						data[i][j + 1] = decimalFormat.format(lapTime);
					}
				}
				// A kart with no qualifying lap keeps infinity here and so never becomes the
				// fastest kart.
				if (minKartLap < minLap) {
					minLap = minKartLap;
					_fastestKart = i;
				}
				// Stores a lap index, not a column; it stays 0 when no lap of the kart qualifies.
				_fastestLaps.add(minLapIndex);
			}
			DefaultTableModel model = new DefaultTableModel(data, columnNames) {
				@Override
			    public boolean isCellEditable(int row, int column) {
					return false;
			    }
			};
			_table.setModel(model);
			// Each column is 60 px wide, and each row including the header is 16 px plus 6, capped
			// at viewer height minus 80, e.g. 10 karts and 12 laps give 780 by 182.
			setSize((lapsCount + 1) * 60, Math.min((kartCount + 1) * 16 + 6, _viewer.getHeight() - 80));
			setMaximumSize(getSize());
		}
		setVisible(true);
	}
	
	public void updateSelection(List<Session.Kart> selectedKarts, List<Session.Lap> selectedLaps) {
		_selectedLapKeys.clear();
		// Karts and laps are paired by position, so lists of different length clear the selection.
		if (selectedKarts != null && selectedLaps != null && selectedKarts.size() == selectedLaps.size()) {
			for (int i = 0; i < selectedKarts.size(); i++) {
				Session.Kart kart = selectedKarts.get(i);
				Session.Lap lap = selectedLaps.get(i);
				int ki = _karts.indexOf(kart);
				int li = kart.laps.indexOf(lap);
				if (ki >= 0 && li >= 0) {
					String key = ki + "." + li;
					// Duplicate pairs are skipped, and order is kept so the first pair stays
					// primary.
					if (!_selectedLapKeys.contains(key)) {
						_selectedLapKeys.add(key);
					}
				}
			}
		}
		_this.repaint();
	}
	
}
