/*
 * Gathers what a cursor needs for ranges over one field descriptor: the ranges, a left and a right
 * record buffer of field values, and the cursor type that owns them. The constructor sizes both
 * buffers to the descriptor's columns, and indexOf maps a column to that same position.
 */
package com.torrazo.richclient.value.model;

import com.torrazo.richclient.data.access.cursor.CursorType;
import com.torrazo.richclient.datasource.Column;

import java.util.ArrayList;

public class RangeContext {
	private FieldDescriptor fieldDescriptor;
	/**
	 * A context belongs to a regular cursor unless setOwner changes it.
	 */
	private CursorType owner = CursorType.REGULAR;
	private RecordBuffer leftValues;
	private ArrayList<Range> ranges;
	public ArrayList<Object> values;
	private RecordBuffer rightValues;
	public ValueGroup descriptor;
	
	public FieldDescriptor getDescriptor()
	{
		return fieldDescriptor;
	}
	
	public void setDescriptor(FieldDescriptor fDescriptor)
	{
		fieldDescriptor = fDescriptor;
	}
	

	public CursorType getOwner() 
	{
		return owner;
	}

	public void setOwner(CursorType owner) 
	{
		this.owner = owner;
	}

	
    public ArrayList<Range> getRanges() 
    {
		return ranges;
	}

	public RecordBuffer getLeftValues() 
    {
        return leftValues;
    }
	
	// constructor
	public RecordBuffer getRightValues() 
	{
		return rightValues;
	}

	/**
	 * @return the values of the record the cursor is on (the left values)
	 */
	public RecordBuffer getRecord() 
	{
		return leftValues;
	}
	
	public RangeContext(FieldDescriptor fieldDescriptor) {
		this.fieldDescriptor = fieldDescriptor;
	    leftValues = new RecordBuffer();
		ranges = new ArrayList<Range>();
		values = new ArrayList<Object>();
	    rightValues = new RecordBuffer();
		
		// One empty FieldValue per column in each buffer keeps buffer positions aligned with entry
		// positions. The descriptor and its entry list must be non-null.
		for (@SuppressWarnings("unused") Column column : this.fieldDescriptor.getEntries()) {
		    leftValues.add(new FieldValue());
			rightValues.add(new FieldValue());
		}
	}

	// returns index of the column among the descriptor's entries, or -1
	public int indexOf(Column column) {
		// Matches by identity, not equals, so an equal but distinct Column object gives -1.
		for (int i = 0; i < fieldDescriptor.getEntries().size(); i++)
			if (column == fieldDescriptor.getEntries().get(i))
				return i;
		return -1;
	}
}
