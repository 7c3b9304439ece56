package com.torrazo.richclient.command;

/**
 * A command addressed to one task. The task is given by its name or id, which CommandBuilder
 * resolves to the id the server knows.
 */
public interface TaskCommand {

  /**
   * @return the name or id of the task the command is addressed to
   */
  String getTaskName();
}
