package com.torrazo.richclient.argument;

import com.torrazo.util.DataTypes.FieldType;

/**
 * Receives the value a command returns, e.g. the result of an expression the server evaluated.
 */
public interface ResultValueReceiver {

	/**
	 * @param value - the value, or null for a null result
	 * @param type - the type of the value
	 */
	void setResultValue(String value, FieldType type);
}
