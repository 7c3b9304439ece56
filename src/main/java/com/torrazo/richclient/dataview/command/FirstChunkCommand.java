/*
 * Loads the first chunk of a data view. In create mode it runs the create-mode path. Otherwise,
 * when the task has a view, it runs a LocateCommand once to find the start position and then
 * fetches through the starting-record logic. When the task's data is already loaded, fetching
 * continues from the cache. completeFetch runs on the records after every execute, even when
 * nothing was fetched.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.local.data.operations.OperationResult;
import com.torrazo.richclient.value.model.BinaryValue;
import com.torrazo.richclient.monitor.TreeNode;

public class FirstChunkCommand extends StartingRecordCommand {

  /**
   * Copied from the task's data-loaded flag before each fetch, and it decides which fetch rule
   * shouldFetch applies.
   */
  private boolean firstChunkDone;
  Command source;

  private boolean isFirstChunkDone() {
    return firstChunkDone;
  }

  private void setFirstChunkDone(boolean firstChunkDone) {
    this.firstChunkDone = firstChunkDone;
  }

  public Command getSource() {
    return source;
  }

  public FirstChunkCommand(Command source) {
    super(source);
    // Flags the view to be closed, a setting inherited from the base command;
    // IncrementalSearchCommand turns it off.
    setCloseView(true);
    this.source = source;
  }

  /**
   * This fetches the first row of the dataview.
   */
  @Override
  protected BinaryValue getStartPosition() {
     // Computed once and kept, so a start position set by initCache or by a subclass is never
     // replaced.
     if (startPosition == null) {
        startPosition = super.getStartPosition();
     }
     return startPosition;
  }

  @Override
  public TreeNode execute() {
    TreeNode node = new OperationResult();
    // Create mode ('C') takes the create-mode path and never consults the view or the cache.
    if (getTask().getMode() == 'C') {
      node = executeCreateMode();
    } else if (getTask().hasView()) {
      // The cache is initialised only when no start position exists yet, so a subclass that set
      // startPosition first skips the locate.
      if (startPosition == null) {
        initCache();
      }
      setFirstChunkDone(getTask().isDataLoaded());
      node = super.execute();
    }
    // Runs after every branch, including when the task has no view.
    getRecords().completeFetch();
    return node;
  }

  private void initCache() {
    LocateCommand locate = new LocateCommand(getSource());
    locate.setDataView(getDataView());
    locate.setLocalManager(getLocalManager());
    getLocalDataView().getResults().add(locate.execute());
    // The locate's cached view becomes the starting point; it stays null if the locate matched
    // nothing.
    startPosition = locate.getCachedView();

    // End-of-data is cleared so the fetch that follows is not stopped early.
    getRecords().getFetchInfo().getFlags().setEndOfData(false);
  }

  @Override
  protected boolean shouldFetch(int sid) {
    // Once the first chunk is loaded, fetching continues from the cache; otherwise the base rule
    // decides.
    return isFirstChunkDone() ? continueFetch(sid) : super.shouldFetch(sid);
  }

  /**
   * The first chunk is already in the cache, continue fetching from the cache
   */
  private boolean continueFetch(int sid) {
    return continueFromCache();
  }

  @Override
  protected TreeNode fetchRecords() {
    TreeNode node = super.fetchRecords();
    if (node.isSuccess()) {
      // Chunk bookkeeping runs only after a successful fetch.
      getRecords().onChunkFetched();
    }
    return node;
  }

}
