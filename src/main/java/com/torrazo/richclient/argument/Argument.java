package com.torrazo.richclient.argument;

import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.cache2.FieldsTable;
import com.torrazo.richclient.cache2.Key;
import com.torrazo.richclient.expression.Expression;
import com.torrazo.richclient.expression.Expression.ExpressionResult;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.management.expression.ExpressionEvaluator.ExpValue;
import com.torrazo.unipaas.management.data.BlobCodec;
import com.torrazo.unipaas.management.data.FieldDef;
import com.torrazo.unipaas.management.data.PackedDecimal;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.task.AbstractTask;
import com.torrazo.util.DataTypes.FieldType;
import com.torrazo.util.DataTypes.TypeCompat;
import com.torrazo.util.Logger;
import com.torrazo.util.StringUtils2;
import com.torrazo.util.TextWidthUtils;

import lombok.SneakyThrows;

/**
 * A Magic task argument.
 */
public class Argument {
	private char kind;  //< possible values: 'F'-field, 'E'-expression, 'V'-value, 'X'-skipped
	private Field field;
	private Expression source;
	private boolean skipped;
	private String text;
	private boolean isNull;
	private FieldType type;
	private TableDefinition keyDefinition;
	private int keyIndex;
	private int id;
	
	/**
	 * Constructor for an empty Argument, whose data is filled later
	 */
	public Argument(){
		kind = '\0';
		field = null;
		source = null;
		skipped = false;
	}

	/**
	 * Constructor for a field Argument - the new Argument is created around a field
	 * @param field	Field to wrap
	 */
	public Argument(Field field){
		this.field = field;
		kind = 'F';
		source = null;
		skipped = false;
	}	

	/**
	 * Constructor for a value-only argument (stored as a string, type conversions required)
	 * @param val		the value to hold
	 */
	protected Argument(ExpValue val){
		kind = 'V';
		field = null;
		source = null;
		skipped = false;
		if (val.isNull())
			text = null;
		else
			text = val.getValue();
		isNull = (text == null);
		type = val.getType();
	}
	
	/**
	 * Copy constructor. A new argument is created holding the final value of the original argument.<br>
	 * For example: in case of an expression, the Value is evaluated, and then the expression is replaced. 
	 * @param src		the argument to copy
	 */
	@SneakyThrows
	protected Argument(Argument src){
		kind = 'V';
		switch (src.kind) {
		case 'E':
			// The copy holds the evaluated result, so later changes to the source expression do
			// not reach it.
			ExpressionResult expResult = src.source.evaluate(255);
			text = expResult.value;
			type = expResult.type;
			isNull = (text == null);
			if (isNull)
				text = nullToken((expResult.type == FieldType.BLOB)||(expResult.type == FieldType.BLOB_VECTOR));
			break;
		case 'F':
			text = src.field.getValue(true);
			isNull = src.field.isNull();
			type = src.field.getType();
			break;
		case 'X':
			skipped = true;
			break;
		default:
			// Only 'E', 'F' and 'X' can be copied; copying a 'V' or an empty argument throws.
			throw new Exception("in Argument.Argument(): illegal source Argument type!");
		} // end-switch
	}
	
	/**
	 * Fill the data to Argument.
	 * @param spec		string to translate to Argument
	 * @param task		task of the sent argument
	 */
	public void fillData(String spec, Task task) {
		// The spec is a kind letter, one separator character, then an id; for example "F:1,3"
		// gives the two field indices 1 and 3, and "E:7" gives expression 7.
		kind = spec.charAt(0);
		String id = spec.substring(2);
		switch (kind) {
		case 'X':	// skipped argument
			skipped = true;
			break;
		case 'F':
			String[] fIds = id.split(",");
			field = (Field)task.getFieldAtLevel(Integer.valueOf(fIds[0]), Integer.valueOf(fIds[1]));
			break;
		case 'E':
			source = task.getExpression(Integer.parseInt(id));
			break;
		default:
			Logger.getInstance().writeError("in Argument.FillData() illegal type: " + spec);
			break;
		}
	}
	
	/** @return the kind of this argument: 'F', 'E', 'V' or 'X' */
	public char getKind() { 
		return kind; 
	} 

	/**
	 * @return the type of the argument's value: the field's type for a field argument
	 */
	public FieldType getType() {
		if (kind == 'F' && field != null)
			return field.getType();
		return type;
	}

