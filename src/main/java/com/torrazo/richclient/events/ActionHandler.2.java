package com.torrazo.richclient.events;

import android.util.SparseArray;
import com.torrazo.util.DataTypes;
import com.torrazo.util.ErrorCodes;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.Logger;
import com.torrazo.util.queue.Priority;
import com.torrazo.richclient.ActionHelper;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.argument.HandlerList;
import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.cache2.Record;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.GridForm;
import com.torrazo.richclient.monitor.WaitingHeapQueue;
import com.torrazo.richclient.runtime.MGData;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.tasks.RecordNavigationManager;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.GuiCommands;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.KeyboardItem;
import com.torrazo.unipaas.management.data.RecordMode;
import com.torrazo.unipaas.management.data.TaskField;
import com.torrazo.unipaas.management.events.IActionHandler;
import com.torrazo.unipaas.management.expression.ExpValue;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.tasks.TaskBase;

import java.util.ArrayList;

public class ActionHandler implements IActionHandler {

	private FormControl currentControl;
	private KeyboardItem guiContext;
	private boolean processingFlag;
	private boolean locked;
	private boolean aborted;
	private boolean closing;
	private EventsManager.Event state = EventsManager.Event.NONE;
	private Task currentRecord = null;
	private WaitingHeapQueue commandQueue = new WaitingHeapQueue();
	private FormControl savedControl;

	private enum TransMode {
		NONE(0x20),
		TRANS(0x54);

		private static SparseArray<TransMode> codeMap;

		private static SparseArray<TransMode> getByCode() {
		if (codeMap == null) {
			synchronized(TransMode.class) {
				if (codeMap == null)
					codeMap = new SparseArray<TransMode>();
			}
		}
		return codeMap;
		}

		private int code;

		TransMode(int code) {
			this.code = code;
			getByCode().put(code, this);
		}
	}

@Override
public final void postValueEvent(ControlBase ctrlBase, int eventName, int intValue) {
	FormControl ctrl = (FormControl)ctrlBase;
	Event2 evt = new Event2(ctrl, eventName, false);
	evt.setInternalCode(intValue);
	dispatchRequest(evt);
}

@Override
public final void postDataEvent(ControlBase ctrlBase, int eventName, Priority priority) {
	FormControl ctrl = (FormControl)ctrlBase;
	Event2 evt = new Event2(ctrl);
	evt.setInternalCode(eventName);
	evt.setPriority(priority);
	dispatchRequest(evt);
}

@Override
public final void postTextEvent(ControlBase ctrlBase, int eventName, String text) {
	FormControl ctrl = (FormControl)ctrlBase;
	Event2 evt = new Event2(ctrl, eventName, 0);
	evt.setInternalCode(555);
	ExpValue[] expVals = {new ExpValue(DataTypes.FieldType.UNICODE, false, text)};
	evt.setArguments(new ArgumentList(expVals));

	ClientContext.getInstance().getEventHandler().handleEvent(evt);
}

@Override
public final void postDeferredEvent(ControlBase ctrlBase, int type, int intValue) {
	FormControl ctrl = (FormControl)ctrlBase;
	Event2 evt = new Event2(ctrl, intValue, true);
	evt.setInternalCode(type);
	dispatchRequest(evt);
}

