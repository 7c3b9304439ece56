package com.torrazo.unipaas.management.data;

import com.prirara.java.elemnts.NumberConverter;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.Log;
import com.torrazo.unipaas.management.cursor.TextCursor;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.util.DataTypes;
import com.torrazo.util.DisplayScale;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.Logger;
import com.torrazo.util.TextWidthUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

public class PackedDecimal {
	public PackedDecimal() {
		loadSettings();
		setNaN();
	}

	public PackedDecimal(PackedDecimal other) {
		loadSettings();
		digits = new byte[other.digits.length];
		copyInto(other.digits, digits, 0);
	}

	public PackedDecimal(String hex) {
		loadSettings();

		try {
			for (int i = 0; i < digitCount; i++)
				digits[i] = (byte) ((TextUtils.hexDigitValue(hex.charAt(2 * i)) << 4)
						+ TextUtils.hexDigitValue(hex.charAt(2 * i + 1)));
		} catch (Exception ex) {
			Log.writeError(ex.getMessage());
			setNaN();
		}
	}

	public PackedDecimal(short[] array, int startIndex, int length) {
		this();
		for (int i = 0; i < length; i++)
			digits[i] = (byte) array[i + startIndex];
	}

	public PackedDecimal(byte[] hex, int startIndex, int length) {
		this();
		short value[] = new short[hex.length];
		for (int i = 0; i < hex.length; i++)
			value[i] = (short) (hex[i] >= 0 ? hex[i] : 256 + hex[i]);
		for (int i = 0; i < length; i++)
			digits[i] = (byte) value[i + startIndex];
	}

	public PackedDecimal(byte[] array) {
		this(array, 0, array.length);
	}

	public PackedDecimal(String value, Picture picture, int maxSize) {
		this();
		parseFormatted(value, picture, maxSize);
	}

	public final String formatPicture(Picture picture) {
		return formatDisplay(picture);
	}

	/**
	 * Reads parsing configuration from the global text cursor: decimal point
	 * marker, group separator and digit count.
	 * 
	 */
	private void loadSettings() {
		TextCursor cursor = ClientManager.getEventManager();
		decimalPoint = cursor.currentChar();
		groupSeparator = cursor.advance();
		digitCount = cursor.position();
	}

	/**
	 * 
	 * @Description Converts each of the bytes in digits to hex represenation
	 *              and returns a new string contains the concatenated result.
	 * @return a new string contains the hex representation of digits.
	 */
	public final String toHex() {
		char[] result = new char[2 * digitCount];
		for (int i = 0; i < digitCount; i++) {
			int value = digits[i] & 0xff;
			result[2 * i] = hexDigits[value >>> 4];
			result[2 * i + 1] = hexDigits[value & 0x0F];
		}
		return new String(result);
	}

	/**
	 * Parses a formatted numeric string into the decimal value according to its
	 * associated picture. Handles the sign texts of the picture, integer and
	 * fractional parts and grouped thousands. The final value is stored in this
	 * object using either integer or decimal representation.
	 * 
	 */
	private void parseFormatted(String inputText, Picture pic, int maxLen) {
		String originalText = "";
		String signText = "";
		boolean rawMode = pic == null;
		String signCandidate;
		boolean negativeSigned;
		boolean hasTrailingSign;
		int signLen;
		Picture activePic;
		if (!rawMode) {
			originalText = pic.getBufferText();
			if (inputText.length() > pic.getCurrentLength()) {
				signCandidate = inputText.substring(0, pic.getCurrentLength());
			} else {
				signCandidate = inputText;
			}
			negativeSigned = pic.isNegativeSigned();
			if (negativeSigned) {
				signText = pic.getPrefixText();
				String positivePrefix = pic.getIntegerText();
				String negativeSuffix = pic.getSuffixText();
				String positiveSuffix = pic.getFractionText();
				boolean prefixesDiffer = !(signText.length() == positivePrefix.length()
						&& (signText.length() == 0 || signText.equals(positivePrefix)));
				hasTrailingSign = (prefixesDiffer ? signText : negativeSuffix).length() == 0;
				if (hasTrailingSign) {
					signText = prefixesDiffer ? positivePrefix : positiveSuffix;
				} else if (!prefixesDiffer) {
					signText = negativeSuffix;
				}
				signLen = signText.length();
			} else {
				signLen = 0;
				hasTrailingSign = false;
			}
			activePic = pic;
		} else {
			activePic = new Picture("", DataTypes.FieldType.NUMERIC, maxLen);
			signCandidate = inputText;
			negativeSigned = false;
			signLen = 0;
			hasTrailingSign = false;
		}

		String digitsStr = "";
		int idx = 0;
		int signStatus = 0;
		int totalDigits = 0;
		boolean cursorFractionStarted = false;
		int digitsAfterPoint = 0;

		while (idx < signCandidate.length()) {
			// Only the data positions of the mask are parsed.
			if (rawMode || originalText.charAt(idx) == '\u0004') {
				char ch = signCandidate.charAt(idx);
				if (TextWidthUtils.isDigit(ch)) {
					totalDigits++;
					digitsStr += ch;
					if (cursorFractionStarted) {
						digitsAfterPoint++;
					}
				} else if (ch == decimalPoint) {
					digitsStr += decimalPoint;
					cursorFractionStarted = true;
				} else if (ch != groupSeparator) {
					if (negativeSigned && signStatus == 0) {
						int j = idx;
						int k = 0;
						while (true) {
							if (j < signCandidate.length() && k < signLen) {
								if (!rawMode && originalText.charAt(j) != '\u0004') {
									j++;
									continue;
								}
								char signChar = signCandidate.charAt(j);
								if (signChar == signText.charAt(k)) {
									k++;
									j++;
									continue;
								}
								if ((signChar != '-' || hasTrailingSign) && (signChar != '+' || !hasTrailingSign)) {
									signStatus = -1;
									break;
								}
							}
							signStatus = 1;
							break;
						}

						if ((k > 0) && (k < signLen))
							signStatus = -1;
					} else if (idx == 0) {
						String prefixText = activePic.getPrefixText();
						if (prefixText.length() > 0 && signCandidate.startsWith(prefixText)) {
							idx = idx + activePic.getPrefixText().length();
							continue;
						} else {
							String intText = activePic.getIntegerText();
							if (intText.length() > 0 && signCandidate.startsWith(intText)) {
								idx = idx + activePic.getIntegerText().length();
								continue;
							}
						}
					} else {
						String suffixText = activePic.getSuffixText();
						if (suffixText.length() > 0 && signCandidate.endsWith(suffixText)) {
							idx = idx + activePic.getSuffixText().length();
							continue;
						} else {
							String fracText = activePic.getFractionText();
							if (fracText.length() > 0 && signCandidate.endsWith(fracText)) {
								idx = idx + activePic.getFractionText().length();
								continue;
							}
						}
					}
				}
			}
			idx++;
		}

		if (signStatus == 0 && hasTrailingSign) {
			signStatus = 1;
		}

		boolean negativeSign = signStatus == 1 && !hasTrailingSign || signStatus != 1 && hasTrailingSign;

		char sign = (negativeSign) ? '-' : ' ';

		if ((digitsAfterPoint > 0) || (totalDigits > 9)) {
			parseDigits(sign + digitsStr);
		} else {
			int value = parseInt(digitsStr) * ((negativeSign) ? -1 : 1);
			setInt(value);
		}
	}

	public final void parseDigits(String value) {
		String allDigits = "";
		int digitsAfterGroups = 0;
		int significantDigits = 0;
		int zerosAfterPoint = 0;
		boolean decimalEncountered = false;
		boolean isNegative = false;
		for (int i = 0; i < value.length(); ++i) {
			char temp = value.charAt(i);
			if (TextWidthUtils.isDigit(temp)) {
				// Leading zeros are not stored.
				if ((significantDigits > 0) || (temp != '0')) {
					significantDigits++;
					allDigits += temp;

					if (!decimalEncountered) {
						digitsAfterGroups++;
					}
				} else {
					// Zeros right after the decimal point only shift the
					// exponent.
					if (decimalEncountered) {
						zerosAfterPoint++;
					}
				}

			} else if (temp == decimalPoint) {
				decimalEncountered = true;
			} else if (temp == '-') {
				isNegative = true;
			}
		}

		setNaN();

		if (significantDigits == 0) {
			return;
		}

		int index = 0;
		int totalLen = digitsAfterGroups + zerosAfterPoint;
		if ((totalLen & 1) != 0) {
			digits[1] = (byte) (allDigits.charAt(0) - '0');
			index = 1;
		}

		int bcdIndex = index + 1;

		int lastIndex = Math.min(significantDigits, 2 * (digitCount - 1) - index);

		while (index < lastIndex) {
			byte leftDigit = toByte(allDigits.charAt(index++) - '0');
			byte rightDigit;
			if (index < lastIndex)
				rightDigit = toByte(allDigits.charAt(index++) - '0');
			else
				rightDigit = toByte(0);
			digits[bcdIndex++] = toByte(unsigned(leftDigit) * 10 + unsigned(rightDigit));
		}

		// Find exponent
		if (digitsAfterGroups > 0) {
			digits[0] = toByte(exponentBias + ((digitsAfterGroups + 1) >> 1));
		} else {
			digits[0] = toByte(exponentBias - (zerosAfterPoint >> 1));
		}

		if (isNegative) {
			digits[0] |= signBit;
		}
	}

