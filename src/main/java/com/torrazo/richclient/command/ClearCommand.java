/*
 * A "clear" command with one attribute, serverPath, taken from the taskName field. isValid refuses
 * a null or empty name, and wantsFocus answers false.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;
import com.torrazo.xml.XmlTokenizer;

/**
 * Asks the server for the client path of a file it holds. The server answers with the path under
 * which the client can fetch the file, and the file's entry in the result cache is cleared until
 * then.
 */
public class ClearCommand extends Command {

  private String taskName;

  /**
   * @return the server path of the file
   */
  public String getTaskName() {
    return taskName;
  }

  public void setTaskName(String taskName) {
    this.taskName = taskName;
  }

  @Override
  protected boolean isValid() {
    // An empty string is as invalid as null, so the name needs at least one character.
    return taskName != null && taskName.length() > 0;
  }

  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    final CommandBuilder cmdBuilder = new CommandBuilder();
    cmdBuilder.addAttribute("serverPath", XmlTokenizer.escape(getTaskName()));
    return cmdBuilder.build();
  }

  @Override
  protected String getType() {
    return "clear";
  }

  @Override
  protected boolean wantsFocus() {
    return false;
  }
}
