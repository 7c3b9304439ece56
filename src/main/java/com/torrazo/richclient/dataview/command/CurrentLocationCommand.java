/*
 * Locates the current position for a row command. The constructor builds a one-entry sort from the
 * row's field index and direction, and a LocateTask in current-location mode keyed by the row's
 * key. execute does nothing while the runtime view's owner is closing. Otherwise it runs the
 * locate only if the sort is applied, and always returns an empty OperationResult.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.commands.client.LocateEventCommand;
import com.torrazo.richclient.command.RowCommand;
import com.torrazo.richclient.local.data.operations.OperationResult;
import com.torrazo.richclient.monitor.TreeNode;
import com.torrazo.richclient.sort.SortEntry;
import com.torrazo.richclient.sort.SortSpecList;
import com.torrazo.util.enums.LocateMode;

/**
 * command to locate current position
 */
public class CurrentLocationCommand extends DataViewCommandBase {

  SortSpecList positionTracker = new SortSpecList();
  LocateTask locateCommand;

  public CurrentLocationCommand(RowCommand command) {
    super(command);
    SortEntry sortEntry = new SortEntry();
    sortEntry.setFieldIndex(command.getFieldIndex());
    // Direction 0 means ascending; any other value means descending.
    sortEntry.setAscending(command.getDirection() == 0);
    positionTracker.add(sortEntry);
    // 295 is the event code the factory turns into a LocateTask, built here directly with the
    // row's task tag and key.
    LocateEventCommand locateWithArgs = CommandFactory.createEventCommand(command.getTaskTag(), 295, 0, null,
        command.getKey());
    locateCommand = new LocateTask(locateWithArgs);
    locateCommand.setLocateMode(LocateMode.CURRENT_LOCATION);
    locateCommand.setFirstChunkDone(true);
  }

  @Override
  public TreeNode execute() {
    OperationResult result = new OperationResult();
    if (!getRuntimeView().getOwner().isClosing()) {
      if (getRuntimeView().applySort(positionTracker)) {
        // The locate task is wired to this command's view and manager only at execute time,
        // because they are set after construction.
        locateCommand.setDataView(getDataView());
        locateCommand.setLocalManager(getLocalManager());
        locateCommand.execute();
      }
    }
    return result;
  }

}
