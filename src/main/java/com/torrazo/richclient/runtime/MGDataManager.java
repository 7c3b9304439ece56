package com.torrazo.richclient.runtime;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.argument.ArgumentValue;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.command.Command;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.monitor.FlowMonitorQueue;
import com.torrazo.unipaas.management.task.TaskInfo;
import com.torrazo.unipaas.management.task.DataSource;
import com.torrazo.unipaas.management.task.TaskInfoSource;
import com.torrazo.util.Filter;
import com.torrazo.util.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

// //////////////////////////////////////////////////////////////////////////
// Holds all MGData(s) of the system.
// //////////////////////////////////////////////////////////////////////////
public class MGDataManager implements DataSource {

	/**
	 * Shared iterator state for nextTask(); any caller that calls resetIterator() or nextTask()
	 * moves it for every other caller.
	 */
	private int iterDataIndex; // index of the next MGData to return on
								// nextTask() call
	private int iterItemIndex; // iterator index in the getTask() of the MGData
								// (i.e. index on the selected task in the
								// MGData)
	private int currentIndex; // index of the current MGData
	private int prevIndex; // index of the MGData that was current before

	private MGData activeData;

	/**
	 * Created lazily by getInstance(); reset() clears it so the next getInstance() builds an empty
	 * manager.
	 */
	private static MGDataManager instance;

	private final ArrayList<MGData> dataList;

	public final int getCurrentIndex() {
		return currentIndex;
	}

	public final void setCurrentIndex(int currentIndex) {
		this.prevIndex = this.currentIndex;
		this.currentIndex = currentIndex;
	}

	// Function : getActiveData
	//
	// Description : Returns the active MGData
	//
	// Parameters
	//
	// None
	//
	// Return value
	//
	// A reference to the active MGData
	//
	public final MGData getActiveData() {

		return activeData;
	}

	public final void setActiveData(MGData data) {
		activeData = data;
	}

	// Function : findTaskInfo
	//
	// Description : return task info of a Magic's program/subform name
	//
	// Parameters
	//
	// name - the Magic's program/subform name
	//
	// Return value
	//
	// the task info that was found
	//
	@Override
	public final TaskInfo findTaskInfo(String name) {
		Task task = null;

		for (int i = 0; (i < count()) && (task == null); i++) {
			MGData tmpData = getData(i);

			if (tmpData != null)
				task = tmpData.findTaskByName(name);
		}
		return task;
	}

	// --------------------------------------------------------------------------------------------
	public static void reset() {
		if (instance != null)
			instance = null;
	}

	// Function : getInstance
	//
	// Description : Returns a reference to the singleton instance of this
	// object
	//
	// Parameters
	//
	// None
	//
	// Return value
	//
	// A reference of an MGDataManager object
	//
	public static MGDataManager getInstance() {
		// Checked again inside the class lock so that two threads racing on the first call create
		// only one instance.
		if (instance == null) {
			synchronized (MGDataManager.class) {
				if (instance == null)
					instance = new MGDataManager();
			}
		}
		return instance;
	} // getInstance

	// Function : insertData
	//
	// Description : Adds an MGData to a specific index. if the index is already
	// occupied closes it.
	//
	// Parameters
	//
	// newData - the new MGData to add
	// index - the index to add the MGData
	// makeActive - should the MGData be made active?
	//
	// Return value
	//
	// None
	//
	public final void insertData(MGData newData, int index, boolean makeActive) {
		try {

			// An index equal to count() is allowed and appends; anything further out is rejected,
			// so no gaps are ever created.
			if ((index < 0) || (index > count()))
				throw new Exception("Illegal MGData requested");

			// The new data becomes active before it is stored, even when it replaces an existing
			// entry.
			if (makeActive) {
				setActiveData(newData);

			}

			// When already on the last entry of data - add the new data.
			if (index == count()) {
				dataList.add(newData);
			} else {
				// A slot being overwritten has its main task deactivated and is then closed, but
				// only if it is not closed already.
				MGData data = getData(index);
				// get rid of a replaced MGData that was not closed yet
				if ((data != null) && !data.isClosed()) {
					if (data.getMainTask() != null)
						data.getMainTask().deactivate();
					data.close();
				}

				dataList.set(index, newData);
			}
		} catch (Throwable e) {
			// Rethrows the original exception, checked or not, without declaring it, so callers
			// get the same type that was thrown.
			throw sneakyThrow(e);
		}
	} // insertData

