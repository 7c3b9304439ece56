/*
 * Defines field types as enum constants that each carry an integer code, with a reverse lookup
 * from code to constant. TypeCompat groups the types into families to test whether two types are
 * compatible, or whether one converts to another. Each constant's constructor registers it in the
 * lookup table as the enum class initializes.
 */
package com.torrazo.util;

import android.util.SparseArray;

public class DataTypes {

	/**
	 * Magic Data Types
	 */
	public enum FieldType {
		NONE(32),
		ALPHA(65),			// Alpha Data Type
		NUMERIC(78),		// Numeric Data Type
		DATE(68),			// Date Data Type
		TIME(84),			// Time Data Type
		BOOLEAN(66),		// Boolean Data Type
		MEMO(77),			// Memo Data Type
		BLOB(79),			// BLOB Data Type
		BLOB_VECTOR(86),	// BLOB Vector Data Type
		UNICODE(85),		// Unicode Alpha Data Type
		SKIP(48),
		DOTNET(69);

		private static SparseArray<FieldType> lookupMap;
		
		private int code;
		
		/**
		 * The table is created lazily because the enum constructors call this before any static
		 * initializer of the enum would run.
		 */
		private static SparseArray<FieldType> getLookupMap() {
			if (lookupMap == null) {
				synchronized(FieldType.class) {
					if (lookupMap == null) {
						lookupMap = new SparseArray<FieldType>();
					}
				}
			}
			return lookupMap;
		}
		
		FieldType(int code) {
			this.code = code;
			getLookupMap().put(this.code, this);
		}
		
		public int getCode() {
			return code;
		}
		
		/**
		 * Returns null for a code that no constant carries; for example, fromCode(68) gives DATE.
		 */
		public static FieldType fromCode(int code) {
			return (FieldType) getLookupMap().get(code);
		}
		
	}
	// conversion functions
	public static final class TypeCompat {
		/**
		 * True for the same type or the same family: NUMERIC, DATE and TIME form one family, ALPHA
		 * and UNICODE another, and BLOB and BLOB_VECTOR a third. So ALPHA with MEMO is false.
		 */
		public static boolean areCompatible(FieldType type1, FieldType type2) {
			return (type1 == type2 || (isDateTimeOrNumeric(type1) && isDateTimeOrNumeric(type2)) || (isBoolean(type1) && isBoolean(type2))
					|| (isString(type1) && isString(type2)) || (isBlob(type1) && isBlob(type2)) ||(isDotnet(type1) && isDotnet(type2)));
		}

		public static boolean isBlob(FieldType type) {
			return (type == FieldType.BLOB || type==FieldType.BLOB_VECTOR);
		}

		public static boolean isText(FieldType type) {
			return (type == FieldType.ALPHA || type == FieldType.MEMO);
		}

		public static boolean isDateTimeOrNumeric(FieldType type) {
			return type == FieldType.DATE || type == FieldType.TIME || type == FieldType.NUMERIC;
		}

		public static boolean isBoolean(FieldType t) {
			return t == FieldType.BOOLEAN;
		}

		public static boolean isDotnet(FieldType t) {
			return t == FieldType.DOTNET;
		}
		
		public static boolean isString(FieldType t) {
			return (t == FieldType.ALPHA || t == FieldType.UNICODE);
		}

		/**
		 * Only plain BLOB pairs with a string type, so (UNICODE, BLOB) is true but (ALPHA,
		 * BLOB_VECTOR) is false.
		 */
		public static boolean isStringBlobPair(FieldType type1, FieldType type2) {
			boolean type1Str = isString(type1);
			boolean type2Str = isString(type2);
			
			if (type1Str && type2Str)
				return true;
			
			boolean type1Blob = (type1 == FieldType.BLOB);
			boolean type2Blob = (type2 == FieldType.BLOB); 
					
			return (type1Str && type2Blob) || (type2Str && type1Blob); 
		}
		
		// returns true if the first parameter could be converted to the second one
		public static boolean isConvertible(FieldType type1, FieldType toType) {
			// A null type1 makes this switch throw NullPointerException.
			switch (type1) {
			case NUMERIC:
				if (toType == FieldType.NUMERIC || toType == FieldType.ALPHA || toType == FieldType.UNICODE || toType == FieldType.BOOLEAN
						|| toType == FieldType.DATE || toType == FieldType.TIME)
					return true;
				break;
			case BOOLEAN:
				if (toType == FieldType.BOOLEAN || toType == FieldType.ALPHA || toType == FieldType.UNICODE || toType == FieldType.NUMERIC)
					return true;
				break;
			case TIME:
			case DATE:
				if (toType == FieldType.ALPHA || toType == FieldType.UNICODE || toType == FieldType.NUMERIC || toType == FieldType.BOOLEAN
						|| toType == FieldType.DATE || toType == FieldType.TIME)
					return true;
				break;
			// Unlike NUMERIC, the string types cannot convert to BOOLEAN.
			case ALPHA:
			case UNICODE:
				if (toType == FieldType.ALPHA || toType == FieldType.UNICODE || toType == FieldType.DATE || toType == FieldType.TIME
						|| toType == FieldType.NUMERIC)
					return true;
				break;
			// For any other target, BLOB falls through to default and returns false. MEMO,
			// BLOB_VECTOR, SKIP, NONE and DOTNET never convert.
			case BLOB:
				if (toType == FieldType.BLOB)
					return true;
			default:
				break;
			}
			return false;
		}
	}
}
