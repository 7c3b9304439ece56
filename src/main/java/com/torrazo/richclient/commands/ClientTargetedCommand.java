/*
 * Adds a server command's own state to the shared Command type: its position in the list it
 * arrived in, the oldid flag, a task id, and the transient and blocking flags. Every such command
 * answers both getTaskTag from Command and its own getTaskId; these are separate methods, and the
 * interface does not require them to agree.
 */
package com.torrazo.richclient.commands;

import com.torrazo.richclient.argument.ExecutionArgs;

/**
 * A command sent by the server to the client. The parser creates it from the type attribute of a
 * command element, passes every other attribute to setAttribute, and the client then carries it
 * out through execute.
 */
public interface ClientTargetedCommand extends Command {

  /**
   * Carries out the command.
   *
   * @param args - the execution arguments; commands that return a value store it there
   */
  void execute(ExecutionArgs args);

  /**
   * Takes one attribute of the command element.
   *
   * @param attrName - the attribute name
   * @param attrVal - the attribute value, as read
   */
  void setAttribute(String attrName, String attrVal);

  /**
   * @return the index of the command in the list it arrived in
   */
  int getIndex();

  /**
   * Stores the command's position in its list; getIndex returns it.
   */
  void setIndex(int i);

  /**
   * @return true once an oldid attribute was read
   */
  boolean hasOldId();

  /**
   * @return the id of the task the command belongs to
   */
  String getTaskId();

  /**
   * @return true for a command that is dropped once it was carried out, and not kept for a replay
   */
  boolean isTransient();

  /**
   * @return true when the client must carry out the command before going on with the response
   */
  boolean isBlocking();
}