	/**
	 * Sets the table definition whose key orders the records built on this argument.
	 *
	 * @param definition - the table definition
	 * @param keyIndex - the index of the key in the definition
	 */
	public void setKeyDefinition(TableDefinition definition, int keyIndex) {
		this.keyDefinition = definition;
		this.keyIndex = keyIndex;
	}

	/**
	 * @return the index of the key that orders the records built on this argument
	 */
	public int getKeyIndex() {
		return keyIndex;
	}

	/**
	 * @return the key at the given index of the table definition, or null without one
	 */
	public Key getKey(int index) {
		return keyDefinition != null ? keyDefinition.getKey(index) : null;
	}

	/**
	 * @return the fields of the records built on this argument: those of the table definition, or
	 *         else those of the data view of the argument's field
	 */
	public FieldsTable getFieldsTable() {
		if (keyDefinition != null && keyDefinition.getFields() instanceof FieldsTable)
			return (FieldsTable) keyDefinition.getFields();
		if (field != null && field.getTask() instanceof Task)
			return ((DataView) ((Task) field.getTask()).getDataView()).getFieldsTab();
		return null;
	}

	public Field getField() {
		return (kind == 'F' ? field : null);
	}
	
	/**
	 * Set the field according to the argument's value. 
	 * @param target		field to set by arguemnt
	 */
	/**
	 * Assigns the argument's value to the given field, as applyToField does.
	 */
	public void assignTo(Field target) {
		applyToField(target);
	}

