package com.torrazo.unipaas.management.gui;

import com.prirara.java.elemnts.TextUtils;
import com.torrazo.unipaas.Log;
import com.torrazo.util.DataTypes;
import com.torrazo.util.StringUtils2;

import java.util.ArrayList;

public class ValidationDetails{
	private String name;
	private String value;
	private String rulesText;
	private boolean valid;
	private boolean flagged;
	private StringBuilder valueBuffer;
	private StringBuilder maskBuffer;
	private ArrayList<String> valueList;
	private ArrayList<String> rangeList;
	private ControlBase owner;
	private Picture format;
	// used to create copies of this object
	private FieldValidator copier = new FieldValidator();


	public ValidationDetails(String name, String value, String rulesText, Picture format, ControlBase owner){
		this();
		this.format = format;
		this.name = name;
		this.value = value;
		this.rulesText = rulesText;
		this.owner = owner;

		switch (this.format.getType()){
		case NUMERIC:
			valueBuffer = new StringBuilder(this.format.getCurrentLength());
			maskBuffer = new StringBuilder(this.format.getCurrentLength());
			applyNumericMask();
			break;
		case BOOLEAN:
			if (this.rulesText == null)
				this.rulesText = "True,False" ;
			break;
		case ALPHA :
		case DATE :
		case TIME :
		case UNICODE :
		case BLOB :
		case BLOB_VECTOR :
			break;
		default:
			Log.writeError("ValidationDetails.ValidationDetails: There is no type " + this.format.getType());
			
		}

		if (this.rulesText != null)
			parseRules();
	}

	/**
	 * create new instance of ValidationDetails with the given rules text, the rest of the fields are set to null.
	 * 
	 */
	public ValidationDetails(String rulesText){
		this();
		this.rulesText = rulesText;
		if (this.rulesText != null)
			parseRules();
	}

	/**
	 * creates a copy of the given ValidationDetails
	 * 
	 */
	public ValidationDetails(ValidationDetails validationDetails) {
		this();
		this.name = validationDetails.getName();
		this.value = validationDetails.value;
		this.rulesText = validationDetails.getRulesText();
		this.owner = validationDetails.getOwner();
		this.valid = false; // the copy starts as invalid
		// value and mask may be null
		if (validationDetails.valueBuffer != null)
			this.valueBuffer = new StringBuilder(validationDetails.valueBuffer.toString());
		if (validationDetails.maskBuffer != null)
			this.maskBuffer = new StringBuilder(validationDetails.maskBuffer.toString());
		if (validationDetails.getValues() != null)
			this.valueList = validationDetails.copyValues(); 
		if (validationDetails.getRanges() != null)
			this.rangeList = validationDetails.copyRanges(); 
		this.format = validationDetails.getFormat();
		this.flagged = validationDetails.isFlagged();  
	}

	// base constructor, used by the other constructors
	private ValidationDetails() {
		
	}
	
	
	public boolean isValid(){
		return valid;
	}

	private void applyNumericMask(){
		int fractSize = format.getFractionalWidth();
		int intSize = format.getIntegerPadding();

		String val = format.getBufferText();
		String mask;

		boolean isDec = format.isDecimalPoint();
		boolean isLeadDec = format.isLeadingDecimal();
		boolean isSigned = format.isNegativeSigned();
		boolean decimalPointWasAdded = false;
		boolean first = true;

		for (int i = 0; i < format.getCurrentLength(); i++){
			char ch = val.charAt(i);

			if (ch != 4){
				mask = "1";
				appendChar((char)ch, mask.charAt(0));
				continue;
			}

			if (first){
				first = false;
				if (isSigned){
					appendChar('-', '0');
				}

				if (isLeadDec){
					appendChar('.', '1');
					decimalPointWasAdded = true;
				}
				else if (intSize > 0){
					--intSize;
					appendChar('#', '0');
				}
				continue;
			}

			if (isDec){
				if (intSize > 0){
					--intSize;
					appendChar('#', '0');
				}
				else if (intSize == 0 && !decimalPointWasAdded){
					appendChar('.', '1');
					decimalPointWasAdded = true;
				}
				else if (fractSize > 0 ){
					--fractSize;
					appendChar('#', '0');
				}
				continue;
			}

			if (intSize > 0){
				--intSize;
				appendChar('#', '0');
			}
		}

	}

	/**
	 * Splits the rules text by unescaped commas and adds every rule to the values list or to the ranges list
	 *  
	 */
	private void parseRules(){
		 rulesText = StringUtils2.convertSpecialChars(rulesText, '\u0002');
		 int i = indexOfUnescaped(0, "," , rulesText);
		int itemsStart = 0;
		 while (i != -1 && itemsStart<rulesText.length()){
			 addRule(rulesText.substring(itemsStart, i));
			 itemsStart = i + 1;
			 i = indexOfUnescaped(i+1 , "," , rulesText);
		 }
		
		 if (itemsStart < rulesText.length())
		 	addRule(rulesText.substring(itemsStart));

		 if (valueList != null)
			 StringUtils2.convertList(valueList, '\u0003');
		 
		 if (rangeList != null)
			 StringUtils2.convertList(rangeList, '\u0003');
		 
	}

