package com.torrazo.richclient.cache2;

import com.prirara.java.elemnts.Ref;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.richclient.ActionHelper;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.argument.Boundary;
import com.torrazo.richclient.argument.ClientDescriptor;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.TaskControl;
import com.torrazo.richclient.events.Event2;
import com.torrazo.richclient.expression.ConditionFlag;
import com.torrazo.richclient.expression.Expression;
import com.torrazo.richclient.expression.ExpressionEvaluator;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.management.data.BlobCodec;
import com.torrazo.unipaas.management.data.PackedDecimal;
import com.torrazo.unipaas.management.data.TaskField;
import com.torrazo.unipaas.management.data.VectorType;
import com.torrazo.unipaas.management.expression.ExpressionEvaluator.ExpValue;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.util.DataTypes;
import com.torrazo.util.ErrorCodes;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.StringUtils2;
import com.torrazo.util.TextWidthUtils;
import com.torrazo.xml.XmlTokenizer;

import java.util.ArrayList;

public class Field extends TaskField {

  private static PackedDecimal    keyZero;
  private static PackedDecimal    keyOne;

  private boolean                 needsReload = true;    // true while the field's value must be reloaded from the current record

  private boolean                 virtual;
  private boolean                 linkCreate;
  private boolean                 param;
  private boolean                 modified;              // the value was changed and not yet applied
  private boolean                 fieldUpdated;          // the value was applied to the record
  private boolean                 handlerVariable;       // the field is a variable of an event handler
  private String                  picture;
  public int                      cachedFieldId;         // set from the "cachedFldId" attribute
  public Boundary              locateCtrl;            // is not null when the field is used in locate (it is a locate field)
  Boundary              rangeCtrl;

  private String                  tableName;
  private String                  lastValue;             // value remembered on the last load
  private boolean                 lastValueBoolean;      // selected status remembered on the last load

  private boolean                 virAsReal;
  private boolean                 forceFlag;
  private boolean                 linkCreated;
  private ClientDescriptor        clientDescriptor;      // descriptor used to propagate value changes to client tasks
  private int          lastHandle;            // blob length last applied to a .NET field
  private boolean                 pendingSync;
  private FormControl   fieldHandler;          // the form of the field's task
  private boolean                 forceRefresh;
  private boolean                 locked;
  private boolean updating;                     // true is set during evaluation of the field's expression
  private boolean refreshingLinked;             // true while the linked value is being refreshed
  private Expression    valueProvider;         // field's init expression if any

  private boolean                 linkFld;               // true for a runtime link field
  private int                     linkIndex = -1;        // the index of the runtime link, with which this field is associated
  private int                     indexInTable = -1; // index of column in external table
  private ConditionFlag           linkExpression;        // field contains the linking expression

  public int getCachedFieldId() {
    return cachedFieldId;
  }

  protected Field(DataView dataView, int index) {
    super(index);
    // The shared keys are created lazily by the first constructed field and are never reset
    // afterwards. This check is not synchronized.
    if (keyZero == null) {
      keyZero = new PackedDecimal();
      keyOne  = new PackedDecimal();
      keyZero.setInt(0);
      keyOne.setInt(1);
    }
    this.dataView = dataView;
    linkExpression = new ConditionFlag(false);

    formatted = FieldFormatter.getInstance().formatValueWithPad("693961", null, new Picture("6",
             DataTypes.FieldType.NUMERIC, getTask().getTaskIsn()), getTask().getTaskIsn(),
             BlobCodec.CODE_ZERO);
  }

  // used for locate and range
  public Boundary getRangeCtrl() {
    return rangeCtrl;
  }

  public boolean isVirAsReal() {
    return virAsReal;
  }

  public boolean isForceFlag() {
    return forceFlag;
  }

  public void setForceFlag(boolean r) {
    forceFlag = r;
  }

  public boolean isVirtual() {
    return virtual;
  }

  public int getIndexInTable() {
    return indexInTable;
  }

  /**
   * Initialize the field according to the element list given
   */

  @Override
  public void initElements(ArrayList<String> elems) {
    super.initElements(elems);
    
    DataTypes.FieldType ft = getFieldType();     
    if(ft == DataTypes.FieldType.DOTNET){
      // nothing more to do for .net fields here
    }
  }

