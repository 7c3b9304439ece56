/*
 * Finds the first record in a prepared range that the locator accepts, and keeps the key-range
 * value stored under that record's id as the cached view. execute calls findMatch, which reads
 * getStartPosition, prepares the runtime view's range, pulls records through fetchNextRecord until
 * the locator succeeds or no record comes back, then resets the range. On a match the cached view
 * is stored, the local data view is updated and the matched record is made current. Otherwise the
 * record that was current before the search is restored. Subclasses supply the start position and
 * the locator.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.local.data.operations.OperationResult;
import com.torrazo.richclient.monitor.TreeNode;
import com.torrazo.richclient.value.model.BinaryValue;
import com.torrazo.richclient.data.locate.RowKey;
import com.torrazo.unipaas.management.data.DataRecord;
import com.prirara.java.elemnts.Ref;

/**
 * Command for accessing cached view
 */
public class CachedViewCommand extends StartingRecordCommand {
  /**
   * Stays null until a match is found; subclasses read it after execute returns.
   */
  private BinaryValue cachedView;

  public final BinaryValue getCachedView() {
    return cachedView;
  }

  protected final void setCachedView(BinaryValue cachedView) {
    this.cachedView = cachedView;
  }

  public CachedViewCommand(Command command) {
    super(command);
  }

  /**
   * Locate the matching record and keep its cached view
   */
  @Override
  public TreeNode execute() {

    // Captured before the search moves the cursor, so it can be restored when nothing matches.
    DataRecord record = getRecords().getCurrentRecord();

    if (findMatch()) {
      // Read again because findMatch leaves the matched record as the current one.
      record = getRecords().getCurrentRecord();
      Ref ref = new Ref<>(null);
      getKeyRanges().tryGetValue(new RowKey(record.getId()), ref);
      setCachedView((BinaryValue) ref.value);
      getLocalDataView().updateView();
      // Applied again after the view update so the matched record ends up current.
      getRecords().setCurrentRecord(record);
    } else {
      // With no record current before the search, Integer.MIN_VALUE is set as the current id.
      getRecords().setCurrentRecordId(record != null ? record.getId() : Integer.MIN_VALUE);
    }
    return new OperationResult();
  }

  /**
   * Search for the requested match.
   */
  private boolean findMatch() {
    boolean locateSucceeded = false;
    // A zero start position skips prepareRange, the loop and resetRange, and the search reports no
    // match.
    boolean isZeroMaskRange = getStartPosition().isZero();

    if (!isZeroMaskRange) {
      if (getRuntimeView().prepareRange(isRefreshRequired(), getStartPosition()).isSuccess()) {
        DataRecord record = null;
        while (true) {
          record = fetchNextRecord();
          if (record == null) {
            break;
          }
          if (getLocator().evaluate(record, true, false, false).isSuccess()) {
            locateSucceeded = true;
            break;
          }
        }
      }
      // Runs whether or not prepareRange succeeded or a record matched.
      getRuntimeView().resetRange();
    }

    return locateSucceeded;
  }

  /**
   * Fetch the next record from the DV; returns null when the record does not
   * pass the record filter
   */
  @Override
  protected DataRecord fetchNextRecord() {
    DataRecord record = getRecords().nextRecord(false);
    // A record rejected by the filter is made current and reported as null, so the loop in
    // findMatch stops at it.
    if (!getRuntimeView().getRecordFilter().evaluate(record).isSuccess()) {
      getRecords().setCurrentRecord(record);
      record = null;
    }
    return record;
  };

  @Override
  protected boolean shouldFetch(int sid) {
    // A positive sid always fetches; zero or negative sids are left to the base rule.
    if (sid > 0) {
      return true;
    }
    return super.shouldFetch(sid);
  };

}
