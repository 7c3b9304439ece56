/*
 * Builds event 432 on top of LocateEventCommand. Its constructor passes view position 0 and key 0,
 * so dvpos and key are left out unless they are set later. Because the event is not 295, the
 * locate-only attributes incCurrent, useDefaults, datatype and toFirst are never written.
 * buildParams appends mapentry and onall after the inherited locate parameters.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.commands.client.LocateEventCommand;
import com.torrazo.xml.XmlTokenizer;

/**
 * The current-mode event (432) of a task: it asks whether the current record may be updated
 * (on all records, or on the given map entry only) and locates the view again by the refresh
 * mode, e.g. by the task's own locate. A local task carries it out like a locate.
 */
public class SearchCommand extends LocateEventCommand {

  public static final int SEARCH_MODE_EVENT = 432;

  private String      inMapEntry;
  private boolean     allowUpdate;

  public SearchCommand() {
    super(SEARCH_MODE_EVENT, 0, 0);
  }

  /**
   * The row id the factory passes is the task the command is addressed to.
   */
  public void setOnRowId(String onRowId) {
    setTaskName(onRowId);
  }

  public String getInMapEntry() {
    return inMapEntry;
  }

  public void setInMapEntry(String inMapEntry) {
    this.inMapEntry = inMapEntry;
  }

  /**
   * @return true when updates are allowed on all records
   */
  public boolean isAllowUpdate() {
    return allowUpdate;
  }

  public void setOnAll(boolean onAll) {
    this.allowUpdate = onAll;
  }

  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    StringBuilder sb = new StringBuilder(super.buildParams(hasData));
    if (getInMapEntry() != null)
      sb.append(" mapentry=\"").append(XmlTokenizer.escape(getInMapEntry())).append('"');
    // onall is only ever written as "1"; a false flag leaves the attribute out rather than sending
    // 0.
    if (isAllowUpdate())
      sb.append(" onall=\"1\"");
    return sb.toString();
  }
}