  /**
   * Handle field attributes
   */
  @Override
  protected boolean handleAttribute(String attr, String value, String tagName, Integer tagType) {

    if (!super.handleAttribute(attr, value, tagName, tagType)) {
      // The value is split on commas for every attribute, but only "cachedFldId", "locate" and
      // "range" read the parts; those three need at least two comma-separated parts or indexing
      // throws.
      String[] vas = StringUtils2.splitOn(value, ",");
      if (attr.equals("virtual")) {
        virtual = XmlTokenizer.parseIntValue(value) == 0 ? false : true;
      }
      else if (attr.equals("param")) {
        param = XmlTokenizer.parseIntValue(value) == 0 ? false : true;
        // The check depends on attribute order: "virtual" must be handled before "param",
        // otherwise a virtual parameter is rejected because virtual is still false.
        if (!virtual && param) {      // only a virtual field may be a parameter
          throw rethrow(new Exception("in Field.initElements(): non virtual field is defined as a parameter"));
        }
      }
      else if (attr.equals("vir_as_real")) {
        virAsReal = XmlTokenizer.parseBoolValue(value);
      }
      else if (attr.equals("link_create")) {
        linkCreate = XmlTokenizer.parseBoolValue(value);
      }
      else if (attr.equals("link_exp")) {
        linkExpression.parse(((Task) getTask()), value);
      }
      else if (attr.equals("table_name")) {
        tableName = XmlTokenizer.unescape(value);
      }
      else if (attr.equals("index_in_table")) {
        indexInTable = XmlTokenizer.parseIntValue(value);
      }
      else if (attr.equals("init")) {
        int evNo = XmlTokenizer.parseIntValue(value);
        valueProvider = ((Task) getTask()).getExpression(evNo);
      }
      else if (attr.equals("name")) {
        // accepted, nothing to store
      }
      else if (attr.equals("picture")) {
        picture = XmlTokenizer.unescape(value);
      }
      else if (attr.equals("cachedFldId")) {
        // Only the second comma-separated part is used as the id; the first is ignored here.
        cachedFieldId = Integer.parseInt(vas[1]);
      }
      else if (attr.equals("locate")) {
        // Locate Control
        locateCtrl = new Boundary(((Task) getTask()), Integer.parseInt(vas[1]),
                 Integer.parseInt(vas[0]), getDataType(), this.getFieldOffset(),getCachedFieldId());
      }
      else if (attr.equals("range")) {
        // Same part order and same dependence on "cachedFldId" as the locate boundary.
        rangeCtrl = new Boundary(((Task) getTask()), Integer.parseInt(vas[1]),
                 Integer.parseInt(vas[0]), getDataType(), this.getFieldOffset(),getCachedFieldId());
      }
      else if (attr.equals("link")) {
        linkIndex = Integer.parseInt(value);
      }
      else if (attr.equals("isLinkFld")) {
        linkFld = XmlTokenizer.parseBoolValue(value);
      }
      else {
        // Returning false tells the caller that neither this class nor the base class recognised
        // the attribute.
        return false;
      }
    }
    return true;
  }

  public void setClientDescriptor(ClientDescriptor clientDescriptor) {
    this.clientDescriptor = clientDescriptor;
  }

  /**
   * remove the given task from the descriptor's clients list
   */
  public void detachClient(Task task) {
    if (clientDescriptor != null) {
      clientDescriptor.removeTask(task);
    }
  }

  /**
   * add the given task at the descriptor's clients list, create the descriptor if needed
   */
  public void attachClient(Task task) {
    if (clientDescriptor == null) { // if the field info was not configured yet
      clientDescriptor = new ClientDescriptor();
      clientDescriptor.setTask((Task) getTask());
      clientDescriptor.setField(this);
      clientDescriptor.setMode(ClientDescriptor.Mode.CLIENT);
    }
    clientDescriptor.addTask(task);
  }

  /**
   * Marks a virtual field without init expression for sync when it gets an enabled control
   */
  @Override
  public void addField(ControlBase ctrl) {
    setControl(ctrl);
  }

  public void setControl(ControlBase ctrl) {
    super.addField(ctrl);
    // A null control throws here, because the base setter is called first and isEnabled is then
    // invoked on it.
    if (virtual && ctrl.isEnabled() && (valueProvider == null)) {
      pendingSync = true;
    }
  }

  /**
   *
   * Update the associated control with new value etc.
   * @param force if true then force to update the control with the field's value
   */
  public void updateDisplay(boolean force) {
    String value = getCurrentValue(false);
    boolean selected = autoSelect;

    // check if this is a new blank row on display mode in a create link
    // session, this means this link values shouldn't be displayed
    Record fr = (Record) dataView.getCurrentRow();
    // The value of a link-create field is hidden only on a new row, in display mode 'C', and only
    // when the caller does not force the update.
    boolean mustReset = linkCreate && fr.isNewRow() && !force && (((Task) getTask()).getDisplayMode() == 'C');

    if (fieldHandler == null) {
      fieldHandler = (FormControl) getControl();
    }
    // While the form is closing or the task context is already displayed, the reset is cancelled
    // so the existing value is kept.
    if ((fieldHandler != null && fieldHandler
        .isClosing()) || ClientContext.getInstance().getTaskContext().isDisplayed()) {
      mustReset = false;
    }

    Event2 ev = ClientContext.getInstance().getTaskContext().getCurrentEvent();
    // Only the event type 33 counts as a change-value notification that lets a 'C' mode task
    // re-evaluate its field.
    boolean supportChangeValListening = ev != null && ev.getEventType() == 33;    

    // The init expression or the blank reset is applied only when every group holds: the field is
    // not virtual-as-real, the form is not closing, a reason to recompute exists, the row is not
    // locked in an active view, and the row state allows computing.
    if (!virAsReal && ((fieldHandler == null || !fieldHandler.isClosing()) &&
        (virtual || ((Task)getTask()).getDisplayMode() == 'C' && supportChangeValListening
         || force || mustReset || (fr.isEditing() && !fr.isForced())) &&
        (!((Task)getTask()).getDataView().isActive() || ((Task)getTask()).getDataView().isActive() &&
         !isCurrentRowLocked()) &&
        (virtual || ((Task)getTask()).getDisplayMode() == 'C' ||
         ((DataView)dataView).isComputeByCursor() ||
         !fr.isNewRow() || mustReset ||
         fr.isBusy()))
    ) {
      if (valueProvider != null) { // if the init expression is set
        Ref<String> sref = new Ref<>(value);
        Ref<Boolean> sbref = new Ref<>(selected);
        resolveValue(sref ,sbref);
        value=sref.value;
        selected = sbref.value;
      }
      else if (mustReset) {
        value = getBlankValue(); // blank value on the new row in display mode
      }
    }

    // The value shown on the first display after a reload becomes the baseline that valueChanged
    // compares against.
    if (needsReload) {
      lastValue = value;
      lastValueBoolean = selected;
    }

    // Only a forced update of a non-virtual field is marked as not edited on the record.
    applyValue(value, selected, force, false, force && !virtual, false, false);
  }

