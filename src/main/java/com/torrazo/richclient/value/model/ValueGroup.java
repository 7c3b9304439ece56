/*
 * A named group of columns with a record buffer for their details.
 */
package com.torrazo.richclient.value.model;

import com.torrazo.richclient.datasource.Column;

import java.util.ArrayList;

public class ValueGroup {
	public String name;
	public ArrayList<Column> items;
	public RecordBuffer details;
}
