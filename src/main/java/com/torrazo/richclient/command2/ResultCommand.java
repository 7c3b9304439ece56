package com.torrazo.richclient.command2;

import com.torrazo.richclient.argument.ExecutionArgs;
import com.torrazo.util.DataTypes;
import com.torrazo.xml.XmlTokenizer;

/**
 * A command that returns a result to the client, bearing the value or a null value.
 * 
 * @note	Its important to provide 'null' and not empty(string) when the result is NULL.
 */
public class ResultCommand extends ClientCommand {

	/**
	 * When isNull is set, val and attr are ignored.
	 */
	boolean isNull;
	String value;
	DataTypes.FieldType valueType = DataTypes.FieldType.NONE;

	/** Constructor */
	public ResultCommand() {
	}

	@Override
	public void execute(ExecutionArgs args) {
		if (this.isNull)
			args.setResult(null, DataTypes.FieldType.NONE);
		else {
			// value can be an empty string, which is different then null value
			// if value wasn't set as a result then it's empty
			if (value == null)
				value = "";
			args.setResult(this.value, this.valueType);
		}
	}

	@Override
	public void setAttribute(String attrName, String attrVal) {
		if (attrName.equals("null"))
			// if the value is null...Otherwise value is determined by the 'val' and 'attr' attributes
			isNull = XmlTokenizer.parseIntValue(attrVal) == 1;
		else if (attrName.equals("attr"))
			valueType = DataTypes.FieldType.fromCode(attrVal.charAt(0));
		else if (attrName.equals("val"))
			this.value = XmlTokenizer.unescape(attrVal);
		else
			super.setAttribute(attrName, attrVal);
	}
}
