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
