/*
 * Builds event 268 from a field, a direction, a row key and an optional validate flag, appended
 * after the event parameters that EventCommand builds. The row index is not stored in this class:
 * setRowIndex and getRowIndex go through the key that EventCommand holds, so setKey and
 * setRowIndex overwrite each other.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;

/**
 * The sort-at-current-location event (268) of a task: it sorts the view by the column of the
 * given field, in the given direction (0 ascending), and keeps the record with the given key
 * (row) current.
 */
public class RowCommand extends EventCommand {

  public static final int ROW_EVENT = 268;

  private int fieldIndex;
  private int direction;
  private int validate;

  public RowCommand() {
    super(ROW_EVENT);
  }

  /**
   * @return the index of the field to sort by
   */
  public int getFieldIndex() {
    return fieldIndex;
  }

  public void setReferenceLocation(int referenceLocation) {
    this.fieldIndex = referenceLocation;
  }

  /**
   * @return the sort direction: 0 ascending, otherwise descending
   */
  public int getDirection() {
    return direction;
  }

  public void setLogical(int isLogical) {
    this.direction = isLogical;
  }

  /**
   * The row index is the key of the record that stays current.
   */
  public void setRowIndex(int rowIndex) {
    setKey(rowIndex);
  }

  public int getRowIndex() {
    return getKey();
  }

  public int getValidate() {
    return validate;
  }

  public void setValidate(int validate) {
    this.validate = validate;
  }

  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    final CommandBuilder cmdBuilder = new CommandBuilder();
    cmdBuilder.addFieldId(getFieldIndex());
    cmdBuilder.addIntAttribute("direction", getDirection());
    cmdBuilder.addKey(getKey());
    // validate is written only when nonzero; for field 2, direction 1 and row 15 with validate 0,
    // the builder adds field id 2, direction 1 and key 15, and no validate attribute.
    if (getValidate() != 0)
      cmdBuilder.addIntAttribute("validate", getValidate());
    return super.buildParams(hasData) + cmdBuilder.build();
  }
}
