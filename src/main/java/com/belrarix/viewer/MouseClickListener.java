/*
 * Turns clicks on the viewer canvas into seeking, marker and selection actions. With a video
 * loaded, clicks in the bottom 20 pixels act on the slider: they jump to or delete a marker, or
 * seek in proportion to x. When two videos are stacked vertically, the 20 pixels above the midline
 * count as well. Other clicks first look for a kart near the pointer at the current frame, then
 * for a point along a selected lap. If neither is found they send a space key press. Any click in
 * the top 70 pixels is also tested against the row of menu icons, and entering or leaving the
 * canvas requests focus for the frame.
 */
package com.belrarix.viewer;

import com.belrarix.karting.Session;
import com.belrarix.utils.Log;
import com.belrarix.utils.Maths;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.NoninvertibleTransformException;

class MouseClickListener implements MouseListener {
	
	final Viewer.ViewerFrame viewerFrame;
	MouseClickListener(Viewer.ViewerFrame viewerFrame) {
		this.viewerFrame = viewerFrame;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// Each click cancels any measurement point in progress.
		viewerFrame._mouseMeasurePoint = null;
		int x = e.getX();
		int y = e.getY();

		if (viewerFrame._grabber1 != null) {

			int h = viewerFrame.canvas.getHeight();
			int w = viewerFrame.canvas.getWidth();

			// do we need to move the slider?
			if (y > h - 20 || (viewerFrame._images != null && viewerFrame._images.length == 2 && !viewerFrame._session.horizontal && y > h / 2 - 20
					&& y < h / 2)) {

				int d = 0;
				// With one video the slider spans the full width; a negative marker index means no
				// marker lies under x.
				if (viewerFrame.getImages().length == 1) {
					viewerFrame._markerIndex = viewerFrame._session.getMarkersIndex(1, x);

					// Seeks when no marker was hit or on a plain left click; shift or right-click
					// on a marker deletes it instead.
					if (viewerFrame._markerIndex < 0 || (!viewerFrame._shiftDown && e.getButton() != MouseEvent.BUTTON3)) {
						// Example: x=200 on an 800-pixel canvas with 1000 frames gives frame 250.
						int f = (int) ((x / (w * 1.0f)) * viewerFrame._totalFrames1);
						if (viewerFrame._markerIndex > -1)
							f = viewerFrame._session.markers.get(viewerFrame._markerIndex)[0];
						// Selected karts with no lap at the new frame are dropped together with
						// the lap at the same index. Otherwise the lap is swapped for the one at
						// frame f, so both lists stay parallel. The laps list may be empty while
						// karts are selected, hence its size checks. The i-- revisits the element
						// that shifted into the removed slot.
						if (viewerFrame._selectedKarts.size() > 0) {
							for (int i = 0; i < viewerFrame._selectedKarts.size(); i++) {
								Session.Kart kart = viewerFrame._selectedKarts.get(i);
								Session.Lap lap = kart.getFrameLap(f);
								if (lap == null) {
									// remove this kart
									viewerFrame._selectedKarts.remove(i);
									if (viewerFrame._selectedLaps.size() > 0)
										viewerFrame._selectedLaps.remove(i);
									// jump i down again because going to iterate it back up
									i--;
								} else if (viewerFrame._selectedLaps.size() > 0) {
									viewerFrame._selectedLaps.set(i, lap);
								}
							}
							if (viewerFrame._lapsDialogue != null)
								viewerFrame._lapsDialogue.updateSelection(viewerFrame._selectedKarts, viewerFrame._selectedLaps);
						}
						// moveFrames takes a relative step, so the target frame is converted to a
						// delta from the current frame.
						d = f - viewerFrame._grabber1.getFrameNumber();
						viewerFrame.moveFrames(d, 1);
					} else {
						viewerFrame.deleteMarker();
						d = -1;
					}
				} else if (viewerFrame._session.horizontal) {
					// Side by side, the left half is video 1's slider and the right half video
					// 2's, with x shifted by w/2 for the right.
					if (x < w / 2) {
						viewerFrame._markerIndex = viewerFrame._session.getMarkersIndex(1, x);
						// A marker hit with shift or right-click removes it and marks the session
						// dirty. A plain click moves both videos to the marker's frame pair,
						// stored as [video 1 frame, video 2 frame].
						if (viewerFrame._markerIndex >= 0) {
							if (viewerFrame._shiftDown || e.getButton() == MouseEvent.BUTTON3) {
								viewerFrame._dirty = true;
								viewerFrame._session.removeMarker(viewerFrame._markerIndex);
								viewerFrame.canvas.repaint();
								d = -1;
							} else {
								// we asked to go to a marker
								int[] markerFrames = viewerFrame._session.getMarker(viewerFrame._markerIndex);
								d = markerFrames[0] - viewerFrame._grabber1.getFrameNumber();
								viewerFrame.moveFrames(d, 1);
								d = markerFrames[1] - viewerFrame._grabber2.getFrameNumber();
								viewerFrame.moveFrames(d, 2);
								d = 0;
							}
						} else {
							// Example: x=100 with w=800 gives p=0.25 of the left half.
							float p = x / (w / 2.0f);
							int f = (int) (p * viewerFrame._totalFrames1);
							if (viewerFrame._markerIndex > -1)
								f = viewerFrame._session.markers.get(viewerFrame._markerIndex)[0];
							// Clamped two frames short of the end, so with 1000 frames a click at
							// the far edge seeks to 998.
							if (f > viewerFrame._totalFrames1 - 2)
								f = viewerFrame._totalFrames1 - 2;
							d = f - viewerFrame._grabber1.getFrameNumber();
							viewerFrame.moveFrames(d, 1);
						}
					} else {
						viewerFrame._markerIndex = viewerFrame._session.getMarkersIndex(2, x - w / 2);
						if (viewerFrame._markerIndex >= 0) {
							if (viewerFrame._shiftDown || e.getButton() == MouseEvent.BUTTON3) {
								viewerFrame._dirty = true;
								viewerFrame._session.removeMarker(viewerFrame._markerIndex);
								d = -1;
							} else {
								// we asked to go to a marker
								int[] markerFrames = viewerFrame._session.getMarker(viewerFrame._markerIndex);
								d = markerFrames[0] - viewerFrame._grabber1.getFrameNumber();
								viewerFrame.moveFrames(d, 1);
								d = markerFrames[1] - viewerFrame._grabber2.getFrameNumber();
								viewerFrame.moveFrames(d, 2);
								d = 0;
							}
						} else {
							// Example: x=600 with w=800 gives (600-400)/400 = 0.5 of video 2.
							float p = (x - w / 2) / (w / 2.0f);
							int f = (int) (p * viewerFrame._totalFrames2);
							if (viewerFrame._markerIndex > -1)
								f = viewerFrame._session.markers.get(viewerFrame._markerIndex)[1];
							if (f > viewerFrame._totalFrames2 - 2)
								f = viewerFrame._totalFrames2 - 2;
							d = f - viewerFrame._grabber2.getFrameNumber();
							viewerFrame.moveFrames(d, 2);
						}
					}
				} else {
					// Stacked vertically, both sliders span the full width; clicks above the
					// midline address video 1, below it video 2.
					float p = x / (w * 1.0f);
					if (y < h / 2) {
						viewerFrame._markerIndex = viewerFrame._session.getMarkersIndex(1, x);
						if (viewerFrame._markerIndex >= 0) {
							if (viewerFrame._shiftDown || e.getButton() == MouseEvent.BUTTON3) {
								viewerFrame._dirty = true;
								viewerFrame._session.removeMarker(viewerFrame._markerIndex);
								d = -1;
							} else {
								// we asked to go to a marker
								int[] markerFrames = viewerFrame._session.getMarker(viewerFrame._markerIndex);
								d = markerFrames[0] - viewerFrame._grabber1.getFrameNumber();
								viewerFrame.moveFrames(d, 1);
								d = markerFrames[1] - viewerFrame._grabber2.getFrameNumber();
								viewerFrame.moveFrames(d, 2);
								d = 0;
							}
						} else {
							int f = (int) (p * viewerFrame._totalFrames1);
							if (viewerFrame._markerIndex > -1)
								f = viewerFrame._session.markers.get(viewerFrame._markerIndex)[0];
							if (f > viewerFrame._totalFrames1 - 2)
								f = viewerFrame._totalFrames1 - 2;
							d = f - viewerFrame._grabber1.getFrameNumber();
							viewerFrame.moveFrames(d, 1);
						}
					} else {
						// Video 2's markers are looked up with the raw x because its slider is not
						// offset.
						viewerFrame._markerIndex = viewerFrame._session.getMarkersIndex(2, x);
						if (viewerFrame._markerIndex >= 0) {
							if (viewerFrame._shiftDown || e.getButton() == MouseEvent.BUTTON3) {
								viewerFrame._dirty = true;
								viewerFrame._session.removeMarker(viewerFrame._markerIndex);
								d = -1;
							} else {
								// we asked to go to a marker
								int[] markerFrames = viewerFrame._session.getMarker(viewerFrame._markerIndex);
								d = markerFrames[0] - viewerFrame._grabber1.getFrameNumber();
								viewerFrame.moveFrames(d, 1);
								d = markerFrames[1] - viewerFrame._grabber2.getFrameNumber();
								viewerFrame.moveFrames(d, 2);
								d = 0;
							}
						} else {
							int f = (int) (p * viewerFrame._totalFrames2);
							if (viewerFrame._markerIndex > -1)
								f = viewerFrame._session.markers.get(viewerFrame._markerIndex)[1];
							if (f > viewerFrame._totalFrames2 - 2)
								f = viewerFrame._totalFrames2 - 2;
							d = f - viewerFrame._grabber2.getFrameNumber();
							viewerFrame.moveFrames(d, 2);
						}
					}
				}
			} else {

				// Set when a kart or lap point is hit; if it stays false, a space key press is
				// sent at the end.
				boolean doneSomething = false;

				if (viewerFrame._session != null && viewerFrame._session.karts != null) {

					// Click position converted into the same coordinates as kart positions.
					Session.P mp = new Session.P(viewerFrame.translateX(x), viewerFrame.translateY(y));

					// see if we can get the inverse transform
					try {
						// The inverse transform is computed once for video 1's current frame and
						// cached. If inversion fails it stays null and is still passed to
						// transformP below.
						if (viewerFrame._inverseTransform == null)
							viewerFrame._inverseTransform = viewerFrame.getInverseTransform(viewerFrame._currentFrame1);
					} catch (NoninvertibleTransformException nite) {
						Log.e("Error getting inverse transform on mouse click", nite);
						// send usage
						Viewer.sendUsage("inverse transform error", "mouse click", nite);
					}

					// cycle through karts
					for (Session.Kart kart : viewerFrame._session.karts) {

						// get lap
						Session.Lap lp = kart.getFrameLap(viewerFrame._currentFrame1);
						// A kart's position at this frame is taken from its lap's point list at
						// offset currentFrame1 - startFrame.
						if (lp != null) {

							// get probable kart position
							Session.P kp = lp.ps.get(viewerFrame._currentFrame1 - lp.startFrame);

							// transform the kart position
							kp = viewerFrame.transformP(viewerFrame._inverseTransform, viewerFrame._currentFrame1, kp);

							// check distance
							double d = Maths.distance(kp, mp);
							// The first kart within tooClose wins; the break stops the search
							// there.
							if (d < viewerFrame._session.tooClose) {
								// we have a match of closeness

								// no longer a possible click outside a kart
								doneSomething = true;

								// do we have laps already selected?
								if (viewerFrame._selectedLaps.size() > 0 || viewerFrame._shiftDown) {

									// right clicked?
									if (e.getButton() == MouseEvent.BUTTON3) {
										// if so just remove it
										viewerFrame._selectedKarts.remove(kart);
										// Right-click on a kart removes it and its lap from the
										// selection by value.
										viewerFrame._selectedLaps.remove(lp);

									} else {

										// clear the selection if they're holding shift
										if (viewerFrame._shiftDown) {
											// With shift held, the old selection is cleared first,
											// so the clicked kart becomes the sole entry.
											viewerFrame._selectedKarts.clear();
											viewerFrame._selectedLaps.clear();
										}

										// is the kart already in the selection list?
										if (viewerFrame._selectedKarts.contains(kart)) {
											// if so promote it to the top
											int si = viewerFrame._selectedKarts.indexOf(kart);
											// Promotion to index 0 moves kart and lap together so
											// their indices keep matching.
											if (si > 0) {
												viewerFrame._selectedKarts.remove(si);
												viewerFrame._selectedLaps.remove(si);
												viewerFrame._selectedKarts.add(0, kart);
												viewerFrame._selectedLaps.add(0, lp);
											}
										} else {
											// else add it to the list
											viewerFrame._selectedKarts.add(kart);
											viewerFrame._selectedLaps.add(lp);
										}
									}

								} else {
									// Without shift and with no laps selected, the selection
									// becomes just this kart with the laps list left empty.
									viewerFrame._selectedKarts.clear();
									viewerFrame._selectedLaps.clear();
									viewerFrame._selectedKarts.add(kart);
								}

								// tell the guis
								if (viewerFrame._lapsDialogue != null)
									viewerFrame._lapsDialogue.updateSelection(viewerFrame._selectedKarts, viewerFrame._selectedLaps);

								// Redraws so the new selection shows.
								viewerFrame.updateImage();

								break;
							}
						}
					}

					// only check the selected laps if no kart was hit
					if (!doneSomething && viewerFrame._selectedLaps != null && viewerFrame._selectedLaps.size() > 0) {

						// cycle through laps
						laps:
						for (int i = 0; i < viewerFrame._selectedLaps.size(); i++) {

							// Second pass, run only if no kart was hit: it walks every point of
							// each selected lap. Each point is transformed with its own frame
							// number, and the match threshold is half of tooClose.
							Session.Lap lp = viewerFrame._selectedLaps.get(i);

							for (int j = 0; j < lp.ps.size(); j++) {

								Session.P pp = lp.ps.get(j);

								pp = viewerFrame.transformP(viewerFrame._inverseTransform, (lp.startFrame + j), pp);

								// check distance
								double d = Maths.distance(pp, mp);
								if (d < viewerFrame._session.tooClose / 2) {
									// we have a match of closeness

									// no longer a possible click outside a kart
									doneSomething = true;

									// Right-click on a lap point drops that lap and its kart at
									// the same index and stops the search.
									if (e.getButton() == MouseEvent.BUTTON3) {

										// if so just remove it
										viewerFrame._selectedKarts.remove(i);
										viewerFrame._selectedLaps.remove(i);

										if (viewerFrame._lapsDialogue != null)
											viewerFrame._lapsDialogue.updateSelection(viewerFrame._selectedKarts, viewerFrame._selectedLaps);

										viewerFrame.updateImage();

										break laps;
									}

									// promote this kart to top
									if (i > 0) {
										Session.Kart kart = viewerFrame._selectedKarts.get(i);
										viewerFrame._selectedKarts.remove(i);
										viewerFrame._selectedLaps.remove(i);
										viewerFrame._selectedKarts.add(0, kart);
										viewerFrame._selectedLaps.add(0, lp);
										// tell the gui
										if (viewerFrame._lapsDialogue != null)
											viewerFrame._lapsDialogue.updateSelection(viewerFrame._selectedKarts, viewerFrame._selectedLaps);
									}

									// now we need to move the video frames so this lap can be seen
									d = (lp.startFrame + j) - viewerFrame._currentFrame1;
									viewerFrame.moveFrames((int) d, 1);

									break laps;
								}
							}
						}
					}

				}

				// if they clicked outside a kart, send a space key press
				if (!doneSomething && y > 70) {
					// The y > 70 test keeps clicks on the icon strip from also sending space.
					viewerFrame.dispatchKeyPressEvent(KeyEvent.VK_SPACE);
				}
			}
		}

		// icon click?
		if (y < 70) {

			// Icons are laid out from x=5, each 50 pixels wide with a 5-pixel gap. Only visible
			// icons take a slot, and before a file is loaded only the VK_O icon does. Example:
			// x=120 falls in the third slot, 115 to 165.
			int ix = 5;
			for (MenuIcon icon : viewerFrame._icons) {

				if (icon.isVisible() && (viewerFrame._file1 != null || icon.getKeyCode() == KeyEvent.VK_O)) {

					boolean highLight = x > ix && x < ix + 50;
					if (highLight)
						viewerFrame.dispatchKeyPressEvent(icon.getKeyCode());

					ix = ix + 55;
				}
			}

		}
	}

	@Override
	public void mousePressed(MouseEvent e) {

	}

	@Override
	public void mouseReleased(MouseEvent e) {

	}

	@Override
	public void mouseEntered(MouseEvent e) {
		// Entering or leaving the canvas puts keyboard focus back on the frame.
		this.viewerFrame.requestFocus();
	}

	@Override
	public void mouseExited(MouseEvent e) {
		this.viewerFrame.requestFocus();
	}
}
