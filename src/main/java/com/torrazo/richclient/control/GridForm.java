/*
 * Keeps a form's editable controls in a doubly linked tab-order chain (firstRow to lastRow) and
 * drives record navigation over the task's DataView, keeping the GUI table's top index, selection
 * and rows in step with it. navigate and navigateRows work out a row offset, call moveToRow (which
 * reaches DataView.setCurrRecByIdx through refreshRow) and then refreshForm. When a move fails
 * they dispatch events through the client dispatcher. Focus moves inside a row go through
 * moveInRow, which walks the chain with findInCursor, nextOrWrap and previousOrWrap and may hand
 * off to a parent form or start a row move. buildRowLinks builds the chain sorted by property 314,
 * linkRow splices it between neighbouring forms, and orderFlag caches whether that property uses
 * an expression. The busy and inRefreshDisplay flags guard against re-entry during navigation and
 * refresh.
 */
package com.torrazo.richclient.control;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.ActionHelper;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.cache2.Record;
import com.torrazo.richclient.session.RowAbortException;
import com.torrazo.richclient.runtime.RowNavigation;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.GuiCommands;
import com.torrazo.unipaas.gui.EditorState;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.management.data.DataException;
import com.torrazo.unipaas.management.data.IRecord;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.data.RecordMode;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.ControlList;
import com.torrazo.unipaas.management.gui.GuiForm;
import com.torrazo.unipaas.management.gui.MgMenu;
import com.torrazo.unipaas.management.task.AbstractTask;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.Logger;
import com.torrazo.ObjectStack;
import com.torrazo.unipaas.gui.DisplayStyle;
import com.torrazo.unipaas.gui.KeyboardItem;
import com.torrazo.unipaas.management.gui.MenuItem2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

public class GridForm extends GuiForm {

	/**
	 * Set to true for the whole of navigateRows and cleared in its finally block, so it also ends
	 * up false after an early return; linkChildren and isTableFrozen read it.
	 */
	private boolean busy;
	/**
	 * Written by setUpdateDepth and returned by linkRadioGroups; no other method in this class
	 * reads it.
	 */
	private int rowOffset;

	private FormControl firstRow; // Head of the tab-order control list
	private FormControl lastRow; // Tail of the tab-order control list
	/**
	 * When true, isColumnSortEnabled returns false, so sortByColumn does nothing.
	 */
	private boolean sortLocked;

	private boolean skipEdit;

	/**
	 * Holds action-state flag 61 from showOverlay until commitOverlayEdit puts it back, so the two
	 * calls must come in pairs.
	 */
	private boolean savedCtrlFlag;
	/**
	 * Cleared before each windowed move in navigateRows and set by markRowMoveSuppressed; while it
	 * is set, a failed move that left the record unchanged does not dispatch event 1004.
	 */
	private boolean suppressRowMove;

	private final int batchSize = 50;

	/**
	 * '\0' means the tab-order expression check has not run yet, 'N' means no control uses an
	 * expression (linkRow returns at once and buildRowLinks keeps the existing chain), and 'Y'
	 * means one does. sortByColumn writes 'A' or 'D' into the same field.
	 */
	private char orderFlag = '\0';

	/**
	 * Assigned once through setContainerControl, which asserts that it was still null.
	 */
	private FormControl containerControl; // the control that holds the form (a subform control)

	/**
	 * @return true while a row navigation is in progress
	 */
	public final boolean linkChildren() {
		return busy;
	}

	/**
	 * Returns the value last stored by setUpdateDepth.
	 */
	public final int linkRadioGroups() {
		return rowOffset;
	}

	public final void setUpdateDepth(int rowsCached) {
		this.rowOffset = rowsCached;
	}

	public final boolean collectControls() {
		return sortLocked;
	}

	public final void setInitializing(boolean isEditLocked) {
		this.sortLocked = isEditLocked;
	}

	public final boolean collectColumns() {
		return skipEdit;
	}

	public final void getUomScale(boolean skipEdit) {
		this.skipEdit = skipEdit;
	}

	/**
	 * dirty is true only while moveRowQuietly is running its quiet move, so this reports whether
	 * such a move is in progress.
	 */
	public final boolean initForm() {
		return this.dirty;
	}

	/**
	 * Public entry point for row, page and end-of-data moves; it always asks navigateRows to run
	 * the focus step after the move. navType 'T' jumps to the first ('B') or last record, 'P'
	 * moves a page and 'R' a row; location 'N'/'P' means next/previous and 'B'/'E' means
	 * begin/end.
	 */
	public void navigate(char navType, char location) {
		navigateRows(navType, location, true);
	}

	/**
	 * The labelled block sets retRow, fillRows and resetRows along one of three paths: a scroller
	 * (filtered tree), relative row or page moves, or 'T' jumps to either end. After the block the
	 * GUI top index is synced, event 1003 is dispatched and, if dispatchAction is set, focus is
	 * settled. An early return skips those steps, but the finally block still runs.
	 */
	private void navigateRows(char navType, char location, boolean dispatchAction) {
		// Captured before any move so that a failed move in display mode 'C' can put this same
		// record back into INSERT mode.
		Record currRec = (Record) getDataView().getCurrentRow();
		// setUiLock returns the previous state, and the finally block restores it, so nested
		// navigations unwind correctly.
		boolean prevDisable = ClientContext.getInstance().setUiLock(false);
		try {
			busy = true;

			// Display row before the move; failure paths bring the view back to it with
			// moveRowQuietly.
			int startRow = this.getCurrentRowIndex();
			int retRow;
			boolean fillRows;
			boolean resetRows;

			navigation: {
				// With a scroller, navigateFiltered carries out the whole move; if it returns
				// false, the post-move steps are skipped.
				if (scroller != null) {
					if (!navigateFiltered(navType, location))
						return;
					retRow = 0;
					fillRows = false;
				} else if (navType != 'T') {
					// Called for its side effect: in table mode the override sets the data view's
					// top index from the GUI's top.
					getPageCount();
					int pos;
					// Page sizes, for example with visibleRows 10, top 20 and current record 23:
					// 'B' gives 3 (negated below to -3, landing on record 20), and 'E' gives
					// min(29, rowCount-1)-23 = 6. A plain page move uses a whole page and sets
					// fillRows so that the cursor keeps its screen line.
					if (navType == 'P' && this.hasActiveControl()) {
						if (location == 'B') {
							pos = getDataView().getCurrRecIdx() - getDataView().getTopRecIdx();
							fillRows = false;
						} else if (location == 'E') {
							pos = Math.min(getDataView().getTopRecIdx() + this.visibleRows - 1, getDataView().getRowCount() - 1) - getDataView().getCurrRecIdx();
							fillRows = false;
						} else {
							pos = this.visibleRows;
							fillRows = true;
						}
					} else {
						// Screen mode and single-row moves step one record.
						pos = 1;
						fillRows = false;
					}
					// Previous ('P') and begin ('B') move backward, so the step is negated.
					if (location == 'P' || location == 'B') {
						pos = -pos;
					}

					if (this.hasActiveControl()) {
						// retRow is the cursor's screen line. A negative line is clamped to 0 and
						// one beyond the window to visibleRows; resetRows records that the top
						// index must later be rebuilt from the current record.
						retRow = this.getCursorPosition();
						if (retRow < 0) {
							retRow = 0;
							resetRows = true;
						} else {
							resetRows = false;
						}
						if (retRow > this.visibleRows + 1) {
							retRow = this.visibleRows;
							resetRows = true;
						}

						if (navType == 'P' && (location == 'N' || location == 'P')
								|| navType == 'R' && (location == 'N' && retRow == this.visibleRows - 1 || location == 'P' && retRow == 0)) {
							if (location == 'P' && (navType == 'R' || navType == 'P') && retRow == 0 && getDataView().getCurrRecIdx() == 0
									&& getDataView().isChanged()) {
								return;
							}
							// A next-page move from the last record of a read-only view returns
							// without moving once the cursor sits at getMaxVisibleRows.
							if (location == 'N' && navType == 'P' && retRow == this.getMaxVisibleRows()
									&& getDataView().getCurrRecIdx() == getDataView().getRowCount() - 1 && getDataView().isReadOnly()) {
								return;
							}

							// Saving the current record id to detect a record change after a failed move
							int prevRecId = getDataView().getCurrentRow().getId();
							// The top index is shifted by the same amount as the record, so the
							// cursor stays on the same screen line; setNavigating brackets the
							// move.
							getDataView().setTopRecIdx(getDataView().getTopRecIdx() + pos);
							getDataView().setNavigating(true);
							try {
								// Start with a clean state for the row move suppressing
								suppressRowMove = false;
								this.moveToRow(getDataView().getCurrRecIdx() + pos, true, false);
								getDataView().setNavigating(false);
								this.refreshForm('F');
							} catch (Exception err) {
								if (err instanceof DataException) {
									DataException e = (DataException) err;
									getDataView().setNavigating(false);
									// On cancellation, the saved position is restored and the
									// display returns to startRow.
									if (ClientManager.getActionManager().isCancelled()) {
										getDataView().restoreSavedPos();
										moveRowQuietly(startRow);
										return;
									}
									// The shift pushed the top before the first record: the top is
									// clamped to 0 and row 0 is tried. A failure there matters
									// only if the action was cancelled.
									if (getDataView().getTopRecIdx() < 0) {
										getDataView().setTopRecIdx(0);
										try {
											moveToRow(0, true, false);
										} catch (Exception exeNoRecs) {
											if (ClientManager.getActionManager().isCancelled()) {
												getDataView().restoreSavedPos();
												moveRowQuietly(startRow);
												return;
											}
										}
										this.refreshForm('F');
									} else {
										// A failed row move, or a top index outside the view,
										// restores the saved position. A failed 'N' row move then
										// either marks a non-interactive task (not in display mode
										// 'C') as pending, or dispatches event 37.
										if (navType == 'R' || !getDataView().isValidIdx(getDataView().getTopRecIdx())) {
											getDataView().restoreSavedPos();
											this.moveRowQuietly(startRow);
											if (navType == 'R' && location == 'N') {
												if (!formContext.isInteractive() && formContext.getDisplayMode() != 'C') {
													((Task) formContext).markPending();
													return;
												}
												ClientContext.getInstance().getDispatcher().dispatch(formContext, 37);
											}
											return;
										}
										// The record is unchanged and no suppression was
										// requested, so event 1004 is dispatched. Unless that
										// cancels, the form is refreshed and the row at top plus
										// getMaxVisibleRows is loaded; errors from that attempt
										// are ignored.
										if (getDataView().getCurrentRow().getId() == prevRecId && !suppressRowMove) {
											ClientContext.getInstance().getDispatcher().dispatch(formContext, 1004);
											if (ClientManager.getActionManager().isCancelled()) {
												getDataView().restoreSavedPos();
												moveRowQuietly(startRow);
												return;
											}
											try {
												this.refreshForm('F');
												this.moveToRow(getDataView().getTopRecIdx() + this.getMaxVisibleRows(), false, true);
											} catch (Exception vle) {
											}
										}
									}
									Logger.getLogger().logException(e);
								}
							}
							break navigation;
						}

						// Read inside the try so the catch block can see them; prevRow stays
						// Integer.MIN_VALUE if reading fails.
						char disMode = ' ';
						int prevRow = Integer.MIN_VALUE;
						try {
							disMode = formContext.getDisplayMode();
							prevRow = getDataView().getCurrentRow().getId();
							// Plain move by pos from startRow, with deletion checking turned on.
							this.moveToRow(startRow + pos, true, false);
							// When the previous record is no longer loaded after the move, the
							// display goes back to startRow. This is skipped for backward moves in
							// display mode 'C', and for a step of -1 from an invalid startRow. The
							// whole form is then refreshed.
							if (!getDataView().hasLoadedRec(prevRow)) {
								if (pos > 0 || disMode != 'C') {
									if (pos == -1 && !getDataView().isValidIdx(startRow))
										Logger.getLogger().debug("skipped setcurrRow for row {%d}", Integer.valueOf(startRow));
									else {
										this.moveToRow(startRow, false, false);
									}
								}
								this.refreshForm('F');
							} else if (ClientManager.getActionManager().isCancelled()) {
								this.refreshForm('C');
							}
						} catch (Exception err) {
							if (err instanceof DataException) {
								DataException e = (DataException) err;
								// The previous record is still loaded: the display returns quietly
								// to startRow. In display mode 'C', a record that is not
								// suppressed is reset into INSERT mode and activated again, so the
								// insert goes on.
								if (getDataView().hasLoadedRec(prevRow)) {
									moveRowQuietly(startRow);
									if (!currRec.isSuppressed() && disMode == 'C') {
										formContext.setDisplayMode('C');
										currRec.resetMode();
										currRec.setMode(RecordMode.INSERT);
										currRec.activate();
									}
									this.refreshForm('C');
									if (formContext.getCurrentPanel() != null) {
										ClientManager.notifyControl(formContext.getCurrentPanel());
									}
								} else {
									// under mode change, move to the previous line
									if (disMode == 'C' && startRow > 0)
										this.moveRowQuietly(startRow - 1);
									this.refreshForm('F');
								}

								// A forward move that failed without cancellation has run past the
								// data. A non-interactive task not in mode 'C' is marked pending.
								// Otherwise event 37 is dispatched when its flag is set, and if
								// not, pending actions are tried and a row-move dispatch follows
								// when none runs. A failed backward move is only logged.
								if (pos > 0 && !ClientManager.getActionManager().isCancelled()) {
									if (!formContext.isInteractive() && formContext.getDisplayMode() != 'C') {
										((Task) formContext).markPending();
										return;
									}
									if (formContext.getActionState().getFlag(37)) {
										ClientContext.getInstance().getDispatcher().dispatch(formContext, 37);
									} else {
										Ref<Boolean> isPending = new Ref<>(true);
										if (!ClientContext.getInstance().getDispatcher().dispatchPending((Task) formContext, isPending)) {
											ClientContext.getInstance().getDispatcher().dispatchRowMove((Task) formContext, this, false);
										}
									}
								} else {
									Logger.getLogger().logException(e);
								}

								if (formContext.getCurrentPanel() != null) {
									ClientManager.notifyControl(formContext.getCurrentPanel());
								}
								return;
							}
						}
						break navigation;
					}

					// Screen mode (no active control)
					try {
						getDataView().setCurrRecByIdx(getDataView().getCurrRecIdx() + pos, true, false, true, Integer.MIN_VALUE);
						this.refreshForm('F');
					} catch (DataException err) {
						if (pos > 0) {
							if (!formContext.isInteractive() && formContext.getDisplayMode() != 'C') {
								((Task) formContext).markPending();
								return;
							}
							ClientContext.getInstance().getDispatcher().dispatch(formContext, 37);
							return;
						}
						Logger.getLogger().logException(err);
						return;
					} catch (RowAbortException abort) {
						((Task) formContext).clearPendingActions();
						((Task) formContext).resetRowState();
						ClientContext.getInstance().handleException(abort);
					} catch (Exception err) {
						Logger.getLogger().error(err.getMessage() + ":" + err.toString());
						return;
					}
					retRow = 0;
				} else {
					// Integer.MIN_VALUE and Integer.MAX_VALUE ask the data view for the first and
					// the last record.
					try {
						if (location == 'B') {
							getDataView().setCurrRecByIdx(Integer.MIN_VALUE, true, false, true, Integer.MIN_VALUE);
							if (this.hasActiveControl()) {
								getDataView().setTopRecIdx(0);
								this.moveToRow(0, false, false);
							}
						} else {
							getDataView().setCurrRecByIdx(Integer.MAX_VALUE, true, false, true, Integer.MIN_VALUE);
							if (this.hasActiveControl()) {
								// Puts the last record on the bottom line. For example, with
								// current record 95 and visibleRows 10 the top is 86; with current
								// record 3 it would be -6, so it is clamped to 0.
								getDataView().setTopRecIdx(getDataView().getCurrRecIdx() - this.visibleRows + 1);
								if (getDataView().getTopRecIdx() >= 0) {
									this.moveToRow(getDataView().getCurrRecIdx(), false, false);
								} else {
									getDataView().setTopRecIdx(0);
									this.moveToRow(getDataView().getCurrRecIdx(), false, false);
								}
							}
						}
						this.alignViewToModel();
						this.refreshForm('F');
					} catch (DataException err) {
						Logger.getLogger().logException(err);
					}
					retRow = 0;
					fillRows = false;
				}
				// Reached only by the scroller, screen-mode and 'T' paths; the active-control
				// branches leave through break navigation with resetRows as they set it.
				resetRows = false;
			}

			if (fillRows) {
				if (resetRows) {
					if (retRow == 0) {
						getDataView().setTopRecIdx(getDataView().getCurrRecIdx());
					} else {
						getDataView().setTopRecIdx(getDataView().getCurrRecIdx() - this.visibleRows);
					}
					this.syncTableTopIndex();
				} else {
					this.syncTableTopIndex();
					this.moveToRow(getDataView().getTopRecIdx() + retRow, false, true);
				}
			} else {
				this.syncTableTopIndex();
			}

			// Event 1003 follows every navigation that reaches this point.
			ClientContext.getInstance().getDispatcher().dispatch(formContext, 1003);

			if (dispatchAction) {
				FormControl focusedCtrl = (FormControl) this.formContext.getCurrentPanel();
				// If the focused control cannot take the current value again and the cursor cannot
				// move to the first control of the row, the default action is dispatched.
				if (focusedCtrl != null && !focusedCtrl.commitCurrent() && !moveInRow(null, 'N')) {
					ClientContext.getInstance().getDispatcher().dispatchDefault(this.formContext);
				}
			}
		} catch (DataException de) {
			GeneralUtils.printException(de, System.err);
		} finally {
			// Runs on every exit, including early returns, so the UI lock, the table display and
			// busy are always restored.
			ClientContext.getInstance().setUiLock(prevDisable);
			this.updateDisplay();
			busy = false;
		}
	}

