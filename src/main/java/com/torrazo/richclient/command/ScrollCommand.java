/*
 * Writes a "scroll" command for the named task. The task id, the direction and the refresh mode
 * always go through CommandBuilder, while savePosition is added only when it is nonzero, so 0
 * means the position is not kept. refreshMode starts as RefreshMode.NONE, so a command whose mode
 * was never set still hands the builder a value.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;
import com.torrazo.util.enums.RefreshMode;

/**
 * Scrolls a task's view in the given direction, keeping the position when savePosition is set,
 * and refreshes it by the refresh mode.
 */
public class ScrollCommand extends Command implements TaskCommand {

  private String      taskName;
  private int         direction;
  private RefreshMode refreshMode = RefreshMode.NONE;
  private int         savePosition;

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

  public RefreshMode getRefreshMode() {
    return refreshMode;
  }

  public void setRefreshMode(RefreshMode refreshMode) {
    this.refreshMode = refreshMode;
  }

  public int getSavePosition() {
    return savePosition;
  }

  public void setSavePosition(int savePosition) {
    this.savePosition = savePosition;
  }

  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    final CommandBuilder cmdBuilder = new CommandBuilder();
    cmdBuilder.addTaskId(getTaskName());
    cmdBuilder.addIntAttribute("direction", getDirection());
    cmdBuilder.addRealRefresh(getRefreshMode());
    // For savePosition 0 no attribute is written; any other value, including a negative one, is
    // sent as given.
    if (getSavePosition() != 0)
      cmdBuilder.addIntAttribute("savePosition", getSavePosition());
    return cmdBuilder.build();
  }

  @Override
  protected String getType() {
    return "scroll";
  }
}
