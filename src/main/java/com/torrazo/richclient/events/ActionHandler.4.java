package com.torrazo.richclient.events;

import android.util.SparseArray;
import com.prirara.java.elemnts.Ref;
import com.torrazo.util.DataTypes;
import com.torrazo.util.Logger;
import com.torrazo.richclient.ActionHelper;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.cache2.Record;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.GridForm;
import com.torrazo.richclient.control.RecordTree;
import com.torrazo.richclient.runtime.RowNavigation;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.management.data.BlobCodec;
import com.torrazo.unipaas.management.data.DataModificationType;
import com.torrazo.unipaas.management.data.RecordOutOfDataViewException;
import com.torrazo.unipaas.management.events.IEventsManager;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.ItemTree;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.tasks.TaskBase;
import java.util.Arrays;

/**
 * This is the central Events Handler
 * 
 */
public class ActionHandler implements IEventsManager {

	private FormControl _currentControl2;
	private boolean _suspended;
	private boolean _active;
	private boolean _locked;
	// when true, events are aborted before they are handled
	private boolean _aborted;
	private boolean _closing;
	private boolean _userCommunicationDisabled;

	// Transaction mode
	private enum TransMode {
		NONE('\040'), TRANS('T');

		private static SparseArray<TransMode> codeMap;

		private static SparseArray<TransMode> getByCode() {
			// Double-checked lazy creation: the constants put themselves in the map from their
			// constructors, which run before any static field initializer would.
			if (codeMap == null) {
				synchronized (TransMode.class) {
					if (codeMap == null)
						codeMap = new SparseArray<TransMode>();
				}
			}
			return codeMap;
		}

		private int code;

		private TransMode(int code) {
			this.code = code;
			getByCode().put(code, this);
		}
	}