	/**
	 * Performs navigation in a filtered table.
	 * 
	 * @return false if the navigation did not succeed
	 */
	private boolean navigateFiltered(char navType, char location) {
		// The scroller turns location and navType into a display index, which is then loaded with
		// deletion checking. On a retryable DataException, the RecordTree's handleNoRecord decides
		// the result.
		int nextRec = 0;
		nextRec = scroller.navigate(location, navType, nextRec);

		try {
			moveToRow(nextRec, true, false);
			refreshForm('F');
			return true;
		} catch (DataException err) {
			if (err instanceof DataException) {
				if (err.isRetryable()) {
					return ((RecordTree) scroller).handleNoRecord(nextRec);
				}
			} else {
				Logger.getLogger().logException(err);
			}
			return false;
		}
	}

	/**
	 * Moves focus inside the current row. location is published as the task's input character
	 * while the move runs. Event 1006 goes to the current panel first, and if it cancels, nothing
	 * moves. 'N'/'P' try the neighbouring control or walk the chain with moveBetweenRows, 'B'
	 * looks for the first editable control and 'E' for the last. If no target takes focus, the
	 * current panel is committed again with forced refresh.
	 */
	public boolean moveInRow(FormControl cc, char location) {
		boolean result = false;
		formContext.setInputChar(location);
		FormControl currPanel = (FormControl) formContext.getCurrentPanel();
		FormControl ownedCurrPanel = (FormControl) formContext.getOwnedCurrentPanel();
		if (currPanel != null) {
			ClientContext.getInstance().getDispatcher().dispatch(currPanel, 1006);
			if (ClientManager.getActionManager().isCancelled()) {
				return false;
			}
		} else {
			// With no current panel, the dispatcher's focused control is used, but only for the
			// final commit again.
			currPanel = (FormControl) ClientContext.getInstance().getDispatcher().getFocused();
		}

		switch (location) {
			case 'N':
				// When cc is the owned current panel and cannot be edited or normalizeValue
				// rejects it, focus goes straight to the adjacent control, trying the opposite
				// direction if there is none.
				if (cc != null && cc == ownedCurrPanel && (!cc.canEditFlag(false) || !cc.normalizeValue())) {
					FormControl target = nextOrWrap(cc);
					if (target == null)
						target = previousOrWrap(cc);
					if (target != null) {
						result = target.tryCommit(ClientContext.getInstance().isInteractive(), true);
					}
				} else {
					if (cc == null)
						cc = currPanel;
					if (cc != null) {
						result = moveBetweenRows(cc, currPanel, false, 'N');
					}
				}
				break;
			case 'P':
				if (cc != null && cc == ownedCurrPanel && (!cc.canEditFlag(false) || !cc.normalizeValue())) {
					FormControl target = previousOrWrap(cc);
					if (target == null)
						target = nextOrWrap(cc);
					if (target != null) {
						result = target.tryCommit(ClientContext.getInstance().isInteractive(), true);
					}
				} else {
					if (cc == null)
						cc = currPanel;
					if (cc != null)
						result = moveBetweenRows(cc, currPanel, false, 'P');
				}
				break;
			case 'B':
				result = moveBackward(ClientContext.getInstance().isInteractive());
				break;
			case 'E':
				result = moveForward(currPanel);
				break;
			default:
				Logger.getLogger().warn(String.format("in Form.moveInRow() illigal move direction: {%c}", Character.valueOf(location)));
				formContext.setInputChar(' ');
				return false;
		}
		if (!result && currPanel != null) {
			currPanel.setForceRefresh(true);
			result = currPanel.commitCurrent();
			currPanel.setForceRefresh(false);
		}
		formContext.setInputChar(' ');
		return result;
	}

	/**
	 * Walks from start toward finish in direction dir and calls tryCommit on each control until
	 * one accepts. A null step means this form's chain is exhausted. Without previous, repeat or
	 * wrap mode, event 1006 goes to finish's task; 'N' then moves one record (without the focus
	 * step) and goes to the start of the row unless the display mode is 'C'. Otherwise the walk
	 * wraps to the first active control, possibly letting the parent form go on from this form's
	 * placement control.
	 */
	private boolean moveBetweenRows(FormControl start, FormControl finish, boolean result, char dir) {
		FormControl rp = start;
		boolean prev = shouldWrapRows(finish);
		boolean prior = hasPrevMode();
		boolean repeat = hasRepeatMode();

		if (dir == 'N') // move next
			rp = nextOrWrap(rp);
		else if (dir == 'P') // move prev
			rp = previousOrWrap(rp);
		else {
			// Only 'N' and 'P' are valid directions.
			GeneralUtils.assertTrue(false);
		}
		while (rp != finish) {
			boolean printNew = true;
			if (rp == null) {
				if (!prior && !prev && !repeat) {
					ClientContext.getInstance().getDispatcher().dispatch(finish.getDocument(), 1006);
					if (!ClientManager.getActionManager().isCancelled()) {
						if (dir == 'N') {
							ClientContext.getInstance().getDispatcher().dispatchFocus(finish.getDocument(), finish);
							if (!ClientManager.getActionManager().isCancelled()) {
								// Get the next row
								navigateRows('R', 'N', false);
								if (ClientManager.getActionManager().isCancelled()) {
									return result;
								}

								if (formContext.getDisplayMode() == 'C') {
									result = true;
								} else {
									result = moveInRow(rp, 'B');
								}
							}
						} else {
							findFirstActiveRow();
						}

						if (ClientManager.getActionManager().isCancelled()) {
							return result;
						}
					}
					return result;
				}
				rp = findFirstActiveRow();
				if ((prior || prev) && hasParentForm()) {
					// The parent form goes on with the same walk starting at this form's placement
					// control; if it succeeds, the walk ends there.
					result = ((GridForm) getPlacementControl().getForm()).moveBetweenRows((FormControl) getPlacementControl(), finish, result, dir);
					if (result) {
						return result;
					}
				}

				if (rp != null) {
					rp = rp.initTreeImages();
				}
			}

			// printNew is false when there is no finish control or rp shares a parent with it;
			// tryCommit receives it as its second argument.
			if (finish == null || finish.sharesParent(rp))
				printNew = false;

			if (rp != null)
				result = rp.tryCommit(ClientContext.getInstance().isInteractive(), printNew);

			if (result)
				break;

			if (rp == null)
				return false;

			// Reaching finish goes back to the loop condition, which ends the walk; otherwise the
			// next or previous control is taken, and a null step ends the walk.
			if (dir == 'N') {
				if (rp == finish)
					continue;
				rp = rp.initProps();
				if (rp != null)
					continue;
			} else {
				if (rp == finish)
					continue;
				rp = rp.getPrevSibling();
				if (rp != null)
					continue;
			}
			break;
		}
		return result;
	}

	/**
	 * True only when finish is non-null, the form has a parent form, finish fails
	 * canEditFlag(true), the task is in repeat or next mode and the form has no first active
	 * control.
	 */
	private boolean shouldWrapRows(FormControl finish) {
		boolean prev = false;
		boolean extracted = finish != null && hasParentForm() && !finish.canEditFlag(true);
		if (extracted) {
			boolean repeat = hasRepeatMode();
			boolean next = hasNextMode();

			if ((repeat || next) && findFirstActiveRow() == null) {
				prev = true;
			}
		}
		return prev;
	}

	public void finalizeControls() {
		Field f = (Field) formContext.getCurrentField();
		if (f == null)
			return;

		// The second element becomes the field's value, and the first element compared with "1"
		// gives the boolean argument; the linked controls are then refreshed.
		String[] record = getDataView().getAdjacentValues(f);
		if (record != null) {
			f.setValueShort(record[1], record[0].equals("1"), true, true, false);
			f.refreshLinked();
		}
	}

