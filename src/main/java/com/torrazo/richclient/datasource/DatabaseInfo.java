/*
 * Plain holder for one local database's name, location, numeric type code and user password. Every
 * field stays null or 0 until its setter is called, and the setters check nothing.
 */
package com.torrazo.richclient.datasource;

/**
 * A database of the local configuration: its name, location, type and user password.
 */
public class DatabaseInfo {
	private String name;
	private String location;
	private int dbType;
	private String userPassword;

	public DatabaseInfo() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public int getDbType() {
		return dbType;
	}

	public void setDbType(int dbType) {
		this.dbType = dbType;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}
}
