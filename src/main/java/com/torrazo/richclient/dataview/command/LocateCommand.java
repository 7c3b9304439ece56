/*
 * Locates a record and reports whether it was found as a lookup result. getStartPosition builds a
 * combined locate-and-range value when the view has a range builder with range conditions, locate
 * conditions or task property 634, and the task allows locating; otherwise it starts from the
 * first row. A zero start position marks the result as not found. execute runs the cached-view
 * search only when locate is supported and a range builder exists. It switches the builder to
 * locate mode for the search and back to default mode afterwards. Without that support the earlier
 * resultFound value decides the outcome, which starts as true.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.commands.client.LocateEventCommand;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.monitor.TreeNode;
import com.torrazo.richclient.value.model.BinaryValue;
import com.torrazo.richclient.engine.dataview.locate.locators.RecordLocator;
import com.torrazo.richclient.engine.dataview.locate.request.DcRequestKind;
import com.torrazo.util.MsgInterface;
import com.prirara.java.elemnts.ObjectUtils;

import java.util.EnumSet;

/**
 * Locate a record in the data view
 */
public class LocateCommand extends CachedViewCommand {

  /**
   * Starts true, so a command whose execute skips the search reports success.
   */
  boolean resultFound = true;

  /**
   * Get the locator used to query for the search condition, either on the
   * client side or on the server side
   * @return the locator
   */
  @Override
  protected RecordLocator getLocator() {
    // The runtime view decides whether records are matched on the client or on the server.
    if (getRuntimeView().isClientLocate()) {
      return getRuntimeView().getClientLocator();
    }
    return getRuntimeView().getServerLocator();
  }

  public LocateCommand(Command source) {
    super(source);

    // Only a locate event command carries a key; other sources leave the inherited key unchanged.
    LocateEventCommand command = ObjectUtils.tryCast(LocateEventCommand.class, source);
    if (command != null) {
      key = command.getKey();
    }
  }

  /**
   * This fetches the first row of the dataview.
   */
  @Override
  protected BinaryValue getStartPosition() {
    if (startPosition == null) {

      // The locate request is built only when there is something to locate or range on and the
      // task permits locating.
      if ((getRuntimeView().getRangeBuilder() != null)
          && (getRuntimeView().getRangeBuilder().hasConditions() || getRuntimeView().getLocateBuilder().hasConditions()
              || getTask().hasProperty(634)) && getTask().isLocateAllowed()) {
        startPosition = getRuntimeView().getRangeBuilder().buildRange(isRefreshRequired(), new BinaryValue(true),
            EnumSet.of(DcRequestKind.LOCATE, DcRequestKind.RANGE));
      } else {
        startPosition = super.getStartPosition();
      }

      // A zero position means nothing can match, so the result is marked as not found before any
      // fetch.
      if (startPosition.isZero()) {
        resultFound = false;
      }
    }
    return startPosition;
  }

  /**
   * Run the locate in the cached view when supported
   */
  @Override
  public TreeNode execute() {
    if (getRuntimeView().isLocateSupported() && getRuntimeView().getRangeBuilder() != null) {
      getRuntimeView().getRangeBuilder().setMode(getRuntimeView().getRangeBuilder().locateMode);
      super.execute();
      // Found only when the search stored a non-zero cached view.
      if (getCachedView() != null && !getCachedView().isZero()) {
        resultFound = true;
      } else {
        resultFound = false;
      }
      // The builder is set back to default mode so later range builds are not done in locate mode.
      getRuntimeView().getRangeBuilder().setMode(getRuntimeView().getRangeBuilder().defaultMode);
    }
    // A failed locate becomes a lookup node that carries the unsuccessful-locate message.
    return resultFound ? (new LookupNode()) : (new LookupNode(MsgInterface.ML_ERR_LOCATE_UNSUCCESSFULL));
  }
}