	public void addRecord(boolean editMode, int prioRec, int nextRec) {
		int currPos;
		boolean hasScroller = (scroller != null && !formContext.getDataView().isActive());
		if (!formContext.getDataView().isActive()) {
			currPos = this.getCursorPosition();
		} else {
			currPos = -1;
		}

		if (hasScroller)
			((RecordTree) scroller).setSelection(prioRec, nextRec);
		int recordId = getDataView().addRecordAtEnd(editMode, false);
		if (hasScroller)
			((RecordTree) scroller).clearSelection();

		if (recordId > -1 && this.hasActiveControl()) {
			int newPos;
			if (getDataView().getRowCount() != 0 && getDataView().getTopRecIdx() != Integer.MIN_VALUE) {
				if (currPos == this.visibleRows - 1) {
					getDataView().setTopRecIdx(getDataView().getTopRecIdx() + 1);
					newPos = getCursorPosition();
				} else {
					newPos = currPos + 1;
				}
			} else {
				getDataView().setTopRecIdx(0);
				newPos = 0;
			}
			int newId;
			// The row to load: with a scroller, the current row index, or 1 after fallbackControl
			// is reset when the view is active; without one, top plus the new line, which also
			// resets the table's selection count.
			if (scroller != null) {
				if (!formContext.getDataView().isActive()) {
					newId = getCurrentRowIndex();
				} else {
					fallbackControl.resetData(2);
					newId = 1;
				}
			} else {
				newId = getDataView().getTopRecIdx() + newPos;
				refreshRowsCount(getDataView().getTopRecIdx() + newPos);
			}

			try {
				if (!formContext.getDataView().isActive()) {
					// An inactive view switches the task into display mode 'C' before the new row
					// is loaded.
					formContext.setDisplayMode('C');
				}
				this.moveToRow(newId, false, false);
			} catch (Exception ex) {
				Logger.getLogger().error(String.format("in Form.addRec() %s", ex.toString()));
			}

			// A scroller form refreshes with 'C' and posts event 382 for the new row to
			// fallbackControl; other forms refresh with 'T'.
			if (hasScroller) {
				refreshForm('C');
				ClientManager.getActionManager().postEvent(this.fallbackControl, this.getCurrentRowIndex(), 382);
			} else {
				this.refreshForm('T');
			}
		}
	}

	/**
	 * Deletes the current record and places the cursor again. lastRecActive is computed before the
	 * delete: there is an active control and the current record is the top row.
	 */
	public void updateFlags() {
		boolean lastRecActive = hasActiveControl() && getDataView().getTopRecIdx() == getDataView().getCurrRecIdx();

		getDataView().deleteCurrRec();
		// The deletion emptied a task that is not suspended: an active view gets a replacement
		// record. Otherwise, when property 202 is true and there is no table, the form switches to
		// display mode 'C' and dispatches event 37; in all other cases it dispatches event 14.
		if (getDataView().isEmpty() && !((Task) formContext).isSuspended()) {
			if (formContext.getDataView().isActive())
				// Replace the deleted record with a new one
				addRecord(false, 0, 0);
			else if (this.formContext.getBooleanProp(202, true) && !this.hasTableControl()) {
				if (formContext.getDisplayMode() != 'C')
					formContext.setDisplayMode('C');
				ClientContext.getInstance().getDispatcher().dispatch(formContext, 37);
			} else
				ClientContext.getInstance().getDispatcher().dispatch(formContext, 14);
		}

		if (!getDataView().isEmpty()) {
			if (lastRecActive)
				// Remains in the last record
				getDataView().setTopRecIdx(getDataView().getCurrRecIdx());
			if (this.hasActiveControl()) {
				if (this.isTableVisible()) {
					this.refreshRowsCount(getDataView().getCurrRecIdx());
					refreshForm('F');
				} else
					this.refreshForm('C');
			} else {
				try {
					// Screen mode loads the record now at the current index again; errors are
					// ignored because the refresh that follows shows whatever is current.
					getDataView().setCurrRecByIdx(getDataView().getCurrRecIdx(), true, true, true, Integer.MIN_VALUE);
				} catch (Exception err) {
				}
				this.refreshForm('C');
			}
		}
	}

	/**
	 * Leaves the current edit. currMode is 'C' only for a single-row view in display mode 'C', and
	 * 'M' otherwise. It is applied afterward unless the display mode is 'E' and the task is
	 * registered. The pending record is cleared first.
	 */
	public void cancelEdit(boolean moveFromSubOk, boolean dispatchBeforeMove) {
		boolean rowMove;
		char disMode = formContext.getDisplayMode();
		int currMode = (getDataView().getRowCount() == 1 && disMode == 'C' ? 'C' : 'M');
		boolean isNewRecord = getDataView().isRecordNew(false, false);
		getDataView().setPendingRec((IRecord) null);

		// rowMove takes moveFromSubOk when the view has rows and this is not a new record in a
		// task whose control type is 'C', or when the task is suspended. Otherwise event 37 is
		// dispatched and no row move follows.
		if (!getDataView().isEmpty() && (!moveFromSubOk || !isNewRecord || formContext.getCtrlType() != 'C') || ((Task) formContext).isSuspended()) {
			// indicate that a refresh should be made after moving to the next record
			rowMove = moveFromSubOk;
		} else {
			ClientContext.getInstance().getDispatcher().dispatch(formContext, 37);
			rowMove = false;
		}

		if (!getDataView().isEmpty()) {
			if (this.hasActiveControl()) {
				int retRow = 0;
				try {
					if (isTableVisible()) {
						retRow = this.getCursorPosition();
						if (retRow < 0 || retRow >= this.visibleRows) { // scrolling was done
							int r = getDataView().getTopRecIdx();
							int c = getDataView().getCurrRecIdx();

							// Make sure currRec is in the right position
							if (r != c) {
								getDataView().setTopRecIdx(c);
							}
							retRow = 0;
						}
						this.moveToRow(getDataView().getTopRecIdx() + retRow, false, true);
					}
				} catch (Exception err) {
					if (retRow != 0) {
						Logger.getLogger().error(String.format("in Form.cancelEdit() %s", err.toString()));
					}
				}

				if (this.isTableVisible()) {
					this.refreshRowsCount(getDataView().getCurrRecIdx());
				}
			} else {
				try {
					getDataView().setCurrRecByIdx(getDataView().getCurrRecIdx(), false, true, true, Integer.MIN_VALUE);
				} catch (Exception err) {
					Logger.getLogger().error("in Form.cancelEdit() error in Screen mode for Current Record");
				}
			}

			if ((disMode != 'E') || !ClientContext.getInstance().getTaskRegistry().isRegistered(formContext.getTaskIsn())) {
				formContext.setDisplayMode((char) currMode);
			}
			if (!((Task) formContext).isRunning())
				refreshForm('F');

			if (!((Task) formContext).isRunning())
				refreshForm('C');
		}
		// Result mode 'T' is set on this task and on every task between the focused control's task
		// and this one. Then, unless dispatchBeforeMove is set, event 1003 is dispatched and focus
		// moves to the start of the row.
		if (rowMove) {
			formContext.setResultMode('T');
			FormControl ctrl = ActionHelper.getFocusedControl();
			if (ctrl != null) {
				if (((Task) ctrl.getDocument()).isDescendantOf((Task) formContext)) {
					for (Task currentTask = (Task) ctrl.getDocument(); currentTask != null && currentTask != formContext; currentTask = currentTask.getNextTask()) {
						currentTask.setResultMode('T');
					}
				} else {
					ctrl.getDocument().setResultMode('T');
				}
			}

			if (!dispatchBeforeMove) {
				ClientContext.getInstance().getDispatcher().dispatch(formContext, 1003);
				formContext.setLinkedPanel((ControlBase) null);
				((GridForm) formContext.getForm()).moveInRow(null, 'B');
			}
		}
	}

	/**
	 * Returns property 54 of this form. When the form lacks it and has a parent form, the next
	 * task's form is asked recursively. It returns null when the form has no properties at all.
	 */
	public Property disposeTextControl() {
		if (properties == null)
			return null;

		Property prop = properties.getProperty(54);
		if (prop == null && hasParentForm()) {
			Task task = getTask().getNextTask();
			if (task != null && task.getForm() != null) {
				prop = ((GridForm) task.getForm()).disposeTextControl();
			}
		}
		return prop;
	}

	public String initMenuId() {
		if (properties == null)
			return null;
		Property prop = this.disposeTextControl();
		if (prop == null)
			return null;
		return prop.getValue();
	}

	/**
	 * Calls getMaxLength on every FormControl and discards the result, then clears the refresh
	 * guards and applies any pending refresh.
	 */
	public void refreshAllRows() {
		for (int i = 0; i < controls.size(); ++i) {
			ControlBase ctrl = controls.get(i);
			FormControl c = ctrl instanceof FormControl ? (FormControl) ctrl : null;
			if (c != null)
				c.getMaxLength();
		}
		finishRefresh();
	}

	public FormControl findFirstActiveRow() {
		return findFirstActiveRowDeep(true);
	}

	/**
	 * Walks the chain from firstRow and returns the first non-subform control that passes
	 * canEditFlag(false). With deep set, the first subform that has a subform field returns its
	 * embedded form's first active control, and the search stops there even if that is null. Other
	 * subforms are skipped, and null means none was found.
	 */
	public FormControl findFirstActiveRowDeep(boolean deep) {
		FormControl comp = firstRow;

		// First editable component
		while (comp != null) {
			if (comp.isSubform()) {
				if (deep) {
					if (comp.getSubformField() != null)
						return ((GridForm) comp.getSubformField().getForm()).findFirstActiveRow();
				}
			} else if (comp.canEditFlag(false)) {
				return comp;
			}
			comp = comp.initProps();
		}

		return comp;
	}

	/**
	 * Steps through the chain in one direction, skipping controls that share tc's target and data
	 * field, and controls that fail canEditFlag in the current interactive state or
	 * normalizeValue. The result passes through initTreeImages. tc must not be null, because the
	 * first step dereferences it.
	 */
	private FormControl findAdjacentRow(FormControl tc, boolean forward) {
		Object tcT = tc != null ? tc.getTarget() : null;
		FormControl cur = tc;
		boolean masked;
		do {
			masked = false;
			if (forward)
				cur = cur.initProps();
			else
				cur = cur.getPrevSibling();

			// skip controls sharing the same target and data field
			if (cur != null && tcT == cur.getTarget() && tc.getDataField() == cur.getDataField())
				masked = true;
		} while (masked || (cur != null && (!cur.canEditFlag(ClientContext.getInstance().isInteractive()) || !cur.normalizeValue())));

		return cur != null ? cur.initTreeImages() : cur;
	}

	public FormControl attachController(FormControl cc) {
		return findAdjacentRow(cc, true);
	}

	public FormControl previousRow(FormControl cc) {
		return findAdjacentRow(cc, false);
	}

	/**
	 * Splices this form's chain into the outer chain. When the task is linked and comp is given,
	 * firstRow and lastRow are wired between comp's previous and next controls, so the form's
	 * controls take comp's place; an empty chain just unlinks comp. Every subform control is then
	 * processed the same way through its own form, or unlinked when it has none.
	 */
	public void linkRow(FormControl comp) {
		if (orderFlag == 'N') {
			return;
		}

		if (firstRow == null)
			buildRowLinks();

		if (formContext.isLinked() && comp != null) {
			if (firstRow == null && lastRow == null)
				unlinkRow(comp);
			else {
				FormControl tPrior = comp.getPrevSibling();
				FormControl tNext = comp.initProps();

				if (firstRow != null)
					firstRow.setBackSibling(tPrior);
				if (lastRow != null)
					lastRow.setForeSibling(tNext);

				if (tPrior != null)
					tPrior.setForeSibling(firstRow);
				if (tNext != null)
					tNext.setBackSibling(lastRow);
			}
		}

		boolean hasExpr = false;

		// Update subforms of this form
		for (int i = 0; i < controls.size(); ++i) {
			ControlBase ctrl = controls.get(i);
			if (ctrl.isSubform()) {
				if (ctrl.getParentQuery() != null) {
					((GridForm) ctrl.getParentQuery()).linkRow((FormControl) ctrl);
				} else {
					unlinkRow((FormControl) ctrl);
				}
			}
		}

		// Only the root call (comp null) decides orderFlag, and only while it is still undecided.
		if ((comp != null) || orderFlag != '\0')
			return;

		// Check whether a tab order expression is used
		FormControl subform = firstRow;

		// Scans property 314 along the chain, starting inside the first subform's form when the
		// first control is a subform, until one uses an expression. Every form on the chain then
		// gets 'Y' or 'N', so later calls skip the scan.
		if (subform != null) {
			if (subform.isSubform() && subform.getParentQuery() != null) {
				subform = ((GridForm) subform.getParentQuery()).firstRow;
			}
			while (subform != null && hasExpr == false) {
				Property p = subform.getControlInfo(314);
				if (p != null && p.hasExpression())
					hasExpr = true;
				if (subform == lastRow)
					break;
				subform = subform.initProps();
			}

			subform = this.firstRow;
			if (subform.isSubform() && subform.getBooleanPropOr(269, true) && subform.getParentQuery() != null) {
				subform = ((GridForm) subform.getParentQuery()).firstRow;
			}

			while (subform != null) {
				((GridForm) subform.getForm()).orderFlag = hasExpr ? 'Y' : 'N';
				if (subform == lastRow)
					return;
				subform = subform.initProps();
			}
		}
	}

