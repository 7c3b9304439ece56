/*
 * Describes a transaction operation on a task and writes it as a trans command. Its attributes
 * carry the resolved task id, the operation character and, only when they differ from their
 * defaults, reversibility and level.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;

/**
 * This command sends a transaction operation of a task.
 */
public class TransCommand extends Command implements TaskCommand {

  private String           taskName;
  private char             oper;
  private boolean          reversible;
  private char             level;

  @Override
  public String getTaskName() {
    return taskName;
  }

  public void setTaskName(String taskName) {
    this.taskName = taskName;
  }

  public char getOper() {
    return oper;
  }

  public void setOper(char oper) {
    this.oper = oper;
  }

  public boolean getReversible() {
    return reversible;
  }

  public void setReversible(boolean reversible) {
    this.reversible = reversible;
  }

  public char getLevel() {
    return level;
  }

  public void setLevel(char level) {
    this.level = level;
  }

  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    final CommandBuilder cmdBuilder = new CommandBuilder();
    cmdBuilder.addTaskId(getTaskName());
    cmdBuilder.addCharAttribute("oper", getOper());
    // Only a non-reversible transaction writes reversible="0". For example, oper 'B' with
    // reversible true and level 0 gives just taskid and oper="B".
    if (!getReversible())
      cmdBuilder.addAttribute("reversible", "0");
    // A level of char 0 counts as unset and is not written.
    if (getLevel() != 0)
      cmdBuilder.addCharAttribute("level", getLevel());
    return cmdBuilder.build();
  }

  @Override
  protected String getType() {
    return "trans";
  }
}
