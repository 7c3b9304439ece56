package com.torrazo.unipaas.management.data;

import android.util.SparseArray;

import com.torrazo.unipaas.Log;
import com.torrazo.unipaas.management.gui.ItemTree;
import com.torrazo.unipaas.management.task.AbstractTask;
import com.torrazo.unipaas.management.task.TaskInfo;

public abstract class DataView implements DataViewBase
{
	protected AbstractTask task;              /// task to which this data view belongs
	protected ItemTree gui=null;
	private   boolean active;             /// is view the active one

	protected boolean changed;

	protected FieldTableBase fields;        // the task's field objects

	/* Fields that use Input Constants related to this data view */
	protected SparseArray<DcValues> dcValuesByField = new SparseArray<DcValues>();         

	/* Default Input Constant used for display-/input-constants */
	private DcValues defaultValues = new DcValues(true, false);            

	/* Input Constants used to specify only locked patterns */
	private DcValues lockedValues = new DcValues(true, true); 

	protected boolean readOnly;

	protected boolean includeFirst;      // the view holds the first record of the data
	protected boolean includeLast;       // the view holds the last record of the data
	private   boolean emptyDataview;     // the server sent the view without records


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
	/// <summary>
	/// Makes the record at the given index of the cached records the current one
	/// <param name="doSuffix"> run the record suffix of the record that was current</param>
	/// <param name="position"> where the record is shown in the form</param>
	/// </summary>
	abstract public void setCurrRecByIdx(int idx, boolean doSuffix, boolean forcedRefresh, boolean refreshForm, int position);
	/// <summary>
	/// Returns the index of the current record in the cached records
	/// </summary>
	abstract public int getCurrRecIdx();
	/// <summary>
	/// Index of the cached record shown on the top row of the form
	/// </summary>
	abstract public int getTopRecIdx();
	abstract public void setTopRecIdx(int topRecIdx);
	/// <summary>
	/// Returns the cached record at the given index
	/// </summary>
	abstract public Row getRecByIdx(int rowIdx);
	/// <summary>
	/// Returns the index of the cached record with the given id
	/// </summary>
	abstract public int getRecIdx(int recId);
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
	@Override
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

	/// <summary>
	/// Shows the records of this view in the given tree
	/// </summary>
	public void attachTree(ItemTree tree)
	{
		setGui(tree);
	}

	public boolean isEmptyDataview()
	{
		return emptyDataview;
	}

	public void setEmptyDataview(boolean empty)
	{
		emptyDataview = empty;
	}

	/// <summary>
	/// True when records follow the last record the view holds
	/// </summary>
	public boolean hasRecordsAfter()
	{
		return !includeLast;
	}

	/// <summary>
	/// True when the data has no records at all
	/// </summary>
	public boolean hasNoRecords()
	{
		return includeFirst && includeLast && getRowCount() == 0;
	}

	/// <summary>
	/// Returns the field at the given position of the fields table, or null
	/// </summary>
	public FieldDef getFieldByIdx(int idx)
	{
		return fields != null ? fields.getFieldAt(idx) : null;
	}

	/// <summary>
	/// Calls onFieldChanged for each field whose value or null state in the given row differs
	/// from the current row
	/// </summary>
	protected void updateChangedFields(Row rec)
	{
		Row curr = getCurrentRow();
		if (rec == null || curr == null || fields == null)
			return;
		for (int i = 0; i < fields.getSize(); i++) {
			String v1 = curr.getValue(i);
			String v2 = rec.getValue(i);
			boolean sameValue = (v1 == null) ? (v2 == null) : v1.equals(v2);
			if (!sameValue || curr.isFieldSet(i) != rec.isFieldSet(i))
				onFieldChanged(fields.getFieldAt(i).getId());
		}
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

	@Override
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

	@Override
	public FieldsContainer getFields()
	{
		return fields;
	}

	@Override
	public TaskInfo getTaskInfo() {
		return task;
	}

	/// <summary>
	/// Reads the header of the view (its field definitions) at the position of the parser
	/// </summary>
	@Override
	public void fillHeaderData() {
		fields.fillData(this);
	}
}
