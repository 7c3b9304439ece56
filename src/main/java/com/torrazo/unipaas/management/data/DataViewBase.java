/*
 * Narrow view of a data view that field definitions and values lists work through: it reads its
 * header from the parser and hands out the fields, the values lists by field id, and the task
 * information.
 */
package com.torrazo.unipaas.management.data;

import com.torrazo.unipaas.management.task.TaskInfo;

/**
 * What fields and values lists see of the data view they belong to.
 */
public interface DataViewBase {
	/** reads the data view header (the field definitions) at the position of the parser */
	void fillHeaderData();

	FieldsContainer getFields();

	FieldDef getField(int fieldId);

	DcValues getDcValues(int fieldId);

	TaskInfo getTaskInfo();
}
