package com.torrazo.unipaas.management.gui;

import android.view.View;

import com.prirara.java.elemnts.TextUtils;
import com.torrazo.controls.MgTextBox;
import com.torrazo.richclient.ClientContext;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.GuiCommands;
import com.torrazo.unipaas.Log;
import com.torrazo.unipaas.gui.GuiEnums.ControlType;
import com.torrazo.unipaas.gui.low.ControlDataStore;
import com.torrazo.unipaas.gui.low.ViewTag;
import com.torrazo.unipaas.management.cursor.TextCursor;
import com.torrazo.unipaas.management.data.DataConstants;
import com.torrazo.unipaas.management.data.TaskField;
import com.torrazo.util.DataTypes.FieldType;
import com.torrazo.util.ErrorCodes;
import com.torrazo.util.JapaneseCalendar;
import com.torrazo.util.MonthDays;
import com.torrazo.util.StringPadCache;
import com.torrazo.util.StringUtils2;
import com.torrazo.util.TextWidthUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Responsible for all the validation of all types that occur after the field is edited
 */
public class FieldValidator {
	protected FieldValidator() {
	}

	private ValidationDetails field; // details for validation and
										// format
	private String value; // current value of the input
	private String originalValue; // used to verify if a change was made in the
									// field
	private String picture; // used for displaying value
	private String numericText; // used to compute regions
	private String numericMask; // used to compute regions
	private TextCursor settings = ClientManager.getEventManager(); // locale
																	// defined
																	// settings
	private String decimalSeparator = settings.currentChar() + ""; // decimal
																	// separator
																	// char
	private boolean pmFlag; // indicates the AM/PM flag after the first
							// computation

	protected ValidationDetails validate(ValidationDetails fieldDetails) {
		numericText = null;
		numericMask = null;
		originalValue = null;
		value = null;
		initialize(fieldDetails);
		String formatted = null; // the formatted value of the field
		fieldDetails.setValid(false); // reset the validation flag
		ControlBase ownerCtrl = fieldDetails.getOwner();
		boolean isCombo = ownerCtrl.getBoolPropForIndex(60, false, ownerCtrl.getValueIndex(false));

		// no validation when the document is in 'E' mode and the control is not a combo
		if (ownerCtrl.getDocument().detachField() == 'E' && !isCombo) {
			fieldDetails.setValue(originalValue);
			return fieldDetails;
		} else {
			// skip the validation for radio, checkbox, tab and combo/list controls
			if (ownerCtrl.getCtrlType() == ControlType.CTRL_TYPE_RADIO
					|| ownerCtrl.getCtrlType() == ControlType.CTRL_TYPE_CHECKBOX
					|| ownerCtrl.getCtrlType() == ControlType.CTRL_TYPE_TAB || ownerCtrl.isComboOrList()) {
				try {
					// if this is a checkbox control and user enter an empty
					// value, we should mark field as flagged;
					if (ownerCtrl.getCtrlType() == ControlType.CTRL_TYPE_CHECKBOX) {
						fieldDetails.setFlagged(ownerCtrl.isEmptyBlank(value));
					}
					if (value != null && ownerCtrl.isComboOrList())
						if (ownerCtrl.hasRowValue(Integer.parseInt(value)))
							fieldDetails.setFlagged(true);
				} catch (Exception e) {
				}
				fieldDetails.setValue(value);
				return fieldDetails;
			}

			// if the field is empty, resolve its value from the task field
			if (((ownerCtrl.getDataType() != FieldType.ALPHA) && (ownerCtrl.getDataType() != FieldType.UNICODE) && (ownerCtrl
					.getDataType() != FieldType.BLOB))) {
				if (((value.trim().length() < 1)
						|| ((ownerCtrl.getDataType() == FieldType.DATE) || (ownerCtrl.getDataType() == FieldType.TIME)) && ((ownerCtrl
								.fitsText(value)) || matchesFieldValue()))) {
					TaskField dataField = ownerCtrl.getDataField();
					String taskFieldName = dataField.getValue();
					boolean flagVal = dataField.isNull();
					if (flagVal) {
						fieldDetails.setFlagged(true);
						formatted = dataField.getNullDisplay();
						if (TextUtils.isNullOrEmpty(formatted)) {
							// in case date field is flagged get formatted value (format)
							if (ownerCtrl.getDataType() == FieldType.DATE) {
								formatted = FieldFormatter.getInstance().formatValue(taskFieldName,
										fieldDetails.getRulesText(), fieldDetails.getFormat(),
										dataField.getTask().getContextIndex(), false);
							}
						}
					}
					if (formatted == null) {
						formatted = FieldFormatter.getInstance().formatValue(taskFieldName, fieldDetails.getRulesText(),
								fieldDetails.getFormat(), dataField.getTask().getContextIndex(), false);
					}
					if (flagVal || (field.getRanges() == null && field.getValues() == null)) {
						fieldDetails.setValue(formatted);
						return fieldDetails;
					} else {
						// there are ranges or values, so validate the value against them
						value = formatted;
					}
				}
			}

			// validate only if the value was changed or the control reports a change
			if (!StringUtils2.trimTrailingSpaces(value).equals(StringUtils2.trimTrailingSpaces(originalValue))
					|| ownerCtrl.getChanged()) {
				// validate the type of the input
				try {
					switch (fieldDetails.getType()) {
					case ALPHA:
					case UNICODE: {
						fieldDetails.setValue(applyAlphaMask());
						break;
					}

					case NUMERIC: {
						numericText = fieldDetails.getValueBuffer();
						numericMask = fieldDetails.getMaskBuffer();
						placeDecimalPoint();
						fieldDetails.setValue(validateNumeric());
						break;
					}

					case BOOLEAN: {
						fieldDetails.setValue(validateBoolean());
						break;
					}

					case DATE: {
						fieldDetails.setValue(validateDate());
						break;
					}

					case TIME: {
						fieldDetails.setValue(formatTime());
						break;
					}

					case BLOB:
					case BLOB_VECTOR: {
						fieldDetails.setValue(value);
						break;
					}

					default:
						Log.writeErrorToLog("FieldValidator.checkVal: Type of the field " + fieldDetails.getType());

					}

				} catch (ValidationException ex) {
					fieldDetails.setValue(originalValue);
					setChanged(true);
					if (!ex.getErrorCode().equals(ErrorCodes.VALUE_OUT_OF_RANGE)) {
						showError(ex.getErrorCode(), false);
						setChanged(true);
					} else {
						showError(ErrorCodes.VALUE_OUT_OF_RANGE, true);
					}
				}
			}
			return fieldDetails;
		}
	}

	/**
	 * Validate the value of an alphanumeric field and return the result
	 * 
	 * @return
	 */
	private String applyAlphaMask() throws ValidationException {
		// mark if the field is of Alpha type
		boolean isAlpha = (field.getType() == FieldType.ALPHA);

		// char cursor used to navigate through the value while processing
		int valCursor = 0;

		// if the field is empty and it does not have Values or Range
		if ((value.length() == 0) && (field.getRanges() == null) && (field.getValues() == null)) {
			setChanged(false);
			return value;
		}

		// Trim value as needed
		if (isAlpha && TextWidthUtils.isDoubleByteLocale()) {
			// trim the value as needed according to the display length
			int maxLength = TextWidthUtils.getDisplayWidth(picture);
			if (TextWidthUtils.getDisplayWidth(value) > maxLength)
				value = TextWidthUtils.truncateToWidth(value, maxLength);
		} else {
			if (value.length() > picture.length())
				value = value.substring(0, picture.length()); // trim the value
																// as needed
		}

		// the output value should not exceed the processed value
		StringBuilder output = new StringBuilder();
		// char cursor used to navigate through the picture while processing
		int picCursor = 0;
		// used in double-width char validation
		boolean isDoubleWidthChar = false;

		while ((valCursor < value.length()) && (picCursor < picture.length())) {
			// check if field contains any double width chars
			if (isDoubleWidthChar == false && picture.charAt(picCursor) == '\u001d')
				isDoubleWidthChar = true;

			// a literal picture char that matches the value
			if (!(isPrefixDirective(picture.charAt(picCursor))) && value.charAt(valCursor) == picture.charAt(picCursor)) {
				// copy the picture char
				output.append(picture.charAt(picCursor));
				// increment both cursors
				valCursor++;
				picCursor++;
				continue;
			}

			// a literal picture char that differs from the value
			else if (!(isPrefixDirective(picture.charAt(picCursor)))
					&& value.charAt(valCursor) != (picture.charAt(picCursor))) {
				// copy the picture char
				output.append(picture.charAt(picCursor));
				// increment the picCursor
				picCursor++;
				continue;
			}

			// the picture position is a directive and the value char fits it
			if ((isPrefixDirective(picture.charAt(picCursor))) && (isPossibleAlphaLetter(valCursor, picCursor))) {
				if (TextWidthUtils.isDoubleByteLocale()) {
					int nextValCursor = valCursor + 1;
					if (TextWidthUtils.getDisplayWidth(value.substring(valCursor, nextValCursor)) == 2) {
						if (picture.charAt(picCursor) == '\u001f') {
							// no double-byte char allowed in this position
							throw new ValidationException(ErrorCodes.DOUBLE_BYTE_NOT_ALLOWED);
						}
						// if the field is an Alpha type
						else if (isAlpha) {
							int nextPicCursor = picCursor + 1; // controls the
																// increment of the
																// picCursor

							// if this is the last char in the pattern
							if (nextPicCursor >= picture.length()) {
								// use a single blank space instead of a double-byte
								output.append(' ');
								picCursor = nextPicCursor;
								continue;
							}
							// if the next pattern position cannot hold the second half
							else if (!(isPrefixDirective(picture.charAt(nextPicCursor))
									&& isPossibleAlphaLetter(valCursor, nextPicCursor))) {
								// use a single blank space instead of a double-byte
								output.append(' ');
								picCursor = nextPicCursor;
								continue;
							} else {
								// keep the double-byte the pictCursor should be
								// incremented twice
								output.append(value.charAt(valCursor));
								picCursor = nextPicCursor + 1;
							}

						} else {
							// keep the double-byte & increment the pictCursor
							output.append(value.charAt(valCursor));
							picCursor++;
						}
					} else {
						// single-byte
						if (picture.charAt(picCursor) == '\u001c' || picture.charAt(picCursor) == '\u001e') {
							throw new ValidationException(ErrorCodes.DOUBLE_BYTE_REQUIRED); // not
																							// valid;
																							// need
																							// double-byte
						}
						// keep the single-byte & increment the pictCursor
						output.append(value.charAt(valCursor));
						picCursor++;
					}
					valCursor = nextValCursor;
					continue;
				}
				output.append(value.charAt(valCursor));
				valCursor++;
				picCursor++;
				continue;
			}

			// The value should be ignored
			output.append(' ');
			picCursor++;

			// VAL/default error check
			ControlBase owner = field.getOwner();
			if (field.getOwner() != null && owner.getCtrlType() != ControlType.CTRL_TYPE_BUTTON) {
				// VAL error
				throw new ValidationException(ErrorCodes.BAD_VALUE);
			}
		}

		// set the value of the validator with the result
		value = output.toString();

		if (isDoubleWidthChar == true) {
			// the display width must be equal to the length or to its double
			int valueWidth = value.length();
			int picWidth = TextWidthUtils.getDisplayWidth(value);

			if (valueWidth != picWidth && valueWidth * 2 != picWidth)
				throw new ValidationException(ErrorCodes.INVALID_WIDTH);
		}
		if (field.getRanges() != null || field.getValues() != null)
			value = resolveListValue(field.getRanges(), field.getValues());

		return value;
	}

