package com.torrazo.richclient.command2;

import com.torrazo.richclient.ActionHelper;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.argument.ExecutionArgs;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.GridForm;
import com.torrazo.richclient.runtime.MGData;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.util.GeneralUtils;

/**
 * Client-side handling of a server abort for one task: it closes the task's form, drops its data
 * and moves the current data index off the aborted data.
 */
public class AbortCommand extends ClientCommand {
	private String newTransOwner;

	public AbortCommand() {
	}

	public AbortCommand(String taskId) {
		setTaskId(taskId);
	}

	@Override
	public void execute(ExecutionArgs args) {
		MGDataManager mgDataMng = MGDataManager.getInstance();
		Task task = null;
		MGData curMGData = null;

		// save the mg data index in order to restore it
		int mgDataCurrIdx = MGDataManager.getInstance().getCurrentIndex();

		// The task is looked up before the transaction handover so that a remote command with no
		// matching task can still pass ownership on.
		task = mgDataMng.getTaskById(getTaskId());

		// hand the transaction ownership to the new owner task, if defined
		if (newTransOwner != null) {
			Task t = mgDataMng.getTaskById(newTransOwner);
			if (t != null) {
				t.setAsTransactionOwner();
			}
		}

		// task might be null in remote command
		if (task == null && ClientContext.getInstance().getEventsManager().isProcessingRemote())
			return;

		// indicates if we have actual Abort command to process
		GeneralUtils.assertTrue(task != null);
		if (task == null)
			return;

		// The task exists at this point, so its data can be read.
		curMGData = task.getMGData();

		// remove transactions belonging only to the transaction owner
		task.removeTransactions();

		// delete a data, including: close pad, remove the MGData and Task from
		// manager and other related resources
		curMGData.abort();

		// make the aborted data the current one
		mgDataMng.setCurrentIndex(curMGData.getId());

		// The cast needs the aborted task's form to be a GridForm.
		GridForm gridForm = (GridForm) task.getForm();

		// The close is flagged as a first-task close only when the aborted task opens the active
		// data.
		ActionHelper.getInstance().closeForm(gridForm, task == mgDataMng.getActiveData().getFirstTask());

		// set current Mg data
		mgDataCurrIdx = curMGData.getId() == mgDataCurrIdx ? (curMGData.getParent() != null ? (curMGData.getParent().getId())
				: mgDataCurrIdx) : mgDataCurrIdx;
		mgDataMng.setCurrentIndex(mgDataCurrIdx);

		// After the abort the context always has a current control, falling back to the hidden
		// form.
		if (!ClientContext.getInstance().hasCurrentControl()) {
			FormControl hiddenForm = ActionHelper.getHiddenForm();
			ClientContext.getInstance().setCurrentControl(hiddenForm);
		}
	}

	@Override
	public void setAttribute(String attrName, String attrVal) {
		if (attrName.equals("newTransOwner")) {
			this.newTransOwner = attrVal;
		} else
			super.setAttribute(attrName, attrVal);

		// Because this runs after the id is stored, a task that already exists is marked aborting
		// as soon as the taskid attribute arrives.
		if (attrName.equals("taskid")) {
			// in case of abort before server response task might already exist
			Task t = MGDataManager.getInstance().getTaskById(getTaskId());
			if (t != null) {
				t.markAborting();
			}
		}
	}
}
