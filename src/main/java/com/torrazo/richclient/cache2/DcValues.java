/*
 * Builds a DcValues object from one dc_vals XML element. setData loads the XML and resets the read
 * position, so it must be called before getDcValues. getDcValues finds the next "/>" after that
 * position and skips past the element name. It then splits the element's attributes on double
 * quotes into alternating name and value tokens. parseAttributes applies them to a new DcValues
 * object.
 */
package com.torrazo.richclient.cache2;

import com.torrazo.richclient.ClientContext;
import com.torrazo.unipaas.management.data.DcValuesFactory;
import com.torrazo.util.DataTypes.FieldType;
import com.torrazo.util.Logger;
import com.torrazo.xml.XmlTokenizer;

import java.util.ArrayList;

public class DcValues extends DcValuesFactory {

	com.torrazo.unipaas.management.data.DcValues values;	
	XmlTokenizer buffer;
	
	public DcValues() {
		super();
		buffer = new XmlTokenizer();
	}
	
	
	public void setData(String data) {
		buffer.setXml(data); 
		buffer.setPosition(0); // init position to 0
	}
	
	@Override
	public com.torrazo.unipaas.management.data.DcValues getDcValues() {
		// Reset first so null is returned when no "/>" follows the current position.
		values = null;
		// read dc values from the xml
		int index = buffer.getXml().indexOf("/>", buffer.getPosition());
		// make sure end of element is found before end of string
		if ((index != -1) && (index < buffer.getXml().length())) {
			String dcValsStr = buffer.readChars(index); 
			// advance after the current element name
			buffer.advance(dcValsStr.indexOf("dc_vals") +  "dc_vals".length());
			// read the element's attributes
			ArrayList<String> tokens = XmlTokenizer.getTokens(buffer.readChars(index), "\"");
			values = createDcValues(false);
			parseAttributes(values, tokens);
		}
		return values;
	}

	private void parseAttributes(	com.torrazo.unipaas.management.data.DcValues p, 
									ArrayList<String> tokens) 
	{
		FieldType val_type = FieldType.NONE;
		String[] val_disp = null;
		String val_alter = null;
	
		for (int i = 0 ; i < tokens.size() ; i+=2) {
			String attrName = tokens.get(i);
			String attrValue = tokens.get(i + 1);
	
			if (attrName.equals("id")) {
				applyMode(p, XmlTokenizer.parseIntValue(attrValue));
			} else if (attrName.equals("type")) {
				// Only the first character of the type value is used as the type code.
				val_type = FieldType.fromCode(attrValue.charAt(0));
				applyType(p, val_type);
			} else if (attrName.equals("disp")) {
				
				val_disp = splitDisplay(XmlTokenizer.unescape(attrValue), FieldType.UNICODE);
				
			} else if (attrName.equals("linked")) {
				val_alter = XmlTokenizer.unescape(attrValue);
			} else if (attrName.equals("nullFlags")) {
				applyBooleanString(p, attrValue);
			} else {
				Logger.getInstance().logError("in DcValues.initElements() unknown attribute: " + attrName);
			}
		}
		// Texts are applied after the loop, so attribute order does not matter; val_type is set by
		// then for the linked split.
		applyTexts(p, val_disp);
	
		// Without a linked attribute the alternate texts are the display texts themselves.
		if (val_alter == null) {
			applyAltTexts(p, val_disp); 
		} else {
			applyAltTexts(p, splitDisplay(val_alter, val_type));
		}
	}


	private String[] splitDisplay(String disp, FieldType typeUnicode) {
		// The third argument is true at environment level above 1, or for ALPHA, UNICODE or
		// BOOLEAN; for other types at level 1 or below it is false.
		return splitValues(	disp,
				typeUnicode, 
				(ClientContext.getInstance().getEnvironment().getLevel() > 1) || (typeUnicode == FieldType.ALPHA)
				|| (typeUnicode == FieldType.UNICODE) || (typeUnicode == FieldType.BOOLEAN));

	}
}