	public final void postFlaggedEvent(ControlBase ctrlBase, int intValue, int type, boolean flag) {
		FormControl ctrl = (FormControl)ctrlBase;
		Event2 evt = new Event2(ctrl, intValue, true);
		evt.setInternalCode(type);
		evt.setFlag(flag);
		dispatchRequest(evt);
	}

public final void postListEvent(ControlBase ctrlBase, int eventType, ArrayList<ControlBase> selectedSet) {
	FormControl ctrl = (FormControl)ctrlBase;
	Event2 evt = new Event2(ctrl, selectedSet, true);

	evt.setInternalCode(eventType);
	
	dispatchRequest(evt);

}

@Override
public final void postArgsEvent(ControlBase ctrlBase, int intValue, int programId, Object[] result) {
	FormControl ctrl = (FormControl)ctrlBase;
	Event2 evt = new Event2(ctrl, true);
	evt.setInternalCode(intValue);
	dispatchRequest(evt);
}

@Override
public final void postEvent(TaskBase taskItem, int intValue) {
	Task task = (Task)taskItem;
	Event2 evt = new Event2(task, true);
	evt.setInternalCode(intValue);
	dispatchRequest(evt);
}

/**
 * returns first not executed command in the waiting queue
 */
private Event2 peekEvent() {
	return (Event2) commandQueue.peek();
}

/**
 * @return the state
 */
private EventsManager.Event getState() {
	return state;
}

/**
 * @param state the state to set
 * @param record the record to set
 */
private void setStateAndRecord(EventsManager.Event state, Task record) {
	this.state = state;
	setCurrentRecord(record);
}

/**
 * @return the task whose record is currently being updated
 */
public Task getActiveItem() {
	return currentRecord;
}

/**
 * @param record the currentRecord to set
 */
private void setCurrentRecord(Task record) {
	this.currentRecord = record;
}

/**
 * @param item
 * @return true if we are currently updating the received item, false if not
 */
public final boolean isUpdatingRecord(Task item) {
	// True only while locked, in RECORD_PRE_UPDATE state and for this very task instance, compared
	// by reference.
	return locked && getState() == EventsManager.Event.RECORD_PRE_UPDATE && item == getActiveItem();
}

private void checkNode(FormControl ctrl, boolean allowStayOutside) {
	// No line switch happens only when the control exists and is not parkable, or when staying
	// outside is allowed and the control is not repeatable.
	boolean lineSwitch = (ctrl == null) || ctrl.isParkable(ClientContext.getInstance().isMapNavigation()) && (!allowStayOutside || ctrl.isRepeatable());
	if (!lineSwitch) { // no line switch
		GridForm gf = (GridForm) ctrl.getForm();
		// When the line check with 'N' fails after a cancel, queueing stops, the task goes to
		// level 'R', and it is refreshed only if both the 'P' and the 'N' checks then fail.
		if (!gf.checkLine(ctrl,'N'))
		{
			if (wasCancelled()) {
				setQueueingOn(false);
				((Task)ctrl.getTask()).setLevel('R');
				if(!gf.checkLine(ctrl,'P') && !gf.checkLine(ctrl,'N')){
					refreshTask(ctrl.getTask());
				}
			}
			else {
				refreshTask(ctrl.getTask());
			}
		}
	}
	else if (ctrl == null) {
		Task focusedTask = ClientContext.getInstance().getFocusedTask();
		if (focusedTask != null) {
			focusedTask.setLevel('R');
			focusedTask.setPendingRefresh(false);
			ActionHelper.getLastFocusedControl();
		}
	}
}

/**
 * process all events in queue until the given data is aborted
 * @param tableMGData
 */
public final void processAll(MGData tableMGData){
	EventsManager.InteractionMode oldDirection = getInteractionMode();
	// Interaction mode and the closing flag are saved here and restored after popState, so a
	// nested call leaves the caller's settings as they were.
	boolean oldClosing = closing;
	setInteractionMode(EventsManager.InteractionMode.ALL);
	closing = true;
	pushState();
	// Refresh and clearing of pending updates run on each pass until the data is aborted; the
	// queue is re-activated every pass.
	while(!tableMGData.isAborted()) {
		commandQueue.activate();
		processEvents(tableMGData, 0);
		if(!tableMGData.isAborted()){
			refreshFocusedControl();
		}
		clearPendingUpdates();
	}
	popState();
	setInteractionMode(oldDirection);
	closing = oldClosing;
}

/**
 * posts record events for the given task and processes them, one record at a time
 * @param tableMGData
 * @param recordAnalyze -- task needed for processing
 */
public final void processRecord(MGData tableMGData, final Task recordAnalyze ){
	EventsManager.InteractionMode oldDirection = getInteractionMode();
	boolean oldClosing = closing;
	setRecordProcessing(recordAnalyze.isInProcess(), recordAnalyze);

	pushState();
	while(!tableMGData.isAborted()) {
		// Mode 'D' posts task action 1018, every other mode posts 1017; events are then handled
		// one record at a time.
		if(recordAnalyze.getMode() == 'D'){
			applyTaskAction(recordAnalyze, 1018);
		} else {
			applyTaskAction(recordAnalyze, 1017);
		}				
		if(!tableMGData.isAborted() && recordAnalyze.isInProcess()) {
			processEvents(tableMGData,1);
		}
	}
	popState();
	setInteractionMode(oldDirection);
	closing = oldClosing;
}



/** Implements the single cycle of the event tracking
 * 
 * @param tableMGData
 * @param recordsNumber - maximal number of records to process, 0 for no limit
 */
public final void processEvents(MGData tableMGData, long recordsNumber) {
	setQueueingOn(false);

	long recordsCount = 0;
	long elapsedTime = 0;

	// process all commands in queue
	while (!commandQueue.isEmpty() && !aborted && (recordsNumber==0 || recordsCount < recordsNumber)) {
		Event2 currEvt = peekEvent();
		if (currEvt != null && currEvt.isActive()) {
			elapsedTime = GeneralUtils.getElapsedTime();

			// handle next event
			guiContext = null;
			boolean result = currEvt.handle(tableMGData);
			// A handled event returns to the loop top without the data-switch and cleanup steps
			// below, except internal codes 2004 and 249, which always go through them.
			if( (result && currEvt.getInternalCode() != 2004 && currEvt.getInternalCode() != 249)){
				continue;
			}else if( !currEvt.isIgnored() && !result &&
					  currEvt.getInternalCode() != 2009 &&
					  currEvt.getInternalCode() != 2010   && 
					  currEvt.getTask() != null
					  && !currEvt.getTask().getMGData().isAborted()){
				// A failed event that is not ignored, is not 2009 or 2010, and whose task data is
				// still alive makes that data current, so the lookup below starts from it.
				MGDataManager.getInstance().setCurrentIndex(currEvt.getTask().getMGData().getId());
			}
		}
		
		MGData currMgData = MGDataManager.getInstance().getCurrentMGData();
		
		if(currMgData!=null){
			// skip aborted data, moving up to its parents
			while(currMgData!=null && currMgData.isAborted()){
				currMgData = currMgData.getParent();
				if(currMgData!=null){
					MGDataManager.getInstance().setCurrentIndex(MGDataManager.getInstance().indexOf(currMgData));
				}
			}
		}else{ // try to find the data through the parents of the event's task
			Task eventTask = currEvt.getTask();
			
			// With no current data, the event task's ancestors are walked; an aborted ancestor's
			// data is treated as absent, so the walk goes on to the next parent.
			while((currMgData == null && eventTask!=null && eventTask.getParent()!=null)){
				eventTask = eventTask.getParent();	
				currMgData = eventTask.getMGData();
				if(currMgData.isAborted()){
					currMgData = null;
				}
				if(currMgData!=null){
					MGDataManager.getInstance().setCurrentIndex(MGDataManager.getInstance().indexOf(currMgData));
				}
			}
		}
		
		// With no live data on either path, the loop stops even if commands are still queued.
		if(currMgData == null){
			break;
		}
		
		Task eventTask;
		// an event without a task is attached to the first focused task that is neither aborting nor closed
		if(currEvt.getTask() == null){
			// The loop body is empty on purpose: the header walks up from the focused task past
			// tasks that are aborting or closed.
			for(eventTask = ClientContext.getInstance().getFocusedTask(); eventTask!= null && (eventTask.isAborting() || eventTask.isClosed()); eventTask = eventTask.getParent()){
			}
			if(eventTask!=null){
				currEvt.setControl((FormControl)eventTask.getLastParkedControl());
				currEvt.setTask(eventTask);
			}
		}else{
			eventTask = currEvt.getTask();
		}
		
		// process current event
		if (eventTask != null) {
			processRequest(currEvt, false);
			finish();
		}
		
		ActionHelper.getInstance().update();
		
		currentControl = null;
		
		if(eventTask != null){
			eventTask.getPendingCommands().clear();
		}else{
			MGDataManager.getInstance().getMainProgram(0).getPendingCommands().clear();
		}

		// Only the duration is worked out here; elapsedTime is not used after this point.
		if (currEvt != null && currEvt.isActive() && elapsedTime > 0) { // completed an event
			elapsedTime = GeneralUtils.getElapsedTime() - elapsedTime;

		}

		// increase number of processed events
		if (recordsNumber > 0 && currEvt != null && currEvt.getType() == 'I' && currEvt.internalCode < 586) {
			recordsCount++;
		}
	}
}

/**
 * refreshes the tables of the tasks of the current data
 */
public final void finish() {
	MGData mgData = MGDataManager.getInstance().getCurrentMGData();
	if (mgData != null && !mgData.isAborted()) {
		for (int i = 0; i < mgData.getTasksCount(); i++) {
			if(mgData.isAborted()){
				break;
			}
			GridForm gf = (GridForm)mgData.getTask(i).getForm();
			if (gf != null && gf.hasTable()) {
				FormControl tbl = (FormControl)gf.getTableControl();
				if (tbl != null) {
					GuiCommands.addTableCommand(GuiEnums.UiCommand.REFRESH_TABLE, tbl, 0, false);
				}
			}
		}
	}
}

/**
 * Handles internal events that need special treatment.
 * 
 * @param evt
 * @return true if the record display was refreshed
 */
private boolean canRunCommand(Event2 evt) {
	boolean handled = false;
	// Nothing is handled unless the run was cancelled; the return value is true only when case
	// 1001, 1003 or 1005 set dataChanged and the display was refreshed.
	if (!wasCancelled())
		return handled;
	Task task = evt.getTask();
	FormControl ctrl = evt.getControl(), lastCtrl = null;
	lastCtrl = ActionHelper.getLastFocusedControl();
	boolean dataChanged = false;
	if (evt.getType() == 'I') {
		switch (evt.getInternalCode()) {
			case 295:
				if (evt.isViewRefresh()) {
					GuiCommands.addCommand(GuiEnums.UiCommand.VIEW_REFRESH_DONE, task.getForm().getTableControl());
				}
				break;
			case 1001:
			case 1003:
				dataChanged = true;
				break;
			case 1004:
				// Focus is cleared first so that setting it to the last parked control is a real
				// change even when that control already had focus.
				setFocusedControl(null);
				setFocusedControl((FormControl)task.getLastParkedControl());
				break;
			case 1005:
				setQueueingOn(false);
				task.setEditing(false);
				if (lastCtrl == null)
				{
					task.setCurrentField((TaskField) null);
					if(!ActionHelper.getInstance().validate((GridForm) task.getForm(), ErrorCodes.ERR_NO_ERROR)){
						// The linked parent, or the control itself when it has none, receives the
						// 1005 action, while focus and the parked control stay on ctrl.
						FormControl palId = ctrl.getLinkedParent();
						palId = (palId != null) ? palId : ctrl;
						task.setLastParkedControl(ctrl);
						setFocusedControl(null);
						setFocusedControl(ctrl);
						task.setDirection(RecordNavigationManager.FlowDirection.NONE);
						task.setDirection(RecordNavigationManager.FlowDirection.BACK);
						applyControlAction(palId, 1005);
					}
					dataChanged = true;
				}
				else 
				{
					RecordNavigationManager.FlowDirection dflowDir = task.getDirection();
					task.setCurrentField(lastCtrl.getField());
					// stay on the same line only when moving forward within the same form and line
					boolean lineSwitch = !(ctrl.getField().getId() <= lastCtrl.getField().getId() && !ctrl.isInDifferentForm(lastCtrl)
							&& ((GridForm)task.getForm()).getSelectedLine() == ctrl.getForm().getDisplayLine());
					// Direction is reset to NONE before the new value is set, so the change always
					// starts from a neutral state whatever the previous direction was.
					task.setDirection(RecordNavigationManager.FlowDirection.NONE);
					task.setDirection(lineSwitch ? RecordNavigationManager.FlowDirection.BACK : RecordNavigationManager.FlowDirection.FORE);

					FormControl firstControl = ctrl.getNextControl(task.getDirection());
					if (firstControl != null) {
						ClientManager.setPreviousControl((ControlBase) null);
						task.setLastParkedControl(ctrl);
						setFocusedControl(null);
						setFocusedControl(ctrl);
						applyControlAction(firstControl, 1005);
					}
					else {
						ClientManager.setFocus(lastCtrl,-1);
					}
					// The direction saved in dflowDir is restored the same way, through NONE, so
					// the temporary BACK or FORE never outlives this case.
					task.setDirection(RecordNavigationManager.FlowDirection.NONE);
					task.setDirection(dflowDir);
				}
				// Queueing is off for the whole of case 1005 so that actions posted inside it run
				// at once, and it is switched back on at the end.
				setQueueingOn(true);
			 break;
			case 1006:
				ctrl.setInEdit(false);
				break;
			case 1007:
				if (ctrl != ActionHelper.getLastFocusedControl() && task.getCurrentControl() != ctrl) {
					setQueueingOn(false);
					setFocusedControl(ctrl);
					task.setLastParkedControl(ctrl);
					ClientManager.setPreviousControl((ControlBase) null);
					task.setEditing(false);
					// With map navigation, a control whose property 269 check fails sends the 1005
					// action to the last focused control, if any, instead of to itself.
					if (ClientContext.getInstance().isMapNavigation() && !ctrl.checkProp(269, true) && lastCtrl != null) {
						applyControlAction(lastCtrl, 1005);
					} else {
						applyControlAction(ctrl, 1005);
					}
					setQueueingOn(true);
				}
				break;
			default:
				break;
		}

		if (dataChanged) {
			task.refreshDisplay(true, false, true);
			handled = true;
		}
	}
	return handled;
}

/* returns true if updating state event had handled
 */
private boolean handleUpdateState(EventContext currEvent, Event2 evt) {
	EventsManager.Event lastEvent = currEvent.stateInfo.getLastState();
	boolean hasFld = false;
	// Runs only for a real previous state, neither code 0 nor NONE, and never for a repeated
	// event; locked is set before any step that may post more actions.
	if ((lastEvent != EventsManager.Event.fromCode(0)) && (lastEvent != EventsManager.Event.NONE) && !evt.isRepeated()) {
		locked = true;
		int fldValue;
		Task currRecord = evt.getTask();
		Record rec = (Record)currRecord.getDataView().getCurrentRecord();
			// The record id is kept only for a computed record in INSERT mode, so an aborted
			// insert can be undone below when the same record is still current.
			if (rec != null && rec.getMode() == RecordMode.INSERT && rec.isComputed()) {
				fldValue = rec.getRecordId();
				hasFld = true;
			} else {
				fldValue = 0;
			}
			// A pending end-edit (1006) is sent to the last parked control while the task is at
			// control level 'C'.
			if (lastEvent != EventsManager.Event.NONE && lastEvent != EventsManager.Event.EDITING && currRecord.getLevel() == 'C') // if end_edit have not yet performed on the last modified control
			{
					FormControl fctrl = (FormControl)currRecord.getLastParkedControl();
					if (fctrl != null)
					applyControlAction(fctrl, 1006);
			}
			if ((lastEvent == EventsManager.Event.RECORD_PRE_UPDATE || lastEvent == EventsManager.Event.RECORD_POST_UPDATE) &&
				currRecord.getLevel() == 'R') {
					applyTaskAction(currRecord, 1004);
					// Mode 'C' is moved to 'M' only when the update was not aborted.
					if (currRecord.getMode() == 'C') {
						if (!aborted) {
							currRecord.setMode('M');
						}
					}
					Record rec1 = (Record)currRecord.getDataView().getCurrentRecord();
					//Restore situation before Ins done in in prefix if Ins was aborted
					if(rec1 != null && aborted && 
							hasFld && fldValue == rec1.getRecordId() && currRecord.getMode() == 'C'){
							rec1.reset();
							rec1.setMode(RecordMode.INSERT);
					}
			}
			if (lastEvent == EventsManager.Event.RECORD_POST_UPDATE && !aborted  && currRecord.getLevel() == 'T') {
				applyTaskAction(currRecord, 1003);
			}

			if (lastEvent == EventsManager.Event.EDITING) {
				FormControl ctrl = evt.getControl();

				if ( ctrl != null && ctrl.getField() != null && (ctrl.isTextControl() || ctrl.isRichEditControl())) {
					String dataStr = ClientManager.getControlText(ctrl);
					if (ctrl.isDirectUpdate())
						ctrl.refreshDirect();
					else {
						ctrl.getDisplayValue();
					}
					// The text is read from the control before its display is refreshed, so what
					// the user typed is what gets stored.
					ctrl.setValue(dataStr, true);
				}
			}
			return true;
		}
	return false;
}

private void handleRecordEvent(Event2 evt){
	EventsManager.Event lastEvent = evt.stateInfo.getLastState();
	Task currRecord = evt.getTask();
	if (lastEvent == EventsManager.Event.RECORD_PRE_UPDATE) {
		updateTaskRecord(currRecord, true);	
		if (!currRecord.hasHandler('P') && !currRecord.isAborting() && 
			currRecord.matchesProperty("A")) {
			currRecord.refreshDisplay(true, false, false);
		}
	}
	
	// Task action 1003 is sent for any previous state except RECORD_POST_UPDATE, and only at task
	// level 'T'.
	if (lastEvent != EventsManager.Event.RECORD_POST_UPDATE ) {
		Task currTask = evt.getTask();
		if (currTask.getLevel() == 'T') {
			applyTaskAction(currTask, 1003);
		}

	}
	FormControl lastFormControl = ActionHelper.getLastFocusedControl();
	if (lastFormControl != null) {
		if (lastEvent != EventsManager.Event.EDITING) {
			applyControlAction(lastFormControl, 1005);

		}
	}	
	if (lastEvent == EventsManager.Event.EDITING) {
		FormControl ctrl = evt.getControl();

		if ( ctrl!=null && ctrl.getField() != null ) {
			((Field)ctrl.getField()).refresh();
		}
	}
}
	
/**
 * Dispatches the event to the matching event handlers of the given list.
 * @param handlers - an object which contains list of eventHandlers.
 * @param evt - an event to be dispatched.
 */
public final void dispatchEvent(HandlerList handlers, Event2 evt) {
	// The event is pushed for the time the handlers run and always popped, even when a handler
	// throws.
	try {
		pushEvent(evt);
		for (int i = 0; i < handlers.size(); i++) {
			EventHandler eh = handlers.get(i);
			// Events of type 'E' go to every handler; other events only to handlers matching their
			// task, control or form.
			if (evt.getType() == 'E' ||
					eh.matchesTask(evt) || eh.matchesControl(evt) || eh.matchesForm(evt))
					eh.execute(evt, false, false);
		}
	}finally {
		popEvent();
	}
}

public final void handleKeyDown(Task ctrlTask, FormControl ctrl, Event2 keyDownEvent) {
	KeyboardItem keyItem = keyDownEvent.getKeyboardItem();
	int keyCode = keyItem.getKeyCode();
	keyItem.getModifier();
	guiContext = keyItem;

	Logger.getInstance().writeDebug("Start handling KEYDOWN event. Key code: " + keyCode);

	try {
		if(ctrl!=null)
			ctrl.onKeyDown();
	
		// these keys are not handled for list and radio controls
		if ((guiContext.matches(ClientContext.getInstance().keyNext) ||
				guiContext.matches(ClientContext.getInstance().keyPrev)) &&
				ctrl!=null && (ctrl.getType() == GuiEnums.ControlType.CTRL_TYPE_LIST || ctrl.getType() == GuiEnums.ControlType.CTRL_TYPE_RADIO) ) {
					return;
		}

		Event2 evt = new Event2(ctrlTask,ctrl);
		evt.setKeyboardItem(guiContext);
		evt.setValueInfo(keyDownEvent.getLineInfo(), keyDownEvent.isGuiTriggered(), keyDownEvent.getValue());
		evt.setOrigin(keyDownEvent.getOrigin());
	
		try{
			processRequest(evt, false);
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}finally {
			// When processing was aborted, focus goes back to the focused control, only if focus
			// is enabled.
			if (aborted) {
				FormControl nextFocusControl = ClientContext.getInstance().getFocusedControl();
				if (nextFocusControl != null && ClientContext.getInstance().isFocusEnabled()) {
					nextFocusControl.getTask().restoreFocus(nextFocusControl);
				}
			}
		}
		
		MGData mdata = MGDataManager.getInstance().getCurrentMGData();
		if (mdata != null && !mdata.isAborted()) {
			refreshAllForms();
		}

		Logger.getInstance().writeDebug("End handling KEYDOWN event. Key code: " + keyCode);
		if (ctrl!=null)
			if(ctrl.isInTable()==true)
				if(ctrl == ClientContext.getInstance().getFocusedControl()){
					((GridForm)ctrl.getForm()).syncScrollFromTable();
				}
		
	}catch(Exception e){
		e.printStackTrace();
		throw e;
	}finally{
		// The handling-keys flag is cleared on every way out, including the early return and
		// exceptions.
		ClientContext.getInstance().setHandlingKeys(false);
	}
}


/**
 * Given an event of key-down and a control, the value is set to the control;
 * up and down arrows move between the members of a radio control.
 * @param startCtrl
 * @param keyDownEvent
 */
private void handleArrowKey(FormControl startCtrl, Event2 keyDownEvent){
	String ctrlValStr = keyDownEvent.getValue();
	int keyCode = keyDownEvent.getKeyboardItem().getKeyCode();
	FormControl ctrl = startCtrl;
	// 38 is the up arrow key, 40 the down arrow key
	if (ctrl.getType() == GuiEnums.ControlType.CTRL_TYPE_RADIO && ctrl.getDisplayValue().equals(ctrlValStr) &&
			(keyCode == 40 || keyCode == 38) && ctrl.hasRadioSiblings()) {
		if (keyCode == 40)
			ctrl = ctrl.getNextRadio();
		else
			ctrl = ctrl.getPrevRadio();
		if (ctrl != null) {
			ctrl.activate();
			if (keyCode == 38)
				ctrlValStr = "" + (ctrl.getOptions(0, true).length - 1);
			else 
				ctrlValStr = "0";
		}
		else
		{
			// With no sibling in that direction the value is applied to the starting control.
			ctrl = startCtrl;
		}
	}
	if (ctrl!=null)
	{
		applyControlValue(ctrl, ctrlValStr, ctrl.getForm().getDisplayLine(), false);
		ClientManager.setFocus(ctrl, -1);
	}
}

/**
 * Sets the value entered by the user into a selection control.
 * @param next
 * @param sourceEvent
 * @param userEnteredVal
 */
private void setControlValue(FormControl next, int sourceEvent, String userEnteredVal) {
	if (next.getType() == GuiEnums.ControlType.CTRL_TYPE_TAB || next.getType() == GuiEnums.ControlType.CTRL_TYPE_CHECKBOX ||
				next.getType() == GuiEnums.ControlType.CTRL_TYPE_RADIO || next.getType() == GuiEnums.ControlType.CTRL_TYPE_COMBO ||
				next.getType() == GuiEnums.ControlType.CTRL_TYPE_LIST || next.isChoiceControl() ) {
				boolean x1 = (next.getType() != GuiEnums.ControlType.CTRL_TYPE_TAB &&
				next.getType() != GuiEnums.ControlType.CTRL_TYPE_CHECKBOX &&
				next.getType() != GuiEnums.ControlType.CTRL_TYPE_BUTTON);

				boolean x2 = ((x1) && next.getForm().getOwnerTask().getLastParkedControl() != next);

				// The value is set only for modifiable, parkable controls; a list, radio or combo
				// that is not the owner task's last parked control only gets its display restored.
				boolean setBeforeExprVal = !x2 && next.isModifiable() && next.isParkable(false);
				if (setBeforeExprVal){
					// GUI events are suspended around the change check, with the source event
					// passed only for controls in a table, so the check does not fire further GUI
					// events.
					if (next.usesGuiSuspend()) {
						GuiCommands.setSuspendEvents(next, next.isInTable() ? sourceEvent : 0, true);
					}
					if (next.isValueChanged(userEnteredVal, next.getMgValue(), true)) {
						next.setModifiedByUser(true);
						postDerivedEvent(next, 2005);
					}

					if(next.usesGuiSuspend()){
						GuiCommands.setSuspendEvents(next, !next.isInTable() ? 0 : sourceEvent, false);
					}
					next.setValue(userEnteredVal, true);

				} else {
					next.restoreDisplay();
				}
			}
}

