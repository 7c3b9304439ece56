package com.torrazo.richclient.command;

import com.torrazo.richclient.cache2.Record;

/**
 * Receives the records of a task's view, one at a time, while a command walks through them.
 */
public abstract class TaskLocation {

  /**
   * Called for each record that was written to the view.
   *
   * @param record - the record
   */
  public abstract void onRecordWritten(Record record);
}