	private void addRule(String rule){
		rule = TextUtils.trimLeading(rule, (Character[]) null);
		// a rule with an unescaped hyphen is a range
		int indexOfHyphen = indexOfUnescaped(0,"-",rule);
		String curVal;
		String noneSpecVal;
		if (indexOfHyphen != -1){// this is range
			
			// this will get the low range
			curVal = rule.substring(0, indexOfHyphen);
			curVal = removeSubstring("\\", curVal);		// remove backslash
			if ( rangeList == null)
				rangeList = new ArrayList<String>();
			rangeList.add(curVal);
			
			int i = indexOfHyphen;
			// find the next char which isnt space
			for(; i < rule.length()-1 && rule.charAt(i+1) == ' '; i++)
				;
			// this will get the high range
			curVal = rule.substring(i + 1);
			curVal = removeSubstring("\\", curVal);		// remove backslash
			if ( rangeList == null)
				rangeList = new ArrayList<String>();
			rangeList.add(curVal);
			
			return;
		}
		
		// not a range: remove the escaping backslashes and add the rule to the values list
		noneSpecVal = rule;
		int preIndex = 0;
		int index = indexOfUnescaped(0, "\\", noneSpecVal);
		while( preIndex < noneSpecVal.length() && index != -1){
			curVal = noneSpecVal.substring(0, index);
			curVal += noneSpecVal.substring(index + 1);
			noneSpecVal = curVal;
			preIndex = index + 2;
			index = indexOfUnescaped(preIndex, "\\", noneSpecVal);
		}
		
		if (valueList == null)
			valueList = new ArrayList<String>();
		valueList.add(noneSpecVal);
		}
	
	private String removeSubstring(String destroyThis, String origStr){
		int foundAt = 0;
		while ((foundAt = origStr.indexOf(destroyThis,foundAt))!= -1){
			origStr = origStr.substring(0, foundAt) + origStr.substring(foundAt + destroyThis.length());
			}
		return origStr;
		}

	private int indexOfUnescaped(int startIndex, String str, String possibleEscape){
		// returns the index of str in the text that is not preceded by a backslash
		int indexOfHyphen = possibleEscape.indexOf(str, startIndex);

		while ( indexOfHyphen < possibleEscape.length() && indexOfHyphen > 0 &&
			  possibleEscape.charAt(indexOfHyphen - 1) == '\\')
			indexOfHyphen = possibleEscape.indexOf(str, indexOfHyphen + 1);
		
		return indexOfHyphen;
	}


	private void appendChar(char inputChar, char maskChar){
		maskBuffer.append(maskChar);
		valueBuffer.append(inputChar);
	}


	public void setValue(String value){
		this.value = value;
	}

	public void setName(String name){
		this.name = name;
	}

	protected void setValid(boolean valid){
		this.valid = valid;

	}

	protected void setFlagged(boolean flagged){
		this.flagged = flagged;
	}
	
	public String getValue(){
		int lastStored = format.findLastStored();
		if (value.length() > lastStored)
		{
			// keep the stored part and trim the trailing spaces of the rest of the value
			if (lastStored > 0 || StringUtils2.trimTrailingSpaces(value).length() != 0)
			{
				String storedValue = value.substring(lastStored);
				value = value.substring(0, lastStored);
				value += StringUtils2.trimTrailingSpaces(storedValue);
			}
		}
		return value;
	}

	protected String getName(){
		return name;
	}

	protected DataTypes.FieldType getType() {
		return format.getType();
	}

	protected String getValueBuffer(){
		return valueBuffer.toString();
	}

	protected String getMaskBuffer(){
		return maskBuffer.toString();
	}

	protected boolean isRequired(){
		return format.isNegativeSigned();
	}

	protected boolean isSigned(){
		return format.isPadded();
	}

	protected char getSeparator(){
		return format.getPadChar();
	}
	
	protected boolean isGrouping(){
		return format.isZeroFill();
	}

	protected char getGroupSeparator(){
		return format.getZeroChar();
	}

	protected String getDisplayFormat(){
		return format.getPrefixText();
	}

	public ArrayList<String> getValues(){
		return valueList;
	}

	public ArrayList<String> getRanges(){
		return rangeList;
	}

	protected String getRulesText(){
		return rulesText;
	}


	protected ControlBase getOwner(){
		return owner;
	}


	protected Picture getFormat(){
		return format;
	}

	/**
	 * @return true when the edited value was changed (flagged) in the editor
	 */
	public boolean hasChanges(){
		return flagged;
	}

	public boolean isFlagged(){
		return flagged;
	}

	public ValidationDetails copy() {
		return copier.validate(this);
	}
	
	// provide the copy to ValidationDetails copy constructor
	private ArrayList<String> copyValues() {
		ArrayList<String> list = new ArrayList<String>();
		list.addAll(valueList);
		return list;
	}
	private ArrayList<String> copyRanges() {
		ArrayList<String> list = new ArrayList<String>();
		list.addAll(rangeList);
		return list;
	}
}