	/**
	 * Check if the valCursor position in value can be used in an alpha value according to the directive at picCursor
	 * 
	 * @param valCursor
	 * @param picCursor
	 * @return
	 */
	private boolean isPossibleAlphaLetter(int valCursor, int picCursor) {

		switch (picture.charAt(picCursor)) { // check charDirective
		case '\u0001': {
			break;
		}
		case '\u0003': {
			// turn the char into a lowercase one
			char lowerCaseChar = Character.toLowerCase(value.charAt(valCursor));
			if (lowerCaseChar != value.charAt(valCursor)) {
				replaceValueAt(lowerCaseChar + "", valCursor);
			}
			return true;
		}
		case '\u0002': {
			// turn the char into an uppercase one
			char upperCaseChar = Character.toUpperCase(value.charAt(valCursor));
			if (upperCaseChar != value.charAt(valCursor)) {
				replaceValueAt(upperCaseChar + "", valCursor);
			}
			return true;
		}
		case '\u0004': {
			char charToCheck = value.charAt(valCursor); // current char to check
														// in value
			if (!(TextWidthUtils.isDigit(charToCheck)) && !(Character.isWhitespace(charToCheck))
					&& !(TextWidthUtils.isNumericSymbol(charToCheck))) {
				Log.writeDevToLog("Bad Alpha value. Should be number only on place Num. " + valCursor);
				return false;
			}
			return true;
		}
		case '\u001c':
		case '\u001d':
		case '\u001e':
		case '\u001f':
			break;

		default: {
			int charDirective = picture.indexOf((char) picCursor);
			Log.writeDevToLog("FieldValidator.isPossibleAlphaLetter: illegal Char Directive: " + charDirective + " for "
					+ value.charAt(valCursor));
			return false;
		}
		}
		return true;
	}

	/**
	 * Fill in the remainder of the field's picture: directive positions get a space, other picture chars are copied
	 * 
	 * @return
	 */
	private String padMaskRemainder() {
		// StringBuilder to contain the result string
		StringBuilder wholeValue = new StringBuilder(picture.length());
		wholeValue.append(value);

		// if double-byte and Alpha
		if (TextWidthUtils.isDoubleByteLocale() && field.getType() == FieldType.ALPHA) {
			int valueLength = TextWidthUtils.getDisplayWidth(value);

			for (int i = TextWidthUtils.truncateToWidth(picture, valueLength).length(); i < picture.length(); i++) {
				if (isPrefixDirective(picture.charAt(i))) {
					wholeValue.append(' ');
				} else {
					wholeValue.append(picture.charAt(i));
				}
			}
		} else {
			for (int i = value.length(); i < picture.length(); i++) {
				if (isPrefixDirective(picture.charAt(i))) {
					wholeValue.append(' ');
				} else {
					wholeValue.append(picture.charAt(i));
				}
			}
		}

		return wholeValue.toString();
	}

	/**
	 * Check if value is in a list of ranges and values
	 * 
	 * @param ranges
	 *            (range list)
	 * @param values
	 *            (values list)
	 * @return value (resolved value)
	 */
	private String resolveListValue(ArrayList<String> ranges, ArrayList<String> values) {

		String retVal = FieldFormatter.getInstance().findPrefix(values, value);
		if (null != retVal)
			return retVal;

		retVal = FieldFormatter.getInstance().findInRange(ranges, value);
		if (null != retVal)
			return retVal;

		if (values != null) {
			return resolveValueFromList(values);
		} else {
			showError(ErrorCodes.VALUE_OUT_OF_RANGE, true); // value is out of range
			return originalValue;
		}
	}

	/**
	 * If values are defined, verify that the value is one of those: if not - return the original value and show an error
	 * 
	 * @param values
	 * @return
	 */
	private String resolveValueFromList(ArrayList<String> values) {
		String retVal = FieldFormatter.getInstance().findBestMatch(values, value);
		if (retVal != null) {
			return retVal;
		} else { // if it wasn't found show an error and return the original value
			showError(ErrorCodes.VALUE_OUT_OF_RANGE, true); // value is out of range
			return originalValue;
		}
	}

	/**
	 * Validate the value as a boolean field
	 * 
	 * @return
	 */
	private String validateBoolean() throws ValidationException {
		String str = "";

		if (value.length() == 0 && field.getRanges() == null && field.getValues() == null)
			throw new ValidationException(ErrorCodes.INVALID_DATE); // Empty value not
																	// allowed

		// once the validation is acceptable change the changed flag to false
		setChanged(false);

		// The desired output
		StringBuilder text = new StringBuilder();

		int j = 0;
		if (value.length() > picture.length())
			value = value.substring(0, picture.length()); // trim the value as needed

		// check the length of the field's value
		for (j = 0; j < value.length(); j++) {
			// VAL error check
			if (!isOptionalDirective(picture.charAt(j))) {
				if (value.charAt(j) != picture.charAt(j)) {
					showError(ErrorCodes.VALUE_OUT_OF_RANGE, true); // value is out of range
					return originalValue;
				}
			}
		}
		if (j < picture.length()) {
			// not complete: pad the rest if it contains chars without a special meaning
			String sub = picture.substring(j);
			if (findUnmaskedIndex(sub) != -1) {
				value = padMaskRemainder();
			}
		}

		// keep only the chars at the optional positions
		for (int i = 0; i < value.length(); i++)
			if (isOptionalDirective(picture.charAt(i)))
				text.append(value.charAt(i));
		value = text.toString().trim();

		// check range values
		if (field.getRanges() != null || field.getValues() != null){
			value = resolveListValue(field.getRanges(), field.getValues());
		}

		if (value.length() > picture.length()){
			value = value.substring(0, picture.length()); // trim the value as needed
		}

		// rebuild the value on the picture
		if (!value.equals(originalValue)) {
			StringBuilder builder = new StringBuilder();
			int cursor = 0;
			for (int i = 0; i < picture.length(); i++) {
				if (isOptionalDirective(picture.charAt(i))) {
					if (cursor < value.length())
						builder.append(value.charAt(cursor++));
					else
						builder.append(' ');
				} else
					builder.append(picture.charAt(i));
			}
			str = builder.toString();
			// remove the remainder
			value = str.trim();
		}
		return value;
	}

