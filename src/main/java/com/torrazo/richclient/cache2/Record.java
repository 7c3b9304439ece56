package com.torrazo.richclient.cache2;

import android.util.Xml;

import com.prirara.java.elemnts.Ref;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.argument.Argument;
import com.torrazo.richclient.argument.DbKey;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.GridForm;
import com.torrazo.richclient.control.RecordTree;
import com.torrazo.richclient.expression.ExpressionEvaluator;
import com.torrazo.richclient.monitor.Base64Codec;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.management.data.DataRecord;
import com.torrazo.unipaas.management.data.DcValues;
import com.torrazo.unipaas.management.data.FieldDef;
import com.torrazo.unipaas.management.data.FieldRefList;
import com.torrazo.unipaas.management.data.RecordFieldCodec;
import com.torrazo.unipaas.management.data.RecordMode;
import com.torrazo.unipaas.management.expression.ExpressionEvaluator.ExpValue;
import com.torrazo.util.DataTypes.FieldType;
import com.torrazo.util.DataTypes.TypeCompat;
import com.torrazo.util.Logger;
import com.torrazo.util.TextWidthUtils;
import com.torrazo.xml.XmlTokenizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class Record extends RecordFieldCodec implements DataRecord {

	protected Argument	context2;
	private String[]	values;
	protected byte[]	flags;
	protected byte[]	savedFlags;

	protected Record	parent2;
	protected Record	next;
	private boolean		readOnly;
	private boolean		suppressed;
	protected boolean	selected;
	protected boolean	modified;
	protected boolean	marked;
	protected boolean	enabled	= true;
	protected boolean	hidden;
	protected boolean	forced;
	protected boolean	pendingSave;
	protected boolean	busy;
	protected int		addAfterId;
	protected int		initialId;
	public boolean		encoded;
	protected String	dbKey;
	protected String	dbPos;
	/** created in the client and not yet saved */
	protected boolean	newRec;
	/** its values are the same as the pending record's */
	protected boolean	synced;
	protected boolean	computing;
	protected boolean	computed;
	protected boolean	lateCompute;
	protected boolean	removed;
	/** it is the current record of its view */
	protected boolean	attached;
	protected boolean	updated;
	protected boolean	cancelled;
	protected boolean	inDeleteProcess;
	/** false when the record's changes must stay in the client */
	protected boolean	sendToServer	= true;
	/** the values as last saved, for restore */
	private String[]	savedValues;

	public Record() {
	}

	/**
	 * The context is either a DataView or an Argument, and getFields depends on which one is set.
	 * All three arrays are sized to the total field count.
	 */
	public Record(Object context) {
		if (context instanceof DataView)
			this.context = (DataView) context;
		else
			this.context2 = (Argument) context;
    	
		// initialize values with correct size
		values = new String[getFields().getTotalFieldCount()];
		flags = new byte[getFields().getTotalFieldCount()];
		savedFlags = new byte[getFields().getTotalFieldCount()];
		
		for (int i = 0; i < flags.length; i++) {
			FieldDef fieldDef = getFields().getFieldAt(i);
			// Bit 0x01 starts set for stored fields and BLOB vectors and clear for everything
			// else.
			flags[i] = (fieldDef.isStored() || fieldDef.getType() == FieldType.BLOB_VECTOR) ? (byte) 1 : 0; 
		
			// A virtual field inherits the inner bit 0x40 from the view's current record, when one
			// exists.
			if (this.context != null && ((Field) fieldDef).isVirtual()){
				Record currRec = this.context.getCurrRecord();
				if(currRec != null && currRec.isFieldInner(i))
					setFlag(i, (byte) 64);
			}
			savedFlags[i] = flags[i];
			
		}
		parent = new FieldRefList();
		activate();
	};

	public Record(int id, DataView context, boolean fillDefault) {
		this(id, context, fillDefault, false);
	}
	
	protected Record(int id, DataView context, boolean fillDefault, boolean isResponseValue) {
		this(context);
		setId(id);
		// a record made in the client (not a value of a server response) is new until it is saved
		newRec = !isResponseValue;
		loadValues(fillDefault, !isResponseValue);
	}
	
	public final boolean isModified() {
		return modified;
	}

	public final boolean isMarked() {
		return marked;
	}

	public final boolean isReadOnly() {
		return readOnly;
	}

	public final void setReadOnly(boolean value) {
		readOnly = value;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final boolean isSuppressed() {
		return suppressed;
	}

	public final void setSuppressed(boolean value) {
		suppressed = value;
	}

	protected void applyBytes(byte[] data, String flags) {
	}

	public byte[] buildFieldBytes(int id) throws Exception {
		String pic = getValue(id);
		if (pic == null)
			throw new Exception("in Record.buildFieldsData() null field value!\nField id: " + id);

		return encodeField(pic, getFields().getFieldType(id));
	}

	@Override
	public String getText(int i, boolean asTableControl){
		try {
			String val;
			if (!asTableControl)
				val = getValue(i);
			else
				val = ((Field)getFields().getFieldAt(i)).getTableValue();
			
			if (val == null)
				throw new Exception("in Record.buildFieldsData() null field value!\nField id: " + i);
			
			return formatFieldValue(i, val);
		}
		catch (Throwable exception) {
			throw assertNeverHappens(exception);
		}
	}
	
	/**
	 * @return the formatted value of the field at the given index (asTableControl: the value the
	 *         field shows in a table), or "" for an index out of range or a NULL value
	 */
	public String getFieldValue(int index, boolean asTableControl) {
		if (getValue(index) == null)
			return "";
		return getText(index, asTableControl);
	}

	public final FieldsTable getFields() {
		if (context != null)
			return context.getFieldsTab();
		else
			return context2.getFieldsTable();
	}
	
	/**
	 * Clearing the reference list here drops the record's field references when it is collected.
	 */
	@Override
	protected void finalize() {
		releaseRecord();
	}

	/**
	 * Only null slots get a default, so values already set are kept. If the fillDefault default is
	 * null, the plain default is used.
	 */
	protected void loadValues(boolean fillDefault, boolean resetFlag) {
		int recordSize = getFieldCount(true);

		for (int i = 0; i < recordSize; i++) {
			if (values[i] == null) {
				Field field = (Field) getFields().getFieldAt(i);

				values[i] = field.getDefaultValue(fillDefault);
				if (resetFlag && field.isVirtual() && !field.isValueSet())
					clearFlag(field.getIndex(), (byte) 1);

				if (field.isVirtual() && field.isLinkCreated())
					setFlag(field.getIndex(), (byte) 64);
				
				if (values[i] == null)
					values[i] = field.getDefaultValue();
			}
		}
	}
		
	public void setId(int id){
		position = id;
		initialId = position;
	}

	public void setDbRowIdx(int id){
		depth = id;
	}
	
	public int getDbRowIdx(){
		return depth;
	}
	
	/**
	 * Reads one self-closing <rec .../> element from the shared tokenizer. Returns false without
	 * moving the tokenizer if no "/>" follows. On success the position is left just after "/>".
	 */
	public final boolean fillInnerData() {
		boolean recCurrRec = false;

		XmlTokenizer xmlTokenizer = ClientContext.getInstance().getXmlTokenizer();

		int endOfRecord = xmlTokenizer.getXml().indexOf("/>", xmlTokenizer.getPosition());

		if (endOfRecord == -1 || endOfRecord >= xmlTokenizer.getXml().length()) {
			Logger.getInstance().log("in Record.FillInnerData() out of bounds" );
			return false;
		}

		// skip to element name - for example: <rec>
		int pos = xmlTokenizer.readChars(endOfRecord).indexOf("rec") + "rec".length();
		xmlTokenizer.advance(pos);

		// Splitting on double quotes yields alternating attribute names and values for
		// initElements.
		ArrayList<String> elements = XmlTokenizer.getTokens(xmlTokenizer.readChars(endOfRecord), "\"");

		recCurrRec = initElements(elements);

		// advance to next element after reading was completed
		xmlTokenizer.setPosition(endOfRecord + "/>".length());

		return recCurrRec;
	}

	/**
	 * Attributes arrive as name/value pairs at even/odd indices. curr_rec is read before the loop
	 * because the flag parsing after the loop needs it, whatever position the attribute had.
	 */
	protected boolean initElements(ArrayList<String> elements) {
		try {
			// if this record is the current record - curr_rec="1"
			boolean recCurrRec = readCurrRec(elements);
			String val = null, flgs = null;
			
			for (int i = 0; i < elements.size(); i += 2) {
				String attr = elements.get(i);
				String value = elements.get(i + 1);

				if (attr.equals("mode"))
					kind = RecordMode.fromCode(value.charAt(0));
				else if (attr.equals("id"))
					setId(XmlTokenizer.parseIntValue(value));
				else if (attr.equals("db_view_rowidx"))
					setDbRowIdx(XmlTokenizer.parseIntValue(value));
				else if (attr.equals("val")) {
					if(encoded){
						val = Base64Codec.encodeDefault(value);
					}    
					else
						val = XmlTokenizer.unescape(value);
				}
				else if (attr.equals("curr_rec")) {
					continue; // already handled
				}
				else if (attr.equals("add_after"))
					addAfterId = XmlTokenizer.parseIntValue(value);
				else if (attr.equals("flags"))
					flgs = value;
				else if (attr.equals("modi"))
					modified = true;
				else if (attr.equals("dc_refs"))
					parseFields(value);
				else if (attr.equals("db_pos"))
					dbPos = value;
				else {
					Logger.getInstance().log("in Record.initElements() unknown attribute: " + attr);
				}
			}
			
			if(encoded){
				
				// ISO-8859-1 maps each character to one byte, so the string length equals the byte
				// count handed to applyBytes.
				applyBytes(val.getBytes(Xml.Encoding.ISO_8859_1.toString()), flgs);
			}
			else
				parseFlags(val, flgs, recCurrRec);
			
			return recCurrRec;
		}
		catch (Throwable exception) {
			throw assertNeverHappens(exception);
		}
	}
	
	protected boolean readCurrRec(ArrayList<String> elements) {
		for (int i = 0; i < elements.size(); i += 2) {
			String attr = elements.get(i);

			if (attr.equals("curr_rec")) {
				return XmlTokenizer.parseBoolValue(elements.get(i + 1));
			}
		}
		return false;
	}

	/**
	 * Decodes one field per iteration from the server's "val" and "flags" attributes, starting at
	 * getFirstIndex(isCurrRec). Fields flagged for refresh take no characters from the value
	 * string; all others consume exactly the length parseField reports.
	 */
	private void parseFlags(final String data, final String flagsData, boolean isCurrRec) {
		int startField = getFirstIndex(isCurrRec);
		int recordSize = getFieldCount(isCurrRec);
		String remain = data;
		int len = 0;
		
		for (int i = 0; i < recordSize; i++, startField++) {
			FieldDef fieldDef = getFields().getFieldAt(startField);
			FieldType fieldType = fieldDef.getType();
			
			boolean isAsciiField = ((ClientContext.getInstance().getSettings().getClientCount() > 1) || (fieldType == FieldType.ALPHA) ||(fieldType == FieldType.UNICODE) || (TypeCompat.isBoolean(fieldType))) ;

			// get all the flags for this field: '.' stands for 0x00, '/' for 0x01, otherwise two hex digits
			if ((byte) flagsData.charAt(i) == 46) {
				flags[startField] = 0;
			}
			else {
				if ((byte) flagsData.charAt(i) == 47)
					flags[startField] = 1;
				else{
					int index = (i * 2);
					String tmpFlags = flagsData.substring(index, index + 2);
					flags[startField] = (byte) TextUtils.polyHash(tmpFlags, 16);
				}
			}

			// handle refresh flag

			boolean refresh = (32 == (byte) (flags[startField] & 0x20));
			
			flags[startField] &= ~0x20; // reset refresh flag
			savedFlags[startField] = flags[startField];
			
			// handle marked record
			if (8 == (byte) (flags[startField] & 8))
				marked = true;

			String value;
			// A refreshed field keeps no sent value. With bit 0x01 set it gets the field's
			// default; otherwise it copies the current record's value, which requires context and
			// its current record to be non-null.
			if (refresh) {

				if (1 == (byte) (flags[startField] & 1) ) {
					value = fieldDef.getDefaultValue();
				}
				else {
					value = context.getCurrRecord().getValue(startField);
				}
			}
			else {
				Ref<Integer> lenRef = new Ref<Integer>(len);
				value = parseField(remain, fieldType, fieldDef.getLength(), isAsciiField, fieldDef.getElementType(), lenRef);
				len = lenRef.value;
				
				// Advances past the characters just decoded. For example, if parseField reports 6,
				// the next field starts at the seventh character.
				remain = remain.substring(len);
			}

			values[startField] = value;
		}
		
		// load the real values into the relevant fields
		try {
			// Fills only slots still null, such as fields outside the decoded range. Decoded
			// values are not overwritten.
			loadValues(false, false);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ALPHA, UNICODE, BLOB and BLOB_VECTOR values carry a four-character prefix that is skipped
	 * before decoding.
	 */
	public static String toFieldString(String val, FieldType fieldType) {

		boolean isAsciiChannel = ((ClientContext.getInstance().getSettings().getClientCount() > 1) || (fieldType == FieldType.ALPHA) ||(fieldType == FieldType.UNICODE) || (TypeCompat.isBoolean(fieldType))) ;
		
		if (fieldType == FieldType.ALPHA || fieldType == FieldType.UNICODE || fieldType == FieldType.BLOB || fieldType == FieldType.BLOB_VECTOR)
			val = val.substring(4);
		
		return decodeValue(val, fieldType, isAsciiChannel);
	}		

	/* fill the encoded values of the fields into the builder */
	private void appendValues(final StringBuilder xmlBuilder) throws Exception {
		List<Byte> tmpData = new ArrayList<Byte>();
		int startField = getFirstIndex(false);
		int recordSize = getFieldCount(false);

		for (int i = startField; i < startField + recordSize; i++) {
			// DOTNET fields are marked for refresh, so their values are not sent
			if (getFields().getFieldAt(i).getType() == FieldType.DOTNET){
				flags[i] |= 0x20;
			}

			if ((32 != (flags[i] & 0x20) ) ) {
				byte[] fieldData = buildFieldBytes(i);
				List<Byte> bytes = Arrays.asList(ArrayUtils.toObject(fieldData));
				tmpData.addAll(bytes);
			}
		}

		Byte[] data = new Byte[tmpData.size()];
		data = tmpData.toArray(data);

		byte[] compressedData = Base64Codec.encodeBytes(ArrayUtils.toPrimitive(data));
		xmlBuilder.append(new String(compressedData, ClientContext.getInstance().getSettings().getCharset().toString()));
	}

	private void appendFields(final StringBuilder xmlBuilder, boolean allFields, boolean isTable) {
		StringBuilder currRecdStringBuilder = new StringBuilder();
		int startField = getFirstIndex(allFields);
		int recordSize = getFieldCount(allFields);

		for (int i = startField; i < startField + recordSize; i++) {
			// DOTNET fields are marked for refresh, so their values are not sent
			if (getFields().getFieldAt(i).getType() == FieldType.DOTNET){
				flags[i] |= 0x20;
			}

			if ((32 != (flags[i] & 0x20) ) ) {
				currRecdStringBuilder.append(getText(i, isTable));
			}
		}

		// An element with no field text still gets a single space in val.
		if (currRecdStringBuilder.length() == 0)
			currRecdStringBuilder.append(" ");

		xmlBuilder.append(currRecdStringBuilder);
	}
	
	public final String formatFieldValue(int index, String value) {
		FieldType elementType = FieldType.SKIP;
		
		FieldType fieldType = getFields().getFieldType(index);
		if(fieldType == FieldType.BLOB_VECTOR){
			elementType = getFields().getFieldAt(index).getElementType();  
		}
		
		// The value is encoded as ASCII only when the client count is at most one.
		boolean isAsciiChannel = ClientContext.getInstance().getSettings().getClientCount() <= 1;
		
		
		return encodeString(value, fieldType, elementType, isAsciiChannel);
	}

	/**
	 * With allFields the range starts at 0 and covers getTotalFieldCount(). Otherwise it starts at
	 * getRecordSize() and covers getFieldCount() fields.
	 */
	protected int getFirstIndex(boolean allFields) {
		int startField;
		
		if (allFields)
			startField = 0;
		else {
			startField = getFields().getRecordSize();
		}
		return startField;
	}

	protected int getFieldCount(boolean allFields) {
		int recordSize;
		if (allFields)
			recordSize = getFields().getTotalFieldCount();
		else {
			recordSize = getFields().getFieldCount();
		}
		return recordSize;
	}
	
	// save record with fields from this view
	public void writeXml(final StringBuilder xmlBuilder, boolean isCurrentRecord) {
		writeRecord(xmlBuilder, isCurrentRecord, false);
	}

	/**
	 * Builds the same element as writeRecord, but with Base64-encoded field bytes from the view's
	 * own fields, and without resetting the mode.
	 */
	public void hexDecode(final StringBuilder xmlBuilder) throws Exception {
		xmlBuilder.append("\n            <rec");
		if (position > Integer.MIN_VALUE)
			xmlBuilder.append(" id=\"" + position + "\"");

		xmlBuilder.append(" mode=\"" + (char) kind.getCode() + "\"");

		if (kind == RecordMode.INSERT) {
			// link to origin record used by insert mode
			if (next != null)
				xmlBuilder.append(" add_after=\"" + next.getPosition() + "\"");

		}

		xmlBuilder.append(" val=\"");
		
		appendValues(xmlBuilder);

		xmlBuilder.append("\"");

		StringBuilder flagsTag = new StringBuilder();
		int recSize =  getFieldCount(false);
		int start = getFirstIndex(false);
		for (int i = start; i < start + recSize; i++) {
			// copy the 0x10 flag from the saved flags
			flagsTag.append(String.format("%02X", (byte) ((byte)(savedFlags[i] & 0x10) | flags[i])));
		}

		xmlBuilder.append(" flags=\"" + flagsTag + "\"");

		if(dbKey != null)
			xmlBuilder.append(" db_pos=\"" + XmlTokenizer.escape(dbKey) +"\" ");

		xmlBuilder.append("/>");
	}
	
	/**
	 * Writes a <rec> element only for inserted, updated or deleted records, for the current
	 * record, or when all is true. A non-current record has its mode reset to NONE once written,
	 * unless all is set.
	 */
	public void writeRecord(final StringBuilder xmlBuilder, boolean isCurrentRecord, boolean all) {
		// add only changed records
		if (all || (kind == RecordMode.INSERT) || (kind == RecordMode.UPDATE) || (kind == RecordMode.DELETE)
				|| isCurrentRecord) {

			xmlBuilder.append("\n            <rec");
			if (position > Integer.MIN_VALUE)
				xmlBuilder.append(" id=\"" + position + "\"");

			xmlBuilder.append(" mode=\"" + (char) kind.getCode() + "\"");

			if (kind == RecordMode.INSERT) {
				// link to origin record used by insert mode
				if (next != null)
					xmlBuilder.append(" add_after=\"" + next.getPosition() + "\"");

			}

			// for non current records - reset the record mode
			if (!all && !isCurrentRecord) {
				resetMode();
			}

			xmlBuilder.append(" val=\"");

			if (!all && isCurrentRecord) {
				// Before the current record's values are written, fields equal to the pending
				// record, or with bit 0x01 set, get 0x20 so their values are omitted.
				markChanged();
			}

			boolean headers = false;
			if (!isSuppressed()) {
				Task task = context.getTask2();
				headers = ((!isCurrentRecord) && (task.getResultMode() == 'R' || task.getResultMode() == 'C')
									&& (context.getCurrRecord() != null) && (context.getCurrRecord().getPosition() == position));
			}
		
			appendFields(xmlBuilder, isCurrentRecord, headers);

			xmlBuilder.append("\"");

			StringBuilder flagsTag = new StringBuilder();
			int recSize =  getFieldCount(isCurrentRecord);
			int start = getFirstIndex(isCurrentRecord);
			for (int i = start; i < start + recSize; i++) {
				// copy the 0x10 flag from the saved flags
				flagsTag.append(String.format("%02X", (byte) ((byte)(savedFlags[i] & 0x10) | flags[i])));

				if (isCurrentRecord)
					flags[i] &= ~0x20;
			}

			xmlBuilder.append(" flags=\"" + flagsTag + "\"");

			if (isCurrentRecord) {
				xmlBuilder.append(" curr_rec=\"1\"");

				if (isModified())
					xmlBuilder.append(" modi=\"1\"");

				// If we have an associative array then add the tag info for the current record/row
				RecordTree rs = (RecordTree) context.getRecordsState();
				if (rs != null) {

					int rowIndex = context.getForm().getCurrentRowIndex();
					String path = rs.getNodePath(rowIndex);
					String values = rs.getNodeValues(rowIndex);
					String isNulls = rs.getNodeFlags(rowIndex);

					if (path != null)
						xmlBuilder.append(" treePath=\"" + path + "\"");

					if (values != null)
						xmlBuilder.append(" treeValues=\"" + values + "\"");

					if (values != null)
						xmlBuilder.append(" treeIsNulls=\"" + isNulls + "\"");
				}
			}
			
			if(dbKey != null)
				xmlBuilder.append(" db_pos=\"" + XmlTokenizer.escape(dbKey) +"\" ");

			xmlBuilder.append("/>");
		}
	}

	/**
	 * Marks for refresh (0x20) every field that equals the field of the pending record or has the 0x01 flag set.
	 */
	protected void markChanged() {
		int recSize = getFieldCount(true);
		Record pendingRecord = context.getPendingRecord();
			
		if(pendingRecord == null)
			return;
		
		for (int i = 0; i < recSize; i++) {
			if ((isFieldEqual(pendingRecord, i)) || (1 == (byte) (flags[i] & 1)))
				flags[i] |= 0x20; // mark as field to refresh
		}
	}

	public void markDirtyField(int id) {
		flags[id] |= 0x20; // mark as field to refresh
	}

	
	/**
	 * Set the value of the field
	 * 
	 * @param id
	 *            -field ID
	 * @param defaultVal
	 *            -whether to use the default value of the field
	 * @param picVal
	 *            - the value to set
	 */
    public void setFieldValue(int id, boolean defaultVal, String picVal) {
    	Field field = (Field)getFields().getFieldAt(id);
    	field.setFlagOnRecord(defaultVal, this);
    	picVal = adjustValue(picVal, defaultVal, field);
    	values[id] = picVal;
    	synced = false;
    	field.loadValue();
    	clearFlag(field.getIndex(), (byte) 2);
    	field.markDirty(true, false);
    }

	/**
	 * Set the value of the field if the new value is different from the old value
	 * 
	 * @param id
	 *            -field ID
	 * @param pntValue
	 *            - the value to set
	 * @param doRefresh
	 *            - whether to mark the record as updated
	 */
	public final void setFieldValueChecked(int id, String pntValue, boolean doRefresh) {
		Field field = (Field) getFields().getFieldAt(id);
		if ((field.isLastValueBoolean() == field.isValueSet()) && pntValue == getValue(id)) // If value/null of field
																							// wasn't changed
		{
			return; // No change => no modification
		}

		pntValue = adjustValue(pntValue, field.isValueSet(), field);

		if (id < 0 || id >= getFields().getTotalFieldCount()) {
			Logger.getInstance().log("in Record.setFieldValue() illegal field index: " + id);
			return;
		}

		values[id] = pntValue;
		// With doRefresh the view is flagged for refresh and the mode moves toward UPDATE, subject
		// to setMode's rules.
		if (doRefresh) {

			if (field.isChanged()) {
				modified = true;
			}

			context.setNeedsRefresh(true);
			setMode(RecordMode.UPDATE);
		}
	}
	
	/**
	 * A null or default request takes the field's current value, falling back to its default text.
	 * The value is then cut to the field length: by display width in wide-character mode for
	 * non-UNICODE fields, otherwise by characters. For example, "abcdefg" with length 5 becomes
	 * "abcde".
	 */
	protected String adjustValue(String val, boolean isDefaultValue, Field field){
		// If default we use default picture value
		if(val == null || isDefaultValue){
			val = field.getCurrentValue();
			if (val == null){
				val = field.getDefaultText();
			}
		}
		
		int length = field.getLength();
		// If picture size is larger the field actual size we update val
		if ((TextWidthUtils.isWideCharMode() && field.getType() != FieldType.UNICODE)) {
			if (val != null && TextWidthUtils.measureWidth(val) > length) {
				val = TextWidthUtils.truncateWidth(val, length);
			}
		}
		else {
			if (val != null && val.length() > field.getLength())
				val = val.substring(0, length);
		}
		
		return val;
	}

	public final void markModified() {
		modified = true;
	}
	
	public final void clearModified() {
		modified = false;
	}

	protected final void setMarked() {
		marked = true;
	}

	public final void clearMarked() {
		marked = false;
	}

	/**
	 * An out-of-range index returns null rather than throwing. buildFieldBytes and getText turn
	 * that null into an exception.
	 */
	@Override
	public final String getValue(int index) {
		if ((index < 0) || (index >= values.length))
			return null;
		
		return values[index];
	}

    /**
     * Shallow copy: values, flags and savedFlags are shared with this record, so changing one
     * record changes the other. The field reference list is copied.
     */
    public final Record copyRecord() {
		Record rv = new Record();
		
		rv.readOnly = readOnly;
		rv.suppressed = suppressed;
		rv.addAfterId = addAfterId;
		rv.hidden = hidden;
		rv.forced = forced;
		rv.dbPos =  dbPos;
		rv.pendingSave = pendingSave;
		rv.initialId = initialId;
		rv.position = position;
		rv.spanned = spanned;
		rv.selected = selected;
		rv.linked = linked;
		rv.busy = busy;
		rv.dbKey = dbKey;
		rv.kind = kind;
		rv.modified =modified;
		rv.required = required;
		rv.enabled = enabled;
		rv.marked = marked;
		rv.context = context;
		rv.parent = parent != null ? parent.copy() : null;
		
		rv.values = values;
		rv.flags = flags;
		rv.savedFlags = savedFlags;
		
		rv.parent2 = parent2;
		rv.next = next;
		
		rv.context2 = context2;

		return rv;
	}
    
    /**
     * The arrays and the reference list are copied after cloning, so this copy shares no per-field
     * state with this record.
     */
    public final Record cloneRecord() {
    	Record rv;
    	try {
    		 rv = (Record) clone();
    	} catch (CloneNotSupportedException e) {
    		 rv = copyRecord();
    	}

    	rv.values = values.clone();
		rv.flags = flags.clone();
		rv.savedFlags = savedFlags.clone();
		rv.parent = parent.copy();
		
    	return rv;
    }
    
	protected final void assignFrom(final Record rec, boolean all, int initialId) {
		copyFrom(rec, all);
		setId(initialId);
	}

	protected final void copyFrom(final Record rec, boolean all) {
		position = rec.position;
		initialId = rec.initialId;

		if (!context.getTask2().hasMode('P'))
			setMode(rec.kind);
		
		addAfterId = rec.addAfterId;
		if (all) {
			// for all fields except virtual - copy only set fields
			for (int i = 0; i < getFields().getTotalFieldCount(); i++) {
				Field fieldDef = (Field) rec.getFields().getFieldAt(i);
				if (!fieldDef.isVirtual()) {
					values[i] = rec.values[i];
					flags[i] = rec.flags[i];
					savedFlags[i] = rec.savedFlags[i];
				}
			}
		} else {
			// Without all, this record shares the other record's arrays rather than copying them.
			values = rec.values;
			flags = rec.flags;
			savedFlags = rec.savedFlags;
		}

		modified = rec.modified;
		context = rec.context;
		forced = rec.forced;
		marked = rec.marked;

		setList(rec.parent);
	
		// Self-links are not copied, so a record never becomes its own parent or next.
		if(rec.parent2 != this) parent2 = rec.parent2;
		if(rec.next != this)    next = rec.next;
	}

	/* flags related methods */
	@Override
	public final boolean isFieldSet(int id) {
		try {
			checkIndex(id);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return (flags[id] & 1) == 1;
	}

	public final boolean isFieldRequired(int id) {
		checkIndex(id);

		return (flags[id] & 4) == 4;
	}

	public boolean isFieldInner(int id) {
		checkIndex(id);
		
		return (flags[id] & 0x40) == 64;
	}

	/**
	 * Bit 0x10 is also recorded in savedFlags, so it survives later flag resets and is echoed when
	 * the record is written.
	 */
	protected final void setFlag(int id, byte flag) {
		checkIndex(id);
		flags[id] |= flag;
		if (flag == 16)
			savedFlags[id] |= flag;
	}

	public final void clearFlag(int id, byte flag) {
		checkIndex(id);
		flags[id] &= ~flag;
	}

	public final void clearSavedFlags() {
		for(int i=0; i < flags.length; i++){
			savedFlags[i] = 0;
		}
	}
	
	public void setFlagAll(byte flag) {
		for (int i = 0; i < flags.length; i++) {
			Field fldd = (Field)getFields().getFieldAt(i);
			if(!fldd.isVirtual())
				clearFlag(i, flag);
		}
	}
	
	public final void clearSavedFlag(int id) {

		if (savedFlags != null && id < getFields().getTotalFieldCount() && id >= 0)
			savedFlags[id] = 0;
	}

	/**
	 * An out-of-range index or missing flags array is rethrown unchecked.
	 */
	protected void checkIndex(int id) {
		try {
			if (flags == null || id >= getFields().getTotalFieldCount() || id < 0) {
				throw new Exception("Cannot find flags");
			}
		}
		catch (Throwable exception) {
			throw assertNeverHappens(exception);
		}
	}

	/**
	 * NONE is resolved before setting. Under display mode 'C' it becomes UPDATE only for the
	 * current, non-dirty, editable record outside a recovery rollback, and INSERT otherwise. Under
	 * any other display mode it becomes UPDATE. Switching to INSERT re-activates the record.
	 */
	public final void updateMode(RecordMode recMode) {
		Task task = context.getTask2();
		
		if (recMode == RecordMode.NONE) {
			Record currRecord = context.getCurrRecord();
			boolean isCurrent = (currRecord != null && currRecord.getPosition()  == position);
				
			if (task.getDisplayMode() == 'C') {
				if (isCurrent && !task.isDirty() && task.isEditable() && !context.isRecoveryRollback()) // current record not
																		// dirty and editable form
					recMode = RecordMode.UPDATE;
				else
					recMode = RecordMode.INSERT;
			}
			else
				recMode = RecordMode.UPDATE;
		}
				
		setMode(recMode);
		if (recMode == RecordMode.INSERT)
			activate();
	}

	public final void setBusy(boolean value) {
		busy = value;
	}

	protected final boolean isBusy() {
		return busy;
	}

	public final void setSelected(boolean value) {
		selected = value;
	}

	public final boolean isSelected() {
		return selected;
	}

	/**
	 * Clears the field reference list of the record
	 */
	protected final void releaseRecord() {
		if(parent!=null)
			parent.clear();

	}

	/**
	 * The field range and count must match. With onlyChanged, unchanged fields are ignored. Any
	 * exception counts as not equal.
	 */
	public final boolean isSameAs(Record record, boolean allFields, boolean onlyChanged) {
		int recordSize = getFieldCount(allFields);
		int startField = getFirstIndex(allFields);

		if (this == record)
			return true;

		try {
			if (record.getFieldCount(allFields) != recordSize)
				return false;
			
			if (record.getFirstIndex(allFields) != startField)
				return false;

			for (int i = startField; i < startField + recordSize; i++) {
				Field field = (Field) getFields().getFieldAt(i);

				if (onlyChanged && !field.isChanged())
					continue;

				if (!isFieldEqual(record, i))
					return false;
			}
		}
		catch (Exception e) {
			return false;
		}
		
		return true;
	}

	public final boolean isFieldEqual(Record record, int i) {
		FieldType fieldType1 = getFields().getFieldAt(i).getType();
		return ExpressionEvaluator.evaluateCompare(getValue(i), isFieldSet(i), fieldType1, record.getValue(i), record.isFieldSet(i), fieldType1);
    }

	protected final int getInitialId() {
		return initialId;
	}

	protected final void setParent(Record parent) {
		this.parent2 = parent;
	}

	protected final void setNext(Record next) {
		this.next = next;
	}

	public final Record getNext() {
		return next;
	}

	public final Record getParent() {
		return parent2;
	}

	protected final FieldRefList getList() {
		return parent.copy();
	}

	/**
	 * The list is copied, so later changes to the caller's list do not affect this record.
	 */
	protected final void setList(FieldRefList parent) {
		releaseRecord();

		this.parent = parent.copy();
		
		// refresh the tree nodes
		refreshTreeNodes();
	}

	/**
	 * Reports true only for a non-virtual field with bit 0x04 set.
	 */
	public final boolean hasUnsavedFields() {
		// only non-virtual fields are checked
		int recordSize = getFields().getTotalFieldCount();
	
		boolean unsaved = false;
		for (int i = 0; i < recordSize; i++) {
			Field field = (Field) getFields().getFieldAt(i);
			if ((flags[i] & 4) == 4) {
				if (!field.isVirtual()) {
					unsaved = true;
					break;
				}
			}
		}
		return unsaved;
	}

	@Override
	public String toString() {

		StringBuilder b = new StringBuilder();

		try {
			writeRecord(b, context.getCurrRecord().getPosition()  == position, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b.toString();
	}

	public final void setEnabled(boolean value) {
		enabled = value;
	}

	protected final int computeLength() {
		int recSize = 0;
		for (int i = 0; i < getFields().getTotalFieldCount(); i++) {
			
			Field field = (Field) getFields().getFieldAt(i);

			recSize += field.getLength();
		}
		
		return recSize;
	}

	public final String getDbPos() {
		return dbPos;
	}

	public final void loadDbPos() {
		DbKey dbKey = context.getTask2().getDbKey();
		if(dbKey!= null){
			this.dbKey = dbKey.getKeyString();
		}
	}

	public final void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	
	public final boolean isHidden() {
		return hidden;
	}

	public final void setPendingSave(boolean pendingSave) {
		this.pendingSave = pendingSave;
	}
	
	public final boolean isPendingSave() {
		return pendingSave;
	}
	
	public final boolean isForced() {
		return forced;
	}
	
	public final void setForced(boolean forced) {
		this.forced = forced;
	}
	
	/**
	 * A non-writable record is also marked forced. Forced is never cleared here.
	 */
	public final void setWritable(boolean isWritable) {
		if (!isWritable) {
			setForced(true);
		}
		spanned = isWritable;
	}

	public final void setExtra(boolean extra) {
		linked = extra;
	}

	/**
	 * The mode changes only while it is NONE, or from UPDATE to DELETE; any other request is
	 * silently ignored. Call resetMode first to force a different mode.
	 */
	public final void setMode(RecordMode mode) {
	    // the mode changes only from NONE, or from UPDATE to DELETE
	    switch (mode)
        {
            case NONE:
            case INSERT:
            case UPDATE:
            case DELETE:
                if (kind == RecordMode.NONE || (kind == RecordMode.UPDATE && mode == RecordMode.DELETE))
                {
                    kind = mode;
                }
                break;
            default:
                Logger.getInstance().log("in Record.setMode(): illegal mode: " + mode);
                break;
        }
	}

	public final void resetMode() {
		kind = RecordMode.NONE;
	}

	public final void deactivate() {
		this.required = false;
	}
	
	public final void activate() {
		required = true;
	}
	
	public static String encodeString(String val, FieldType fieldType, FieldType elementType, boolean unicode){
		return XmlTokenizer.escape(RecordFieldCodec.formatField(val, fieldType, elementType, unicode).toString());
	}

	public final void refreshTreeNodes() {
		GridForm gf = (GridForm) context.getTask2().getForm();
		if (gf != null && parent != null) {
			for (FieldRef f : parent) {
				FormControl data = (FormControl) gf.getControl(f.fieldIndex);
				if (data != null) {
					data.setItemIndex(f.getDefinition().getIndex());
				}
			}
		}
	}

	/**
	 * Sets the item index of each referenced grid control to -2.
	 */
	public final void clearTreeNodes() {
		GridForm gf = (GridForm) context.getTask2().getForm();
		if (gf != null && parent != null) {
			for (FieldRef f : parent) {
				FormControl data = (FormControl) gf.getControl(f.fieldIndex);
				if (data != null) {
					data.setItemIndex(-2);
				}
			}
		}
	}

	/**
	 * Compares by the fields of the Argument's current key. When both records have a field unset,
	 * their values are compared. When only one has it set, the set one sorts after the other. The
	 * first non-zero result wins.
	 */
	@Override
	public int compareTo(Object o) {
		Record record = (Record) o;
		Key sortKey = context2.getKey(context2.getKeyIndex());
		
		if (sortKey == null)
			return -1;
		
		
		ArrayList<FieldDef> sortFields = sortKey.getLinks();
		
		int tmp = 0;
		for(int j=0;j<sortFields.size();j++){
			FieldDef fld = sortFields.get(j);
			int i = fld.getIndex();
		
			if(!isFieldSet(i) && !record.isFieldSet(i)){
				try {
					ExpValue exp1 = new ExpValue(fld.getType(), false, getValue(i));
					ExpValue exp2= new ExpValue(fld.getType(), false, record.getValue(i));
					
					tmp = ExpressionEvaluator.compareValues(null, exp1, exp2, false);
					if(tmp != 0) return tmp;
				} catch (ExpressionEvaluator.EvalException e) {
					//this situation happens when the field  value is 'null'
					Logger.getInstance().log(" in Record.CompareTo null value was reached");
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
			else if(isFieldSet(i) && !record.isFieldSet(i))
				return 1;
			else if(!isFieldSet(i) && record.isFieldSet(i))
				return -1;
		}
		return tmp;
	}

	@Override
	public void addSortKey(int fld, int dc){
		DcValues dcValues = context.getDcValues(dc);
		FieldRef ref = new FieldRef(fld, dcValues);
		
		if(parent == null)
			parent = new FieldRefList();
		
		parent.add(ref);
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException assertNeverHappens(Throwable thrown) throws T {
		throw (T) thrown;
	}

	@Override
	public int getId() {
		return position;
	}

	@Override
	public RecordMode getMode() {
		return kind;
	}

	/**
	 * Set the mode whatever the current one is
	 */
	public final void resetMode(RecordMode mode) {
		kind = mode != null ? mode : RecordMode.NONE;
	}

	@Override
	public void release() {
		releaseRecord();
	}

	/**
	 * @return the number of the record: its position (1-based) among the records of its view
	 */
	public int getRecNum() {
		if (context instanceof DataView)
			return context.getRecIdx(position) + 1;
		return position;
	}

	/**
	 * @return a copy of the record (same as cloneRecord)
	 */
	public final Record replicate() {
		return cloneRecord();
	}

	/**
	 * Take the values, flags and mode of the given record
	 * 
	 * @param rec
	 *            the record to copy
	 * @param commit
	 *            true when the values are committed: they become the saved ones
	 */
	public final void setSameAs(Record rec, boolean commit) {
		if (rec == null || rec == this)
			return;
		int id = position;
		copyFrom(rec, true);
		position = id;
		kind = rec.kind;
		newRec = rec.newRec;
		computed = rec.computed;
		synced = true;
		if (commit)
			markSaved();
	}

	public final boolean isSynced() {
		return synced;
	}

	public final void setSynced(boolean synced) {
		this.synced = synced;
	}

	/**
	 * Same as isSameAs: the values of the records are equal
	 */
	public final boolean isSameRecData(Record record, boolean allFields, boolean onlyChanged) {
		return isSameAs(record, allFields, onlyChanged);
	}

	/**
	 * Same as isFieldEqual: the value of the field is equal in both records
	 */
	public final boolean isSameFieldValue(Record record, int i) {
		return isFieldEqual(record, i);
	}

	/**
	 * @return true when the record has changes not yet saved
	 */
	public final boolean hasChanges() {
		return modified || hasUnsavedFields();
	}

	/**
	 * Clear the change marks of the fields (unsaved 0x04, refresh 0x20)
	 */
	public final void clearFlags() {
		if (flags == null)
			return;
		for (int i = 0; i < flags.length; i++)
			flags[i] &= ~(0x04 | 0x20);
		modified = false;
	}

	/**
	 * The record's values are saved: they are the ones restore goes back to
	 */
	public final void markSaved() {
		newRec = false;
		cancelled = false;
		modified = false;
		if (values != null)
			savedValues = values.clone();
		if (flags != null)
			for (int i = 0; i < flags.length; i++)
				flags[i] &= ~0x04;
	}

	/**
	 * Put back the values last saved
	 */
	public final void restore() {
		if (savedValues != null && values != null && savedValues.length == values.length)
			System.arraycopy(savedValues, 0, values, 0, values.length);
		clearFlags();
		synced = false;
	}

	/**
	 * Drop the changes: the saved values come back and the mode is cleared, except for a new
	 * record, which stays to be inserted
	 */
	public final void undoChanges() {
		cancelled = true;
		restore();
		if (!newRec)
			kind = RecordMode.NONE;
	}

	public final void setNewRec() {
		newRec = true;
	}

	public final boolean isNewRec() {
		return newRec;
	}

	/**
	 * @return true for a record created in the client (a new row)
	 */
	public final boolean isNewRow() {
		return newRec;
	}

	/**
	 * @return true while the record is the current record of its view, where it is edited
	 */
	public final boolean isEditing() {
		return attached;
	}

	public final void attach() {
		attached = true;
	}

	public final void detach() {
		attached = false;
	}

	public final boolean isComputing() {
		return computing;
	}

	/**
	 * Marks the computing of the record; its end marks the record computed
	 */
	public final void setComputing(boolean computing) {
		this.computing = computing;
		if (!computing)
			computed = true;
	}

	public final boolean isComputed() {
		return computed;
	}

	public final void setLateCompute(boolean lateCompute) {
		this.lateCompute = lateCompute;
		if (lateCompute)
			computed = false;
	}

	public final boolean isLateCompute() {
		return lateCompute;
	}

	public final void setRemoved() {
		removed = true;
		attached = false;
	}

	public final boolean isRemoved() {
		return removed;
	}

	/**
	 * @return true when the record's deletion must go to the server: it was not created in the
	 *         client since the last save
	 */
	public final boolean shouldSend() {
		return sendToServer && !newRec;
	}

	/**
	 * @return true when no field of the record has a value
	 */
	public final boolean isEmptyRecord() {
		if (values == null)
			return true;
		for (String value : values)
			if (value != null && value.length() > 0)
				return false;
		return true;
	}

	/**
	 * Same as writeRecord
	 */
	public void buildXML(final StringBuilder xmlBuilder, boolean isCurrentRecord, boolean all) {
		writeRecord(xmlBuilder, isCurrentRecord, all);
	}

	/**
	 * Same as writeXml
	 */
	public void appendXml(final StringBuilder xmlBuilder, boolean isCurrentRecord) {
		writeXml(xmlBuilder, isCurrentRecord);
	}

	public int getRecordId() {
		return getId();
	}

	/**
	 * @return the database position of the record: its id
	 */
	public int getDbPosition() {
		return getId();
	}

	/**
	 * Back to a plain record: no mode, no changes, not new
	 */
	public final void reset() {
		kind = RecordMode.NONE;
		clearFlags();
		newRec = false;
		updated = false;
		cancelled = false;
	}

	public final boolean isNew() {
		return newRec;
	}

	public final boolean isNewRecord() {
		return newRec;
	}

	public final boolean isNewLine() {
		return newRec;
	}

	public final void setNewLine(boolean newLine) {
		newRec = newLine;
	}

	/**
	 * @return true for a record that exists in the data (not created in the client)
	 */
	public final boolean isExisting() {
		return !newRec;
	}

	public final boolean isDeleted() {
		return kind == RecordMode.DELETE || removed;
	}

	public final boolean isUpdated() {
		return updated;
	}

	public final void setUpdated(boolean updated) {
		this.updated = updated;
	}

	/**
	 * Clear the update marks: the record is not updated and its fields have no change marks
	 */
	public final void resetUpdateFlags() {
		updated = false;
		clearFlags();
	}

	public final void setModified(boolean modified) {
		this.modified = modified;
		if (modified)
			synced = false;
	}

	public final void setDirty(boolean dirty) {
		setModified(dirty);
	}

	public final boolean isCancelled() {
		return cancelled;
	}

	public final void setSendToServer(boolean sendToServer) {
		this.sendToServer = sendToServer;
	}

	public final boolean isInDeleteProcess() {
		return inDeleteProcess;
	}

	public final void setInDeleteProcess(boolean inDeleteProcess) {
		this.inDeleteProcess = inDeleteProcess;
	}

	/**
	 * @return true when the record has no changes since it was saved, and is not new
	 */
	public final boolean isSaved() {
		return !newRec && !hasChanges();
	}

	/**
	 * The changes are accepted: they become the saved values
	 */
	public final void acceptChanges() {
		markSaved();
	}

	/**
	 * @return the value as the record stores it, for the field with the given name
	 */
	public String toRawValue(String fieldName, String value) {
		Field field = context != null ? context.getFieldByName(fieldName) : null;
		if (field == null)
			return value;
		return toFieldString(value, field.getType());
	}

	/**
	 * Read a value given in the record encoding into the field's internal value (same as
	 * parseField)
	 * 
	 * @param data the encoded value
	 * @param dataType type of the field
	 * @param length size of the field
	 * @param encoded the value is in the record (hex) encoding
	 * @param vectorValueType type of the cells of a vector field
	 * @param binLength in: 0; out: the number of characters read
	 * @return the internal value
	 */
	public static String convertToInternal(String data, FieldType dataType, int length, boolean encoded,
			FieldType vectorValueType, Ref<Integer> binLength) {
		if (binLength.value == null)
			binLength.value = 0;
		return parseField(data, dataType, length, encoded, vectorValueType, binLength);
	}
}
