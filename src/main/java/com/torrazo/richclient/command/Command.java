package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.runtime.MGData;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.util.Logger;

/**
 * Abstract command that must be overriden by each command type.
 * For each Command that has been created these steps should happen:
 * First its validity should be tested and then by turn its params, focus and data are created.
 */
public abstract class Command implements com.torrazo.richclient.commands.Command {
  
  /**
   * Returns an XML representation of the command.
   * Command gets its params, focus(optional) and data(optional) and forms them into a string in XML format.
   */
  public String toXml()
  {
    // Subclasses whose buildParams writes a nested body set this to true, so the opening tag is
    // left open instead of being self-closed.
    Ref<Boolean> hasData = new Ref<Boolean>(false); // returned by buildParams to know if the command involves data
    
    // First make sure that the command is valid by subclass implementation
    if ( !isValid() )
      return null;
  
    StringBuilder          commandXML;
    commandXML = new StringBuilder();
    // command type
    commandXML.append("\n   <command");
    // Subclasses with a null or empty type still produce a command element; getType is only ever
    // appended, never checked.
    commandXML.append(" type=\"" + getType() + "\"");
    // command attributes
    commandXML.append(buildParams(hasData));
    // focus data
    if (wantsFocus())
      commandXML.append(buildFocusAttributes());
    // command data
    if (hasData.value)
      commandXML.append(">");
    else
      commandXML.append("/>");
    commandXML.append(getContent());
    
    return commandXML.toString();
  }

  /**
   * create the command focus.
   * 
   * @return command focus
   */
  private String buildFocusAttributes() {
    // Builds the focuslist attribute as "tag,controlId" pairs joined by '$', e.g. two tasks give
    // focuslist="t1,3$t2,0".
    StringBuilder tasksDataXML = new StringBuilder();

    try {
      MGData data = MGDataManager.getInstance().getCurrentData();
      int     count = data.getTasksCount();
      Task   currFocusedTask = ClientContext.getInstance().getLastFocusedTask();

      // focus list
      boolean focusListAdded = false;
      // Tasks are listed in MGData index order; only started, non-aborting tasks that have a form
      // are included.
      for (int i = 0; i < count; i++) {
        Task task = data.getTask(i);
        if (task.getForm() != null && task.isStarted() && !task.isAborting()) {
          if (!focusListAdded) {
            tasksDataXML.append(" focuslist=" + "\"");
            focusListAdded = true;
          } else
            tasksDataXML.append('$');

          tasksDataXML.append(task.getTaskTag() + ",");

          tasksDataXML.append(task.getForm().getLastFocusedControlId());
        }
      }
      // The closing quote is written only when at least one task was listed, so an empty list adds
      // no attribute.
      if (focusListAdded)
        tasksDataXML.append("\"");

      // currently focused task id
      if (currFocusedTask != null && !currFocusedTask.isAborting())
        tasksDataXML.append(" currFocusedTask=\"" + currFocusedTask.getTaskTag() + "\"");

    } catch (Exception e) {
      // Any failure while reading the focus is logged, and whatever was built up to that point is
      // still returned.
      Logger.getInstance().writeExceptionToLog(e);
    }

    return tasksDataXML.toString();
  }

  protected abstract String getType();

  /**
   * A command addressed to a task gives the task's name or id; any other command gives null.
   */
  @Override
  public String getTaskTag() {
    if (this instanceof TaskCommand)
      return ((TaskCommand) this).getTaskName();
    return null;
  }

  /**
   * The default returns null, which toXml appends as the text "null"; subclasses that take part in
   * toXml override it.
   */
  protected String buildParams(Ref<Boolean> hasData) {
    return null;
  }

  protected boolean isValid() { return true; }

  protected boolean wantsFocus() {
    return true;
  }

  protected String getContent() {
    return "";
  }
}
