/*
 * Writes debug dumps of SQL binding structures through the Logger singleton. logRangeData names
 * the kind of each bound of a Range, and logResult prints one column value. logSqlda walks the
 * elements of an SqldaHandler, and logNumberField prints one numeric field. Values are held as
 * objects and, for numeric types, are re-parsed from their toString form, choosing the width by
 * the length field.
 */
package com.torrazo.sql;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.value.model.Range;
import com.torrazo.util.Logger;

public class SqlDebugLogger {

	public static void logRangeData(Range range) {
		Logger.getInstance().debug("RangeData");
		// The From and To bounds are handled the same way, and any kind not listed logs
		// "UNDEFINED".
		switch (range.getFrom().getKind()) {
		case RANGE_NO_VAL:
			Logger.getInstance().debug("min_typ - DB_RNG_NO_VAL");
			break;
		case RANGE_PARAM:
			Logger.getInstance().debug("min_typ - DB_RNG_PARAM");
			break;
		case RANGE_MIN_MAX:
			Logger.getInstance().debug("min_typ - DB_RNG_MIN_MAX");
			break;
		default:
			Logger.getInstance().debug("min_typ - UNDEFINED");
			break;
		}
		switch (range.getTo().getKind()) {
		case RANGE_NO_VAL:
			Logger.getInstance().debug("max_typ - DB_RNG_NO_VAL");
			break;
		case RANGE_PARAM:
			Logger.getInstance().debug("max_typ - DB_RNG_PARAM");
			break;
		case RANGE_MIN_MAX:
			Logger.getInstance().debug("max_typ - DB_RNG_MIN_MAX");
			break;
		default:
			Logger.getInstance().debug("max_typ - UNDEFINED");
			break;
		}
	}

	public static void logResult(ColumnBinding cb) {
		// A nullIndicator of 1 logs NULL and returns before the type is examined.
		if (cb.nullIndicator == 1) {
			Logger.getInstance().log(true, "\n\tRESULT: NULL");
			return;
		}
		// Types not listed here log nothing at all.
		switch (cb.sqlType) {
		case SQL3TYPE_STR:
		case SQL3TYPE_DATE:
			// Only the label depends on the length; cb.data is passed unchanged in both branches.
			if (cb.length < 40) {
				Logger.getInstance().log(true, "\n\tRESULT: %1$s", cb.data);
			} else {
				Logger.getInstance().log(true,
						"\n\tRESULT TRUNCATED TO 40: %1$s", cb.data);
			}
			break;
		case SQL3TYPE_WSTR:
		case SQL3TYPE_BSTR:
			if (cb.length < 40) {
				Logger.getInstance().log(true, "\n\tRESULT: %1$s", cb.data);
			} else {
				Logger.getInstance().log(true,
						"\n\tRESULT TRUNCATED TO 40: %1$s", cb.data);
			}
			break;
		case SQL3TYPE_UI1:
		case SQL3TYPE_I2:
		case SQL3TYPE_I4:
			// Length picks the parse: 1 logs the raw data, 2 parses a short, and 4 parses a long;
			// for example, length 2 with "40000" throws NumberFormatException because it overflows
			// a short, and any other length logs nothing.
			switch (cb.length) {
			case 1:
				Logger.getInstance().log(true, " \n\tRESULT: %1$s", cb.data);
				break;
			case 2:
				Logger.getInstance().log(true, " \n\tRESULT: %1$s",
						Short.parseShort(cb.data.toString()));
				break;
			case 4:
				Logger.getInstance().log(true, " \n\tRESULT: %1$s",
						Long.parseLong(cb.data.toString()));
				break;
			}
			break;
		case SQL3TYPE_R4:
		case SQL3TYPE_R8:
			// Length 4 parses a float and length 8 parses a double; any other length logs nothing.
			switch (cb.length) {
			case 4:
				Logger.getInstance().log(true, " \n\tRESULT: %1$s",
						Float.parseFloat(cb.data.toString()));
				break;
			case 8:
				Logger.getInstance().log(true, " \n\tRESULT: %1$s",
						Double.parseDouble(cb.data.toString()));
				break;
			}
			break;
		case SQL3TYPE_BYTES:
			Logger.getInstance().log(true, " \n\tRESULT: %1$s", cb.data);
			break;
		case SQL3TYPE_BOOL:
			Logger.getInstance().log(true, " \n\tRESULT: %1$s",
					cb.data.toString());
			break;
		}
	}

