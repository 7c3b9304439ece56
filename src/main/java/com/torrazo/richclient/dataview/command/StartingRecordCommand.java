package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.monitor.TreeNode;
import com.torrazo.richclient.value.model.BinaryValue;

/**
 * Base command for fetching the starting record.
 */
public class StartingRecordCommand extends FetchDataViewCommand {

  /**
   * True by default; subclasses that must keep the loaded records, such as RangeLocateCommand, set
   * it to false.
   */
  private boolean skipRefetch;

  public StartingRecordCommand(Command source) {
    super(source);
    setSkipRefetch(true);
  }

  protected final boolean locateStartRecord() {
    return skipRefetch;
  }

  protected final void setSkipRefetch(boolean value) {
    skipRefetch = value;
  }

  /**
   * Start from the first row
   */
  @Override
  protected BinaryValue getStartPosition() {
    return new BinaryValue(true);
  }

  /**
   * Set the sid to be fetched by to zero.
   */
  @Override
  protected void initFetchSid() {
    getRecords().setSid(0);
  }
  
  @Override
  protected boolean isRefreshRequired() {
    return false;
  }

  /**
   * Get the default fetch kind.
   */
  @Override
  protected FetchKind getFetchKind() {
    return FetchKind.ON_STARTING_RECORD;
  }

  /**
   * Reset the records unless only the current record is fetched
   */
  @Override
  public TreeNode execute() {
    // Records are reset only when skipRefetch is set and more than the current record is fetched.
    if (locateStartRecord() && !isCurrentRecordOnly()) {
      getRecords().reset();
    }
    return super.execute();
  }

}
