/*
 * Deactivates each task of the first MGData in turn, starting at task 0 and following getNextTask
 * until it returns null. Any exception is printed and stops the walk.
 */
package com.torrazo.richclient.task;

import com.torrazo.richclient.runtime.MGData;
import com.torrazo.richclient.runtime.MGDataManager;

public class CloseAllTask extends Task {

	@Override
	public void execute() {
		MGData data = MGDataManager.getInstance().getData(0);
		com.torrazo.richclient.runtime.Task task = data.getTaskAt(0);
		while (task != null)
		{
			try {
				task.setActive(false);
				task = data.getNextTask(task.getCtlIndex());
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
	}
	
}
