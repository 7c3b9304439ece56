/*
 * Declares the session's event queue and dispatcher. Events from controls, forms, tasks and the
 * server are either queued through the add, queue and post methods or run at once through the
 * dispatch and handle methods, and processEvents() and processAll() drain the queue. It also
 * exposes the state of the event being handled: the record-cycle step, focus, the abort and
 * display flags, the interaction mode and stop requests, plus the variables and server stack of
 * the operations being run. ActionManager reaches it through ClientContext and forwards its
 * queueing calls here.
 */
package com.torrazo.unipaas.management.events;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.ClientBase;
import com.torrazo.richclient.argument.Operation;
import com.torrazo.richclient.argument.OperationVariables;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.GridForm;
import com.torrazo.richclient.events.Event2;
import com.torrazo.richclient.runtime.MGData;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.KeyboardItem;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.GuiForm;
import com.torrazo.unipaas.management.task.AbstractTask;
import com.torrazo.util.ActionParams;
import com.torrazo.util.enums.ExitReason;
import com.torrazo.util.enums.Priority;

import java.util.ArrayList;

/**
 * The events manager: it queues the events that the user, the forms and the server raise, runs
 * them against the tasks, and keeps the state of the event being handled.
 */
public interface EventsManager {

	/**
	 * The step of the record cycle that the handled event is in.
	 */
	enum Event {
		/**
		 * Codes run from 0 to 3 in record-cycle order, and fromCode() maps any other int to NONE;
		 * for example, 7 gives NONE.
		 */
		NONE(0),
		EDITING(1),
		RECORD_PRE_UPDATE(2),
		RECORD_POST_UPDATE(3);

		private final int code;

		Event(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Returns NONE for a code that no step carries.
		 */
		public static Event fromCode(int code) {
			// Linear scan over the four steps, matching on the numeric code.
			for (Event e : values()) {
				if (e.code == code)
					return e;
			}
			return NONE;
		}
	}

	/**
	 * Which events may ask the user for input.
	 */
	enum InteractionMode {
		/** every event */
		ALL,
		/** events run without asking the user */
		NON_INTERACTIVE,
		/** no event is handled */
		NONE
	}

	// ------------------------------------------------------------------ queueing events

	/** queues an event and wakes the handling of the queue */
	void dispatchRequest(Event2 event);

	/** queues an event */
	void addEvent(Event2 event);

	/** queues an event to be handled after the current one */
	void addToQueue(Event2 event);

	/** queues an event; atFront puts it before the events already queued */
	void addEvent(Event2 event, boolean atFront);

	/** queues an event; atFront puts it before the events already queued */
	void queueEvent(Event2 event, boolean atFront);

	/** queues an internal event of a task */
	void queueTaskEvent(Task task, int code);

	/** queues an internal event of a control */
	void addInternalEvent(ControlBase ctrl, int code);

	/** queues an internal event of a control with the given priority */
	void addInternalEvent(ControlBase ctrl, int code, Priority priority);

	/** queues an internal event of a control on a line of its table */
	void addInternalEvent(ControlBase ctrl, int line, int code, boolean immediate);

	/** queues an internal event of a control on a line of its table */
	void addInternalEventAtLine(ControlBase ctrl, int line, int code);

	/** queues a keyboard event of a control or a form */
	void addKeyboardEvent(GuiForm form, ControlBase target, GuiEnums.KeyModifier keyModifiers, int keyCode, int line,
			int column, String text, ActionParams params, boolean isHeader, String other, int eventToRaise);

	/** raises a keyboard event of a form at once */
	void dispatch(GuiForm form, ControlBase target, GuiEnums.KeyModifier keyModifiers, int keyCode, int line,
			int column, String text, ActionParams params, boolean isHeader, String other, int eventToRaise);

	void postValueEvent(ControlBase ctrlBase, int eventName, int intValue);

	/**
	 * ActionManager.enqueueAction() calls this with a Priority it maps from an int code, which is
	 * NORMAL for unknown codes.
	 */
	void postDataEvent(ControlBase ctrlBase, int eventName, Priority priority);

	/**
	 * ActionManager.addControlTextEvent() forwards its code and text here unchanged.
	 */
	void postTextEvent(ControlBase ctrlBase, int eventName, String text);

	/**
	 * ActionManager.addControlEvent() passes the event code as type and the table line as
	 * intValue.
	 */
	void postDeferredEvent(ControlBase ctrlBase, int type, int intValue);