	/**
	 * Removes a subform control from the chain by joining its two neighbours; the control keeps
	 * its own links.
	 */
	private static void unlinkRow(FormControl comp) {
		GeneralUtils.assertTrue(comp.isSubform());

		FormControl tPrior = comp.getPrevSibling();
		FormControl tNext = comp.initProps();

		if (tPrior != null)
			tPrior.setForeSibling(tNext);
		if (tNext != null)
			tNext.setBackSibling(tPrior);
	}

	/**
	 * Reverses a linkRow splice for a linked task: the outer neighbours are joined and the
	 * boundary links of firstRow and lastRow are cleared. tPrior is read before firstRow's back
	 * link is cleared.
	 */
	public void detachBoundaryRows() {
		if (!formContext.isLinked())
			return;
		FormControl tPrior = (firstRow != null) ? firstRow.getPrevSibling() : null;
		if ((firstRow != null) && firstRow.getPrevSibling() != null) {
			FormControl tNext = (lastRow != null) ? lastRow.initProps() : null;

			firstRow.getPrevSibling().setForeSibling(tNext);
			firstRow.setBackSibling((FormControl) null);
		}
		if ((lastRow != null) && lastRow.initProps() != null) {
			lastRow.initProps().setBackSibling(tPrior);
			lastRow.setForeSibling((FormControl) null);
		}
	}

	/**
	 * Only a subform task that is not the main task rebuilds: from the form root when the task is
	 * linked, otherwise from this form. The tab order is then sent to the GUI.
	 */
	public void refreshSubformTree(boolean cursorExpr) {
		GridForm fptr = (GridForm) getTask().getForm();
		if (getTask().isSubform() && !getTask().isMainTask()) {
			GridForm tmpPtr = getTask().isLinked() ? (GridForm) getTask().getFormRoot() : fptr;
			tmpPtr.rebuildRowLinks(cursorExpr);

			if (firstRow != null) {
				applyTabOrder();
			}
		}
	}

	/**
	 * Collects controls that are focusable, have properties 61 and 62 true and pass
	 * canEditFlag(true), and sends them as the GUI tab order with the group key of firstRow. A
	 * subform is replaced by its form's first active control, and a subform without one stops the
	 * collection. firstRow must not be null.
	 */
	protected void applyTabOrder() {
		ArrayList<ControlBase> activeControls = new ArrayList<>();
		FormControl comp = firstRow;
		int nGroup = comp.getIndexKey(false);

		while (comp != null) {
			if (comp.getCtrlType() == GuiEnums.ControlType.CTRL_TYPE_SUBFORM && comp.getParentQuery() != null) {
				comp = ((GridForm) comp.getParentQuery()).findFirstActiveRow();
				if (comp == null) // the subform is not editable
					break;
			}
			if (comp.isFocusable() && comp.getBoolProp(61, true) && comp.getBoolProp(62, true) && comp.canEditFlag(true)) {
				activeControls.add(comp);
			}
			comp = comp.initProps();
		}
		if (activeControls.size() > 0) {
			GuiCommands.send(GuiEnums.UiCommand.SET_GUI_TAB_ORDER, activeControls, nGroup, 0);
		}
	}

	/**
	 * The outer neighbours are saved in a temporary FormControl before the chain is rebuilt, along
	 * with every nested subform chain (without splicing them). linkRow then puts the new chain
	 * back between the saved neighbours. Without a linked task, tPtr stays null and linkRow runs
	 * its full root pass.
	 */
	private void rebuildRowLinks(boolean cursorExpr) {
		if (!getTask().isSubform()) {
			return;
		}

		FormControl tPtr = null;

		// Remember the neighbours of this list so it can be linked back in afterwards
		if (cursorExpr && getTask().isLinked()) {
			tPtr = new FormControl();
			tPtr.setBackSibling(firstRow.getPrevSibling());
			tPtr.setForeSibling(lastRow.initProps());
		}

		buildRowLinks();

		for (int i = 0; i < controls.size(); ++i) {
			ControlBase ctrl = controls.get(i);
			if (ctrl.isSubform() && ctrl.getParentQuery() != null) {
				((GridForm) ctrl.getParentQuery()).rebuildRowLinks(false);
			}
		}

		if (cursorExpr) {
			linkRow(tPtr);
		}
	}

	/**
	 * Tries to focus the first editable control of the row, passing currentOnly as the showErrors
	 * flag; on failure with dispatch set, the default action is dispatched.
	 */
	public boolean moveRowOrNotify(boolean currentOnly, boolean dispatch) {
		boolean res = moveBackward(currentOnly);

		if (!res && dispatch) {
			ClientContext.getInstance().getDispatcher().dispatchDefault(formContext);
		}
		return res;
	}

	/**
	 * Finds the first row control that is not a subform
	 */
	public FormControl findFirstNonSubformRow() {
		FormControl rc = firstRow;
		while (rc != null && rc.isSubform()) {
			rc = rc.initProps();
		}
		return rc;
	}

	/**
	 * Skips leading subform controls that fail canEditFlag(true); the first non-subform control
	 * stops the walk whether or not it is editable.
	 */
	public FormControl findFirstEnabledRow() {
		FormControl rc = firstRow;
		while (rc != null && rc.isSubform() && !(rc.canEditFlag(true))) {
			rc = rc.initProps();
		}
		return rc;
	}

	public FormControl findLastEnabledRow() {
		FormControl rc = lastRow;
		while (rc != null && rc.isSubform() && !(rc.canEditFlag(true))) {
			rc = rc.getPrevSibling();
		}
		return rc;
	}

	/**
	 * A 'B' cursor finds the first editable control, then each control is tried forward from
	 * there. The last one that was editable but rejected by normalizeValue is remembered, and if
	 * no control accepts focus it is tried again with forced refresh.
	 */
	private boolean moveBackward(boolean showErrors) {
		RowCursor rc = new RowCursor(this, 'B');
		FormControl cc = findInCursor(rc, ClientContext.getInstance().isInteractive());
		FormControl inactiveCtrl = null;
		boolean isFound = false;

		while (cc != null) {
			isFound = cc.initTreeImages().tryCommit(showErrors, true);
			if (isFound)
				break;

			if (cc.canEditFlag(showErrors) && !(cc.normalizeValue())) {
				inactiveCtrl = cc;
			}
			cc = cc.initProps();
		}

		if (!isFound && inactiveCtrl != null) {
			inactiveCtrl.setForceRefresh(true);
			isFound = inactiveCtrl.tryCommit(showErrors, true);
			inactiveCtrl.setForceRefresh(false);
		}

		return isFound;
	}

	/**
	 * Starts from the last editable control and tries each one backward; the refresh flag is true
	 * when the control does not share a parent with currPanel.
	 */
	private boolean moveForward(FormControl currPanel) {
		RowCursor rc = new RowCursor(this, 'E');
		FormControl cc = findInCursor(rc, ClientContext.getInstance().isInteractive());
		boolean isFound = false;

		while (cc != null) {
			boolean needRefresh = currPanel != null && !currPanel.sharesParent(cc);
			isFound = cc.tryCommit(ClientContext.getInstance().isInteractive(), needRefresh);
			if (isFound)
				break;

			cc = cc.getPrevSibling();
		}

		return isFound;
	}

	public void resetFocus() {
		FormControl ctrl = ActionHelper.getFocusedControl();
		// If we're going to delete the focus owner, clear it off
		if (ctrl != null && ctrl.getForm() == this)
			ActionHelper.setFocusOwner((Task) formContext, null);

		for (int i = 0; i < this.controls.size(); ++i) {
			controls.get(i).resetFocusState();
		}
	}

	public FormControl getRowByName(String comp_name) {
		return (FormControl) controls.findByName(comp_name);
	}

	/**
	 * Looks for a subform control by name up the task chain through getNextTask. It stops at a
	 * task that is not linked, or whose form's placement control has that name, even if nothing
	 * was found there.
	 */
	public FormControl findRowByNameInParents(String name) {
		Task task = (Task) formContext;
		FormControl ctrl = null;

		while (ctrl == null && task != null && task.getForm() != null) {
			ctrl = (FormControl) task.getForm().findControl(name, GuiEnums.ControlType.CTRL_TYPE_SUBFORM);
			if (ctrl == null && (!task.isLinked() || task.getForm().getPlacementControl().getName().equalsIgnoreCase(name))) {
				break;
			}
			task = task.getNextTask();
		}

		return ctrl;
	}

	public void markRowMoveSuppressed() {
		suppressRowMove = true;
	}

	public int getBaseIndex() {
		return lastRowIndex;
	}

	/**
	 * first and last skip subform controls. With cc null, forward gives firstRow and backward
	 * gives null. Forward from last wraps to first only in repeat or previous mode, otherwise
	 * null. Backward from first gives null. Any other case returns the next or previous control in
	 * the chain.
	 */
	public FormControl getNeighborRow(FormControl cc, boolean forward) {
		boolean navMode = hasNavigationMode();
		FormControl last = lastRow;
		FormControl first = firstRow;
		while (last != null && last.isSubform()) {
			last = last.getPrevSibling();
		}
		while (first != null && first.isSubform()) {
			first = first.initProps();
		}
		if (cc == null) {
			if (forward) {
				cc = firstRow;
			}
		} else {
			if (cc == last && forward) {
				// wrap around to the first row
				if (navMode) {
					return first;
				}
			} else if (cc != first || forward) {
				if (forward) {
					return cc.initProps();
				}
				return cc.getPrevSibling();
			}
			cc = null;
		}
		return cc;
	}

	public FormControl findLastNonSubformRow() {
		FormControl rc = lastRow;
		while (rc.isSubform()) {
			rc = rc.getPrevSibling();
		}
		return rc;
	}

	/**
	 * Returns a 1-based position or -1. The walk starts at the innermost first control below any
	 * leading subforms. An embedded form whose placement control belongs to this task counts once,
	 * and a control of this task counts once. For example, three own controls before ctrl give 3,
	 * and ctrl itself makes it 4. -1 means ctrl was not reached before lastRow.
	 */
	public int getTabIndex(FormControl ctrl) {
		if (ctrl == null) {
			return -1;
		}
		FormControl comp;
		for (comp = firstRow; comp != null && comp.isSubform() && comp.getSubformField() != null; comp = ((GridForm) comp.getSubformField().getForm()).firstRow) {
		}
		FormControl lastPlacement = null;
		int index = 0;
		for (; comp != null && comp != lastRow && comp != ctrl; comp = comp.initProps()) {
			FormControl placement = (FormControl) comp.getForm().getPlacementControl();
			if (placement != null && lastPlacement != placement && placement.getDocument() == formContext) {
				index++;
				lastPlacement = placement;
			} else if (comp.getDocument() == formContext) {
				index++;
			}
		}
		if (comp == ctrl) {
			if (ctrl.getDocument() == formContext) {
				index++;
			} else if ((FormControl) comp.getForm().getPlacementControl() != null && ((GridForm) comp.getForm()).firstRow == comp
					&& comp.getPrevSibling() != null && comp.getPrevSibling().getDocument() != comp.getDocument()) {
				index++;
			}
		}
		if (comp != null && (comp != lastRow || comp == ctrl)) {
			return index;
		}
		return -1;
	}

	public void setContainerControl(FormControl ctrl) {
		GeneralUtils.assertTrue(this.containerControl == null && ctrl != null);
		this.containerControl = ctrl;
	}

	public FormControl findSubformByName(String name) {
		FormControl found = null;
		// Searches this form and then each container form outward, returning the match from the
		// nearest form.
		for (GuiForm form = this; form != null; form = form.getContainerForm()) {
			ControlList list = form.getCtrlList();
			for (int i = 0; i < list.size(); i++) {
				FormControl ctrl = (FormControl) list.get(i);
				if (ctrl != null && ctrl.isSubform() && ctrl.getSubformName() != null && ctrl.getSubformName().equals(name)) {
					found = ctrl;
					break;
				}
			}
			if (found != null) {
				return found;
			}
		}
		return found;
	}

