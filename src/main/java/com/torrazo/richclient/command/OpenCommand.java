/*
 * An EventCommand for event 122 whose setters carry other names than the fields they fill.
 * setProgramName sets the task name and setInstance the field index. setInitialFile sets the
 * search text and setPrimeInstance the replace flag. buildParams writes the event's own
 * parameters, then always the field id, then val, replace and windowState, each only when set.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;
import com.torrazo.xml.XmlTokenizer;

/**
 * The incremental search event (122) of a task: it looks for the given text in the column of the
 * given field, either replacing the text searched so far or adding to it. The window state is
 * kept for the server, which opens the found record in it.
 */
public class OpenCommand extends EventCommand {

  public static final int SEARCH_EVENT = 122;

  private int     fieldIndex;
  private String  searchText;
  private boolean replace;
  /**
   * 0 unless set. It is never sent as 0, since buildParams treats 0 as no window state.
   */
  private int     windowState;

  public OpenCommand() {
    super(SEARCH_EVENT);
  }

  /**
   * The program name the factory passes is the task the search runs in.
   */
  public void setProgramName(String programName) {
    setTaskName(programName);
  }

  public String getProgramName() {
    return getTaskName();
  }

  /**
   * @return the index of the field whose column is searched
   */
  public int getFieldIndex() {
    return fieldIndex;
  }

  public void setInstance(int instance) {
    this.fieldIndex = instance;
  }

  /**
   * @return the text to look for
   */
  public String getSearchText() {
    return searchText;
  }

  public void setInitialFile(String initialFile) {
    this.searchText = initialFile;
  }

  /**
   * @return true when the text replaces the text searched so far
   */
  public boolean isReplace() {
    return replace;
  }

  public void setPrimeInstance(boolean primeInstance) {
    this.replace = primeInstance;
  }

  public int getWindowState() {
    return windowState;
  }

  public void setWindowState(int windowState) {
    this.windowState = windowState;
  }

  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    final CommandBuilder cmdBuilder = new CommandBuilder();
    cmdBuilder.addFieldId(getFieldIndex());
    // val is escaped for XML. Only null is skipped, so an empty search text is still sent as
    // val="".
    if (getSearchText() != null)
      cmdBuilder.addAttribute("val", XmlTokenizer.escape(getSearchText()));
    // replace="1" is sent only when true; false leaves the attribute out.
    if (isReplace())
      cmdBuilder.addAttribute("replace", "1");
    if (getWindowState() != 0)
      cmdBuilder.addIntAttribute("windowState", getWindowState());
    return super.buildParams(hasData) + cmdBuilder.build();
  }
}
