/*
 * A "move" command: the task id and the direction, with the direction written as an int attribute
 * every time.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;

/**
 * Moves the current record of a task's view in the given direction.
 */
public class MoveCommand extends Command implements TaskCommand {

  private String taskName;
  /**
   * No range check is made; the value is sent as given, and as 0 when it was never set.
   */
  private int    direction;

  @Override
  public String getTaskName() {
    return taskName;
  }

  public void setTaskName(String taskName) {
    this.taskName = taskName;
  }

  public int getDirection() {
    return direction;
  }

  public void setDirection(int direction) {
    this.direction = direction;
  }

  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    final CommandBuilder cmdBuilder = new CommandBuilder();
    cmdBuilder.addTaskId(getTaskName());
    cmdBuilder.addIntAttribute("direction", getDirection());
    return cmdBuilder.build();
  }

  @Override
  protected String getType() {
    return "move";
  }
}