  /**
   * Evaluate the init expression
   * @param sref
   * @param sbref
   */
  public void resolveValue(Ref<String> sref, Ref<Boolean> sbref) {
    Expression provider = this.valueProvider;
    GeneralUtils.assertTrue(provider != null);

    try {
      // The flag is set around the evaluation so that isUpdating reports true while the expression
      // runs; finally clears it even if evaluation throws.
      updating = true;//in order to prevent loop expression
      // The expression is read from the field again rather than from the local copy, so a null
      // provider throws here after the flag call.
      sref.value = valueProvider.evaluateString(getFieldType(), fieldLength);
    } finally{
      updating = false;
    }
    // A null result from the expression means the value is selected (set) rather than a real
    // value.
    sbref.value = sref.value != null ? false:true;

    // For a stored field with no expression result, the field's current value is used in place of
    // null.
    if (sbref.value.booleanValue() && isStored())
      sref.value = getCurrentValue(false);
  }

  /**
   * Return value which is currently at the current record. While the task uses old values the table value is returned
   */
  public String getCurrentValue(boolean ignoreLinkStatus) {

    // While the task uses old values, the value comes straight from the current or pending record
    // and the cached name is bypassed.
    if (((Task)getTask()).isUseOldValues())
      return getTableValue();
    if (needsReload)
      loadValue();
    if (autoSelect) {
      name = getDisplayValue(ignoreLinkStatus);
    }
    return name;
   }

 private boolean valueChanged(String val, boolean selected) {
    // With no baseline loaded yet, this is always false. Otherwise it is true when either the text
    // or the selected status differs from the last load.
    return ((lastValue != null) && !(lastValue.equals(val) && (lastValueBoolean == selected)));
  }

  /**
   * load the field's value from the field's current record
   */
  public void loadValue() {
    Record rec = (Record) dataView.getCurrentRow();
      if (rec != null) {
        // .NET fields do not copy the record value into the name. Only the blob length is tracked,
        // and it is applied once per change of a nonzero length.
        if (getFieldType() != DataTypes.FieldType.DOTNET) {
          name = rec.getValue(fieldIndex);
          autoSelect = rec.isFieldSet(fieldIndex);
        } else {
          String oldValue = rec.getValue(fieldIndex);
          boolean doCheck = false;
          if (BlobCodec.isBlob(oldValue)) {
            int blobLength = BlobCodec.getBlobLength(oldValue);
            if (blobLength != 0 && blobLength != BlobCodec.getBlobLength(name)) {
              checkFlagNever(blobLength, true);
              lastHandle = blobLength;
              doCheck = true;
            }
          }
          if (!doCheck && !TextUtils.isEmpty(BlobCodec.getContentType(oldValue))) checkNullFlag(null, true);
        }
      }
      // A pending-sync field whose loaded value differs from the previous baseline hides the row,
      // but only after the form has been resolved.
      if (needsReload) {
        if (rec != null && pendingSync && valueChanged(name, autoSelect) && fieldHandler != null) {
          rec.setHidden(true);
        }
        // reset flags
        lastValue = name;
        lastValueBoolean = autoSelect;
        needsReload = false;
    }
    // Any cached vector parsed from the old value is dropped, so the next blob element access
    // parses the new value.
    query = null; // not evaluated
  }

  /**
   * get the field's value from the data view's current or pending record
   */
  public String getTableValue() {
    Record rec = ((DataView) dataView).getCurrOrPendingRec();
    // A set field flag on the record yields the empty value instead of the stored text.
    if (rec.isFieldSet(fieldIndex)) { // if value is empty
      return getEmptyValue();
    }
    String val = rec.getValue(fieldIndex);
    return val;
  }

  /**
   * return the flag of this field in the data view's current or pending record
   */
  public boolean hasLinkValue() {
    Record rec = ((DataView) dataView).getCurrOrPendingRec();
    return rec.isFieldSet(fieldIndex);
  }

