/*
 * Control command of type SQL_EXECUTE that carries a database name, an SQL statement and its
 * parameter values, and buildParams writes them as escaped attributes of the request. Parameter
 * arrays are cloned on the way in and on the way out, so callers cannot change the command's
 * values after setting them.
 */
package com.torrazo.richclient.commands.client;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.command.ControlCommand;
import com.torrazo.richclient.data.dataview.DataViewCommandType;
import com.torrazo.xml.XmlTokenizer;

/**
 * Runs an SQL statement on a database of the local database list. The statement's values are
 * given separately, to be bound as parameters.
 */
public class SqlExeCommand extends ControlCommand {

  private String   databaseName;
  private String   statement;
  /**
   * Never null, because setParameters turns a null array into an empty one.
   */
  private String[] parameters = new String[0];

  public SqlExeCommand() {
    super(DataViewCommandType.SQL_EXECUTE);
  }

  public SqlExeCommand(String taskId, String databaseName, String statement, String... parameters) {
    this();
    setTaskId(taskId);
    this.databaseName = databaseName;
    this.statement = statement;
    setParameters(parameters);
  }

  public String getDatabaseName() {
    return databaseName;
  }

  public void setDatabaseName(String databaseName) {
    this.databaseName = databaseName;
  }

  public String getStatement() {
    return statement;
  }

  public void setStatement(String statement) {
    this.statement = statement;
  }

  public String[] getParameters() {
    return parameters.clone();
  }

  public void setParameters(String... parameters) {
    this.parameters = (parameters != null ? parameters.clone() : new String[0]);
  }

  /**
   * A command without a statement has nothing to run.
   */
  @Override
  protected boolean isValid() {
    return super.isValid() && statement != null && statement.length() > 0;
  }

  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    // After the base attributes it appends dbname only when a name is set, sql always, then one pN
    // attribute per value counted from 1; e.g. parameters {"7","x"} give p1="7" p2="x".
    StringBuilder sb = new StringBuilder(super.buildParams(hasData));
    if (getDatabaseName() != null)
      sb.append(" dbname=\"").append(XmlTokenizer.escape(getDatabaseName())).append('"');
    sb.append(" sql=\"").append(XmlTokenizer.escape(getStatement())).append('"');
    for (int i = 0; i < parameters.length; i++)
      sb.append(" p").append(i + 1).append("=\"").append(XmlTokenizer.escape(parameters[i])).append('"');
    return sb.toString();
  }
}