	/**
	 * @return the id of the argument's field, or the id set on the argument
	 */
	public int getId() {
		return field != null ? field.getId() : id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void applyToField(Field target) {
		boolean isNull=false;
		String text;
		switch (kind) {
		case 'F':
			text = convertValue(field.getValue(true), field.getType(), target.getType());
			// The result is null when the source field is null, or when it is not null but the
			// conversion returned null.
			if (!(isNull = field.isNull())) isNull = (text == null);
			break;
		case 'V':
			text = convertValue(this.text, type, target.getType());
			if (!(isNull = this.isNull)) isNull = (text == null);
			break;
		case 'E':
			text = source.evaluateString(target.getType(), target.getSize());
			if (!(isNull = (text == null))) isNull = (text == null);
			if (isNull)
				text = nullToken((target.getType() == FieldType.BLOB)||(target.getType() == FieldType.BLOB_VECTOR));
			break;
		default:
			return;			
		}
		// The target's current value is loaded before setValueShort overwrites it.
		target.loadValue();
		target.setValueShort(text, 
				isNull,
				((AbstractTask)target.getTask()).isShowWindow(),
				false,
				true);
		

	}
	
	/**
	 * Converts a source value into a destination type (in case of incompatible types - the default value of the destination type is returned).
	 * @param text		value to convert
	 * @param type		the current type of the value
	 * @param dest		the destination type to return
	 * @return		the default value of "dest" for incompatible types, or a value converted to the requested type.
	 */
	public static String convertValue(String text, FieldType type, FieldType dest) {
		boolean ok = false;
		switch (dest) {
		case BLOB:
			//String that contains a BLOB.
			if (TypeCompat.isString(type)) {
				text = BlobCodec.encodeBlob(text, (type == FieldType.ALPHA) ?
											 BlobCodec.CODE_ONE : BlobCodec.CODE_TWO);
				ok = true;
			//Unicode or Alpha that contains already a BLOB
			} else if (TypeCompat.isBlob(type)) {
				ok = true;
			}
			break;
		case ALPHA:
		case UNICODE:
			if (type == FieldType.BLOB) {
				if (BlobCodec.isBlob(text)) {
					text = BlobCodec.decodeBlob(text);
				}
				ok = true;
			} else if (TypeCompat.isString(type)) ok =  true;
			break;
		case NUMERIC:
		case TIME:
		case DATE:
			if (TypeCompat.isDateTimeOrNumeric(type)) ok = true;
			break;
		default:
			ok = true;
			break;
		}
		// An incompatible pair, such as BOOLEAN into NUMERIC, gives the default value of dest
		// instead of an error.
		if (!ok) text = FieldDef.getDefaultValue(dest);
		return text;
	}
	
	/**
	 * Resolve the (dynamic) value of the argument. 
	 * @param resultType	type of the expression of the argument
	 * @param resultSize	length of expression if type is C
	 * @return		the value of the argument
	 */
	protected String resolveValue(FieldType resultType, int resultSize) {
		switch (kind) {
		case 'F':
			text = field.getValue(true);
			break;
		case 'V':
			break;  //the value doesn't need to be calculated.
		case 'E':
			text = source.evaluateString(resultType, resultSize);
			if (text == null)
				text = nullToken((resultType == FieldType.BLOB)||(resultType == FieldType.BLOB_VECTOR));
			break;
		case 'X':
		default:
			// A skipped argument, or one of unknown kind, resolves to null.
			return null;
		}
		return text;
	}	
	
	/**
	 * Append the argument header to the descriptor (i.e, the part before the actual data): Type, length (if applicable), etc.
	 * @param descriptor the descriptor
	 * @param skipData if true - only add the descriptor and don't add the actual data (i.e, the part after the type and len).
	 */
	protected void appendDescriptor(StringBuilder descriptor, boolean skipData) {
		boolean isNull;
		FieldType type = FieldType.NONE;
		String text;
		int taskId = 0;

		if (! isSkipped()) {
			switch (kind) {
			case 'F':
				if (field.isNull()) {
					isNull = true;
					text = null;
				} else {
					isNull = false;
					type = field.getType();
					text = field.getValue(false);
					
				}
				
				taskId = field.getTask().getContextIndex();
				break;
			case 'V':
				isNull = this.isNull;
				type = this.type;
				text = this.text;
				break;
			case 'E':
				// The expression is evaluated with a length of 2000, while the copy constructor
				// uses 255.
				ExpressionResult expResult = source.evaluate(2000);
				isNull = (expResult.value == null);
				if (! isNull) {
					type = expResult.type;
					text = expResult.value;
				} else {
					text = null;
				}
				taskId = source.getTask().getContextIndex();
				break;
			case 'X':
				text = null;
				isNull = true;
				taskId = 0;
				break;

			default:
				text = null;
				taskId = 0;
				isNull = false;
				break;
			}
			
			// A null value writes only the "-U" tag, so no data follows it even when skipData is
			// false.
			if (isNull) {
				descriptor.append("-U");
			} else {
				Picture picture;
				String validJString=null;
				// The case order matters: NUMERIC has no break after its non-whole branch and
				// falls into default, which clears picture and validJString.
				switch (type) {
				case ALPHA:
				case UNICODE:
					int length = TextWidthUtils.getWidth(text);
					picture = new Picture("" + length, type, taskId);
					validJString = "";
					descriptor.append("-C");
					break;
				case NUMERIC:
					PackedDecimal resultNum = new PackedDecimal(text);
					PackedDecimal resultNum2 = new PackedDecimal(text);
					resultNum.roundTo(0);
					// A value equal to itself rounded to zero decimals is whole; for example
					// "42.0" becomes "-N42", while "42.5" becomes "-D42.5".
					if (PackedDecimal.compare(resultNum, resultNum2) == 0) { // this is a whole number, convert to N type if length<=9
						int len = TextWidthUtils.getWidth(text);
						FieldType type2 = FieldType.ALPHA;
						picture = new Picture("" + len, type2, taskId);
						// Whole numbers wider than nine characters after formatting are sent as
						// doubles instead, so "-N" never carries more than nine characters.
						if (resultNum2.formatDisplay(picture).trim().length() <= 9)
							descriptor.append("-N" + resultNum2.formatDisplay(picture).trim());
						else {
							descriptor.append("-D" + resultNum2.toDouble());
						}
						break;
					}
					// not a whole number - interpret as D type
					descriptor.append("-D" + resultNum2.toDouble());
				default:
					picture = null;
					validJString = null;
					break;
				case DATE:
					picture = new Picture(ClientManager.getBlankText(), type, taskId);
					validJString = "";
					descriptor.append("-A");
					break;
				case TIME:
					picture = new Picture(ClientManager.getBlankValue(), type, taskId);
					validJString = "";
					descriptor.append("-A");
					break;
				case BLOB:
					picture = new Picture("", type, taskId);
					validJString = "";
					char contentType = ' ';
	    			try {
					contentType = BlobCodec.getContentType(text);
	    			} catch (Exception e) {
	    			}
	    			// Only a BLOB whose content type is CODE_ONE or CODE_TWO is tagged "-C"; if
	    			// the content type cannot be read, it stays ' ' and the BLOB is tagged "-A".
	    			if ((contentType == BlobCodec.CODE_TWO) || (contentType == BlobCodec.CODE_ONE)) {
	    				descriptor.append("-C");					
	    			} else
	    				descriptor.append("-A");
					break;
				case BLOB_VECTOR:
					picture = new Picture("", type, taskId);
					validJString = "";
					descriptor.append("-A");
					// The vector's prefix is stripped and the body is wrapped in MG_HYPER_ARGS
					// markers on both sides.
					text = "MG_HYPER_ARGS" + BlobCodec.stripPrefix(text) + "MG_HYPER_ARGS";
					break;
				case BOOLEAN:
					picture = new Picture("5", type, taskId);
					validJString = "TRUE,FALSE";
					descriptor.append("-L");
					break;
				}
				// NUMERIC has already written its data together with its tag above, so it must
				// leave here, before the formatter runs with a null picture.
				if(type==FieldType.NUMERIC){
					return;
				}
				FieldFormatter formatter = FieldFormatter.getInstance();
				String toAppend = formatter.formatValue(text, validJString, picture, taskId, false);
				toAppend = StringUtils2.trimTrailingSpaces(toAppend);
				if (! skipData)
					descriptor.append(toAppend);
			}
		}
	}
	
	/** @return the argument skipped status */
	public boolean isSkipped() {
		return skipped;
	}

	/**
	 * Loads a field reference for an argument. It can also be "Skip". 
	 * @param spec		the specification to resolve
	 * @param userTask	The task that has the calling program. If "spec" is a field - we need to get its current value
	 */
	public void loadFieldRef(String spec, AbstractTask userTask) {
		if (spec.equals("Skip"))
			skipped = true;
		else {
			// The spec is 1-based, so "1" selects field index 0; it must parse as an integer,
			// otherwise a NumberFormatException is thrown.
			int index = Integer.parseInt(spec)-1;  // -1 because spec is 1-based
			// The field's value is copied now as a 'V' argument, so later edits to the field do
			// not change the argument.
			kind = 'V';
			
			field = (Field)userTask.getFieldByIndex(index);
			text = field.getValue(true);
			isNull = field.isNull();
			type = field.getType();
		}
	}
	
	/**
	 * Set the argument descriptor and data
	 * @param type		argument type
	 * @param text		argument value
	 * @param isNull	argument null
	 */
	protected void setData(FieldType type, String text, boolean isNull) {
		this.type = type;
		this.text = text;
		this.isNull = isNull;
		if (this.type == FieldType.SKIP) {
			kind = 'X';
			skipped = true;
		} else
			kind = 'V';
	}
	
	
	/**
	 * Get the 'null token' that should be used when an argument is null.
	 * @param bValue	true for BLOB or BLOB_VECTOR types
	 * @return the full "null token"
	 */
	private static String nullToken(boolean bValue) {
		String nullToken = "";
		if (bValue) {
			nullToken = BlobCodec.makePrefix('\0') + ";";
		}
		return nullToken;
	}

	/**
	 * Parses a string descriptor and saves the type and the value of the argument..
	 * @param descriptor
	 */
	public void parseDescriptor(String descriptor) {
		
		String type = null;
		kind = 'V';

		// Descriptors shorter than two characters leave type null, and the comparison below then
		// throws a NullPointerException.
		if (descriptor.length() >= 2)
			type = descriptor.substring(0,2);
		
		//save argument type according 
		if (type.equals("-A"))
			this.type = FieldType.ALPHA;
		else if (type.equals("-C"))
			this.type = FieldType.UNICODE;
		else if (type.equals("-N"))
			this.type = FieldType.NUMERIC;
		else if (type.equals("-D"))
			this.type = FieldType.NUMERIC;
		else if (type.equals("-L"))
			this.type = FieldType.BOOLEAN;
		else if (type.equals("-U")) {
			this.type = FieldType.NONE;
			isNull = true;
		}
		else {
			// Text without a known two-character tag is kept whole as ALPHA, tag included.
			this.type = FieldType.ALPHA;
			text = descriptor;
			return;
		}
		
		text = descriptor.substring(2);
	}
}
