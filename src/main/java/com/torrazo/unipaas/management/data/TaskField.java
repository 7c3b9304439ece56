package com.torrazo.unipaas.management.data;

import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.ControlList;
import com.torrazo.unipaas.management.task.TaskInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class TaskField extends FieldDef {

    protected boolean autoSelect;
    protected DataView dataView;    
    protected String name;
    protected ControlList fieldList;
    protected VectorType query;
    
	protected TaskField(int id) {
		super(id);		
	}	
	

    /// <summary>
	/// Gets the Task of this field
	/// </summary>
	public final TaskInfo getTask() {
	    return dataView.getTask();
	}
	
	public boolean isAutoSelect() {
		return autoSelect;
	}

	/// <summary>
	/// Updates the fields according to the given input
	/// <param name="value">current selected record's value</param>
	/// </summary>
	public final void updateFields(String value, boolean isNull, boolean moveToEditMode) {
	    if (fieldList != null) {
	        ControlBase control, lastControl = null, controlWithValue = null;
	        ControlBase currentControl = getCurrentField();
				String savedValue = null, savedDisplayValue = null;
				boolean savedIsNull = false, savedIsModified = false;
				boolean foundValue = false;

	        for (int i=0; i < fieldList.size(); ++i) {
	            control = fieldList.get(i);
	            if (moveToEditMode) {
	            	savedValue = control.getValue();
	                savedDisplayValue = control.getTextAt(control.getValueIndex(true));
	                savedIsNull = control.isValueFlag();
	                savedIsModified = control.isModified();	                
	            }
	            
				if (!control.getForm().isLocked()) {
					control.clearValue();				
					control.setValueOf(value, isNull, false);
					
					if (!control.isSelectionControl()) {
						// take the first control, or the current control when it has a value
						if (lastControl == null || control.getValue() != null && !control.getValue().equals("") && control == currentControl)
						    lastControl = control;
					} else
					{
						if (controlWithValue==null)
						{
							controlWithValue = control;
						}
						if (control.getValue()!= null && !control.getValue().equals("")
								)
						{
								// the first control with a value is used, unless the current control has a value
								if (!foundValue)
								{
									controlWithValue = control;
									foundValue = true;
								}
								if (control != currentControl)
								{
									if (lastControl==null)
									{
										lastControl = controlWithValue;
									}
								}
								else
								{
										lastControl = control;
							}
						}
					}
				}

				// restore the control state
				if (moveToEditMode) {
					control.restoreState(savedValue, savedDisplayValue, savedIsNull, savedIsModified);
				}

			}

	        if (lastControl != null) {
	            if (moveToEditMode) {
            		savedValue = lastControl.getValue();
	                savedDisplayValue = lastControl.getTextAt(lastControl.getValueIndex(true));
	                savedIsNull = lastControl.isValueFlag();
	                savedIsModified = lastControl.isModified();
	            }
	            
				setCurrentField(lastControl);				
				// We set the value of set-current to this field (not done in "controls" for-loop)
				if (fieldList.size() > 1) {
					lastControl.clearValue();
					lastControl.setValueOf(value, isNull, false);
				}
	            	// Restore field previous state
	            if (moveToEditMode) {
					lastControl.restoreState(savedValue, savedDisplayValue, savedIsNull, savedIsModified);
	            }
	            
				if (lastControl.isSelectionControl() && lastControl == lastControl.getDocument().getCurrentPanel()) {
					// We invoke the focus on this control only when it is in the
					// current visible panel
				    ClientManager.setFocus(lastControl,-1);
				}
	        }
	    }
	}

    /// <summary>
	/// Getter method for the current control of this field
	/// </summary>    
	public final ControlBase getCurrentField() {
	    return currentField;
	}

    /// <summary>
	/// Setter method for the current control of this field
	/// </summary>    
	public final void setCurrentField(ControlBase control) {
	    currentField = control;
	}

    private ControlBase currentField;

    public void addField(ControlBase field) {
        if (fieldList == null)
            fieldList = new ControlList();

        if (!(fieldList.contains(field)))
        {
            fieldList.add(field);
            if (fieldList.size() == 1)
                setCurrentField(field);
        }
    }

    public final void removeField(ControlBase field) {
        fieldList.remove(field);
    }

    public String getName(boolean invalidAssert) {
        return name;
    }

    /// <summary>
    /// The current value of the field (null when it was not loaded yet)
    /// </summary>
    @Override
    public String getValue() {
        return name;
    }

    /// <summary>
    /// The current value of a vector field, rebuilt from its cells when they were parsed
    /// </summary>
    public String getVectorValue() {
        return query != null ? query.toString() : name;
    }

    /// <summary>
    /// The parsed vector of the current value as text, or null
    /// </summary>
    public String getQuery() {
        return query != null ? query.toString() : null;
    }

    /// <summary>
    /// True when the field's value in the current row is NULL
    /// </summary>
    public boolean isNull() {
        Row row = dataView != null ? dataView.getCurrentRow() : null;
        return row != null && row.isFieldSet(fieldIndex);
    }

    /// <summary>
    /// The id of the current row of the field's view, or -1
    /// </summary>
    public int getY() {
        Row row = dataView != null ? dataView.getCurrentRow() : null;
        return row != null ? row.getId() : -1;
    }

    /// <summary>
    /// The index under which records keep this field's value
    /// </summary>
    public int getIndexKey() {
        return fieldIndex;
    }

    /// <summary>
    /// True when the field follows the value of another field
    /// </summary>
    public boolean isLinked() {
        return getLinkedField() != null;
    }

    /// <summary>
    /// True when the field may be changed: its view is not read only
    /// </summary>
    public boolean isModifiable() {
        return dataView == null || !dataView.isReadOnly();
    }

    /// <summary>
    /// True when the field's value is computed and not stored in the data source
    /// </summary>
    public abstract boolean isVirtual();

    /// <summary>
    /// The picture (display format) of the field
    /// </summary>
    public abstract String getPicture();

    /// <summary>
    /// The current control of the field
    /// </summary>
    public ControlBase getControl() {
        return getCurrentField();
    }

    /// <summary>
    /// The controls bound to the field
    /// </summary>
    public List<ControlBase> getControls() {
        List<ControlBase> controls = new ArrayList<ControlBase>();
        if (fieldList != null) {
            for (int i = 0; i < fieldList.size(); i++)
                controls.add(fieldList.get(i));
        }
        return controls;
    }

    /// <summary>
    /// The number of controls bound to the field
    /// </summary>
    public int getFieldCount() {
        return fieldList != null ? fieldList.size() : 0;
    }

    /// <summary>
    /// The value of the given control was changed: it becomes the current control and its value
    /// is given to the other controls of the field
    /// </summary>
    public void updateField(ControlBase control) {
        if (control == null)
            return;
        addField(control);
        setCurrentField(control);
        updateFields(control.getValue(), control.isValueFlag(), false);
    }

	@Override
	public String toString() {		
		return String.format("(Field %1$s-%2$s) in task %3$s", id, getIndex(), getTask());
	}

	/// <summary>
	/// Go over fields in field list, picks only the selection controls.
	/// </summary>
	public final List<ControlBase> getSelectedFields() {
		List<ControlBase> selectedFields = new ArrayList<ControlBase>();
		
		if (fieldList != null)
		{
			for (int i = 0; i < fieldList.size(); i++)
			{
				ControlBase field = fieldList.get(i);
				if (field.isSelectionControl())
					selectedFields.add(field);
			}
		}
		
		return selectedFields;
	}
	
}
