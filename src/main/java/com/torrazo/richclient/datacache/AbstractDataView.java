/*
 * Base of the task's data views: it holds the task and the transaction state a view runs under,
 * and gives defaults that subclasses override, where running a command yields an empty lookup node
 * and fetching rows an empty result.
 */
package com.torrazo.richclient.datacache;

import com.torrazo.richclient.argument.FieldReference;
import com.torrazo.richclient.argument.TransactionState;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.command.Command;
import com.torrazo.richclient.local.data.operations.OperationResult;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.runtime.Task;

import java.util.List;

public abstract class AbstractDataView {
  private TransactionState transactionState;

  protected Task context;

  public Task getContext() {
    return context;
  }

  public TransactionState getTransactionState() {
    return transactionState;
  }

  public void setTransactionState(TransactionState state) {
    transactionState = state;
  }

  public AbstractDataView(Task context) {
    this.context = context;
  }

  public LookupNode execute(Command command) {
    return new LookupNode();
  }

  public OperationResult fetchRows(List<FieldReference> sources) {
    return new OperationResult();
  }

  /**
   * Default row count: the current record number of the task's data view.
   */
  public int getMaxRows() {
    return ((DataView) getContext().getDataView()).getCurrRecNo();
  }
}
