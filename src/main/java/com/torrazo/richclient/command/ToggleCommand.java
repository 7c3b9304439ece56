/*
 * Holds one control command whose type alone records the state. It starts as CLOSE_TRANSACTION,
 * setNearestPosition switches it between OPEN_TRANSACTION and CLOSE_TRANSACTION, and isOpen reads
 * the type back.
 */
package com.torrazo.richclient.command;

import com.torrazo.richclient.data.dataview.DataViewCommandType;

/**
 * Opens or closes the transaction of a task's view, as the server's transaction state asks.
 */
public class ToggleCommand extends ControlCommand {

  public ToggleCommand() {
    super(DataViewCommandType.CLOSE_TRANSACTION);
  }

  /**
   * @param open - true to open the transaction, false to close it
   */
  public void setNearestPosition(boolean open) {
    setCommandType(open ? DataViewCommandType.OPEN_TRANSACTION : DataViewCommandType.CLOSE_TRANSACTION);
  }

  public boolean isOpen() {
    return getCommandType() == DataViewCommandType.OPEN_TRANSACTION;
  }
}