	public final void setInt(int value) {
		setNaN();
		if (value == 0)
			return;
		ByteBuffer byteBuffer = ByteBuffer.allocate(4);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(value);

		byte[] bytes = byteBuffer.array();

		for (int i = 0; i < 4; i++) {
			digits[1 + i] = bytes[i];
		}
	}

	public final int parseInt(String s) {
		int value = 0;
		for (int i = 0; i < s.length(); ++i) {
			if (TextWidthUtils.isDigit(s.charAt(i))) {
				value = value * 10 + (s.charAt(i) - '0');
			}
		}
		return value;
	}

	public final String formatDisplay(Picture pic) {
		return applyPicture(pic);
	}

	protected final String applyPicture(Picture picture) {
		int bufLen = 128;
		char buf[] = new char[bufLen];
		int maxSize = picture.getCurrentLength();
		boolean useIntegerFormat = picture.isNegativeSigned() && isNegative() ? false : true;

		int prefixLen = (useIntegerFormat) ? picture.getIntegerText().length() : picture.getPrefixText().length();
		int suffixLen = (useIntegerFormat) ? picture.getFractionText().length() : picture.getSuffixText().length();

		boolean signLeft = picture.isSignLeft();
		boolean padded = picture.isPadded();
		int literalLen = picture.getLiteralLength();

		String rawBuf = picture.getBufferText().substring(0, maxSize);
		char bufText[] = rawBuf.toCharArray();
		char inBuf[];
		boolean bufFilled = !signLeft && (literalLen <= 0);
		if (bufFilled) // The mask itself is filled and returned.
			inBuf = bufText;
		else {
			inBuf = buf;
		}

		int padCount = maxSize - prefixLen - suffixLen;

		String cutOut = new String(inBuf, prefixLen, inBuf.length - prefixLen);
		char toFill[] = cutOut.toCharArray();

		int digitsLen;
		if (isNaN()) {
			digitsLen = fitInt(toInt(), toFill, padCount, picture);
		} else {
			digitsLen = fitDigits(toFill, padCount, picture);
		}

		// Copy value to the buffer
		for (int i = prefixLen; i < inBuf.length; i++)
			inBuf[i] = toFill[i - prefixLen];

		// Not enough room: the whole field shows the overflow character.
		if (digitsLen < literalLen) {
			char result[] = new char[maxSize];
			for (int i = 0; i < maxSize; i++)
				result[i] = (digitsLen == -2) ? picture.getZeroChar() : '*';

			return new String(result);
		}

		int indent = prefixLen;
		if (literalLen > 0) {
			digitsLen -= literalLen;
			indent += literalLen;
			padCount -= literalLen;
		}

		char fillChar = ' ';
		if (padded) {
			fillChar = picture.getPadChar();
			if (signLeft) { // fill the rest (right side) with pad character
				for (int i = 0; i < digitsLen; i++)
					inBuf[indent + padCount + i] = fillChar;
				indent += digitsLen;
			} else {
				// fill the space till the begining of the digits
				for (int i = 0; i < digitsLen; i++)
					inBuf[indent + i] = fillChar;
			}
		} else { // Not padded text
			indent += digitsLen;
			padCount -= digitsLen;
		}

		if (suffixLen > 0) {
			if (!useIntegerFormat)
				cutOut = picture.getSuffixText();
			else
				cutOut = picture.getFractionText();
			if (suffixLen == 1)
				inBuf[indent + padCount] = cutOut.charAt(0);
			else
				for (int i = 0; i < suffixLen; i++)
					inBuf[indent + padCount + i] = cutOut.charAt(i);
			padCount += suffixLen;
		}

		if (prefixLen > 0) {
			indent -= prefixLen;
			padCount += prefixLen;
			if (!useIntegerFormat)
				cutOut = picture.getPrefixText();
			else
				cutOut = picture.getIntegerText();
			if (prefixLen == 1)
				inBuf[indent] = cutOut.charAt(0);
			else
				for (int i = 0; i < prefixLen; i++)
					inBuf[indent + i] = cutOut.charAt(i);
		}

		if (!padded) {
			int bytesWidth = inBuf.length;
			if (signLeft) {
				for (int i = 0; i < digitsLen; i++)
					if (indent + padCount + i < bytesWidth)
						inBuf[indent + padCount + i] = fillChar;
					else
						break;
			} else {
				indent -= digitsLen;
				for (int i = 0; i < digitsLen; i++)
					if (indent + i < bytesWidth)
						inBuf[indent + i] = fillChar;
					else
						break;
			}
		}

		if (bufFilled)
			return new String(inBuf);
		if (literalLen == 0) {
			rawBuf = new String(inBuf, indent, maxSize);
			return rawBuf;
		}

		for (int i = 0, k = indent; i < maxSize && k < inBuf.length; i++)
			if (bufText[i] == '\u0004') {
				bufText[i] = inBuf[k++];
			}
		rawBuf = new String(bufText);
		return rawBuf;
	}

	/**
	 * Writes the integer representation of this number into the destination
	 * buffer according to the picture settings (separators and fraction
	 * width). Returns the index of the first written character, -1 if there is
	 * no room, or -2 for a zero value of a zero-fill picture.
	 * 
	 */
	protected final int fitInt(int intValue, char[] buffer, int maxWidth, Picture picture) {
		int leftPtr;
		if (intValue < 0)
			intValue = -intValue;

		boolean useSeparator = picture.isCommaSeparated();
		int fracRoom = Math.min(picture.getFractionalWidth(), maxWidth - 1);

		// Room for the decimal point and the fraction digits.
		if (fracRoom > 0)
			maxWidth -= fracRoom + 1;

		if (intValue == 0 && !picture.isLeadingDecimal()) {
			if (picture.isZeroFill())
				return -2;
			if (maxWidth == 0)
				return -1;
			leftPtr = maxWidth - 1;
			buffer[leftPtr] = '0';
		} else {
			leftPtr = maxWidth;
		}

		// Writing digits after decimal point.
		if (fracRoom > 0) {
			buffer[maxWidth] = decimalPoint;
			for (int i = 0; i < fracRoom; i++)
				buffer[maxWidth + i + 1] = '0';
		}

		int digitsInGroup = 0;
		int digit;
		while (intValue > 0) {
			leftPtr--;
			if (useSeparator) {
				if (digitsInGroup == 3) {
					if (leftPtr < 0)
						return -1;
					buffer[leftPtr] = groupSeparator;
					leftPtr--;
					digitsInGroup = 0;
				}
				digitsInGroup++;
			}

			if (leftPtr < 0)
				return -1;

			digit = intValue % 10;
			buffer[leftPtr] = (char) (digit + '0');
			intValue /= 10;
		}
		return leftPtr;
	}

	/**
	 * Formats the packed decimal digits into the given buffer, respecting the
	 * picture rules (grouping, fraction width, rounding). Returns the index of
	 * the first written character, -1 if there is no room, or -2 for a zero
	 * value of a zero-fill picture.
	 */
	protected final int fitDigits(char[] buffer, int maxWidth, Picture picture) {
		boolean useSeparator = picture.isCommaSeparated();
		int fracRoom = picture.getFractionalWidth();
		int digit;

		if (fracRoom >= maxWidth)
			fracRoom = maxWidth - 1;

		PackedDecimal copy = new PackedDecimal(this);
		copy.roundTo(fracRoom);
		if (copy.isNaN())
			// A value in integer form is formatted by the integer routine.
			return copy.fitInt(copy.toInt(), buffer, maxWidth, picture);

		// The zero check is done only after rounding.
		if (picture.isZeroFill() && (copy.digits[0] == 0))
			return -2;

		int leftPtr = maxWidth;
		leftPtr--;

		// Digit index after which the decimal point is placed
		int intPartLen = (((copy.digits[0] & ~signBit) - exponentBias + 1) * 2);

		// Index of the last digit to write
		int newLen = intPartLen - 1;

		// Index of the first digit to write
		int fracPartLen = newLen + fracRoom;

		int digitsInGroup = 0;
		if (newLen > 2) {
			if (copy.digits[1] < 10) {
				newLen = 3;
			} else {
				newLen = 2;
			}
		}

		for (int i = fracPartLen; i >= newLen; --i) {
			if (leftPtr < 0) // There is no room for more digits.
				return -1;

			// Formatting routines
			if (useSeparator && (i < intPartLen)) {
				if ((digitsInGroup == 3)) {
					buffer[leftPtr] = groupSeparator;
					leftPtr--;
					digitsInGroup = 0;
				}
				digitsInGroup++;
			}

			if (leftPtr < 0) { // There is no room for more digits.
				return -1;
			}

			if ((i < 2) || (i >= 2 * digitCount)) {
				buffer[leftPtr--] = '0';
			} else {
				if (leftPtr < 0) // There is no room for more digits.
					return -1;
				digit = (char) copy.digits[i >> 1];
				buffer[leftPtr--] = (char) ((((i & 1) != 0) ? digit % 10 : digit / 10) + '0');
			}

			// Decimal point must be inserted after integer part.
			if (i == intPartLen) {
				if (leftPtr < 0) // There is no room for more digits.
					return -1;

				buffer[leftPtr--] = decimalPoint;
				if ((leftPtr < 0) && picture.isLeadingDecimal())
					return 0;
			}

		}
		return leftPtr + 1;
	}