	/**
	 * Writes consecutive values from tabOrderBase (1, 2, 3, ...) into property 314 in list order,
	 * one NumericValue being reused for each. It then clears orderFlag so the expression check
	 * runs again, and rebuilds and splices the subform tree.
	 */
	public void setTabOrder(ArrayList<ControlBase> list) {
		NumericValue order = new NumericValue();
		for (int i = 0; i < list.size(); i++) {
			order.setIntValue(tabOrderBase + i);
			list.get(i).setProperty(314, order.toStorage());
		}
		resetSortFlag();
		refreshSubformTree(true);
	}

	public void refreshRowsCount(int rows) {
		int visible = this.visibleRows;
		boolean reset = true;
		// Rows within the first screen plus one, in a view longer than a screen, reset the
		// selection to 0. For example, with visibleRows 10, rows 7 and 50 records, this calls
		// selectRow(0, true).
		if (rows <= visible + 1 && getDataView().getRowCount() > this.visibleRows) {
			rows = 0;
		}
		selectRow(rows, rows != 0 ? false : reset);
		reloadRows(false);
	}

	public boolean isRowValidated(int idx) {
		int size = getRows().size();
		// An index out of range or an empty slot counts as not validated.
		if (size > idx && idx >= 0) {
			GuiForm.RowState row = (GuiForm.RowState) getRows().get(idx);
			if (row == null) {
				return false;
			}
			return row.isCreated() && row.isValidated();
		}
		return false;
	}

	/**
	 * Prepares table rows in the background for a limited amount of time.
	 */
	public void prepareRows() {
		// Must run off the UI thread and works for at most 50 ms per call. Each row not yet
		// validated is created and filled by making its record current while the form is hidden.
		// The finally block puts back the original record and the last parked control. Exceptions
		// are logged at info level.
		GeneralUtils.assertTrue(!GeneralUtils.isUiThread());
		int currRow = getDataView().getCurrRecIdx();
		long endTime = GeneralUtils.currentTimeMillis() + 50L;
		FormControl lastParked = getTask().getLastParkedControl();
		try {
			Record currRec = getDataView().getNextRec();
			boolean moved = false;
			try {
				// lastPreparedRow carries progress between calls, so each call resumes after the
				// last row it prepared.
				while (GeneralUtils.currentTimeMillis() < endTime && isRowsPreparationEnabled() && lastPreparedRow + 1 < getDataView().getRowCount()) {
					lastPreparedRow++;
					setVisible(false);
					try {
						if (!isRowValidated(lastPreparedRow)) {
							ensureTableRow(lastPreparedRow);
							if (lastPreparedRow != currRow) {
								getTask().setLastParkedControl(null);
								moved = true;
								moveToRow(lastPreparedRow, false, true);
								refreshControls(true);
							}
						}
					} finally {
						setVisible(true);
					}
				}
			} finally {
				if (moved) {
					setPropertyForAll(currRow, currRec);
					refreshControls(true);
					getTask().setLastParkedControl(lastParked);
				}
			}
		} catch (Exception e) {
			Logger.getLogger().info(e.toString());
		}
		prepareRowsPending = false;
		checkRowOverflow();
	}

	public void refreshTableRows(int topIndex, boolean refreshAll, EditorState editorState) {
		int currRow = getDataView().getCurrRecIdx();
		AtomicReference<Integer> reference = new AtomicReference<>(Integer.valueOf(0));
		boolean topReset;
		boolean atEnd;
		// Integer.MIN_VALUE means the current top. A negative topIndex resets the top to 0
		// (topReset), and a window reaching the last record sets atEnd.
		if (topIndex != Integer.MIN_VALUE) {
			if (topIndex < 0) {
				getDataView().setTopRecIdx(0);
				topReset = true;
				atEnd = false;
			} else if (visibleRows + topIndex + 1 >= getDataView().getRowCount()) {
				topReset = false;
				atEnd = true;
			} else {
				topReset = false;
				atEnd = false;
			}
		} else {
			topIndex = getDataView().getTopRecIdx();
			topReset = false;
			atEnd = false;
		}
		Record currRec = getDataView().getNextRec();
		setVisible(false);
		boolean changed = refreshRows(topIndex, refreshAll, currRow, reference);
		// refreshRows reports how far loading rows moved the top index; after a reset to 0 (with a
		// shift) or at the end, the top is corrected by that amount.
		if (topReset && reference.get().intValue() != 0 || atEnd) {
			getDataView().setTopRecIdx(topIndex + reference.get().intValue());
			if (syncTableTopIndex()) {
				refreshRows(getDataView().getTopRecIdx(), refreshAll, currRow, new AtomicReference<Integer>(Integer.valueOf(0)));
			}
			if (forceTableRefresh) {
				forceTableRefresh = false;
			}
		}
		setVisible(true);
		if (changed) {
			setPropertyForAll(reference.get().intValue() + currRow, currRec);
			refreshControls(true);
		}
		updateDisplay();
		// After a top reset, a focused control in this table gets focus back, and if the editor
		// state names the same control and line its text is sent again. Otherwise the temporary
		// editor index and the table are refreshed.
		if (topReset) {
			FormControl focused = ActionHelper.getFocusedControl();
			if (focused != null && focused.getParentTable() == this.tableControl) {
				if (editorState != null && focused == editorState.getControl() && currRow == editorState.getLine()) {
					GuiCommands.send(GuiEnums.UiCommand.PROP_SET_TEXT, focused, currRow + reference.get().intValue(), editorState.text, 0);
				}
				ClientManager.focusControl(focused, getCurrentRowIndex());
			} else {
				GuiCommands.send(GuiEnums.UiCommand.UPDATE_TMP_EDITOR_INDEX, this.tableControl);
				GuiCommands.send(GuiEnums.UiCommand.REFRESH_TABLE, this.tableControl, 0, true);
			}
		} else if (changed) {
			GuiCommands.send(GuiEnums.UiCommand.REFRESH_TABLE, this.tableControl, 0, true);
		}
	}

	/**
	 * Refreshes the visible rows starting at the given index. The reference accumulates the shift of the top index.
	 * 
	 * @return true if any row was refreshed or the data view boundaries changed
	 */
	private boolean refreshRows(int topIndex, boolean refreshAll, int currRow, AtomicReference<Integer> reference) {
		// Fills visibleRows+2 lines from topIndex: each line not yet validated (or every line,
		// with refreshAll) is created and loaded, except the current record's line. currRow plus
		// the shift collected so far locates that line. A failure undoes a half-created row and
		// stops the loop.
		reference.set(0);
		boolean includesFirst = getDataView().isChanged();
		boolean includesLast = getDataView().isReadOnly();
		boolean changed = false;
		for (int i = 0; i < visibleRows + 2; i++) {
			int row = topIndex + i;
			int prevTop = getDataView().getTopRecIdx();
			try {
				if (!isRowValidated(row) || refreshAll) {
					if (row >= 0) {
						ensureTableRow(row);
					}
					if (reference.get().intValue() + currRow != row) {
						moveToRow(row, false, true);
						refreshControls(true);
					}
					changed = true;
				}
			} catch (Exception e) {
				if (isRowCreated(row)) {
					undoCreateTableRow(row);
				}
				break;
			} finally {
				// Each load may move the data view's top index; the change is added to the shift
				// that callers use to correct their top.
				reference.set(reference.get().intValue() + (getDataView().getTopRecIdx() - prevTop));
				getDataView().getTopRecIdx();
				// The table also counts as changed when the view's first or last boundary state
				// differs from its state at the start.
				if (!changed && getDataView().boundariesChanged(includesFirst, includesLast)) {
					changed = true;
				}
			}
		}
		return changed;
	}

	public int getCursorPosition() {
		return (getDataView().getCurrRecIdx() != Integer.MIN_VALUE ? getDataView().getCurrRecIdx() : 0) - Math.max(getDataView().getTopRecIdx(), 0);
	}

