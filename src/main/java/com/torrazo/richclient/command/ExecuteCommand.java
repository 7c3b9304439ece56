/*
 * An EventCommand for event 571 that adds program, time-out, folder and logon attributes, each
 * only when set, and may carry child var elements. When varArray has entries, buildParams sets
 * hasData so the tag stays open, and getContent writes one var per variable followed by the
 * closing command tag. Both methods test hasVariables, so the open tag and the closing tag always
 * appear together or not at all.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.datasource.Column;
import com.torrazo.unipaas.management.data.FieldDef;
import com.torrazo.xml.XmlTokenizer;

import java.util.ArrayList;

/**
 * The execute event (571) of a task: it runs a program (path and program name, default folder,
 * logon domain and user, and a time-out in milliseconds) and returns its output into the given
 * variables, each read from the matching source column.
 */
public class ExecuteCommand extends EventCommand {

  public static final int EXECUTE_EVENT = 571;

  private String               path;
  private String               prog;
  private int                  timeout;
  private String               defaultDir;
  private String               logonDomain;
  private String               logonUser;
  /**
   * Read alongside varArray: the column at index i is the source of the variable at index i.
   */
  private ArrayList<FieldDef>  varArray;
  private ArrayList<Column>    varSourceArray;

  public ExecuteCommand() {
    super(EXECUTE_EVENT);
  }

  public String getPath() {
    return path;
  }

  /**
   * The path is also the task the command is addressed to.
   */
  public void setPath(String path) {
    this.path = path;
    setTaskName(path);
  }

  public String getProg() {
    return prog;
  }

  public void setProg(String prog) {
    this.prog = prog;
  }

  public int getTimeout() {
    return timeout;
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public String getDefaultDir() {
    return defaultDir;
  }

  public void setDefaultDir(String defaultDir) {
    this.defaultDir = defaultDir;
  }

  public String getLogonDomain() {
    return logonDomain;
  }

  public void setLogonDomain(String logonDomain) {
    this.logonDomain = logonDomain;
  }

  public String getLogonUser() {
    return logonUser;
  }

  public void setLogonUser(String logonUser) {
    this.logonUser = logonUser;
  }

  public ArrayList<FieldDef> getVarArray() {
    return varArray;
  }

  public void setVarArray(ArrayList<FieldDef> varArray) {
    this.varArray = varArray;
  }

  public ArrayList<Column> getVarSourceArray() {
    return varSourceArray;
  }

  public void setVarSourceArray(ArrayList<Column> varSourceArray) {
    this.varSourceArray = varSourceArray;
  }

  /**
   * An empty list counts as no variables, so there are no child elements and no open tag.
   */
  private boolean hasVariables() {
    return varArray != null && !varArray.isEmpty();
  }

  /**
   * The variables, if any, are written as child elements, so the tag is left open for them.
   */
  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    final CommandBuilder cmdBuilder = new CommandBuilder();
    if (getProg() != null)
      cmdBuilder.addAttribute("prog", XmlTokenizer.escape(getProg()));
    if (getTimeout() != 0)
      cmdBuilder.addIntAttribute("timeout", getTimeout());
    if (getDefaultDir() != null)
      cmdBuilder.addAttribute("dir", XmlTokenizer.escape(getDefaultDir()));
    if (getLogonDomain() != null)
      cmdBuilder.addAttribute("domain", XmlTokenizer.escape(getLogonDomain()));
    if (getLogonUser() != null)
      cmdBuilder.addAttribute("user", XmlTokenizer.escape(getLogonUser()));
    // Set before super.buildParams runs, so the flag is already true when the inherited parameters
    // are built.
    if (hasVariables())
      hasData.value = true;
    // The EventCommand parameters come first, then the attributes above in the order they were
    // added.
    return super.buildParams(hasData) + cmdBuilder.build();
  }

  @Override
  protected String getContent() {
    if (!hasVariables())
      return "";
    // The content starts on a new line. Each var is indented and followed by a newline, and the
    // closing tag comes last.
    StringBuilder sb = new StringBuilder("\n");
    for (int i = 0; i < varArray.size(); i++) {
      sb.append("      <var fieldid=\"").append(varArray.get(i).getId()).append('"');
      // The source list may be shorter than varArray or hold nulls; such a var is written without
      // a source. For example, variables with ids 4 and 9 and one source column with id 2 give
      // <var fieldid="4" source="2"/> and then <var fieldid="9"/>.
      if (varSourceArray != null && i < varSourceArray.size() && varSourceArray.get(i) != null)
        sb.append(" source=\"").append(varSourceArray.get(i).getId()).append('"');
      sb.append("/>\n");
    }
    sb.append("   </command>");
    return sb.toString();
  }
}