	/**
	 * Common Before actions for all events
	 * 
	 * @param event
	 * @return false - indicating we should not change any record (i.e., simply
	 *         return). true - keep on processing the event.
	 */
	private boolean commonHandlerBefore(Event2 event) {
		try {
			Event2 currEvent = event;

			// get task associated with the event
			Task task = event.getTask();

			// processing should be done only in the case that the task has not been
			// set to abort
			if (_aborted)
				return false;

			if (task.isEventFilterActive() && !task.getEventFilter().accept(event))
				return false;

			boolean arrowFromKeyboard;
			if (event.getType() == 'S') {
				if (event.getKbdItem() != null) {
					// right or left arrow key
					int keyCode = event.getKbdItem().getKeyCode();
					// Key codes 37 and 39 are the left and right arrows. Tree expand and collapse
					// below depend on whether the event came from them.
					arrowFromKeyboard = ((keyCode == 39) || (keyCode == 37));
				} else
					arrowFromKeyboard = false;

				// set the current event ID by context:
				int eventKind = translateKeyToAction(task, event.getKbdItem(), false);
				// A key event with a mapped action is handled as a copy carrying that internal
				// code. If no target control is found, the event is dropped.
				if (eventKind != 0 && event.getControl() != null) {
					currEvent = new Event2(event, event);
					currEvent.setInternal(eventKind);
					currEvent.setArgList((ArgumentList) null);
					FormControl eventControl = getEventControl(currEvent);
					event.setControl(eventControl);
					if (eventControl == null)
						return false;
				}
			} else
				arrowFromKeyboard = false;

			if (currEvent.getType() == 'I') {
				GridForm gf = (GridForm) task.getForm();
				int rowNum = currEvent.getDisplayLine();
				DataView dataView = (DataView) task.getDataView();
				Record rec = dataView.getCurrRec();
				FormControl control = getEventControl(currEvent);
				int eventKind = currEvent.getInternalCode();

				ItemTree tree = null;

				if (gf != null)
					tree = gf.getTree();

				FormControl formControl = ActionHelper.getLastFocusedControl();

				// Any action code below 1000 except 1 and 60 forces the buffered keystrokes to be
				// flushed before the action runs.
				if (eventKind < 1000 && eventKind != 1 && eventKind != 60) {
					task.keyboardBuffer.setFlushRequested(true);
					flushKeyboardBuffer(task);
				}

				switch (eventKind) {
				case 33:
					ClientManager.updateTaskUi(task);
					break;

				case 459:
					handleControlEvent(gf, currEvent);
					return false;

				case 461:
					handleSelectionEvent(control, currEvent);
					break;

				case 539:
					if (gf.isColumnSortEnabled())
						gf.sortByColumn(currEvent.getColumn());
					break;

				case 560:
					handleLineEvent(control, rowNum);
					return false;

				case 378:
					// In a tree, an arrow pressed at the top row while the node is open moves to
					// another line and consumes the event.
					if (tree != null && rowNum <= 0 && arrowFromKeyboard && tree.isNodeExpanded(gf.getCurrRow())) {
						int line = tree.findLine('F', 'E', 0);
						if (line != -1)
							postEvent(gf, line, control);
						return false;
					}
					break;

				case 379:
					if (tree != null) {
						if (rowNum > 0) {
							if (tree.isValidTarget(rowNum, gf.getCurrRow()))
								postEvent(gf, rowNum, control);
							break;
						}
						if (arrowFromKeyboard && !tree.isNodeExpanded(gf.getCurrRow())) {
							int line = tree.findLine('A', 'E', 0);
							if (line != -1)
								postEvent(gf, line, control);
							return false;
						}
					}
					break;

				case 1001: {
					task.setLevel('T');
					break;
				}

				case 1002: {
					task.setLevel('T');
					break;
				}

				// record prefix
				case 1003: {
					if (task.isSubForm() && task.getParent().isBusy()) {
						return false;
					}

					task.setOperationState((char) 0);

					// This prefix begins a new record.
					task.setRecordChanged(false);

					if (!task.isPrefixAllowed()) {
						return false;
					}

					// A value of Integer.MIN_VALUE for the table top or the row means "not set",
					// so relocation is skipped and the current record stays as it is.
					if ((gf.getTableTopIndex() > Integer.MIN_VALUE) && (rowNum > Integer.MIN_VALUE)) {
						if (!gf.isDirectRowAccess()) {
							// Without direct row access, walk back to the nearest line that the
							// data view holds. The loop stops at 0, so a negative row is reported
							// by the check below.
							while ((!dataView.hasLine(rowNum)) && (rowNum > 0)) {
								rowNum -= 1;
							}
						}

						if (rowNum < 0) {
							throw new Exception(
									"in EventsManager.commonHandlerBefore(): invalid line number: "
											+ rowNum);
						}
						// remember the states of the current record before relocating
						// is done.
						Record currentRec = dataView.getCurrRec();
						char curState = task.getMode();
						int rowIndex = currentRec.getId();
						int currentRow = Integer.MIN_VALUE;
						// The prior row and mode are captured before setCurrRow so the catch block
						// can put the grid back where it was.
						try {
							// lets the compiler accept the catch below
							if (false) {
								throw (RecordOutOfDataViewException) null;
							}
							currentRow = gf.getCurrRow();
							gf.setPrevRow(currentRow);
							gf.setCurrRow(rowNum, true, false);

							if ((currentRec != null) && (!dataView.hasRecordId(currentRec.getId()))) {
								gf.refresh('T');
								gf.refresh('C');
							}

							rec = dataView.getCurrRec();
						} catch (RecordOutOfDataViewException bce) {
							ItemTree treeTmp = gf.getTree();
							if (_aborted) {
								// In create mode, if the record being left is no longer in the
								// data view, the grid falls back to the nearest row that still
								// exists instead of the vanished one.
								if ((treeTmp == null) && (curState == 'C') && (currentRow > 0) && !dataView.hasRecordId(rowIndex))
									gf.restoreRow(gf.getNearestRow(currentRow));
								else
									gf.restoreRow(currentRow);

								gf.refresh('F');

								// Execution stop is lifted briefly so the last parked control can
								// repaint. It is then restored so the caller still sees the event
								// as stopped.
								setStopExecution(false);

								FormControl lastParked = (FormControl) task.getLastParkedCtrl();
								if (lastParked != null)
									lastParked.refreshDisplay();

								setStopExecution(true);
								return false;
							}
							// Running past the beginning or end of a tree keeps the tree's line
							// but puts the grid row back, and the prefix is abandoned.
							if (bce.isEofBof() && (treeTmp != null)) {
								((RecordTree) treeTmp).setCurrentLine(rowNum);
								gf.restoreRow(currentRow);
								gf.refresh('F');

								FormControl lastParked = (FormControl) task.getLastParkedCtrl();
								if (lastParked != null)
									lastParked.refreshDisplay();

								setStopExecution(true);
								return false;
							}
							Logger.getInstance().writeExceptionToLog(Arrays.toString(bce.getStackTrace()));
						}
					}

					if (rec == null)
						throw new Exception(
								"in EventsManager.commonHandlerBefore(): "
										+ "no current record available !");

					if (!task.getTaskHandlers().get('P').isEnabled())
						return false;

					if (!task.isStarted() && task.getLevel() == 'T') {
						task.start();
					}

					// The task is marked busy only while ending a task that never started, and the
					// earlier busy flag is restored afterwards, whatever endTask did.
					if (task.getLevel() == 'T' && task.evalEndCond("B")) {
						boolean prevBusy = task.isBusy();

						if (!task.isStarted())
							task.setBusy(true);

						task.endTask(true, false, false);

						task.setBusy(prevBusy);

						return false;
					}

					if (gf.hasPendingRefresh()) {
						gf.applyPendingRefresh();
					}
					gf.refresh('C');

					if (task.getLevel() != 'T')
						return false;

					Logger.getInstance().writeDevToLog("RECORD PREFIX: " + task.getName());

					dataView.getCurrRec().setUpdated(false);
					dataView.getCurrRec().setModified(false);

					dataView.backupCurrentRecord();

					// run the record prefix of the enclosing subform tasks as well
					if (task.isSubForm() && task.shouldPrefixParents()) {
						Task subTask = task.getParent();
						// Climbs through enclosing subform tasks that are at task level, posting a
						// record prefix for each. It stops at the first non-subform parent, at a
						// parent not at task level, or once execution is stopped.
						do {
							if (!subTask.isSubForm() || subTask.getLevel() != 'T')
								break;
							addInternalEvent((TaskBase) subTask, 1003);
							subTask = subTask.getParent();
						} while (!getStopExecution());
					}

					// Busy is held around the recompute so events raised during it see the task as
					// busy.
					task.setBusy(true);

					if (task.isRecomputeNeeded())
						dataView.recompute();

					task.setBusy(false);

					task.setLevel('R');

					task.onRecordPrefix();
					break;
				}

				// record suffix
				case 1004: {
					task.setRecordSuffixDone(false);
					if (rec == null) {
						return false;
					}

					boolean toClose = task.checkProp(206, false);

					// The record suffix is skipped only when all three hold: the record is a
					// deletion, the task is in delete mode, and the record is modified or the task
					// is closing.
					if ((!rec.isModified() && !toClose)
							|| (rec.getMode() != DataModificationType.DELETE)
							|| (task.getMode() != 'D')) {
						if (task.getLevel() == 'T') {
							return false;
						}

						// At control level, the parked control's suffix runs first with a forward
						// flow direction. That direction is reset to NONE right after, even if the
						// suffix aborts.
						if (task.getLevel() == 'C') {
							task.setToRefreshRecord(true);
							task.setFlowDirection(RowNavigation.FlowDirection.FORE);
							addInternalEvent(task.getLastParkedCtrl(), 1006);
							task.setFlowDirection(RowNavigation.FlowDirection.NONE);
							task.setToRefreshRecord(false);

							if (_aborted) {
								return false;
							}
						}

						task.executeEventHandler(1004);

						if (_aborted) {
							return false;
						}

						Logger.getInstance().writeDevToLog(
								"RECORD SUFFIX: "
										+ task.getName());

						// Make sure we have a control.
						if ((rec.isModified() || toClose) && (control != null)) {
							// If the last focused control sits inside the event control, it is
							// kept unless it is a grid element outside grid mode (column index -1)
							// that comes before the table in tab order.
							if ((formControl != null) && (control.isChildOf(formControl))) {
								FormControl parent = ((GridForm) task.getForm()).getTableCtrl();

								// grid element in non grid mode return -1
								if ((parent != null)
										&& (((GridForm) task.getForm()).getColumnIndex(formControl) == -1)
										&& FormControl.compareTabOrder(parent, formControl) > 0) {
									formControl = null;
								}
							} else {
								formControl = control;
							}

							moveToControl((TaskBase) task, (ControlBase) formControl);

							if (_aborted) {
								return false;
							}
						}

						task.setLastParkedCtrl((ControlBase) null);

						task.setLevel('T');

						boolean isQueries = task.checkProp(200, false);

						// In mode 'E', an untouched record that is not closing and has property
						// 200 off needs no verification.
						if ((task.getMode() == 'E') && !toClose && !rec.isModified() && !isQueries) {
							return false;
						}

						if (!rec.isModified() && !toClose
								&& (!isQueries || !task.hasModifiedFields())) {
							// An unmodified deleted record still breaks out so the caller goes on
							// processing. Any other unmodified record stops here.
							if (rec.getMode() == DataModificationType.DELETE) {
								break;
							}
							return false;
						}

						if ((task.getMode() != 'D')
								&& (rec.isModified())
								&& (!executeRecordVerification(task))) {
							return false;
						}
						break;
					}
					return true;
				}

				// control prefix
				case 1005:
					if (handleCtrlPrefix(currEvent)) {
						return true;
					}
					currEvent.getControl().setValidateControl(false);
					return false;

				// control suffix
				case 1006: {
					// The control suffix is processed only when no stop-execution control is set,
					// and only at control level.
					if (control != null && getStopExecutionCtrl() == null) {
						if (task.getLevel() != 'C') {
							return false;
						}
						if (!control.isReadOnly()) {
							String value = ClientManager.getControlValue(control);
							task.setCurrentCtrl((ControlBase) null);
							// Browser controls and tasks that are ending skip value validation. A
							// failed validation stops execution and keeps the control for another
							// try.
							if (!task.isEndingTask() && control.getType() != GuiEnums.ControlType.CTRL_TYPE_BROWSER
									&& value != null && !control.validateAndSetValue(value, true)) {
								setStopExecution(true);
								return false;
							}
						}
						if (!_aborted) {
							ClientManager.updateTaskUi(task);
						}
						control.setValidateControl(false);
						boolean toClose = task.checkProp(206, false);
						// Verification runs for data controls unless the record is an initial one,
						// or a freshly inserted row in create mode, that is untouched and not
						// closing.
						if (control.isDataCtrl()
								&& ((!task.isInitialRecord() && (task.getMode() != 'C'
										|| !((GridForm) task.getForm()).isRowInserted()))
										|| rec.isModified() || toClose)
								&& !executeControlVerification(control)) {
							control.setValidateControl(true);
							return false;
						}
						task.setLastParkedCtrl((ControlBase) control);
						control.setControlSuffixDone(true);
						break;
					}
					return false;
				}

				case 2001:
					handleLineSelection(control, rowNum, currEvent.isSilent());
					return false;

				case 2002:
					handleLineActivation(control, rowNum, currEvent.isSilent());
					return false;

				case 2003:
					handleTaskControlEvent(task, control, currEvent);
					return false;

				case 2004:
					handleEventAction(currEvent);
					return false;

				case 2005:
					handleEvent(control, gf, currEvent);
					return false;

				case 2006:
					handleLine(control, rowNum);
					return false;

				case 2007:
					handleLineValue(control, rowNum, currEvent.getParam(), currEvent.getValue());
					return false;

				case 2008:
					handleControlRefresh(control);
					return false;

				case 2009:
					handleToggle(currEvent, true);
					return false;

				case 2010:
					handleToggle(currEvent, false);
					return false;

				case 2017:
					flushKeyboardBuffer(currEvent.getTask());
					break;

				case 2018:
					gf.updateColumnState(false, currEvent.getColumnState());
					break;

				case 2019:
					handleTaskEvent(task);
					return false;

				case 2020:
					handleLineUpdate(control, rowNum);
					return false;

				case 2021:
					handleLineRemoval(control, rowNum);
					return false;

				default:
					break;
				}
			} else if (task.keyboardBuffer.text.length() != 0)
				flushKeyboardBuffer(task);

			return true;
		} catch (Throwable thrown) {
			// Any throwable, checked ones included, is rethrown without being wrapped.
			throw sneakyRethrow(thrown);
		}
	}

