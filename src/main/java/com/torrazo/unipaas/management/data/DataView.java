package com.torrazo.unipaas.management.data;

import android.util.SparseArray;

import com.torrazo.unipaas.Log;
import com.torrazo.unipaas.management.gui.ItemTree;
import com.torrazo.unipaas.management.task.TaskBase;
import com.torrazo.unipaas.management.task.TaskInfo;

public abstract class DataView
{
	protected TaskBase task;              /// task to which this data view belongs
	protected ItemTree gui=null;
	private   boolean active;             /// is view the active one

	protected boolean changed;

	protected FieldsTable fields;        // the task's field objects

	/* Fields that use Input Constants related to this data view */
	protected SparseArray<DcValues> dcValuesByField = new SparseArray<DcValues>();         

	/* Default Input Constant used for display-/input-constants */
	private DcValues defaultValues = new DcValues(true, false);            

	/* Input Constants used to specify only locked patterns */
	private DcValues lockedValues = new DcValues(true, true); 

	protected boolean readOnly;


	abstract public boolean isEmpty();
	/// <summary>
	/// Returns the number of rows in the view
	/// </summary>
	abstract public int getRowCount();                  
	/// <summary>
	/// returns num columns for a specific row
	/// </summary>
	abstract public int getFieldCountAt(int row);       
	/// <summary>
	/// Returns the number of columns in the entire view
	/// </summary>
	abstract public int getColumnCount();             
	/// <summary>
	/// Sets the values of the record which is currently being edited
	/// </summary>
	abstract public void setFieldState(int rowIndex, boolean isOldImage, boolean isEmpty, boolean isChanged, int fieldId);
	/// <summary>
	/// Returns the currently-active row. 
	/// </summary>
	abstract public Row getCurrentRow();
	/// <summary>
	/// Returns the row at the specified index
	/// <param name="index"> index of row to get in the row table
	/// </summary>
	abstract public Row getRowAt(int rowIndex);            
	public void onFieldChanged(int fieldId) {}

	/// <summary>
	/// Returns the index of the default record
	/// </summary>
	public int getDefaultIndex() {return 0;}

	public void refresh() 
	{
		fields.refresh(this);
	}

	/// <summary>
	/// Returns the field with the given id. 
	/// </summary>
	public FieldDef getField(int fieldId) {
		FieldDef field = null;

		if (fields != null)
			field = fields.getField(fieldId);       			    
		else
			Log.error("in DataView.getField(int): There is no fieldsTab object");
		
		return field;
	}

	public void setGui(ItemTree zgui)
	{
		gui = zgui;
	}

	public boolean isActive()                   
	{
		return this.active;
	}

	public void setActive(boolean active)   
	{
		this.active = active;
	}

	public boolean isChanged() 
	{ 
		return changed; 
	}                

	public boolean isReadOnly() {
		return readOnly;
	}
	public TaskInfo getTask() {
		return task;
	}

	public DcValues getDcValues(int fieldId)
	{
		if (fieldId == -2)
			return getDefaultValues();

		return dcValuesByField.get(fieldId);
	}

	/// <summary>
	/// Returns default (display) Input Constants
	/// </summary>
	public DcValues getDefaultValues()
	{
		return defaultValues;
	}

	public DcValues getLockedValues()
	{
		return lockedValues;
	}	

	public boolean isStateChanged(boolean changed, boolean readOnly)
	{
		return ((changed != this.isChanged()) || (readOnly != isReadOnly()));
	}

	public FieldsTable getFields()
	{
		return fields;
	}
}
