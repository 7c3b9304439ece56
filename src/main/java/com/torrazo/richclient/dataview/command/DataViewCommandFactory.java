/*
 * Turns client commands into the data-view commands that run them, then wires each result to this
 * factory's DcDataView and the client-wide local manager. createCommand dispatches on runtime type
 * in a fixed order: transaction commands, control commands by command type, event commands by
 * numeric event code, and exec-operation commands only for operation code 9. Unknown control types
 * and event codes are logged and give null, as does any other command type, so callers must handle
 * null. setDataView has to be called first when a mode or recompute command may arrive, because
 * their creation reads a record from the view's task.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.commands.client.AddLocCommand;
import com.torrazo.richclient.command.ControlCommand;
import com.torrazo.richclient.commands.client.DVtoDS;
import com.torrazo.richclient.commands.client.DeleteCommand;
import com.torrazo.richclient.commands.client.DisconnectCommand;
import com.torrazo.richclient.command.EventCommand;
import com.torrazo.richclient.command.ExecOperCommand;
import com.torrazo.richclient.command.ExecuteCommand;
import com.torrazo.richclient.commands.client.LocateEventCommand;
import com.torrazo.richclient.command.ModeCommand;
import com.torrazo.richclient.command.OpenCommand;
import com.torrazo.richclient.commands.client.RecomputeUnitCommand;
import com.torrazo.richclient.command.RowCommand;
import com.torrazo.richclient.command.SearchCommand;
import com.torrazo.richclient.command.RunCommand;
import com.torrazo.richclient.command.SelectCommand;
import com.torrazo.richclient.command.SubformCommand;
import com.torrazo.richclient.commands.client.SqlExeCommand;
import com.torrazo.richclient.command.TransCommand;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.datacache.DcDataView;
import com.torrazo.richclient.engine.dataview.gateway.commands.DbDisconnectCommand;
import com.torrazo.util.Logger;

public class DataViewCommandFactory {

  /** caller of the command */
  private DcDataView dataView;

  /**
   * Get the DcDataView
   * @return the data view
   */
  public final DcDataView getDataView() {
    return dataView;
  }

  /**
   * Set the DcDataView
   * @param dataView
   */
  public final void setDataView(DcDataView dataView) {
    this.dataView = dataView;
  }

  /**
   * Transform the given command into the respective data view command
   * @param command
   * @return data view command for the given command, or null
   */
  public final DataViewCommandBase createCommand(Command command) {
    // Checks run in this order and the first matching type wins.
    DataViewCommandBase cmd = null;
    if (command instanceof TransCommand) {
      cmd = new TransactionTask((TransCommand) command);
    } else if (command instanceof ControlCommand) {
      cmd = createDataViewCommand((ControlCommand) command);
    } else if (command instanceof EventCommand) {
      cmd = createChunkCommand((EventCommand) command);
    } else if (command instanceof ExecOperCommand) {
      ExecOperCommand execOper = (ExecOperCommand) command;
      // A null option set, or any operation other than 9, leaves the result null.
      if (execOper.getOperOptions() != null && execOper.getOperOptions().getOperation() == 9) {
        cmd = new ValidateDataSourceTask(execOper);
      }
    }

    // Only a created command is wired; the local manager comes from the ClientContext singleton.
    if (cmd != null) {
      cmd.setDataView(this.getDataView());
      cmd.setLocalManager(ClientContext.getInstance().getLocalManager());
    }
    return cmd;
  }

  /**
   * Create the command for the given event command
   * @param command
   * @return command for the event, or null for an unknown event
   */
  private DataViewCommandBase createChunkCommand(EventCommand command) {
    DataViewCommandBase retVal;
    // For example, event 1015 gives AfterStartingRecordRefreshCommand, which clears the current
    // record and always refreshes, while 1016 gives AfterStartingRecordCommand, which does not
    // refresh. Several cases cast the command to a narrower class, so a command of another class
    // under such a code throws ClassCastException.
    switch (command.getMagicEvent()) {
      case 31:
        retVal = new RecordExitTask(command);
        break;
      case 122:
        retVal = new IncrementalSearchCommand((OpenCommand) command);
        break;
      case 165:
        retVal = new RecordPrefixTask(command);
        break;
      case 268:
        retVal = new CurrentLocationCommand((RowCommand) command);
        break;
      case 387:
        retVal = new SelectTask((SelectCommand) command);
        break;
      case 432:
        retVal = new SearchTask((SearchCommand) command);
        break;
      case 571:
        retVal = new ExecuteTask((ExecuteCommand) command);
        break;
      case 1020:
        retVal = new ModeTask((ModeCommand) command);
        // The mode task needs the record the command's key points to, read from the task's view,
        // which must be a DataView.
        DcDataView dcDataView = getDataView();
        DataView dataView = (DataView) dcDataView.getTask().getDataView();
        ((ModeTask) retVal).setRecord(dataView.getRecAt(command.getKey()));
        break;
      case 293:
        retVal = new RefreshTask(command);
        break;
      case 294:
        retVal = new InvalidateTask(command);
        break;
      case 295:
        retVal = new LocateTask((LocateEventCommand) command);
        break;
      case 1013:
        retVal = new StartingRecordCommand(command);
        break;
      case 1014:
        retVal = new OnStartingRecordCommand(command);
        break;
      case 1015:
        retVal = new AfterStartingRecordRefreshCommand(command);
        break;
      case 1016:
        retVal = new AfterStartingRecordCommand(command);
        break;
      // An unknown event code is logged and gives no command.
      default:
        Logger.getInstance().writeError("in DataView.fetchChunkFromServer() unknown magicEvent: " + command.getMagicEvent());
        retVal = null;
        break;
    }

    return retVal;
  }

  /**
   * Create command responsible for executing DV control operations
   * @param command - ControlCommand that might be arrived from either the
   *          client/server
   * @return - Command responsible for executing the control operation
   */
  private DataViewCommandBase createDataViewCommand(ControlCommand command) {
    // Stays null for any command type without a case.
    DataViewCommandBase retVal = null;
    switch (command.getCommandType()) {
      case INIT:
        retVal = new InitTask(command);
        break;
      case INIT_DATA_CONTROL_VIEWS:
        retVal = new InitDataControlViewsTask(command);
        break;
      case CLEAR:
        retVal = new ClearTask(command);
        break;
      case PREPARE:
        retVal = new PrepareTask(command);
        break;
      case FIRST_CHUNK:
        retVal = new FirstChunkCommand(command);
        break;
      case RECOMPUTE_UNIT: {
        // Like the mode case, the record is looked up by the command's record id in the task's
        // DataView before the task is returned.
        RecomputeUnitCommand recomputeCommand = (RecomputeUnitCommand) command;
        retVal = new RecomputeUnitTask(recomputeCommand);
        ((RecomputeUnitTask) retVal).setRecord(
            ((DataView) getDataView().getTask().getDataView()).getRecAt(recomputeCommand.getRecordId()));
        break;
      }
      case EXECUTE_LOCAL_UPDATES:
        retVal = new ExecuteLocalUpdatesTask(command);
        break;
      case OPEN_TRANSACTION:
        retVal = new OpenTransactionTask(command);
        break;
      case CLOSE_TRANSACTION:
        retVal = new CloseTransactionTask(command);
        break;
      case ADD_USER_RANGE:
        retVal = new AddUserRangeTask((SubformCommand) command);
        break;
      case RESET_USER_RANGE:
        retVal = new ResetUserRangeTask(command);
        break;
      case DB_DISCONNECT:
        retVal = new DbDisconnectCommand((DisconnectCommand) command);
        break;
      case ADD_USER_LOCATE:
        retVal = new AddUserLocateTask((AddLocCommand) command);
        break;
      case ADD_USER_SORT:
        retVal = new AddUserSortTask((RunCommand) command);
        break;
      case RESET_USER_LOCATE:
        retVal = new ResetUserLocateTask(command);
        break;
      case RESET_USER_SORT:
        retVal = new ResetUserSortTask(command);
        break;
      case DB_DELETE:
        retVal = new DbDeleteTask((DeleteCommand) command);
        break;
      case DATAVIEW_TO_DATASOURCE:
        retVal = new DataViewToDataSourceTask((DVtoDS) command);
        break;
      case FETCH_ALL:
        retVal = new FetchAllTask(command);
        break;
      case SQL_EXECUTE:
        retVal = new SqlExecuteTask((SqlExeCommand) command);
        break;
      // The error is logged and null is returned.
      default:
        Logger.getInstance().writeError("in DataView.createDataViewCommand() unknown command: " + command.getCommandType());
    }

    return retVal;
  }
}
