package com.torrazo.unipaas.management.gui;

import static com.torrazo.unipaas.gui.GuiEnums.ControlType.*;

import com.prirara.java.elemnts.Ref;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.ObjectStack;
import com.torrazo.richclient.control.ClientControl;
import com.torrazo.richclient.control.Control;
import com.torrazo.richclient.control.Property;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.GuiCommands;
import com.torrazo.unipaas.Log;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.Rect2;
import com.torrazo.unipaas.gui.low.DefaultWindowHandler;
import com.torrazo.unipaas.management.data.BlobCodec;
import com.torrazo.unipaas.management.data.DataView;
import com.torrazo.unipaas.management.data.DcValues;
import com.torrazo.unipaas.management.data.FieldDef;
import com.torrazo.unipaas.management.data.PackedDecimal;
import com.torrazo.unipaas.management.data.TaskField;
import com.torrazo.unipaas.management.data.VectorType;
import com.torrazo.unipaas.management.task.AbstractTask;
import com.torrazo.unipaas.source.SourceTable;
import com.torrazo.util.DataTypes;
import com.torrazo.util.DataTypes.FieldType;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.IntParser;
import com.torrazo.util.Logger;
import com.torrazo.util.StringUtils2;
import com.torrazo.util.TextWidthUtils;
import com.torrazo.util.enums.ImageStorage;
import com.torrazo.util.enums.ItemLimit;
import com.torrazo.xml.XmlTokenizer;

import java.util.ArrayList;

public abstract class ControlBase extends Control implements GuiHost, GuiControl {
  private boolean dataCtrl;
  private GuiForm owner;
  private boolean itemsValid;
  private boolean horAlignInherited;
  private boolean propFlag;
  private boolean locked;
  private boolean changed;
  private boolean changedFlag;
  private String lastValue;
  private String linkedParent;
  private boolean resetFlag;
  private String text;
  private ValidationDetails cachedEditor;
  private boolean flagU;
  private boolean flagV;
  private boolean flagW;
  private SourceTable picture;
  protected int rowIndex;
  protected TaskField dataField;
  protected TaskField nodeIdField;
  protected TaskField parentNodeIdField;
  protected ArrayList<ControlBase> childList;
  protected ObjectStack itemsArr;
  protected ObjectStack displayIndexes;
  protected ObjectStack itemsKeys;
  protected ObjectStack itemsNumeric;
  protected ObjectStack markedFlags;
  protected ObjectStack indexValues;
  protected boolean origFlag;
  protected boolean modifiedFlag;
  protected boolean textArea;
  protected ObjectStack itemsDisplay;
  protected ControlBase parentControl;
  protected Picture format;
  protected ObjectStack flagsArr;
  protected ObjectStack values;
  protected int skipIndex;
  private String value;
  private int index2 = -1;
  private boolean initPending = true;
  private int id = -1;
  private int linkedIndex = -1;
  private String original = "";
  private int dcIndex = -2;
  private String[] items = null;
  private String[] displayItems = null;
  private ArrayList<ControlBase> children = new ArrayList<ControlBase>();
  protected PropTable props;

  public SourceTable getPicture() {
      return picture;
  }

  protected ControlBase() {
  }

  public final boolean getLocked() {
    return locked;
  }

  public final void setLocked(boolean locked) {
    this.locked = locked;
  }
  
  public final boolean getChanged() {
    return changed;
  }

  public final void setChanged(boolean changed) {
    this.changed = changed;
  }

  protected ControlBase(GuiEnums.ControlType type, GuiForm owner, int parentIndex) {
    this();
    bindOwner(owner);
    setCtrlType(type);
    this.index2 = parentIndex;
    this.linkedIndex = parentIndex;

    props = new PropTable(this);
    initArrays();
  }

  protected final void setOwnerForm(GuiForm owner) {
    this.owner = owner;

    setParent((ClientControl) this.owner);
  }

  public final boolean isEditingFlagAlt(){
	  return horAlignInherited;
  }
  
  public final boolean isFlagUSet(){
	  return flagU;
  }
  
  public final void setFlagUValue(boolean val){
	  flagU = val;
  }
  
  public final boolean isFlagVSet(){
	  return flagV;
  }
  
  public final void setFlagVValue(boolean val){
	  flagV = val;
  }
  
  public final boolean isFlagWSet(){
	  return flagW;
  }
  
  public final void setFlagWValue(boolean val){
	  flagW = val;
  }
  
  public boolean hasProperty(int propId) {
      return props != null && props.getEntryById(propId) != null;
  }
  
  @Override
  public Property getControlInfo(int propCode) {
    Property prop = null;

    if (props != null) {
      prop = props.getEntryById(propCode);
      if (prop == null)
      {
          try {
              prop = ControlDefaults.createControlInfo(propCode,'C', this);
              if(prop != null){
            	  props.addEntry(prop, false);
              }
          } catch (Exception e) {
              e.printStackTrace();
          }
      }
    }

    return prop;
  }

  public Property peekProperty(int propertyId) {
      return props != null ? props.getEntryById(propertyId) : null;
  }

  @Override
  public GuiForm getForm() {
    return owner;
  }

  @Override
  public int getTaskIsn() {
    return getDocument().getTaskIsn();
  }

  @Override
  public boolean isEditing() {
    return initPending;
  }

  @Override
  public String formatValue(int fieldId,
      FieldType sourceType, int sourceLen, boolean remap,
      FieldType mappedType, boolean bindable,
      Ref<Boolean> retNumeric) {
    return getDocument().formatValue(fieldId, sourceType, sourceLen, remap, mappedType, bindable, retNumeric);
  }

  private void bindOwner(GuiForm owner) {
    setOwnerForm(owner);
  }

  protected void initArrays() {
    if (initPending) {
      if(isSelectable())
    	  indexValues = new ObjectStack();
      
      values = new ObjectStack();
      markedFlags = new ObjectStack();
      itemsArr = new ObjectStack();
      itemsDisplay = new ObjectStack();
      itemsKeys = new ObjectStack();
      itemsNumeric = new ObjectStack();
      flagsArr = new ObjectStack();
      displayIndexes = new ObjectStack();

      if (!isIndexed())
        resetData(1);
    }
  }

