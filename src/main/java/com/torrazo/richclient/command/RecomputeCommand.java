package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;

/**
 * This command requests a recompute of the given field of the given task.
 */
public class RecomputeCommand extends Command implements TaskCommand {

  private String           taskName;
  private int              fieldId;
  private boolean          ignoreSubformRecompute;

  /**
   * Package-private so that instances are made through CommandFactory.
   */
  RecomputeCommand()
  {
  }

  /**
   * @return the taskName
   */
  @Override
  public String getTaskName() {
    return taskName;
  }

  /**
   * @param taskName - the taskName to set
   */
  public void setTaskName(String taskName) {
    this.taskName = taskName;
  }

  /**
   * @return the fieldId
   */
  public int getFieldId() {
    return fieldId;
  }

  /**
   * @param fieldId - the fieldId to set
   */
  public void setFieldId(int fieldId) {
    this.fieldId = fieldId;
  }

  /**
   * @return the ignoreSubformRecompute flag
   */
  public boolean getIgnoreSubformRecompute() {
    return ignoreSubformRecompute;
  }

  /**
   * @param ignoreSubformRecompute - the ignoreSubformRecompute flag to set
   */
  public void setIgnoreSubformRecompute(boolean ignoreSubformRecompute) {
    this.ignoreSubformRecompute = ignoreSubformRecompute;
  }

  /**
   * The ignoreSubformRecompute attribute is written only when the flag is true, so the default of
   * false adds nothing.
   */
  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    final CommandBuilder cmdBuilder = new CommandBuilder();
    cmdBuilder.addTaskId(getTaskName());
    cmdBuilder.addFieldId(getFieldId());
    if (getIgnoreSubformRecompute())
      cmdBuilder.addAttribute("ignoreSubformRecompute", "1");
    return cmdBuilder.build();
  }

  @Override
  protected String getType() {
    return "recompute";
  }
}
