/*
 * Holds one table column's schema settings as plain properties, filled through setters and read
 * through several aliases: getType, getTypeCode and getAttribute all return the same code. Text
 * settings default to empty strings and their setters turn null into empty, which lets isVarLength
 * and getDbLength read dbType without null checks. The blob check, database length, storage
 * length, precision and scale are computed on each call from the stored fields. deepCopy is
 * Object.clone's field-by-field copy.
 */
package com.torrazo.richclient.datasource;

import com.torrazo.util.DataTypes;
import com.torrazo.util.datadef.ContentType;
import com.torrazo.util.datadef.DataSourceDefinition;
import com.torrazo.util.storage.StorageAttribute;

/**
 * A column (field) of a data source table: its id and name, the field type, how it is stored
 * (storage, length, decimals, whole digits), its database name and type, and its default and null
 * settings. Filled from the FLD element of a table schema.
 */
public class Column implements Cloneable {
	private int id;
	private String name;
	/** the field type code (DataTypes.FieldType), from the "Attr" attribute */
	private char attribute;
	private boolean allowNull;
	private boolean defaultNull;
	private StorageAttribute storage;
	private int length;
	private DataSourceDefinition dataSourceDefinition;
	private char diffUpdate;
	private int decimals;
	private int whole;
	/** id of the time column that makes a date/time pair with this one, 0 for none */
	private long partOfDateTime;
	private boolean defaultStorage;
	private ContentType content;
	private String picture = "";
	private String dbDefaultValue = "";
	private String dbInfo = "";
	private String dbName = "";
	private String dbType = "";
	private String userType = "";
	private String nullDisplay = "";
	/**
	 * Unlike the other text settings, this stays null until it is set, and its setter keeps a
	 * null.
	 */
	private String defaultValue;
	/** position of the column in its table */
	private int position;
	/** 'Y' when a numeric value is checked for overflow before it is written */
	private char overflowCheck = 'N';

	public Column() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public char getAttribute() {
		return attribute;
	}

	public void setAttribute(char attribute) {
		this.attribute = attribute;
	}

	/**
	 * @return the field type code (a DataTypes.FieldType code)
	 */
	public char getType() {
		return attribute;
	}

	/**
	 * @return the field type code (same as getType)
	 */
	public int getTypeCode() {
		return attribute;
	}

	public DataTypes.FieldType getFieldType() {
		// Converted on each call from the stored code by DataTypes.FieldType.fromCode.
		return DataTypes.FieldType.fromCode(attribute);
	}

	public boolean isNullAllowed() {
		return allowNull;
	}

	public boolean isNullable() {
		// Same flag as isNullAllowed.
		return allowNull;
	}

	public void setAllowNull(boolean allowNull) {
		this.allowNull = allowNull;
	}

	public boolean isDefaultNull() {
		return defaultNull;
	}

	public void setDefaultNull(boolean defaultNull) {
		this.defaultNull = defaultNull;
	}

	public StorageAttribute getStorage() {
		return storage;
	}

	public void setStorage(StorageAttribute storage) {
		this.storage = storage;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public DataSourceDefinition getDataSourceDefinition() {
		return dataSourceDefinition;
	}

	public void setDataSourceDefinition(DataSourceDefinition dataSourceDefinition) {
		this.dataSourceDefinition = dataSourceDefinition;
	}

	public char getDiffUpdate() {
		return diffUpdate;
	}

	public void setDiffUpdate(char diffUpdate) {
		this.diffUpdate = diffUpdate;
	}

	public int getDecimals() {
		return decimals;
	}

	public void setDecimals(int decimals) {
		this.decimals = decimals;
	}

	public int getWhole() {
		return whole;
	}

	public void setWhole(int whole) {
		this.whole = whole;
	}

	public long getPartOfDateTime() {
		return partOfDateTime;
	}

	public void setPartOfDateTime(long partOfDateTime) {
		this.partOfDateTime = partOfDateTime;
	}

	public boolean isDefaultStorage() {
		return defaultStorage;
	}

	public void setDefaultStorage(boolean defaultStorage) {
		this.defaultStorage = defaultStorage;
	}

	public ContentType getContent() {
		return content;
	}

	public void setContent(ContentType content) {
		this.content = content;
	}

	/**
	 * @return the content type of a blob column (its encoding)
	 */
	public ContentType getEncoding() {
		// Same value as getContent.
		return content;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture != null ? picture : "";
	}

	/**
	 * Same value as getDbDefaultValue.
	 */
	public String getDbDefault() {
		return dbDefaultValue;
	}

	public String getDbDefaultValue() {
		return dbDefaultValue;
	}

	public void setDbDefaultValue(String dbDefaultValue) {
		this.dbDefaultValue = dbDefaultValue != null ? dbDefaultValue : "";
	}

	public String getDbInfo() {
		return dbInfo;
	}

	public void setDbInfo(String dbInfo) {
		this.dbInfo = dbInfo != null ? dbInfo : "";
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName != null ? dbName : "";
	}

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType != null ? dbType : "";
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType != null ? userType : "";
	}

