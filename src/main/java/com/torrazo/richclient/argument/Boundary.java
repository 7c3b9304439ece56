package com.torrazo.richclient.argument;

import com.prirara.java.elemnts.TextUtils;
import com.torrazo.richclient.expression.Expression;
import com.torrazo.richclient.expression.ExpressionEvaluator;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.management.expression.ExpressionEvaluator.ExpValue;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.util.DataTypes.FieldType;
import com.torrazo.util.StringUtils2;

/**
 * Represents boundaries for keys. This class evaluates and holds information about the boundaries lower and upper values respectively.
 */
public class Boundary
{
	private boolean lowerInclusive;
	private boolean upperInclusive;
	private boolean prefix;
	private FieldType fieldType;
	private int length;
	private int decimals;
	private Expression lowerBound, upperBound; 
	private ExpValue lowerValue, upperValue;;

	public boolean getPrefix(){
		return prefix;
	}

	public ExpValue getUpperValue(){
		return upperValue;    	
	}

	public ExpValue getLowerValue(){
		return lowerValue;    	
	}

	public Boundary(Task task, int lowId, int highId, FieldType type, int length)
	{
		this(task, lowId, highId, type, length, -1);
	}

	public Boundary(Task task, int lowId, int highId, FieldType type, int length, int decimals)
	{
		fieldType = type;
		this.length = length;
		this.decimals = decimals;
		if(lowId != -1){
			lowerBound = task.getExpression(lowId);
		}
		if(highId != -1){
			upperBound = task.getExpression(highId);
		}
	}

	/**
	 * Test to see whether this boundary has a lower bounds restriction
	 * @return true if there is a lower bounds restriction, false otherwise
	 */
	public boolean hasLowerBound(){
		return lowerBound != null;
	}
	/**
	 * Test to see whether this boundary has an upper bounds restriction
	 * @return true if there is an upper bounds restriction, false otherwise
	 */
	public boolean hasUpperBound(){
		return upperBound != null;
	}
	/**
	 * Fetch the type value of the field type
	 * @return the type value
	 */
	protected FieldType getFieldType(){
		return fieldType;
	}
	/**
	 * Get the decimals of the field
	 * @return the field decimals
	 */
	protected int getDecimals(){
		return decimals;
	}

	/**
	 * Resolve the values for the Boundaries
	 * @param valueDisplayFormat whether the values are in display format
	 */
	public void resolveValues(boolean valueDisplayFormat) {
		try{
		if(hasLowerBound()) {
			
			String val = lowerBound.evaluateString(getFieldType(), length);
			//trim the string value
			if (val != null)
			{
				// Only the lower value is trimmed, and the upper value is used untrimmed.
				val = TextUtils.trim(val, new Character[]{});
			}
			lowerValue = new ExpValue(getFieldType(), val == null,val);
			// Prefix is decided before the lower value is padded below, so the wildcard check sees
			// the raw value.
			prefix = checkPrefix();
			if (! lowerValue.isNull()) {
				if(lowerValue.getType() == FieldType.ALPHA
						|| lowerValue.getType() == FieldType.UNICODE){
					if(valueDisplayFormat){
						lowerValue.setStringValue(FieldFormatter.createValue(lowerValue.getStringValue(), lowerValue.getType(), (char)0, length).toString());
						// Display-format values lose prefix matching and are padded out to length
						// with character 0 instead.
						prefix = false;
					}
					lowerValue.setStringValue(StringUtils2.buildWildcardPattern(lowerValue.getStringValue(), length, (char)0));
				}
			}
			// The inclusive flags come from isValid() of each expression.
			lowerInclusive = lowerBound.isValid();
		}
		if(hasUpperBound()) {
			String val = upperBound.evaluateString(getFieldType(), length);
			upperValue = new ExpValue(getFieldType(), val == null,val);
			if (! upperValue.isNull()) {
				if(upperValue.getType() == FieldType.ALPHA
						|| upperValue.getType() == FieldType.UNICODE)
				{
					if(valueDisplayFormat){
						// Upper values are padded with 0xffff so they sort after every real
						// character, while lower values use 0 so they sort before.
						upperValue.setStringValue(FieldFormatter.createValue(upperValue.getStringValue(), upperValue.getType(),  (char)0xffff, length).toString());
					}
					upperValue.setStringValue(StringUtils2.buildWildcardPattern(upperValue.getStringValue(), length,  (char)0xffff));
				}
			}
			upperInclusive = upperBound.isValid();
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}


	public boolean matches(String value, boolean isNull) {
		ExpValue boundValue = new ExpValue(getFieldType(), isNull, value);
		boolean ret = true;
		// A null value matches at once whenever either present bound evaluated to null.
		if (boundValue.isNull() && 
				((hasLowerBound() && lowerValue.isNull()) || 
						(hasUpperBound() && upperValue.isNull())))
			return true;
		
		if (hasLowerBound() && ret) {
			if ((lowerValue.isNull() || boundValue.isNull()))
				ret = boundValue.isNull() == lowerValue.isNull();
			else
				try{
					// Bounds are compared inclusively here (>= and <=), whatever the inclusive
					// flags say; any exception during comparison counts as no match.
					ret = (ExpressionEvaluator.compareValues(null, boundValue, lowerValue, true) >= 0);
				}catch(Exception e){
					ret = false;
				}
		}
		
		if (hasUpperBound() && ret) {
			if ((upperValue.isNull() || boundValue.isNull()))
				ret = boundValue.isNull() == upperValue.isNull();
			else
				try{
					ret = (ExpressionEvaluator.compareValues(null, boundValue, upperValue, true) <= 0);
				}catch(Exception e){
					ret = false;
				}
		}
		
		return ret;
	}
	/**
	 * A check that returns true if we have both upper and lower bounds for a field, and if those bounds are the same.
	 * @return true if we have both bound limits and if they are the same, else it returns false
	 */
	public boolean checkPrefix(){
		boolean ret=true;

		// Prefix needs both bounds to come from the same expression id.
		if(!(hasUpperBound() && hasLowerBound()
				&& lowerBound.getId() == upperBound.getId())){
			return false;
		}
		if(fieldType == FieldType.ALPHA
				|| fieldType == FieldType.UNICODE){

			ret = !hasWildcard();
		}
		return ret;
	}
	/**
	 * Check if we have a wildcard, or if this is only a prefix
	 * @return true if we have a wildcard in the lower value, else it returns false
	 */
	private boolean hasWildcard(){
		String[] wildCards = new String[]{"*","?"};

		if(lowerValue.isNull())
			return false;
		String str = lowerValue.getStringValue();
		boolean res=false;
		for (String wildCard : wildCards){
			// Only a trailing '*' or '?' counts, so "ab*c" is treated as having no wildcard.
			if(str.endsWith(wildCard)){
				res=true;
				return res;
			}
		}
		return res;
	}

	/**
	 * Check whether the lower values are inclusive, and allowed to match. 
	 * @return true if the lower values are to be included, else they will not match
	 */
	public boolean getLowerInclusive(){
		return lowerInclusive;
	}
	/**
	 * Check whether the upper values are inclusive, and allowed to match. 
	 * @return true if the upper values are to be included, else they will not match
	 */
	public boolean getUpperInclusive(){
		return upperInclusive;
	}
	/**
	 * Convert the boundary object to a string for easy viewing / debugging
	 * @return a string - A direct concatenation, with little formatting
	 */
	@Override
	public String toString(){
		// The upper bound is printed twice and the lower bound never.
		return String.format("{{Boundary: {%s}-{%s}, {%s}, {%d}}}", upperBound, upperBound, fieldType, length);
	}
}
