package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;

/**
 * This command executes a menu option
 */
public class ExecMenuCommand extends Command implements TaskCommand {

  private String           taskName;
  private int              menuUuid;

  private int              menuComp;

  @Override
  public String getTaskName() {
    return taskName;
  }

  public void setTaskName(String taskName) {
    this.taskName = taskName;
  }

  public int getMenuUuid() {
    return menuUuid;
  }

  public void setMenuUuid(int menuUuid) {
    this.menuUuid = menuUuid;
  }

  /**
   * The menu entry the command selects, by which a local task looks the entry up in the menu: its
   * uuid, as getMenuUuid gives it.
   */
  public int buildFocusAttributes() {
    return getMenuUuid();
  }

  public int getMenuComp() {
    return menuComp;
  }

  public void setMenuComp(int menuComp) {
    this.menuComp = menuComp;
  }

  /**
   * Resolves the task name to its id and sends the menu uuid and component as integers; zero is
   * sent when a setter was never called.
   */
  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    final CommandBuilder cmdBuilder = new CommandBuilder();
    cmdBuilder.addTaskId(getTaskName());
    cmdBuilder.addIntAttribute("mnuuid", getMenuUuid());
    cmdBuilder.addIntAttribute("mnucomp", getMenuComp());
    return cmdBuilder.build();
  }

  @Override
  protected String getType() {
    return "execmenu";
  }
}
