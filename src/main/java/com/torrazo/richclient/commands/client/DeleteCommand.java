/*
 * Sends the DB_DELETE control command with the data source id appended as dsid after
 * ControlCommand's parameters. The two-argument constructor calls this() first, so the command
 * type is set before the task id and the data source id.
 */
package com.torrazo.richclient.commands.client;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.command.ControlCommand;
import com.torrazo.richclient.data.dataview.DataViewCommandType;

/**
 * Deletes the records of a data source of the local database.
 */
public class DeleteCommand extends ControlCommand {

  private int dataSourceId;

  public DeleteCommand() {
    super(DataViewCommandType.DB_DELETE);
  }

  public DeleteCommand(String taskId, int dataSourceId) {
    this();
    setTaskId(taskId);
    this.dataSourceId = dataSourceId;
  }

  public int getDataSourceId() {
    return dataSourceId;
  }

  public void setDataSourceId(int dataSourceId) {
    this.dataSourceId = dataSourceId;
  }

  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    // dsid is always written, and it is 0 when no id was set.
    return super.buildParams(hasData) + " dsid=\"" + getDataSourceId() + "\"";
  }
}
