/*
 * Opens a task from task XML, either in newly allocated MGData or inside a subform or DIT control
 * of the calling task. setAttribute fills the fields from the server's tag, and the parser stores
 * the task XML as the title. execute first picks the target data and holder control, then loads
 * the task with event processing paused and starts it. Finally it hands the data, with or without
 * the started task, to the events manager. Three local flags, set early, decide whether new data
 * is allocated, whether the holder control is reused, and whether autoInit runs.
 */
package com.torrazo.richclient.command2;

import com.torrazo.richclient.ActionHelper;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.argument.ExecutionArgs;
import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.GridForm;
import com.torrazo.richclient.runtime.LaunchArgs;
import com.torrazo.richclient.runtime.MGData;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.StringUtils2;
import com.torrazo.xml.XmlTokenizer;

import java.util.ArrayList;

public class OpenUrlCommand extends ClientCommand {
	String newTransOwner;
	private String title;
	/**
	 * Integer.MIN_VALUE marks that no DIT index was given.
	 */
	int ditIndex = Integer.MIN_VALUE;
	/**
	 * Starts out modal; execute overwrites it with the modality of the data it used, and
	 * isTransient reads it.
	 */
	boolean modal = true;
	boolean waitForInput = false;
	String key, callingTask, newId;
	ArgumentList argList;
	Field dataSource;
	String subformCtrl;
	String pathParentTask;

	/** Constructor */
	public OpenUrlCommand() {
	}