	/**
	 * Validate the field as numeric type and return the result
	 * 
	 * @return
	 */
	private String validateNumeric() throws ValidationException {
		String vintString = ""; // contains the vint part of the value
		String frString = ""; // contains the fraction part of the value

		// an empty value is treated as 0
		if (value.length() == 0)
			value = "0";

		String valueIntPart; // the value's string representation
		// point to the position of the first decimal char in the value
		int valueFracPos = value.indexOf(decimalSeparator);
		// point to the position of the first decimal char in the mask
		int maskFracPos = numericText.indexOf(decimalSeparator);
		boolean valVintIsNumeric;

		// once the validation is acceptable change the changed flag to false
		setChanged(false);

		// check the length of the field's value
		if (!checkDigitLimits()) {
			throw new ValidationException(ErrorCodes.VALUE_TOO_LARGE); // value is too large
		}

		if (maskFracPos != -1 && valueFracPos != -1) { // both value and mask
														// have a decimal
			// get the vint part
			vintString = rebuildNumeric(maskFracPos, valueFracPos);
			// get the frac part
			frString = buildNumericSuffix(maskFracPos, valueFracPos);
			// value string representation
			valueIntPart = vintString + decimalSeparator + frString;
		} else if (maskFracPos != -1 && valueFracPos == -1) { // only decimal in
																// the mask
			// get the vint part
			vintString = rebuildNumeric(maskFracPos, Math.min(maskFracPos, value.length()));
			// get the frac part
			frString = buildNumericSuffix(maskFracPos, maskFracPos - 1);
			// value string representation
			valueIntPart = vintString + decimalSeparator + frString;
		} else if (maskFracPos == -1 && valueFracPos == -1) { // no decimal point
																// in the
																// picture
			vintString = buildNumericSuffix(-1, -1); // find the vint part
			valueIntPart = vintString;
		} else { // only decimal point in the value
			if (valueFracPos > 0)
				value = value.substring(0, valueFracPos);
			else
				value = "0";

			vintString = buildNumericSuffix(-1, -1); // build value string
			valueIntPart = vintString;
			frString = "";
		}

		// the value holds no digits: resolve the task field's value
		if ((frString.length() == 0 && vintString.length() == 0) || (valueIntPart.length() == 0 && value.length() > 0)) {
			TaskField dataField = field.getOwner().getDataField();
			String taskFieldName = dataField.getValue();
			String nullDisplay = null;

			if (dataField.isNull()) { // get task field flagness
				field.setFlagged(true);
				nullDisplay = dataField.getNullDisplay();
			}

			if (nullDisplay == null) {
				FieldFormatter.getInstance().formatValue(taskFieldName, field.getRulesText(), field.getFormat(),
						dataField.getTask().getContextIndex(), false);
			}
		}

		// check integer limits: extra integer digits are allowed only when
		// the field is signed and they are all separator chars
		int valIntPartLength = countDigitsBefore(valueIntPart, 0, decimalSeparator);

		if ((valIntPartLength - field.getFormat().getIntegerPadding()) > 0) {
			valVintIsNumeric = true;

			if (field.isSigned()) {
				for (int i = 0; i < (valIntPartLength - field.getFormat().getIntegerPadding()) && valVintIsNumeric; i++) {
					if (valueIntPart.charAt(i) != field.getSeparator())
						valVintIsNumeric = false;
				}
			}
			if (!field.isSigned() || !valVintIsNumeric)
				throw new ValidationException(ErrorCodes.VALUE_TOO_LARGE); // value is too large
		}

		if (field.isRequired() && (value.trim().startsWith("-") || field.getDisplayFormat().length() != 0
				&& value.trim().startsWith(field.getDisplayFormat())))
			valueIntPart = "-" + valueIntPart;

		String valuePic = FieldFormatter.getInstance().formatValue(value, "", field.getFormat(),
				field.getOwner().getDocument().getContextIndex(), DataConstants.DEFAULT_FORMAT_FLAG);

		// Format according to the Numeric Type set
		String formatted = FieldFormatter.getInstance().formatValue(valuePic, "", field.getFormat(),
				field.getOwner().getDocument().getContextIndex(), true);

		// an empty result of a zero filled field with a blank zero char becomes 0
		if ((StringUtils2.trimLeadingSpaces(formatted)).length() == 0 && field.getFormat().isZeroFill()
				&& field.getFormat().getZeroChar() == ' ')
			formatted = "0";

		if (field.getRanges() != null || field.getValues() != null) {
			value = formatted;
			formatted = checkRangeValue();
		}

		return formatted;
	}

	/**
	 * Build the integer part of the number by scanning the mask and the value backwards
	 * 
	 * @return
	 */
	private String rebuildNumeric(int maskPos, int dataPos) {
		StringBuilder sbl = new StringBuilder();
		int i = maskPos - 1;
		int j = dataPos - 1;

		// loop from the end; number place when the maskChar = '1', else
		// value place
		for (; (i >= 0 && j >= 0); i--) {
			if (numericMask.charAt(i) != '1') {
				for (; j >= 0; j--) {
					if (TextWidthUtils.isDigit(value.charAt(j)) && (numericMask.charAt(j) != '1')) {
						sbl.append(value.charAt(j));
						j--;
						break;
					}
				}
				continue;
			}

			boolean valueMatchedMask = false; // indicates whether the mask char was found in the value
			int k = j;
			for (; k >= 0; k--) {
				if (numericText.charAt(i) == value.charAt(k)) {
					j = --k; // update the position in the value
					valueMatchedMask = true;
					break;
				}
			}

			if (valueMatchedMask) {
				sbl.append(numericText.charAt(i));
				continue;
			}

			sbl.append(numericText.charAt(i));
		}

		int valueL = j;
		// the value is out of chars: copy the rest of the mask
		if (sbl.length() > 0) {
			if (valueL < 0) {
				for (; i >= 0; i--) {
					if (numericMask.charAt(i) == '1') {
						sbl.append(numericText.charAt(i));
					} else if (field.isSigned()) {
						sbl.append(field.getSeparator());
					}
				}
			}
		}
		return StringUtils2.reverseBuilder(sbl).toString();
	}

	/**
	 * Build the part of the number that follows the given positions
	 * 
	 * @param maskPos
	 *            - position in the mask to start after
	 * @param dataPos
	 *            - position in the value to start after
	 * @return String represents fractional part of the value
	 */
	private String buildNumericSuffix(int maskPos, int dataPos) {
		StringBuilder sbl = new StringBuilder();
		int j = dataPos + 1;

		Picture f = field.getFormat();

		int i = maskPos + 1;
		for (; i < numericMask.length() && j < value.length(); i++) {
			// if the next char in the mask is a place char, copy it
			if (numericMask.charAt(i) == '1') {
				if (j < i)
					j = i;
				sbl.append(numericText.charAt(i));
			} else { // else this is a value place scan the value to skip chars
						// from the value as needed
				for (; j < value.length(); j++) {
					if (TextWidthUtils.isDigit(value.charAt(j)) && !f.isMaskChar(j)) {
						sbl.append(value.charAt(j));
						j++;
						break;
					}
				}
			}

		}
		if ((j >= value.length())) {
			// copy the rest of the mask place chars
			for (; i < numericText.length(); i++) {
				if (numericMask.charAt(i) == '1')
					sbl.append(numericText.charAt(i));
			}
		}
		return sbl.toString();
	}

	/**
	 * Check whether the number contains a decimal point within it and if so replace it by the decimal separator
	 */
	private void placeDecimalPoint() {
		String left = "";
		String right = "";
		Picture f = field.getFormat();

		if (numericText == null || numericMask == null || f.getType() != FieldType.NUMERIC || !f.isDecimalPoint())
			return;

		// look for the decimal point
		int pos = numericText.lastIndexOf(".");
		// Number length
		int mLength = numericMask.length();
		int placeIndex = 0;
		// used to hold the position of the place char in the mask
		int schemaIndex = 0;

		while (placeIndex < pos) {
			// get a position of the place char in the mask
			schemaIndex = numericMask.indexOf("1", placeIndex);

			// in case no place chars to work on, return.
			if (schemaIndex == -1)
				return;

			// the place char is not the decimal point, try again
			if (schemaIndex != numericText.indexOf(".", placeIndex)) {
				placeIndex = schemaIndex + 1;
				continue;
			}

			if (schemaIndex == 0) {
				if (++schemaIndex < mLength)
					right = numericText.substring(schemaIndex);
			} else if (schemaIndex == mLength) {
				left = numericText.substring(0, schemaIndex);
			} else {
				left = numericText.substring(0, schemaIndex);
				right = numericText.substring(++schemaIndex);
			}

			numericText = left + decimalSeparator + right; // concatenate the
															// number
			break;
		}
	}

	/**
	 * Validates the value as a Range or List and returns the result
	 * 
	 * @return
	 */
	private String checkRangeValue() throws ValidationException {
		String output;

		ArrayList<String> ranges = field.getRanges();
		ArrayList<String> values = field.getValues();

		// once the validation is acceptable change the changed flag to false
		setChanged(false);

		output = filterNumericChars(value);

		if (output.length() == 0) {
			showError(ErrorCodes.VALUE_OUT_OF_RANGE, true); // value is out of range
			return originalValue;
		}

		double valueNumber = Double.parseDouble(output);
		if (values != null) {
			for (int i = 0; i < values.size(); i++) {
				String num = values.get(i);
				try {
					double rangeNumber = parseNumericPrefix(num);

					if (valueNumber == rangeNumber)
						return value;
				} catch (Exception ex) {
				}
			}
		}
		if (ranges != null) {
			for (int k = 0; k < ranges.size(); k++) {
				String start = ranges.get(k++);
				String end = ranges.get(k);
				try {
					double beg = Double.parseDouble(start);
					double fin = Double.parseDouble(end);

					// if the value is between any of the allowed ranges return
					// the value
					if (valueNumber >= beg && valueNumber <= fin) {
						return value;
					}
				} catch (Exception ex) {
				}
			}
		}

		// the value is out of the allowed range
		throw new ValidationException();
	}