	public void syncTopIndexFromGui() {
		try {
			if (this.tableControl != null && !formContext.getDataView().isActive()) {
				int top = GuiCommands.getTopIndex(this.tableControl);
				int currRow = getDataView().getCurrRecIdx();
				// cachedRowCount holds the GUI's top, so syncTableTopIndex sends a new value only
				// when it differs.
				cachedRowCount = top;
				// The window is kept around the current record. With a record above the window,
				// that record becomes the top. With a record below, it goes on the bottom line:
				// visibleRows 10, GUI top 5 and record 20 give 14 < 20, so the top becomes 11.
				if (top > currRow) {
					forceTableRefresh = true;
					top = currRow;
				} else if (visibleRows + top - 1 < currRow) {
					forceTableRefresh = true;
					if (visibleRows > 0) {
						top = currRow - visibleRows + 1;
					} else {
						top = currRow;
					}
				}
				if (getDataView().getTopRecIdx() != top || forceTableRefresh) {
					getDataView().setTopRecIdx(top);
					syncTableTopIndex();
					refreshTableRows(Integer.MIN_VALUE, false, null);
					forceTableRefresh = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks every row not validated and resets lastPreparedRow, so that prepareRows starts again
	 * from row 0.
	 */
	public void invalidateTable() {
		for (int i = 0; i < getRows().size(); i++) {
			GuiForm.RowState row = (GuiForm.RowState) getRows().get(i);
			if (row != null) {
				row.setValidated(false);
			}
		}
		if (tableControl != null) {
			GuiCommands.send(GuiEnums.UiCommand.INVALIDATE_TABLE, tableControl);
		}
		lastPreparedRow = -1;
		checkRowOverflow();
	}

	public void resetSortFlag() {
		orderFlag = '\0';
	}

	public void refreshMenus(int actionId, boolean enable) {
		Collection collection = instantiatedMenus.keySet();
		if (collection.size() > 0) {
			// Iterates over a copy of the keys, and only entries keyed by a MenuStyle are
			// refreshed.
			for (Object key : collection.toArray()) {
				if (key instanceof GuiEnums.MenuStyle) {
					((MgMenu) instantiatedMenus.get(key)).refreshActions(this, actionId, enable, null);
				}
			}
		}
	}

	/**
	 * Returns the next editable control, or null when instance is the last editable control of its
	 * form in repeat or next mode. moveBetweenRows then treats that null as the end of the row.
	 */
	private FormControl nextOrWrap(FormControl instance) {
		FormControl cc = attachController(instance);
		RowCursor objHnd = new RowCursor((GridForm) instance.getForm(), 'E');
		FormControl oneFound = findInCursor(objHnd, true);
		FormControl allFound = findInCursor(objHnd, false);
		if ((instance == oneFound || instance == allFound) && (hasRepeatMode() || hasNextMode())) {
			// Repeat mode on last field of last row
			return null;
		}
		return cc;
	}

	/**
	 * Starts at lastRow for 'E' or firstRow for 'B' and steps while the control belongs to the
	 * cursor's owner (containsEntry). The first control passing canEditFlag ends the search. An
	 * editable subform searches its embedded form with the same cursor and is replaced by the
	 * result when one is found. Returns null when the chain runs out.
	 */
	private FormControl findInCursor(RowCursor objHnd, boolean oneFound) {
		FormControl cc;
		if (objHnd.direction == 'E')
			cc = lastRow;
		else if (objHnd.direction == 'B')
			cc = firstRow;
		else {
			GeneralUtils.assertTrue(false);
			cc = null;
		}

		if (cc != null) {
			while (cc != null && !objHnd.found && cc.containsEntry(objHnd.owner)) {
				if (cc.canEditFlag(oneFound)) {
					if (cc.isSubform() && cc.getSubformField() != null) {
						// Loop over embedded forms.
						FormControl curComp = ((GridForm) cc.getSubformField().getForm()).findInCursor(objHnd, oneFound);

						if (curComp != null) {
							objHnd.found = true;
							cc = curComp;
						}
					} else
						objHnd.found = true;
				}

				// Prepare for next iteration.
				if (!objHnd.found) {
					if (objHnd.direction == 'E') {
						cc = cc.getPrevSibling();
						continue;
					}
					if (objHnd.direction == 'B')
						cc = cc.initProps();
				}
			}
		}
		return cc;
	}

	private FormControl previousOrWrap(FormControl instance) {
		FormControl cc = previousRow(instance);
		RowCursor objHnd = new RowCursor((GridForm) instance.getForm(), 'B');
		FormControl oneFound = findInCursor(objHnd, true);
		FormControl allFound = findInCursor(objHnd, false);
		if ((instance == oneFound || instance == allFound) && (hasRepeatMode() || hasNextMode())) {
			return null;
		}
		return cc;
	}

	/**
	 * Return index of prev record
	 */
	public int getPreviousIndex(int idx) {
		// With a scroller the index comes from scroller.getNextId; otherwise it is idx-1.
		return (scroller != null) ? scroller.getNextId(idx) : (idx - 1);
	}

	/**
	 * Property 408 names the button. With forRefresh set, a button that exists but is not editable
	 * and enabled is not returned.
	 */
	public FormControl findDefaultButton(boolean forRefresh) {
		FormControl ctrl = null;
		Property p_dbt = this.getProperty(408);
		if (p_dbt != null) {
			FormControl button = (FormControl) findControl(p_dbt.getValue(), GuiEnums.ControlType.CTRL_TYPE_BUTTON);
			if (!forRefresh || button == null || button.isEditable() && button.isEnabledProp()) {
				ctrl = button;
			}
		}
		return ctrl;
	}

	/**
	 * Checks if the task is in repeat or previous mode
	 */
	public boolean hasNavigationMode() {
		return (hasRepeatMode() || hasPrevMode());
	}

	/**
	 * Checks if the task is in previous mode
	 */
	private boolean hasPrevMode() {
		// The mode comes from the first character of property 465's value; hasRepeatMode and
		// hasNextMode read the same value for 'R' and 'N'.
		Property p = formContext.getProperty(465);
		return p != null && p.getValue().charAt(0) == 'P';
	}

	/**
	 * Checks if the task is in repeat mode
	 */
	private boolean hasRepeatMode() {
		Property p = formContext.getProperty(465);
		return p != null && p.getValue().charAt(0) == 'R';
	}

	/**
	 * Checks if the task is in next mode
	 */
	private boolean hasNextMode() {
		Property p = formContext.getProperty(465);
		return p != null && p.getValue().charAt(0) == 'N';
	}

	/**
	 * Starting from the first non-subform control, walks forward and returns the last non-subform
	 * control of the same task. Stretches that isIndependentOf reports as independent of the first
	 * control are skipped by jumping past their form's placement control. Returns null when there
	 * is no non-subform control.
	 */
	public FormControl findMidRow() {
		FormControl pAlpha = findFirstNonSubformRow();
		FormControl pOmega = null;
		FormControl pBeta;
		FormControl pOmega2;
		if (pAlpha != null) {
			pBeta = pAlpha.initProps();
			if (pBeta != null)
				pOmega = (FormControl) pBeta.getForm().getPlacementControl();
			pOmega2 = pOmega;
			pOmega = pAlpha;
		} else {
			pBeta = null;
			pOmega2 = null;
		}
		while (pBeta != null) {
			while (pBeta != null && pOmega2 != null && pAlpha.isIndependentOf(pBeta)) {
				pOmega2 = (FormControl) pBeta.getForm().getPlacementControl();
				if (pOmega2 != null)
					pBeta = pOmega2.initProps();
			}
			if (pBeta != null) {
				if (!pBeta.isSubform() && pOmega.getDocument() == pBeta.getDocument())
					pOmega = pBeta;
				pBeta = pBeta.initProps();
				if (pBeta != null) {
					pOmega2 = (FormControl) pBeta.getForm().getPlacementControl();
				}
			}
		}
		return pOmega;
	}

	/**
	 * Returns null for a null ctrl or at the end of the chain. A neighbour in a form independent
	 * of the first control makes the search go on from that form's placement control, moving past
	 * subforms with getNeighborRow and climbing placements while they stay independent. A subform
	 * neighbour within this form is skipped with getSibling.
	 */
	public FormControl findNextRow(FormControl ctrl, RowNavigation.Direction direction) {
		FormControl first = findFirstNonSubformRow();
		if (ctrl == null) {
			return null;
		}
		FormControl next;
		if (direction == RowNavigation.Direction.FORE) {
			next = ctrl.initProps();
		} else {
			next = ctrl.getPrevSibling();
		}
		if (next == null) {
			return null;
		}
		if (first.isIndependentOf(next)) {
			FormControl placement = (FormControl) next.getForm().getPlacementControl();
			if (placement != null) {
				next = placement;
				while (next != null && next.isSubform()) {
					next = ((GridForm) next.getForm()).getNeighborRow(next, direction == RowNavigation.Direction.FORE);
					if (next != null && first.isIndependentOf(next)) {
						for (next = (FormControl) next.getForm().getPlacementControl(); next != null && first.isIndependentOf(next); next = (FormControl) next.getForm().getPlacementControl()) {
						}
						if (next != null) {
							continue;
						}
						next = null;
					}
				}
			}
		} else if (next.isSubform()) {
			do {
				next = next.getSibling(direction);
			} while (next != null && next.isSubform());
			return next;
		}
		return next;
	}

	public void clearSortMarks(boolean clear) {
		if (clear) {
			FormControl table = (FormControl) getTableControl();
			GuiCommands.send(GuiEnums.UiCommand.CLEAR_TABLE_COLUMNS_SORT_MARK, table);
		}
	}

	/**
	 * Refreshes only when the task is not aborting and is interactive or started. It returns false
	 * while the current record is still computing, or during another refresh (inRefreshDisplay
	 * guards against re-entry). A pending 'R' overrides refreshType. 'F'/'T' rebuild the table
	 * rows, 'R' returns a scroller tree to the top, and 'F', 'C' and 'R' push property values and
	 * refresh the controls.
	 */
	public boolean refreshForm(char refreshType) {
		if (!formContext.isAborting() && (formContext.isInteractive() || formContext.hasStarted())) {
			IRecord rec = getDataView().getCurrentRow();
			if (rec != null && ((Record) rec).isComputing() && !rec.isComputed()) {
				return false;
			}
			if (inRefreshDisplay) {
				return false;
			}
			inRefreshDisplay = true;
			if (formContext.getPendingRefreshType() == 'R') {
				refreshType = formContext.getPendingRefreshType();
			}
			try {
				if ((refreshType == 'F' || refreshType == 'T') && isTableVisible() && isTableCreated()) {
					refreshTable();
				}
				if (refreshType == 'R' && scroller != null) {
					getDataView().setTopRecIdx(0);
					alignViewToModel();
					((RecordTree) scroller).setTopRecord(1);
					if (isTableCreated()) {
						scroller.setCurrentIndex(1);
					}
					updateVisibleRows(true);
				}
				if (refreshType == 'F' || refreshType == 'C' || refreshType == 'R') {
					if (refreshType == 'C' && isTableMode()) {
						syncTableTopIndex();
						updateDisplay();
					}
					updatePropValues();
					refreshControls(false);
				}
			} catch (Exception e) {
				Logger.getLogger().error(String.format("%s : %s in task %s", e.getCause(), e.toString(), getTask().getTaskInfo()));
			} finally {
				inRefreshDisplay = false;
			}
			if (formContext.getPendingRefreshType() == 'R') {
				formContext.resetPendingRefreshType();
			}
			// A 'C' refresh with no active control, or with the form locked, also refreshes every
			// control's state.
			if (refreshType == 'C' && (!hasActiveControl() || locked)) {
				refreshControlsState(true);
			}
			return true;
		}
		return false;
	}

	/**
	 * Refreshes table component according to current record set.
	 */
	private void refreshTable() {
		Logger.getLogger().info("Start form.refreshTable()", new Object[0]);

		this.alignViewToModel();

		int currPos = this.getCurrentRowIndex();

		int currRec = getDataView().getCurrRecIdx();
		// The top is chosen to centre the current record. With visibleRows 10 and record 23 it
		// becomes 23-5+1 = 19; with record 4, which already fits the first screen, it becomes 0.
		if (!this.locked && currRec >= 0) {
			currPos = getDataView().getCurrRecIdx();
			this.tableControl.getControlInfo(24).refresh(false);
			if (currPos + 1 > this.visibleRows)
				getDataView().setTopRecIdx(currPos - this.visibleRows / 2 + 1);
			else
				getDataView().setTopRecIdx(0);
		} else {
			if (currPos == Integer.MIN_VALUE)
				currPos = 0;
			if (getDataView().getTopRecIdx() == Integer.MIN_VALUE)
				getDataView().setTopRecIdx(currRec);
		}
		if (getDataView().getTopRecIdx() < 0)
			return;

		// Screen line of the current record; that line is skipped while filling and loaded last
		// through setPropertyForAll.
		int currY = currPos - getDataView().getTopRecIdx();

		Record recSChg = getDataView().getNextRec();

		this.locked = true;
		this.setVisible(false);

		for (int prc = 0; prc < this.visibleRows + 2; prc++) {
			int top = getDataView().getTopRecIdx();
			if (top < 0) {
				getDataView().setTopRecIdx(0);
				top = 0;
			}
			int absRow2 = top + prc;

			try {
				ensureTableRow(absRow2);

				// the current row is refreshed afterwards
				if (prc != currY) {
					this.moveToRow(absRow2, false, true);
					this.refreshControls(true);
				}
			} catch (Exception ex) {
				if (this.isRowCreated(absRow2))
					this.undoCreateTableRow(absRow2);
				break;
			}
		}

		this.setVisible(true);

		this.setPropertyForAll(currY + getDataView().getTopRecIdx(), recSChg);
		this.refreshControls(true);

		Logger.getLogger().info("End form.refreshTable()", new Object[0]);
	}

	public void alignViewToModel() {
		setCurrentRowIndex(getDisplayIndex(getDataView().getCurrRecIdx()));
	}

	/**
	 * The display index is translated to a data index before loading; the row index then follows
	 * the model when the table is visible, or takes displayIdx directly when it is not.
	 */
	public void moveToRow(int displayIdx, boolean checkDelete, boolean quiet) {
		refreshRow(getDataIndex(displayIdx), checkDelete, quiet, displayIdx);
		if (isTableVisible()) {
			alignViewToModel();
		} else {
			setCurrentRowIndex(displayIdx);
		}
	}

	public int getDisplayIndex(int idx) {
		return scroller != null ? ((RecordTree) scroller).toDisplayIndex(idx) : idx;
	}

	public int getDataIndex(int idx) {
		return scroller != null ? ((RecordTree) scroller).toDataIndex(idx) : idx;
	}

	/**
	 * dirty is true only while this move runs, and errors are ignored, so a failed quiet move
	 * leaves the current position as the data view has it.
	 */
	public void moveRowQuietly(int idx) {
		try {
			dirty = true;
			moveToRow(idx, false, true);
		} catch (Exception e) {
		} finally {
			dirty = false;
		}
	}

	@Override
	public int getPageCount() {
		int top = super.getPageCount();
		if (isTableMode()) {
			// In table mode the data view's top follows the value super returns, translated to a
			// data index.
			getDataView().setTopRecIdx(getDataIndex(top));
		}
		return top;
	}

	public int getRowInPage() {
		int top = super.getPageCount();
		// 1-based line in the page, for example top 20 and current row 23 give 4.
		return getCurrentRowIndex() - top + 1;
	}

	public void setPropertyForAll(int idx, Record rec) {
		// rec is made current again directly when it still exists in the view, its mode is NONE
		// and both idx and the current index are valid; otherwise idx is loaded quietly.
		if (rec.getId() >= 0 && getDataView().getRecIdx(rec.getId()) >= 0 && idx >= 0 && idx < getDataView().getRowCount()
				&& getDataView().getCurrRecIdx() >= 0 && rec.getMode() == RecordMode.NONE) {
			getDataView().setCurrentRecord(rec);
			alignViewToModel();
		} else {
			moveRowQuietly(idx);
		}
	}

	@Override
	protected void buildRowLinks() {
		// Rebuilds the chain from the sorted controls, leaving out table children and static
		// controls. The parent form's orderFlag is set to 'Y'.
		if (orderFlag != 'N') {
			firstRow = null;
			lastRow = null;
			ArrayList<ControlBase> list = new ArrayList<>();
			sortControlsByTabOrder(list);
			if (hasParentForm()) {
				((GridForm) getParentForm()).orderFlag = 'Y';
			}
			for (int i = 0; i < list.size(); i++) {
				FormControl ctrl = (FormControl) list.get(i);
				if (!ctrl.isTableChild() && !ctrl.isStaticControl()) {
					if (firstRow == null) {
						lastRow = ctrl;
						firstRow = ctrl;
						firstRow.setForeSibling((FormControl) null);
						lastRow.setBackSibling((FormControl) null);
					} else {
						lastRow.setForeSibling(ctrl);
						ctrl.setBackSibling(lastRow);
						lastRow = ctrl;
						lastRow.setForeSibling((FormControl) null);
					}
				}
			}
		}
	}

	/**
	 * Inserts the controls having a tab order property into the list, sorted by their tab order.
	 */
	private void sortControlsByTabOrder(ArrayList<ControlBase> list) {
		for (int i = 0; i < controls.size(); i++) {
			ControlBase ctrl = controls.get(i);
			if (ctrl != null) {
				Property prop = ctrl.getControlInfo(314);
				if (prop != null) {
					int order = prop.getIntValue();
					int pos = 0;
					for (int j = 0; j < list.size(); j++) {
						Property other = list.get(j).getControlInfo(314);
						int otherOrder = other.getIntValue();
						if (order == otherOrder) {
							if (prop.hasExpression() && !other.hasExpression()) {
								pos = j;
							} else {
								pos = j + 1;
							}
						} else if (order > otherOrder) {
							pos = j + 1;
						}
					}
					list.add(null);
					for (int j = list.size() - 1; j > pos; j--) {
						list.set(j, list.get(j - 1));
					}
					list.set(pos, ctrl);
				}
			}
		}
	}

	public ControlBase createDefaultControl() {
		return new FormControl();
	}

	@Override
	public ControlBase createRootControl() {
		return createDefaultControl();
	}

	@Override
	public ControlBase createControl(GuiEnums.ControlType type, AbstractTask task, final int parent) {
		return new FormControl(type, (Task) task, parent);
	}

	@Override
	protected void showOverlay(ControlBase ctrl) {
		// Flag 61 is saved and cleared, and refresh is suspended, for as long as the overlay is
		// shown; commitOverlayEdit restores both.
		savedCtrlFlag = formContext.getActionState().getFlag(61);
		formContext.getActionState().setSuspendRefresh(true);
		formContext.getActionState().setFlag(61, false);
		super.showOverlay(ctrl);
	}

	@Override
	public void commitOverlayEdit() {
		formContext.getActionState().setSuspendRefresh(false);
		formContext.getActionState().setFlag(61, savedCtrlFlag);
		super.commitOverlayEdit();
	}

	public boolean isReadOnly() {
		return ((Task) formContext).getTaskDefinitionId().isProgram();
	}

	@Override
	public void resetVisibleRows() {
		if (tableControl != null) {
			super.resetVisibleRows();
			reloadRows(false);
			refreshTable();
			updateDisplay();
			FormControl ctrlTable = (FormControl) getTableControl();
			if (ctrlTable != null) {
				GuiCommands.send(GuiEnums.UiCommand.REFRESH_TABLE, ctrlTable, 0, true);
			}
		}
	}

	public void reloadRows(boolean hardReset) {
		this.selectRow(getDataView().getRowCount(), hardReset);
	}

	@Override
	public void initItems() {
		super.initItems();
		syncTableTopIndex();
	}

	@Override
	public void setItemsCount(int newRows, boolean hardReset) {
		if (tableControl != null) {
			boolean enableBROWSE = true;
			if (hardReset) {
				GuiCommands.send(GuiEnums.UiCommand.SET_TABLE_INCLUDES_FIRST, tableControl, 0, true);
				GuiCommands.send(GuiEnums.UiCommand.SET_TABLE_INCLUDES_LAST, tableControl, 0, true);
			} else {
				// The first-boundary flag is true when the view reports isChanged or is dirty; the
				// last-boundary flag follows isReadOnly. A hard reset sets both to true.
				GuiCommands.send(GuiEnums.UiCommand.SET_TABLE_INCLUDES_FIRST, tableControl, 0,
						!getDataView().isChanged() && !getDataView().dirty ? false : enableBROWSE);
				GuiCommands.send(GuiEnums.UiCommand.SET_TABLE_INCLUDES_LAST, tableControl, 0, getDataView().isReadOnly());
			}

			super.setItemsCount(newRows, hardReset);
			checkRowOverflow();
		}
	}

	public boolean syncTableTopIndex() {
		if (tableControl != null) {
			int newRow = getDataView().getTopRecIdx();
			// An unset top is sent as 0, and the command goes out only when the value differs from
			// the last one sent or read.
			if (newRow == Integer.MIN_VALUE) {
				newRow = 0;
			}
			if (newRow != cachedRowCount) {
				GuiCommands.send(GuiEnums.UiCommand.SET_TABLE_TOP_INDEX, tableControl, 0, newRow);
				cachedRowCount = newRow;
			}
		}
		return false;
	}

	@Override
	public void onBeforeShow() {
		// Only top-level tasks mark property 42 of the form, and properties 88 and 676 of each
		// control, for update before showing.
		if (getTask().isTopLevelTask()) {
			if (hasProperty(42))
				Property.markForUpdate(this, 42);
			for (int i = 0; i < controls.size(); i++) {
				ControlBase ctrl = controls.get(i);
				if (ctrl.hasProperty(88)) {
					Property.markForUpdate(ctrl, 88);
				}
				if (ctrl.hasProperty(676)) {
					Property.markForUpdate(ctrl, 676);
				}
			}
		}
	}

	/** Before the layout the controls are linked in their tab order, the order moveInRow follows. */
	@Override
	protected void onBeforeLayout() {
		linkRow(null);
	}

	@Override
	public void onFirstShow() {
		super.onFirstShow();
	}

	@Override
	public boolean processTag(String tag) {
		if (tag == null) {
			return false;
		}
		// The "recompute" tag makes the task recompute; a null tag returns false and any other tag
		// goes to the superclass.
		if (tag.equals("recompute")) {
			Logger.getLogger().debug("goes to recompute form");
			((Task) formContext).recompute();
			return true;
		}
		return super.processTag(tag);
	}

	@Override
	public String toString() {
		return "{" + getClass() + ": task=" + formContext + ", Id=" + getUserStateId() + "}";
	}

	public void onRowEvent(FormControl comp, char eventType) {
	}

	// ------------------------------------------------------------------ state kept for the rows and the table

	private boolean forceTableRefresh;
	private boolean inRefreshDisplay;
	private final java.util.Hashtable instantiatedMenus = menus;
	/**
	 * Last row prepareRows handled; -1 means the next call starts at row 0.
	 */
	private int lastPreparedRow = -1;
	private boolean prepareRowsPending;
	/**
	 * First value setTabOrder writes into property 314.
	 */
	private final int tabOrderBase = 1;
	private boolean refreshPending;
	private boolean skipRefresh;
	private boolean fetchInProgress;
	private boolean userSort;
	private boolean tmpEditorShown;
	private int tmpEditorIndex = -1;
	/**
	 * Integer.MIN_VALUE means unset; clearRowState resets it to that.
	 */
	private int prevRow = Integer.MIN_VALUE;
	/**
	 * 'P' is the starting and cleared value; isRowMode is true only for 'R' or 'C'.
	 */
	private char rowMode = 'P';
	private char modeIndicator = ' ';
	private int level;
	/**
	 * -1 means no column; sortByColumn compares the new column with it to decide whether to
	 * reverse the order.
	 */
	private int sortColumn = -1;
	private boolean rowsPreparationEnabled = true;

	/** the data view of the form's task */
	public DataView getDataView() {
		return formContext != null ? (DataView) formContext.getDataView() : null;
	}

	public Task getTask() {
		return (Task) formContext;
	}

	public String getName() {
		return getFormName();
	}

	public Property getProperty(int id) {
		return getPropById(id);
	}

	/** a control of the form is being edited */
	public boolean isEditing() {
		FormControl focused = getFocusedControl();
		return focused != null && focused.isInEditMode(false, false);
	}

	public ObjectStack getRows() {
		return getRowStates();
	}

	public boolean hasParentForm() {
		return getParentForm() != null;
	}

	public GuiForm getFormWindow() {
		return getTopForm();
	}

	public boolean isDialog() {
		return getWindowType() == GuiEnums.WindowType.MODAL;
	}

	/** the help index of the form (property 157), or null */
	public String getHelpIndex() {
		Property p = getPropById(157);
		return p != null ? p.getValue() : null;
	}

	// ------------------------------------------------------------------ table

	/** the table of the form as the events manager sees it: its lines and selection state */
	public class TableView {
		private boolean selecting;

		/** the record index that a line of the table shows */
		public int getRecordIndex(int line) {
			int top = getTableTopIndex();
			return mapToSource((top == Integer.MIN_VALUE ? 0 : top) + line);
		}

		/** true while the user selects rows of the table */
		public boolean isSelecting() {
			return selecting;
		}

		public void setSelecting(boolean selecting) {
			this.selecting = selecting;
		}
	}

	/** the header of the form's table: a toggle of the column headers */
	public static class TableHeader {
		private boolean toggled;

		public boolean isToggled() {
			return toggled;
		}

		public void setToggled(boolean toggled) {
			this.toggled = toggled;
		}
	}

	private TableView tableView;
	private final TableHeader tableHeader = new TableHeader();

	/** the table of the form, or null for a form without a table */
	public TableView getTable() {
		// Created on first use and kept; a form without a table always gets null.
		if (tableControl == null)
			return null;
		if (tableView == null)
			tableView = new TableView();
		return tableView;
	}

	public TableHeader getHeader() {
		return tableHeader;
	}

	public boolean isTableForm() {
		return tableControl != null;
	}

	public boolean isTableMode() {
		return tableControl != null && isTableVisible();
	}

	public boolean isTableCreated() {
		return tableControl != null && isLoaded();
	}

	public boolean isSimpleTable() {
		return tableControl != null && scroller == null;
	}

	public boolean isTableFrozen() {
		return busy || locked;
	}

	public FormControl getTableCtrl() {
		return tableControl instanceof FormControl ? (FormControl) tableControl : null;
	}

	public ControlBase getTreeCtrl() {
		return getTreeControl();
	}

	public int getTableTopIndex() {
		return getDataView() != null ? getDataView().getTopRecIdx() : Integer.MIN_VALUE;
	}

	public boolean isDirectRowAccess() {
		return scroller == null;
	}

	public boolean isRowsPreparationEnabled() {
		return rowsPreparationEnabled && tableControl != null;
	}

	public void setRowsPreparationEnabled(boolean enabled) {
		rowsPreparationEnabled = enabled;
	}

	public void clearTable() {
		super.setItemsCount(0, false);
		lastPreparedRow = -1;
		setCurrentRowIndex(Integer.MIN_VALUE);
	}

	/** the index of the column that holds the control, -1 when it is not in a column */
	public int getColumnIndex(FormControl ctrl) {
		ControlBase column = ctrl != null ? ctrl.getColumn() : null;
		return column != null ? indexOfColumn(column) : -1;
	}

	public boolean isColumnSortEnabled() {
		return !sortLocked && tableControl != null;
	}

	/** sorts the table by a column: a second sort on the same column reverses the order */
	public void sortByColumn(int column) {
		if (!isColumnSortEnabled())
			return;
		// A repeated sort on the same column toggles 'A' to 'D'; any other column, or 'D', goes
		// back to 'A'.
		orderFlag = (column == sortColumn && orderFlag == 'A') ? 'D' : 'A';
		sortColumn = column;
		setUserSort(true);
		clearSortMarks(false);
		refreshForm('F');
	}

	public void updateColumnState(boolean visible, String state) {
		if (tableControl != null && state != null)
			GuiCommands.addCommand(GuiEnums.UiCommand.REFRESH_TABLE, tableControl, 0, visible);
	}

	public void setUserSort(boolean userSort) {
		this.userSort = userSort;
	}

	public boolean isUserSort() {
		return userSort;
	}

	// ------------------------------------------------------------------ rows

	public int getCurrRow() {
		return getCurrentRowIndex();
	}

	public void setCurrRow(int row, boolean checkDelete, boolean quiet) {
		moveToRow(row, checkDelete, quiet);
	}

	public void setPrevRow(int row) {
		prevRow = row;
	}

	public int getPrevRow() {
		return prevRow;
	}

	/** the row nearest to the given one that the data view holds */
	public int getNearestRow(int row) {
		// Clamps into the view, for example row 75 with 50 records gives 49 and -3 gives 0; an
		// empty or missing view gives 0.
		int count = getDataView() != null ? getDataView().getRowCount() : 0;
		if (count <= 0)
			return 0;
		return Math.max(0, Math.min(row, count - 1));
	}

	public void restoreRow(int row) {
		moveToRow(row, false, true);
	}

	public int getSelectedLine() {
		return getCurrentRowIndex();
	}

	public void setSelectedLine(int line) {
		setCurrentRowIndex(line);
	}

	public int getDisplayedRow() {
		return getCurrentRowIndex();
	}

	public int getDisplayedCount() {
		return visibleRows;
	}

	public int getRowsInPage() {
		return getRowInPage();
	}

	/** the line on the screen of a record index: its display index less the top of the table */
	public int recordIndexToDisplayLine(int recordIdx) {
		int top = getTableTopIndex();
		return getDisplayIndex(recordIdx) - (top == Integer.MIN_VALUE ? 0 : top);
	}

	public int getCurrRecPosInForm() {
		return recordIndexToDisplayLine(getDataView().getCurrRecIdx());
	}

	/** the data index of a row on the screen */
	public int mapToSource(int displayIdx) {
		return getDataIndex(displayIdx);
	}

	/** the row to move to when a move to a row failed (past the last record): the nearest one the data view holds */
	public int adjustRowIdx(int idx) {
		return getDisplayIndex(getNearestRow(idx));
	}

	/** the line on the screen of a record index */
	public int getVisibleLine(int recordIdx) {
		return recordIndexToDisplayLine(recordIdx);
	}

	/** the data view holds the given number of records: the table shows as many rows */
	public void updateRowCount(int count) {
		if (tableControl != null)
			GuiCommands.send(GuiEnums.UiCommand.SET_TABLE_ITEMS_COUNT, tableControl, 0, count);
	}

	/** scrolls the table so the row is at its top; select also moves the current row there */
	public void scrollTo(int row, boolean select) {
		if (tableControl != null)
			GuiCommands.send(GuiEnums.UiCommand.SET_TABLE_TOP_INDEX, tableControl, 0, row);
		if (select)
			moveToRow(row, false, true);
	}

	public int getSelectedNode() {
		return scroller != null ? getDataIndex(getCurrentRowIndex()) : getCurrentRowIndex();
	}

	public boolean hasMoreRecords() {
		DataView dv = getDataView();
		// For example, current index 49 of 50 records gives false.
		return dv != null && dv.getCurrRecIdx() + 1 < dv.getRowCount();
	}

	public boolean isRowInserted() {
		return formContext instanceof Task && ((Task) formContext).getMode() == 'C';
	}

	public Record getCurrentRecord(boolean create) {
		DataView dv = getDataView();
		return dv != null ? dv.getCurrRecord() : null;
	}

	public void clearRowState() {
		prevRow = Integer.MIN_VALUE;
		rowMode = 'P';
	}

	public void setRowMode(char mode) {
		rowMode = mode;
	}

	public boolean isRowMode() {
		return rowMode == 'R' || rowMode == 'C';
	}

	public void setMode(char mode) {
		setModeIndicator(mode);
	}

	public void setModeIndicator(char mode) {
		modeIndicator = mode;
	}

	public char getModeIndicator() {
		return modeIndicator;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * refreshes the row at a data index, making its record the current one; a row after the last
	 * loaded record has the data view fetch the next chunk (past the last record it throws)
	 */
	public void refreshRow(int dataIdx, boolean checkDelete, boolean quiet, int displayIdx) {
		DataView dv = getDataView();
		if (dv == null || dataIdx < 0)
			return;
		// !quiet is passed on to setCurrRecByIdx, and displayIdx becomes the row index, so with a
		// scroller the two indexes can differ.
		dv.setCurrRecByIdx(dataIdx, !quiet, checkDelete, false, displayIdx);
		setCurrentRowIndex(displayIdx);
	}

	/** refreshes the current row */
	public void refreshRow(boolean checkDelete, boolean quiet) {
		int row = getCurrentRowIndex();
		// An unset row index skips the load, but the controls are still refreshed.
		if (row != Integer.MIN_VALUE)
			refreshRow(getDataIndex(row), checkDelete, quiet, row);
		refreshControls(true);
	}

	public boolean refreshesWholeView() {
		return scroller != null || !isTableMode();
	}

	public void saveRecord(boolean force, boolean background) {
		Record rec = getCurrentRecord(false);
		// finishRecord runs only when forced or when the current record reports changes.
		if (rec != null && (force || rec.isModified()))
			((Task) formContext).finishRecord(true);
	}

	// ------------------------------------------------------------------ refresh

	public boolean hasPendingRefresh() {
		return refreshPending;
	}

	public void setRefreshPending(boolean pending) {
		refreshPending = pending;
	}

	public void applyPendingRefresh() {
		// The flag is cleared before the refresh, so a refresh that raises it again is kept for
		// the next call.
		if (refreshPending) {
			refreshPending = false;
			refreshForm('C');
		}
	}

	public void setSkipRefresh(boolean skip) {
		skipRefresh = skip;
	}

	public boolean isSkipRefresh() {
		return skipRefresh;
	}

	public void setFetchInProgress(boolean value) {
		fetchInProgress = value;
	}

	public boolean isFetchInProgress() {
		return fetchInProgress;
	}

	/** sends the rows' count and selection to the table */
	public void updateDisplay() {
		if (tableControl == null)
			return;
		GuiCommands.send(GuiEnums.UiCommand.SET_TABLE_ITEMS_COUNT, tableControl, 0, getDataView().getRowCount());
		// The selection is sent only when a current row index is set.
		if (getCurrentRowIndex() != Integer.MIN_VALUE)
			GuiCommands.send(GuiEnums.UiCommand.SET_SELECTION_INDEX, tableControl, 0, getCurrentRowIndex());
	}

	/** sends the values of the form's properties that follow the current record */
	public void updatePropValues() {
		// Only controls that are table children get their values pushed.
		for (int i = 0; i < getControlCount(); i++) {
			ControlBase ctrl = getControl(i);
			if (ctrl instanceof FormControl && ctrl.isTableChild())
				((FormControl) ctrl).refreshDirect();
		}
	}

	public void updateVisibleRows(boolean refresh) {
		resetVisibleRows();
		if (refresh)
			updateDisplay();
	}

	/**
	 * the controls show their state again: properties, value and read-only state (a control with no
	 * field keeps what it shows, a button its text)
	 */
	public void refreshControlsState(boolean force) {
		for (int i = 0; i < getControlCount(); i++) {
			ControlBase ctrl = getControl(i);
			if (ctrl instanceof FormControl && (force || ((FormControl) ctrl).needsUpdate()))
				ctrl.refresh();
		}
	}

	public void finishRefresh() {
		// Clears both guards unconditionally before any pending refresh runs.
		inRefreshDisplay = false;
		forceTableRefresh = false;
		applyPendingRefresh();
	}

	public void syncScrollFromTable() {
		syncTopIndexFromGui();
	}

	public boolean isTmpEditorShown() {
		return tmpEditorShown;
	}

	public void setTmpEditorShown(boolean shown) {
		tmpEditorShown = shown;
	}

	public void setTmpEditorIndex(int index) {
		tmpEditorIndex = index;
		if (tableControl != null)
			GuiCommands.addCommand(GuiEnums.UiCommand.UPDATE_TMP_EDITOR_INDEX, tableControl, index, true);
	}

	public void clearSelection() {
		if (tableControl != null)
			GuiCommands.addCommand(GuiEnums.UiCommand.SET_SELECTION_INDEX, tableControl, 0, -1);
	}

	// ------------------------------------------------------------------ controls

	public FormControl getFirstControl() {
		return firstRow;
	}

	public FormControl getLastControl() {
		return lastRow;
	}

	/** the position of a control in the form's tab order, -1 when it is not in it */
	public int indexOf(FormControl ctrl) {
		// 0-based position, walking getNext up to lastRow; for example, the third control gives 2.
		int i = 0;
		for (FormControl c = firstRow; c != null; c = c.getNext()) {
			if (c == ctrl)
				return i;
			if (c == lastRow)
				break;
			i++;
		}
		return -1;
	}

	public int getTabOrder(FormControl ctrl) {
		return getTabIndex(ctrl);
	}

	public FormControl getNeighbour(FormControl ctrl, RowNavigation.FlowDirection dir) {
		return getNeighborRow(ctrl, dir != RowNavigation.FlowDirection.BACK);
	}

	public FormControl getNeighbour(FormControl ctrl, RowNavigation.Direction dir) {
		return getNeighborRow(ctrl, dir == RowNavigation.Direction.FORE);
	}

	/** the control after (or before) the given one in the tab order, wrapping at the ends */
	public FormControl getNextControl(FormControl ctrl, RowNavigation.FlowDirection dir) {
		// A null control starts at the end the direction enters from, and running off either end
		// wraps to the other.
		if (ctrl == null)
			return dir == RowNavigation.FlowDirection.BACK ? lastRow : firstRow;
		FormControl next = ctrl.getNextControl(dir);
		if (next == null)
			next = dir == RowNavigation.FlowDirection.BACK ? lastRow : firstRow;
		return next;
	}

	/** the first control of the row that holds the given control */
	public FormControl getRowStart(FormControl ctrl) {
		FormControl start = ctrl;
		// Walks back while controls are on the same row as ctrl, never going past firstRow.
		for (FormControl c = ctrl != null ? ctrl.getPrevious() : null; c != null && c.isSameRow(ctrl); c = c.getPrevious()) {
			start = c;
			if (c == firstRow)
				break;
		}
		return start;
	}

	/** the last control of the row that holds the given control */
	public FormControl getRowEnd(FormControl ctrl) {
		FormControl end = ctrl;
		for (FormControl c = ctrl != null ? ctrl.getNext() : null; c != null && c.isSameRow(ctrl); c = c.getNext()) {
			end = c;
			if (c == lastRow)
				break;
		}
		return end;
	}

	/** the row index of a control: its display line in the table, 0 outside a table */
	public int getRowIndex(FormControl ctrl) {
		return ctrl != null && ctrl.isInTable() ? ctrl.getDisplayLine(true) : 0;
	}

	public FormControl getFirstParkableCtrl(boolean moveByTab) {
		for (FormControl c = firstRow; c != null; c = c.getNext()) {
			if (c.isParkable(moveByTab))
				return c;
			if (c == lastRow)
				break;
		}
		return null;
	}

	public FormControl getFocusedControl() {
		FormControl focused = ActionHelper.getFocusedControl();
		return focused != null && focused.getForm() == this ? focused : null;
	}

	public FormControl getCurrentControl(boolean useLastParked) {
		FormControl focused = getFocusedControl();
		// Falls back to the task's last parked control when nothing on this form has focus.
		if (focused == null && useLastParked && formContext instanceof Task)
			focused = ((Task) formContext).getLastParkedControl();
		return focused;
	}

	public FormControl getCurrentRowControl() {
		FormControl focused = getCurrentControl(true);
		return focused != null && focused.isInTable() ? focused : null;
	}

	/** the subform control with the given name, in this form or its parents */
	public FormControl getSubformCtrlByName(String name) {
		FormControl ctrl = findSubformByName(name);
		// findSubformByName already searches container forms; this also tries parent forms
		// recursively.
		if (ctrl == null && getParentForm() instanceof GridForm)
			ctrl = ((GridForm) getParentForm()).getSubformCtrlByName(name);
		return ctrl;
	}

	/** true when the control is the focused control of this form's current row */
	public boolean containsFocus(FormControl ctrl) {
		FormControl focused = getFocusedControl();
		return focused != null && ctrl != null && (focused == ctrl || focused.isSameRow(ctrl));
	}

	/** moves the focus to a control of the form, in the given way ('B' begin, 'E' end, ...) */
	public boolean moveToControl(FormControl ctrl, char location) {
		if (ctrl == null)
			return false;
		boolean moved = moveInRow(ctrl, location);
		// Focus is set on ctrl whatever moveInRow returned.
		ClientContext.getInstance().setFocus(ctrl);
		return moved;
	}

	/** moves in the form's view: unit 'R' row or 'P' page, in the given direction */
	public void moveInView(char unit, char direction) {
		navigate(unit, direction);
	}

	/** moves to the row of the control (null: the current row) in the given direction */
	public void moveInView(FormControl ctrl, char direction) {
		// A table control first makes its own line current, so the row step is taken from there.
		if (ctrl != null && ctrl.isInTable())
			moveToRow(ctrl.getDisplayLine(true), false, false);
		navigate('R', direction);
	}

	/** shows the form as a dialog (display mode) and sets its visibility */
	public void display(int displayMode, boolean visible, DisplayStyle style) {
		setVisible(visible);
		if (visible && !isOpened())
			open();
	}

	/** removes the selected node from the form's tree */
	public void removeNode() {
		if (scroller != null)
			scroller.removeNode(getSelectedNode());
	}

	/** clears the range (locate) state of the view and shows it from the top */
	public void resetRange() {
		if (formContext instanceof Task) {
			((Task) formContext).setUserRanges(null);
			((Task) formContext).setResetRange(true);
		}
		moveToRow(0, false, true);
	}

	/** checks a line of the form before the focus moves to it: 'N' next line */
	public boolean checkLine(FormControl ctrl, char how) {
		if (ctrl == null)
			return true;
		if (!ctrl.isInTable())
			return true;
		int line = ctrl.getDisplayLine(true);
		return line >= 0 && line < Math.max(1, getDataView().getRowCount()) || how == 'N' && hasMoreRecords();
	}

	/** the first enabled item of the form's menu of the given style that the key selects */
	public MenuItem2 findMenuItem(KeyboardItem key, GuiEnums.MenuStyle style) {
		MgMenu menu = getMenu(style);
		ArrayList<MenuItem2> accels = menu != null ? menu.getAccelerators(key) : null;
		if (accels != null) {
			for (MenuItem2 mi : accels) {
				if (mi.isEnabled())
					return mi;
			}
		}
		return null;
	}

	/**
	 * Search state used while looking for the first or last editable control.
	 */
	private class RowCursor {
		public boolean found;
		public GridForm owner;
		public char direction;

		public RowCursor(GridForm owner, char direction) {
			this.owner = owner;
			this.direction = direction;
		}
	}
}