  /**
   * return a string representing the field's value at the given index in current data view's rows
   */
  public String getValueAt(int index) {
    Record rec = (Record) dataView.getRowAt(index);
    String value = rec.getValue(fieldIndex);
    // The record value is read before the flag check but is returned only when the flag is clear;
    // when it is set, the display value is returned.
    if (rec.isFieldSet(fieldIndex)) { // if value is empty
      return getDisplayValue(false);
    }
    return value;
  }

  public boolean isLinkCreated() {
    return linkCreated;
  }

  /**
   * return the flag of the field at the given index in current data view's rows
   */
  public boolean isLinkValueAt(int index) {
    Record rec = (Record) dataView.getRowAt(index);
    return rec.isFieldSet(fieldIndex);
  }

  /**
   * compare the given value to the field's value at the given index in current data view's rows
   */
  public boolean checkValueAt(String v2, boolean n2, DataTypes.FieldType type, int index) {
    boolean res = false;
    Record row = (Record) dataView.getRowAt(index);
    if (row != null) {
      String v1 = row.getValue(fieldIndex);
      boolean n1 = row.isFieldSet(fieldIndex);
      res = ExpressionEvaluator.evaluateCompare(v1, n1, getFieldType(), v2, n2,type);
    }
    return res;
  }

  /**
   * Get the default value of the field: the current value of a virtual field without init expression,
   * otherwise the blank value, or null when importing data
   */
  protected String getDefaultValue(boolean importData) {
    String defaultValue;
    // Real fields and virtual fields with an init expression start blank. Importing data gives
    // null so no default overwrites the imported value.
    if (!virtual || valueProvider != null) {
      if (!importData) {
        defaultValue = getBlankValue();
      }
      else {
        defaultValue = null;
      }
    }
    else {
      // value of a virtual field is the current value
      defaultValue = name;
    }
    return defaultValue;
  }

 public void setValueShort(String newVal,boolean selected, boolean updateActual,boolean refreshCtrl,boolean ignoreDisplayValue){
   setValue(newVal, selected, updateActual, refreshCtrl, ignoreDisplayValue, false);
 }

  /**
   * Set the field's value.
   * @param selected is a new value selected
   * @param updateActual if true, the record is updated and the form is refreshed
   */
  public void setValue(String newVal,boolean selected, boolean updateActual,boolean refreshCtrl,boolean ignoreDisplayValue, boolean channelChange){
 
    Task task = ((Task) getTask());
    // The recursion depth counts nested setValue calls; only the outermost call at depth 1
    // refreshes the form or marks it for checking.
    if (task != null)
      task.setRecursionDepth(task.getRefDepth() + 1);
    try {
      // Any non-virtual field set through this path is treated as not edited.
      boolean truthValue = applyValue(newVal, selected, updateActual, refreshCtrl, !virtual, ignoreDisplayValue, channelChange);

      if (task != null && task.getRefDepth() == 1 && fieldHandler != null && !forceFlag) {
        if (updateActual && truthValue) fieldHandler.refreshDisplay();
        if (task.isInteractive())
          fieldHandler.setNeedsCheck(true);
      }
    } finally {
      // The depth is restored on return and also when applyValue throws.
      if (task != null)
        task.setRecursionDepth(task.getRefDepth() - 1);
    }
  }

