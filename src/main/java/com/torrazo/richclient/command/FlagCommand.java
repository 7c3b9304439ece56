/*
 * A "flag" command with the task id and two optional flags, eof and bof. Each is written as "1"
 * only when true; a false flag is left out rather than sent as 0.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;

/**
 * Asks the server whether a task's view is at its end or its beginning.
 */
public class FlagCommand extends Command implements TaskCommand {

  private String  taskName;
  private boolean onEof;
  private boolean onBof;

  @Override
  public String getTaskName() {
    return taskName;
  }

  public void setTaskName(String taskName) {
    this.taskName = taskName;
  }

  public boolean isOnEof() {
    return onEof;
  }

  public void setOnEof(boolean onEof) {
    this.onEof = onEof;
  }

  public boolean isOnBof() {
    return onBof;
  }

  public void setOnBof(boolean onBof) {
    this.onBof = onBof;
  }

  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    final CommandBuilder cmdBuilder = new CommandBuilder();
    cmdBuilder.addTaskId(getTaskName());
    // Both flags may be set together, which sends eof and then bof.
    if (isOnEof())
      cmdBuilder.addAttribute("eof", "1");
    if (isOnBof())
      cmdBuilder.addAttribute("bof", "1");
    return cmdBuilder.build();
  }

  @Override
  protected String getType() {
    return "flag";
  }
}
