/*
 * A "count" command: the task id, the includeCurrent value as incCurrent every time, and count
 * only when it is nonzero.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;

/**
 * Asks the server for the number of records of a task's view, counting from the current record
 * or after it, up to the given count (0 for all).
 */
public class CountCommand extends Command implements TaskCommand {

  private String taskName;
  /**
   * An int sent as given in incCurrent; it is 0 unless set.
   */
  private int    includeCurrent;
  private int    count;

  @Override
  public String getTaskName() {
    return taskName;
  }

  public void setTaskName(String taskName) {
    this.taskName = taskName;
  }

  public int getIncludeCurrent() {
    return includeCurrent;
  }

  public void setIncludeCurrent(int includeCurrent) {
    this.includeCurrent = includeCurrent;
  }

  public int getCount() {
    return count;
  }

  public void setCount(int count) {
    this.count = count;
  }

  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    final CommandBuilder cmdBuilder = new CommandBuilder();
    cmdBuilder.addTaskId(getTaskName());
    cmdBuilder.addIntAttribute("incCurrent", getIncludeCurrent());
    // A count of 0 is left out, so the server sees no count attribute; a count of 50 sends
    // count="50".
    if (getCount() != 0)
      cmdBuilder.addIntAttribute("count", getCount());
    return cmdBuilder.build();
  }

  @Override
  protected String getType() {
    return "count";
  }
}
