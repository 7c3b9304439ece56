package com.torrazo.richclient.expression;

import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.util.DataTypes;
import com.torrazo.xml.XmlTokenizer;

/// Represents ConditionFlag entity
public class ConditionFlag {
	
	/**
	 * When set, this overrides enabled in evaluate.
	 */
	private Expression expression;
	private boolean enabled; //current state 
	
	public ConditionFlag(boolean state) { 
		enabled = state;
		expression = null; 
	}
	
	/// parse ConditionFlag element in XML
	public final void parse(Task task, String str) {
		// Y or N sets a fixed state; any other text is read as an expression id.
		if (str.charAt(0) == 'Y') 
			enabled = true;
		else if (str.charAt(0) == 'N') 
			enabled = false;
		else {
			//keep expression
			int expId = XmlTokenizer.parseIntValue(str);
			// With no task, the id is ignored and the previous state stays in effect.
			if (task != null)
				expression = task.getExpressionById(expId);
		}
	}

	public final boolean evaluate() {
		// The expression is evaluated as BOOLEAN every time it is called.
		if (expression != null)//use expression to get the value
			return FieldFormatter.isTrue(expression.evaluateString(DataTypes.FieldType.BOOLEAN, 0));
		else 
			return enabled; //default
	}
	
	/** the current state of the flag */
	public final boolean isTrue() {
		return evaluate();
	}

	/**
	 * True only when the flag is driven by a server-computed expression.
	 */
	public final boolean isComputed() {
		if (expression != null)
			return expression.isServerComputed();
		else 
			return false; 
	}
	
}