	public String getNullDisplay() {
		return nullDisplay;
	}

	public void setNullDisplay(String nullDisplay) {
		this.nullDisplay = nullDisplay != null ? nullDisplay : "";
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public char getOverflowCheck() {
		return overflowCheck;
	}

	public void setOverflowCheck(char overflowCheck) {
		this.overflowCheck = overflowCheck;
	}

	/**
	 * @return true for a blob column
	 */
	public boolean isBlob() {
		// A column is a blob when its storage says so or its type code is that of BLOB or
		// BLOB_VECTOR; the codes are cast to char to compare them with attribute.
		return storage == StorageAttribute.BLOB || attribute == (char) DataTypes.FieldType.BLOB.getCode()
				|| attribute == (char) DataTypes.FieldType.BLOB_VECTOR.getCode();
	}

	/**
	 * @return true when the column's database type is a variable length one
	 */
	public boolean isVarLength() {
		// Locale.US keeps the upper-casing independent of the default locale. The check is a plain
		// substring test, so "NVARCHAR2" and "LONGTEXT" count as variable length.
		String type = dbType.toUpperCase(java.util.Locale.US);
		return type.contains("VARCHAR") || type.contains("TEXT") || type.contains("CLOB");
	}

	/**
	 * @return the length of the column in the database: the database type's own length when it
	 *         gives one, e.g. "VARCHAR(20)", otherwise the storage length
	 */
	public int getDbLength() {
		int open = dbType.indexOf('(');
		// Without a '(' open is -1 and the search starts at 0, but the open >= 0 test below
		// rejects that case.
		int close = dbType.indexOf(')', open + 1);
		if (open >= 0 && close > open) {
			try {
				// Only the first number inside the brackets counts: "DECIMAL(10,2)" gives 10,
				// while "CHAR(n)" or "(,2)" fail to parse and fall back to the storage length.
				return Integer.parseInt(dbType.substring(open + 1, close).split(",")[0].trim());
			} catch (NumberFormatException e) {
				// fall through to the storage length
			}
		}
		return getStorageLength();
	}

	/**
	 * @return the number of bytes the value takes in its storage: zero-terminated strings take one
	 *         more unit, unicode strings two bytes a char, integer storages 4 bytes, boolean 1,
	 *         date and time strings 8 and 6
	 */
	public int getStorageLength() {
		if (storage == null)
			return length;
		// E.g. length 10 gives 11 for ALPHA_ZSTRING and 22 for UNICODE_ZSTRING. Numeric storages
		// return length unchanged, BOOLEAN_INTEGER gives 1, DATE_STRING 8, TIME_STRING 6, and a
		// null storage the bare length.
		switch (storage) {
		case ALPHA_ZSTRING:
			return length + 1;
		case UNICODE_ZSTRING:
			return (length + 1) * 2;
		case NUMERIC_SIGNED:
		case NUMERIC_FLOAT:
			return length;
		case BOOLEAN_INTEGER:
			return 1;
		case DATE_STRING:
			return 8;
		case TIME_STRING:
			return 6;
		default:
			return length;
		}
	}

	/**
	 * @return the number of digits of a numeric column (whole digits and decimals)
	 */
	public int getPrecision() {
		// E.g. whole 7 and decimals 2 give precision 9 and scale 2.
		return whole + decimals;
	}

	/**
	 * @return the number of decimals of a numeric column
	 */
	public int getScale() {
		return decimals;
	}

	/**
	 * Creates and returns a copy of the column
	 */
	public Object deepCopy() throws CloneNotSupportedException {
		// Object.clone copies the fields, so the copy shares the StorageAttribute, ContentType and
		// DataSourceDefinition objects with this column.
		return this.clone();
	}

	@Override
	public String toString() {
		// E.g. id 3 and name "Price" print as {{Column #3 Price}}.
		return String.format("{{Column #%d %s}}", id, name);
	}
}