	public static PackedDecimal add(PackedDecimal p1, PackedDecimal p2) {
		if (p1 == null || p2 == null)
			return null;
		int lengthTmp = ClientManager.getEventManager().position();
		ExponentPair numSigns = new ExponentPair();

		PackedDecimal tmpVal = new PackedDecimal();
		PackedDecimal res = new PackedDecimal();

		if (p1.isNaN()) {
			if (p2.isNaN()) {
				int int1 = p1.toInt();
				if ((int1 < 0 ? -int1 : int1) < 0x40000000) {
					int int2 = p2.toInt();
					if ((int2 < 0 ? -int2 : int2) < 0x40000000) {
						res.setInt(int1 + int2);
						return res;
					}
				}
				p2.normalize();
			}
			p1.normalize();
		} else {
			if (p2.isNaN())
				p2.normalize();
		}

		byte sign1 = toByte(p1.digits[0] & signBit); // extract sign
		numSigns.first = toByte(p1.digits[0] & ~signBit); // clear sign
		byte sign2 = toByte(p2.digits[0] & signBit);
		numSigns.second = toByte(p2.digits[0] & ~signBit);

		numSigns.difference = numSigns.first - numSigns.second;

		int compareDigits2 = numSigns.difference;
		if (numSigns.difference == 0) {
			compareDigits2 = unsigned(p1.digits[1]) - unsigned(p2.digits[1]);
			if (compareDigits2 == 0) {
				compareDigits2 = compareDigits(p1, 2, p2, 2, lengthTmp - 2);
			}
		}

		if (compareDigits2 >= 0) {
			if (sign1 == sign2) {
				res = addMagnitudes(p1, p2, numSigns);
			} else {
				res = subtractMagnitudes(p1, p2, numSigns);
			}

			if (res.digits[0] != 0) {
				res.digits[0] |= sign1;
			}
		} else {
			// swap
			byte bTmp;

			bTmp = numSigns.first;
			numSigns.first = numSigns.second;
			numSigns.second = bTmp;
			numSigns.difference = -numSigns.difference;

			if (sign1 == sign2) {
				res = addMagnitudes(p2, p1, numSigns);
			} else {
				res = subtractMagnitudes(p2, p1, numSigns);
			}

			if (res.digits[0] != 0) {
				res.digits[0] |= sign2;
			}
		}

		return res;
	}

	public static PackedDecimal subtract(PackedDecimal p1, PackedDecimal p2) {
		if (p1 == null || p2 == null)
			return null;
		PackedDecimal tmpVal = new PackedDecimal();
		PackedDecimal res = new PackedDecimal();
		ExponentPair lenStr = new ExponentPair();
		int i = 0;

		if (p1.isNaN()) {
			if (p2.isNaN()) {
				int int1 = p1.toInt();
				if ((int1 < 0 ? -int1 : int1) < 0x40000000) {
					int int2 = p2.toInt();
					if ((int2 < 0 ? -int2 : int2) < 0x40000000) {
						res.setInt(int1 - int2);
						return res;
					}
				}
				p2.normalize();
			}
			p1.normalize();
		} else {
			if (p2.isNaN())
				p2.normalize();
		}

		byte sign1 = toByte(p1.digits[0] & signBit); // extract sign
		lenStr.first = toByte(p1.digits[0] & ~signBit); // clear sign
		byte sign2 = toByte(p2.digits[0] & signBit);
		lenStr.second = toByte(p2.digits[0] & ~signBit);

		lenStr.difference = lenStr.first - lenStr.second;

		i = lenStr.difference;
		if (i == 0) {
			i = unsigned(p1.digits[1]) - unsigned(p2.digits[1]);
			if (i == 0) {
				i = compareDigits(p1, 2, p2, 2, ClientManager.getEventManager().position() - 2);
			}
		}

		if (i >= 0) {
			if (sign1 == sign2) {
				res = subtractMagnitudes(p1, p2, lenStr);
			} else {
				res = addMagnitudes(p1, p2, lenStr);
			}
		} else { // swap
			byte bTmp;

			bTmp = lenStr.first;
			lenStr.first = lenStr.second;
			lenStr.second = bTmp;

			lenStr.difference = -lenStr.difference;

			if (sign1 == sign2) {
				res = subtractMagnitudes(p2, p1, lenStr);
				sign1 ^= signBit;
			} else {
				res = addMagnitudes(p2, p1, lenStr);
			}
		}

		if (res.digits[0] != 0)
			res.digits[0] |= sign1 & 0xff;

		return res;
	}

	public static PackedDecimal multiply(PackedDecimal p1, PackedDecimal p2) {
		byte[] product = new byte[38];
		if (p1 == null || p2 == null)
			return null;
		int lengthTmp = ClientManager.getEventManager().position();
		PackedDecimal res = new PackedDecimal();
		int i, j, k, carry, exponent;
		ExponentPair numSigns = new ExponentPair();

		int len1, len2;

		if (p1.isNaN()) {
			if (p2.isNaN()) {
				int int1 = p1.toInt();
				if ((int1 < 0 ? -int1 : int1) < 45056) {
					int int2 = p2.toInt();
					if ((int2 < 0 ? -int2 : int2) < 45056) {
						res.setInt(int1 * int2);
						return res;
					}
				}
				p2.normalize();
			}
			p1.normalize();
		} else {
			if (p2.isNaN())
				p2.normalize();
		}

		numSigns.first = toByte(p1.digits[0] & ~signBit); // clear sign
		numSigns.second = toByte(p2.digits[0] & ~signBit);

		if ((numSigns.first == 0) || (numSigns.second == 0)) { // 0 * anything = 0
			res.setNaN();
			return res;
		}

		len1 = lengthTmp - 1;
		while (p1.digits[len1] == 0){
			--len1;
		}

		len2 = lengthTmp - 1;
		while (p2.digits[len2] == 0){
			--len2;
		}

		// Multiplication of packed decimal values, digit pair by digit pair.
		for (i = 0; i < 38; i++)
			product[i] = 0;

		k = 0;
		while (len1 > 0) {
			carry = 0;
			byte digit1 = p1.digits[len1];
			k = len1 + len2 - 1;
			for (j = len2; j > 0; --j) {
				int x = unsigned(digit1) * unsigned(p2.digits[j]) + carry;
				carry = x / 100;
				product[k] += x % 100;
				if (unsigned(product[k--]) >= 100) {
					product[k + 1] -= 100;
					++carry;
				}
			}
			product[k] = (byte) carry;
			--len1;
		}

		exponent = unsigned(numSigns.first) - exponentBias + (unsigned(numSigns.second) - exponentBias);
		if (product[0] == 0) {
			++k;
			--exponent;
		}
		// A product below the smallest exponent is zero.
		if (exponent + exponentBias <= 0) {
			res.setZero();
			return res;
		}

		// Setting sign to resulting variant.

		if ((p1.digits[0] & signBit) == (p2.digits[0] & signBit)) {
			res.digits[0] = 0; // clear bit
		} else {
			res.digits[0] = toByte(signBit);
		}

		// Setting exponent to the resulting variant.
		res.digits[0] |= toByte(exponent + exponentBias);

		for (j = 0; j < lengthTmp - 1; j++) { // copying the product to the result
			res.digits[j + 1] = product[j + k];
		}

		return res;
	}

	public static PackedDecimal divide(PackedDecimal p1, PackedDecimal p2) {
		if (p1 == null || p2 == null)
			return null;
		PackedDecimal res = new PackedDecimal();

		if (p2.isZero()) {
			res.setNaN();
			return res;
		}

		if (p1.isNaN()) {
			p1.normalize();
		}
		if (p2.isNaN()) {
			p2.normalize();
		}

		res = divideInternal(p1, p2);
		res.truncateTo(0);
		return subtract(p1, multiply(res, p2));
	}

