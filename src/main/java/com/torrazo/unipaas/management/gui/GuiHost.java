package com.torrazo.unipaas.management.gui;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.control.Property;
import com.torrazo.util.DataTypes;

/**
 * Any GUI object that properties can attach to. getTaskIsn is the task whose settings format its
 * default values.
 */
public interface GuiHost {
	public GuiForm getForm();
	
	public boolean isEditing();
	
	public int getTaskIsn();

	public String formatValue(int id, DataTypes.FldType fieldType, int fixedRep, boolean isEbcdic,
			DataTypes.FldType valueType, boolean isExtended, Ref<Boolean> cond);
	
	public Property getControlInfo(int id);
}
