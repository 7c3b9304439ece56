package com.torrazo.richclient.events;

import android.util.SparseArray;
import android.view.View;

import com.torrazo.controls.MgTextBox;
import com.torrazo.richclient.ActionHelper;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.cache2.Record;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.GridForm;
import com.torrazo.richclient.expression.Expression;
import com.torrazo.richclient.runtime.MGData;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.RowNavigation;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.GuiCommands;
import com.torrazo.unipaas.gui.DisplayStyle;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.low.BaseControl;
import com.torrazo.unipaas.gui.low.BorderFocusTextBox;
import com.torrazo.unipaas.gui.low.ControlDataStore;
import com.torrazo.unipaas.management.events.IActionManager;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.task.TaskInfo;
import com.torrazo.util.enums.FocusMode;

public class ActionHandler implements IActionManager {
	private FormControl	currentControl	= null;
	private boolean	    flagN;
	private boolean	    locked;
	private boolean	    aborted	   = false;
	private boolean	    busy;
	// control that is in the process of getting focus
	private FormControl	focusingControl;

	private enum TransMode {
		NONE(32),
		TRANS(84);

		private static SparseArray<TransMode>	keyValMap	= null;

		private int	                       	val;

		/**
		 * Double-checked lazy creation. The enum constructors run before any static initializer of
		 * the enum, so the map cannot be built in a field initializer and has to be created on
		 * first use.
		 */
		private static SparseArray<TransMode> getByCode() {
			if (keyValMap == null)
				synchronized (TransMode.class) {
					if (keyValMap == null)
						keyValMap = new SparseArray<TransMode>();
				}

			return keyValMap;
		}

		TransMode(int code) {
			val = code;
			getByCode().put(code, this);
		}
	}

