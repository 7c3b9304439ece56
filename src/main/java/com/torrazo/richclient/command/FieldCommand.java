/*
 * A "fetch" command built from a task id and a Task.LocateRange. isValid demands a range, and
 * buildParams reads recidx from the range's index and fieldindex from its field.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.runtime.Task;

/**
 * Fetches the records of one range of a task's view: the fetch range gives the position of the
 * first record and the number of records to fetch.
 */
public class FieldCommand extends Command implements TaskCommand {

  private String           taskId;
  private Task.LocateRange fetchRange;

  public String getTaskId() {
    return taskId;
  }

  public void setTaskId(String taskId) {
    this.taskId = taskId;
  }

  @Override
  public String getTaskName() {
    return taskId;
  }

  /**
   * This field is the same one that getRecordPosition returns.
   */
  public void setFetchRange(Task.LocateRange fetchRange) {
    this.fetchRange = fetchRange;
  }

  /**
   * @return the range of the records to fetch, which holds the position of the first one
   */
  public Task.LocateRange getRecordPosition() {
    return fetchRange;
  }

  @Override
  protected boolean isValid() {
    return fetchRange != null;
  }

  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    final CommandBuilder cmdBuilder = new CommandBuilder();
    cmdBuilder.addTaskId(getTaskId());
    // The range is dereferenced here, so buildParams relies on isValid having passed. The index is
    // cast to int before it is sent.
    cmdBuilder.addIntAttribute("recidx", (int) fetchRange.getIndex());
    cmdBuilder.addIntAttribute("fieldindex", fetchRange.getFld());
    return cmdBuilder.build();
  }

  @Override
  protected String getType() {
    return "fetch";
  }
}
