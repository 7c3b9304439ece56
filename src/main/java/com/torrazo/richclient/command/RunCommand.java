/*
 * Sends the ADD_USER_SORT control command with the sort entry's field index and a direction.
 * buildParams reads the entry without a null check, and isValid reports a command that has no
 * entry as invalid.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.data.dataview.DataViewCommandType;
import com.torrazo.richclient.sort.SortEntry;

/**
 * Adds a user sort on one field of a task's view, as the sort entry gives it.
 */
public class RunCommand extends ControlCommand {

  private SortEntry sortEntry;

  public RunCommand() {
    super(DataViewCommandType.ADD_USER_SORT);
  }

  public SortEntry getSortEntry() {
    return sortEntry;
  }

  public void setSortEntry(SortEntry sortEntry) {
    this.sortEntry = sortEntry;
  }

  /**
   * A sort without an entry has nothing to add.
   */
  @Override
  protected boolean isValid() {
    return super.isValid() && sortEntry != null;
  }

  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    // For field 3 sorted descending, this appends fieldindex="3" dir="1" to the control
    // parameters.
    return super.buildParams(hasData) + " fieldindex=\"" + sortEntry.getFieldIndex() + "\" dir=\""
        + (sortEntry.isAscending() ? 0 : 1) + "\"";
  }
}
