/*
 * Searches one column for a text within the current range, for incremental search. execute picks a
 * locator for the column. For an ordinary column it swaps a SearchValueProvider into the range
 * builder and uses the inherited locator. For a virtual or link column it builds a
 * ColumnLocatorBuilder locator. It then runs the cached-view search with the builder in locate
 * mode. Afterwards it restores default mode and, if it was swapped, the previous value provider.
 * The start position uses only RANGE requests, so locating happens through the chosen locator.
 * Callers read getCachedView to learn where the match is.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.OpenCommand;
import com.torrazo.richclient.local.data.operations.OperationResult;
import com.torrazo.richclient.monitor.TreeNode;
import com.torrazo.richclient.value.model.BinaryValue;
import com.torrazo.richclient.engine.dataview.locate.columns.DataViewColumn;
import com.torrazo.richclient.engine.dataview.locate.locators.ColumnLocatorBuilder;
import com.torrazo.richclient.engine.dataview.locate.locators.RecordLocator;
import com.torrazo.richclient.engine.data.locate.provider.DcValueProvider;
import com.torrazo.richclient.engine.dataview.locate.providers.SearchValueProvider;
import com.torrazo.richclient.engine.dataview.locate.request.DcRequestKind;

import java.util.EnumSet;

public class RangeLocateCommand extends CachedViewCommand {
  /**
   * Chosen in execute and returned by getLocator during the search, so it is null before execute
   * runs.
   */
  private RecordLocator locator;
  private int cacheIndex;
  private String searchText;

  @Override
  protected RecordLocator getLocator() {
    return locator;
  }

  /**
   * This fetches the first row of the dataview applying the range.
   */
  @Override
  protected BinaryValue getStartPosition() {
    if (startPosition == null) {
      // Built once from the range request alone, starting from the first-row value.
      startPosition = getRuntimeView().getRangeBuilder().buildRange(isRefreshRequired(), new BinaryValue(true),
          EnumSet.of(DcRequestKind.RANGE));
    }
    return startPosition;
  }

  public RangeLocateCommand(OpenCommand command, String searchText) {
    super(command);
    cacheIndex = command.getFieldIndex();
    this.searchText = searchText;
    // Turns off the starting-record reset that the base constructor turns on.
    setSkipRefetch(false);
  }

  @Override
  public TreeNode execute() {
    DataViewColumn column = getRuntimeView().getColumns().get(cacheIndex);
    DcValueProvider provider = null;
    // Ordinary columns search through the range builder's value provider, whose previous value is
    // saved so it can be restored.
    if (!column.isVirtual() && !column.isLink()) {
      provider = getRuntimeView().getRangeBuilder().getValueProvider();
      getRuntimeView().getRangeBuilder().setValueProvider(
          new SearchValueProvider(getRuntimeView().getRangeBuilder().getBaseProvider(), searchText, column));
      // Fetched after the provider swap, so the inherited locator uses the search text.
      locator = super.getLocator();
    } else {
      // Virtual and link columns get a locator built for the column and text, and the builder's
      // provider is left unchanged.
      ColumnLocatorBuilder lookup = new ColumnLocatorBuilder(column, searchText);
      lookup.setDataView(getLocalDataView());
      lookup.setRuntimeView(getRuntimeView());
      locator = lookup.build();
    }

    // Locate mode applies only during the inherited search and is set back to default right after
    // it.
    getRuntimeView().getRangeBuilder().setMode(getRuntimeView().getRangeBuilder().locateMode);
    super.execute();
    getRuntimeView().getRangeBuilder().setMode(getRuntimeView().getRangeBuilder().defaultMode);
    // Restored only when it was swapped, so the virtual and link column path leaves the provider
    // as it was.
    if (provider != null) {
      getRuntimeView().getRangeBuilder().setValueProvider(provider);
    }
    // Always reports success; whether anything matched is shown only by the cached view.
    return new OperationResult();
  }

}