	// Function : getData
	//
	// Description : Returns a reference to the MGData instance at a certain
	// index
	//
	// Parameters
	//
	// index - the index to return
	//
	// Return value
	//
	// MGData reference or null if not found
	//
	public final MGData getData(int index) {
		if ((index < 0) || (index >= count()))
			return null;

		return dataList.get(index);
	} // getData

	// Function : findFreeIndex
	//
	// Description : Returns the first empty index in the MGManager
	//
	// Parameters
	//
	// None
	//
	// Return value
	//
	// The first empty index, or the number of items if none is empty
	//
	public final int findFreeIndex() {
		int i = 0;

		// Returns count() when no slot is null, which insertData accepts as an append index.
		while (i < dataList.size() && dataList.get(i) != null)
			i++;

		return i;
	} // findFreeIndex

	// Function : indexOfData
	//
	// Description : Returns the index of a certain MGData
	//
	// Parameters:
	//
	// data - the MGData to look for
	//
	// Return value:
	//
	// The index of the MGData. or -1 if not found
	//
	public final int indexOfData(MGData data) {
		return dataList.indexOf(data);
	}

	// Function : deleteData
	//
	// Description : Cancels an MGData
	//
	// Parameters:
	//
	// index - the index to cancel
	//
	// Return value:
	//
	// None
	//
	public final void deleteData(int index) throws Exception {
		// Unlike getData(), a bad index here is an error rather than null.
		if ((index < 0) || (index >= count()))
			throw new Exception("in deleteMGData() illegal index: " + index);

		// Replace the data in the index by null
		MGData dataToDelete = getData(index);
		if (dataToDelete != null) {
			// If it's not the first data (main program) and it has a parent
			if ((index > 0) && (dataToDelete.getParent() != null)) {
				dataList.set(index, null);
				ClientContext.getInstance().removeData(index);
			}

			// If the data has children we should delete those children as well
			for (int i = 0; i < count(); i++) {
				MGData currData = getData(i);
				if ((currData != null) && (currData.getParent() == dataToDelete)) // If
																					// the
																					// current
																					// data
																					// is
																					// a
																					// child
					deleteData(i);
			}
		}
	} // deleteData

	// Function : getCurrentData
	//
	// Description : Returns the current MGData
	//
	// Parameters
	//
	// None
	//
	// Return value
	//
	public final MGData getCurrentData() {
		return getData(getCurrentIndex());
	}

	// --------------------------------------------------------------------------------------------------------------------------
	private MGDataManager() {
		dataList = new ArrayList<MGData>();
	}

	// Function : findTaskInfoById
	//
	// Description : returns a task at a certain MGData.task
	//
	// Parameters
	//
	// guid - not used
	// mgDataIndex - the index passed to each MGData when looking for the task
	//
	// Return value
	//
	// A task object or null if not found.
	//
	@Override
	public final TaskInfo findTaskInfoById(long guid, int mgDataIndex) {
		Task currTask = null;

		// Going over all of the saved MGData (up the MGData)
		for (int i = 0; i < count() && currTask == null; i++) {

			MGData currData = getData(i);

			if (currData != null) {
				currTask = currData.getTaskById(mgDataIndex);
			}

		}
		return currTask;

	}

	public final Task findTask(int mgDataIndex) {
		return (Task) findTaskInfoById(-1, mgDataIndex);
	}

	// Function : resetIterator
	//
	// Description : reset the iterator
	//
	// Parameters
	//
	// None
	//
	// Return value
	//
	// None
	//
	public final void resetIterator() {
		iterDataIndex = 0;
		iterItemIndex = 0;
	}

	// Function : nextTask
	//
	// Description : return the next item from the MGData manager
	//
	// Parameters
	//
	// None
	//
	// Return value
	//
	// The next task or null if not found
	//
	public final Task nextTask() {
		Task currTask;

		// Past the last index getData() returns null, which ends the iteration.
		MGData currData = getData(iterDataIndex);

		if (currData == null)
			return null;
		else {
			currTask = currData.getTaskAt(iterItemIndex);

			if (currTask == null) // task doesn't exist in that index, go to
									// next one
			{

				// search the next non-null MGData
				do {
					// Skips null slots; iterDataIndex may stop at count(), which makes the
					// recursive call return null.
					iterDataIndex += 1;

				} while (iterDataIndex < count() && getData(iterDataIndex) == null);

				iterItemIndex = 0;

				// Recursion depth is bounded by the number of MGData entries.
				return nextTask(); // do recursive action in order to skip null
									// MGDatas
			} else
				iterItemIndex += 1;

		}

		return currTask;

	}

