/*
 * Has no fields of its own; it only fixes the DataviewCommand type to DATAVIEW_TO_DATASOURCE, so
 * all of its parameters come from DataviewCommand.
 */
package com.torrazo.richclient.commands.client;

import com.torrazo.richclient.command.DataviewCommand;
import com.torrazo.richclient.data.dataview.DataViewCommandType;

/**
 * The data-view-to-data-source command: copies the records of a task's view into a data source.
 */
public class DVtoDS extends DataviewCommand {

  public DVtoDS() {
    super(DataViewCommandType.DATAVIEW_TO_DATASOURCE);
  }
}
