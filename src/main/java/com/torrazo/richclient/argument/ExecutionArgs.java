/*
 * Holds the value a server command hands back until the caller that sent the request reads it.
 * setResult stores the value, its type and a flag, and the getters read them. clearResult resets
 * all three, so one instance can be reused across requests.
 */
package com.torrazo.richclient.argument;

import com.torrazo.util.DataTypes;

/**
 * Arguments passed to the commands the server sends while they are carried out. A command that
 * returns a value (a result command, an enhanced verify answer) stores it here, and the caller
 * that sent the request reads it afterwards.
 */
public class ExecutionArgs {
	private String result;
	private DataTypes.FieldType resultType = DataTypes.FieldType.NONE;
	/**
	 * Kept apart from result so that a stored null can be told from no result at all; isNullResult
	 * depends on this.
	 */
	private boolean resultSet;

	public ExecutionArgs() {
	}

	/**
	 * Stores the result of a command. A null value stands for a null result, which is not the same
	 * as an empty string.
	 *
	 * @param value - the value, or null
	 * @param type - the type of the value
	 */
	public void setResult(String value, DataTypes.FieldType type) {
		this.result = value;
		// A null type is stored as NONE, so getResultType never returns null.
		this.resultType = (type != null ? type : DataTypes.FieldType.NONE);
		this.resultSet = true;
	}

	/**
	 * @return the stored value, or null when the result is null or none was stored
	 */
	public String getResult() {
		return result;
	}

	public DataTypes.FieldType getResultType() {
		return resultType;
	}

	/**
	 * @return true once a command stored a result
	 */
	public boolean hasResult() {
		return resultSet;
	}

	/**
	 * @return true when a result was stored and it is null
	 */
	public boolean isNullResult() {
		return resultSet && result == null;
	}

	/**
	 * Forgets the stored result, so that the arguments can be used for the next request.
	 */
	public void clearResult() {
		result = null;
		resultType = DataTypes.FieldType.NONE;
		resultSet = false;
	}
}
