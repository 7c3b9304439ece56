package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.EventCommand;
import com.torrazo.richclient.value.model.BinaryValue;
import com.torrazo.richclient.data.locate.RowKey;
import com.prirara.java.elemnts.Ref;

/**
 * Run after starting record command that fetches the requested record only
 */
public class AfterStartingRecordCommand extends FetchDataViewCommand {
  public AfterStartingRecordCommand(EventCommand command) {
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
      // tryGetValue fills refOut only when the key has a stored range.
      boolean empty = !getKeyRanges().tryGetValue(new RowKey(key), refOut);
      startPosition = refOut.value;
      // With no stored range for the key, the fetch starts from the first row instead.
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
  protected boolean isRefreshRequired() {
    return false;
  }

}