	public static void logSqlda(SqldaHandler sqldaHandler, String ident) {
		// value carries over between DATE elements, so each toStringValue call starts from the
		// previous element's result.
		String value = "";
		Logger.getInstance().log(true, "SQLDA %1$s", ident);
		Logger.getInstance().log(true, "name = %1$s", sqldaHandler.sqldaName);
		Logger.getInstance().log(true, "sqln = %1$s", sqldaHandler.elementCount);
		Logger.getInstance().log(true, "sqld = %1$s", sqldaHandler.allocatedCount);

		// elementCount bounds the loop, so vars must hold at least that many entries or get throws
		// IndexOutOfBoundsException.
		for (int i = 0; i < sqldaHandler.elementCount; i++) {
			Logger.getInstance().log(true,
					"sqlvar[%1$s].sqlname.data = %2$s ---------------------------",
					i, sqldaHandler.vars.get(i).name);
			Logger.getInstance().log(true, "sqlvar[%1$s].sqltype = %2$s", i,
					sqldaHandler.vars.get(i).sqlType);
			Logger.getInstance().log(true, "sqlvar[%1$s].sqllen = %2$s", i,
					sqldaHandler.vars.get(i).length);
			if (sqldaHandler.vars.get(i).data == null) {
				Logger.getInstance().log(true, "sqlvar[%1$s].sqldata = %2$s",
						i, "null");
			} else {
				// The string form of the data is what the numeric cases below parse.
				String dataPtr = sqldaHandler.vars.get(i).data.toString();
				switch (sqldaHandler.vars.get(i).sqlType) {
				case SQL3TYPE_STR:
					if (sqldaHandler.vars.get(i).length < 40) {
						Logger.getInstance().log(true,
								"sqlvar[%1$s].sqldata = %2$s", i, sqldaHandler.vars.get(i).data);
					} else {
						Logger.getInstance().log(true,
								"sqlvar[%1$s].sqldata = %2$s", i, sqldaHandler.vars.get(i).data);
					}
					break;
				case SQL3TYPE_DATE:
					// DATE elements with either char conversion leave the switch early and print
					// no sqldata line.
					if ((sqldaHandler.vars.get(i).conversion == SqlTypes.DateConversion.DATETIME_TO_CHAR)
							|| (sqldaHandler.vars.get(i).conversion == SqlTypes.DateConversion.DATETIME4_TO_CHAR)) {
						break;
					}
					Ref<String> handle = new Ref(value);
					int handleLen = value.length();
					// The handle is filled with the element's text by the nested context's
					// toStringValue.
					sqldaHandler.context.context.toStringValue(dataPtr, handle, handleLen, sqldaHandler.vars.get(i).length, null);
					value = (String) handle.value;
					Logger.getInstance().log(true,
							"sqlvar[%1$s].sqldata = %2$s", i, value);
					break;
				case SQL3TYPE_WSTR:
				case SQL3TYPE_BSTR:
					if (sqldaHandler.vars.get(i).length < 40) {
						Logger.getInstance().log(true,
								"sqlvar[%1$s].sqldata = %2$s", i, dataPtr);
					} else {
						Logger.getInstance()
								.log(true,
										"sqlvar[%1$s].sqldata = %2$s (TRUNCATED TO 40)",
										i, dataPtr);
					}
					break;
				case SQL3TYPE_UI1:
				case SQL3TYPE_I2:
				case SQL3TYPE_I4:
					switch (sqldaHandler.vars.get(i).length) {
					case 1:
						Logger.getInstance().log(true,
								"sqlvar[%1$s].sqldata = :%2$s: (integer)", i,
								dataPtr);
						break;
					case 2:
						Logger.getInstance().log(true,
								"sqlvar[%1$s].sqldata = :%2$s: (integer)", i,
								Short.parseShort(dataPtr));
						break;
					case 4:
						Logger.getInstance().log(true,
								"sqlvar[%1$s].sqldata = :%2$s: (integer)", i,
								Long.parseLong(dataPtr));
						break;
					}
					break;
				case SQL3TYPE_R4:
				case SQL3TYPE_R8:
					switch (sqldaHandler.vars.get(i).length) {
					case 4:
						Logger.getInstance().log(true,
								"sqlvar[%1$s].sqldata = :%2$s: (float)", i,
								Float.parseFloat(dataPtr));
						break;
					case 8:
						Logger.getInstance().log(true,
								"sqlvar[%1$s].sqldata = :%2$s: (double)", i,
								Double.parseDouble(dataPtr));
						break;
					}
					break;
				}
			}
		}
	}

	public static void logNumberField(ColumnBinding sqlvar) {
		switch (sqlvar.sqlType) {
		case SQL3TYPE_I2:
		case SQL3TYPE_I4:
		case SQL3TYPE_R4:
		case SQL3TYPE_R8:
			// Length 2 always parses a short; length 4 parses a float under real affinity and a
			// long otherwise; any other length logs the raw data.
			if (sqlvar.length == 2) {
				short result = Short.parseShort(sqlvar.data.toString());
				Logger.getInstance().log(true,
						"SQL3LogNumberFld(): sqlvar.SqlData = %1$s", result);
			} else if (sqlvar.length == 4) {
				if (sqlvar.affinity == SqlTypes.TypeAffinity.TYPE_AFFINITY_REAL) {
					float result = Float.parseFloat(sqlvar.data.toString());
					Logger.getInstance().log(true,
							"SQL3LogNumberFld():sqlvar.SqlData = {0}", result);
				} else {
					long result = Long.parseLong(sqlvar.data.toString());
					Logger.getInstance().log(true,
							"SQL3LogNumberFld():sqlvar.SqlData = %1$s", result);
				}
			} else {
				Logger.getInstance().log(true,
						"SQL3LogNumberFld(): sqlvar.SqlData = %1$s", sqlvar.data);
			}
			break;
		default:
			// Non-numeric fields longer than 40 print only a notice, while those of 40 or less
			// print their data.
			if (sqlvar.length > 40) {
				Logger.getInstance()
						.log(true,
								"SQL3LogNumberFld(): sqlvar->sqllen bigger than 40, db_crsr->buf is not printed");
			} else {
				Logger.getInstance().log(true,
						"SQL3LogNumberFld(): sqlvar.SqlData = %1$s", sqlvar.data);
			}
			break;
		}
	}
}