	private void handleEvent(FormControl task,
			GridForm grid, Event2 event) {
		int rowNumber = event.getDisplayLine();
		// MIN_VALUE means the event carries no line, so the grid's current row is used.
		if (rowNumber == Integer.MIN_VALUE) {
			rowNumber = grid.getCurrRow(); // get the current row.
		}

		// Plain controls drill down by row. Checkbox, list, radio, button, selection controls and
		// tabs that are not silent use the control drilldown.
		if ((task.getType() != GuiEnums.ControlType.CTRL_TYPE_CHECKBOX)
				&& (task.getType() != GuiEnums.ControlType.CTRL_TYPE_LIST)
				&& (task.getType() != GuiEnums.ControlType.CTRL_TYPE_RADIO)
				&& (task.getType() != GuiEnums.ControlType.CTRL_TYPE_BUTTON)
				&& ((task.getType() != GuiEnums.ControlType.CTRL_TYPE_TAB) || (event.isSilent()))
				&& (!task.isSelectionCtrl())) {
			performRowDrilldown(task, rowNumber, event.getClickType());
		} else {
			performDrilldown(task, event.getClickType(), rowNumber, event.isSilent());
		}
	}

	private void handleControlEvent(GridForm gf, Event2 event) {
		FormControl task = gf.getCurrentControl(true);
		if (task == null) {
			return;
		}

		handleEvent(task, gf, event);
	}

