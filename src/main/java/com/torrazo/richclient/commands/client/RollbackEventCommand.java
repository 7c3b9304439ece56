/*
 * Builds the select command that ends a task's transaction. It keeps the chosen RollbackType and
 * sets that type's Option on the command, so ROLLBACK and CANCEL differ only in the option sent.
 */
package com.torrazo.richclient.commands.client;

import com.torrazo.richclient.command.SelectCommand;

/**
 * Ends a task's transaction: rolls it back, or only cancels the current record's edit.
 */
public class RollbackEventCommand extends SelectCommand {

  public enum RollbackType {
    ROLLBACK(Option.ROLLBACK), CANCEL(Option.CANCEL);

    private final Option option;

    RollbackType(Option option) {
      this.option = option;
    }

    public Option toOption() {
      return option;
    }
  }

  private final RollbackType rollbackType;

  /**
   * The task id is stored as the task name. rollbackType must not be null, because its option is
   * read here.
   */
  public RollbackEventCommand(String taskId, RollbackType rollbackType) {
    this.rollbackType = rollbackType;
    setTaskName(taskId);
    setOption(rollbackType.toOption());
  }

  public RollbackType getRollbackType() {
    return rollbackType;
  }
}