	public static PackedDecimal divideInternal(PackedDecimal p1, PackedDecimal p2) {
		byte[] workArea = new byte[38];
		byte[] divisor = new byte[20];
		if (p1 == null || p2 == null)
			return null;
		int lengthTmp = ClientManager.getEventManager().position();
		PackedDecimal res = new PackedDecimal();
		ExponentPair lenStr = new ExponentPair();
		int i = 0;
		int j, k;

		int len1, len2;
		int exp, q, start;

		if (p1.isNaN())
			p1.normalize();
		if (p2.isNaN())
			p2.normalize();

		lenStr.first = toByte(p1.digits[0] & ~signBit);
		lenStr.second = toByte(p2.digits[0] & ~signBit);

		if ((lenStr.first == 0) || (lenStr.second == 0)) { // a zero operand gives zero
			res.setNaN();
			return res;
		}

		len1 = lengthTmp - 1;
		while (p1.digits[len1] == 0){
			--len1;
		}

		len2 = lengthTmp - 1;
		while (p2.digits[len2] == 0){
			--len2;
		}

		if (compareDigits(p1, 1, p2, 1, len2) < 0) {
			k = 0;
		} else {
			k = 1;
		}

		// Left justify both numbers.
		for (i = 0; i < 38; i++)
			workArea[i] = 0;

		start = 0;
		while (start < len1) {
			workArea[k + start] = p1.digits[++start];
		}

		start = 0;
		while (start < len2) {
			divisor[++start] = p2.digits[start];
		}

		res.setZero();

		// Setting the exponent to the
		// resulting variant.
		exp = (unsigned(lenStr.first) - unsigned(lenStr.second)) + k;
		// A quotient below the smallest exponent is zero.
		if (exp + exponentBias <= 0)
			return res;
		res.digits[0] = toByte(exp + exponentBias);

		// Different signs - result will be negative.
		if ((p1.digits[0] & signBit) != (p2.digits[0] & signBit)) {
			res.digits[0] |= signBit;
		}

		// Scale factor that normalizes the leading divisor digit.
		q = 100 / (unsigned(divisor[1]) + 1);

		if (q > 1) { // Normalizing both work areas.
			int a2 = 0;
			for (j = len2; j > 0; j--) {
				int a1 = unsigned(divisor[j]) * q + a2;
				a2 = a1 / 100;
				divisor[j] = toByte(a1 % 100);
			}
			a2 = 0;
			for (i = len1 + k - 1; i >= 0; i--) {
				int a1 = unsigned(workArea[i]) * q + a2;
				a2 = a1 / 100;
				workArea[i] = toByte(a1 % 100);
			}
		}
		// === evaluate
		for (i = 1; i < lengthTmp; i++) {
			q = (unsigned(workArea[i - 1]) * 100 + unsigned(workArea[i])) / unsigned(divisor[1]);
			if (q >= 100) {
				q = 99;
			}
			if (q != 0) {
				int temp = i + len2 - 1;
				int a2 = 0;
				int temp2 = temp;
				for (j = len2; j > 0; j--) {
					int a1 = unsigned(divisor[j]) * q + a2;
					a2 = a1 / 100;
					workArea[temp] -= (a1 % 100);
					if (workArea[temp--] < 0) {
						workArea[temp + 1] += 100;
						++a2;
					}
				}
				workArea[temp] -= a2;
				// The quotient digit was too big: add the divisor back.
				while (workArea[temp] < 0) {
					--q;
					temp = temp2;
					for (j = len2; j > 0; j--) {
						workArea[temp] += divisor[j];
						if (unsigned(workArea[temp--]) >= 100) {
							workArea[temp + 1] -= 100;
							++workArea[temp];
						}
					}
				}
			}

			res.digits[i] = toByte(q);
		}
		return res;
	}

	public static int compare(PackedDecimal p1, PackedDecimal p2) {
		if (p1 == null || p2 == null)
			return Integer.MIN_VALUE;
		int lengthTmp = ClientManager.getEventManager().position();
		int extent = 1; // comparing elements by default

		byte sign1, sign2;

		if (p1.isNaN()) {
			if (p2.isNaN()) {
				int int1 = p1.toInt();
				int int2 = p2.toInt();
				if (int1 >= 0 && int2 >= 0) {
					int i = int1 - int2;
					if (i == 0)
						return 0;
					else if (i > 0)
						return 1;
					else
						return -1;
				}
				p2.normalize();
			}
			p1.normalize();
		} else {
			if (p2.isNaN())
				p2.normalize();
		}

		sign1 = toByte(p1.digits[0] & signBit); // extract sign
		sign2 = toByte(p2.digits[0] & signBit);

		if (sign1 == sign2) {
			extent = compareDigits(p1, 0, p2, 0, lengthTmp);
		}

		return sign1 != 0 ? -extent : extent;
	}

	public static boolean hasFFPrefix(String hex) {
		return hex.substring(0, 2).equals("FF");
	}

	/**
	 * Description: sets a value to NAN. Returns: None.
	 */
	public final void setNaN() {
		reset(true);
	}

	/**
	 * Description: sets a value to zero. Returns: None.
	 */
	public final void setZero() {
		reset(false);
	}

	/**
	 * Description: Returns: True if negative, false if positive.
	 */
	public final boolean isNegative() {
		if (isNaN()) {
			return ((digits[4] & 0x80) != 0);
		}
		return ((digits[0] & signBit) != 0);
	}

	/**
	 * Description: Returns: True if zero, false otherwise.
	 */
	public final boolean isZero() {
		if (isNaN()) {
			return (toInt() == 0);
		}
		return (digits[0] == 0);
	}

	/**
	 * Description: negates a value. Returns: None.
	 */
	public final void negate() {
		if (isNaN()) {
			setInt(-toInt());
		} else if (digits[0] != 0) {
			digits[0] ^= signBit;
		}
	}

	/**
	 * Description: Returns: True if the value is held in its integer form
	 * (marked by nanMarker in the first byte).
	 */
	public final boolean isNaN() {
		return (digits[0] == nanMarker);
	}

	/**
	 * @return true when the value is the NULL number: the integer form holding Integer.MIN_VALUE
	 */
	public final boolean isNull() {
		return isNaN() && toInt() == Integer.MIN_VALUE;
	}

	/**
	 * @return true when the stored (hex) value is empty or holds the NULL number
	 */
	public static boolean isNull(String hex) {
		if (hex == null || hex.length() == 0)
			return true;
		return new PackedDecimal(hex).isNull();
	}

	protected final int toInt() {
		if ((digits[1] == 0) && (digits[2] == 0) && (digits[3] == 0) && (digits[4] == (byte) 0x80)) {
			return Integer.MIN_VALUE;
		}

		ByteBuffer bb = ByteBuffer.wrap(digits);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		int result = bb.getInt(1);
		return result;
	}

	/**
	 * Description: rounds numeric value to the specified precision. Returns:
	 * None.
	 * 
	 * @param precision
	 */
	public final void roundTo(int precision) {
		if (isNaN()) {
			return;
		}

		PackedDecimal roundVal = new PackedDecimal();
		roundVal.digits[0] = (byte) ((digits[0] & signBit) | (exponentBias - (precision >> 1)));

		roundVal.digits[1] = toByte(0x05);
		if ((precision & 1) == 0) {
			roundVal.digits[1] = roundVal.digits[1] = toByte(100 / 2);
		}

		PackedDecimal sum = add(this, roundVal);
		digits = new byte[sum.digits.length];

		copyInto(sum.digits, digits, 0);

		truncateTo(precision);
	}

	public void copyInto(byte[] source, byte[] destination, int destinationIndex) {
		if ((source.length > destination.length) || (source.length > destination.length - destinationIndex)) {
			return;
		}

		for (int i = 0; i < source.length; i++) {
			destination[destinationIndex + i] = source[i];
		}
	}

	public final void setScale(int precision) {
		if (isNaN()) {
			return;
		}

		PackedDecimal roundVal = new PackedDecimal();
		roundVal.digits[0] = toByte((digits[0] & signBit) | (exponentBias + ((1 + precision) >> 1)));
		roundVal.digits[1] = toByte((precision & 1) != 0 ? 0x05 : 0x32); // 5 or 50

		PackedDecimal result = add(this, roundVal);

		this.digits = new byte[result.digits.length];
		copyInto(result.digits, this.digits, 0);

		int exp = (this.digits[0] & ~signBit) - exponentBias - ((1 + precision) >> 1);

		// do nothing if number less than one.
		if (exp >= 0) {
			// cut off digits that lay beyond the span
			if ((precision & 1) != 0) {
				exp++;
				digits[exp] -= (byte) (digits[exp] % 10);
			}

			// void tail
			for (int i = 0; i < (this.digitCount - (1 + exp)); i++) {
				digits[(1 + exp) + i] = 0;
			}
		} else {
			// Small numbers after rounding become 0.
			this.setZero();
		}

	}

