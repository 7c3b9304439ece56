/*
 * A "mark" command: the task id, plus toggle="1" only when onToggle is true. Without it the
 * command carries just the task id.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;

/**
 * Marks the current record of a task's view, or toggles its mark.
 */
public class MarkCommand extends Command implements TaskCommand {

  private String  taskName;
  private boolean onToggle;

  @Override
  public String getTaskName() {
    return taskName;
  }

  public void setTaskName(String taskName) {
    this.taskName = taskName;
  }

  public boolean isOnToggle() {
    return onToggle;
  }

  public void setOnToggle(boolean onToggle) {
    this.onToggle = onToggle;
  }

  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    final CommandBuilder cmdBuilder = new CommandBuilder();
    cmdBuilder.addTaskId(getTaskName());
    // False is expressed by leaving the attribute out, not by sending toggle="0".
    if (isOnToggle())
      cmdBuilder.addAttribute("toggle", "1");
    return cmdBuilder.build();
  }

  @Override
  protected String getType() {
    return "mark";
  }
}