	/**
	 * Checks (for numeric fields) whether the number of digits in both sides of the decimal point are valid
	 * 
	 * @return
	 */
	private boolean checkDigitLimits() {
		Picture f = field.getFormat();
		char ds = settings.currentChar();
		int left = 0, right = 0;
		int dPos = -1;

		int i = 0;
		for (; i < value.length(); i++) {
			// literal cells of the picture hold no digits of the number
			if (f.isVisible(i)) {
				continue;
			}
			if (TextWidthUtils.isDigit(value.charAt(i))) {
				if (dPos >= 0) {
					right++;
				} else {
					left++;
				}
			} else if (value.charAt(i) == ds) {
				dPos = i;
			}
		}
		return f.getIntegerPadding() >= left && f.getFractionalWidth() >= right;
	}

	/**
	 * Validate the value as a date field and return the result
	 * 
	 * @return
	 */
	private String validateDate() throws ValidationException {
		StringBuilder newText = new StringBuilder(picture.length());
		int pictureCursor = 0;

		// once the validation is acceptable change the changed flag to false
		setChanged(false);

		// skip the leading non-digit chars; an era first-year char is special
		int scanCursor = 0;
		boolean specialChar;
		while (true) {
			if (scanCursor < value.length() && !TextWidthUtils.isDigit(value.charAt(scanCursor))) {
				if (TextWidthUtils.isJapaneseLocale() && settings.isDelimiter('1')
						&& value.charAt(scanCursor) == '\u5143') {
					specialChar = true;
					break;
				}
				if (TextWidthUtils.isJapaneseLocale() || value.charAt(scanCursor) == ' ') {
					scanCursor++;
					continue;
				}
			}
			specialChar = false;
			break;
		}

		if ((value.trim().length() == 0 && field.isGrouping()) || field.getOwner().fitsText(value)) {
			// take the value from the task field
			value = field.getOwner().getDataField().getValue();
			if (value == null)
				throw new ValidationException(ErrorCodes.INVALID_DATE);
			value = FieldFormatter.getInstance().formatValue(value, "", field.getFormat(),
					field.getOwner().getDocument().getContextIndex(), false);
		} else if (scanCursor == value.length()) {
			// the value should not be empty
			throw new ValidationException(ErrorCodes.INVALID_DATE);
		}

		if (hasDigitDirective() && isAllZero() && !specialChar
				&& ((field.getRanges() != null || field.getValues() != null)
						&& matchesIntRange(field.getRanges(), field.getValues(), 0)
						|| (field.getRanges() == null && field.getValues() == null))
				&& (field.isGrouping() || isAllZero())) {
			// a zero date: fill the date parts with the zero char
			boolean grouping = field.isGrouping();
			char sep = grouping ? field.getGroupSeparator() : '0';
			newText.delete(0, newText.length());

			if (!field.isGrouping()) {
				for (; pictureCursor < picture.length(); pictureCursor++) {
					if (isFormatDirective(picture.charAt(pictureCursor))) {
						newText.append(sep);
					} else {
						newText.append(picture.charAt(pictureCursor));
					}
				}
			}
			return newText.toString();
		}

		int picLength = TextWidthUtils.isJapaneseLocale() ? TextWidthUtils.getMatchedLength(value, picture)
				: Math.min(value.length(), picture.length());
		int valCursor = 0;
		// indicates whether era parts should be set
		boolean specialMonth = false;
		// indicates whether the day should be checked against the month
		boolean dateDraw = false;
		// passed to the date range check
		boolean inRange = false;
		// indicates whether the day of the week should be normalized
		boolean dayDraw = false;

		for (; pictureCursor < picLength; pictureCursor++) {

			// check if the char in the picture is a Date related directive
			if (isFormatDirective(picture.charAt(pictureCursor))) {
				int repeats;

				switch (picture.charAt(pictureCursor)) {
				case '\u0005':
					valCursor = appendDatePart(valCursor, newText, 5);
					pictureCursor++;
					continue;
				case '\u0006':
					valCursor = appendDatePart(valCursor, newText, 6);
					pictureCursor += 3;
					continue;
				case '\u0007':
					valCursor = appendDatePart(valCursor, newText, 7);
					pictureCursor++;
					continue;
				case '\b': {
					repeats = countRepeats(pictureCursor, 8);
					valCursor = appendFixedPart(valCursor, repeats, newText, 8);
					pictureCursor += (repeats - 1);
					continue;
				}
				case '\t':
					valCursor = appendDatePart(skipToDigit(valCursor), newText, 9);
					pictureCursor++;
					dateDraw = true;
					continue;
				case '\n':
					valCursor = appendDatePart(skipToDigit(valCursor), newText, 10);
					pictureCursor += 2;
					dateDraw = true;
					inRange = true;
					continue;
				case '\u000b': {
					// a number followed by its ordinal suffix
					StringBuilder tempName = new StringBuilder();
					valCursor = appendDatePart(skipToDigit(valCursor), tempName, 11);
					tempName.append(ordinalSuffix(tempName.toString()));
					int padding = 4 - tempName.length();
					while (--padding > 0) {
						newText.append(' ');
					}
					newText.append(tempName.toString());
					pictureCursor += 3;
					dateDraw = true;
					continue;
				}
				case '\f':
					valCursor = appendDatePart(valCursor, newText, 12);
					dayDraw = true;
					continue;
				case '\r': {
					repeats = countRepeats(pictureCursor, 13);
					valCursor = appendFixedPart(valCursor, repeats, newText, 13);
					pictureCursor += (repeats - 1);
					dayDraw = true;
					continue;
				}
				case '\u0017':
					valCursor = appendFixedPart(valCursor, 1, newText, 23);
					specialMonth = true;
					continue;
				case '\u0018':
					valCursor = appendFixedPart(valCursor, 1, newText, 24);
					pictureCursor++;
					specialMonth = true;
					continue;
				case '\u0019':
					valCursor = appendFixedPart(valCursor, 2, newText, 25);
					pictureCursor += 3;
					specialMonth = true;
					continue;
				case '\u001a':
					valCursor = appendDatePart(valCursor, newText, 26);
					pictureCursor++;
					specialMonth = true;
					continue;
				case '\u001b': {
					repeats = countRepeats(pictureCursor, 27);
					valCursor = appendFixedPart(valCursor, repeats / 2, newText, picture.charAt(pictureCursor));
					pictureCursor += (repeats - 1);
					dayDraw = true;
					continue;
				}
				default:
					continue;
				}
			} else {
				// append the picture char and skip it in the value
				newText.append(picture.charAt(pictureCursor));

				if (value.indexOf("" + picture.charAt(pictureCursor), valCursor) != -1) {
					valCursor = value.indexOf("" + picture.charAt(pictureCursor), valCursor) + 1;
				}
			}
		}

		if (field.getRanges() != null || field.getValues() != null)
			newText = checkValueInRanges(field.getRanges(), field.getValues(), newText.toString());

		if (specialMonth)
			newText = formatDateParts(newText.toString());

		if (dateDraw)
			newText = checkDateRange(newText.toString(), inRange);

		String result = (dayDraw ? normalizeDay(newText.toString()) : newText).toString();

		Picture f = field.getFormat();
		int val = FieldFormatter.getInstance().parseDateDigits(result.toCharArray(), result.length(), f,
				f.getBufferText().toCharArray(), field.getOwner().getDocument().getContextIndex());
		// the formatter returns 1000000000 for a bad date
		if (val == 1000000000) {
			throw new ValidationException(ErrorCodes.INVALID_DATE); // Bad Date
		}
		return result;
	}

	/**
	 * Append a numeric date part taken from the value at valueCursor
	 * 
	 * @return the position in the value after the part
	 */
	private int appendDatePart(int valueCursor, StringBuilder result, int picture) throws ValidationException {
		StringBuilder fieldString = new StringBuilder(value.length()); // contains
																		// the
																		// part's
																		// digits
		int loopCount = 2;
		int i = 0;
		int k;

		// compute the number of chars to process
		if (picture != 26) {
			switch (picture) {
			case 5:
			case 7:
			case 9:
			case 11:
				break;
			case 6:
				loopCount = 4;
				break;
			case 10:
				loopCount = 3;
				break;
			case 12:
				loopCount = 1;
				break;
			default:
				loopCount = 0;
			}
		} else {
			// the era first-year char stands for year 1
			if (settings.isDelimiter('1') && value.charAt(valueCursor) == '\u5143') {
				value = value.substring(0, valueCursor) + "01" + value.substring(valueCursor + 1);
			}
			picture = 5;
		}

		int n = valueCursor;
		while (n < value.length() && !TextWidthUtils.isDigit(value.charAt(n))) {
			n++;
		}

		// no digits left: fill the part with zeroes
		if (n == value.length() && (value.length() == 0 || value.equals("0"))) {
			for (; i < loopCount; i++)
				result.append('0');
			return valueCursor;
		}
		if (n == value.length()) {
			value = value + "0";
		}

		// copy the digits of the part out of the value
		for (k = n; k < n + loopCount && k < value.length() && (TextWidthUtils.isDigit(value.charAt(k))); k++)
			fieldString.append(value.charAt(k));

		if (fieldString.length() == 0)
			fieldString.append('0');

		// convert the field's string into an integer
		int tempDat = Integer.parseInt(fieldString.toString());

		if (tempDat < 1 && picture != 6 && picture != 5 || tempDat > 31 && (picture == 9 || picture == 11)
				|| tempDat > 12 && picture == 7 || tempDat > 7 && picture == 12) {
			throw new ValidationException(ErrorCodes.INVALID_DATE); // Bad Date
		}

		if (picture == 6 && settings.lookup(field.getOwner().getDocument().getContextIndex()) > 999
				&& fieldString.length() < 3)
			fieldString = buildYear(tempDat);

		for (; i < loopCount - fieldString.length(); i++)
			result.append('0');

		result.append(fieldString.toString());

		return k;
	}

