package com.torrazo.richclient.runtime;

import com.torrazo.ObjectStack;
import com.torrazo.richclient.ClientBase;
import com.torrazo.richclient.ClientContext;

import java.util.ArrayList;

//////////////////////////////////////////////////////////////////////////
//Implement an  list of task in the system
//////////////////////////////////////////////////////////////////////////
public class TaskList {



	 //local vars        
	 private ObjectStack taskList;



	 public TaskList()
	 {			
		 taskList = new ObjectStack();
	 }

	 // Function : loadTasks
	 //
	 // Description : create and load tasks as long as the start task name
	 //               of the client context is "task".
	 //
	 // Parameters
	 //
	 // data      - the MGData that the tasks are related to
	 // launchArgs - parsed launch arguments passed to each loaded task
	 //
	 // Return value
	 //
	 // None
	 //
	 public final void loadTasks(MGData data, LaunchArgs launchArgs)
	 {
		 while(tryCreateTask(ClientContext.getInstance().getLaunchArgs().getStartTaskName(),  data, launchArgs));
	 }

	 // Function : tryCreateTask
	 //
	 // Description : Create a task if the given name is "task"
	 //
	 // Parameters
	 //
	 // data      - the MGData that the tasks are related to
	 // launchArgs - parsed launch arguments passed to the loaded task
	 //
	 // Return value
	 //
	 // true if a task was created, false otherwise
	 //
	 private boolean tryCreateTask(String lineElements, MGData data,  LaunchArgs launchArgs)
	 {
		 Task currTask;
		 boolean taskCreated = false;	

		 // A null name creates nothing, which ends the loop in loadTasks.
		 if (lineElements == null)
			 return false;
		 

		 if ((lineElements).equals("task"))
		 {
			 ClientContext.getInstance();
			 //create a new task 			
			 currTask = new Task();
			 currTask.setTaskDefinitionId(ClientBase.getChannel());
			 // The task is listed before it loads, so it can already be found by name while
			 // loading.
			 taskList.add(currTask);
			 currTask.load(data, launchArgs);
			 taskCreated = true;
		 }

		 return taskCreated;
	 }

	 // Function : addTask
	 //
	 // Description : add a task to the task list
	 //              
	 //
	 // Parameters
	 //
	 // task - the task to add
	 //
	 // Return value
	 //
	 // None
	 //
	 public final void addTask(Task task)
	 {
		 taskList.add(task);  
	 }

	 // Function : removeTask
	 //
	 // Description : remove a task from the list
	 //              
	 //
	 // Parameters
	 //
	 // task - the task to remove
	 //
	 // Return value
	 //
	 // None
	 //
	 public final void removeTask(Task task)
	 {
		 taskList.remove(task);
					
	 }
	 
 
	 // Function : findTaskByName 
	 //
	 // Description : return a task object according to the comp name sent
	 //
	 // Parameters
	 //
	 // compName - the name of the component that the task is related to
	 //
	 // Return value
	 //
	 // the matching Task of null if not found
	 //
	 public final Task findTaskByName(String compName)
	 {
		 Task currTask = null;

		 for (int i=0; i<taskList.size(); i++)
		 {
			 currTask = (Task) taskList.get(i);
			 
			 // A null name never matches, so the result is null.
			 if (compName != null) {
				 if (compName.equals(currTask.getTaskId())) {
					 return currTask;
				 }
			 }
		 }

		 return null;
	 }

	 // Function : getTask
	 //
	 // Description : get a task from the tasks stack
	 //              
	 //
	 // Parameters
	 //
	 // stackIndex - the zero based index in the task stack
	 //
	 // Return value
	 //
	 // the task in that location on the stack OR null if the index is out of range
	 //
	 public final Task getTask(int stackIndex)
	 {
		 if (stackIndex >= 0 && stackIndex < taskList.size())
		 {
			 return (Task)taskList.get(stackIndex);
		 }

		 return null;
	 }

	 // Function : getTaskCount 
	 //
	 // Description : get amount of task in the task stack
	 //              
	 //
	 // Parameters
	 //
	 // None
	 //
	 // Return value
	 //
	 // amount of tasks in the stack
	 //
	 public final int getTaskCount()
	 {
		 return (taskList.size());
	 }


	 /**
	  * append all tasks to the XML
	  * 
	  * @param xml - the task related DB XML
	  */
	 public final void appendTasks(StringBuilder xml)
	 {
		 for (int i=0; i<getTaskCount(); i++)
			 getTask(i).appendXml(xml);
	 }


	 /**
	  * Puts the task at a certain location in the stack.
	  * 
	  * @param task - the task to add to the stack
	  * @param index - the index where the task should be added
	  */
	 public final void setTask(Task task, int index)
	 {
		 // Capacity is grown when the index lies beyond the current size before the slot is set.
		 if (this.taskList.size() <= index)
			 this.taskList.ensureCapacity(index + 1);

		 this.taskList.set(index, task);
	 }

	 public final ArrayList getTaskNames() {
		final ArrayList results = new ArrayList();
		// The stack is assumed to hold only Task objects; the names are returned in stack order.
		for (Object item : taskList) {
			Task currTask = (Task) item;
			results.add(currTask.getTaskId());
		}
		return results;
	}


	 public final Task get(int index) {
		 return getTask(index);
	 }

	 public final int size() {
		 return getTaskCount();
	 }
}