	/**
	 * @param withEndEdit - whether an end-edit event is posted for buttons, check boxes and lists
	 */
	private void processControlEvent(final FormControl ctrl, final int event, boolean withEndEdit) {
		if (ctrl == null) {
			return;
		}
		if (ctrl.getType() == GuiEnums.ControlType.CTRL_TYPE_RADIO) {
			ClientManager.setRadioControl(ctrl);
		}
		try{
		if(ctrl.getType() != GuiEnums.ControlType.CTRL_TYPE_TABLE){
			if (!ctrl.isEventAllowed(62, true, event)) {
				return;
			}
			boolean disable = runControlEvent(ctrl,event,true);

			boolean adminBlocksDirty = ctrl.isAdminBlocksDirty();
			FormControl ctrl2 = ClientContext.getInstance().getFocusedControl();
			// restore the focus on the focused control when the event failed or was aborted
			if ((!disable || ((aborted || adminBlocksDirty) && ctrl2 != ctrl))&& ctrl2!=null) { 
				MGDataManager.getInstance().setCurrentIndex(((Task)ctrl2.getTask()).getMgDataId());
				if(ctrl2.isInTable()==true){
					((GridForm)ctrl2.getForm()).syncScrollFromTable();
				}
				ClientManager.setFocus(ctrl2,-1);
				ctrl2.getTask().restoreFocus(ctrl2);
				}
				// An aborted or blocked event stops here, so no end-edit (302) is posted.
				if (aborted || adminBlocksDirty) {
					return;
				}
				
			}if (withEndEdit && 
					(ctrl.getType() == GuiEnums.ControlType.CTRL_TYPE_BUTTON || ctrl.getType() == GuiEnums.ControlType.CTRL_TYPE_CHECKBOX ||
					ctrl.getType() == GuiEnums.ControlType.CTRL_TYPE_LIST)) {
				Event2 evt = new Event2(ctrl);
				evt.setInternalCode(302);
				dispatchRequest(evt);
			}
		}finally{
			// The radio control set at the start is always cleared, even on an early return.
			ClientManager.setRadioControl((ControlBase) null);
		}
	}
	
}