	/**
	 * Appends a month name, a day of the week name or an era part
	 * 
	 * @param valCursor
	 *            - the current position in the value
	 * @return the position in the value after the part
	 */
	private int appendFixedPart(int valCursor, int maxSize, StringBuilder result, int type) {
		String[] dateNameArray; // contains the locale's specific day or
								// month names

		if (type != 8 && type != 7) {
			if (type != 13 && type != 12) {
				if (type != 27) {
					if (type != 23 && type != 24 && type != 25)
						return valCursor + maxSize;
					// era parts are copied as they are
					if (value.length() < valCursor + maxSize)
						return -1;
					String part = value.substring(valCursor, valCursor + maxSize);
					result.append(part);
					return valCursor + part.length();
				}
				dateNameArray = JapaneseCalendar.getWeekDayNames();
			} else
				dateNameArray = StringPadCache.getDayNames("");
		} else
			dateNameArray = StringPadCache.getMonthNames("");

		if (value.length() < valCursor)
			valCursor = value.length();

		int valInt = parseDatePart(value.substring(valCursor), maxSize, type);

		// append the name, trimmed or padded to maxSize
		int lengthOfMonthArray = dateNameArray[valInt].trim().length();
		if (lengthOfMonthArray >= maxSize) {
			result.append(dateNameArray[valInt].trim().substring(0, maxSize));
		} else {
			result.append(dateNameArray[valInt].trim());
			for (int i = maxSize - dateNameArray[valInt].trim().length(); i > 0; --i) {
				result.append(' ');
			}
		}
		return valCursor + maxSize;
	}

	/**
	 * If there is indication of AM or PM appends it to the value accordingly. Else append the default by the pm flag
	 * 
	 * @param valCursor
	 * @param result
	 * @return the position in the value after the am/pm sign
	 */
	private int appendAmPm(int valCursor, StringBuilder result) {
		int amPmIndex = -1;

		if ((amPmIndex = value.toUpperCase().indexOf("AM", valCursor)) != -1) {
			result.append("am");
			valCursor = amPmIndex + 2;
		} else if ((amPmIndex = value.toUpperCase().indexOf("PM", valCursor)) != -1) {
			result.append("pm");
			valCursor = amPmIndex + 2;
		} else {
			if (pmFlag)
				// no indication for AM/PM - use the default
				result.append("pm");
			else
				result.append("am");
		}
		return valCursor;
	}

	/**
	 * Move the cursor to the next digit
	 * 
	 * @param valCursor
	 * @return
	 */
	private int skipToDigit(int valCursor) {
		for (; valCursor < value.length() && !(TextWidthUtils.isDigit(value.charAt(valCursor))); valCursor++)
			;
		return valCursor;
	}

	/**
	 * Returns the ordinal suffix of the number
	 * 
	 * @param value
	 * @return
	 */
	private String ordinalSuffix(String value) {
		int val = Integer.parseInt(value);

		if (val == 1 || val == 21 || val == 31)
			return "st";
		else if (val == 2 || val == 22)
			return "nd";
		else if (val == 3 || val == 23)
			return "rd";
		return "th";
	}

	/**
	 * returns the number of repeated chars with the same value as picChar starting at picPosition
	 * 
	 * @param picPosition
	 * @param picChar
	 * @return number of repeats
	 */
	private int countRepeats(int picPosition, int picChar) {
		int repetitions = picPosition + 1;
		while (repetitions < picture.length() && picture.charAt(repetitions) == (picChar))
			repetitions++;
		return (repetitions - picPosition);
	}

	/**
	 * Parses a date part of a string (month or day of the week)
	 * 
	 * @param sName
	 *            A substring to be parsed
	 * @param maxSize
	 *            - picture length of the date code in the format string
	 * @param code_errCode
	 *            - the directive of the part
	 * @return An index of a certain name in its respective array
	 */
	private int parseDatePart(String sName, int maxSize, int code_errCode) {
		String[] dateNames;
		int dateNo;

		// select an array of months or week day names
		if (code_errCode != 8 && code_errCode != 7) {
			if (code_errCode != 13 && code_errCode != 12) {
				if (code_errCode != 27)
					return 1;
				dateNames = JapaneseCalendar.getWeekDayNames();
			} else
				dateNames = StringPadCache.getDayNames(Log.getMessageString(ErrorCodes.DAYS_NAMES));
		} else
			dateNames = StringPadCache.getMonthNames(Log.getMessageString(ErrorCodes.MONTHS_NAMES));

		if (maxSize > sName.length()) {
			maxSize = sName.length();
		}

		try {
			// cut the string as needed
			String digits = sName.substring(0, maxSize).trim();

			// take the leading digits
			StringBuilder date = new StringBuilder(digits.length());
			for (int i = 0; i < digits.length() && TextWidthUtils.isDigit(digits.charAt(i)); i++) {
				date.append(digits.charAt(i));
			}

			if (date.length() <= 0) {
				new Exception();
			}
			dateNo = Integer.parseInt(date.toString());

		} catch (Exception ex) {
			if (dateNames == null)
				return 1;

			int[] letters;
			letters = new int[dateNames.length];

			// not a number: compare the string with the names
			for (int i = 1; i < dateNames.length; i++) {
				letters[i] = 0;
				int sSymbol = 0;
				for (int lastName = 0; lastName < dateNames[i].length() && sSymbol < sName.length() && lastName < maxSize
						&& dateNames[i].toLowerCase().charAt(lastName) == sName.toLowerCase().charAt(sSymbol); lastName++, sSymbol++)
					letters[i]++; // count the characters that match

				// a whole match of the part or of the name
				if (sSymbol == maxSize || sSymbol == dateNames[i].length())
					return i;
			}
			// return the index of the best partial match
			return indexOfMax(letters);
		}

		if (dateNo < 1) {
			return 1;
		}

		if (code_errCode != 8 && code_errCode != 7) {
			if ((code_errCode == 13 || code_errCode == 12 || code_errCode == 27) && dateNo > 7)
				return 7;
		} else if (dateNo > 12) {
			return 12;
		}

		return dateNo;
	}

	private int indexOfMax(int[] letters) {
		int val = 0;
		int max = letters[0];
		for (int i = 1; i < letters.length; i++)
			if (letters[i] > max) {
				max = letters[i];
				val = i;
			}
		return val;
	}

	/**
	 * Check whether the picture contains a digit directive
	 * 
	 * @return
	 */
	private boolean hasDigitDirective() {
		for (int i = 0; i < picture.length(); i++)
			if (isDigitDirective(picture.charAt(i)))
				return true;
		return false;
	}

