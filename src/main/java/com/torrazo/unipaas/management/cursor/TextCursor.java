package com.torrazo.unipaas.management.cursor;

/**
 * This class represents a text cursor for iterating through a string of
 * characters. It contains all of the control methods necessary to move about
 * through string, as well as querying character-specific information used
 * during interpretation of the string. For example, this cursor can tell you if
 * the current character is a delimiter character.
 */
public interface TextCursor 
{

	/**
	 * Peeks at the next character without advancing this cursor.
	 * 
	 * @return The next character which was peeked at.
	 */
	public abstract char peek();

	/**
	 * Peeks at the character at the specified location without advancing this
	 * cursor.
	 * 
	 * @param offset
	 *            The location of the character to retrieve.
	 * @return The character at the specified location.
	 */
	public abstract char charAt(int offset);

	/**
	 * Peeks at the character ahead of the current cursor position by the
	 * specified amount.
	 * 
	 * @param offset
	 *            The length by which to advance.
	 * @return The character at the specified offset ahead of the current cursor
	 *         position.
	 */
	public abstract int lookup(int offset);

	/**
	 * Indicates whether the specified character is a delimiter.
	 * 
	 * @param character
	 *            The character to check for delimitation.
	 * @return True if the character is a delimiter; false, otherwise.
	 */
	public abstract boolean isDelimiter(char character);

	/**
	 * Advances this cursor to the next character and returns it.
	 * 
	 * @return The next character as a result of advancing this cursor.
	 */
	public abstract char advance();

	/**
	 * @return gets the current character
	 */
	public abstract char currentChar();

	/**
	 * Get the previous character without advancing this cursor.
	 * 
	 * @return The previous character if it exists; the current character,
	 *         otherwise.
	 */
	public abstract char previousChar();

	/**
	 * @return gets the last character
	 */
	public abstract char lastChar();

	/**
	 * @return gets the current position
	 */
	public abstract int position();

	/**
	 * @return gets the text which this cursor represents
	 */
	public abstract String text();

	/**
	 * @return gets the length of the text.
	 */
	public abstract int length2();

	/**
	 * Gets a position marker that identifies a location in the current text.
	 * 
	 * @return A position marker.
	 */
	public abstract int mark();

	/**
	 * Returns true if the cursor has reached the end of the current text, false
	 * otherwise.
	 * 
	 * @return true if the cursor has reached the end of the current text, false
	 *         otherwise.
	 */
	public abstract boolean isEndOfText();

	// The settings of the session that texts are read and written with.

	/**
	 * @return the name of the charset that texts exchanged with the server are encoded in
	 */
	public abstract String getCharset();

	/**
	 * @return the charset that texts exchanged with the server are encoded in
	 */
	public abstract java.nio.charset.Charset getEncoding();

	/**
	 * @return the language code of the session ('H' for a right-to-left language)
	 */
	public abstract char getLanguage();

	/**
	 * @return the decimal separator shown in numbers
	 */
	public abstract char getDecimalSeparator();

	/**
	 * @return the thousands separator shown in numbers
	 */
	public abstract char getThousandsSeparator();

	/**
	 * @return the separator shown between the parts of dates and times
	 */
	public abstract char getSeparatorChar();

	/**
	 * @return the number of bytes of a stored number
	 */
	public abstract int getNumericSize();

	/**
	 * @return the largest length of a stored value
	 */
	public abstract int getMaxLength();

	/**
	 * @return true when input masks are applied while typing
	 */
	public abstract boolean isMaskEnabled();
}