	/**
	 * Creates a record prefix event for the given row and hands it over for
	 * processing.
	 * 
	 * @param gf
	 *            - grid that is marked for refresh at the end
	 * @param rowNumber
	 *            row number of the record
	 * @param recordDestCtrl
	 *            - control of the event; refreshed after the event is handed over
	 */
	private void postEvent(GridForm gf, int rowNumber,
			FormControl recordDestCtrl) {
		Event2 event = null;

		// create an internal event to update the record
		event = new Event2(recordDestCtrl, rowNumber);

		// target event type
		event.setInternal(1003);

		processEvent(event, false);

		if (recordDestCtrl != null)
			recordDestCtrl.refreshDisplay();

		gf.setRefreshRequired(true);
	}

	private void fillEventInfo(Event2 event) {
		Task task;
		ArgumentList argList;
		String TreeInfo;
		GridForm gf;

		if (event.getArgList() == null) {
			if (event.getType() == 'I') {
				switch (event.getInternalCode()) {
				case 378:
				case 379:
					// get task associated with the event

					task = event.getTask();
					gf = (GridForm) task.getForm();

					if (gf.getTree() == null)
						break;

					argList = new ArgumentList();
					int rowNumber = event.getDisplayLine();
					if (rowNumber == Integer.MIN_VALUE)
						rowNumber = gf.getCurrRow();

					// Example: node id 7 is formatted with picture "3" as a numeric argument. It
					// is paired with the node description and a '0' or '1' selection flag.
					int nAbsColNumber = gf.getTree().getNodeId(rowNumber);
					String row = FieldFormatter.getInstance()
							.format(nAbsColNumber + "", null,
									new Picture("3",
											DataTypes.FieldType.NUMERIC,
											task.getCompIdx()), task.getCompIdx(),
											BlobCodec.CODE_ZERO);

					String desc = ((FormControl) gf.getTreeCtrl())
							.getDescription(rowNumber);

					char selection = '0';
					if (((FormControl) gf.getTreeCtrl())
							.isSelected(rowNumber))
						selection = '1';

					String[] argListValues = new String[] { row, desc };

					TreeInfo = DataTypes.FieldType.NUMERIC
							+ ""
							+ DataTypes.FieldType.ALPHA;
					argList.fill(2, TreeInfo, argListValues, "0" + selection);
					event.setArgList(argList);

					break;

				default:
					break;
				}
			} else {
				event.getType();
			}
		}
	}