	/**
	 * Check whether all the digits of the value are 0
	 * 
	 * @return
	 */
	private boolean isAllZero() {
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			if (TextWidthUtils.isDigit(ch) && ch != '0')
				return false;
		}
		return true;
	}

	private StringBuilder buildYear(int year) {
		// turn the year into a full year according to the century settings
		int nUserDefinedLimit = settings.lookup(field.getOwner().getDocument().getContextIndex());
		int century = nUserDefinedLimit / 100;
		int limit = nUserDefinedLimit % 100;

		Integer temp = (year >= limit && year != 0) ? (century * 100) + year : ((century + 1) * 100) + year;
		return new StringBuilder(temp.toString());
	}

	/**
	 * Check whether the given value is within one of the specified ranges or values
	 * 
	 * @param ranges
	 *            - array of ranges
	 * @param values
	 *            - array of values
	 * @param convertedValue
	 *            - the value to check
	 * @return
	 */
	private boolean matchesIntRange(ArrayList<String> ranges, ArrayList<String> values, int convertedValue) {
		Picture f = field.getFormat();

		// checking ranges
		if (ranges != null) {
			for (int j = 0; j < ranges.size() - 1; j++) {
				int firstInt = (FieldFormatter.getInstance().parseWithPattern(ranges.get(j++), f, f
						.getBufferText(), field.getOwner().getDocument().getContextIndex()));
				int secondInt = (FieldFormatter.getInstance().parseWithPattern(ranges.get(j), f, f.getBufferText(),
						field.getOwner().getDocument().getContextIndex()));

				if (convertedValue >= firstInt && convertedValue <= secondInt) {
					return true;
				}
			}
		}

		// checking values
		if (values != null) {
			for (int j = 0; j < values.size(); j++) {
				int firstInt = (FieldFormatter.getInstance().parseWithPattern(values.get(j), f, f.getBufferText(),
						field.getOwner().getDocument().getContextIndex()));
				if (convertedValue == (firstInt)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Check if the value fits one of the values/ranges
	 * 
	 * @param ranges
	 * @param values
	 * @param value
	 * @return the value
	 */
	private StringBuilder checkValueInRanges(ArrayList<String> ranges, ArrayList<String> values, String value) {
		// convert the text value into a number that can
		// be compared to the ranges and/or the values
		Picture f = field.getFormat();

		int convertedValue = (FieldFormatter.getInstance().parseWithPattern(value, f, f.getBufferText(), field
				.getOwner().getDocument().getContextIndex()));

		// once the validation is acceptable change the changed flag to
		// false
		setChanged(false);

		if (ranges != null) {
			for (int j = 0; j < ranges.size() - 1; j++) {
				int firstInt = (FieldFormatter.getInstance().parseWithPattern(ranges.get(j++), f, f
						.getBufferText(), field.getOwner().getDocument().getContextIndex()));
				int secondInt = (FieldFormatter.getInstance().parseWithPattern(ranges.get(j), f, f.getBufferText(),
						field.getOwner().getDocument().getContextIndex()));

				if (convertedValue >= firstInt && convertedValue <= secondInt) {
					return new StringBuilder(value);
				}
			}
		}
		if (values != null) {
			for (int j = 0; j < values.size(); j++) {
				int firstInt = (FieldFormatter.getInstance().parseWithPattern(values.get(j), f, f.getBufferText(),
						field.getOwner().getDocument().getContextIndex()));
				if (convertedValue == (firstInt)) {
					return new StringBuilder(value);
				}
			}
		}

		throw sneakyThrow(new ValidationException(ErrorCodes.VALUE_OUT_OF_RANGE));
	}

	/**
	 * Verifies that the time is within one of the ranges or values
	 * 
	 * @param ranges
	 * @param values
	 * @param value
	 * @return the value
	 */
	private StringBuilder checkDateInRanges(ArrayList<String> ranges, ArrayList<String> values, String value) {
		Picture f = field.getFormat();
		int convertedValue = FieldFormatter.getInstance().parseToNumber(value, f, false);

		// once the validation is acceptable change the changed flag to
		// false
		setChanged(false);

		if (ranges != null) {
			for (int j = 0; j < ranges.size() - 1; j++) {
				int fromDate = FieldFormatter.getInstance().parseToNumber(ranges.get(j++), f, false);
				int toDate = FieldFormatter.getInstance().parseToNumber(ranges.get(j), f, false);

				if (convertedValue >= fromDate && convertedValue <= toDate) {
					return new StringBuilder(value);
				}
			}
		}
		if (values != null) {
			for (int j = 0; j < values.size(); j++) {
				if (convertedValue == FieldFormatter.getInstance().parseToNumber(values.get(j), f, false)) {
					return new StringBuilder(value);
				}
			}
		}

		throw sneakyThrow(new ValidationException(ErrorCodes.VALUE_OUT_OF_RANGE));
	}

	/**
	 * Checks whether the day of the date is valid for its month
	 * 
	 * @param date
	 *            The value to check
	 * @param fourDigit
	 *            selects the check by the day-of-year month index
	 * @return The date string
	 */
	private StringBuilder checkDateRange(String date, boolean fourDigit) throws ValidationException {
		int day = extractDatePart(date, false, false, true, false);
		// no month has less than 29 days
		if (day < 29 && !fourDigit) {
			return new StringBuilder(date);
		}

		int year = extractDatePart(date, true, false, false, false);
		int month = extractDatePart(date, false, true, false, false);

		if (!fourDigit) {
			if (String.valueOf(year).length() < 3)
				year = Integer.parseInt(buildYear(year).toString());

			// for a 'B' calendar the year is taken 543 years back
			if (day > daysInMonth(settings.charAt(field.getOwner().getForm().getTask().getContextIndex()) == 'B'
					? year - 543 : year, month))
				throw new ValidationException(ErrorCodes.INVALID_DATE); // Bad Dates
		} else {
			int monthIndex = findMonthIndex(year, day);
			if (monthIndex != month)
				throw new ValidationException(ErrorCodes.INVALID_DATE); // Bad Dates
		}
		return new StringBuilder(date);
	}

	/**
	 * Replaces the day of the week if needed
	 * 
	 * @param date
	 * @return
	 */
	private StringBuilder normalizeDay(String date) {
		// extract and reinsert the day of the week
		int origDOW = extractDatePart(date, false, false, false, true);
		FieldFormatter.DateParts dp = FieldFormatter.getInstance().createDateParts();
		int ord_date = FieldFormatter.getInstance().parseDateString(date, picture,
				field.getOwner().getDocument().getContextIndex());
		FieldFormatter.getInstance().computeDateFields(dp, ord_date, true,
				field.getOwner().getDocument().getContextIndex());
		int fixedDOW = dp.dayOfWeek;
		String res = (fixedDOW != origDOW) ? replacePart(date, fixedDOW) : date;
		return new StringBuilder(res);
	}

	/**
	 * Sets the era parts of the date
	 */
	private StringBuilder formatDateParts(String date) {
		FieldFormatter.DateParts dp = FieldFormatter.getInstance().createDateParts();
		int intDate = FieldFormatter.getInstance().parseDateString(date, picture,
				field.getOwner().getDocument().getContextIndex()); // parse date number
		FieldFormatter.getInstance().computeDateFields(dp, intDate, true,
				field.getOwner().getDocument().getContextIndex());
		int year = dp.year;
		int dayOfYear = dp.dayOfYear;
		int k = 0;

		String sShort = JapaneseCalendar.getEraName(year, dayOfYear, false);
		String sLong = JapaneseCalendar.getEraName(year, dayOfYear, true);

		StringBuilder posY1 = new StringBuilder();

		int year_of_era = JapaneseCalendar.getYearOfEra(year, dayOfYear);

		if (year_of_era <= 0)
			throw sneakyThrow(new ValidationException(ErrorCodes.INVALID_DATE));

		if (year_of_era <= 9)
			posY1.append("0");

		posY1.append(Integer.toString(year_of_era));

		String result = date;
		int skip = 0; // picture chars without a counterpart in the date
		while (true) {
			int j = k + skip;
			if (j >= picture.length())
				return new StringBuilder(result);

			switch (picture.charAt(j)) {
			case '\u0017':
				result = TextWidthUtils.replaceAt(result, sShort, k + 1, 1);
				break;
			case '\u0018':
				result = TextWidthUtils.replaceAt(result, sLong, k + 1, 1);
				skip++;
				break;
			case '\u0019':
				k++;
				result = TextWidthUtils.replaceAt(result, sLong, k, 2);
				skip += 2;
				break;
			case '\u001a': {
				String yearOfEra = posY1.toString();
				k++;
				result = TextWidthUtils.replaceAt(result, yearOfEra, k, 2);
				break;
			}
			default:
				if (k < result.length() && !TextWidthUtils.isDoubleByteChar(result.charAt(k))
						&& TextWidthUtils.isDoubleByteChar(picture.charAt(j)))
					skip++;
				break;
			}
			k++;
		}
	}

	/**
	 * Returns the number of days in a month for the given year
	 * 
	 * @param year
	 *            - use the year to find the number of days (account for a leap year)
	 * @param month
	 *            - return the number of days of this month
	 * @return
	 */
	private int daysInMonth(int year, int month) {
		int[] daysArray = { 0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
		if (((year % 4 == 0) && !(year % 100 == 0) || (year % 400 == 0)) && month == 2)
			daysArray[month] = daysArray[month] + 1; // february of a leap year

		return daysArray[month];
	}

	/**
	 * Find the index of the month of the given day of the year
	 * 
	 * @param year
	 * @param daysFromStartOfMonth
	 * @return
	 */
	private int findMonthIndex(int year, int daysFromStartOfMonth) {
		int monthIndex;
		boolean isLeap = (year % 4 == 0) && !(year % 100 == 0) || (year % 400 == 0);

		for (monthIndex = 0; monthIndex < MonthDays.ACCUMULATED_DAYS.length; monthIndex++) {
			if (!isLeap) {
				if (MonthDays.ACCUMULATED_DAYS[monthIndex] >= daysFromStartOfMonth)
					return monthIndex;
			} else if (monthIndex < 2) {
				if (MonthDays.ACCUMULATED_DAYS[monthIndex] >= daysFromStartOfMonth)
					return monthIndex;
			} else if (MonthDays.ACCUMULATED_DAYS[monthIndex] + 1 >= daysFromStartOfMonth) {
				// a leap year has one more day from the end of February on
				return monthIndex;
			}
		}

		return monthIndex;
	}

	/**
	 * Extracts one of the date parts (year, month, day or day of the week) from the string
	 * 
	 * @param date
	 * @param fetchYear
	 * @param fetchMonth
	 * @param fetchDay
	 * @param fetchDOW
	 * @return
	 */
	private int extractDatePart(String date, boolean fetchYear, boolean fetchMonth, boolean fetchDay, boolean fetchDOW) {
		int picLength = TextWidthUtils.isJapaneseLocale() ? TextWidthUtils.getMatchedLength(date, picture)
				: Math.min(date.length(), picture.length());
		int valCursor = 0;
		int skip = 0; // picture chars without a counterpart in the date
		boolean found = false;
		String part = null; // contains the date's part
		int numReps = 0;
		int picType = 13;
		boolean isEra = false;

		while (valCursor + skip < picLength && !found) {
			int j = valCursor + skip;

			// check if the char in the picture is a Date related directive
			if (isFormatDirective(picture.charAt(j))) {
				switch (picture.charAt(j)) {
				case '\u0005':
					if (fetchYear) {
						part = date.substring(valCursor, valCursor + 2);
						found = true;
					}
					valCursor++;
					break;
				case '\u0006':
					if (fetchYear) {
						part = date.substring(valCursor, valCursor + 4);
						found = true;
					}
					valCursor += 3;
					break;
				case '\u0007':
					if (fetchMonth) {
						part = date.substring(valCursor, valCursor + 2);
						found = true;
					}
					valCursor++;
					break;
				case '\b':
					numReps = countRepeats(j, 8);
					if (fetchMonth) {
						part = date.substring(valCursor, valCursor + numReps);
						found = true;
					} else {
						valCursor += numReps - 1;
						numReps = 0;
					}
					break;
				case '\t':
					if (fetchDay) {
						part = date.substring(valCursor, valCursor + 2);
						found = true;
					} else
						valCursor++;
					break;
				case '\n':
					if (fetchDay) {
						part = date.substring(valCursor, valCursor + 3);
						found = true;
					} else
						valCursor += 2;
					break;
				case '\u000b':
					if (fetchDay) {
						part = date.substring(valCursor, valCursor + 2);
						found = true;
					}
					valCursor += 3;
					break;
				case '\f':
					if (fetchDOW) {
						part = date.substring(valCursor, valCursor + 1);
						found = true;
					}
					break;
				case '\r':
					numReps = countRepeats(j, 13);
					if (fetchDOW) {
						part = date.substring(valCursor, valCursor + numReps);
						found = true;
					} else {
						valCursor += numReps - 1;
						numReps = 0;
					}
					break;
				case '\u0017':
					isEra = true;
					break;
				case '\u0018':
					skip++;
					isEra = true;
					break;
				case '\u0019':
					skip += 2;
					valCursor++;
					isEra = true;
					break;
				case '\u001a':
					if (fetchYear) {
						part = date.substring(valCursor, valCursor + 2);
						found = true;
					}
					valCursor++;
					break;
				case '\u001b': {
					numReps = countRepeats(j, 27);
					int nameLength = numReps / 2;
					if (valCursor + nameLength < date.length()) {
						part = date.substring(valCursor, valCursor + nameLength);
						skip += numReps - part.length();
					}
					if (fetchDOW) {
						found = true;
						picType = 27;
					} else
						part = null;
					valCursor += numReps - 1;
					break;
				}
				default:
					break;
				}
			}
			valCursor++;
		}

		if (part == null) {
			Calendar cal = Calendar.getInstance();
			cal.get(Calendar.YEAR);
			if (fetchYear) {
				// use the current year
				return cal.get(Calendar.YEAR);
			}
			return 1;
		}

		part = part.trim();

		int result = numReps;
		if (numReps <= 0) {
			// skip the leading zeroes and blanks
			while (part.startsWith("0") || part.startsWith(" "))
				part = part.substring(1);
			result = part.length() == 0 ? 0 : Integer.parseInt(part);
		} else if (fetchMonth) {
			result = parseDatePart(part, numReps, 8);
		} else if (fetchDOW) {
			result = parseDatePart(part, numReps, picType);
		}

		// add the first year of the era
		if (fetchYear && isEra) {
			int eraYear = JapaneseCalendar.parseEraYear(date, picture);
			if (eraYear == 0)
				return 0;
			result += eraYear - 1;
		}

		return result;
	}

	/**
	 * Replaces the day of the week in the result String
	 * 
	 * @param result
	 * @param number
	 *            the day of the week
	 * @return The new string
	 */
	private String replacePart(String result, int number) {
		String dateToReplace = number + "";
		int k = 0;
		int skip = 0; // picture chars without a counterpart in the result
		boolean done = false;

		while (true) {
			int j = k + skip;
			if (j >= picture.length() || done)
				return result;

			if (isFormatDirective(picture.charAt(j))) {
				char directive = picture.charAt(j);
				if (directive != '\u001b') {
					switch (directive) {
					case '\f':
						result = result.substring(0, k) + dateToReplace + result.substring(k + 1);
						done = true;
						break;
					case '\r': {
						int rep = countRepeats(j, 13);
						String sPart1 = result.substring(0, k);
						String sPart2 = result.substring(k + rep);
						dateToReplace = StringPadCache.getDayNames("7")[number];

						// fit the name to the picture length
						if (dateToReplace.length() > rep) {
							dateToReplace = dateToReplace.substring(0, rep);
						} else if (dateToReplace.length() < rep) {
							for (; dateToReplace.length() < (rep); dateToReplace += " ") {
							}
						}

						result = sPart1 + dateToReplace + sPart2;
						done = true;
						break;
					}
					default:
						if (TextWidthUtils.isDoubleByteLocale() && k < result.length()
								&& !TextWidthUtils.isDoubleByteChar(result.charAt(k))
								&& TextWidthUtils.isDoubleByteChar(picture.charAt(j)))
							skip++;
						break;
					}
				} else {
					int rep = countRepeats(j, 27);
					String sPart1 = result.substring(0, k);
					String sPart2 = result.substring((rep / 2) + k);

					dateToReplace = TextWidthUtils.fitToWidth(JapaneseCalendar.getWeekDayName(number), rep);

					result = sPart1 + dateToReplace + sPart2;
					done = true;
				}
			}
			k++;
		}
	}

	/**
	 * Compute the number of digits in the string before a delimiter
	 * 
	 * @param value
	 * @param startPos
	 *            the start position for computing the length in the string
	 * @param deliLimiter
	 *            the string used to find the end of the count
	 * @return the number of digits before the delimiter
	 */
	private int countDigitsBefore(String value, int startPos, String deliLimiter) {
		int lim = value.indexOf(deliLimiter, startPos);
		// if the deliLimiter does not exist - use the length of the string
		if (lim < 0)
			lim = value.length();
		int dCounter = 0;
		while (startPos < lim)
			if (Character.isDigit(value.charAt(startPos++)))
				dCounter++;
		return dCounter;
	}

	/**
	 * Checks whether the value matches the null display of the task field
	 * 
	 * @return
	 */
	private boolean matchesFieldValue() {

		TaskField dataField = field.getOwner().getDataField(); // gets task field
		if (!dataField.isNullAllowed()
				|| !dataField.hasNullDisplay())
			return false;
		return dataField.getNullDisplay().equals(value);
	}

	/**
	 * Returns the numeric value of the leading number in s.
	 * 
	 * @param s
	 *            the string to be parsed. It can contain text or numbers
	 * @return double value of the string
	 */
	private double parseNumericPrefix(String s) {
		int i = 0;
		boolean done = false, number = false, fraction = false, signed = false;
		while (i < s.length() && !done) {
			char ch = s.charAt(i);
			if (ch >= '0' && ch <= '9') {
				number = true;
			} else {
				switch (ch) {
				case '.':
					if (fraction || (signed && !number)) {
						done = true;
					}
					fraction = true;
					break;
				case '-':
					if (number || fraction || signed) {
						done = true;
					}
					signed = true;
					break;
				case ' ':
					if (number || fraction || signed) {
						done = true;
					}
					break;
				default:
					done = true;
				}
			}
			i++;
		}
		if (done)
			i--;
		return i > 0 ? Double.parseDouble(s.substring(0, i)) : Double.NEGATIVE_INFINITY;
	}

	/**
	 * Filter numeric chars only
	 * 
	 * @param str
	 *            string to be filtered
	 * @return filtered string
	 */
	private String filterNumericChars(String str) {
		StringBuilder text = new StringBuilder(str.length());
		int i = 0;
		boolean fraction = false;

		while ((i < numericText.length()) && (i < str.length())) {

			char ch = str.charAt(i);
			DecimalFormatSymbols decimal_format_symbols = ((DecimalFormat) DecimalFormat.getInstance())
					.getDecimalFormatSymbols();
			if (TextWidthUtils.isDigit(ch))
				text.append(ch);
			// the first decimal separator
			else if (ch == (settings.currentChar()) && !fraction) {
				text.append(decimal_format_symbols.getDecimalSeparator());
				fraction = true;
			} else if (ch == '-' && field.isRequired()) {
				text.append(decimal_format_symbols.getMinusSign());
			}
			i++;
		}
		// The input contains no numeric chars
		if (text.toString().length() == 0) {
			showError(ErrorCodes.BAD_VALUE, false);
			setChanged(true);
		}

		return text.toString();
	}

	/**
	 * Formats and validates the Time field
	 * 
	 * @return
	 */
	private String formatTime() throws ValidationException {
		StringBuilder result = new StringBuilder(); // will contain the result
		int k = 0; // for representing the value string

		for (int i = 0; i < picture.length(); i++) {
			// check if the char in the picture is a time directive
			if (isSeparatorDirective(picture.charAt(i))) {
				switch (picture.charAt(i)) {
				case '\u000e':
					k = appendTimePart(k, result, 14);
					break;
				case '\u000f':
					k = appendTimePart(k, result, 15);
					break;
				case '\u0010':
					k = appendTimePart(k, result, 16);
					break;
				case '\u0011':
					k = appendAmPm(k, result);
					break;
				case '\u0015': {
					k = appendTimePart(k, result, 21);
					break;
				}
				}
				// the directive takes two picture chars
				i++;
			}
			// copy the picture char and skip it in the value
			else {
				result.append(picture.charAt(i));

				if (value.indexOf("" + picture.charAt(i), k) != -1) {
					k = value.indexOf("" + picture.charAt(i), k);
					k++;
				}
			}
		}

		if (field.getRanges() != null || field.getValues() != null) {
			return checkDateInRanges(field.getRanges(), field.getValues(), result.toString()).toString();
		}
		return result.toString();
	}

	/**
	 * Appends a two-digit time part taken from the value
	 * 
	 * @param valCursor
	 * @param result
	 * @param type
	 * @return the position in the value after the part
	 */
	private int appendTimePart(int valCursor, StringBuilder result, int type) throws ValidationException {
		StringBuilder fieldString = new StringBuilder();

		// move to the first digit in the value
		int firstDigit = valCursor;
		for (; firstDigit < value.length() && !(TextWidthUtils.isDigit(value.charAt(firstDigit))); firstDigit++)
			;

		// no digits left: append 00
		if (firstDigit == value.length()) {
			result.append("00");
			return valCursor;
		}

		// get the required digits (2)
		int n;
		for (n = firstDigit; n < firstDigit + 2 && n < value.length(); n++)
			if (TextWidthUtils.isDigit(value.charAt(n)))
				fieldString.append(value.charAt(n));
			else {
				// a single digit gets a leading 0
				fieldString.insert(0, new char[] { '0' });
				break;
			}

		if (n == value.length() && n == firstDigit + 1)
			fieldString.insert(0, new char[] { '0' });
		else if (n == value.length() && n == firstDigit)
			fieldString.append("00");

		int min = Integer.parseInt(fieldString.toString());
		// invalid minutes and seconds
		if ((min < 0 || (min > 59 && type == 15)) || (min > 59 && type == 16))
			throw new ValidationException(ErrorCodes.INVALID_TIME);

		// hours: convert to 12 hour time when the picture has AM/PM
		if (type == 14) {
			boolean Check_AmPm = hasAmPmDirective();
			String amPmSign = null;

			if ((min >= 12 || min == 0) && Check_AmPm) {
				int h = min % 24;
				pmFlag = (h >= 12 && h < 24);
				h = (h > 12) ? h - 12 : (h == 0) ? 12 : h;
				amPmSign = (h <= 9) ? "0" + h : h + "";
			} else if (min > 99 && !Check_AmPm) {
				amPmSign = "99";
			}

			if (amPmSign != null) {
				fieldString.delete(0, fieldString.length());
				fieldString.append(amPmSign);
			}

		}

		result.append(fieldString.toString());

		return n;
	}

	/**
	 * Checks if the picture contains an AM/PM specifier
	 * 
	 * @return
	 */
	private boolean hasAmPmDirective() {
		boolean result = false;
		for (int i = 0; i < picture.length(); i++)
			if (picture.charAt(i) == '\u0011') {
				result = true;
				break;
			}
		return result;
	}

	/**
	 * Displays an error in a message box
	 * 
	 * @param errorCode
	 */
	private void showError(String errorCode, boolean showMsg) {
		StringBuilder strResult = new StringBuilder("");
		if (errorCode.equals(ErrorCodes.VALUE_TOO_LARGE)) {
			// the message gets the allowed number of digits
			Picture f = field.getFormat();
			strResult.append(StringUtils2.replaceNth(StringUtils2.replaceNth(Log.getMessageString(errorCode), "%d", 1,
					Integer.toString(f.getIntegerPadding())), "%d", 1, Integer.toString(f.getFractionalWidth())));
		} else {
			strResult.append(Log.getMessageString(errorCode));
			if (errorCode.equals(ErrorCodes.VALUE_OUT_OF_RANGE) && field.getRulesText() != null) {
				String text = StringUtils2.replaceAllOccurrences(field.getRulesText(), "\\ ", " ");
				strResult.append(StringUtils2.convertSpecialChars(text, '\u0003'));
			}
		}

		if (field.getOwner() != null) {
			ControlType controlType = field.getOwner().getCtrlType();
			if (controlType != ControlType.CTRL_TYPE_BUTTON && controlType != ControlType.CTRL_TYPE_RADIO
					&& !field.getOwner().isComboOrList()) {
				try {
					GuiCommands.messageBox(null, "",
							ClientContext.getInstance().getLanguageData().translate(strResult.toString()), 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (showMsg) {
			setChanged(true);
		}
	}

	/**
	 * Replace a part of the value in place
	 * 
	 * @param newValue
	 *            - new value to set
	 * @param cursor
	 *            contains the position in the value to edit
	 */
	private void replaceValueAt(String newValue, int cursor) {
		value = value.substring(0, cursor) + newValue + value.substring(cursor + newValue.length());
	}

	/**
	 * Initialize object according to the details given
	 * 
	 * @param fieldDetails
	 *            the details of the field that is being validated
	 */
	private void initialize(ValidationDetails fieldDetails) {
		field = fieldDetails;
		field.setFlagged(false);
		pmFlag = false;
		Picture f = field.getFormat();
		originalValue = field.getName();
		value = field.getValue();
		if (value == null)
			value = "";
		if (originalValue == null)
			originalValue = "";

		if (f != null && f.getType() != FieldType.BLOB && f.getType() != FieldType.BLOB_VECTOR) {
			picture = f.getBufferText();
			picture = picture.substring(0, f.getCurrentLength());
		}

	}

	/**
	 * Returns the index of the first char in the string which is not a picture directive
	 * 
	 * @param text
	 *            the text to be checked
	 */
	private int findUnmaskedIndex(String text) {
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (!isPrefixDirective(c) && !isFormatDirective(c) && !isNumberPlaceDirective(c) && !isOptionalDirective(c)
					&& !isSeparatorDirective(c))
				return i;
			i++;
		}
		return -1;
	}

	/**
	 * Sets the validation flag of the field unless it is already set
	 */
	private void setChanged(boolean val) {
		if (field.isValid()) {
			return;
		}
		field.setValid(val);
	}

	/**
	 * Returns whether the given data type is editable
	 * 
	 * @param type data type
	 * @return is this type editable
	 */
	public static boolean isEditableType(FieldType type) {
		switch (type.ordinal()) {
		case 1:
		case 7:
		case 9:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Gets the data type associated to the given view
	 * 
	 * @param view an Android UI view
	 * @return data type
	 */
	public static FieldType getViewType(View view) {

		ViewTag tag = (ViewTag) view.getTag();
		if (tag != null && tag.getControlData() != null) {
			return tag.getControlData().getField().getType();
		}
		return FieldType.NONE;
	}

	/**
	 * Checks whether the text fits the picture of the text box's control
	 * 
	 * @param view the text box
	 * @param text the text to check
	 * @return true if the text fits
	 */
	public static boolean fitsMaxLength(MgTextBox view, String text) {
		ControlBase ctrl = (ControlBase) ControlDataStore.getInstance().findInfo(view).getControl();

		boolean fits = false;

		try {
			if (ctrl.isEditable()) {
				FieldType type = getViewType(view);
				// blobs have no length limit
				if (type == FieldType.BLOB) {
					return true;
				}
				String result = ctrl.getDisplayTokens().getBufferText();
				switch (type) {
				case ALPHA:
					if (TextWidthUtils.getDisplayWidth(text) <= TextWidthUtils.getDisplayWidth(result)) {
						break;
					}
					return fits;
				case UNICODE:
				case NUMERIC:
					if (text.length() <= result.length()) {
						break;
					}
					return fits;
				default:
					return fits;
				}
				fits = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return fits;
	}

	/**
	 * directives for alphas
	 */
	public static boolean isPrefixDirective(char ch) {
		switch (ch) {
		case '\u0001':
		case '\u0002':
		case '\u0003':
		case '\u0004':
		case '\u001c':
		case '\u001e':
		case '\u001f':
		case '\u001d':
			return true;
		default:
			return false;
		}
	}

	/**
	 * directives for dates
	 */
	private boolean isFormatDirective(char ch) {
		switch (ch) {
		case '\u0005':
		case '\u0006':
		case '\u0007':
		case '\b':
		case '\t':
		case '\n':
		case '\u000b':
		case '\f':
		case '\r':
		case '\u0012':
		case '\u0013':
		case '\u0014':
		case '\u001a':
		case '\u0017':
		case '\u0018':
		case '\u0019':
		case '\u001b':
			return true;
		default:
			return false;
		}
	}

	/**
	 * date directives that are filled with digits
	 */
	private boolean isDigitDirective(char ch) {
		switch (ch) {
		case '\u0005':
		case '\u0006':
		case '\u0007':
		case '\t':
		case '\n':
		case '\u000b':
		case '\f':
		case '\u0012':
		case '\u0013':
		case '\u0014':
		case '\u001a':
		case '\u0017':
		case '\u0018':
		case '\u0019':
		case '\u001b':
			return true;
		default:
			return false;
		}
	}

	/**
	 * directive for a number place
	 */
	private boolean isNumberPlaceDirective(char ch) {
		if (ch == '\u0004') {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * directive for optional character in field's content
	 */
	private boolean isOptionalDirective(char ch) {
		if (ch == '\u0001') {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * directives for time
	 */
	private boolean isSeparatorDirective(char ch) {
		switch (ch) {
		case '\u000e':
		case '\u000f':
		case '\u0010':
		case '\u0011':
		case '\u0015':
			return true;
		default:
			return false;
		}
	}

	/**
	 * Throws the given exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * @return true for numbers, whose focused text box shows the value plainly formatted (a picture
	 *         of the box's whole digits and decimals); a date or time keeps its picture's text
	 */
	public static boolean requiresFormatting(FieldType type) {
		return type == FieldType.NUMERIC;
	}
}