  /**
   * Continue of set value.
   * @param updateForm if true, the record is updated
   * @param selected is a new value selected
   * @param notEdited The changed field is marked as forced on the record when true
   */
   private boolean applyValue(String newVal, boolean selected, boolean updateForm,boolean refreshCtrl, boolean notEdited, boolean ignoreDisplayValue, boolean channelChange) {
    String value = newVal;
    TaskControl cd = findRecordDescriptor();
    boolean isParameterAndUpdate = updateForm || channelChange;
    Field field = this;
    Task task = (Task) getTask();

    if (fieldHandler == null) {
      fieldHandler = (FormControl) getControl();
    }

    // A selected value on a non-stored field becomes the blank, unselected value; blob vectors are
    // exempt.
    if (selected && !isStored() && (getFieldType() != DataTypes.FieldType.BLOB_VECTOR)) {
      value = getBlankValue();
      selected = false;
    }

    // A numeric value is rounded to the decimals of the field's picture before it is stored. For
    // example, a picture with two decimals turns 1.005 into 1.01 or 1.00 as PackedDecimal rounding
    // decides.
    if (getFieldType() == DataTypes.FieldType.NUMERIC && value != null && !PackedDecimal.isNull(value)) {
      // round the value so it fits the field's picture
      PackedDecimal number = new PackedDecimal(value);
      number.roundTo(new Picture(picture, getFieldType(),getTask().getTaskIsn()).getDecimals());
      value = number.toHex();
    }

    Record fr = (Record) dataView.getCurrentRow();
    if (fr == null) {
      throw rethrow(new Exception(ClientContext.getInstance().getMessage(ErrorCodes.MSG_NO_RECORD)));
    }

    // A non-virtual field is left unchanged and true is returned when the task is in mode 'E' and
    // not enabled, or when the row is a read-only new row.
    if (!isVirtual() &&
        (task.getDisplayMode() == 'E' && !ClientContext.getInstance().getSettings().isTaskEnabled(task.getTaskIsn()) ||
              (fr.isReadOnly() && fr.isNewRow()))) {
      return true;
    }

    ArgumentList args = null;

    if (isParameterAndUpdate && isForceRefresh()) {
      // The first argument is 0 when the record descriptor is open and 1 otherwise. The second is
      // the field's value before this change, because the name is overwritten below.
      args = new ArgumentList(new ExpValue[] {
        new ExpValue(DataTypes.FieldType.NUMERIC, false, ((cd != null && cd.isOpened()) ? keyZero.toHex() : keyOne.toHex())),
        new ExpValue(getDataType(), isValueSet(), getCurrentValue(false))
      });
    }

    if (cd != null) {
      cd.setRefreshBlocked(false);
    }

    // With text width measuring on, alpha values are cut to the field width by measured width
    // instead of by character count.
    if (getFieldType() == DataTypes.FieldType.ALPHA && TextWidthUtils.isEnabled()) {
      if (value != null && TextWidthUtils.measure(value) != fieldLength){
        name = TextWidthUtils.truncate(value, fieldLength);
      }
      else 
        name = value;
    }
    else {
      int fillSize;
      if (value != null) {
        // fillSize is the number of characters the value is short of the field length. For
        // example, length 10 with "abc" gives 7, and with 12 characters it gives -2.
        fillSize = (fieldLength - value.length());
      }
      else {
        fillSize = 0;
      }
      // Only non-blob, non-.NET values longer than the field are cut to fieldLength characters.
      if (value != null && getFieldType() != DataTypes.FieldType.BLOB && getFieldType() != DataTypes.FieldType.BLOB_VECTOR && fillSize < 0 && getFieldType() != DataTypes.FieldType.DOTNET) {
        // value is longer than the field
        name = value.substring(0, fieldLength);
      }
      else if ((getFieldType() == DataTypes.FieldType.ALPHA || getFieldType() == DataTypes.FieldType.UNICODE) && fillSize > 0) {
        // fill alpha fields
        name = value + new String(fillBuffer, 0, fillSize);
      }
      else {
        if (getFieldType() == DataTypes.FieldType.BLOB) {
          // A blob is merged into the existing blob header, so a null name is first replaced by
          // the empty value.
          if (name == null) {
            name = getEmptyValue();
          }
          name = BlobCodec.convertBlob(name, value);
        }
        else
          name = value;
      }
    }
    // true if the new value equals the record's value
    boolean rc = false;

     // rc becomes true when the new value and selected status equal what the record already holds.
     // .NET fields are never compared, so rc stays false for them.
     if (getFieldType() != DataTypes.FieldType.DOTNET) {
        String recValue = fr.getValue(fieldIndex);
        boolean currAutoSelect = autoSelect;
        // The record's own flag is compared only for a plain, non-display update with no init
        // expression; otherwise the field's cached status is used.
        boolean recSelected = !updateForm && !ignoreDisplayValue && this.valueProvider == null ? fr.isFieldSet(fieldIndex) : currAutoSelect;
        try {
          rc = ExpressionEvaluator.evaluateCompare(name, selected, getFieldType(), recValue, recSelected, getFieldType());
        }
        catch (Exception e) {
          name = getEmptyValue();
          rc = false;
        }
      }

    if (resetQuery) {
      query = null;
    }

    // The first write after a reload clears flag bits 8 and 4 on the record for this field.
    if (needsReload) {        
      needsReload = false;
      try {
        fr.clearFlag(fieldIndex, (byte) 8);
        fr.clearFlag(fieldIndex, (byte) 4);
      } catch (Exception e) { }
    }        
    
    boolean sendToGrm   = linkCreate && fr.isNewRow() && !updateForm && (fieldHandler == null || !fieldHandler.isClosing()) && !ClientContext.getInstance().getTaskContext().isDisplayed();
    // A virtual or link-create change on a record that is not being edited is still written, and
    // linked tasks are notified, but only if the value actually differs.
    boolean onlyForGrm  = (virtual || sendToGrm) && !fr.isEditing() && !rc;

    try {
      if (isParameterAndUpdate || onlyForGrm || fr.isEditing()) {
        setFlagOnRecord(selected, fr);
        if (notEdited) {
          fr.setFlag(fieldIndex, (byte) 16);
        }
        fr.setFieldValueChecked(fieldIndex, name, refreshCtrl);

        ArrayList evList = ClientContext.getInstance().getEventList();
        int size=evList.size();
        // evList holds pairs of field and event. The field acts as a marker, so each field queues
        // at most one change event until the list is drained.
        if (isParameterAndUpdate && isForceRefresh() && !evList.contains(field) && !rc) {
          Event2 ev = new Event2(field);
          ev.setEventType(1008);
          ev.setArgs(args);
          evList.add(field);
          evList.add(ev);
        }
	            
        // update linked task's fields
        if (clientDescriptor != null && (updateForm || onlyForGrm) && !((DataView)dataView).getPendingFlag()) {
          try {
            // During notification the record is made read-only so linked tasks cannot write back
            // into it; finally restores it even on failure.
            if (onlyForGrm)
              fr.setReadOnly(true);
            clientDescriptor.notifyRecord(fr);
          }
          finally {
            if (onlyForGrm)
              fr.setReadOnly(false); // return previous read only state
          }
        }
        if (pendingSync && valueChanged(name, selected)) {
          fr.setHidden(true);
        }
        if (!refreshingLinked && (updateForm || onlyForGrm) && !((DataView)dataView).getPendingFlag() && cd != null) {
          refreshingLinked = true;
          try {
            if (cd.isSubformHidden())
              refreshLinked();
            else if (cd.isRefreshPending())
              refreshLinked();
          } finally {
            refreshingLinked = false;
          }
        }

        // dispatch the collected events when this is the outermost call
        if (size == 0 && isParameterAndUpdate && isForceRefresh()) {
          while(evList.size() > 0)
          {
            Event2 ev=(Event2)evList.get(1);
            evList.remove(0);
            evList.remove(0);

            if(ClientContext.getInstance().getCurrentTask() == null) {
              ev.setTask((Task)getTask());
            } else {
              Task owner = ClientContext.getInstance().getCurrentTask();
              // When the current task is active and has a parent, the event goes to the parent
              // task.
              if((owner.isActive2() && owner.getParentTask() != null )){
                owner=owner.getParentTask();
              }
              ev.setTask(owner);
            }
            ev.setTarget(ActionHelper.getCurrentId());
            ClientContext.getInstance().getTaskContext().addEvent(ev,false);
          }
        }
      }
      if (updateForm && !rc) {
        markLinkChanged();
      }
    }
    catch (Exception e) {
        e.printStackTrace();
	    return false;
	}
    // true means the value differed from the record and was written.
    return !rc;
  }

