/*
 * Describes one field of a data view, filled from the attributes of an fldh element. initialize()
 * cuts the element out of the shared resource tokenizer, initElements() feeds its name/value pairs
 * to handleAttribute(), and setAttribute() then derives missing sizes and the pad buffer. The
 * remaining methods answer questions about values: the default of a new record, the blank and
 * empty values, and the NULL forms. For BLOB_VECTOR fields they give the type, length, default and
 * pad of a cell rather than of the whole field. Type-level defaults come from the static
 * getDefaultValue(FieldType) and getNullDefault(FieldType).
 */
package com.torrazo.unipaas.management.data;

import com.torrazo.unipaas.ClientManager;
import com.torrazo.util.DataTypes;
import com.torrazo.util.DataTypes.FieldType;
import com.torrazo.util.Logger;
import com.torrazo.xml.XmlTokenizer;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The definition of a field of a data view, read from a {@code <fldh .../>} element.
 * <p>
 * Attributes read here: {@code id} (field id, defaults to the index), {@code type} (one-character
 * type code, {@link FieldType}), {@code size} (storage size), {@code len} (value length, defaults
 * to the size), {@code def} (default value), {@code nullval} (value stored for NULL),
 * {@code nulldisp} (text shown for NULL), {@code nullallowed}, {@code nulldefault} (a new value is
 * NULL), {@code fill} (pad character), {@code var_name} (variable name), and for vectors
 * {@code cell_type}, {@code cell_len}, {@code cell_def}, {@code cell_fill}, {@code cell_null}
 * and {@code cell_content} (blob content type of the cells). Subclasses read their own attributes
 * in {@link #handleAttribute}.
 */
public class FieldDef {
	/**
	 * Starts equal to the index and may be replaced by the id attribute;
	 * FieldTableBase.getField(int) looks fields up by this value, not by position.
	 */
	protected int       id;
	protected int       fieldIndex;                 // position of the field in its table and records
	protected FieldType type      = FieldType.NONE;
	protected int       size;                       // storage size
	protected int       fieldLength;                // length of the value
	protected String    defaultValue;               // value of a new record, null for the type's default
	protected String    nullValue;                  // value stored when the field is NULL
	protected String    nullDisplay;                // text shown when the field is NULL
	protected boolean   nullAllowed;
	protected boolean   nullDefault;                // a new value starts as NULL
	protected char      fillChar  = ' ';            // pad character of the value
	protected String    varName   = "";
	protected FieldDef  linkedField;                // field whose value this field follows

	// vectors: the type, length, default and pad character of a cell
	protected FieldType cellType;
	protected int       cellLength;
	protected String    cellDefault;
	protected char      vectorScale = ' ';          // pad character of a cell
	protected boolean   cellsNullAllowed;
	protected char      cellContent = BlobCodec.CODE_ZERO;

	/**
	 * Built only in setAttribute(), so until then getBlankValue() of a text field is an empty
	 * string.
	 */
	protected char[]    fillBuffer  = new char[0];  // fillChar repeated fieldLength times
	protected String    formatted;                  // a formatted value kept by subclasses
	protected boolean   resetQuery  = true;         // the query (vector) is rebuilt on the next value

	/**
	 * Index and id begin equal; every other attribute keeps its field initializer until
	 * initialize() or initElements() runs.
	 */
	public FieldDef(int index) {
		this.fieldIndex = index;
		this.id = index;
	}

	/**
	 * Reads the {@code <fldh .../>} element at the position of the resource tokenizer and leaves
	 * the tokenizer after it.
	 */
	public void initialize() {
		// The tokenizer is shared, so the element read is the one at its current index; that index
		// must be at or before the fldh element when this is called.
		XmlTokenizer tokenizer = ClientManager.getResourceProvider();
		String xml = tokenizer.getXmlData();
		// Searches from the current index, so the end found is that of this element and attributes
		// of later elements are not read.
		int endIdx = xml.indexOf("/>", tokenizer.getCurrentIndex());
		// Without a closing marker nothing is read and the tokenizer index stays where it was.
		if (endIdx == -1) {
			Logger.getInstance().writeErrorToLog("in FieldDef.initialize(): out of string bounds");
			return;
		}
		String tag = tokenizer.getSubstringTo(endIdx);
		// Moves the index just past the tag name, so the text cut next holds only the attributes.
		tokenizer.advanceIndex(tag.indexOf("fldh") + "fldh".length());
		// The attribute text is tokenized with the double quote as delimiter, and initElements()
		// reads the result as alternating names and values.
		ArrayList<String> tokens = XmlTokenizer.getTokens(tokenizer.getSubstringTo(endIdx), "\"");
		initElements(tokens);
		// Leaves the tokenizer after the closing marker, so the next read, such as the tag check
		// in FieldTableBase.fillData(), sees the following element.
		tokenizer.setCurrentIndex(endIdx + "/>".length());
	}

	/**
	 * Applies the attributes, given as name/value pairs, and completes the definition.
	 */
	public void initElements(ArrayList<String> elems) {
		// Steps two at a time, so a trailing name with no value is skipped; for example, five
		// tokens give two attributes.
		for (int i = 0; i + 1 < elems.size(); i += 2) {
			String attr = elems.get(i);
			String value = elems.get(i + 1);
			// An unknown attribute is logged and skipped, and the remaining pairs are still
			// applied.
			if (!handleAttribute(attr, value, "fldh", null))
				Logger.getInstance().writeErrorToLog("in FieldDef.initElements(): unknown attribute: " + attr);
		}
		// Runs once after all pairs, so the derived lengths see every attribute whatever their
		// order.
		setAttribute();
	}

	/**
	 * Handles one attribute of the field element.
	 *
	 * @return false when the attribute is not a field attribute
	 */
	protected boolean handleAttribute(String attr, String value, String tagName, Integer tagType) {
		// A repeated attribute overwrites the earlier value. The single-character attributes fall
		// back to a space, or to CODE_ZERO for cell_content, when the value is empty. An override
		// that returns false for a name makes initElements() log it as unknown.
		if (attr.equals("id"))
			id = XmlTokenizer.parseIntValue(value);
		else if (attr.equals("type"))
			type = typeOf(value);
		else if (attr.equals("size"))
			size = XmlTokenizer.parseIntValue(value);
		else if (attr.equals("len"))
			fieldLength = XmlTokenizer.parseIntValue(value);
		else if (attr.equals("def"))
			defaultValue = XmlTokenizer.unescape(value);
		else if (attr.equals("nullval"))
			nullValue = XmlTokenizer.unescape(value);
		else if (attr.equals("nulldisp"))
			nullDisplay = XmlTokenizer.unescape(value);
		else if (attr.equals("nullallowed"))
			nullAllowed = XmlTokenizer.parseBoolValue(value);
		else if (attr.equals("nulldefault"))
			nullDefault = XmlTokenizer.parseBoolValue(value);
		else if (attr.equals("fill"))
			fillChar = value.length() > 0 ? value.charAt(0) : ' ';
		else if (attr.equals("var_name"))
			varName = XmlTokenizer.unescape(value);
		else if (attr.equals("cell_type"))
			cellType = typeOf(value);
		else if (attr.equals("cell_len"))
			cellLength = XmlTokenizer.parseIntValue(value);
		else if (attr.equals("cell_def"))
			cellDefault = XmlTokenizer.unescape(value);
		else if (attr.equals("cell_fill"))
			vectorScale = value.length() > 0 ? value.charAt(0) : ' ';
		else if (attr.equals("cell_null"))
			cellsNullAllowed = XmlTokenizer.parseBoolValue(value);
		else if (attr.equals("cell_content"))
			cellContent = value.length() > 0 ? value.charAt(0) : BlobCodec.CODE_ZERO;
		else
			return false;
		return true;
	}

	/**
	 * Completes the definition after its attributes were read: missing lengths are taken from
	 * the size and the pad buffer is built.
	 */
	protected void setAttribute() {
		// Example: size 10 with no len gives length 10; len 5 with no size gives size 5; with
		// neither, both stay 0 and the pad buffer is empty.
		if (fieldLength <= 0)
			fieldLength = size;
		if (size <= 0)
			size = fieldLength;
		// A vector with no cell_len takes its cell length from the cell type, for example 1 for
		// BOOLEAN; a vector without cell_type keeps cell length 0.
		if (type == FieldType.BLOB_VECTOR && cellType != null && cellLength <= 0)
			cellLength = defaultLength(cellType);
		// Math.max keeps a negative length from failing the allocation. The buffer is rebuilt on
		// each call, so a changed fillChar shows only after another setAttribute().
		fillBuffer = new char[Math.max(fieldLength, 0)];
		Arrays.fill(fillBuffer, fillChar);
	}

	private static FieldType typeOf(String value) {
		// An empty code, or one that fromCode() does not know, gives NONE and never null, so
		// getType() never returns null.
		FieldType t = value.length() > 0 ? FieldType.fromCode(value.charAt(0)) : null;
		return t != null ? t : FieldType.NONE;
	}

	private static int defaultLength(FieldType t) {
		switch (t) {
		case BOOLEAN:
			return 1;
		case NUMERIC:
		case DATE:
		case TIME:
			// Numeric, date and time cells take the size the event manager reports at the time the
			// definition is completed.
			return ClientManager.getEventManager().getNumericSize();
		default:
			return 0;
		}
	}

	// //////////////////////////////////////////////////////////////////////
	// type defaults
	// //////////////////////////////////////////////////////////////////////

	/**
	 * The value a field of the given type has when nothing was set: an empty text, a zero number,
	 * date or time (as packed decimal hex), false, or an empty blob.
	 */
	public static String getDefaultValue(FieldType dataType) {
		// A null type gives an empty string rather than failing.
		if (dataType == null)
			return "";
		switch (dataType) {
		case NUMERIC:
		case DATE:
		case TIME: {
			// Built anew on each call; the result is the hex text of a zero packed decimal, the
			// same form NumericValue.toStorage() produces.
			PackedDecimal zero = new PackedDecimal();
			zero.setInt(0);
			return zero.toHex();
		}
		case BOOLEAN:
			return "0";
		case BLOB:
		case BLOB_VECTOR:
			// An empty blob is the prefix and suffix for CODE_ZERO joined by a comma, with nothing
			// between them.
			return BlobCodec.makePrefix(BlobCodec.CODE_ZERO) + "," + BlobCodec.makeSuffix(BlobCodec.CODE_ZERO);
		default:
			return "";
		}
	}

	/**
	 * The value that stands for NULL in a field of the given type: nothing for texts and blobs,
	 * otherwise the type's default.
	 */
	public static String getNullDefault(FieldType dataType) {
		// Texts, blobs and a null type give null; numbers, dates, times and booleans give the same
		// text as getDefaultValue().
		if (dataType == null || DataTypes.TypeCompat.isString(dataType) || DataTypes.TypeCompat.isBlob(dataType))
			return null;
		return getDefaultValue(dataType);
	}

	// //////////////////////////////////////////////////////////////////////
	// getters
	// //////////////////////////////////////////////////////////////////////

	public int getId() {
		return id;
	}

	public final int getIndex() {
		return fieldIndex;
	}

	/** the type of the field */
	public FieldType getType() {
		return type;
	}

	/** the type of the field */
	public FieldType getFieldType() {
		return type;
	}

	/** the type of the values: the cell type for a vector, otherwise the field's type */
	public FieldType getDataType() {
		// A vector read without cell_type has a null cellType, and then BLOB_VECTOR itself is
		// returned.
		return (type == FieldType.BLOB_VECTOR && cellType != null) ? cellType : type;
	}

	/** the type of a vector's cells; the field's type for other fields */
	public FieldType getElementType() {
		return getDataType();
	}

	/** the type of a vector's cells; the field's type for other fields */
	public FieldType getCellsType() {
		return getDataType();
	}

	/** the type of a vector's cells; the field's type for other fields */
	public FieldType getBlobType() {
		return getDataType();
	}

	public int getSize() {
		return size;
	}

	/** the length of a value; for a vector the length of a cell */
	public int getLength() {
		// For a vector this is cellLength even when no cell type was read, in which case it is 0.
		return type == FieldType.BLOB_VECTOR ? cellLength : fieldLength;
	}

	public char getFillChar() {
		// For a vector this is the cell_fill character, otherwise the fill attribute; getPadChar()
		// always gives the fill attribute.
		return type == FieldType.BLOB_VECTOR ? vectorScale : fillChar;
	}

	public char getPadChar() {
		return fillChar;
	}

	/** the value of the field: the default value of a new record */
	public String getValue() {
		return getDefaultValue();
	}

	/** the value a new record gets in this field */
	public String getDefaultValue() {
		// A vector ignores the def attribute and always starts as the empty blob from
		// getDefaultValue(FieldType).
		if (type == FieldType.BLOB_VECTOR)
			return getDefaultValue(type);
		// Without def, a text field gets its padded blank (fill '*' and length 3 give "***"), and
		// other types get their type default.
		return defaultValue != null ? defaultValue : getBlankValue();
	}

	/** the value of an empty field: its default value, or the type's default */
	public String getEmptyValue() {
		// The stored NULL value is used only when nulldefault is set and nullval was also read;
		// nulldefault alone falls back to the default value.
		if (nullDefault && nullValue != null)
			return nullValue;
		return getDefaultValue();
	}

	/**
	 * The blank value of the field: a text filled to its length with the pad character, or the
	 * type's default.
	 */
	public String getBlankValue() {
		// Only ALPHA and UNICODE are padded, using fillChar at the fieldLength of the last
		// setAttribute().
		if (type == FieldType.ALPHA || type == FieldType.UNICODE)
			return new String(fillBuffer);
		return getDefaultValue(type);
	}

	/** the value stored for NULL */
	public String getStoredValue() {
		return nullValue;
	}

	public void setStoredValue(String value) {
		nullValue = value;
	}

	public String getNullValue() {
		return nullValue;
	}

	public boolean hasNullValue() {
		return nullValue != null;
	}

	public String getNullDisplay() {
		return nullDisplay;
	}

	public boolean hasNullDisplay() {
		// An empty nulldisp counts as no display text.
		return nullDisplay != null && nullDisplay.length() > 0;
	}

	public boolean isAllowNull() {
		return nullAllowed;
	}

	public boolean isNullAllowed() {
		return nullAllowed;
	}

	/** true when a new value of the field starts as NULL */
	public boolean isStored() {
		return nullDefault;
	}

	/** true when the cells of the vector may be NULL */
	public boolean hasNullCells() {
		return cellsNullAllowed;
	}

	public boolean isVectorNullable() {
		return cellsNullAllowed;
	}

	/** the value a new cell of the vector gets */
	public String getVectorSize() {
		// cell_def wins; otherwise the type default of the cells is used, such as the zero packed
		// decimal hex for a NUMERIC cell.
		return cellDefault != null ? cellDefault : getDefaultValue(getDataType());
	}

	/** the length of a cell of the vector */
	public long getVectorFill() {
		return cellLength;
	}

	/** the value stored for a NULL cell of the vector */
	public String getVectorNullValue() {
		// Depends only on the cell type: null for text or blob cells, and the type default
		// otherwise.
		return getNullDefault(getDataType());
	}

	/** the blob prefix of the vector's cells */
	public String getBlobBytes() {
		// Uses the cell_content code, which is CODE_ZERO when the attribute was missing or empty,
		// in the same prefix-comma-suffix shape as the empty blob.
		return BlobCodec.makePrefix(cellContent) + "," + BlobCodec.makeSuffix(cellContent);
	}

	public String getFieldName() {
		return varName;
	}

	public String getVarName() {
		return varName;
	}

	public String getName() {
		return varName;
	}

	public FieldDef getLinkedField() {
		return linkedField;
	}

	public void setLinkedField(FieldDef field) {
		linkedField = field;
	}

	/** the value of the linked field, or the empty value when there is none */
	public String getLinkedValue() {
		// Takes the linked field's getValue(), which is that field's default for a new record and
		// not a value of any particular record.
		return linkedField != null ? linkedField.getValue() : getEmptyValue();
	}

	@Override
	public String toString() {
		// Shows the id, then the index, then the type, so id 7 at index 2 prints "7-2" before the
		// type.
		return String.format("(FieldDef %1$d-%2$d %3$s)", id, fieldIndex, type);
	}
}