	public final void truncateTo(int precision) {
		if (isNaN())
			return;
		int exp = (digits[0] & ~signBit) - exponentBias;
		int offset = digitCount - 1 - exp - ((1 + precision) >> 1);

		if (offset < 0) { // Number contains digits that lays out of the
							// valuable number of digitCount.
			return;
		}

		// The last digit of the pair is cut off, the other one remains.
		if ((offset < (digitCount - 1)) && ((precision & 1) != 0)) {
			digits[digitCount - 1 - offset] -= toByte(digits[digitCount - 1 - offset] % 10);
			if (digits[digitCount - 1 - offset] == 0)
				offset++;
		}

		if (offset >= (digitCount - 1)) {
			this.setNaN();
			return;
		}
		for (int i = 0; i < offset; i++) {
			digits[digitCount - offset + i] = 0;
		}
	}

	/**
	 * Description: normalizes a value to the number representation. Returns:
	 * None.
	 */
	public final void normalize() {
		int tmp = toInt();
		if (tmp >= 0) {
			setLong(tmp);
		} else {
			setLong(-tmp);
			digits[0] |= signBit;
		}
	}

	protected final void setLong(long value) {

		setZero();
		int k = 5;
		while (value > 0) {
			digits[k] = (byte) (value % 100);
			value /= 100;
			k--;
		}
		if (k < 5) {
			if (k > 0) { // Shifting digits to the big fit.
				for (int i = 0; i < 5 - k; i++) {
					digits[i + 1] = digits[1 + k + i];
				}
				for (int i = 0; i < k; i++) {
					digits[(5 - k) + 1 + i] = 0;
				}
			}
			// Setting exponent.
			digits[0] = (byte) ((5 - k) + exponentBias);
		}
	}

	public final int toInteger() {
		if (isNaN()) {
			return toInt();
		}
		return integerPart();
	}

	public final int intPart() {
		if (isNaN()) {
			return toInt();
		}
		return (int) (isNegative() ? -digitsToLong() : digitsToLong());
	}

	protected final int integerPart() {
		int sign = digits[0] & signBit;
		digits[0] &= (byte) ~signBit;
		PackedDecimal border;
		if (sign != 0) {
			border = constantUpper();
			if (compareDigits(this, 0, border, 0, digitCount) > 0) {
				digits[0] |= (byte) sign;
				return 0;
			}
		} else {
			border = constantLower();
			if (compareDigits(this, 0, border, 0, digitCount) > 0)
				return 0;
		}

		int value = (int) digitsToLong();
		if (sign != 0) {
			value = -value;
			digits[0] = (byte) (((byte) sign) | digits[0]);
		}
		return value;
	}

	protected final long digitsToLong() {
		boolean cutVal = false;
		long value = 0;
		int len = (digits[0] & ~signBit) - exponentBias;

		if (len > 5) {
			return value;
		}

		if (len == 5) {
			cutVal = true;
			len = 4;
		}

		// The first four digit pairs can't overflow; the fifth one is
		// checked separately.
		for (int i = 1; i <= len; i++) {
			value = value * 100 + unsigned(digits[i]);
		}

		if (cutVal) {
			if (value <= ((0xffffffffL - unsigned(digits[5])) / 100)) {
				value = value * 100 + unsigned(digits[5]);
			} else {
				value = 0; // overflow
			}
		}

		return value;
	}

	protected static PackedDecimal addMagnitudes(PackedDecimal p1, PackedDecimal p2, ExponentPair pairs) {
		if (p1 == null || p2 == null)
			return null;
		int lengthTmp = ClientManager.getEventManager().position();
		PackedDecimal res = new PackedDecimal();
		int i;
		if (pairs.second != 0 && (pairs.difference < (lengthTmp - 1))) {
			// Remember last none zero digit for the first number,
			// skipping all zero pairs.
			int last1 = 1;
			for (int start2 = lengthTmp - 2; start2 > 0; start2 -= 2) {
				if (!p1.isZeroPair(start2)) {
					last1 = start2 + 1;
					break;
				}
			}
			if (p1.digits[last1] == 0)
				last1--;

			// Remember last none zero digit for the second number.
			int last2 = 1;
			for (int start2 = lengthTmp - 2; start2 > 0; start2 -= 2) {
				if (!p2.isZeroPair(start2)) {
					last2 = start2 + 1;
					break;
				}
			}

			// The second number is extended to match first scale.
			int lastNeeded = Math.max(last1, ((p2.digits[last2] == 0) ? (last2 - 1) : last2) + pairs.difference);

			if (lastNeeded > lengthTmp - 1) {
				lastNeeded = lengthTmp - 1;
			}

			res.setZero();
			// Start addition (if needed)
			i = lastNeeded - pairs.difference;
			int ptr1 = pairs.difference;
			int ptr0 = pairs.difference;
			while (i > 0) {
				int t = ptr0 + i;
				res.digits[t] = toByte(unsigned(res.digits[t]) + unsigned(p1.digits[ptr1 + i]) + unsigned(p2.digits[i]));
				if (unsigned(res.digits[t]) >= 100) {
					res.digits[t] = toByte(unsigned(res.digits[t]) - 100);
					--t;
					res.digits[t] = 1;
				}
				--i;
			}

			i = pairs.difference;
			while (i > 0) {
				res.digits[i] = toByte(unsigned(res.digits[i]) + unsigned(p1.digits[i]));
				if (unsigned(res.digits[i]) >= 100) {
					res.digits[i] = toByte(unsigned(res.digits[i]) - 100);
					res.digits[i - 1] = 1;
				}
				--i;
			}

			int leftBorder;
			if (res.digits[0] != 0) { // Move numbers right if we have an
										// overflow.
				leftBorder = Math.min(lastNeeded, lengthTmp - 2);
				for (i = leftBorder; i >= 0; --i) {
					res.digits[i + 1] = res.digits[i];
				}
				pairs.first++;
			}
			res.digits[0] = pairs.first;
			return res;
		} else { // One of the numbers do have zero part or the lengths are equal.
			res = new PackedDecimal(p1);
			res.digits[0] = pairs.first;
			return res;
		}
	}

	protected static PackedDecimal subtractMagnitudes(PackedDecimal p1, PackedDecimal p2, ExponentPair pairs) {
		if (p1 == null || p2 == null)
			return null;
		int lengthTmp = ClientManager.getEventManager().position();
		PackedDecimal res = new PackedDecimal();
		int i, k, lastNeeded;
		if ((pairs.second == 0) || (pairs.difference >= (lengthTmp - 1))) {
			res = new PackedDecimal(p1);
			res.digits[0] = pairs.first;
			return res;
		}

		// Remember last none zero digit for the first number,
		// skipping all zero pairs.
		int last1 = 1;
		for (int start2 = lengthTmp - 2; start2 > 0; start2 -= 2) {
			if (!p1.isZeroPair(start2)) {
				last1 = start2 + 1;
				break;
			}
		}
		if (p1.digits[last1] == 0)
			last1--;

		// Remember last none zero digit for the second number.
		int last2 = 1;
		for (int start2 = lengthTmp - 2; start2 > 0; start2 -= 2) {
			if (!p2.isZeroPair(start2)) {
				last2 = start2 + 1;
				break;
			}
		}

		int leftBorder;
		// The second number is extended to match first scale.
		lastNeeded = Math.max(last1, ((p2.digits[last2] == 0) ? (last2 - 1) : last2) + pairs.difference);
		if (lastNeeded > (lengthTmp - 1)) {
			lastNeeded = lengthTmp - 1;
		}

		res.setZero();
		// Start subtraction (if needed)
		i = lastNeeded - pairs.difference;
		int ptr1 = pairs.difference;
		int ptr0 = pairs.difference;
		while (i > 0) {
			int t = ptr0 + i;
			res.digits[t] = toByte(unsigned(res.digits[t]) + unsigned(p1.digits[ptr1 + i]) - unsigned(p2.digits[i]));
			if (res.digits[t] < 0) {
				res.digits[t] = toByte(unsigned(res.digits[t]) + 100);
				--t;
				res.digits[t] = -1;
			}
			--i;
		}

		i = pairs.difference;
		while (i > 0) {
			res.digits[i] = toByte(unsigned(res.digits[i]) + unsigned(p1.digits[i]));
			if (res.digits[i] < 0) {
				res.digits[i] = toByte(unsigned(res.digits[i]) + 100);
				res.digits[i - 1] = -1;
			}
			--i;
		}

		// compressing result.
		k = 0;
		while (++k <= lastNeeded
				&& ((res.digits[k]) == 0))
			;

		if (k <= lastNeeded) { // left justify number.
			pairs.difference = k - 1;
			if (pairs.difference > 0) {
				i = 0;
				leftBorder = (lastNeeded - pairs.difference);
				while (i < leftBorder) {
					res.digits[i + 1] = res.digits[i + k];
					++i;
				}

				i = 0;
				while (i < pairs.difference) {
					res.digits[leftBorder + 1 + i] = 0;
					++i;
				}
			}
			res.digits[0] = toByte(unsigned(pairs.first) - pairs.difference);
		}

		return res;
	}