  /**
   * Set the field's flag on the record according to the given status.
   */
  public void setFlagOnRecord(boolean currSelected, Record fr) {
    // Bit 1 on the record mirrors the selected status, and the cached autoSelect is kept equal to
    // it.
    if (currSelected)
      fr.setFlag(fieldIndex, (byte) 1);
    else
      fr.clearFlag(fieldIndex, (byte) 1);

    autoSelect = currSelected;
  }

  /**
   * sets the blob element at the given index to the given blob and update the field. returns true if the value was modified
   */
  public boolean setBlobElement(int idx, String val, boolean updateCtrl) {
    boolean res = false;
    if (getFieldType() != DataTypes.FieldType.BLOB_VECTOR) {
      return res;
    }
    // The vector is created lazily: an empty typed vector when the value is set, otherwise one
    // parsed from the current value.
    if (query == null) {
	  query = isValueSet()?
	  			new VectorType(getBlobType(), vectorScale, getVectorSize(), isVectorNullable(), isStored(),getVectorFill()) :
	  			new VectorType(name);
    }
	if (getBlobType() == DataTypes.FieldType.BLOB)
		val = BlobCodec.convertBlob(getBlobBytes(), val);
    if (query.setElement(idx, val, updateCtrl)) {
    	// resetQuery is lowered while the new vector string is written so that applyValue keeps
    	// this cached vector instead of clearing it.
    	resetQuery = false;
      	setValueShort(query.toString() ,false, true, false,false);
        resetQuery = true;
      	res = true;
    }
    return res;
  }

  /**
   * gets the blob element with the given index from the vector
   */
  public String getBlobElement(int idx) {
    if (getFieldType() != DataTypes.FieldType.BLOB_VECTOR) {
      return null;
    }
    if (query == null) {
      query = new VectorType(name);
    }
    return query.getElement(idx);
  }

  /**
   * Invalidate the field's cache
   * @param checkLink
   *            if true, the value is reloaded also for a virtual field
   * @param importData
   *            if true, the field's flags on the current record are cleared
   */
  public void markDirty(boolean checkLink, boolean importData) {
    Record fr = (Record) dataView.getCurrentRow();
    // A plain virtual field without an expression keeps its value across records unless a link
    // check is requested.
    if (!virtual || virAsReal || valueProvider != null || checkLink) {
      needsReload = true;
    }
    if (importData && fr!=null) {
      try {
        fr.clearFlag(fieldIndex, (byte) 8);
        fr.clearFlag(fieldIndex, (byte) 4);
      }
      catch (Exception e) {}
    }
  }

  /**
   * return the table name this field is linked to
   */
  public String getLinkedName() {
    // A field without a table name gives an empty string, so the qualified name starts with ".".
    if (tableName == null) {
      return "";
    }
    return tableName;
  }

  /**
   * return the qualified fieldname of the form tableName.fieldName
   */
  public String getQualifiedName() {
    // Parameter takes precedence over virtual, and a parameter is always also virtual.
    if (param) {
      return "Parameter." + getFieldName();
    }
    else if (virtual) {
      return "Virtual." + getFieldName();
    }
    else {
      return getLinkedName() + "." + getFieldName();
    }
  }

  /**
   * returns the field's selected status for the current record
   */
  public boolean isValueSet() {
    if (((Task)getTask()).isUseOldValues()) {
      return hasLinkValue();
    }

    if (needsReload) {
      loadValue();
    }
    return autoSelect;
  }