  public void insertInto(ControlBase parent, int pos, boolean bindToParent) {
    if (bindToParent)
      parent.fireAction();

    try {
      ClientManager.setFocus(parent, pos);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * reset all data arrays at the given index
   * 
   * @param indexKey
   */
  public void resetData(int indexKey) {
    values.clearAt(indexKey);
    flagsArr.clearAt(indexKey);
    markedFlags.clearAt(indexKey);
    itemsArr.clearAt(indexKey);
    itemsDisplay.clearAt(indexKey);
    itemsKeys.clearAt(indexKey);
    displayIndexes.clearAt(indexKey);
    itemsNumeric.clearAt(indexKey);
    if (isSelectable()) {
      indexValues.clearAt(indexKey);
    }
    props.setIndexAll(indexKey);
  }

  public void fillData(GuiForm owner, int index) {
    if (getForm() == null)
      bindOwner(owner);

    rowIndex = index;
        
    while (handleTag(ClientManager.getResourceProvider().getNextTag())) {
      // nothing do do here
    }

    if (isRichEdit() && dataType.ordinal() != 0) {
      value = "";
    }

    if (value != null && dataType.ordinal() != 0) {
      setValue(value);
    }
    else {
      switch (getType()) {
        case CTRL_TYPE_IMAGE:
        case CTRL_TYPE_BROWSER:
        case CTRL_TYPE_BUTTON:
          if (dataType.ordinal() == 0) {
            dataType = FieldType.ALPHA;
          }
          break;

        case CTRL_TYPE_TABLE:
        case CTRL_TYPE_COLUMN:
        case CTRL_TYPE_SUBFORM:
        case CTRL_TYPE_GROUP:
        case CTRL_TYPE_FRAME_SET:
        case CTRL_TYPE_FRAME_FORM:
        case CTRL_TYPE_CONTAINER:
        case CTRL_TYPE_LINE:
        case CTRL_TYPE_RICH_TEXT:
        case CTRL_TYPE_DOTNET:
          // no datatype is used for these types of controls
          break;
        default:
          Log.error(String.format("in MgControlBase.fillData(): missing datatype or picture string for control: %s", getName()));
          break;
      }
    }

    if (isTable()) {
      getForm().setTableControl(this);
    }
    else if (isTree()) {
      getForm().setTreeControl(this);
    }

    initArrays();

    if (isFrameForm()) {
      getForm().setOwnerControl(this);
    }

    if (isGroup()) {
      getForm().setLinkedControl(this);
    }
  }

  protected boolean handleTag(String tag) {

    if (tag == null)
    {
       return false;
    }else if (tag.equals("prop")){ 
      if (props == null)
        props = new PropTable(this);

      props.addPropTag(this, 'C');

      //update the propFlag property
      Property prop = getControlInfo(71);
      if (prop != null) {
        propFlag = prop.getBooleanValue();
      }
    }
    else if (tag.equals("control")) {
      readAttributes();
    } 
    else if (tag.equals("SourceTable")) {
        readPicture();
    }
    else if (tag.equals("/control")) {
    	ClientManager.getResourceProvider().skipTag();
      return false;
    }
    else {
      Log.error(String.format("There is no such tag in Control. Insert else if to MgControlBase.initInnerObjects for %s", tag));
      return false;
    }

    return true;
  }

  void readPicture(){
      
      XmlTokenizer xt = ClientManager.getResourceProvider();
      xt.skipTag();
      
      String tag = xt.readEmptyElement();
      
      picture = SourceTable.parse(tag.trim());
      
      xt.skipTag();
      
  }
  
  private void readAttributes() {
    String tempTag;
    int tagPos = ClientManager.getResourceProvider().getXml().indexOf(">", ClientManager.getResourceProvider().getPosition());

    if (tagPos != -1 && tagPos < ClientManager.getResourceProvider().getXml().length()) {
      tempTag = ClientManager.getResourceProvider().readChars(tagPos);
      ClientManager.getResourceProvider().advance(tempTag.indexOf("control") + "control".length());

      ArrayList<String> tokens = XmlTokenizer.getTokens(ClientManager.getResourceProvider().readChars(tagPos), "\"");
      for (int i = 0; i < tokens.size(); i += 2) {
        String attrName = tokens.get(i);
        String str = tokens.get(i + 1);
        setAttribute(attrName, str);
      }

      ClientManager.getResourceProvider().setPosition(tagPos + 1);
    }
    else {
      Log.error("in MgControlBase.FillName() out of string bounds");
    }
  }

  protected boolean setAttribute(String name, String val) {
	 boolean ret = false;  
      if (name.equals("type"))
        setCtrlType(GuiEnums.ControlType.fromValue(val.charAt(0)));
      else if (name.equals("data_ctrl"))
        dataCtrl = XmlTokenizer.parseBoolValue(val);
      else if (name.equals("text_area"))
        textArea = XmlTokenizer.parseBoolValue(val);
      else if (name.equals("linked_parent")) {
        setParentIndex(XmlTokenizer.parseIntValue(val));
      }
      else if (name.equals("container")) {
        setContainer(XmlTokenizer.parseIntValue(val));
      }
      else if (name.equals("id"))
        id = XmlTokenizer.parseIntValue(val);
      else if(name.equals("horAligmentIsInherited")){
    	  horAlignInherited = XmlTokenizer.parseIntValue(val) == 1 ? true : false;
      }
      else if (name.equals("data"))
        setField(XmlTokenizer.unescape(val));
      else
    	  return ret;
      
      return true;
  }

  // ///////////////////////////////////////
  // ////Cached Properties methods//////////
  // ///////////////////////////////////////
  public void setImageFile(String strPropValue) {
    if (strPropValue == null)
      strPropValue = "";
    
    Property propImageFileName = getControlInfo(89);
    String imageFileName = Log.normalize(strPropValue);
    Property imageDisplayStyleProp = getControlInfo(487);
    try {
    	if (imageDisplayStyleProp == null || imageDisplayStyleProp.getIntValue() == ImageStorage.SERVER.getValue()){
    	   imageFileName = Log.resolve(imageFileName, getForm().getTask());  
    	}
    	GuiCommands.enqueue(GuiEnums.UiCommand.PROP_SET_IMAGE_FILE_NAME, this, getValueIndex(false), imageFileName, propImageFileName.getIntValue());
    } catch (Exception e) {    
        Logger.getInstance().log(e);
    }
  }

  public void setMobileImageList(String strPropValue) {
    if (strPropValue == null)
      strPropValue = "";
    
    String imageFileName = Log.normalize(strPropValue);
     
    if(!imageFileName.startsWith("@")){
    	imageFileName = Log.resolve(imageFileName, getForm().getTask());
    }
    
    GuiCommands.enqueue(GuiEnums.UiCommand.PROP_SET_MOBILE_IMAGE_LIST_FILE_NAME, this, getValueIndex(false), imageFileName, getForm().pbImagesNumber);
  }

  private void setContainer(int container) {
    index2 = container;
    ControlBase parent = null;
    if (index2 != -1)
      parent = getForm().getControl(index2);

    if (parent != null && parent.getType() == GuiEnums.ControlType.CTRL_TYPE_TABLE) {
      parentControl = parent;
    }

    setChildOfTable(parentControl != null && !isColumn());
    // a control of the table's row stands on each row: the table makes its cells
    setIndexed(isTableChild());
  }

  protected ArrayList<ControlBase> getChildren() {
    return children;
  }

  public boolean needsRendering() {
    return isIndexed() || isTree();
  }

  public int getValueIndex(boolean preferRow) {
    int keyIndex = (isIndexed() || (preferRow && isTree())) ? getForm().getCurrentRowIndex() : 0;
    return keyIndex;
  }

  public boolean needsLayout() {
    return isText() || isRichEdit() || (isTree() && getDocument().hasStateFlag(8192));
  }

  public boolean isVisibleProp() {
    boolean isVisible = checkProp(61, true);
    if (isVisible)
      return isAllowed(61);
    return isVisible;
  }

  public boolean isEnabledProp() {
    boolean isEnabled = checkProp(62, true);
    if (isEnabled)
      return isAllowed(62);
    return isEnabled;
  }
  
  public boolean isEditable() {
    boolean enabled = checkProp(53, true);
    boolean isRun = getDocument().getMode() == 'E';
    boolean isEditable = checkProp(60, false);
    boolean b = enabled && (!isRun || isEditable);

    if (b && dataField != null) {
      if (dataField.isModifiable() || getDocument().getMode() == 'C') {
        b = true;
      }
      else {
        b = false;
      }
    }

    return b;
  }

  public boolean getPropFlag() {
    return propFlag;
  }

  public AbstractTask getDocument() {
    return getForm().getTask();
  }

  protected DcValues getFieldDescriptor() {
    DataView dataView = getDocument().getDataView();
    DcValues fieldDescriptor = null;

    if (dcIndex == -2) {
      fieldDescriptor = dataType == FieldType.BLOB_VECTOR ? dataView.getLockedValues() : dataView.getDefaultValues();
    }
    else if (dcIndex > -1) {
      fieldDescriptor = dataView.getDcValues(dcIndex);
    }

    return fieldDescriptor;
  }

  public boolean getMarkedFlag() {
    int keyIndex = getValueIndex(true);
    Object retVal;
    boolean flaged;
    retVal = flagsArr.get(keyIndex);
    if (retVal == null) {
      flaged = false;
      flagsArr.set(keyIndex, false);
    }
    else
      flaged = (Boolean) retVal;

    return flaged;
  }

  protected void setMarkedFlag(boolean f) {
    flagsArr.set(getValueIndex(true), f);
  }

  public void setValue(String pictureValue) {
    if (isButton()) {
      value = isImageButton() ? "261" : Log.translate(pictureValue);
    }
    else {
      value = pictureValue;
    }

    format = new Picture(value, dataType, getDocument().getTaskIsn());

    // an 'H' in the picture of a data control switches the format to hex mode
    if (dataCtrl && value.indexOf('H') > -1) {
      format.markHexMode();
    }
  }

  public Picture getDisplayTokens() {
    return format;
  }

  public boolean isModified() {
    return modifiedFlag;
  }

  public void setModifiedFlag(boolean b){
	  modifiedFlag = b;
  }
  
  public TaskField getNodeIdField() {
    return nodeIdField;
  }

  public Object getTarget() {
    Object parent = getForm();

    if (index2 != -1)
      parent = getForm().getControl(index2);
    else if (getForm().hasPlacementControl())
      parent = getForm().getPlacementControl();
    return parent;
  }

  public TaskField getDataField() {
    return dataField;
  }

  public void setDataField(TaskField dataField) {
    this.dataField = dataField;
    if (dataField != null) {
      this.dataField.addField(this);
    }
  }

  public void setField(String fld) {
    try {
      TaskField field = findField(fld);

      if (field == null)
        throw new Exception("in MgControlBase.setField(): illegal field identifier: " + fld);

      this.dataField = field;
      this.dataField.addField(this);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public void setDataType(FieldType val) {
    dataType = val == FieldType.MEMO ? FieldType.ALPHA : val;
  }

  public void setValueWithFlag(String val, int flag) {
    value = val;
    if (flag > 0) {
      changedFlag = true;
    }
  }

  public void setLinkedParent(String linkedParent) {
    this.linkedParent = linkedParent;
    cachedEditor = null;
  }

  public void setSkipIndex(int index) {
    skipIndex = index;
  }

  public String getPictureString() {
    return FieldDef.getDefaultValue(dataType);
  }

  public ValidationDetails getEditor(String name, String value) {
    ValidationDetails ret;

    if (!isTable() && !isColumn()) {
      ret = createEditor();
      ret.setValue(value);
      ret.setName(name);
    }
    else
      ret = null;

    return ret;
  }

  private ValidationDetails createEditor() {
    return cachedEditor == null ? new ValidationDetails(text, text, linkedParent, format, this) : new ValidationDetails(cachedEditor);
  }

  private TaskField findField(String fld) {
    return (TaskField)getDocument().getFieldByName(fld);
  }

  public void setNodeIdField(String fld) {
    try {
      TaskField field = findField(fld);

      if (field == null)
        throw new Exception("in MgControlBase.setNodeId(): illegal nodeIdfield identifier: " + fld);
      nodeIdField = field;
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public void setParentNodeIdField(String fld) {
    try {
      TaskField field = findField(fld);

      if (field == null)
        throw new Exception("in MgControlBase.setNodeId(): illegal parentNodeIdfield identifier: " + fld);
      parentNodeIdField = field;
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public boolean hasIndex() {
    return index2 != -1;
  }

  public Picture getDisplayToken(String textToConvert) {
    if (textToConvert != null && isButton()) {
      textToConvert = Log.translate(textToConvert);
    } 
    if (lastValue == null || !lastValue.equals(textToConvert)) {
      format = new Picture(textToConvert, dataType, getDocument().getTaskIsn());
      lastValue = textToConvert;
    }
    
    return format;
  }

  public int[] parseIndexes() {
    String strVal = getValue();
    String[] parts;
    int[] indexArr;

    indexArr = new int[1];
    indexArr[0] = -1;
    if (!TextUtils.isEmpty(strVal)) {
      parts = strVal.split(",");
      indexArr = new int[parts.length];
      for (int i = 0; i < parts.length; i++) {
        int val = Integer.parseInt(parts[i]);
        val = val < 0 ? -1 : val;
        indexArr[i] = val;
      }
    }

    return indexArr;
  }

  public boolean isMultipleSelection() {
    boolean isMultiple = false;
    if (isListBox()) {
      Property selectionMode = getControlInfo(288);
      if (selectionMode != null && selectionMode.getIntValue() == GuiEnums.SelectionMode.MULTIPLE.getValue()) {
        isMultiple = true;
      }
    }
    return isMultiple;
  }

  /**
   * @param text
   * @param index
   * @param isMarked
   * @return array of indexs
   */
  private int[] computeIndexes(String text, int index, boolean isMarked) {
    int indexes[];
    boolean isNumeric;
    boolean isMultipleSelective = isMultipleSelection();

    ensureItems(index);

    isNumeric = getDataField() != null && getDataField().getFieldType() == FieldType.BLOB_VECTOR;
    indexes = getFieldDescriptor().findIndexes(text, isNumeric, isMarked, (String[]) itemsKeys.get(index), (PackedDecimal[]) itemsNumeric.get(index),
        isMultipleSelective);

    return indexes;
  }

  public boolean hasItems(int index) {
    String[] items = getItems(index, false);

    return getControlInfo(303) != null && items != null && items.length > 0;
  }

  public String[] getItems(int keyIndex, boolean needItems) {
    String[] items;

    if (needItems)
      ensureItems(keyIndex);
      
    if(isTab())
    	items = (String[]) itemsDisplay.get(keyIndex);
    else
    	items = (String[]) itemsArr.get(keyIndex);

    return items;
  }

  private void clearItems(int keyIndex) {
    String[] emptyArr = new String[0];

    itemsArr.set(keyIndex, emptyArr);
    itemsDisplay.set(keyIndex, emptyArr);
    itemsKeys.set(keyIndex, emptyArr);
    displayIndexes.set(keyIndex, emptyArr);
  }

  private void ensureItems(int index) {
    String headSyms[] = { "\\\\", "\\-", "\\," };
    String tailSyms[] = { "XX", "XX", "XX" };

    AbstractTask document = getDocument();
    DcValues itemParams = document.getDataView().getDcValues(dcIndex);
    int retDc = getIndexValue();
    String rawItems = "";

    boolean ret;

    try {
      if (itemsKeys.get(index) != null && (!isDataCtrl() || retDc == dcIndex)) {
        ret = true;
      }
      else {
        String[] itemsArray = itemParams.getDisplayValues();

        Property comboItems = getControlInfo(303);
        Property list = getControlInfo(45);

        String itemsStr = comboItems != null ? comboItems.getValue() : null;

        if (list != null)
          rawItems = list.getValue();

        if (rawItems == null || StringUtils2.trimTrailingSpaces(rawItems).length() == 0)
          rawItems = "";

        boolean temp1;
        if (itemsStr != null && StringUtils2.trimTrailingSpaces(itemsStr).length() != 0) {
          // if the items list is not empty it has higher priority than the display list
          temp1 = false;
        }
        else {
          if (isDataCtrl() && itemsArray != null && itemsArray.length != 0) {
            rawItems = "";
          }
          itemsStr = rawItems;
          temp1 = true;
        }

        if (dataType == FieldType.NUMERIC) {
          // handle a minus sign in case of numbers
          rawItems = StringUtils2.replaceAllOccurrences(rawItems, "\\-", "-");
        }

        // escaped symbols are replaced by placeholders of the same length so positions stay valid
        String escapedRaw = StringUtils2.replaceMultiple(rawItems, headSyms, tailSyms);
        String[] arr = StringUtils2.splitOn(escapedRaw, ",");
        int num1;
        if (escapedRaw.equals(""))
          num1 = 0;
        else
          num1 = arr.length;

        String escapedItems = StringUtils2.replaceMultiple(itemsStr, headSyms, tailSyms);
        arr = StringUtils2.splitOn(escapedItems, ",");
        int num2;
        if (escapedItems.equals(""))
          num2 = 0;
        else
          num2 = arr.length;

        // test the consistency of the items and display list props
        if (num1 != num2 && num2 != 0) {
          String name2 = getName();
          if (name2 != null && name2.length() > 0) {
            Log.warn("The number of items in the items list and display list does not match for control: " + getName());
          }
          else {
            Log.warn("The number of items in the items list and display list does not match");
          }
          itemsStr = rawItems;
          temp1 = true;
        }

        String[] keys = new String[num1];
        itemsKeys.set(index, keys);

        if (dataType == FieldType.NUMERIC || dataType == FieldType.DATE || dataType == FieldType.TIME) {
          itemsNumeric.set(index, new PackedDecimal[num1]);
        }

        String[] displayArray = splitItems(itemsStr, true, !temp1);
        itemsDisplay.set(index, displayArray);

        itemsArray = splitItems(itemsStr, true, !temp1);
        itemsArr.set(index, itemsArray);

        int len3;
        if (getDataField() != null)
          len3 = getDataField().getFieldCount();
        else
          len3 = -1;

        ret = true;
        int pos = 0;

        for (int i = 0; i < num1 && ret; i++) {
          int posN = escapedRaw.indexOf(',', pos);
          String item;
          String itemN;
          if (posN == pos) { // check if empty item
            item = "";
            itemN = "";
          }
          else if (posN == -1) {
            item = rawItems.substring(pos);
            itemN = escapedRaw.substring(pos);
          }
          else {
            item = rawItems.substring(pos, posN);
            itemN = escapedRaw.substring(pos, posN);
          }

          pos = posN + 1;

          switch (dataType) {
            case ALPHA:
            case MEMO:
            case UNICODE:
            case BLOB_VECTOR: {
              String elem = StringUtils2.trimLeadingSpaces(item);
              String res1 = StringUtils2.trimLeadingSpaces(itemN);
              if (res1.indexOf('\\') >= 0) {
                StringBuilder result1 = new StringBuilder();
                for (int j = 0; j < res1.length(); j++) {
                  if (res1.charAt(j) != '\\')
                    result1.append(elem.charAt(j));
                  else if (j == res1.length() - 1)
                    result1.append(' ');
                }
                elem = result1.toString();
              }

              String res2 = StringUtils2.convertSpecialChars(elem, '\u0005');

              if (isCombo() || isTab()) {
                res2 = stripAmpersands(new StringBuilder(res2));
              }
              if (TextWidthUtils.isEnabled() && dataType == FieldType.ALPHA) {
                if (len3 != -1 && TextWidthUtils.measure(res2) > len3) {
                  res2 = TextWidthUtils.truncate(res2, len3);
                }
              }
              else if (len3 != -1 && res2.length() > len3) {
                res2 = res2.substring(0, len3);
              }

              keys[i] = res2;
              break;
            }
            case NUMERIC:
            case DATE:
            case TIME: {
              Picture res = Picture.create(dataType, item, document.getTaskIsn());
              ret = isValidNumeric(item);
              keys[i] = FieldFormatter.getInstance().formatValueWithPad(item.trim(), rawItems, res, document.getTaskIsn(), BlobCodec.CODE_ZERO);
              ((PackedDecimal[]) itemsNumeric.get(index))[i] = new PackedDecimal(keys[i]);
              break;
            }
            case BOOLEAN:
              keys[i] = Integer.toString(1 - i); // 1,0
              break;

            default:
              break;
          }
        }

        if (!ret) {
          clearItems(index);
        }
      }
    }
    catch (Exception ex) {
      clearItems(index);
      ret = false;
    }

    itemsValid = ret;
  }

  public GuiForm getTopForm() {
    return getForm().getTopForm();
  }

  private void sendUrl() {
    GuiCommands.enqueue(GuiEnums.UiCommand.PROP_SET_URL, this, 0, text, 0);
  }

  public void openDropDown(int index) {
    if (canEdit(true, false) && getValueIndex(true) == index && isEditable()) {
      GuiCommands.enqueue(GuiEnums.UiCommand.COMBO_DROP_DOWN, this, index, false);
      GuiCommands.flush();
    }
  }

  public void openDatePicker(int index) {
    GuiCommands.enqueue(GuiEnums.UiCommand.DATE_PICKER_OPEN, this, index, false);
    GuiCommands.flush();
  }

  public void openEditDialog(int index) {
    GuiCommands.enqueue(GuiEnums.UiCommand.EDIT_DIALOG_OPEN, this, index, false);
    GuiCommands.flush();
  }

  public String getDisplayValue() {
    return formatDisplay(getValue());
  }

  public String formatDisplay(String val) {
    if (!isCheckBox()) {
      if (!isCombo() && !isTab() && !isRadio()) {
        char padChar = dataField != null ? dataField.getPadChar() : BlobCodec.CODE_ZERO;

        val = FieldFormatter.getInstance().formatValueWithPad(val, linkedParent, format, getDocument().getTaskIsn(), padChar);
      }
      else {
        int keyIndex = getValueIndex(true);
        if (keyIndex < 0)
          keyIndex = 0;
        if (val != "") {
          val = mapIndexes(val, keyIndex);
        }

        if (val == null) {
          if (dataField != null) {
            val = dataField.getName(true);
          }
          else if (skipIndex > 0) {
            Ref<Boolean> retium = new Ref<Boolean>(false);
            val = formatValue(skipIndex, dataType, format.getLength(), true, FieldType.SKIP, false, retium);
          }
        }
      }
    }

    return val;
  }

  private String mapIndexes(String indexStr, int keyIndex) {
    int[] indexes;

    ensureItems(keyIndex);

    String[] itemsK = (String[]) itemsKeys.get(keyIndex);
    int fdSize = itemsK != null ? itemsK.length : 0;

    indexes = toItemIndexes(GeneralUtils.parseIntArray(indexStr));

    String str = "";
    for (int i : indexes) {
      String mapStr;
      if (i >= fdSize)
        mapStr = getFieldDescriptor().getText(i - fdSize);
      else if (i >= 0 && i < itemsK.length)
        mapStr = itemsK[i];
      else
        mapStr = "";

      if (str.length() > 0)
        str += ",";
      str += mapStr;
    }
    if (dataType == FieldType.BLOB_VECTOR) {
      String arr[] = str.split(",");
      VectorType vector = new VectorType(getDataField());
      for (int i = 0; i < arr.length; i++) {
        vector.setCell(i + 1, arr[i], arr[i] == null);
      }
      str = vector.toString();
    }

    return (str.equals("") ? null : str);
  }

  private void refreshText() {
    String str;
    int keyIndex;

    GeneralUtils.assertTrue(GeneralUtils.isWorkThread());
    keyIndex = getValueIndex(true);
    str = text;
    if (isButton())
      str = Log.translate(text);
    if (dataField == null) {
      GuiCommands.enqueue(GuiEnums.UiCommand.PROP_SET_TEXT, this, keyIndex, str, 0);
    }
    else {
      try {
        GuiCommands.enqueue(GuiEnums.UiCommand.PROP_SET_TEXT, this, keyIndex, str, dataField.getName(false));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private void setOriginal(String val) {
    original = val;
  }

  private void setCheckedItem(int itemIndex) {
    // clear the rest of the radio buttons
    if (childList != null && itemIndex >= 0) {
      for (int i = 0; i < childList.size(); i++) {
        childList.get(i).setCheckedProp(-1, "0");
      }
    }

    setCheckedProp(itemIndex, "1");

    if (itemIndex != -999999) {
      notifyDataField();
    }
  }

  private void setCheckedProp(int itemIndex, String value) {
    GuiCommands.enqueue(GuiEnums.UiCommand.PROP_SET_CHECKED, this, getValueIndex(false), Integer.valueOf(itemIndex), Boolean.valueOf(FieldFormatter.isTrue(value)));
    GuiCommands.flush();
  }

  public void notifyDataField() {
    if (getDataField() != null) {
      getDataField().updateField(this);
    }
  }

  public void refreshImage() {
    String strText = text;
    if (strText == null)
      strText = "";

    Property propImageDisplayStyle = getControlInfo(89);

    if (getDataType() == FieldType.BLOB) {
      try {
        GuiCommands.enqueue(GuiEnums.UiCommand.PROP_SET_IMAGE_DATA, this, getValueIndex(false), BlobCodec.getRawBytes(strText), propImageDisplayStyle.getIntValue());
      } catch (Exception e) {
        Logger.getInstance().log(e);
      }
    }
    else {
      setImageFile(strText);
    }
  }

  private void setCheckBox(int keyIndex, String value) {
    GuiEnums.CheckState state = GuiEnums.CheckState.UNCHECKED;
    boolean isTriStateEnabled = Boolean.valueOf(getBoolPropOr(390, false)).booleanValue();
  
    state = isTriStateEnabled && modifiedFlag ? GuiEnums.CheckState.INDETERMINATE : FieldFormatter.isTrue(value) ? GuiEnums.CheckState.CHECKED : GuiEnums.CheckState.UNCHECKED; 

    GuiCommands.enqueue(GuiEnums.UiCommand.PROP_SET_CHECK_BOX_CHECKED, this, keyIndex, state);
    GuiCommands.flush();
  }

  private boolean checkIndexChange(int keyIndex, boolean isModified) {
    if (isSelectable()) {
      int indexValue = getIndexValue();
      
      if (resetFlag) {
        isModified = true;
      }
      resetFlag = false;
      
      // the DC values changed: reload the items
      if (isDataCtrl() && indexValue != dcIndex) {
        setItems(keyIndex, true);
        setIndex2(dcIndex);        
        isModified = true;
      }
    }
    
    return isModified;
  }

  public void setIndex2(int index2) {
    indexValues.set(getIndexKey(), index2);
  }
  
  public String getValue() {
    return text;
  }

  public void setImageList(String strPropValue) {
    if (strPropValue == null)
      strPropValue = "";
    
    String imageFileName = Log.normalize(strPropValue);
     
    if(!imageFileName.startsWith("@")){
    	imageFileName = Log.resolve(imageFileName, getForm().getTask());
    }
    
    GuiCommands.enqueue(GuiEnums.UiCommand.PROP_SET_IMAGE_LIST, this, getValueIndex(false), imageFileName, getForm().pbImagesNumber);
  }

  public void sendEvent(int propCode, GuiEnums.UiCommand action, boolean isAllowed, boolean deepUpdate) {
    GuiEnums.UiCommand _action = action;
    boolean _isAllowed = isAllowed;
    boolean _deepUpdate = deepUpdate;
    if (_isAllowed && isLinkedChild())
      _isAllowed = isAllowed(propCode);

    if (_isAllowed && isSubform() && _action == GuiEnums.UiCommand.PROP_SET_VISIBLE) {

      _deepUpdate = isDisplayed();

      if (isHidden2()) {
        _isAllowed = false;
      }
    }

    if (_deepUpdate) {

      if (_action == GuiEnums.UiCommand.PROP_SET_VISIBLE)
        GuiCommands.enqueue(_action, this, getValueIndex(false), _isAllowed, !isEditing());
      else
        GuiCommands.enqueue(_action, this, getValueIndex(false), _isAllowed);

    }

    propagate(propCode, _action, _isAllowed);
  }

  public boolean containsControl(ControlBase subparent) {
    if (subparent != null) {
      Object target = getTarget();

      if (target instanceof ControlBase) {
        if (target.equals(subparent)) {
          return true;
        }
        ControlBase parent = (ControlBase) target;
        if (subparent.getType() == GuiEnums.ControlType.CTRL_TYPE_COLUMN && parent != null && parent.getType() == GuiEnums.ControlType.CTRL_TYPE_TABLE && subparent.getId() == getId()) {
          return true;
        }
        return parent.containsControl(subparent);
      }
    }

    return false;
  }

  public void propagate(int propCode, GuiEnums.UiCommand action, boolean isAllowed) {

    if (isTable()) {
      return;
    }

    for (int i = 0; i < children.size(); i++) {
      ControlBase child = children.get(i);

      if (!child.isEditing()) {
        boolean allowed = child.checkProp(propCode, true) & isAllowed;

        // a child of a closed or disabled parent is not opened
        if (allowed)
          allowed = isChildAllowed(child);

        GuiCommands.enqueue(action, child, getValueIndex(false), allowed);
        
        child.propagate(propCode, action, allowed); // recursive call
      }
    }

    if (isSubform()){
      onEvent(propCode, action, isAllowed);
    }
  }

  public boolean isChildAllowed(ControlBase child) {
    boolean flag = true;
    if (isChoiceControl() && !isTab()) {
      int indexValue = text != null ? getIndexOrZero() + 1 : 0;
      flag = (indexValue == child.getId()) || child.getId() == 0;
    }

    return flag;
  }

  protected int getIndexOrZero() {
    return isChoiceControl() ? toItemIndexes(parseIndexes())[0] : 0;
  }

  // map item indexes to their positions in the displayed (filtered) list
  protected int[] toDisplayIndexes(int[] indexes) {
    int[] retArr;
    int j = 0;

    retArr = new int[indexes.length];

    for (int i = 0; i < indexes.length; i++) {
      retArr[i] = indexes[i];
      if (isTab() && indexes[i] >= 0) {
        int keyIndex = getValueIndex(false);
        if (keyIndex < 0)
          keyIndex = 0;
        String keys[] = (String[]) displayIndexes.get(keyIndex);

        if (keys != null && keys.length > 0) {

          retArr[i] = -1; // if we do not find an apropriate index
          for (j = 0; j < keys.length; j++) {
            if (keys[j].equals(Integer.toString(indexes[i] + 1))) {
              retArr[i] = j;
              break;
            }
          }

        }
      }
    }
    return retArr;
  }

  // map positions in the displayed (filtered) list back to item indexes
  private int[] toItemIndexes(int[] indexes) {
    String[] keys;
    int[] retVal;
    int keyIndex;

    retVal = new int[indexes.length];

    for (int i = 0; i < indexes.length; i++) {
      retVal[i] = indexes[i];

      if (isTab()) {
        if (indexes[i] < 0) {
          retVal[i] = 0;
        }
        else {
          keyIndex = getValueIndex(false);
          if (keyIndex < 0)
            keyIndex = 0;
          keys = (String[]) displayIndexes.get(keyIndex);

          if (keys != null && keys.length > 0 && indexes[i] < keys.length)
            retVal[i] = Integer.parseInt(keys[indexes[i]]) - 1;
        }
      }
    }
    return retVal;
  }

  public boolean isAllowed(int propCode) {
    boolean isAllowed = true;

    ControlBase subform = getForm().findControlSelf(this);
    ControlBase parent = getParent(true);

    // Check parents recursively only for cached props
    if (parent != null) {
      if (!parent.checkProp(propCode, true)) {
        isAllowed = false;
      } else if (!parent.isChildAllowed(this)) {
        isAllowed = false;
      } else if (subform != null && !subform.checkProp(propCode, true)) {
        isAllowed = false;
      } else {
        isAllowed = parent.isAllowed(propCode);
      }
    }

    return isAllowed;
  }

  public ControlBase getParent(boolean fallback) {
    ControlBase parent = null;

    if (linkedIndex != -1) {
      parent = getForm().getControl(linkedIndex);
    } else if (fallback && getForm().hasPlacementControl()) {
      parent = getForm().getPlacementControl();
    }

    return parent;
  }

  public boolean getMarkedFlagM() {
    int keyIndex = getValueIndex(true);
    Object retVal;
    Boolean flaged;
    retVal = markedFlags.get(keyIndex);
    if (retVal == null) {
      flaged = false;
      markedFlags.set(keyIndex, flaged);
    }
    else
      flaged = (Boolean) retVal;

    return flaged;
  }

  public boolean isDataCtrl() {
    return dataCtrl;
  }

  private int getIndexValue() {
    int keyIndex = getIndexKey();
    Object val = indexValues.get(getIndexKey());
    if (val == null) {
      val = -2;
      indexValues.set(keyIndex, val);
    }
    return (Integer) val;
  }

  private int getIndexKey() {
    return isIndexed() ? getForm().getCurrentRowIndex() : 0;
  }

  // removes single ampersands and turns doubled ones into a single one
  private String stripAmpersands(StringBuilder in) {

    if (in != null) {
      int i = 0;
      while (i < in.length()) {
        if (in.charAt(i) == '&') {
          if (i < in.length() - 1 && in.charAt(i + 1) == '&') {
            i++;
          }
          in = in.delete(i, i + 1);
          continue;
        }
        i++;
      }
    }

    return in != null ? in.toString() : null;
  }

  private boolean isValidNumeric(String val) {
    boolean ret = true;

    if (dataType == FieldType.NUMERIC && val.length() > 0 && val.indexOf('0') == -1) {
      PackedDecimal pdV = new PackedDecimal();
      pdV.parseDigits(val);
      if (pdV.isZero()) {
        ret = false;
      }
    }

    return ret;
  }

  private String[] splitItems(String strItems, boolean removeAmpersands, boolean trimItems) {

    String headSyms[] = { "\\\\", "\\-", "\\," };
    String tailSyms[] = { "XX", "XX", "XX" };
    String name2;
    String name1;
    String res2;

    Character[] chars = new Character[1];
    chars[0] = ' ';
    String[] arr;
    String[] retVal;
    String escaped;
    String tempStr1;
    int num1;
    int pos = 0;
    int posN;

    escaped = StringUtils2.replaceMultiple(strItems, headSyms, tailSyms);
    arr = StringUtils2.splitOn(escaped, ",");

    num1 = !escaped.equals("") ? arr.length : 0;

    retVal = new String[num1];

    for (int i = 0; i < retVal.length; i++) {
      posN = escaped.indexOf(',', pos);
      if (posN == pos) {
        name2 = "";
        name1 = "";
      }
      else if (posN == -1) {
        name1 = strItems.substring(pos);
        name2 = escaped.substring(pos);
      }
      else {
        name1 = strItems.substring(pos, posN);
        name2 = escaped.substring(pos, posN);
      }
      pos = posN + 1;

      if (name1 != null) {
        name1 = StringUtils2.trimLeadingSpaces(name1);
        if (removeAmpersands && (isCombo() || isTab()))
          name1 = stripAmpersands(new StringBuilder(name1));
        name2 = StringUtils2.trimLeadingSpaces(name2);
        if (removeAmpersands && (isCombo() || isTab()))
          name2 = stripAmpersands(new StringBuilder(name2));
      }
      if (name2.indexOf('\\') >= 0) {
        StringBuilder result1 = new StringBuilder();
        for (int j = 0; j < name2.length(); j++) {
          if (name2.charAt(j) != '\\')
            result1.append(name1.charAt(j));
          else if (j == name2.length() - 1)
            result1.append(' ');
        }
        name1 = result1.toString();
      }
      
      res2 = StringUtils2.convertSpecialChars(name1, '\u0005');
      
      if (trimItems) {

        tempStr1 = TextUtils.trimTrailing(res2, chars);

        retVal[i] = tempStr1.length() == 0 ? " " : TextUtils.trimTrailing(res2, chars);
      }
      else
        retVal[i] = res2;
    }

    return retVal;
  }

  private String[] filterListItems(String[] itemsArray, int keyIndex) {

    String filterByIndexesStr = "";
    ArrayList<String> filteredItems = new ArrayList<String>();
    ArrayList<String> indexes = new ArrayList<String>();
    String[] outItems = itemsArray;

    Property filterByIndexes = getControlInfo(476);
    if (filterByIndexes != null)
      filterByIndexesStr = filterByIndexes.getValue();

    filterByIndexesStr = filterByIndexesStr == null || StringUtils2.trimTrailingSpaces(filterByIndexesStr).length() == 0 ? "" : filterByIndexesStr;

    if (filterByIndexesStr.length() > 0 && itemsArray.length > 0) {
      String[] itemsIndexes = filterByIndexesStr.split(",");
      Integer extractedIndex = -1;

      for (int i = 0; i < itemsIndexes.length; i++) {
        String itemIndex = itemsIndexes[i].trim();
        if (indexes.indexOf(itemIndex) == -1) {
          Ref<Integer> myInt = new Ref<Integer>(extractedIndex);
          boolean match = IntParser.parse(itemIndex, myInt);
          extractedIndex = myInt.value;
          if (match && extractedIndex.intValue() > 0 && extractedIndex.intValue() <= itemsArray.length) {

            filteredItems.add(itemsArray[extractedIndex.intValue() - 1].trim());
            indexes.add(itemIndex);

          }
        }
      }
    }

    if (filteredItems.size() == 0) {
      // clear the current display index
      displayIndexes.set(keyIndex, new String[0]);
      displayIndexes.set(keyIndex, new String[itemsArray.length]);
      for (int i = 0; i < itemsArray.length; i++) {
        String[] displayIndx = (String[]) displayIndexes.get(keyIndex);
        displayIndx[i] = String.valueOf(i + 1); // cache original display index
      }
    }
    else {
      outItems = new String[filteredItems.size()];
      for (int i = 0; i < filteredItems.size(); i++) {

        outItems[i] = filteredItems.get(i);
      }

      // clear the current display index
      displayIndexes.set(keyIndex, new String[indexes.size()]);
      for (int i = 0; i < indexes.size(); i++) {
        // cache original display index
        ((String[]) displayIndexes.get(keyIndex))[i] = indexes.get(i);
      }

    }
    if (getType() == GuiEnums.ControlType.CTRL_TYPE_TAB) {
      // reinit the layers list
      GuiCommands.enqueue(GuiEnums.UiCommand.SET_TAB_LAYER_LIST, this, 0, (String[]) displayIndexes.get(0));
    }

    return outItems;
  }

  public int getStyleFlags() {
    int flags = 0;

    if (isTable() && getControlInfo(130).getBooleanValue())
      flags = 32;

    if (isFrameSet()) {
      GuiEnums.FramesetStyle framesetStyle = GuiEnums.FramesetStyle.fromValue(getControlInfo(461).getIntValue());

      switch (framesetStyle) {
        case FRAMESET_STYLE_VERTICAL:
          flags |= 0x80000000;
          break;
        case FRAMESET_STYLE_HORIZONTAL:
          flags |= 0x40000000;
          break;
        case FRAMESET_STYLE_NONE:
          GeneralUtils.assertTrue(false);
          break;
        default:
          break;
      }
    }

    return flags;
  }

  private static String escapeAmp(String val) {
    return val.replace("&", "&&");
  }

  public void clearValue() {
    int index = getValueIndex(true);
    if (index < 0)
      index = 0;

    values.set(index, null);
    clearFlag();
  }

  protected void clearFlag() {
    flagsArr.set(getValueIndex(true), null);
  }

  public boolean hasRowIndex() {
    return skipIndex > 0;
  }

  public void clearItemsAt(int keyIndex) {
    itemsArr.set(keyIndex, null);
    displayIndexes.set(keyIndex, null);
    itemsKeys.set(keyIndex, null);
    itemsDisplay.set(keyIndex, null);
  }

  public boolean isLinkedChild() {

    return linkedIndex != -1 && (!isSelfLinked() || getForm().getControl(linkedIndex).isTab() || getForm().getControl(linkedIndex).isContainer());

  }

  protected boolean isSelfLinked() {
    return index2 != -1 && index2 == linkedIndex;
  }

  private static String[] concatArrays(String[] arr1, String[] arr2) {
    final int len1;
    final int len2;

    if (arr1 == null)
      len1 = 0;
    else
      len1 = arr1.length;

    if (arr2 == null)
      len2 = 0;
    else
      len2 = arr2.length;

    final String[] result = new String[len1 + len2];

    if (len1 > 0)
      copyArray(arr1, 0, result, 0, len1);

    if (len2 > 0)
      copyArray(arr2, 0, result, len1, len2);

    return result;
  }

  public static void copyArray(String[] src, int srcPos, String[] dest, int destPos, int length) {
    for (int i = 0; i < length; i++) {
      dest[destPos + i] = src[srcPos + i];
    }
  }

  public MgMenu createContextMenu(boolean keYBoardStyle) {
    MgMenu contextMenu = null;
    int menuID = getContextMenuId();
    if (menuID > 0) {
      GuiForm form = getForm();
      GuiForm menuTargetForm = getForm().hasPlacementControl() ? getForm().getPlacementControl().getTopForm() : form;
      contextMenu = ClientManager.createMenu(getDocument().getMenuSource(), getDocument().getMenuContext(), menuID, GuiEnums.MenuStyle.MENU_STYLE_CONTEXT, menuTargetForm, keYBoardStyle);
    }

    return contextMenu;
  }

  public int getContextMenuId() {
    Property prop;
    if (isSubform() && getParentQuery() != null) {
      prop = getParentQuery().findProperty(442);
    } else {
      prop = peekProperty(442);
    }
    int id = 0;
    if (prop != null){
      boolean allowed;
      if (getType() == GuiEnums.ControlType.CTRL_TYPE_BUTTON)
        allowed = checkProp(62, true);
      else
        allowed = checkProp(62, true) && checkProp(315, true); 
      if (allowed)
        id = prop.getIntValueRaw();
    }
    return id;
  }

  public boolean checkProp(int propCode, boolean cache) {
    boolean ret;
    Property prop = peekProperty(propCode);
    ret = prop != null ? prop.getBooleanValueRaw() : cache;
    return ret;
  }

  public boolean getBoolPropOr(int propCode, boolean defaultVal) {
    Property prop = getControlInfo(propCode);
    return prop != null ? prop.getBooleanValue() : defaultVal;
  }

  public boolean getBoolPropForIndex(int propCode, boolean defaultVal, int index) {
    Property prop;
    boolean retVal = defaultVal;

    if (isRowProperty(propCode) && getForm().getCurrentRowIndex() != index) {
      prop = getControlInfo(propCode);
      if (prop != null) {
        String value = prop.getValueAt(index);
        if (value != null)
          retVal = FieldFormatter.isTrue(value);
      }
    }
    else {
      retVal = getBoolPropOr(propCode, defaultVal);
    }

    return retVal;
  }

  public boolean isFlagOnly() {
    return getMarkedFlag();
  }

  public boolean isRowProperty(int propCode) {
    if (isIndexed())
      return true;
    return isTree() && Property.isRowDependent(propCode);
  }

  public String getTextAt(int keyIndex) {
    return (String) values.get(keyIndex);
  }

  public void copyFrom(ControlBase from) {
    int currentIndex = getValueIndex(true);
    String ownText = text;
    String origVal = (String) values.get(currentIndex);
    boolean modFlag = modifiedFlag;
    boolean marked = getMarkedFlag();
    String val = from.formatDisplay(ClientManager.getDataPointer(from));

    clearValue();
    setValueOf(val, Boolean.valueOf(isEmptyBlank(val)), true);
    restoreState(ownText, origVal, modFlag, marked);
  }

  public void restoreState(String restoredText, String restoredValue, boolean modified, boolean marked) {
    setRawValue(restoredText);
    values.set(getValueIndex(true), restoredValue);
    this.modifiedFlag = modified;
    setMarkedFlag(marked);
  }

  protected void setRawValue(String textAndFlag) {
    text = textAndFlag;
  }

  public void setValueOf(String val, Boolean isModified, boolean isGUI) {
    if (isSuspended())
      return;

    boolean runCommand = true;

    if (val == null) {
      setRawValue("");
      val = isModified ? FieldDef.getNullDefault(dataType) : FieldDef.getDefaultValue(dataType);
      if (val == null) {
        return;
      }
    }else if (isChoiceControl()) {
      int keyIndex = getValueIndex(true);
      int[] indexes;

      if (keyIndex < 0)
        keyIndex = 0;

      indexes = toDisplayIndexes(computeIndexes(val, keyIndex, isModified.booleanValue()));
      if (indexes[0] < 0 && isTab()) { // if we didn't find any match we choose the first layer
        indexes[0] = 0;
        val = mapIndexes(Integer.toString(indexes[0]), keyIndex);
        isModified = false;
        if (dataField != null && val != null)
          ((AbstractTask) dataField.getTask()).updateFieldValue(dataField, val, isModified.booleanValue());
      }

      setRawValue(GeneralUtils.intArrayToString(indexes));

      runCommand = false;
    }

    if (runCommand) {
      if (!isCheckBox() && (dataField == null || !isModified || !dataField.isNullAllowed() || isGUI)) {        
        try {
          if ((isImage() && getDataType() == FieldType.BLOB) || isImageButton())
            setRawValue(val);
          else if (dataField == null && isModified && 
            	(dataType == FieldType.NUMERIC ||
                 dataType == FieldType.DATE ||
                 dataType == FieldType.TIME ||
                 dataType == FieldType.BOOLEAN)) {
            setRawValue(val);
          }
          else {
            boolean isPrimary = flagW;
            setRawValue(FieldFormatter.getInstance().formatValueWithFlags(val, linkedParent, format, isCombo(), getDocument().getTaskIsn(), isPrimary));                          
          }

          normalizeValue();

        } catch (Exception ex) {
          // in case of illegal field value
          setRawValue("");
          val = FieldDef.getDefaultValue(dataType);
        }
      } else {
        if (isModified && !format.isHexMode() && val.length() > format.getStorageLength())
        	val = val.substring(0, format.getStorageLength());
      
    	setRawValue(val);
      }
    }

    modifiedFlag = isModified;
    refreshDisplayValue(val);
  }

  protected void updateModified(String value) {
    if (!isImageButton() && !isImage()) {
      boolean newModified = isModified();
      boolean modified = isChangedValue(value, false, false);

      if (!modified && isBlankAllowed()) {
        if (newModified != isEmptyBlank(value))
          modified = true;
        else
          modified = false;
      }

      if (modified || locked)
        changed = true;
    }
  }  

  private void normalizeValue() {

    if ((isImage() && getDataType() == FieldType.BLOB) || isImageButton()) {
      setRawValue(TextUtils.trimTrailing(getValue(), new Character[0]));
    }
    else {
      int maxLen = getMaxLength();
      if (text.length() > maxLen) {
        String extra = text.substring(maxLen);
        setRawValue(text.substring(0, maxLen));
        setRawValue(text + StringUtils2.trimTrailingSpaces(extra));
      }
      if (isText() && getDataType() == FieldType.NUMERIC) {
        setRawValue(TextUtils.trimTrailing(getValue(), new Character[0]));
      }
    }
  }

  private int getMaxLength() {
    int maxLen = format.getStorageLength();
    while (maxLen > 0 && !format.isVisible(maxLen - 1))
      maxLen--;
    return maxLen;
  }

  public boolean isEmptyBlank(String val) {
    return isBlankAllowed() && val.equals("");
  }

  public boolean isBlankAllowed() {
    return isCheckBox() ? getBoolPropOr(390, false) : false;
  }

  public boolean hasRowValue(int row) {
    if (row >= 0) {
      return getFieldDescriptor().getValue(row);
    }
    return false;
  }

  public void setProp(int propCode, String value) {
    if (props == null)
      props = new PropTable(this);

    props.updateEntry(propCode, value, this, 'C');
  }

  /** Sets the state of a boolean property ("1" on, "0" off). */
  protected void setPropState(int propId, boolean state) {
    setProp(propId, state ? "1" : "0");
  }

  public void fireAction() {
    getControlInfo(57);
  }

  public void refreshDisplay(boolean fromScroll) {
    String str;

    if (fromScroll)
      clearValue();

    try {

      if (!isSuspended()) {

        if (skipIndex > 0)
        {
          Ref<Boolean> isModified = new Ref<Boolean>(false);
          str = formatValue(skipIndex, dataType, format.getLength(), true, FieldType.SKIP, false, isModified);
          setValueOf(str, Boolean.valueOf(str == null), false);
        }
        else if (dataField != null) {
          Boolean modified = false;
          Ref<Boolean> isModifiedRef = new Ref<Boolean>(modified);

          Ref<String> strRef = new Ref<String>("");
          ((AbstractTask) dataField.getTask()).updateFieldRefs(dataField, strRef, isModifiedRef);
          setValueOf(strRef.value, isModifiedRef.value, false);
        }
        else if (!isTable() && !isColumn() && !isFrameSet()){
          // no field or expression: refresh the current value as is
        	refreshDisplayValue(text);
        } 
      }

    } catch (Exception ex) {
      Logger.getInstance().log(ex);
    }
  }

  public boolean isNumericText() {
    return getType() == GuiEnums.ControlType.CTRL_TYPE_TEXT && getDataField() != null && (getDataField().getFieldType() == FieldType.DATE
        || getDataField().getFieldType() == FieldType.TIME || getDataField().getFieldType() == FieldType.NUMERIC);
  }

  protected void refreshDisplayValue(String value) {
    boolean changedFlag;
    String oldVal;
    boolean oldFlagFlag;
    int keyIndex;

    keyIndex = getValueIndex(true);
    if (keyIndex < 0)
      keyIndex = 0;

    if (isTree() && getDocument().getDataView().isEmptyDataview()) {
      return;
    }

    oldVal = (String) values.get(keyIndex);
    oldFlagFlag = getMarkedFlag();

    if (DataTypes.TypeCompat.isString(dataType)) { // strings are compared without trailing spaces
      changedFlag = StringUtils2.trimTrailingSpaces(value) != StringUtils2.trimTrailingSpaces(oldVal) && (value == null || !StringUtils2.trimTrailingSpaces(value).equals(StringUtils2.trimTrailingSpaces(oldVal)));

      if (oldFlagFlag != modifiedFlag)
        changedFlag = true;
    }
    else {
      changedFlag = (value != oldVal && (value == null || !value.equals(oldVal)));

      if (oldFlagFlag != modifiedFlag)
        changedFlag = true;
    }

    values.set(keyIndex, value);
    setMarkedFlag(modifiedFlag);

    try {
        switch (getType()) {
          case CTRL_TYPE_IMAGE:
          case CTRL_TYPE_SB_IMAGE:
            if (changedFlag && text != null && text.length() >= 0) {
              refreshImage();
            }
            return;
          case CTRL_TYPE_BROWSER:
            if (changedFlag && text != null && text.length() >= 0) {
              sendUrl();
            }
            return;
          case CTRL_TYPE_BUTTON:
          case CTRL_TYPE_RICH_TEXT:
          case CTRL_TYPE_TEXT:
          case CTRL_TYPE_RICH_EDIT:
            if (!changedFlag) {
              return;
            }
            if (isImageButton())
              setImageList(text);
            else
              refreshText();

            if (isRichEdit()) { // refresh the original value
              setOriginal(ClientManager.getDataPointer(this));
            }
            break;
          case CTRL_TYPE_TABLE:
          case CTRL_TYPE_COLUMN:
          case CTRL_TYPE_SUBFORM:
          case CTRL_TYPE_GROUP:
          case CTRL_TYPE_FRAME_SET:
          case CTRL_TYPE_FRAME_FORM:
          case CTRL_TYPE_CONTAINER:
          case CTRL_TYPE_LINE:
          case CTRL_TYPE_DOTNET:
          case CTRL_TYPE_LABEL:
          case CTRL_TYPE_STATUS_BAR:
          case CTRL_TYPE_SB_LABEL:
            return;
          case CTRL_TYPE_CHECKBOX:
            if (!changedFlag && !ClientManager.getActionManager().isForcedRefresh()) {
              return;
            }
            setCheckBox(keyIndex, value);
            break;
          case CTRL_TYPE_TAB:
          case CTRL_TYPE_COMBO: {
            boolean indexChanged = checkIndexChange(keyIndex, changedFlag);
            if (indexChanged) {
              int[] arr = changedFlag == indexChanged && oldVal != null ? toDisplayIndexes(computeIndexes(oldVal, keyIndex, oldFlagFlag)) : null;
              DefaultWindowHandler.getInstance().dispatch(GuiEnums.UiCommand.PROP_SET_SELECTION, this, keyIndex, text, arr);
            }
            changedFlag = indexChanged;
            break;
          }
          case CTRL_TYPE_TREE:
            if (changedFlag && getForm().getCurrentRowIndex() > 0) {
              refreshText();
            }
            break;
          case CTRL_TYPE_RADIO: {
            changedFlag = checkIndexChange(keyIndex, changedFlag);
            ControlBase current = ClientManager.getPreviousControl();
            if (!changedFlag && (!ClientManager.getActionManager().isForcedRefresh() || current != this)) {
              return;
            }
            // set the checked item
            setCheckedItem(Integer.parseInt(text));
            break;
          }
          default:
            Log.error(String.format("in MgControlBase.RefreshDisplayValue() unknown type: %s", getType()));
            break;
        }
        
        if (isChoiceControl() && changedFlag) {
          sendEvent(62, GuiEnums.UiCommand.PROP_SET_ENABLE, getBoolPropOr(62, true), false);
          sendEvent(61, GuiEnums.UiCommand.PROP_SET_VISIBLE, getBoolPropOr(61, true), false);
        }

    } catch (Exception ex) {
      Log.error(String.format("in MgControlBase.RefreshDisplayValue() for control: %s", getName()));
    }
  }

  public void refresh() {
    updateState(false);
  }

  public void updateState(boolean fromRefresh) {
    if (isSubform() && getParentQuery() != null && getParentQuery().isClosing()) {
      return;
    }

    if (isTree() && getForm().getScroller() == null) {
      return;
    }

    applyProperties(fromRefresh);

    boolean refreshValue = isVisibleFlag();
    boolean readOnly = false;
    if (refreshValue) {
      refreshDisplay(false);
    }

    if (!canEdit(false, false) || !isEditable()) {
      readOnly = true;
    }

    if (getMarkedFlagM() != readOnly) {
      setMarked(readOnly);
      ClientManager.setReadOnly(this, readOnly);
    }
  }

  public void applyProperties(boolean refreshing) {
    if (props != null) {

      try {
        if (initPending) {
          initProps();
        }

        if (!props.applyToEntries(false, false, refreshing))
          Log.error(String.format("MgControlBase '%s': Not all properties could be set", getName()));

        if (initPending) {
          if (isFrameSetMember()) {
            getControlInfo(19).refresh(true);
          }

          if (needsPlacementLayout() || isFrameSet())
            placeControl();
          if(!isTree() || !refreshing)
        	  initPending = false;
        }

      } catch (Exception ex) {
        Log.error(new StringBuilder(String.format("Control '%s': %s", getName(), ex.getMessage())).toString());
      }
    }
  }

  public void reloadItems(int index) {
    String display = this.getForm().isTableVisible() ? mapIndexes(Integer.toString(parseIndexes()[0]), index) : null;

    setItems(index, false);
    if (this.getForm().isTableVisible()) {
      setValueOf(display, Boolean.valueOf(isModified()), false);
    }
  }

  protected void setItemsFlags(int keyIndex, boolean refreshing) {
    String items[] = getItemsArr(refreshing);
    for (int i = 0; i < items.length; i++) {
      items[i] = escapeAmp(items[i]);
    }

    if (!isIndexed()) {
      getControlInfo(63).refresh(true);

      if (getControlInfo(88) != null) {
        getControlInfo(88).refresh(true);
      }

      getControlInfo(65).refresh(true);
      getControlInfo(66).refresh(true);
      getControlInfo(401).refresh(true);
    }
  }

  public void setItems(int keyIndex, boolean refreshing) {
    if (refreshing) {
      clearItemsAt(keyIndex);
    }

    String[] displayItems = getItemsArr(refreshing);

    if (!isCombo() && !isTab() && !isRadio()) {
      if (isRadio()) {
        setItemsFlags(keyIndex, refreshing);
      }
    }
    else {
      GuiCommands.enqueue(GuiEnums.UiCommand.PROP_SET_ITEMS_LIST, this, keyIndex, displayItems);
    }

    if (getType() == GuiEnums.ControlType.CTRL_TYPE_COMBO) {
      getControlInfo(68).refresh(true);
    }
    else if (isTab()) {
      getControlInfo(356).refresh(true);
    }
  }

  public String[] getItemsArr(boolean needItems) {
    int keyIndex = 0;
    String[] itemsArray = new String[0];

    int valueIndex = getValueIndex(true);
    if (valueIndex >= 0)
      keyIndex = valueIndex;

    if (isSelectable()) {
      DcValues itemsParams = getDocument().getDataView().getDcValues(dcIndex);
      String rawItems[] = getItems(keyIndex, needItems);

      // valid control items are concatenated with the DC items
      if (itemsValid)
        itemsArray = concatArrays(rawItems, itemsParams.getDisplayValues());
    }
    else
      itemsArray = getItems(keyIndex, needItems);

    resetFlag = true;
    return filterListItems(itemsArray, keyIndex);
  }

  public String[] getItemsArrDisplay(boolean needItems) {
    int keyIndex = 0;
    String[] itemsArray = new String[0];

    GeneralUtils.assertTrue(isSelectable());
    int valueIndex = getValueIndex(false);
    if (valueIndex >= 0)
      keyIndex = valueIndex;

    if (needItems) {
      ensureItems(keyIndex);
    }

    String[] keys = (String[]) itemsKeys.get(keyIndex);
    DcValues itemsParams = getForm().getTask().getDataView().getDcValues(dcIndex);

    return filterListItems(itemsValid ? concatArrays(keys, itemsParams.getLinkValues()) : itemsArray, keyIndex);
  }

  public String[] getItemsSafe() {
    String[] rc;
    try {
      rc = getItemsArrDisplay(false);
    } catch (Exception e) {
      e.printStackTrace();
      rc = null;
    }
    return rc;
  }

  public String[] getItemsSafeRaw() {
    String[] rc;
    try {
      rc = getItemsArr(false);
    } catch (Exception e) {
      e.printStackTrace();
      rc = null;
    }
    return rc;
  }

  private void initProps() {
    getControlInfo(61);
    if (isImageButton())
      getControlInfo(51);
    if (isTree() && getValueIndex(true) == 1) {
      initTreeImages();
    }

    if (isFrameSetMember()) {
      setProp(315, "0");
      setProp(53, "0");
    }

    if (isTable()) {
      getControlInfo(77);
    }
  }
 
  private void initTreeImages() {
    if (getControlInfo(88) == null && hasTreeImages())
      setProp(88, "@treeimages");
  }

  private boolean hasTreeImages() {
    return hasPropFlag(256) || hasPropFlag(257) || hasPropFlag(258) || hasPropFlag(290);
  }

  private boolean hasPropFlag(int property) {
    Property propImage1 = getControlInfo(property);
    return propImage1 != null && (propImage1.isLayoutFlag() || propImage1.getIntValue() != 0);
  }

  public void placeControl() {
    if (isFrameSet()) {
      System.out.print("FIXME");
    }
    else {
      Rect2 position;
      if (isFrameForm()) {
        ControlBase parent = getParent(false);
        GeneralUtils.assertTrue(parent.isGroup());
        if (GuiEnums.AutoFitMode.fromValue(parent.getControlInfo(313).getIntValue()) == GuiEnums.AutoFitMode.AUTO_FIT_NONE) {
          position = parent.createLayout();
        }
        else {
          position = Property.getBounds(this);
        }
      }
      else {
        position = Property.getBounds(this);
      }

      GuiCommands.enqueue(GuiEnums.UiCommand.CREATE_PLACEMENT_LAYOUT, this, 0, position.x, position.y, position.width, position.height, false, false);
    }
  }

  public void setMarked(boolean marked) {
    markedFlags.set(getValueIndex(true), marked);
  }

  private void setParentIndex(int parentIndex) {
    linkedIndex = parentIndex;
  }

  public FieldDef getParentNodeIdField() {
    return parentNodeIdField;
  }

  public ValidationDetails getEditorForValue(String name, String value) {
    if (!isTable() && !isColumn()) {
      if (changedFlag)
        cachedEditor = null;

      if (cachedEditor == null)
        cachedEditor = new ValidationDetails(name, value, this.linkedParent, format, this);
      else {
        cachedEditor.setValue(value);
        cachedEditor.setName(name);
      }

      return cachedEditor;
    }

    return null;
  }

  public boolean isChangedValue(String value, boolean isModified, boolean applyAll) {
    boolean changed = false;

    try {
      String fldValue;

      fldValue = isRichEdit() ? getOriginal() : getType() == GuiEnums.ControlType.CTRL_TYPE_TEXT && TypeRules.isGeneric(dataType) ? getDisplayValue() : getValue();

      boolean oldModified = isModified();
      boolean valueChanged = !StringUtils2.trimTrailingSpaces(value).equals(StringUtils2.trimTrailingSpaces(fldValue));

      // compare the null flags when the values are equal
      if (!valueChanged && applyAll) {
        if (isModified != oldModified) {
          changed = true;
        }
      }
      else {
        changed = valueChanged;
      }

    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return changed;
  }

  public boolean isBoolCheckedDisplay() {
    return getType() == GuiEnums.ControlType.CTRL_TYPE_COLUMN && props.hasEntry(134) ? props.getEntryById(134).getBooleanValue() : false;
  }

  public ControlBase findSiblingColumn() {
    ControlBase col = null;
    if (getType() != GuiEnums.ControlType.CTRL_TYPE_COLUMN)
      return null;

    for (ControlBase ctrl : parentControl.getChildren()) {
      if (ctrl.getId() == getId() && ctrl.getType() != GuiEnums.ControlType.CTRL_TYPE_COLUMN) {
        col = ctrl;
        break;
      }
    }

    return col;
  }

  public String getColumnName() {
    String name;
    ControlBase ctrl = findSiblingColumn();
    name = ctrl != null ? ctrl.getName() : getName();

    return name;
  }

  public void setChildren(ArrayList<ControlBase> childs) {
    childList = childs;
  }

  public void addChild(ControlBase child) {
    children.add(child);
  }

  public Rect2 createLayout() {
    Rect2 location = new Rect2();
    location.x = Integer.parseInt(getControlInfo(21).getValue());
    location.y = Integer.parseInt(getControlInfo(22).getValue());
    location.width = Integer.parseInt(getControlInfo(23).getValue());
    location.height = Integer.parseInt(getControlInfo(24).getValue());
    return getForm().convertRect(location);
  }

  public void applyType(boolean refresh) {
    if (!isIndexed()) {
      ItemLimit maxItems = ItemLimit.UnlimitedItems;
      int flags = getStyleFlags();
      ArrayList<Control> bindableChildren = null;
      int tabID = 0;
      boolean isSubform = false;

      switch (this.getType()) {
        case CTRL_TYPE_TABLE:
          bindableChildren = this.getForm().getBindables();
          tabID = this.getForm().getColumnCount();
          maxItems = getItemLimit();
          break;
        case CTRL_TYPE_SUBFORM:
          isSubform = getParentQuery() != null && getParentQuery().isFrameSet();
          break;
        case CTRL_TYPE_CHECKBOX:
          flags = getEffectiveStyle().getValue();
          break;
        default:
          break;
      }

      GuiCommands.enqueue(getNameForType(), getTarget(), this, 0, flags, null, bindableChildren, tabID, isSubform, refresh, 0, null, 0, maxItems);

      if (getType() == GuiEnums.ControlType.CTRL_TYPE_DOTNET) {
        getDocument().closeChild(this.rowIndex);
      }

      if (getType() == GuiEnums.ControlType.CTRL_TYPE_TAB) {
        setItems(0, true);
      }

      if (isColumn()) {
        applyColumnWidth();
        getForm().setColumnStart(getId() - 1);
      }
      else if(isTable()){
        applyTableRowHeight();
        applyRowPlacement();
      }
    }
  }

  private void applyRowPlacement() {
    GeneralUtils.assertTrue(isTable());

    boolean rowPlacement;
    try {
      rowPlacement = getControlInfo(572).getBooleanValue();
    } catch (Exception e) {
      e.printStackTrace();
      rowPlacement = false;
    }
    
    if(rowPlacement){
      GuiCommands.enqueue(GuiEnums.UiCommand.PROP_SET_ROW_PLACEMENT, this, 0, rowPlacement);
    }
  }

  private void applyTableRowHeight() {
    GeneralUtils.assertTrue(isTable());
    try {
      int tableRowHeight = Integer.parseInt(getControlInfo(80).getOriginalValue());

      tableRowHeight = owner.toPixels(tableRowHeight, false);

      GuiCommands.enqueue(GuiEnums.UiCommand.SET_TABLE_ORG_ROW_HEIGHT, this, 0, tableRowHeight);
      
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void setOrigFlag(boolean isRich) {
    origFlag = isRich;
  }

  private void applyColumnWidth() {
    int columnWidth = Integer.parseInt(getControlInfo(23).getOriginalValue());

    columnWidth = getForm().toPixels(columnWidth, true);

    GuiCommands.enqueue(GuiEnums.UiCommand.SET_COLUMN_ORG_WIDTH, this, 0, columnWidth);
  }

  public String getOriginal() {
    return original;
  }

  public void detachField() {
    if (dataField != null)
      dataField.removeField(this);
  }

  public int getWidth() {
    return Integer.parseInt(getControlInfo(23).getOriginalValue());
  }

  public boolean isPlainText() {
    return isPlainTextFlag();
  }

  public int getRowIndex() {
    return rowIndex;
  }

  public boolean supportsSimpleEdit() {
    boolean layout = needsLayout();
    boolean result = false;
    if (layout) {
      switch (dataType) {
        case ALPHA:
        case MEMO:
        case UNICODE:
          if (props.hasEntry(85) && getBoolPropOr(85, false) || getPropFlag() || format.getLength() != format.getCurrentLength2()) {
            break;
          }
          result = true;
          break;
        default:
          break;
      }
    }
    return result;
  }

  public boolean handleToggle(Boolean isDisplayMode) {
    boolean canToggle = false;
    GuiForm f = getTopForm();

    if (isDisplayMode) {
      if (!f.isFieldDirty()) {
        canToggle = false;
      }else{
        // we commit and then toggle
        canToggle = true;
        f.commitOverlayEdit();
      }
    }
    else {
      if(f.isFieldDirty()){
        // we commit and then toggle
        canToggle = true;
        f.commitOverlayEdit();
      }else{
        // we open edit
        canToggle = true;
        f.overlay(this); 
      }
    }

    return canToggle;
  }

  protected void copyProperties(GuiForm form, ControlBase srcControl, Rect2 rect) {
    setValueOnDefault(true);
    setOwnerForm(form);
    setDataField(srcControl.getDataField());
    notifyDataField();
    srcControl.detachField();
    // display attributes
    format = srcControl.getDisplayTokens();
    dataType = srcControl.dataType;

    PackedDecimal nValue = new PackedDecimal();
    nValue.setInt(rect.x);
    setProp(21, nValue.toHex());
    nValue.setInt(rect.y);
    setProp(22, nValue.toHex());
    nValue.setInt(rect.width);
    setProp(23, nValue.toHex());
    nValue.setInt(rect.height);
    setProp(24, nValue.toHex());

    setProp(71, "0");
    setProp(61, "1");
    setProp(53, srcControl.isEditable() ? "1" : "0");

    setProp(452, "1");
    setProp(130, format.isMultiline() ? "1" : "0");
    nValue.setInt(GuiEnums.ScrollBarMode.HORIZONTAL_SCROLL_BAR_WORD_WRAP.getValue());
    setProp(455, nValue.toHex());
    setProp(71, "1");

    nValue.setInt(srcControl.getControlInfo(51).getIntValue());
    setProp(51, nValue.toHex());

    nValue.setInt(srcControl.getControlInfo(50).getIntValue());
    setProp(50, nValue.toHex());

    nValue.setInt(srcControl.getControlInfo(132).getIntValue());
    setProp(132, nValue.toHex());
  }
  
  public void applyEvent(int event){
	  if(getBoolPropOr(392, false)){
		  switch(event){
		  default:
			  break;
		  }
	  }
  }

  public void setQueryIndex(int i) {
    dcIndex = i;
  }

  protected ItemLimit getItemLimit() {
    GeneralUtils.assertTrue(false);
    return ItemLimit.UnlimitedItems;
  }

  public boolean canEditFlag(boolean incForm){
	  return canEdit(true, incForm);
  }

  public boolean canEdit(boolean useProperty, boolean incForm){
    boolean ret = !isTable() && !isColumn() && !isFrameSet();
    AbstractTask t = getDocument();
    
    if(ret)
    	ret = t.isInteractive();
    
    if(ret && t.getDataView().isEmptyDataview() && dataField != null && dataField.isVirtual())
    	ret = false;
        	
    if(incForm)
    	ret = ret && checkProp(269, true) ? true : false;
    
    if(ret) {
      ret = checkProp(62, true) && checkProp(315, true) ? true : false;
      if(ret) {
        if(!isSubform())
          ret = dataField != null && dataField.getTask() == t || isAlwaysEditable() ? true : false;
    
        if(ret && useProperty){
          ret = isEnabledProp() && isVisibleProp() ? true : false;
        }
        
        // check parent's abilities
        if(ret && parentControl != null && useProperty) {
          ret = parentControl.checkProp(62, true) && parentControl.checkProp(61, true) ? true : false;
        }
      }
    }
    
    return ret;
  }

  public void refreshFormProperty() {
    getForm().getControlInfo(408).refresh(true);
  }

  protected boolean isSingleValueControl() {
    return !isMultiChoice() && !isRadio() && !isTab();
  }

  public boolean acceptsInput(boolean defaultVal) {
    return isSpecialMode() ? checkFlag(defaultVal) : defaultVal && isSingleValueControl();
  }
  
  public void openFieldEditor() {
    ClientManager.getActionManager().addInternalEvent(getForm().getTask(), 245);
  }
  
  public boolean hasProp(int propId) {
    return props.hasEntry(propId);
  }
  
  public boolean hasEditor() {
    return cachedEditor != null && cachedEditor.hasChanges();
  }
  
  @Override
  public String toString() {
    return "{" + getClass().getName() + ": " + getType().toString() + "}";
  }
  
  public boolean readAlignment(){
     boolean defaultAlignment = isText();
     boolean aligned = false; 
     if(defaultAlignment){
       if(getControlInfo(671) != null && getControlInfo(671).getIntValue() != 1){
         getControlInfo(671).getIntValue();
       }else{
        Property prop = this.getControlInfo(573);
        if(prop != null){
           String[] styles = prop.getStyleTokens();
           for (String style : styles) {
             String[] token = style.split("=");
             if(token.length >= 2){
               String name = token[0];
              String value = token[1];
              if(GuiEnums.ControlProperty.parse(name) == GuiEnums.ControlProperty.DEFAULTALIGNMENT){
                return value.equalsIgnoreCase("y");
              }
            }
          }
        } 
      }
    }  
    
    return aligned;
  }

  public int getLevelIndex() {
    ControlBase s = getParent(true);
    return s != null && s.getType() != GuiEnums.ControlType.CTRL_TYPE_TAB ? s.getLevelIndex() : getId();
  }

  public boolean isPlainControl() {
    return !isButton() && !isLabel() && !isCheckBox() && !isTab() && !isImage() && !isRadio();  
  }

  public boolean fitsText(String value) {
    int l = Math.min(format.getCurrentLength2(), value.length());
    boolean fits = true;
    for(int i = 0 ; i < l ; i++){
      if(!format.isVisible(i) && value.charAt(i) != ' '){
        fits = false;
        break;
      }
    }
    
    return fits;
  }

  public void onFlag(boolean flag) {
	  // override for different behav(s)
  }
  
  protected boolean checkFlag(boolean val) {  
	  // override for different behavior(s)
	  return false;
  }
  
  protected void onEvent(int propCode, GuiEnums.UiCommand action, boolean isAllowed) {
	  // override for different behavior(s)
  }
  
  public boolean isHidden2(){
	  return false;
  }
  
  public void onDetach(){
	  // must be overridden by callers interested to know of parent's detach
  }
  
  public GuiForm getParentQuery(){
	  return null;
  }
  
  public boolean isVisibleFlag(){
      return true;
  }
  
  protected boolean isSpecialMode(){
	  return false;
  }
  
  public boolean isDisplayed(){
      return true;
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  // ------------------------------------------------------------------ state kept for the runtime

  private boolean readOnly;
  private boolean childOfTable;
  private boolean valueOnDefault;
  private int line;
  private int layer;
  private int tabIndex;
  private int rangeExpression;
  private String range;
  private String patternFilter;
  private String browseDirectory;
  private String visitedImage;
  private String itemList;
  private String imageListFile;
  private int pictureExpression;

  public GuiEnums.ControlType getType() {
    return getCtrlType();
  }

  public GuiEnums.ControlType getControlType() {
    return getCtrlType();
  }

  public String getName() {
    return getName2();
  }

  public String getControlName() {
    return getName2();
  }

  public int getId() {
    return id;
  }

  public AbstractTask getTask() {
    return getDocument();
  }

  public Property getProp(int propId) {
    return getControlInfo(propId);
  }

  /** @return the row the control's value is shown on (0 outside tables) */
  public int getDisplayLine(boolean preferRow) {
    return getValueIndex(preferRow);
  }

  public GuiEnums.UiCommand getNameForType() {
    return getCreateType();
  }

  public String getText() {
    return text;
  }

  public String getStoredValue() {
    return getValue();
  }

  /** @return true when the control shows a choice's display text rather than its value */
  public boolean usesDisplayValue() {
    return isChoiceControl() && !isCheckbox();
  }

  public TaskField getField() {
    return dataField;
  }

  public FieldDef getLinkedField() {
    return dataField;
  }

  public FieldType getFieldType() {
    return getDataType();
  }

  public ControlBase getLinkedControl(boolean fallback) {
    return getParent(fallback);
  }

  /** @return the control that holds this one (a container, group, tab or table), or null */
  public ControlBase getContainer() {
    return index2 != -1 && getForm() != null ? getForm().getControl(index2) : null;
  }

  public Rect2 getBounds() {
    return Property.getBounds(this);
  }

  public int getColumnIndex() {
    ControlBase column = isColumn() ? this : getForm().getColumnOf(this);
    return column == null ? -1 : getForm().indexOfColumn(column);
  }

  public MgMenu getContextMenu(boolean create) {
    return createContextMenu(create);
  }

  public String[] getDisplayValues() {
    String[] values = getItemsArrDisplay(false);
    return values == null ? new String[0] : values;
  }

  public String[] getAlternateValues() {
    String[] values = getItemsArr(false);
    return values == null ? new String[0] : values;
  }

  public String[] getDisplayItems(boolean needItems) {
    return getItemsArrDisplay(needItems);
  }

  /** @return the image data a BLOB image control shows, null for other controls */
  public String getImageData() {
    return isImage() && getDataType() == FieldType.BLOB ? getValue() : null;
  }

  /** @return true when the image comes from a file name that no expression computes */
  public boolean hasStaticImage() {
    Property p = peekProperty(89);
    return p != null && p.getValue() != null && p.getValue().length() > 0 && !p.hasExpression();
  }

  public boolean hasImageList() {
    return imageListFile != null && imageListFile.length() > 0;
  }

  public int getLayer() {
    return layer;
  }

  public void setVisibleLayer(int layer) {
    this.layer = layer;
  }

  @Override
  public int getTabPageNumber() {
    return layer;
  }

  @Override
  public boolean getBooleanProperty(int propId) {
    return getBoolPropOr(propId, false);
  }

  public int getLine() {
    return line;
  }

  public void setLine(int line) {
    this.line = line;
  }

  // ------------------------------------------------------------------ kinds

  public boolean isCheckBox() {
    return isCheckbox();
  }

  public boolean isComboBox() {
    return isCombo();
  }

  public boolean isListBox() {
    return isList();
  }

  public boolean isListControl() {
    return isList();
  }

  public boolean isTabControl() {
    return isTab();
  }

  public boolean isTableControl() {
    return isTable();
  }

  public boolean isTableOrTree() {
    return isTable() || isTree();
  }

  public boolean isRichEditControl() {
    return isRichEdit();
  }

  public boolean isRichEditor() {
    return isRichEdit();
  }

  public boolean isTextControl() {
    return isText();
  }

  public boolean isTextField() {
    return isText();
  }

  public boolean isEditControl() {
    return isText() || isRichEdit();
  }

  public boolean isChoiceControl() {
    return isChoiceLike();
  }

  public boolean isSelectionControl() {
    return isChoiceLike();
  }

  public boolean isMultiChoice() {
    return isMultipleSelection();
  }

  public boolean isHyperlink() {
    return isHypertextButton();
  }

  public boolean isMultiline() {
    return format != null && format.isMultiline();
  }

  public boolean hasVerticalScroll() {
    return isMultiline();
  }

  public boolean isPlainTextFlag() {
    return !isRichEdit() && !isRichText();
  }

  /** @return true for controls that can be used without a field of the task */
  public boolean isAlwaysEditable() {
    return isButton() || isTab() || isTable() || isTree() || isBrowser();
  }

  /** @return true for controls whose defaults no property may change */
  public boolean isFixedDefault() {
    return isTable() || isColumn() || isFrameSet();
  }

  public boolean isIgnored() {
    return isHidden();
  }

  public boolean isCompactLayout() {
    return isSimpleContainer();
  }

  // ------------------------------------------------------------------ place in the form

  public void setChildOfTable(boolean childOfTable) {
    this.childOfTable = childOfTable;
  }

  public boolean isTableChild() {
    return childOfTable;
  }

  public boolean isInRepeater() {
    return childOfTable;
  }

  public boolean isRepeatable() {
    return childOfTable;
  }

  public boolean isRowValid(int row) {
    return getForm().isRowValidated(row);
  }

  public boolean isChildOfContainer() {
    ControlBase container = getContainer();
    return container != null && (container.isContainer() || container.isGroupLike());
  }

  public boolean isFrameSetMember() {
    ControlBase container = getContainer();
    return container != null && container.isFrameSet();
  }

  public boolean isRichTextChild() {
    ControlBase container = getContainer();
    return container != null && container.isRichText();
  }

  public boolean needsPlacementLayout() {
    return isContainer() || isGroupLike() || isFrameForm();
  }

  public boolean contains(ControlBase control) {
    return containsControl(control);
  }

  // ------------------------------------------------------------------ state

  public boolean isVisible() {
    return isVisibleProp();
  }

  public boolean isEnabled() {
    return isEnabledProp();
  }

  public boolean isDisabled() {
    return !isEnabledProp();
  }

  public boolean isActive() {
    return isVisibleProp() && isEnabledProp();
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  public boolean isModifiable(boolean useProperties) {
    return !readOnly && canEdit(useProperties, false);
  }

  public boolean isEditAllowed(boolean valueChanged) {
    return canEdit(true, false);
  }

  /**
   * @param useProperties check the visible and enabled properties too
   * @param includeForm check the form's properties too
   */
  public boolean isFocusable(boolean useProperties, boolean includeForm) {
    if (isLabel() || isLine() || isGroup() || isFrameSet() || isColumn() || isHidden())
      return false;
    if (useProperties && !(isVisibleProp() && isEnabledProp()))
      return false;
    return !includeForm || getForm() == null || getForm().checkProp(269, true);
  }

  public boolean isSuspended() {
    return GuiCommands.isEventSuspended(this);
  }

  /** @return true while the control holds no value (its value is null) */
  public boolean isValueFlag() {
    return getValue() == null;
  }

  public void setModified(boolean modified) {
    setModifiedFlag(modified);
  }

  public void setEditing(boolean editing) {
    initPending = editing;
  }

  public void setItemsChanged(boolean changed) {
    itemsValid = !changed;
  }

  public boolean isAlignmentLocked() {
    return horAlignInherited;
  }

  public boolean hasTextAlignment() {
    return readAlignment();
  }

  public boolean hasDefaultAlignment() {
    return !horAlignInherited && !readAlignment();
  }

  public boolean hasFieldEditor() {
    return hasEditor();
  }

  public void resetFocusState() {
    if (ClientManager.getCurrentControl() == this)
      ClientManager.setCurrentControl(null);
  }

  // ------------------------------------------------------------------ setters the properties call

  public void setProperty(int propId, String value) {
    setProp(propId, value);
  }

  public void applyBooleanProperty(int propCode, GuiEnums.UiCommand action, boolean value, boolean deepUpdate) {
    sendEvent(propCode, action, value, deepUpdate);
  }

  public void setButtonStyle(GuiEnums.ButtonStyle style) {
    setSubType(style);
  }

  public void setCheckBoxStyle(GuiEnums.CheckBoxStyle style) {
    setStyle(style);
  }

  public void setRadioKind(GuiEnums.RadioKind kind) {
    setKind(kind);
  }

  public void setTabIndex(int tabIndex) {
    this.tabIndex = tabIndex;
  }

  public int getTabIndex() {
    return tabIndex;
  }

  public void setRange(String range) {
    this.range = range;
  }

  public String getRange() {
    return range;
  }

  public void setRangeExpression(int expression) {
    rangeExpression = expression;
  }

  public void setPatternFilter(String filter) {
    patternFilter = filter;
  }

  public String getPatternFilter() {
    return patternFilter;
  }

  public void setBrowseDirectory(String directory) {
    browseDirectory = directory;
  }

  public String getBrowseDirectory() {
    return browseDirectory;
  }

  public void setVisitedImage(String image) {
    visitedImage = image;
  }

  public void setBackgroundImage(String fileName) {
    setImageFile(fileName);
  }

  public void setImageFileName(String fileName) {
    setImageFile(fileName);
  }

  public void setValueOnDefault(boolean valueOnDefault) {
    this.valueOnDefault = valueOnDefault;
  }

  /**
   * The list of items of a choice control changed: its items are read again when next shown.
   */
  public void setItemList(String list) {
    itemList = list;
    setItemsChanged(true);
  }

  /**
   * The picture (format) of the control, or the expression that computes it.
   */
  public void setPicture(String picture, int expression) {
    pictureExpression = expression;
    if (picture != null && getDataType() != FieldType.NONE)
      format = new Picture(picture, getDataType(), getTaskIsn());
  }

  public void setFormatValue(String picture) {
    setPicture(picture, pictureExpression);
  }

  /** The picture is built again from the control's own picture string. */
  public void resetFormat() {
    String pic = getPictureString();
    if (pic != null && getDataType() != FieldType.NONE)
      format = new Picture(pic, getDataType(), getTaskIsn());
  }

  public void refreshItems(int row, boolean refreshing) {
    setItems(row, refreshing);
  }

  public void refreshPicture() {
    refreshImage();
  }

  // ------------------------------------------------------------------ GUI life

  /** Creates the control's GUI object (and its placement layout when it holds others). */
  public void createGui(boolean refresh) {
    applyType(refresh);
  }

  public void initLayout() {
    if (needsPlacementLayout())
      placeControl();
  }

  /** After all controls of the form have their GUI: the properties are applied. */
  public void completeInit() {
    applyProperties(false);
  }

  /** The value typed into the control goes to its field. */
  public void commitValue() {
    updateField();
  }

  public void updateField() {
    notifyDataField();
  }

  /** The control shows its field's value again. */
  public void restoreDataField() {
    refreshDisplay(false);
  }

  /** @return what a layout change of this control suspends: its container, or its form */
  public Object getLayoutParent() {
    ControlBase container = getContainer();
    return container != null ? (Object) container : getForm();
  }

  /** The value the control had before editing is forgotten: the current one is the original. */
  public void resetPrevVal() {
    setOriginal(getValue());
  }

  /** A subform control while its form is being refreshed. */
  private boolean refreshing;

  public void setRefreshing(boolean refreshing) {
    this.refreshing = refreshing;
  }

  public boolean isRefreshing() {
    return refreshing;
  }

  /** The number of rows the control (a table or tree) shows. */
  public void setRowCount(int count) {
    GuiCommands.addLineCommand(GuiEnums.UiCommand.SET_TABLE_ITEMS_COUNT, this, 0, count);
  }

  // ------------------------------------------------------------------ forms the runtime calls them in

  public boolean isEditable(boolean useProperties, boolean includeForm) {
    return canEdit(useProperties, includeForm);
  }

  /** @param withParent a control inside a read-only container is read-only too */
  public boolean isReadOnly(boolean withParent) {
    if (readOnly)
      return true;
    return withParent && parentControl != null && parentControl.isReadOnly(true);
  }

  public boolean isModifiable() {
    return isModifiable(true);
  }

  public boolean isModified(boolean includeEditor) {
    return isModified() || (includeEditor && hasEditor());
  }

  public String getDisplayValue(boolean refresh) {
    return getDisplayValue();
  }

  /** @return the boolean property for the row (its own value on another row than the current) */
  public boolean checkProp(int propCode, boolean defaultValue, int row) {
    return getBoolPropForIndex(propCode, defaultValue, row);
  }

  public boolean getBooleanProperty(int propCode, boolean defaultValue, int row) {
    return getBoolPropForIndex(propCode, defaultValue, row);
  }

  /**
   * Sets the control's value (not its picture, see setValue(String)); refresh shows it at once.
   */
  public void setValue(String value, boolean refresh) {
    setValueOf(value, Boolean.FALSE, false);
    if (refresh)
      GuiCommands.flush();
  }
}
