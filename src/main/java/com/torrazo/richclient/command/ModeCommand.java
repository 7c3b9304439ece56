/*
 * An EventCommand for event 1020 that writes its key and, when registerForFlush is true,
 * flush="1". setOnRowId sets the task name and setOnModifyScope sets the key, both through the
 * EventCommand setters. isOnDisplay and setOnDisplay read and write registerForFlush.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;

/**
 * The compute-on-server event (1020) of a task: it asks the server to compute the record with
 * the given key, and optionally to register the record for the next flush.
 */
public class ModeCommand extends EventCommand {

  public static final int MODE_EVENT = 1020;

  private boolean registerForFlush;

  public ModeCommand() {
    super(MODE_EVENT);
  }

  /**
   * The row id the factory passes is the task the command is addressed to.
   */
  public void setOnRowId(String onRowId) {
    setTaskName(onRowId);
  }

  public boolean isOnDisplay() {
    return registerForFlush;
  }

  public void setOnDisplay(boolean onDisplay) {
    this.registerForFlush = onDisplay;
  }

  /**
   * The modify scope is the id of the record to compute, the key of the command.
   */
  public void setOnModifyScope(int onModifyScope) {
    setKey(onModifyScope);
  }

  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    final CommandBuilder cmdBuilder = new CommandBuilder();
    cmdBuilder.addKey(getKey());
    if (isOnDisplay())
      cmdBuilder.addAttribute("flush", "1");
    // The EventCommand parameters come first, then the key and the optional flush.
    return super.buildParams(hasData) + cmdBuilder.build();
  }
}
