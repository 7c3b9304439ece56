/*
 * Holds every optional part of a locate or view-refresh event and writes only the parts that
 * differ from their unset markers. Most integer fields use 0 as unset, but controlId and fieldId
 * use Integer.MIN_VALUE so that 0 is a real id; refreshMode uses NONE, and the strings and
 * arguments use null. The constructors choose the event: the first two always make event 295, and
 * the third takes any event code together with a view position and a key, which SearchCommand uses
 * for event 432.
 */
package com.torrazo.richclient.commands.client;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.command.EventCommand;
import com.torrazo.util.enums.LocateMode;
import com.torrazo.util.enums.RefreshMode;
import com.torrazo.xml.XmlTokenizer;

/**
 * An event command that carries a position in the task's view: the locate event (295) with its
 * record index, locate text and mode, and the view refresh events that carry the view position,
 * the number of rows, arguments and the key of a record. A local task carries the locate out
 * through LocateTask; otherwise it goes to the server.
 */
public class LocateEventCommand extends EventCommand {

  public static final int LOCATE_EVENT = 295;

  private int          recordIndex;
  private int          startIndex;
  private int          rows;
  /**
   * Starts at 1, so a locate includes the current record unless setIncludeCurrent(0) is called;
   * isSkipCurrent reads this same field.
   */
  private int          includeCurrent = 1;
  private boolean      useDefaults;
  private int          dataType;
  private boolean      toFirst;
  private RefreshMode  refreshMode  = RefreshMode.NONE;
  private LocateMode   locateMode;
  private String       locateText;
  /**
   * Integer.MIN_VALUE marks an unset id, so 0 can still be sent as ctrlid or fieldid.
   */
  private int          controlId    = Integer.MIN_VALUE;
  private int          fieldId      = Integer.MIN_VALUE;
  private ArgumentList args;

  public LocateEventCommand() {
    super(LOCATE_EVENT);
  }

  /**
   * A locate that starts at the record with the given index.
   */
  public LocateEventCommand(int recordIndex) {
    super(LOCATE_EVENT);
    this.recordIndex = recordIndex;
  }

  /**
   * An event with the given code that carries a view position and the key of a record.
   */
  public LocateEventCommand(int magicEvent, int startIndex, int key) {
    super(magicEvent);
    this.startIndex = startIndex;
    // The key is held by EventCommand, not by this class, and buildParams reads it back through
    // getKey.
    setKey(key);
  }

  public int getRecordIndex() {
    return recordIndex;
  }

  public void setRecordIndex(int recordIndex) {
    this.recordIndex = recordIndex;
  }

  /**
   * @return the index of the record the search starts from
   */
  public int getStartIndex() {
    return startIndex;
  }

  public void setStartIndex(int startIndex) {
    this.startIndex = startIndex;
  }

  public int getRows() {
    return rows;
  }

  public void setRows(int rows) {
    this.rows = rows;
  }

  public int getIncludeCurrent() {
    return includeCurrent;
  }

  public void setIncludeCurrent(int includeCurrent) {
    this.includeCurrent = includeCurrent;
  }

  /**
   * @return true when the current record is not searched again, because the caller already
   *         looked at it
   */
  public boolean isSkipCurrent() {
    return includeCurrent == 0;
  }

  public boolean isUseDefaults() {
    return useDefaults;
  }

  public void setUseDefaults(boolean useDefaults) {
    this.useDefaults = useDefaults;
  }

  public int getDataType() {
    return dataType;
  }

  public void setDataType(int dataType) {
    this.dataType = dataType;
  }

  public boolean isToFirst() {
    return toFirst;
  }

  public void setToFirst(boolean toFirst) {
    this.toFirst = toFirst;
  }

  public RefreshMode getRefreshMode() {
    return refreshMode;
  }

  public void setRefreshMode(RefreshMode refreshMode) {
    // A null mode is stored as NONE, which keeps the comparisons in getLocateMode and buildParams
    // free of null.
    this.refreshMode = (refreshMode != null ? refreshMode : RefreshMode.NONE);
  }

  /**
   * @return the locate mode set on the command, or else the one that follows from the refresh
   *         mode: from the first record when toFirst is set, at the current location, or by the
   *         task's own locate
   */
  public LocateMode getLocateMode() {
    // An explicit mode wins, then toFirst, then a CURRENT_LOCATION refresh. For example, toFirst
    // true with refresh CURRENT_LOCATION gives FIRST_RECORD, and setLocateMode(null) brings back
    // this derived mode.
    if (locateMode != null)
      return locateMode;
    if (toFirst)
      return LocateMode.FIRST_RECORD;
    if (refreshMode == RefreshMode.CURRENT_LOCATION)
      return LocateMode.CURRENT_LOCATION;
    return LocateMode.USE_TASK_LOCATE;
  }

  public void setLocateMode(LocateMode locateMode) {
    this.locateMode = locateMode;
  }

  public String getLocateText() {
    return locateText;
  }

  public void setLocateText(String locateText) {
    this.locateText = locateText;
  }

  public int getControlId() {
    return controlId;
  }

  public void setControlId(int controlId) {
    this.controlId = controlId;
  }

  public int getFieldId() {
    return fieldId;
  }

  public void setFieldId(int fieldId) {
    this.fieldId = fieldId;
  }

  public ArgumentList getArgs() {
    return args;
  }

  public void setArgs(ArgumentList args) {
    this.args = args;
  }

  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    StringBuilder sb = new StringBuilder(super.buildParams(hasData));
    // For new LocateEventCommand(7) with key 0 and nothing else set, this appends recidx="7"
    // incCurrent="1" after EventCommand's parameters, and nothing more.
    if (getKey() != 0)
      sb.append(" key=\"").append(getKey()).append('"');
    if (getRecordIndex() != 0)
      sb.append(" recidx=\"").append(getRecordIndex()).append('"');
    if (getStartIndex() != 0)
      sb.append(" dvpos=\"").append(getStartIndex()).append('"');
    if (getRows() != 0)
      sb.append(" rows=\"").append(getRows()).append('"');
    // These four attributes belong to event 295 only, so other events such as 432 never send them;
    // incCurrent is written even at its default of 1.
    if (getMagicEvent() == LOCATE_EVENT) {
      sb.append(" incCurrent=\"").append(getIncludeCurrent()).append('"');
      if (isUseDefaults())
        sb.append(" useDefaults=\"1\"");
      if (getDataType() != 0)
        sb.append(" datatype=\"").append(getDataType()).append('"');
      if (isToFirst())
        sb.append(" toFirst=\"1\"");
    }
    if (getRefreshMode() != RefreshMode.NONE)
      sb.append(" realRefresh=\"").append(getRefreshMode().getValue()).append('"');
    if (getLocateText() != null)
      sb.append(" val=\"").append(XmlTokenizer.escape(getLocateText())).append('"');
    if (getControlId() != Integer.MIN_VALUE)
      sb.append(" ctrlid=\"").append(getControlId()).append('"');
    if (getFieldId() != Integer.MIN_VALUE)
      sb.append(" fieldid=\"").append(getFieldId()).append('"');
    // An empty argument list is treated like no list; a non-empty one is sent as its escaped
    // descriptor string.
    if (getArgs() != null && getArgs().size() > 0)
      sb.append(" arglist=\"").append(XmlTokenizer.escape(getArgs().toDescriptorString(false))).append('"');
    return sb.toString();
  }
}