	/**
	 * Appends all MGData that are not closed, followed by the flow monitor data.
	 * 
	 * @param xml
	 *            - the xml to populate
	 * @param closed
	 *            - state of the task - closed/not-closed
	 */
	public final void appendAll(StringBuilder xml, boolean closed) {
		for (int i = 0; i < count(); i++) {
			MGData currData = getData(i);

			// Closed data is left out of the XML; the flow monitor data is always appended last.
			if (currData != null && !currData.isClosed())
				currData.appendTo(xml, closed);
		}

		// focus information
		FlowMonitorQueue.getInstance().appendXml(xml);

	}

	/**
	 * Releases flush data for the entire native parts of the program
	 */
	public void flushAll() {

		for (int i = 0; i < count(); i++) {
			MGData currData = getData(i);

			if (currData != null) {
				currData.getCurrentTask().isRunning();
			}
		}

	}

	/**
	 * Returns the number of items that the data manager contains
	 * 
	 * @return int - number of items
	 */
	public final int count() {
		return (dataList.size());
	}

	/**
	 * rolls back the data view of every task
	 */
	public final void refreshAll() {
		for (int i = 0; i < count(); i++) {
			MGData currData = getData(i);

			if (currData != null) {
				for (int j = 0; j < currData.getTaskCount(); j++) {
					Task currTask = (currData.getTaskAt(j));
					
					if (currTask != null)
						((DataView) currTask.getDataView()).rollbackTrans();
				}
			}
		}
	}

	/**
	 * return all tasks whose name equals the task id of the given task
	 * 
	 * @param task
	 *            - the task whose task id is looked for
	 * @return the matching tasks
	 */
	public final ArrayList<Task> findSameNamed(Task task) {
		ArrayList<Task> currTask = new ArrayList<Task>();
		String taskId = task.getTaskId();
		// Uses the shared iterator, so a nested nextTask() call inside this loop would disturb it.
		resetIterator();

		for (Task item = nextTask(); item != null; item = nextTask()) {
			// Compares the given task's id with each task's name, not with its id.
			if (taskId.equals(item.getName())) {
				currTask.add(item);
			}
		}
		return currTask;
	}

	/**
	 * returns all tasks which pass the provided {@link Filter} conditions.
	 * 
	 * @param filter
	 *            - All the conditions implemented in this object, must be true for a task to pass the filter.
	 * @return the filtered tasks
	 */
	public List<Task> filter(Filter<Task> filter) {
		List<Task> tasks = new ArrayList<Task>();

		// Closed MGData is skipped, unlike refreshAll() and forEachTask().
		for (MGData currData : dataList) {
			if (currData != null && !currData.isClosed()) {

				for (int j = 0; j < currData.getTaskCount(); j++) {
					Task currTask = (currData.getTaskAt(j));

					if (currTask != null) {
						if (filter.accept(currTask)) {
							tasks.add(currTask);
						}
					}
				}
			}
		}

		return tasks;

	}
	
	/**
	 * returns the task id of the task found by the given name, or the name itself if none is found.
	 */
	public final String resolveName(String name){
		TaskInfo task = findTaskInfo(name);
		if (task != null)
			return task.getTaskId();
		
		return name;
	}

	public boolean hasAny() {
		boolean anyActive = false;
		// Stops at the first MGData with an active task; an empty list gives false.
		for (MGData currData : dataList) {
			anyActive = (currData != null && currData.hasActiveTask());
			if (anyActive)
				break;
		}
		return anyActive;
	}

	public MGData getMainProgram() {
		GeneralUtils.assertTrue("The main program must be processed before invoking this method.",
				dataList.size() > 0);
		// Looks up the task with index 0 across all MGData.
		Task mainTask = findTask(0);
		GeneralUtils.assertTrue("The main program must be processed before invoking this method.", mainTask != null);
		GeneralUtils.assertTrue("Main program is expected to be on MGData 0. Is this an error?",
				mainTask.getDataIndex() == 0);
		
		//if the task at index 0 is not a main program, index 0 is our program.
		if (!mainTask.isMainProgram())
			return dataList.get(0);

		//otherwise use the MGData at index 1, creating it if missing.
		if (dataList.size() >= 2) 
			return dataList.get(1);
		else {
			// Slot 1 is created and made active; the size is 1 here, so insertData appends it.
			MGData program = new MGData(1, null, false);
			insertData(program, 1, true);
			return program;
		}
		
	}

