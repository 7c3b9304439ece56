/*
 * Chooses which data view serves a task and passes commands to it. List mode wins over cursor
 * mode; with neither set, the task handler decides through its view state. Both the list view and
 * the DC view are built once in the constructor, and the DC view is hosted by the client's
 * tracker.
 */
package com.torrazo.richclient.datacache;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.command.Command;
import com.torrazo.richclient.session.ListDataView;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.richclient.runtime.TaskHandler;

public class DataViewSelector extends AbstractDataView {
  private boolean cursorMode;
  private boolean listMode;
  private boolean localMode;
  private ListDataView listView;
  private DcDataView dcView;

  public ListDataView getListView() {
    return listView;
  }

  public DcDataView getDcView() {
    return dcView;
  }

  public boolean isCursorMode() {
    return cursorMode;
  }

  public void setCursorMode(boolean cursor) {
    cursorMode = cursor;
  }

  public void setListMode(boolean lst) {
    listMode = lst;
  }

  public boolean isLocalMode() {
    return localMode;
  }

  public void setLocalMode(boolean local) {
    localMode = local;
  }

  private TaskHandler getServices() {
    return context.getHandler();
  }

  public DataViewSelector(Task context) {
    super(context);

    listView = new ListDataView(context);
    dcView = new DcDataView(context);
    dcView.setHost(ClientContext.getInstance().getTracker());
  }

  public AbstractDataView currentView() {
    // Checked before cursor mode, so with both flags set the list view is used.
    if (listMode) {
      return listView;
    } else if (cursorMode) {
      return dcView;
    }
    return resolveView();
  }

  /**
   * Asked on each call, so the result follows the handler's current state.
   */
  AbstractDataView resolveView() {
    return getServices().getViewState(context);
  }

  @Override
  public LookupNode execute(Command command) {
    return currentView().execute(command);
  }
}