	private void prepareEvent(Event2 event) {
		if (event.getArgList() == null) {
			event.getType();
		}
	}

	/**
	 * Posts a record suffix event when the task is at record level.
	 * 
	 * @param task
	 * @param commandPosted
	 * @return true if the record suffix was posted and execution is stopped
	 */
	public boolean refreshRecord(Task task, Ref<Boolean> commandPosted) {
		char level = task.getLevel();
		boolean stopped = false;

		// Only a task at record level posts the suffix, and commandPosted is reset only in that
		// case.
		if (level == 'R') {
			commandPosted.value = false;
			addInternalEvent((TaskBase) task, 1004);

			if (getStopExecution()) {
				stopped = true;
			}
		}

		return stopped;
	}

	/**
	 * Posts a record prefix event for the task.
	 * @param task - task that posts this event
	 * @param grid - grid
	 * @param runTabPageChangeEvent
	 */
	public void postRecordChange(Task task, GridForm grid, boolean runTabPageChangeEvent)
	{
		if (!getStopExecution())
		{
			addInternalEvent((TaskBase) task, 1003);
			// The tab page change runs only when neither the prefix nor an earlier step stopped
			// execution.
			if (runTabPageChangeEvent && !getStopExecution())
			{
				if (grid != null)
				{
					grid.runTabPageChange(null, 'B');
				}
			}
		}
	}
}
