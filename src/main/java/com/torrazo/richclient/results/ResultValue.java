/*
 * Stores the value and type the server sends back, and lets callers tell an empty result from a
 * missing one.
 */
package com.torrazo.richclient.results;

import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.argument.ResultValueReceiver;
import com.torrazo.util.DataTypes.FieldType;

/**
 * Argument list handed to a server round trip that receives the value the server returns for it.
 */
public class ResultValue extends ArgumentList implements ResultValueReceiver {
	private String value;
	private FieldType type;

	public ResultValue() {
	}

	@Override
	public void setResultValue(String value, FieldType type) {
		// Each call overwrites the previous result.
		this.value = value;
		this.type = type;
	}

	/**
	 * @return the value returned by the server, or an empty string when none came back
	 */
	public String getValue() {
		// Null becomes "", so use hasValue to tell an absent result from an empty one.
		return value != null ? value : "";
	}

	public FieldType getType() {
		return type;
	}

	public boolean hasValue() {
		return value != null;
	}
}