	/**
	 * Puts the focus on a control. When the focus change was aborted, the focus is restored on the
	 * control that currently holds it.
	 * 
	 * @param control
	 *            control to be put in focus
	 * @param rowIndex
	 *            row index to be in focus
	 * @param ctrlFocusInvoke
	 */
	private void focusControl(FormControl control, int rowIndex, boolean ctrlFocusInvoke) {
		FormControl curFormControl = null;

		// A control whose focus is locked is ignored and no state changes.
		if (control.isFocusLocked())
			return;

		try {
			// Deferred focus first handles child windows of the top-most task. That step can abort
			// the focus change, and a group-like control is never focused here.
			if (ClientContext.getInstance().getRuntimeState().isDeferredFocus()) {
				processChildWindows((Task) control.getTopMostForm().getTask(), (MGData) null, false);
				if (aborted)
					return;

				if (control.isGroupLike())
					return;
			}

			if (ctrlFocusInvoke)
				ClientManager.invokeControlFocus(control);

			FormControl previousFormControl = ActionHelper.getCurrentControl();

			// a control that is already in focus is not refocused
			if (control == previousFormControl && !control.isRepeatable())
				return;

			// A tree given row 0 uses its current display line.
			if (control.isTree() && rowIndex == 0)
				rowIndex = control.getDisplayLine(true);

			focusingControl = control;
			// The control is dereferenced before this null check, so a null control has already
			// failed above.
			if (control == null || control.getCtrlType() == GuiEnums.ControlType.CTRL_TYPE_TABLE) {
				if (previousFormControl == null)
					activateTask(control.getTask());
			}
			else {
				Task currTask = ClientContext.getInstance().getCurrentTask();

				// a button whose focus stays in the focused task keeps the current task
				if (control.getCtrlType() != GuiEnums.ControlType.CTRL_TYPE_BUTTON
				        || FocusMode.fromValue(control.getProp(395).getValue()) != FocusMode.TASK_IN_FOCUS)
					currTask = (Task) control.getTask();

				if (canFocusDirectly(control, rowIndex, ctrlFocusInvoke)) {
					// The row is ignored (MIN_VALUE) for controls that are neither repeatable nor
					// radio.
					int rowIndex2 = (!control.isRepeatable() && !control.isRadio()) ? Integer.MIN_VALUE : rowIndex;

					RuntimeEvent cmd = new RuntimeEvent(control, rowIndex2);
					cmd.setInternalEvent(1005);
					processRequest(cmd, false);
				}
				else if (previousFormControl != null) {
					if (!previousFormControl.isModifiable()) {
						if (previousFormControl.isChoiceLike())
							previousFormControl.commitChoice();
					}
					else if (!currTask.isBusy()
					        && !previousFormControl.validate(ClientManager.getControlValue(previousFormControl), true))
						setQueueingOn(true);
					ClientContext.getInstance().updateControl(previousFormControl);
				}
				else
					activateTask(control.getTask());

				if (!aborted)
					if (ClientContext.getInstance().getFocusedControl() == control)
						ClientContext.getInstance().setFocus(control);
			}
		}
		finally {
			// The finally block runs on every path, early returns included, so the control always
			// records whether the change was aborted.
			control.setFocusAborted(aborted);
			// After an abort a tree form is marked for refresh. Otherwise the focus and the
			// current MGData go back to the control that actually holds focus.
			if (aborted) {
				if (control.isTree())
					control.getForm().setRefreshRequired(true);
				else {
					curFormControl = ClientContext.getInstance().getFocusedControl();

					// give the new control time to get the focus
					if (control != curFormControl) {
						try {
							// Waits 50 ms so the control that holds focus can settle before state
							// is restored. An interrupt is only printed, and the interrupt flag is
							// not set again.
							Thread.sleep(50);
						}
						catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					if (curFormControl != null) {
						MGDataManager.getInstance().setCurrentIndex(((Task) curFormControl.getTask())
						        .getMgdIndex());
						// Row -1 restores focus without choosing a row.
						ClientManager.setFocusRow(curFormControl, -1);
						curFormControl.getTask().setFocusedControl(curFormControl);
					}
				}
			}
		}
	}

	/**
	 * Checks whether the focus can be moved to {control} without first processing the focus change.
	 * 
	 * @param rowIndex
	 * @param ctrlFocusInvoke
	 *            indication of calling ControlFocus function
	 */
	private boolean canFocusDirectly(FormControl control, int rowIndex, boolean ctrlFocusInvoke) {
		Task currentTask;
		Task controlTask;

		if (control.isGroupLike())
			return (false);

		if (ctrlFocusInvoke
		        && (control.getCtrlType() == GuiEnums.ControlType.CTRL_TYPE_SUBFORM || control.getCtrlType() == GuiEnums.ControlType.CTRL_TYPE_BROWSER))
			return (false);

		currentTask = ClientContext.getInstance().getCurrentTask();
		controlTask = (Task) control.getTask();
		// Controls of a task that is not active in the UI always need the full focus change.
		if (!controlTask.isActiveInUi())
			return (false);

		// Outside an event handler, a control with no field that is not a table column, in the
		// current task, can be focused directly unless it is a button or an image.
		if (!ClientContext.getInstance().getRuntimeState().isInEventHandler() && control.getField() == null
		        && !control.isTableColumn() && (currentTask == null || currentTask == controlTask))
			return control.getCtrlType() != GuiEnums.ControlType.CTRL_TYPE_BUTTON
			        && control.getCtrlType() != GuiEnums.ControlType.CTRL_TYPE_IMAGE;

		// the same button that was just clicked is focused directly only when its property 433 is set
		return !ctrlFocusInvoke || control.getCtrlType() != GuiEnums.ControlType.CTRL_TYPE_BUTTON
		        || rowIndex != control.getDisplayLine(false)
		        || control.checkProp(433, true, rowIndex) && control.getField() != null;
	}

	private void completeCommand(RuntimeEvent cmd) {
		// Event type 'T' is set before dispatch; a command for all tasks refreshes every form
		// instead of its own MGData.
		cmd.setEventType('T');

		if (cmd.isForAllTasks()) {
			refreshAllForms();
		}
		else
			handleArrowKey(MGDataManager.getInstance().getMGData(cmd.getMgdIndex()).getFirstTask(), cmd);
	}

	/**
	 * Runs the command on the main task of every open MGData.
	 */
	public final void refreshAllForms() {
		RuntimeEvent cmd = new RuntimeEvent(ClientContext.getInstance().getCurrentTask(), ActionHelper.getCurrentControl());
		cmd.setExpression((Expression) null);

		// The task is set back to its own value, so this line leaves the task unchanged.
		cmd.setTask(cmd.getTask());

		// The size is read again on every pass, and null or closed MGData entries are skipped.
		for (int i = 0; i < MGDataManager.getInstance().getSize(); i++) {
			MGData tmp = MGDataManager.getInstance().getMGData(i);
			if (tmp != null && !tmp.isClosed()) {
				handleArrowKey(tmp.getMainTask(), cmd);
			}
		}
	}

	/**
	 * Set the view level for a task.
	 * 
	 * @param viewLevel
	 *            new view level
	 */
	private void setViewLevel(FormControl currentWindow, int viewLevel) {
		((GridForm) currentWindow.getForm()).setLevel(viewLevel);
	}

	private void detachItem(Task currentTask) {
		GuiCommands.addCommand(GuiEnums.UiCommand.SET_FORM_VISIBLE, currentTask.getForm());
	}

	/**
	 * Display the form of the control in the given mode.
	 * 
	 * @param goodResultProgram
	 * @param dispMode
	 * @param windowVisible
	 * @param dispStyle
	 */
	private void applyDisplay(FormControl goodResultProgram, int dispMode, boolean windowVisible, DisplayStyle dispStyle) {
		((GridForm) goodResultProgram.getForm()).display(dispMode, windowVisible, dispStyle);
	}

	private void detachNode(FormControl goodResultProgram) {
		((GridForm) goodResultProgram.getForm()).removeNode();
	}

	/**
	 * Ends the edit of the control on the given row, if it is being edited.
	 * 
	 * @param control
	 * @param row
	 */
	private void commitEditIfActive(FormControl control, int row) {
		// Editing is finished or cancelled only when the control is being edited on that row and
		// is modifiable.
		if (control.isInEditMode(true, false) && control.getDisplayLine(true) == row) {
			if (control.isModifiable())
				control.finishEdit(row);
		}
	}

	private void cancelEdit(FormControl control, int row) {
		if (control.isInEditMode(true, false) && control.getDisplayLine(true) == row) {
			if (control.isModifiable())
				control.abortEdit(row);
		}
	}

	private void moveNodeForward(FormControl control, int row) {
		if (control.canEdit(false, false, false) && control.getDisplayLine(true) == row && control.isModifiable()) {
			control.openEditDialog(row);
			// The edit-dialog flag is set only on MgTextBox views. A BorderFocusTextBox carries
			// the flag on its list-item view.
			Object ctrlObject = ControlDataStore.getInstance().getValue(control, row);
			if (ctrlObject instanceof MgTextBox)
				((MgTextBox) ctrlObject).setEditDialogOpened(true);
		}
		else {
			Object ctrlObject = ControlDataStore.getInstance().getValue(control, row);
			if (ctrlObject instanceof MgTextBox)
				((MgTextBox) ctrlObject).setEditDialogOpened(false);
			else if (ctrlObject instanceof BorderFocusTextBox) {
				View ctrlView = ((BaseControl) ctrlObject).getListItemView();
				if (ctrlView!=null && ctrlView instanceof MgTextBox) {
					((MgTextBox) ctrlView).setEditDialogOpened(false);
				}
			}
		}
	}

	/**
	 * enable or disable the command's action According to flag
	 * 
	 * @param cmd
	 * @param flag
	 */
	private void applyFlag(RuntimeEvent cmd, boolean flag) {
		cmd.getTask().getActionManager().setEnabled(cmd.getActionId(), flag, true);
	}

	/**
	 * Sets the flow direction of the command's task.
	 * 
	 * @param cmd
	 */
	private void abortCommand(RuntimeEvent cmd) {
		Task currentTask = cmd.getTask();
		FormControl formControl = cmd.getControl();
		FormControl controlFocused = ActionHelper.getCurrentControl();
		FormControl commForm;
		boolean opendAtUI;

		// A task with no owner always flows forward.
		if (currentTask.getOwner() == null) {
			currentTask.setDirection(RowNavigation.FlowDirection.FORE);
			return;
		}
		if (controlFocused == null)
			return;

		if ((!currentTask.isPopup() && !currentTask.isSubForm()) || ((Record)currentTask.getDataView().getCurrentRecord()).isNew()) {
			if (controlFocused.getField() == null)
				return;

  			if (formControl != null) {
				if (controlFocused != formControl) {
					// the command's control is before the focused one: move back
					for (commForm = controlFocused.getPrevControl(); commForm != null;
						commForm = commForm.getPrevControl()) {
						if (commForm == formControl) {
							currentTask.setDirection(RowNavigation.FlowDirection.BACK);
							break;
						}
					}
					if (currentTask.getDirection() == RowNavigation.FlowDirection.NONE) {
						// the command's control is after the focused one: move forward
						for (commForm = controlFocused.getNextControl(); commForm != null;
						    commForm = commForm.getNextControl()) {
							if (commForm == formControl) {
								currentTask.setDirection(RowNavigation.FlowDirection.FORE);
								break;
							}
						}
					}
				}
				else
					currentTask.setDirection(RowNavigation.FlowDirection.FORE);

				if (currentTask.getDirection() == RowNavigation.FlowDirection.BACK) {
					// Moving back in fast mode to another row on the same form, or in step mode
					// into a task with mode 'B', flows forward instead. The direction is cleared
					// to NONE first.
					opendAtUI = (formControl.getForm() == controlFocused.getForm() &&
					    ((Task) formControl.getForm().getTask()).getFlowMode() == RowNavigation.FlowMode.FAST &&
					    cmd.getRow() >= 0 &&
					    formControl.getForm().getCurrentRow() != cmd.getRow());

					if ((((Task) controlFocused.getTask()).getFlowMode() ==
					    RowNavigation.FlowMode.STEP &&
					    formControl.getTask().getTaskMode() == 'B'))
						opendAtUI = true;

					if (opendAtUI) {
						currentTask.setDirection(RowNavigation.FlowDirection.NONE);
						currentTask.setDirection(RowNavigation.FlowDirection.FORE);
					}
				}
			}
		}
	}

	/*
	 * Processes the focus change to the command's control. Returns true only if the control got the
	 * focus; false means the command is not to be executed now.
	 */
	private boolean isBlocked(RuntimeEvent cmd) {
		Task currentTask = cmd.getTask();
		FormControl newCurrentControl = (FormControl) ClientManager.getLastFocusedControl();
		GridForm currentForm = (GridForm) currentTask.getForm();
		int rowIndex = cmd.getRow();
		FormControl commandControl = cmd.getControl();
		FormControl comCurrentControl;
		FormControl prevCurrentControl;
		boolean moveForward = true;

		if (currentForm.isTableForm()) {
			// In a table form a missing row (MIN_VALUE) or a radio control uses the current row.
			// Outside a table form the row is always MIN_VALUE.
			if (rowIndex == Integer.MIN_VALUE || commandControl.isRadio())
				rowIndex = currentForm.getCurrentRow();
		}
		else
			rowIndex = Integer.MIN_VALUE;

		comCurrentControl = findNode(cmd);
		prevCurrentControl = ActionHelper.getCurrentControl();

		// The target is recorded before any exit processing, so it is already set when that
		// processing runs.
		currentTask.prevComplCurrentControl.set(comCurrentControl);

		// Checked only when the previously current control sits in the same window and its task's
		// focus level is 'C'; otherwise the previous control's 1006 action is not run here.
		if (prevCurrentControl != null &&
		    ((Task) prevCurrentControl.getTask()).getWindow().getHandle() == ((Task) comCurrentControl.getTask()).getWindow().getHandle() &&
		    prevCurrentControl.getTask().getFocusLevel() == 'C') {
			// Refocusing the same control returns false, except for a table column whose target
			// row differs from its displayed line. A previous control that is closing also stops
			// the change.
			if (comCurrentControl == prevCurrentControl && 
			    (!comCurrentControl.isTableColumn() || rowIndex == comCurrentControl.getDisplayLine(true)) ||
			    prevCurrentControl.isClosing()) { 
				return false;
			}
			applyControlAction((ControlBase) prevCurrentControl, 1006);
			// The 1006 action on the previous control can set aborted. List, radio, checkbox and
			// inline-update targets then get their value reset and repainted, so the screen does
			// not keep a value that was never accepted.
			if (aborted) {
				if (comCurrentControl.getCtrlType() == GuiEnums.ControlType.CTRL_TYPE_LIST
				    || comCurrentControl.getCtrlType() == GuiEnums.ControlType.CTRL_TYPE_RADIO
				    || comCurrentControl.getCtrlType() == GuiEnums.ControlType.CTRL_TYPE_CHECKBOX
				    || comCurrentControl.isInlineUpdate()) {
					comCurrentControl.resetValue();
					comCurrentControl.repaint();
				}
				return false;
			}
		}

		if (currentTask.isAborting())
			return false;

		currentTask.setInFocusChange(true);

		// The exit and enter processing below runs only for task mode ' ' or while busy. Otherwise
		// only the step flow of a subform's previous task on the same form is carried over.
		if (currentTask.getTaskMode() != ' ' && !busy) {
			if (currentTask.isSubForm() && prevCurrentControl != null && comCurrentControl.isOnSameForm(prevCurrentControl)) {
				Task prevTask = (Task) prevCurrentControl.getTask();
				// take over the step flow of the previous task
				if (prevTask.getFlowMode() == RowNavigation.FlowMode.STEP) {
					// Direction and flow mode are cleared before the previous task's values are
					// copied, and the previous task is then reset to NONE. Only one task holds the
					// step flow at a time.
					currentTask.setDirection(RowNavigation.FlowDirection.NONE);
					currentTask.setFlowMode(RowNavigation.FlowMode.NONE);
					currentTask.setDirection(prevTask.getDirection());
					currentTask.setFlowMode(prevTask.getFlowMode());
					prevTask.setDirection(RowNavigation.FlowDirection.NONE);
					prevTask.setFlowMode(RowNavigation.FlowMode.NONE);
				}
			}
		}
		else {
			// The last focused control is used only when it is in the same MGData and on the same
			// form as the target; otherwise the current control is used.
			if (newCurrentControl == null ||
			        ((Task) newCurrentControl.getTask()).getMgdIndex() != ((Task) comCurrentControl.getTask()).getMgdIndex() || !comCurrentControl.isOnSameForm(newCurrentControl))
				newCurrentControl = prevCurrentControl;

			if (newCurrentControl != null && comCurrentControl.isOnSameForm(newCurrentControl)) {
				Task newTask = (Task) newCurrentControl.getTask();
				newTask.exitTo((Task) comCurrentControl.getTask());

				if (aborted) {
					if (comCurrentControl.getCtrlType() == GuiEnums.ControlType.CTRL_TYPE_LIST
					    || comCurrentControl.getCtrlType() == GuiEnums.ControlType.CTRL_TYPE_RADIO
					    || comCurrentControl.getCtrlType() == GuiEnums.ControlType.CTRL_TYPE_CHECKBOX
					    || comCurrentControl.isInlineUpdate()) {
						comCurrentControl.resetValue();
						comCurrentControl.repaint();
					}
					// Every early return after setInFocusChange(true) first clears the flag again.
					// A new exit path must do the same, or the task stays marked as changing
					// focus.
					currentTask.setInFocusChange(false);
					return false;
				}
				if (newTask.getFlowMode() == RowNavigation.FlowMode.STEP) {
					currentTask.setDirection(RowNavigation.FlowDirection.NONE);
					currentTask.setFlowMode(RowNavigation.FlowMode.NONE);
					currentTask.setDirection(newTask.getDirection());
					currentTask.setFlowMode(newTask.getFlowMode());
				}
				if (!canProceed(currentTask, comCurrentControl)) {
					currentTask.setInFocusChange(false);
					return false;
				}
				newTask.setDirection(RowNavigation.FlowDirection.NONE);
				newTask.setFlowMode(RowNavigation.FlowMode.NONE);
				if (comCurrentControl.getTask().isCommandPending()) {
					currentTask.setInFocusChange(false);
					return false;
				}
				queueLocalUpdate(currentTask);
			}

			// With an empty data view the 1003 action is posted to the task, because there is no
			// row for a control event to target.
			if (currentTask.getDataView().isEmpty())
				postAction((TaskInfo) currentTask, 1003);
			else {
				RuntimeEvent cmd2 = new RuntimeEvent(comCurrentControl, rowIndex);
				cmd2.setInternalEvent(1003);
				processRequest(cmd2, false);
			}
			if (wasCancelled()) {
				currentTask.setInFocusChange(false);
			    return false;
			}
		}

		RowNavigation.FlowMode saveMode = currentTask.getFlowMode();
		RowNavigation.FlowDirection saveInDirection = currentTask.getDirection();
		boolean parkable = comCurrentControl.isParkable(false);
		Task newTaskForMode = null;
		// A control that cannot be parked (and is not the current one), or one that is both
		// invisible and disabled, is not entered. Focus moves on to the next or previous control
		// instead.
		if (!parkable && comCurrentControl != prevCurrentControl || !comCurrentControl.isVisible() && !comCurrentControl.isEnabled()) {
			currentTask.setInFocusChange(false);
			// With no current control, navigation goes backwards from the target when a current
			// window exists. Otherwise the focus is left pending until later.
			if (prevCurrentControl == null) {
			    if (currentWindow() != null) {
				    currentTask.setNextControl((ControlBase) currentControl);
					currentTask.setDirection(RowNavigation.FlowDirection.NONE);
					currentTask.setDirection(RowNavigation.FlowDirection.BACK);
					currentForm.navigate(comCurrentControl, 'P');
				}
			    else
			    	currentTask.setFocusPending(true);
			}
			else  {
			    if (comCurrentControl.getField() == null) {
				    if (!prevCurrentControl.isStatic())
					    currentForm.navigate(null, 'N');
				}
			    else {
					// A field on another form whose tab order is not after the previous control,
					// while the displayed row is the form's current row, is reached by moving
					// back.
					if (!comCurrentControl.isOnSameForm(prevCurrentControl)
					        && currentForm.getTabOrder(comCurrentControl) <= currentForm.getTabOrder(prevCurrentControl)
					        && currentForm.getDisplayedRow() == comCurrentControl.getForm().getCurrentRow())
						moveForward = false;

					// with an open current window the direction is reversed
					if (currentWindow() != null ? !moveForward : moveForward) {
						currentTask.setDirection(RowNavigation.FlowDirection.NONE);
						currentTask.setDirection(RowNavigation.FlowDirection.FORE);
					    currentForm.navigate(comCurrentControl, 'N');
					}
					else {
						currentTask.setDirection(RowNavigation.FlowDirection.NONE);
						currentTask.setDirection(RowNavigation.FlowDirection.BACK);
						currentForm.navigate(comCurrentControl, 'P');
					}
			    }

			    // Navigation changes the direction and flow mode, so the values saved before the
			    // check are written back. Each value is cleared to NONE before it is restored.
			    currentTask.setDirection(RowNavigation.FlowDirection.NONE);
			    currentTask.setFlowMode(RowNavigation.FlowMode.NONE);
			    currentTask.setDirection(saveInDirection);
			    currentTask.setFlowMode(saveMode);
			}
			return false;
		}

		FormControl curForm = (FormControl) (currentWindow() != null ? currentWindow()
		        : comCurrentControl.getTask().getLastParkedControl());
		// Windows and tasks are fetched again only when focus lands somewhere other than the last
		// parked control, a refresh is pending, a window is open with no previous control, or the
		// displayed row differs from the form's current row.
		if (curForm != comCurrentControl || (currentTask.isRefreshPending()) ||
			(prevCurrentControl == null && currentWindow() != null) ||
			(currentForm.getDisplayedRow() != comCurrentControl.getForm().getCurrentRow())) {
			FormControl firstPlace = needToCreateWindow(currentTask, curForm, comCurrentControl);
			FormControl newRoot = getFieldOnNewRoot(currentTask, firstPlace, comCurrentControl);
			tasksRetrieval((Task) comCurrentControl.getTask(), comCurrentControl, firstPlace, newRoot);
			if (aborted) {
				if (comCurrentControl.getCtrlType() == GuiEnums.ControlType.CTRL_TYPE_LIST
						    || comCurrentControl.getCtrlType() == GuiEnums.ControlType.CTRL_TYPE_RADIO
						    || comCurrentControl.getCtrlType() == GuiEnums.ControlType.CTRL_TYPE_CHECKBOX
						    || comCurrentControl.isInlineUpdate()) {
					comCurrentControl.resetValue();
					comCurrentControl.repaint();
				}
						    
				currentTask.setInFocusChange(false);
				return false;
			}
		}

		// From here on the control is entered: the task goes to mode 'C' and the control starts
		// out unmodified.
		currentTask.setMode('C');

		comCurrentControl.setModified(false);
		comCurrentControl.setUpdated(false);

		currentTask.setCurrentField(comCurrentControl.getField());

		if (comCurrentControl.isTableColumn())
			currentForm.clearSelection();

		// Action states are recomputed only when focus crosses into or out of a floating form.
		if (prevCurrentControl != comCurrentControl &&
		   ((prevCurrentControl == null && (comCurrentControl.getForm().isFloating())) ||
			(prevCurrentControl != null && (comCurrentControl.getForm().isFloating() ||
					   prevCurrentControl.getForm().isFloating())))) {
			if (prevCurrentControl != null)
				newTaskForMode = (Task) prevCurrentControl.getTask();
			if (newTaskForMode != currentTask) {
				if (newTaskForMode != null) {
					boolean subTask = newTaskForMode.isSubTask();
					// the first task of the chain keeps its actions
					boolean toFirstTask = true;
					// Every subtask in the previous task's parent chain except the first has
					// actions 34 and 36 disabled and is made inactive.
					for (; newTaskForMode != null && subTask; newTaskForMode = newTaskForMode.getParentTask()) {
						if (!toFirstTask) {
							subTask = newTaskForMode.isSubTask();
							newTaskForMode.getActionManager().enable(34, false);
							newTaskForMode.getActionManager().enable(36, false);
							newTaskForMode.setActive(false);
						}
						else 
							toFirstTask = false;
					}
				}
				boolean subTask = currentTask.isSubTask();
				// The loop walks up the parents of the current task while each one is a subtask.
				// Updating parents get action 34 enabled again, and every parent has its actions
				// refreshed.
				for (Task parentTask = currentTask.getParentTask(); parentTask != null && subTask; parentTask = parentTask
						.getParentTask()) {
					subTask = parentTask.isSubTask();
					if (parentTask.isUpdating())
						parentTask.getActionManager().enable(34, true);
					parentTask.refreshActions();
				}
				currentTask.enableActions();
			}

		}

		if (comCurrentControl.isChoiceLike())
			currentTask.getActionManager().enable(461, true);
		if (comCurrentControl.isMultiline())
			currentTask.getActionManager().enable(560, true);
		if (currentTask.isUpdating() || comCurrentControl.isWritable())
			currentTask.getActionManager().enable(34, true);

		comCurrentControl.setCurrent(true);
		if (comCurrentControl.isListBox() || comCurrentControl.isComboBox() || comCurrentControl.isChoiceLike())
			comCurrentControl.setChanged(false);
		comCurrentControl.prepareFocus();

		if (comCurrentControl.getCtrlType() == GuiEnums.ControlType.CTRL_TYPE_BUTTON)
			currentTask.getActionManager().enable(18, true);

		// Actions are refreshed after the control-specific enables above and before the enables
		// that follow.
		currentTask.refreshActions();

		if (comCurrentControl.isModifiable() && currentTask.getOpenMode() == 'C')
			currentTask.getActionManager().enable(77, true);

		Field eReturnField = (Field) comCurrentControl.getField();
		if (eReturnField != null && eReturnField.isVirtual()
				&& comCurrentControl.isModifiable()
				&& comCurrentControl.getCtrlType() != GuiEnums.ControlType.CTRL_TYPE_BUTTON
				&& comCurrentControl.getCtrlType() != GuiEnums.ControlType.CTRL_TYPE_DOTNET)
			currentTask.getActionManager().enable(209, true);
		if (comCurrentControl.isTree()) {
			currentTask.setFlag(4096, true);
			currentTask.getActionManager().enable(382, true);
		}
		ClientManager.getFocusTracker().setFocusTask(comCurrentControl.getTask());

		return true;
	}

}
