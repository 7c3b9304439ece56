/*
 * Declares what a GUI host gives the management layer: its form, its task id, its display and edit
 * state, property lookup and value formatting.
 */
package com.torrazo.unipaas.management.gui;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.control.Property;
import com.torrazo.util.DataTypes;

public interface GuiHost {
	public GuiForm getForm();
	
	public boolean isEditing();
	
	public int getTaskIsn();

	public String formatValue(int id, DataTypes.FieldType fieldType, int fixedRep, boolean isEbcdic,
			DataTypes.FieldType valueType, boolean isExtended, Ref<Boolean> cond);
	
	public Property getControlInfo(int id);

	public Property getProp(int id);

	public boolean isDisplayed();

	/**
	 * Evaluates the expression with the id for a property of this object.
	 */
	default String calculateExpression(int expressionId, DataTypes.FieldType resultType, int length, boolean isEbcdic,
			DataTypes.FieldType valueType, boolean isExtended, Ref<Boolean> success) {
		// Forwards its arguments unchanged and in order, so resultType and length arrive as
		// fieldType and fixedRep, and success is passed on for formatValue to set.
		return formatValue(expressionId, resultType, length, isEbcdic, valueType, isExtended, success);
	}
}
