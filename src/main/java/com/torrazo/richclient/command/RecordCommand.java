/*
 * A "record" command: the task id, the ClassIntKey written through its toString as valuesKey, and
 * the error code as errorCode. Both of the last two are optional: a null key or an error code of 0
 * leaves its attribute out.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.monitor.ClassIntKey;

/**
 * Asks the server for the values of the object with the given key of a task, and tells it which
 * error to raise when the values can't be had.
 */
public class RecordCommand extends Command implements TaskCommand {

  private String      taskId;
  private ClassIntKey onValues;
  private int         onValuesException;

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

  public ClassIntKey getOnValues() {
    return onValues;
  }

  public void setOnValues(ClassIntKey onValues) {
    this.onValues = onValues;
  }

  public int getOnValuesException() {
    return onValuesException;
  }

  public void setOnValuesException(int onValuesException) {
    this.onValuesException = onValuesException;
  }

  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    final CommandBuilder cmdBuilder = new CommandBuilder();
    cmdBuilder.addTaskId(getTaskId());
    if (getOnValues() != null)
      cmdBuilder.addAttribute("valuesKey", getOnValues().toString());
    // 0 is treated as unset and left out; a code of 42 gives errorCode="42".
    if (getOnValuesException() != 0)
      cmdBuilder.addIntAttribute("errorCode", getOnValuesException());
    return cmdBuilder.build();
  }

  @Override
  protected String getType() {
    return "record";
  }
}
