/*
 * Sends the DB_DISCONNECT control command for one database name. The two-argument constructor sets
 * the type through this(), then sets the task id and the name.
 */
package com.torrazo.richclient.commands.client;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.command.ControlCommand;
import com.torrazo.richclient.data.dataview.DataViewCommandType;
import com.torrazo.xml.XmlTokenizer;

/**
 * Closes the connection to a database of the local database list.
 */
public class DisconnectCommand extends ControlCommand {

  private String databaseName;

  public DisconnectCommand() {
    super(DataViewCommandType.DB_DISCONNECT);
  }

  public DisconnectCommand(String taskId, String databaseName) {
    this();
    setTaskId(taskId);
    this.databaseName = databaseName;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  public void setDatabaseName(String databaseName) {
    this.databaseName = databaseName;
  }

  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    String params = super.buildParams(hasData);
    // A null name leaves dbname out entirely; any other name is escaped and appended after
    // ControlCommand's parameters.
    if (getDatabaseName() != null)
      params += " dbname=\"" + XmlTokenizer.escape(getDatabaseName()) + "\"";
    return params;
  }
}