	public final void truncateFraction(int precision) {
		if (isNaN()) {
			normalize();
		}

		int exp = (digits[0] & ~signBit) - exponentBias - ((1 + precision) >> 1);

		if (exp < 0) {
			// nothing to cut
			return;
		}

		if (exp < (digitCount - 1)) {
			if ((precision & 1) == 1) {
				digits[exp + 1] = (byte) (digits[exp + 1] % 10);
			}

			// skip leading zero pairs
			for (; exp < digitCount - 1; exp++) {
				if ((digits[exp + 1]) != 0) {
					break;
				}
			}
		}

		if (exp >= (digitCount - 1)) {
			setNaN();
			return;
		}

		if (exp > 0) {
			for (int i = 0; i < (digitCount - 1 - exp); i++) {
				digits[i + 1] = digits[(exp + 1) + i];
			}

			for (int i = 0; i < exp; i++) {
				digits[(digitCount - exp) + i] = 0;
			}

			digits[0] -= (byte) exp;
		}
	}

	protected final boolean isZeroPair(int index) {
		return (digits[index] == 0) && (digits[index + 1] == 0);
	}

	private void reset(boolean setNanMarker) {
		for (int i = 0; i < 20; i++) {
			digits[i] = 0;
		}
		if (setNanMarker)
			digits[0] = nanMarker;
	}

	private static int compareDigits(PackedDecimal one, int pos1, PackedDecimal two, int pos2, int len) {
		int i = 0;
		while ((i < len) && (one.digits[pos1] == two.digits[pos2]) && (pos1 < 20) && (pos2 < 20)) {
			i++;
			pos1++;
			pos2++;
		}
		if (i == len) {
			return 0;
		}

		if (unsigned(one.digits[pos1]) < unsigned(two.digits[pos2])) {
			return -1;
		}

		return 1;
	}

	// 2147483647
	protected static PackedDecimal constantLower() {
		PackedDecimal lowerBound = new PackedDecimal();
		lowerBound.digits[0] = (byte) (5 + exponentBias);
		lowerBound.digits[1] = 21;
		lowerBound.digits[2] = 47;
		lowerBound.digits[3] = 48;
		lowerBound.digits[4] = 36;
		lowerBound.digits[5] = 47;

		return lowerBound;
	}

	// 2147483648
	protected static PackedDecimal constantUpper() {
		PackedDecimal upperBound = new PackedDecimal();
		upperBound.digits[0] = (byte) (5 + exponentBias);
		upperBound.digits[1] = 21;
		upperBound.digits[2] = 47;
		upperBound.digits[3] = 48;
		upperBound.digits[4] = 36;
		upperBound.digits[5] = 48;

		return upperBound;
	}

	/**
	 * @return the value as a double (the same as {@link #doubleValue()})
	 */
	public final double toDouble() {
		return doubleValue();
	}

	public final double doubleValue() {
		if (isNaN()) {
			return toInt();
		}
		return computeDouble(8);
	}

	private double computeDouble(int offset) {
		byte[] fNum = { 0, 0, 0, 0, 0, 0, 0, 0 };
		// 2^23 and 2^52: lower bounds of the float and double mantissas.
		byte[] floatBase = { (byte) (4 + exponentBias), 8, 38, 86, 8 };
		byte[] doubleBase = { (byte) (8 + exponentBias), 45, 3, 59, 96, 27, 37, 4, 96 };

		// 16^n, n = 0..14
		byte[][] power10 = {
				{ (byte) (1 + exponentBias), 1 },
				{ (byte) (1 + exponentBias), 16 },
				{ (byte) (2 + exponentBias), 2, 56 },
				{ (byte) (2 + exponentBias), 40, 96 },
				{ (byte) (3 + exponentBias), 6, 55, 36 },
				{ (byte) (4 + exponentBias), 1, 4, 85, 76 },
				{ (byte) (4 + exponentBias), 16, 77, 72, 16 },
				{ (byte) (5 + exponentBias), 2, 68, 43, 54, 56 },
				{ (byte) (5 + exponentBias), 42, 94, 96, 72, 96 },
				{ (byte) (6 + exponentBias), 6, 87, 19, 47, 67, 36 },
				{ (byte) (7 + exponentBias), 1, 9, 95, 11, 62, 77, 76 },
				{ (byte) (7 + exponentBias), 17, 59, 21, 86, 4, 44, 16 },
				{ (byte) (8 + exponentBias), 2, 81, 47, 49, 76, 71, 6, 56 },
				{ (byte) (8 + exponentBias), 45, 3, 59, 96, 27, 37, 4, 96 },
				{ (byte) (9 + exponentBias), 7, 20, 57, 59, 40, 37, 92, 79, 36 } };

		// 2^n, n = 0..3
		byte[][] power2 = {
				{ (byte) (1 + exponentBias), 1 },
				{ (byte) (1 + exponentBias), 2 },
				{ (byte) (1 + exponentBias), 4 },
				{ (byte) (1 + exponentBias), 8 } };

		if (this.isNaN()) {
			this.normalize();
		}

		if (digits[0] == 0) {
			return 0.0;
		}
		byte sign = toByte(digits[0] & signBit);
		digits[0] &= (byte) ~signBit;

		int len;
		PackedDecimal base2;
		if (offset == 4) {
			len = 24;
			base2 = new PackedDecimal(floatBase);
		} else {
			len = 53;
			base2 = new PackedDecimal(doubleBase);
		}

		// Estimate of the binary exponent from the decimal one.
		int e = (digits[0] - exponentBias) << 1;
		if (e < 0) {
			e = e * 3 + (e + 1) / 3;
		} else {
			e = e * 3 + (e + 2) / 3;
		}

		PackedDecimal temp = scaleByPowerOfTwo(len - e, power10, power2);

		// Doubling until the mantissa reaches its lower bound.
		int estimate = e;
		for (; compare(temp, base2) < 0; temp = add(temp, temp)) {
			e--;
		}
		// The doublings drop fraction digits: the value is scaled again with the exponent found.
		if (e != estimate)
			temp = scaleByPowerOfTwo(len - e, power10, power2);
		// The mantissa is rounded to the nearest integer; a carry to the next power of two moves
		// the exponent.
		temp.roundTo(0);
		if (compare(temp, add(base2, base2)) >= 0) {
			temp = base2;
			e++;
		}

		long high;
		long low;
		if (offset == 4) {
			high = temp.digitsToLong();
			low = 0;
		} else {
			// Splitting the mantissa into the upper and lower 32 bits.
			PackedDecimal quotient = divideInternal(temp, new PackedDecimal(power10[8]));
			quotient.truncateTo(0);
			high = quotient.digitsToLong();
			low = subtract(temp, multiply(quotient, new PackedDecimal(power10[8]))).digitsToLong();
		}

		int signIndex = offset - 1;
		if (offset == 4) {
			e += 126;
			fNum[3] = toByte(e >> 1);
			fNum[2] = toByte((lowByte(highWord(high)) & 0x7F) | ((e & 1) << 7));
			fNum[1] = toByte(highByte(lowWord(high)));
			fNum[0] = toByte(lowByte(lowWord(high)));
		} else {
			e += 1022;
			fNum[7] = toByte(e >> 4);
			fNum[6] = toByte((lowByte(highWord(high)) & 0x0F) | ((e & 0x0F) << 4));
			fNum[5] = toByte(highByte(lowWord(high)));
			fNum[4] = toByte(lowByte(lowWord(high)));
			fNum[3] = toByte(highByte(highWord(low)));
			fNum[2] = toByte(lowByte(highWord(low)));
			fNum[1] = toByte(highByte(lowWord(low)));
			fNum[0] = toByte(lowByte(lowWord(low)));
		}

		if (sign != 0) {
			fNum[signIndex] |= signBit;
			this.digits[0] |= signBit;
		}

		return bytesToDouble(fNum);
	}

	private PackedDecimal scaleByPowerOfTwo(int i, byte[][] power10, byte[][] power2) {
		PackedDecimal temp;
		if (i < 0) {
			// Dividing by 2^i.
			i = -i;
			temp = divideInternal(divideInternal(this, new PackedDecimal(power10[i >> 2])),
					new PackedDecimal(power2[i & 3]));
		} else {
			// Multiplying by 2^i.
			PackedDecimal scaled = this;
			for (; i >= 60; i -= 56) {
				scaled = multiply(scaled, new PackedDecimal(power10[14]));
			}
			temp = multiply(multiply(scaled, new PackedDecimal(power10[i >> 2])), new PackedDecimal(power2[i & 3]));
		}
		return temp;
	}

	private static int packPair(int hi, int lo) {
		return Integer.parseInt(String.valueOf((hi << 8) | lo));
	}

	private static long packPairLong(int hi, int lo) {
		return Long.parseLong(String.valueOf(((long) hi << 16) | lo));
	}

