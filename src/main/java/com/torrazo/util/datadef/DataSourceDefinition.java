/*
 * Wraps one int code as a value: equality and hash use only the code, and fromCode makes a new
 * instance every time, so instances must be compared with equals, not ==.
 */
package com.torrazo.util.datadef;

/**
 * The data source definition code of a column, as the DBH definition gives it.
 */
public final class DataSourceDefinition {
	private final int code;

	private DataSourceDefinition(int code) {
		this.code = code;
	}

	public static DataSourceDefinition fromCode(int code) {
		return new DataSourceDefinition(code);
	}

	public int getCode() {
		return code;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DataSourceDefinition && ((DataSourceDefinition) obj).code == code;
	}

	@Override
	public int hashCode() {
		return code;
	}
}