  // Returns selected status of last value loaded.
  public boolean isLastValueBoolean() {
    return lastValueBoolean;
  }

  /**
   * returns true if the field's current record's flag is set
   */
  public boolean isRecordFlagSet() {
    Record fr = (Record) dataView.getCurrentRow();
    try {
      return fr.isFieldRequired(fieldIndex);
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
   * checks the field on the current record, or on the saved one when there is no current record
   */
  public boolean isLinkChecked() {
    Record fr = ((DataView) dataView).getCurrRecord();
    if (fr == null)
      fr = ((DataView) dataView).getSavedRec();
    if (fr == null)
      return false;
    return fr.isFieldInner(fieldIndex);
  }

  /**
   * marks the field as changed on the current record
   */
  public void markLinkChanged() {
    try {
      Record fr = (Record) dataView.getCurrentRow();
      // Bits 4 and 64 mark the field as changed. Any failure, including a missing current row, is
      // silently ignored.
      fr.setFlag(fieldIndex, (byte) 4);
      fr.setFlag(fieldIndex, (byte) 64);
      if (isVirtual()) {
        linkCreated = true;
      }
    }
    catch (Exception e) {}
  }

  public void clearLinkFlags() {
    try {
      Record fr = (Record) dataView.getCurrentRow();
      fr.setFlag(fieldIndex, (byte) 8);
      fr.setMarked();
    }
    catch (Exception e) {}
  }

  /**
   * return true if this field is declared as a parameter
   * 
   */
  public boolean isParameter() {
    return param;
  }

  /**
   * return true while the field's expression is evaluated
   */
  public boolean isUpdating() {
    return updating;
  }

  // Check if current field is value provider, return true/false
  public boolean hasValueProvider() {
    return valueProvider != null;
  }

  protected boolean isClientReady() {
    return clientDescriptor != null && clientDescriptor.isReady();
  }
  
  // Getter to picture attribute.
  @Override
  public String getPicture() {
    return picture;
  }

  public int getLinkIndex() {
    return linkIndex;
  }

  public boolean isLinkFld() {
    return linkFld;
  }

  public void resolveOrDefault(Ref<String> sref, Ref<Boolean> sbref) {
    // use the init expression value if exists
    if (valueProvider != null) {
      resolveValue(sref,sbref);
    }
    else{
      sref.value = getBlankValue();
    }
  }

  public void markForceRefresh() {
    forceRefresh = true;
  }

  private boolean isForceRefresh() {
    return forceRefresh;
  }

  public void markLocked() {
    locked = true;
  }

  public boolean isLocked() {
    return locked;
  }

  public void setForceFlagValue(boolean b) {
    pendingSync = b;
  }

  public String getDisplayValue(boolean ignoreNoneDisplayMode) {
    String displayValue;
    if (isStored()) {
      // In task mode 'N', a caller that asks to ignore the mode gets null instead of the stored
      // value.
      if (ignoreNoneDisplayMode && (getTask().getTaskMode() == 'N')) {
        displayValue = null;
      } else {
        if (getStoredValue() == null) {
          setStoredValue(getEmptyValue());
        }
        displayValue = getStoredValue();
      }
    } else {
      displayValue = getEmptyValue();
    }
    return displayValue;
  }

  /* the control of this field that belongs to the field's task */
  public TaskControl findRecordDescriptor() {
    if (fieldList != null) {
      for (int j = 0; j < fieldList.size(); ++j) {
        // The first control owned by this field's task is returned; every entry of fieldList is
        // expected to be a TaskControl.
        TaskControl frm = (TaskControl) fieldList.get(j);
        if (frm.getOwnerTask() == getTask())
          return frm;
      }
    }
    return null;
  }

  public void refreshLinked (){ 
    updateValue(getLinkValue(), isValueSet(), false);
  }
  
  public String getLinkValue() {
    String val;
    if (isValueSet()) {
      if (getLinkedField() != null) {
        val = getLinkedValue();
      }
      else {
        val = getEmptyValue();
      }
    }else{
      val = getCurrentValue(false);
    }

    return val;
  }
  
  public boolean isEnabledFor() {
    // Link fields are always enabled; virtual ones are enabled only when the data view has a main
    // table.
    return isLinkFld() || isVirtual() && (((DataView)dataView).hasMainTable());
  }

  public boolean isEnabledFor(boolean isServer) {
    if (isServer) {
      if (!isParameter()) return false;
    }else{
      if (!isVirtual()) return false;
    }
    return true;
  }

  public void reset() {
  }

  // always false
  private boolean checkFlagNever(int blobLength, boolean b) {
    return false;
  }

  // always false
  private boolean checkNullFlag(Object object, boolean b) {
    return false;
  }

  // throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * @return the offset of the field in the record: the sizes of the fields before it
   */
  public int getFieldOffset() {
    int offset = 0;
    FieldsTable table = ((DataView) dataView).getFieldsTab();
    for (int i = 0; i < fieldIndex && i < table.getSize(); i++) {
      offset += table.getFieldAt(i).getSize();
    }
    return offset;
  }

  /**
   * @return true when the current record of the view may not be changed
   */
  public boolean isCurrentRowLocked() {
    Record rec = (Record) dataView.getCurrentRow();
    return rec != null && rec.isReadOnly();
  }

  /**
   * Set the value of the field in the current record
   * 
   * @param value the new value
   * @param isNull true for a null (empty) value
   * @param refresh true to show the new value
   */
  public void updateValue(String value, boolean isNull, boolean refresh) {
    setValue(value, isNull, true, refresh, false, false);
  }

  /**
   * @return true when the field belongs to the view's main data source
   */
  public boolean hasMainTable() {
    return ((DataView) dataView).hasMainTable() && !virtual && linkIndex <= 0;
  }

  /**
   * @return the index of the data source of the field: 0 for the main one, the link's index for a
   *         linked one
   */
  public int getTableIndex() {
    return linkIndex < 0 ? 0 : linkIndex;
  }

  /**
   * @return true for a virtual field the server computes: it has no init expression in the
   *         client
   */
  public boolean isServerComputed() {
    return virtual && valueProvider == null;
  }

  /**
   * @return true when the field's value is its default one: no init expression, a default given
   */
  public boolean hasDefaultCompute() {
    return valueProvider == null && getDefaultValue() != null;
  }

  /**
   * Compute the field's init expression into the current record
   */
  public void compute() {
    Record rec = (Record) dataView.getCurrentRow();
    if (valueProvider == null || rec == null) {
      return;
    }
    Ref<String> sref = new Ref<>(getCurrentValue(false));
    Ref<Boolean> sbref = new Ref<>(false);
    resolveValue(sref, sbref);
    rec.setFieldValue(fieldIndex, false, sref.value);
  }

  /**
   * Load the value from the current record; force reloads it even when it was loaded
   */
  public void loadValue(boolean force) {
    if (force) {
      needsReload = true;
    }
    loadValue();
  }

  public String getDispValue(boolean ignoreLinkStatus) {
    return getDisplayValue(ignoreLinkStatus);
  }

  /**
   * @return true when the value differs from the one last loaded
   */
  public boolean isChanged() {
    return valueChanged(name, autoSelect);
  }

  public String getCurrentValue() {
    return getCurrentValue(false);
  }

  public String getDefaultText() {
    return getDefaultValue();
  }

  /**
   * @param stored true for the value as the record stores it, false for the value as shown
   * @return the value of the field in the current record
   */
  public String getValue(boolean stored) {
    return stored ? getCurrentValue(false) : getDisplayValue(false);
  }

  public boolean isModified() {
    return modified;
  }

  public void setModified(boolean modified) {
    this.modified = modified;
  }

  /**
   * @param updated the value was applied
   * @param refresh show the field again
   */
  public void setUpdated(boolean updated, boolean refresh) {
    fieldUpdated = updated;
    if (refresh) {
      markDirty(false, false);
    }
  }

  /**
   * @return true when the field's value is an actual one: changed or applied
   */
  public boolean getValueState() {
    return modified || fieldUpdated;
  }

  /**
   * Apply the field's value to the current record
   */
  public void applyChange() {
    Record rec = (Record) dataView.getCurrentRow();
    if (rec != null) {
      rec.setFieldValue(fieldIndex, false, getCurrentValue(false));
      rec.setModified(true);
    }
    modified = false;
    fieldUpdated = true;
  }

  public void setValue(String newVal, boolean selected, boolean updateActual, boolean refreshCtrl, boolean ignoreDisplayValue) {
    setValueShort(newVal, selected, updateActual, refreshCtrl, ignoreDisplayValue);
  }

  public void setAsHandlerVariable() {
    handlerVariable = true;
  }

  public boolean isHandlerVariable() {
    return handlerVariable;
  }

  public void setParameter(boolean param) {
    this.param = param;
  }

  /**
   * @param saved true for the value the saved record holds, when there is one
   * @return the value of the field in the data: in the saved record, or in the current one
   */
  public String getDbValue(boolean saved) {
    Record savedRec = ((DataView) dataView).getSavedRec();
    if (saved && savedRec != null) {
      return savedRec.getValue(fieldIndex);
    }
    return getTableValue();
  }

  /**
   * @return true for a virtual field whose value the current record computed already
   */
  public boolean isValueComputed() {
    Record rec = (Record) dataView.getCurrentRow();
    return virtual && rec != null && rec.isComputed();
  }

  public DataTypes.FieldType getVectorCellType() {
    return cellType;
  }

  public boolean hasPendingChanges() {
    return modified || isChanged();
  }

  /**
   * @return the value as last loaded from the record
   */
  public String getOriginalValue() {
    return lastValue;
  }

  /**
   * Load the value from the record again and show it
   */
  public void refresh() {
    loadValue(true);
    updateDisplay(true);
  }

  /**
   * Put the field's value back in the record and its control: the value last stored, not the one last loaded
   */
  public void restoreValue() {
    setValue(getCurrentValue(false), autoSelect, true, true, false, false);
    modified = false;
  }

  public void updateDisplay() {
    updateDisplay(false);
  }
}
