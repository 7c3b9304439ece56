/*
 * A "refresh" command carrying only the task id. The name is final and set in the constructor, so
 * each task to refresh needs its own instance.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;

/**
 * Asks the server to send a task's view again.
 */
public class RefreshCommand extends Command implements TaskCommand {

  private final String taskName;

  public RefreshCommand(String taskName) {
    this.taskName = taskName;
  }

  @Override
  public String getTaskName() {
    return taskName;
  }

  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    final CommandBuilder cmdBuilder = new CommandBuilder();
    cmdBuilder.addTaskId(getTaskName());
    return cmdBuilder.build();
  }

  @Override
  protected String getType() {
    return "refresh";
  }
}