	private double bytesToDouble(byte[] b) {
		int i = b.length;
		StringBuffer sb = new StringBuffer(i * 2);
		for (i -= 1; i >= 0; --i) {
			if (unsigned(b[i]) < 16) {
				sb.append('0');
			}
			sb.append(Integer.toHexString(unsigned(b[i])));
		}
		long lng_val;
		boolean inverse = false;
		try {
			lng_val = Long.parseLong(sb.toString(), 16);
		} catch (NumberFormatException nfe) {
			// Parse again without the sign bit.
			StringBuffer unsignedSb = new StringBuffer(sb.toString().substring(0, 2));
			String s = Integer.toHexString(Integer.parseInt(unsignedSb.toString(), 16) - 128);
			unsignedSb.setLength(0);
			unsignedSb.append(s.substring(s.length() - 2)).append(sb.toString().substring(2));
			try {
				lng_val = Long.parseLong(unsignedSb.toString(), 16);
				inverse = true;
			} catch (NumberFormatException nfe2) {
				lng_val = 0;
				Logger.getInstance().log("NUM_TYPE.intArr_2_Double impossible to parse to Long " + sb.toString());
			}
		}

		double res = Double.longBitsToDouble(lng_val);
		return inverse ? -res : res;
	}

	private static byte[] doubleToBytes(double val) {
		long lld1 = Double.doubleToLongBits(val);
		String str = String.format("%016x", lld1);
		byte[] b = { 0, 0, 0, 0, 0, 0, 0, 0 };
		if (lld1 == 0L) {
			return b;
		}
		for (int i = 0; i < b.length; i++) {
			b[b.length - 1 - i] = toByte(Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16));
		}
		return b;
	}

	// <B1_new> = <B1> ** <B2>
	public static PackedDecimal power(PackedDecimal p1, PackedDecimal p2) {
		if (p1 == null || p2 == null)
			return null;
		if (p2.isNaN() && !p2.isNegative()) {
			double p2Double = p2.doubleValue();
			PackedDecimal fh = fromDouble(1);
			for (long l = 0; l < p2Double; l++) {
				fh = multiply(fh, p1);
			}

			return fh;
		} else {
			double p1Double = p1.doubleValue();
			double p2Double = p2.doubleValue();
			double sum = 0;
			if (p1Double < 0 && p2Double != (long) p2Double)
				sum = 0;
			else if (p1Double != 0)
				sum = Math.pow(p1Double, p2Double);
			else
				sum = 0;

			return fromDouble(sum);
		}
	}

	public static PackedDecimal fromDouble(double dbl) {
		byte[] b = doubleToBytes(dbl);
		return fromBytes((int) 8, b);
	}

	private static PackedDecimal fromBytes(int numBytes, byte[] bytes) {
		int[] num = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			num[i] = unsigned(bytes[i]);
		}
		int Exp123 = num[numBytes - 1];
		long bias;
		long low;
		long high;
		long e;
		int t;

		if (numBytes == 4) {
			long lowBit = num[2] >> 7;
			e = (num[3] & 0x7F) << 1 | lowBit;
			bias = 150;
			low = packPairLong(packPair(0, num[2] | 0x80), packPair(num[1], num[0]));
			high = 0;
		} else {
			e = (long) ((num[7] & 0x7F) << 4) | num[6] >> 4;
			high = packPairLong(packPair(0, num[6] & 0x0F | 0x10), packPair(num[5], num[4]));
			low = packPairLong(packPair(num[3], num[2]), packPair(num[1], num[0]));
			bias = 1075;
		}

		t = 18; // precision of the double type
		return buildFromParts(high, low, t, Exp123, bias, e);
	}

	private static PackedDecimal buildFromParts(long high, long low, int t, int Exp123, long bias, long e) {
		// 16^n, n = 0..14
		byte[][] triade_vectors = {
				{ (byte) (exponentBias + 1), 1 },
				{ (byte) (exponentBias + 1), 16 },
				{ (byte) (exponentBias + 2), 2, 56 },
				{ (byte) (exponentBias + 2), 40, 96 },
				{ (byte) (exponentBias + 3), 6, 55, 36 },
				{ (byte) (exponentBias + 4), 1, 4, 85, 76 },
				{ (byte) (exponentBias + 4), 16, 77, 72, 16 },
				{ (byte) (exponentBias + 5), 2, 68, 43, 54, 56 },
				{ (byte) (exponentBias + 5), 42, 94, 96, 72, 96 },
				{ (byte) (exponentBias + 6), 6, 87, 19, 47, 67, 36 },
				{ (byte) (exponentBias + 7), 1, 9, 95, 11, 62, 77, 76 },
				{ (byte) (exponentBias + 7), 17, 59, 21, 86, 4, 44, 16 },
				{ (byte) (exponentBias + 8), 2, 81, 47, 49, 76, 71, 6, 56 },
				{ (byte) (exponentBias + 8), 45, 3, 59, 96, 27, 37, 4, 96 },
				{ (byte) (exponentBias + 9), 7, 20, 57, 59, 40, 37, 92, 79, 36 } };

		// 2^n, n = 0..3
		byte[][] elements = {
				{ (byte) (exponentBias + 1), 1 },
				{ (byte) (exponentBias + 1), 2 },
				{ (byte) (exponentBias + 1), 4 },
				{ (byte) (exponentBias + 1), 8 } };

		PackedDecimal num1 = new PackedDecimal();
		PackedDecimal fh = new PackedDecimal();
		PackedDecimal res;

		int exponent = (int) e;
		if (exponent == 0) {
			fh.setNaN();
			return fh;
		}

		// mantissa = high * 2^32 + low
		fh.setLong(low);
		if (high != 0) {
			num1.setLong(high);
			fh = add(multiply(num1, new PackedDecimal(triade_vectors[8])), fh);
		}

		int i = (int) (exponent - bias);
		if (i < 0) {
			for (i = -i; i >= 60; i -= 56) {
				fh = divideInternal(fh, new PackedDecimal(triade_vectors[14]));
			}
			res = divideInternal(fh,
					multiply(new PackedDecimal(triade_vectors[i >> 2]), new PackedDecimal(elements[i & 3])));
		} else {
			if (i >= 60) {
				fh.setNaN();
				return fh;
			}
			res = multiply(fh, multiply(new PackedDecimal(triade_vectors[i >> 2]), new PackedDecimal(elements[i & 3])));
		}

		if ((Exp123 & 0x80) != 0) {
			res.digits[0] |= signBit; // sign
		}

		res.roundTo(t);

		return res;
	}

	public static PackedDecimal ln(PackedDecimal pd) {
		if (pd == null)
			return null;
		PackedDecimal fh = new PackedDecimal();
		double pDouble = pd.doubleValue();
		if (pDouble > 0) {
			fh = fromDouble(Math.log(pDouble));
		} else
			fh.setNaN();

		return fh;
	}

	public static PackedDecimal exp(PackedDecimal pd) {
		if (pd == null)
			return null;
		return fromDouble(Math.exp(pd.doubleValue()));
	}

	public static PackedDecimal abs(PackedDecimal decimal) {
		if (decimal == null)
			return null;
		PackedDecimal clone = new PackedDecimal(decimal);
		clone.clearSign();
		return clone;
	}

	public static PackedDecimal sin(PackedDecimal in) {
		if (in == null)
			return null;
		PackedDecimal res = new PackedDecimal();
		return fromDouble(Math.sin(in.doubleValue()));
	}

	public static PackedDecimal cos(PackedDecimal in) {
		if (in == null)
			return null;
		PackedDecimal res = new PackedDecimal();
		return fromDouble(Math.cos(in.doubleValue()));
	}

	public static PackedDecimal tan(PackedDecimal in) {
		if (in == null)
			return null;
		PackedDecimal res = new PackedDecimal();
		return fromDouble(Math.tan(in.doubleValue()));
	}

	public static PackedDecimal asin(PackedDecimal in) {
		if (in == null)
			return null;
		PackedDecimal res = new PackedDecimal();
		double in1 = in.doubleValue();
		if (in1 <= 1 && in1 >= -1) {
			res = fromDouble(Math.asin(in1));
		} else {
			res = fromDouble(0.0);
		}
		return res;
	}

	public static PackedDecimal acos(PackedDecimal in) {
		if (in == null)
			return null;
		PackedDecimal res = new PackedDecimal();
		double in1 = in.doubleValue();
		if (in1 <= 1 && in1 >= -1) {
			res = fromDouble(Math.acos(in1));
		} else {
			res = fromDouble(0.0);
		}
		return res;
	}

	public static PackedDecimal atan(PackedDecimal in) {
		if (in == null)
			return null;
		PackedDecimal res = new PackedDecimal();
		return fromDouble(Math.atan(in.doubleValue()));
	}

	public final void clearSign() {
		if (isNaN()) {
			int val = toInt();
			setInt(val < 0 ? -val : val);
		} else {
			digits[0] &= (byte) ~signBit;
		}
	}

	public static PackedDecimal nextRandom(PackedDecimal decimal) {
		if (decimal == null)
			return null;
		boolean dsIsntNull = DisplayScale.isInitialized();
		PackedDecimal minusOne = new PackedDecimal();
		PackedDecimal nf, af, seedPD;
		if (!dsIsntNull) {
			DisplayScale.markInitialized();
			nf = new PackedDecimal();
			af = new PackedDecimal();
			seedPD = new PackedDecimal();
			nf.parseDigits("100000007");
			af.parseDigits("75000007");
			seedPD.parseDigits("12345678");
			DisplayScale.setPhysicalWidth(nf.doubleValue());
			DisplayScale.setPhysicalHeight(af.doubleValue());
			DisplayScale.setPhysicalDepth(seedPD.doubleValue());
		} else {
			nf = fromDouble(DisplayScale.getPhysicalWidth());
			af = fromDouble(DisplayScale.getPhysicalHeight());
			seedPD = fromDouble(DisplayScale.getPhysicalDepth());
		}
		PackedDecimal res;
		if (!decimal.isZero()) {
			if (decimal.isNegative()) {
				seedPD.setInt(randomSeed());
			} else {
				seedPD = new PackedDecimal(decimal);
			}
		} else {
			if (seedPD.isNegative()) {
				minusOne.setInt(-1);
				seedPD = multiply(seedPD, minusOne);
			}
		}
		PackedDecimal temp = divide(multiply(seedPD, af), nf);
		res = divideInternal(temp, nf);

		DisplayScale.setPhysicalWidth(nf.doubleValue());
		DisplayScale.setPhysicalHeight(af.doubleValue());
		DisplayScale.setPhysicalDepth(temp.doubleValue());
		return res;
	}

	private static int randomSeed() {
		byte[] rndData = new byte[100];
		new Random().nextBytes(rndData);

		long el2 = GeneralUtils.getElapsedTime();
		int result = (int) (el2 ^ PackedDecimal.tableHash(rndData));
		return result;
	}

	public static long tableHash(byte[] arg) {
		short[] table = { 0, 0, 0, 0 };

		short[] buf = GeneralUtils.toShortArray(arg);
		// unsigned
		for (int i = 0; i < buf.length; i++) {
			short tmp = (short) ((short) (i & 0xFF) ^ (buf[i]));
			tmp = (short) (tmp & 0xFF);
			short tmp2 = (short) ((short) (tmp << 1 & 0xFF) | (short) ((GeneralUtils.shiftRight(tmp, 7))));
			tmp2 ^= table[0];
			tmp2 = (short) (tmp2 & 0xFF);
			table[0] ^= substTable[tmp2 & 0xFF];
			table[0] = (short) (table[0] & 0xFF);

			tmp2 = (short) (((short) (tmp << 2 & 0xFF)) | ((short) ((GeneralUtils.shiftRight(tmp, 6)))));
			tmp2 ^= table[1];
			tmp2 = (short) (tmp2 & 0xFF);
			table[1] ^= substTable[tmp2 & 0xFF];
			table[1] = (short) (table[1] & 0xFF);

			tmp2 = (short) ((short) (tmp << 3 & 0xFF) | (short) ((GeneralUtils.shiftRight(tmp, 5))));
			tmp2 ^= table[2];
			tmp2 = (short) (tmp2 & 0xFF);
			table[2] ^= substTable[tmp2 & 0xFF];
			table[2] = (short) (table[2] & 0xFF);

			tmp2 = (short) (((short) ((GeneralUtils.shiftRight(tmp, 4)))) | (short) (tmp << 4 & 0xFF));
			tmp2 ^= table[3];
			table[3] ^= substTable[tmp2 & 0xFF];
			table[3] = (short) (table[3] & 0xFF);
		}

		long res = table[3];
		for (int i = (table.length - 2); i >= 0; i--) {
			res <<= 8;
			res |= table[i];
		}

		return res;
	}

	public static long djbHash(byte[] string) {
		int h1, h2;
		h1 = h2 = 5381;

		for (int i = 0; i < string.length; i += 2) {
			h1 = (h1 << 5) + h1 ^ string[i];
			if (i + 1 == (string.length))
				break;
			h2 = (h2 << 5) + h2 ^ string[i + 1];
		}
		int rv = h1 + h2 * 1566083941;
		return NumberConverter.toLong(rv);
	}

	/**
	 * Casts a signed byte into an unsigned int.
	 */
	protected static int unsigned(byte value) {
		int b = value;
		return (b < 0) ? b + 256 : b;
	}

	private int lowWord(long x) {
		return (int) (x & 0x0000ffff);
	}

	private int highWord(long x) {
		return (int) ((x & 0xffff0000) >> 16);
	}

	public static byte toByte(int b) {
		if (b > 127)
			b -= 256;
		return (byte) b;
	}

	private int lowByte(int x) {
		return (int) (x & 0xff);
	}

	private int highByte(int x) {
		return (int) ((x & 0xff00) >> 8);
	}

	// sign and exponent occupy one byte at the beginning of all packed decimal
	// structures. this data contained in this byte should be masked according
	// to the constants below: signBit and exponentBias
	protected static byte nanMarker = (byte) 0xFF;
	protected static byte exponentBias = 64;
	/** Sign is stored in the most significant bit of the first byte. */
	protected static byte signBit = (byte) 0x80;

	private static final short substTable[] = { 0x29, 0xB3, 0x09, 0x28, 0x5D, 0xE0, 0x18, 0x5E, 0x27, 0x6E, 0x46, 0x55, 0xC4, 0x81, 0x50, 0x0B,
			0x7F, 0x2A, 0x57, 0x08, 0xF3, 0x60, 0xAE, 0x99, 0x3D, 0xC0, 0x11, 0x14, 0xEB, 0x07, 0x2F, 0xDE, 0x35, 0xD8, 0x65, 0x70, 0x2C, 0x8B, 0x6D,
			0xE9, 0x6C, 0x39,
			0xF0, 0xE5, 0xA0, 0xDB, 0xFB, 0x0F, 0xDD, 0xF5, 0xEF, 0x68, 0xB6, 0x21, 0x8A, 0x3B, 0xA6, 0xF7, 0x92, 0xBE,
			0x1F, 0x7D, 0xBC, 0x72, 0x61, 0x56,
			0x9D, 0x6A, 0x03, 0x8E, 0x42, 0x45, 0x98, 0xB1, 0x74, 0x32, 0x95, 0xF2, 0x90, 0x1C, 0x1D, 0x5F, 0x25, 0x02, 0x75, 0xF6, 0x41, 0xB7, 0xCE,
			0xF1, 0xE6, 0x83,
			0x0D, 0x91, 0x3F, 0x62, 0xC8, 0xB0, 0xE2, 0x05, 0x9E, 0xBD, 0x31, 0x12, 0x36, 0x1E, 0x78, 0xE3, 0x44, 0x30, 0x5B, 0x59, 0xFC, 0xD2, 0xB9,
			0xCB, 0x8C, 0xAB, 0x9B, 0x38, 0xA2,
			0xF9, 0xC9, 0x86, 0xF4, 0x43, 0xC5, 0x94, 0xF8, 0x52, 0x64, 0x22, 0x5A, 0xEC, 0x33, 0xA7, 0xB2, 0xCF, 0xC1, 0xA4, 0xE1, 0xDA, 0x93, 0x4F,
			0x47, 0xD9, 0x97, 0x26, 0xC6,
			0xD7, 0xD4, 0x7B, 0x9C, 0x4C, 0x79, 0x71, 0xFD, 0x37, 0xFF, 0x17, 0x19, 0xE7, 0xBB, 0x15, 0x48, 0xD1, 0x67, 0x51, 0x23, 0x0C, 0x06, 0x7A,
			0x4E, 0x20, 0x3C, 0x5C, 0x0E,
			0xCA, 0x53, 0x80, 0xC3, 0x87, 0xDF, 0xD3, 0xB5, 0x54, 0x00, 0x77, 0xAD, 0xA5, 0xEA, 0x2D, 0xD0, 0x6B, 0x88, 0xC7, 0x7E, 0x8D, 0xA3, 0xB4,
			0x63, 0xAC, 0xDC,
			0x4B, 0x73, 0xE8, 0x6F, 0xE4, 0xCC, 0xED, 0x49, 0xFE, 0x3E, 0x69, 0x84, 0x16, 0x24, 0x76, 0x8F, 0xA1, 0x85, 0xA9, 0x0A, 0x34, 0xBA, 0xB8,
			0xAA, 0x4D, 0xCD,
			0x89, 0x7C, 0xEE, 0x10, 0x9F, 0xFA, 0xBF, 0x4A, 0x1B, 0x82, 0x04, 0xC2, 0x01, 0x2E, 0x3A, 0x66, 0x40, 0xA8, 0x96, 0x58, 0xD6, 0xAF, 0xD5,
			0x9A, 0x1A, 0x2B,
			0x13 };

	protected static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

	protected char groupSeparator;
	protected char decimalPoint;
	private int digitCount;
	public byte[] digits = new byte[20];

}
