package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.value.model.BinaryValue;
import com.torrazo.richclient.monitor.TreeNode;

/**
 * Fetches the first row in the view
 */
public class OnStartingRecordCommand extends FetchDataViewCommand {
  public OnStartingRecordCommand(Command command) {
    super(command);
  }

  /**
   * This fetches the first row of the dataview.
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

  /**
   * Get the default fetch kind.
   */
  @Override
  protected FetchKind getFetchKind() {
    return FetchKind.ON_STARTING_RECORD;
  }

  @Override
  protected boolean isRefreshRequired() {
    return true;
  }

  @Override
  public TreeNode execute() {
    // Resets the records before fetching so the chunk starts from an empty set at sid 0.
    getRecords().reset();
    return super.execute();
  }

}