	/**
	 * Builds the command without attributes. title carries the task XML that is passed to
	 * loadTask, and path is the id of the path parent task.
	 */
	public OpenUrlCommand(String key, String title, ArgumentList argList, Field dataSource, boolean wait,
			String callingTask, String path, int ditIndex, String subformCtrl, String newId) {
		this.key = key;
		this.callingTask = callingTask;
		this.newId = newId;
		setTitle(title);
		this.waitForInput = wait;
		this.argList = argList;
		this.dataSource = dataSource;
		this.ditIndex = ditIndex;
		this.subformCtrl = subformCtrl;
		this.pathParentTask = path;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public void execute(ExecutionArgs args) {
		MGDataManager mgDataMng = MGDataManager.getInstance();
		Task task;
		int mgDataIndex = 0;
		boolean activateSubformId = true, reuseFormCtrl = false, setSubformIdentifier = true;
		FormControl formCtrl = null;

		// list - to save previous cur/prev record info
		ArrayList<Integer> prevList = new ArrayList<Integer>();
		ArrayList<Integer> emptyList = new ArrayList<Integer>();

		// parent task
		Task parentTask = null;
		if (this.callingTask != null) {
			parentTask = mgDataMng.getTaskById(this.callingTask);
		}
		Task parentPathTask = null;
		if (this.pathParentTask != null) {
			parentPathTask = mgDataMng.getTaskById(this.pathParentTask);
		}
		GridForm parentForm = null;
		Task currTask = ClientContext.getInstance().getCurrentTask();
		if (currTask != null) {
			if (currTask.hasForm())
				parentForm = (GridForm) currTask.getForm();
		}

		Task callingTask = mgDataMng.getTaskById(this.callingTask);

		// data of the calling task, replaced by a new data if one is allocated
		MGData mgData = null;
		if (callingTask != null) {
			mgData = callingTask.getMGData();
		}

		// Paused while the task loads; the finally block below resumes processing even if loading
		// throws.
		ClientContext.getInstance().getEventsManager().stopProcessing();

		// data holding the subform task
		MGData holderMGData = null;
		task = callingTask;

		// A subform name or DIT index sends the task into an existing control. If no control is
		// found, the flags keep their defaults and new data is allocated, as for a plain open.
		if (this.subformCtrl != null || this.ditIndex != Integer.MIN_VALUE) {

			// get the subform or task DIT
			FormControl subformHolderForm;

			if (this.ditIndex != Integer.MIN_VALUE) {
				subformHolderForm = (FormControl) callingTask.getForm().getCtrl(ditIndex);
			} else {
				subformHolderForm = ((GridForm) callingTask.getForm()).getSubformCtrlByName(subformCtrl);
			}

			if (subformHolderForm != null) {

				Task subformTask = subformHolderForm.getSubformField();
				formCtrl = subformHolderForm;

				// From here on, task is the holder form's task, and the new task loads into its
				// data index.
				task = (Task) subformHolderForm.getForm().getTask();

				mgDataIndex = task.getMGDataId();
				holderMGData = task.getMGData();

				// Saves the holder's record list before loading, so it can be merged with the
				// records present afterwards.
				if (holderMGData.getRecordState() != null)
					prevList = holderMGData.getRecordState().getRecords();

				// DIT case: all flags are false, so no data is allocated, and startTask learns
				// this through its third argument.
				if (this.ditIndex != Integer.MIN_VALUE) {
					reuseFormCtrl = false;
					setSubformIdentifier = false;
					activateSubformId = false;
				} else {
					// the new transaction owner takes over the transaction
					if (this.newTransOwner != null) {
						Task transOwnerTask = mgDataMng.getTaskById(this.newTransOwner);
						if (transOwnerTask != null)
							transOwnerTask.setAsTransactionOwner();
					}

					// The subform task already in the control is marked closing and loses its
					// transactions before the new task replaces it.
					if (subformTask != null) {
						subformTask.setClosing(true);
						// remove transactions belonging to the old subform task
						subformTask.removeTransactions();
					}

					if (!ClientContext.getInstance().hasCurrentControl()) {
						FormControl hiddenForm = ActionHelper.getHiddenForm();
						ClientContext.getInstance().setCurrentControl(hiddenForm);
					}
					reuseFormCtrl = true;
					setSubformIdentifier = true;
					activateSubformId = true;
				}

				subformHolderForm.setSubformTaskId(this.newId);
			}
		}

		// the parent data of a newly allocated data
		MGData parentMGData;
		if (callingTask == null) {
			parentMGData = mgDataMng.getData(0);
		} else {
			parentMGData = callingTask.getMGData();
		}

		// True when no holder control was found, or when neither subformCtrl nor ditidx was given.
		// Example: subformCtrl is set but not found, so reuse stays false and setSubformIdentifier
		// true. The data then gets a free index under the calling task's data, or under data 0 if
		// there is no calling task.
		if (!reuseFormCtrl && setSubformIdentifier) {
			mgDataIndex = mgDataMng.findFreeIndex();
			GeneralUtils.assertTrue(mgDataIndex > 0);
			mgData = new MGData(mgDataIndex, parentMGData, this.modal, this.waitForInput);
			mgData.initialize();
			mgDataMng.insertData(mgData, mgDataIndex, false);
			mgDataMng.setCurrentIndex(mgDataIndex);
		}

		// The key replaces any name set from the object attribute, and sets it to null when no key
		// arrived; the key is then cleared.
		setName(this.key);
		this.key = null;

		try {

			Runtime rt = Runtime.getRuntime();
			long total = rt.totalMemory();
			// Requests garbage collection when the JVM's heap already exceeds 30000000 bytes,
			// before the task is loaded.
			if (total > 30000000) {
				rt.gc();
			}

			ClientContext.getInstance().loadTask(this.getTitle(), mgDataIndex,
					new LaunchArgs(callingTask, parentPathTask, parentForm), null);
		} finally {
			// continue processing messages now
			ClientContext.getInstance().getEventsManager().setProcessingStopped(false);
		}

		if (callingTask != null && formCtrl != null) {
			callingTask.restoreCurrentControl(formCtrl);
		}

		// These cases arise only after a holder control was found, so formCtrl is set here. When
		// reusing the control, activation is requested only if the calling task had no activated
		// subform yet, and the new subform task is then marked activated.
		if (reuseFormCtrl || !setSubformIdentifier) {
			formCtrl.resolveSubform();
			if (reuseFormCtrl) {
				Task atask = formCtrl.getSubformField();
				activateSubformId = (callingTask.isSubformActivated() == false);
				atask.setSubformActivated(true);
			}
		}

		// save the prev record at the holding data
		if (formCtrl != null) {
			// Uses an empty list as the current records when the holder data has no record state.
			holderMGData.updateRecords(prevList,
					holderMGData.getRecordState() != null ? holderMGData.getRecordState().getRecords() : emptyList);
		}

		Task t = ClientContext.getInstance().startTask(reuseFormCtrl, activateSubformId, !setSubformIdentifier, argList,
				dataSource);

		// Must call Autoinit after the task is created and initialization is
		// done..
		if (reuseFormCtrl || !setSubformIdentifier) {
			task.autoInit();
		}

		this.modal = mgData.isModal();
		if (t == null) {
			// With no started task, the data is handed over only when a new modal data was
			// allocated or the calling task is not a subform.
			if (callingTask != null && (this.modal && !reuseFormCtrl && setSubformIdentifier || !callingTask.isSubform())) {
				ClientContext.getInstance().getEventsManager().handleMGData(mgData);
			}
		} else {
			ClientContext.getInstance().getEventsManager().handleMGDataWithTask(mgData, t);
		}
	}

	@Override
	public boolean isTransient() {
		// If the new transaction carries the old Id it is not considered transient
		return this.modal && !hasOldId() && this.subformCtrl == null;
	}

	@Override
	public void setAttribute(String attrName, String attrVal) {
		if (attrName.equals("callingtask"))
			this.callingTask = attrVal;
		else if (attrName.equals("path_parent_task"))
			this.pathParentTask = attrVal;
		else if (attrName.equals("subformCtrl"))
			this.subformCtrl = attrVal;
		else if (attrName.equals("ditidx"))
			this.ditIndex = XmlTokenizer.parseIntValue(attrVal);
		else if (attrName.equals("modal"))
			this.modal = attrVal.charAt(0) == '1';
		else if (attrName.equals("newTransOwner"))
			this.newTransOwner = attrVal;
		else if (attrName.equals("newid"))
			this.newId = StringUtils2.trimTrailingSpaces(attrVal);
		else if (attrName.equals("key"))
			this.key = attrVal;
		else if (attrName.equals("arglist")) {
			// Resolved against the task set by an earlier taskid attribute, so taskid must come
			// before arglist in the tag.
			argList = new ArgumentList();
			argList.loadFromSpec(attrVal, MGDataManager.getInstance().getTaskById(this.getTaskId()));
		} else if (attrName.equals("object"))
			setName(attrVal);
		else
			super.setAttribute(attrName, attrVal);
	}
}
