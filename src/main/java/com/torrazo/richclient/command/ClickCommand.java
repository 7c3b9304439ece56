/*
 * A ControlCommand fixed to the FETCH_ALL data view type. It carries a TaskLocation in the public
 * recordListener field, which the LocateFields accessors read and write.
 */
package com.torrazo.richclient.command;

import com.torrazo.richclient.data.dataview.DataViewCommandType;

/**
 * Fetches all the records of a task's view and passes each of them to the record listener.
 */
public class ClickCommand extends ControlCommand {

  /**
   * Receives each record that is fetched.
   */
  public TaskLocation recordListener;

  public ClickCommand() {
    super(DataViewCommandType.FETCH_ALL);
  }

  public TaskLocation getLocateFields() {
    return recordListener;
  }

  public void setLocateFields(TaskLocation locateFields) {
    this.recordListener = locateFields;
  }
}
