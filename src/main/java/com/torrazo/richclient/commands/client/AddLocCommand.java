/*
 * Reuses SubformCommand's field, its bounds and its buildParams unchanged, and only chooses
 * ADD_USER_LOCATE through the protected constructor. The same fieldindex, min/max and
 * null_min/null_max attributes therefore go out.
 */
package com.torrazo.richclient.commands.client;

import com.torrazo.richclient.command.SubformCommand;
import com.torrazo.richclient.data.dataview.DataViewCommandType;

/**
 * Adds a user locate on one field of a task's view: like a user range, a field with a lower and
 * an upper bound, but the view is positioned on the first record inside the bounds instead of
 * being limited to them.
 */
public class AddLocCommand extends SubformCommand {

  public AddLocCommand() {
    super(DataViewCommandType.ADD_USER_LOCATE);
  }
}
