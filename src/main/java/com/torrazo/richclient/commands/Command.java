package com.torrazo.richclient.commands;

/**
 * Common type of every command the client handles: the commands it sends to the server
 * (com.torrazo.richclient.command.Command) and the commands the server sends to the client
 * (ClientTargetedCommand).
 */
public interface Command {

  /**
   * @return the id or tag of the task the command is addressed to, or null for a command that is
   *         not bound to a task
   */
  String getTaskTag();
}
