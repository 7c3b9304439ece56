/*
 * Sends the RECOMPUTE_UNIT control command with a unit id and a record id. The constructor takes
 * unitId before recordId, and buildParams also writes unitid first, so new RecomputeUnitCommand(t,
 * 4, 9) appends unitid="4" recid="9".
 */
package com.torrazo.richclient.commands.client;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.command.ControlCommand;
import com.torrazo.richclient.data.dataview.DataViewCommandType;

/**
 * Recomputes one unit (the fields that depend on a link or a subform) of a record of a task's
 * view; the record is given by its id.
 */
public class RecomputeUnitCommand extends ControlCommand {

  private int recordId;
  private int unitId;

  public RecomputeUnitCommand() {
    super(DataViewCommandType.RECOMPUTE_UNIT);
  }

  public RecomputeUnitCommand(String taskId, int unitId, int recordId) {
    this();
    setTaskId(taskId);
    this.unitId = unitId;
    this.recordId = recordId;
  }

  public int getRecordId() {
    return recordId;
  }

  public void setRecordId(int recordId) {
    this.recordId = recordId;
  }

  public int getUnitId() {
    return unitId;
  }

  public void setUnitId(int unitId) {
    this.unitId = unitId;
  }

  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    // Both ids are always written, including 0 for an id that was never set.
    return super.buildParams(hasData) + " unitid=\"" + getUnitId() + "\" recid=\"" + getRecordId() + "\"";
  }
}