	public void finalizeAll() { 
		for (int i = 0; i < dataList.size(); i++){
			MGData data = dataList.get(i);
			if (data != null && !data.isClosed()){
				final Task root = data.getMainTask();
				// Only roots that are neither the main program nor detached are finished.
				if (!root.isMainFlag() && !root.isDetached()) {
					finishTask(data.getMainTask()); 
				}				
			}
		}
	}

	private boolean finishTask(Task task) {
		
		boolean skip = false;
		// Depth-first: the subtask loop stops at the first subtree that reports it was finished.
		if (task.hasSubtasks()) {
			for (int i = 0; i < task.getSubtasks().getTaskCount(); i++){
				final boolean subFinished = finishTask(task.getSubtasks().getTask(i));
				if (!subFinished)
					continue;
				else 
					break;
			}
		}
		
		// An inactive task gets a command for its own id and a null argument on its MGData run
		// state, and reports true so that siblings are skipped.
		if (!task.isActive()) {
			//edge node.
			MGData program = task.getMGData();
			com.torrazo.richclient.commands.Command command = CommandFactory.createCommand(task.getTaskId());
			program.getRunState().setCommand(command);
			program.getRunState().setArgument((ArgumentValue)null);			
			skip = true; //don't process siblings.
		}
		return skip;
	}

	public void forEachTask(TaskCallback callback, Object extra) {
		// Tasks are gathered first so the callback can change the lists without affecting this
		// walk.
		List<Task> tasks = new ArrayList<Task>();
		for (MGData data: dataList) {
			if (data != null) {
				for (int i = 0; i < data.getTaskCount(); i++) {
					tasks.add(data.getTaskAt(i));
				}
			}
		}
		
		for (Task task :tasks) {
			callback.apply(task, extra);
		}
	}

	public final int getPrevIndex() {
		return prevIndex;
	}

	public final int getSize() {
		return count();
	}

	public final MGData getMGData(int index) {
		return getData(index);
	}

	public final MGData getCurrentMGData() {
		return getCurrentData();
	}

	public final MGData getCurrentMgData() {
		return getCurrentData();
	}

	public final void setCurrentMgData(MGData data) {
		int index = indexOfData(data);
		if (index >= 0)
			setCurrentIndex(index);
	}

	public final int indexOf(MGData data) {
		return indexOfData(data);
	}

	/** the main task of the MGData at the given index, or null */
	public final Task getMainProg(int index) {
		MGData data = getData(index);
		return data != null ? data.getMainTask() : null;
	}

	public final Task getMainProgram(int index) {
		return getMainProg(index);
	}

	/** the task with the given task id in any MGData, or null */
	public final Task getTaskById(String taskId) {
		if (taskId == null)
			return null;
		for (int i = 0; i < count(); i++) {
			MGData data = getData(i);
			if (data != null) {
				Task task = data.getTaskById(taskId);
				if (task != null)
					return task;
			}
		}
		return null;
	}

	public final Task getTask(String taskId) {
		return getTaskById(taskId);
	}

	/** the task with the given handle and component index in any MGData, or null */
	public final Task getTask(long taskHandle, int ctlIdx) {
		for (int i = 0; i < count(); i++) {
			MGData data = getData(i);
			for (int j = 0; data != null && j < data.getTaskCount(); j++) {
				Task task = data.getTask(j);
				if (task != null && task.getTaskHandle() == taskHandle && task.getCtlIdx() == ctlIdx)
					return task;
			}
		}
		return null;
	}

	public final TaskInfo findTask(String taskName) {
		return findTaskInfo(taskName);
	}

	/** the index of the MGData that holds a task of the given component; the current index when none does */
	public final int getComponentIndex(int componentIdx) {
		for (int i = 0; i < count(); i++) {
			MGData data = getData(i);
			if (data != null && data.findTaskByIndex(componentIdx) != null)
				return i;
		}
		return getCurrentIndex();
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	public interface TaskCallback {
		void apply(Task task, Object extra);
	}

	
}
