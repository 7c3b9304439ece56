/*
 * Base of the data view commands: a task id plus a DataViewCommandType, sent as a "dataview"
 * command whose dvcommand attribute is the type's name in lower case. Commands with a fixed type
 * pass it to the constructor. The no-argument constructor leaves the type null until
 * setCommandType is called.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.data.dataview.DataViewCommandType;

/**
 * A data view control command of a task: init, clear, prepare, transactions, user ranges,
 * locates and sorts, and the like. The local data view carries it out through
 * DataViewCommandFactory by its command type; sent to the server it is a "dataview" command.
 */
public class ControlCommand extends Command implements TaskCommand {

  private String              taskId;
  private DataViewCommandType commandType;

  /**
   * Leaves the type null, so isValid fails until setCommandType is called.
   */
  public ControlCommand() {
  }

  public ControlCommand(DataViewCommandType commandType) {
    this.commandType = commandType;
  }

  public DataViewCommandType getCommandType() {
    return commandType;
  }

  public void setCommandType(DataViewCommandType commandType) {
    this.commandType = commandType;
  }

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
   * A control command without a type has nothing to ask for.
   */
  @Override
  protected boolean isValid() {
    return getCommandType() != null;
  }

  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    final CommandBuilder cmdBuilder = new CommandBuilder();
    // The task id is optional here: when it is null, only dvcommand is written.
    if (getTaskId() != null)
      cmdBuilder.addTaskId(getTaskId());
    // The type's name is lower-cased, so FETCH_ALL becomes "fetch_all". This line requires a
    // non-null type, which is exactly what isValid checks.
    cmdBuilder.addAttribute("dvcommand", getCommandType().name().toLowerCase());
    return cmdBuilder.build();
  }

  @Override
  protected String getType() {
    return "dataview";
  }

  /**
   * Control commands are carried out for their own task and need no focus list.
   */
  @Override
  protected boolean wantsFocus() {
    return false;
  }
}
