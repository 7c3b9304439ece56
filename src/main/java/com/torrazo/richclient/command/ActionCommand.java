/*
 * Builds the parameters of an "action" command from a task name, an optional map entry, the
 * action's field types and the target columns. buildParams always writes the task id first. Each
 * later attribute is added only when its string or array is set, so a null field simply drops its
 * attribute.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.datasource.Column;
import com.torrazo.util.DataTypes.FieldType;
import com.torrazo.xml.XmlTokenizer;

/**
 * Runs an action of a task on the server and returns the values of the row it produces into the
 * task's variables: each column of the row goes to the variable of the same position, with the
 * type of the matching action info.
 */
public class ActionCommand extends Command implements TaskCommand {

  private String      taskName;
  private String      inMapEntry;
  private FieldType[] actionInfo;
  private Column[]    onRowValueToVariable;

  @Override
  public String getTaskName() {
    return taskName;
  }

  /**
   * The value given here is the name that getTaskName returns and that buildParams sends as the
   * task id.
   */
  public void setOnRowId(String onRowId) {
    this.taskName = onRowId;
  }

  public String getInMapEntry() {
    return inMapEntry;
  }

  public void setInMapEntry(String inMapEntry) {
    this.inMapEntry = inMapEntry;
  }

  public FieldType[] getActionInfo() {
    return actionInfo;
  }

  public void setActionInfo(FieldType[] actionInfo) {
    this.actionInfo = actionInfo;
  }

  public Column[] getOnRowValueToVariable() {
    return onRowValueToVariable;
  }

  public void setOnRowValueToVariable(Column[] onRowValueToVariable) {
    this.onRowValueToVariable = onRowValueToVariable;
  }

  /**
   * The types are sent as their one-character codes, e.g. "AN" for an alpha and a numeric value;
   * the target columns as their ids joined by commas.
   */
  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    final CommandBuilder cmdBuilder = new CommandBuilder();
    cmdBuilder.addTaskId(getTaskName());
    if (getInMapEntry() != null)
      cmdBuilder.addAttribute("mapentry", XmlTokenizer.escape(getInMapEntry()));
    if (getActionInfo() != null) {
      StringBuilder types = new StringBuilder();
      // Each type contributes exactly one character, its code cast to char, so two types always
      // give a two-character string.
      for (FieldType type : getActionInfo())
        types.append((char) type.getCode());
      cmdBuilder.addAttribute("types", XmlTokenizer.escape(types.toString()));
    }
    if (getOnRowValueToVariable() != null) {
      StringBuilder vars = new StringBuilder();
      for (Column column : getOnRowValueToVariable()) {
        // The comma goes before every id but the first, so ids 3 and 7 give "3,7" with no trailing
        // comma. An empty array still writes vars, with an empty value.
        if (vars.length() > 0)
          vars.append(',');
        vars.append(column.getId());
      }
      cmdBuilder.addAttribute("vars", vars.toString());
    }
    return cmdBuilder.build();
  }

  @Override
  protected String getType() {
    return "action";
  }
}
