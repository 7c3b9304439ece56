package com.torrazo.richclient.cache2;

import com.torrazo.richclient.ClientContext;
import com.torrazo.unipaas.management.data.DataViewBase;
import com.torrazo.unipaas.management.data.FieldDef;
import com.torrazo.unipaas.management.data.FieldTableBase;
import com.torrazo.util.DataTypes;
import com.torrazo.util.Logger;
import com.torrazo.xml.XmlTokenizer;

import java.util.ArrayList;

public class FieldsTable extends FieldTableBase {

  private int     recordSize;
  private boolean dirty;

  private int     rmIdx;               // index of the first field of the record main
  private int     rmSize = -1;         // number of fields of the record main, -1 for all
  private boolean recomputeNeeded;     // the virtual fields must be computed again

  private int     explicitCount = -1;  // explicitly set count of RMs; if it is not
  // set, this is -1, otherwise this is equal to
  // fields.size()

  /*
   * Load fields to the table as long as the tokenizer supplies field elements
   */
  public void loadFields() {
    XmlTokenizer tokenizer = ClientContext.getInstance().getTokenizer();
    // Loading stops at the first tag that is not "fldh" or when no tag remains.
    while (loadField(tokenizer.getTagName())){
      // each call loads one field
    }
  }

  /**
   * Load a single field data
   * Check its element type and if is <fldh> create a field
   */
  private boolean loadField(String elementType) {
    if (elementType == null) {
      return false;
    }
    else if (elementType.equals("fldh")) {
      // Plain field definitions are created here, not Field instances, so the bulk methods below
      // skip them.
      FieldDef field = createPlainField();
      fields.add(field);
    }
    else {
      return false;
    }

    return true;
  }

  @Override
  protected FieldDef createField(DataViewBase dataView) {
    // A new field's index is its position in the table, so fields must be appended in order.
    Field field = new Field((DataView) dataView,fields.size());
    field.initialize();
    return field;
  }

  protected FieldDef createPlainField() {
    FieldDef field = new FieldDef(fields.size());
    field.initialize();
    return field;
  }

  /**
   * return the explicitly set count of RM entries, or the number of fields if it was not set
   */
  public int getFieldCount() {
    if (explicitCount == -1) {
      return fields.size();
    }
    else {
      return explicitCount;
    }
  }

  public int getRecordSize() {
    return recordSize;
  }

  public void setRecordSizes(int __count, int __recSize) {
    // The count can be set only once. A negative count is rejected only after a count was already
    // set, so a first call may store a negative count.
    if (__count < 0 && explicitCount != -1) {
      Logger.getLogger().log("in FieldsTable.setRMSize(): illegal record main size: " + __count);
    }
    else if (explicitCount >= 0) {
      Logger.getLogger().log("in FieldsTable.setRMSize(): record main size already set !");
    }
    else {
      explicitCount = __count;
      recordSize = __recSize;
    }
  }

  protected DataTypes.FieldType getFieldType(int fieldIdx) {
    return getFieldAt(fieldIdx).getDataType();
  }

  public void setAllFlags(boolean checkLink, boolean importData) {
    // Entries that are not Field instances are skipped.
    for (FieldDef field : fields) {
      if (field instanceof Field) {
        ((Field) field).markDirty(checkLink, importData);
      }
    }
  }

  public void refreshAll() {
    for (FieldDef field : fields) {
      if (field instanceof Field) {
        ((Field) field).loadValue();
      }
    }
  }

  public boolean isDirty() {
    return dirty;
  }

  public void setDirty(boolean status) {
    dirty = status;
  }

  public ArrayList<Field> getFieldsByIndex(int index) {
    ArrayList<Field> fieldsForIndex = new ArrayList<Field>();
    for (FieldDef field : fields) {
      // -1 returns the fields not associated with any runtime link.
      if (field instanceof Field && ((Field) field).getLinkIndex() == index) {
        fieldsForIndex.add((Field) field);
      }
    }

    return fieldsForIndex;
  }

  /**
   * Clear the client descriptors of all fields
   */
  public void clearClientDescriptors(){
    for (FieldDef field : fields) {
      if (field instanceof Field) {
        ((Field) field).setClientDescriptor(null);
      }
    }
  }

  /**
   * Set where the fields of the record main are ("rmpos" = "x,y"): x fields from index y
   */
  public void setRmPos(int x, int y) {
    rmSize = x;
    rmIdx = y;
  }

  public int getRmIdx() {
    return rmIdx;
  }

  /**
   * @return the number of fields of the record main: all the fields from its first one when the
   *         header did not give it
   */
  public int getRmSize() {
    if (rmSize > 0) {
      return Math.min(rmSize, fields.size() - rmIdx);
    }
    return Math.max(0, getFieldCount() - rmIdx);
  }

  /**
   * Mark the fields to be shown again
   * 
   * @param recompute the virtual fields must be computed again
   * @param forceRefresh every field is shown, changed or not
   */
  public void invalidate(boolean recompute, boolean forceRefresh) {
    if (recompute) {
      recomputeNeeded = true;
    }
    for (FieldDef field : fields) {
      if (field instanceof Field) {
        ((Field) field).markDirty(false, false);
        if (forceRefresh) {
          ((Field) field).markForceRefresh();
        }
      }
    }
    dirty = true;
  }

  public boolean isRecomputeNeeded() {
    return recomputeNeeded;
  }

  /**
   * Set the force flag of every field, and the table's dirty state, to the given value
   */
  public void resetFlags(boolean value) {
    for (FieldDef field : fields) {
      if (field instanceof Field) {
        ((Field) field).setForceFlagValue(value);
      }
    }
    dirty = value;
  }

  /**
   * Show every field; the fields are computed now
   */
  public void refreshDisplay() {
    for (FieldDef field : fields) {
      if (field instanceof Field) {
        ((Field) field).updateDisplay(false);
      }
    }
    recomputeNeeded = false;
    dirty = false;
  }
}
