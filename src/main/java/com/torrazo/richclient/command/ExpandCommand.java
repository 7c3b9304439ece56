/*
 * Carries a tree expand request for a task. The factory fills the task name and three tree
 * strings, and buildParams writes them as the taskid, treePath, treeValues and treeIsNulls
 * attributes.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;

/**
 * This command expands a tree node of a task.
 */
public class ExpandCommand extends Command implements TaskCommand {
  private String taskName;
  private String treeIsNulls;
  private String treePath;
  private String treeValues;


  /**
   * Package-private, so code outside this package gets the command through
   * CommandFactory.createExpandCommand.
   */
  ExpandCommand() {
  }

  @Override
  public String getTaskName() {
    return taskName;
  }

  public void setTaskName(String taskName) {
    this.taskName = taskName;
  }

  public String getTreeIsNulls() {
    return treeIsNulls;
  }

  public void setTreeIsNulls(String treeIsNulls) {
    this.treeIsNulls = treeIsNulls;
  }

  public String getTreePath() {
    return treePath;
  }

  public void setTreePath(String treePath) {
    this.treePath = treePath;
  }

  public String getTreeValues() {
    return treeValues;
  }

  public void setTreeValues(String treeValues) {
    this.treeValues = treeValues;
  }

  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    final CommandBuilder cmdBuilder = new CommandBuilder();
    cmdBuilder.addTaskId(getTaskName());
    // All three tree attributes are written every time; a null string appears as the text null,
    // because it is joined by string concatenation.
    cmdBuilder.addAttribute("treePath", getTreePath());
    cmdBuilder.addAttribute("treeValues", getTreeValues());
    cmdBuilder.addAttribute("treeIsNulls", getTreeIsNulls());
    return cmdBuilder.build();
  }

  @Override
  protected String getType() {
    return "expand";
  }
}