	/**
	 * ActionManager.addControlEventWithArgs() passes the event code as intValue, the line as
	 * programId and its data array as result.
	 */
	void postArgsEvent(ControlBase ctrlBase, int intValue, int programId, Object[] result);

	/** queues an internal event of a task */
	void postEvent(AbstractTask taskItem, int intValue);

	// ------------------------------------------------------------------ handling events

	/** handles the event now */
	void handleEvent(Event2 event);

	/** raises an internal event of a task at once */
	void dispatch(AbstractTask task, int code);

	/** raises an internal event of a control at once */
	void dispatch(ControlBase ctrl, int code);

	/** raises the default action of a task at once */
	void dispatchDefault(AbstractTask task);

	/** moves the focus to the control of the task at once */
	void dispatchFocus(AbstractTask task, ControlBase ctrl);

	/**
	 * Handles the events the task holds back.
	 *
	 * @param isPending
	 *            set to true when events are still held back afterwards
	 * @return true when held back events were handled
	 */
	boolean dispatchPending(Task task, Ref<Boolean> isPending);

	/** moves the form to its current row; force moves it even when the row did not change */
	void dispatchRowMove(Task task, GridForm form, boolean force);

	/** sets which queued requests the handling runs */
	void setMode(ClientBase.TaskCommandMode mode);

	/** handles the event now, for the current row when isRow is set */
	void handleEvent(Event2 event, boolean isRow);

	/** handles an internal event of a task now */
	void handleInternalEvent(Task task, int code);

	/** handles the exit of a task for the given reason */
	void handleExitEvent(Task task, int code, ExitReason reason);

	/** handles the queued events */
	void processEvents();

	/** handles the events as they are queued, until the data is aborted */
	void processAll(MGData data);

	/** opens the tasks of new data from the server */
	void handleMGData(MGData data);

	/** opens the tasks of new data from the server under the given task */
	void handleMGDataWithTask(MGData data, Task task);

	/** @return the event being handled, or null */
	Event2 getLastEvent();

	/** @return the event being handled, or null */
	Event2 getCurrentEvent();

	/** @return true while an event handler runs */
	boolean isInEventHandler();

	/** @return true when the focus moves after the current event is handled */
	boolean isDeferredFocus();

	/** @return the control that has the focus, or null */
	ControlBase getFocused();

	/** @return the control that has the focus, or null */
	FormControl getFocusedControl();

	/** adds to the list the controls between the two controls in tab order */
	void collectControlsBetween(ArrayList<ControlBase> list, ControlBase from, ControlBase to);

	/** @return true when the handling of the current event was aborted */
	boolean isAborted();

	/** @return true while the forms are refreshed to show the values (no value is changed) */
	boolean isDisplayed();

	/**
	 * @return the action (internal event) that the key is mapped to in the task, or 0 when it is
	 *         not mapped
	 */
	int getActionId(Task task, KeyboardItem keyInfo, boolean isGridControl);

	/**
	 * Returns one of the three InteractionMode values; the enum tells what each one allows.
	 */
	InteractionMode getInteractionMode();

	void setInteractionMode(InteractionMode interactionMode);

	// ------------------------------------------------------------------ stopping

	boolean getStopExecution();

	/**
	 * Pairs with getStopExecution(); stopExecution(boolean, boolean) also takes a rollback choice.
	 */
	void setStopExecution(boolean stop);

	/** stops the handling of the events, rolling back the transaction when asked */
	void stopExecution(boolean stop, boolean rollback);

	/** @return true when a stop of the handling was asked for */
	boolean isStopRequested();

	void setProcessing(boolean processing);

	/** @return true while a request of the server is handled */
	boolean isProcessingRemote();

	/** stops the handling of the current request */
	void stopProcessing();

	void setProcessingStopped(boolean stopped);

	// ------------------------------------------------------------------ operations

	/** @return the level of the block the operation resumes at, or -1 */
	int findRangeLevel(Operation operation, boolean resume);

	/** @return the level the handling must resume at after the operation, or -1 */
	int checkOperation(Operation operation, boolean isClient);

	/** records the operation being run */
	void setOperationInfo(String taskTag, String handlerId, int serverId);

	/** @return the variables of the operations being run */
	OperationVariables getExecStack();

	/** @return true when the task's transaction has an event to send with the changes */
	boolean checkTransEvent(Task task);

	void pushServerExecStack();

	void reverseServerExecStack();

	/**
	 * An entry is given as a task id, a handler id and an operation index.
	 */
	void addServerExecStackEntry(String taskId, String handlerId, int operIdx);
}
