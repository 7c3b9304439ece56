/*
 * Extends the dataview attributes of ControlCommand with copy parameters. The setters carry other
 * names than the getters they feed. setParent fills the destination data source number and
 * setDatasourceTaskId its name. setBtnId fills the task expression, setMiscField the variable
 * names and setLocalPath the destination columns.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.data.dataview.DataViewCommandType;
import com.torrazo.xml.XmlTokenizer;

/**
 * Copies the records of a task's view into a data source: the destination data source number,
 * the task expression that selects the source task, the names of the variables to copy, the
 * destination columns, and the name of the destination data source.
 */
public class DataviewCommand extends ControlCommand {

  private int    destDataSource;
  private String destinationDataSourceName;
  private int    taskExpression;
  private String variableNames;
  private String destinationColumns;

  public DataviewCommand(DataViewCommandType commandType) {
    super(commandType);
  }

  /**
   * @return the number of the destination data source
   */
  public int getDestDataSource() {
    return destDataSource;
  }

  public void setParent(int parent) {
    this.destDataSource = parent;
  }

  public String getDestinationDataSourceName() {
    return destinationDataSourceName;
  }

  public void setDatasourceTaskId(String datasourceTaskId) {
    this.destinationDataSourceName = datasourceTaskId;
  }

  /**
   * @return the id of the expression that selects the source task
   */
  public int getTaskExpression() {
    return taskExpression;
  }

  public void setBtnId(int btnId) {
    this.taskExpression = btnId;
  }

  /**
   * @return the names of the variables to copy, comma separated
   */
  public String getVariableNames() {
    // Null becomes an empty string, so vars is always written, as vars="" when nothing was set.
    return variableNames != null ? variableNames : "";
  }

  public void setMiscField(String miscField) {
    this.variableNames = miscField;
  }

  public String getDestinationColumns() {
    return destinationColumns;
  }

  public void setLocalPath(String localPath) {
    this.destinationColumns = localPath;
  }

  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    // Starts from the ControlCommand attributes, then writes its own straight into the builder,
    // each with a leading space and double quotes. destds and taskexp are ints and always written,
    // as 0 when unset. destdsname and destcols are skipped when null. vars is always written.
    StringBuilder sb = new StringBuilder(super.buildParams(hasData));
    sb.append(" destds=\"").append(getDestDataSource()).append('"');
    if (getDestinationDataSourceName() != null)
      sb.append(" destdsname=\"").append(XmlTokenizer.escape(getDestinationDataSourceName())).append('"');
    sb.append(" taskexp=\"").append(getTaskExpression()).append('"');
    sb.append(" vars=\"").append(XmlTokenizer.escape(getVariableNames())).append('"');
    if (getDestinationColumns() != null)
      sb.append(" destcols=\"").append(XmlTokenizer.escape(getDestinationColumns())).append('"');
    return sb.toString();
  }
}
