package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.EventCommand;
import com.torrazo.richclient.monitor.TreeNode;
import com.torrazo.richclient.value.model.BinaryValue;
import com.torrazo.richclient.data.locate.RowKey;
import com.prirara.java.elemnts.Ref;

/**
 * Run after starting record command that fetches the requested record only
 */
public class AfterStartingRecordRefreshCommand extends FetchDataViewCommand {
  public AfterStartingRecordRefreshCommand(EventCommand command) {
    super(command);
    key = command.getKey();
  }

  /**
   * We run locate with the key of the row we want to refetch
   */
  @Override
  protected BinaryValue getStartPosition() {
    if (startPosition == null) {
      Ref<BinaryValue> refOut = new Ref<>(startPosition);
      boolean empty = !getKeyRanges().tryGetValue(new RowKey(key), refOut);
      startPosition = refOut.value;
      if (empty) {
        startPosition = new BinaryValue(true);
      }
    }
    return startPosition;
  }

  /**
   * Get the default fetch kind.
   */
  @Override
  protected FetchKind getFetchKind() {
    return FetchKind.AFTER_STARTING_RECORD;
  }

  @Override
  public TreeNode execute() {
    // Clears the current record before fetching so the refetched row replaces it.
    getRecords().clearCurrent();
    return super.execute();
  }

  /**
   * Always refresh in the after starting record refresh
   */
  @Override
  protected boolean isRefreshRequired() {
    return true;
  }

}
