/*
 * Compiles a picture string into a mask: one char in out per field cell, where small codes mark
 * editable cells and isLiteral treats any code above 31 as a literal character. The constructor
 * runs the type-specific parser twice over the same pic and pos. The first run, in measuring mode,
 * only adds widths to storageLength. The second run fills an out array of that size through emit,
 * which advances currentLength. The editor queries below then read out and currentLength, and
 * create derives a picture string from a sample value or the cursor's characters before
 * constructing one.
 */
package com.torrazo.unipaas.management.gui;

import com.torrazo.util.DataTypes.FieldType;
import com.torrazo.util.MonthDays;
import com.torrazo.util.TextWidthUtils;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.Log;
import com.torrazo.unipaas.management.cursor.TextCursor;

public class Picture
{
	/**
	 * Shared by every instance; the constructor replaces it whenever ClientManager returns a
	 * non-null manager. It supplies the separator characters and the character checks used by
	 * create, parseDate, parseTime and filterNumericChar.
	 */
	private static TextCursor cursor = ClientManager.getEventManager();

	private FieldType type;

	/**
	 * Set only while parsing; measure clears them all after its pass, so only the building pass
	 * decides their final values.
	 */
	private boolean leadingDecimal,
		decimalPoint,
		fixedWidth,
		signLeft,
		padded,
		commaSeparated,
		negativeSigned,
		autoFill,
		zeroFill,
		timeMarker,
		unusedFlag,
		pendingFlag;
	/**
	 * fractionalWidth and integerPadding count numeric digit cells after and before the '.'.
	 * storageLength is the measuring-pass total and becomes maxLength, the size of out.
	 * currentLength counts cells emitted and can pass maxLength, because emit clips the writes but
	 * not the count.
	 */
	private int fractionalWidth,
		integerPadding,
		firstDigitValue = -1,  // -1  there is no firstDigit in the picture, min 1, max is 15, determine the first digit that will be
		              // allowed to be entered in the field.
	             //  in case of an alpha part with 'k' picture.
								storageLength,  // length of the picture
								maxLength,
								currentLength;

	/**
	 * literalLength sums the cells written by parseLiteral. integerDigits and fractionDigits are
	 * the widths of the numeric sign texts collected by parseText.
	 */
	private int literalLength,
							length,
							fractionDigits,
							integerDigits;

	private boolean hexMode;

	private char zeroChar = 0, padChar = 0;

	/**
	 * A '+' section fills integerBuilder up to its ',' and fractionBuilder after it; a '-' section
	 * fills prefixBuilder and then suffixBuilder the same way.
	 */
	private final StringBuilder integerBuilder = new StringBuilder(),
		fractionBuilder = new StringBuilder(),
		prefixBuilder = new StringBuilder(),
		suffixBuilder = new StringBuilder();

	/**
	 * For DATE and TIME, pic may be replaced by a default picture; measure does not reset it, so
	 * the building pass reads the same default.
	 */
	private char[] pic,
		out;

	private boolean measuring;      // The same object is used during measurement and construction.

	/**
	 * Read position into pic, shared by all parse helpers; each helper leaves it just past what it
	 * consumed.
	 */
	private int pos;

	/**
	 * For BLOB and BLOB_VECTOR nothing is parsed, so pic and out stay unset and the picture text
	 * must be blank. dataLength reaches only parseDate, as an index into the cursor.
	 */
	public Picture(String picture, FieldType type, int dataLength)
	{
		// the settings may be set after the class was loaded
		if (ClientManager.getEventManager() != null)
			cursor = ClientManager.getEventManager();
		this.type = type;
		if (this.type != FieldType.BLOB && this.type != FieldType.BLOB_VECTOR) {
	    pic = picture.toCharArray();
	    pos = 0;  // reset pos before measurment and building the entire picture
	    // Example: alpha "X10" measures to 10, so out gets ten cells, and the building pass fills
	    // them with code 1.
	    maxLength = measure(dataLength);
	
	    // measure left pos at 0, so this pass re-reads the picture from the start.
	    doIt(dataLength);
		} else {
			if(picture.trim().length() != 0)
				Log.error("PIC.PIC the picture of BLOB must be empty string");
		}
	}

	public final boolean isHexMode()
	{
		return (hexMode);
	}

	public final boolean isNegativeSigned()
	{
		return (negativeSigned);
	}

	public final boolean isCommaSeparated()
	{
		return (commaSeparated);
	}

	public final boolean isSignLeft()
	{
		return (signLeft);
	}

	public final boolean isPadded()
	{
		return (padded);
	}

	public final char getPadChar()
	{
		return (padChar);
	}

	public final boolean isZeroFill()
	{
		return (zeroFill);
	}

	public final char getZeroChar()
	{
		return (zeroChar);
	}

	public final boolean isTimeMarker()
	{
		return (timeMarker);
	}

	public final boolean isAutoFill()
	{
		return (autoFill);
	}

	public final boolean hasDecimalPoint()
	{
		return (decimalPoint);
	}

	public final int getLiteralLength()
	{
		return (literalLength);
	}

	public final int getIntegerPadding()
	{
		return (integerPadding);
	}

	public final int getFractionalWidth()
	{
		return (fractionalWidth);
	}

	public final int getLength()
	{
		return (length);
	}

	public final int getCurrentLength()
	{
		return (currentLength);
	}

	public final int getStorageLength()
	{
		return (storageLength);
	}

	public final boolean isLeadingDecimal()
	{
		return (leadingDecimal);
	}

	public final String getIntegerText()
	{
		return (integerBuilder.toString());
	}

	public final String getFractionText()
	{
		return (fractionBuilder.toString());
	}

	public final String getPrefixText()
	{
		return (prefixBuilder.toString());
	}

	public final String getSuffixText()
	{
		return (suffixBuilder.toString());
	}

	public final String getMask()
	{
		return (new String(out));
	}

	public final String getPicture()
	{
		return (new String(pic));
	}

	public final FieldType getType()
	{
		return (type);
	}

	public final int getFirstDigitValue()
	{
		return (firstDigitValue);
	}

	/**
	 * out is allocated only on the building pass; in the measuring pass it stays null, and emit
	 * only sums widths.
	 */
	private void doIt(int length)
	{
		if(!measuring)
			out = new char[maxLength];

		switch(type)
		{
		case ALPHA:
		case UNICODE:
						parseAlpha();
						break;

		case NUMERIC:
						parseNumeric();
						break;

		case DATE:
						parseDate(length);
						break;

		case TIME:
						parseTime();
						break;

		case BOOLEAN:
						parseBoolean();
						break;
		case BLOB:
			// there is no picture for type BLOB
			break;
		default:
      break;
		}
	}

	/**
	 * '#' gives code 4, 'U' code 2, 'L' code 3 and 'X' code 1, each followed by an optional count,
	 * so "U3" makes three cells that formatChar uppercases. In multi-byte mode, K with a digit
	 * sets firstDigitValue, and J, T, G or S give codes 28 to 31 when the cursor reports end of
	 * text. A bare number gives that many code-1 cells; anything else becomes a literal.
	 */
	private void parseAlpha()
	{
		while(pos < pic.length)
		{
			char ch = pic[pos];
			int c = 0;

		  if (ch == '#' 
		  	|| ch == 'L'
		  	|| ch == 'U'
		  	|| ch == 'X')
      {
	      c = 0;
        if(ch == '#') 
        {
        	c = 4;
        }
        if(ch == 'U')
        {
          c = 2;
        }
        if(ch == 'L')
        {
          c = 3;
        }
        if(ch == 'X')
        {
          c = 1;
        }
        
        // Steps past the letter so readNumber sees the count; a letter with no digits after it
        // yields one cell.
        pos++;
        try
        {
          emit(c, readNumber());
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
			else
      {
        switch(ch)
        {
          case 'A':
            autoFill = true;
            pos++;
            break;
          case 'H':
            {
              pos++;
              markHexMode();
            }
            break;
          default:
            if(TextWidthUtils.isMultiByteEnabled() == true)
            {
              boolean utf8Flag = TextWidthUtils.isUtf8();

              if(ch == 'K' && utf8Flag)    // in Utf8 the first digit is marked with K
              {
                // On success pos already sits past the digits, so continue resumes parsing there.
                if (readFirstDigit())
                  continue;
              }

              // check for j, t, g, s
              if (cursor.isEndOfText())
              {
                int type = 0;
                if(ch == 'J') type = 28;
                else if(ch == 'T') type = 29;
                else if(ch == 'G') type = 30;
                else if(ch == 'S') type = 31;

                if(type != 0)
                {
                	// T leaves firstDigitValue at -1; only J, G and S get a default here.
                	if (firstDigitValue == -1 && utf8Flag)
                	{
                		// if there was no specified digit for in a string field with K , set firstDigitValue as 1
										if(type == 28 || type == 30) // for j and g
										{
											firstDigitValue = 1;
										}
										else if(type == 31) // for s
                		{
											firstDigitValue = 15;
										}
                	}

                  pos++;
                  try
                  {
                  	emit(type, readNumber());
                  }
                  catch(Exception e)
                  {
                  	e.printStackTrace();
                  }
                  // Leaves the switch so a matched letter does not also reach the digit and
                  // literal checks below.
                  break;
                }
              }
            }


            // pos still points at the digit, so "5" reads as five code-1 cells.
            if(TextWidthUtils.isDigit(ch))
            {
              try
              {
                emit(1, readNumber());
              }
              catch(Exception e)
              {
                e.printStackTrace();
              }
              break;
            }

            parseLiteral();
            break;
        }
      }
		}

		// A picture that produced no cells becomes one code-1 run over all of out. In the
		// measuring pass maxLength is still 0, so this adds no width there.
		if(currentLength == 0)
			emit(1, maxLength);
		// Unless fixedWidth is set, the editable length excludes literal cells.
		length = currentLength;
		if(!fixedWidth)
			length -= literalLength;
	}

	private void parseNumeric()
	{
		boolean firstGroup = true;
		int groups = 0;

		zeroChar = padChar = ' ';
		// Default negative prefix; a '-' section in parseText clears and replaces it.
		prefixBuilder.append('-');

		// Pre-scan that sets commaSeparated before any digits are emitted, so that the first digit
		// run already reserves separator cells. It stops at the first sign section and skips the
		// character after '\\' or 'P', so an escaped or pad 'C' does not count.
		for(int i = 0; i < pic.length; i++)
		{
			if(pic[i] == '+' || pic[i] == '-')
				break;
			if(pic[i] == '\\' || pic[i] == 'P')
			{
				i++;
			} else if(pic[i] == 'C')
				commaSeparated = true;
		}

		while(pos < pic.length)
		{
			char ch = pic[pos];

			switch(ch)
			{
			case '+':
			case '-':
				parseText();
				break;

			// The point takes a code-4 cell of its own; it bypasses emit, so measuring adds to
			// storageLength here directly, and the bound check stops writes past out.
			case '.':
				pos++;

				if(measuring)
					storageLength++;
				decimalPoint = true;

				if (currentLength < maxLength) // if currentLenght > maxLength than buffer overflow
				  out[currentLength] = '\004';

				if (currentLength == 0)
					leadingDecimal = true;

				currentLength++;
				break;

			case '#':
			case 'Z':
			case 'P':
			case 'N':
			case 'C':
			case 'L':
			case 'A':
			default:
				if(ch == 'A')
				{
					pos++;
					autoFill = true;
				} 
				else if (ch == 'C')
				{
					pos++;
					commaSeparated = true;
				} 
				else if (ch == 'L')
				{
					pos++;
					signLeft = true;
				} 
				else if (ch == 'N')
				{
					pos++;
					negativeSigned = true;
				} 
				else if (ch == 'P')
				{
					pos++;
					padded = true;
					if(pos < pic.length)
					{
						char tchar = pic[pos++];

						padChar = tchar;
					}
				} 
				else if (ch == 'Z')
				{
					pos++;
					zeroFill = true;
					if(pos < pic.length)
						zeroChar = pic[pos++];
				} 
				else 
				{
					try
					{
						if(!TextWidthUtils.isDigit(ch) && ch != '#') {
							parseLiteral();
							break;
						}

						// '#' is stepped over so readNumber reads its count; a digit is read in
						// place, so "8" and "#8" both give eight code-4 cells.
						int start = pos;
						if(ch == '#')
							pos++;

						int nDigits = readNumber();
						char tchar = '\004';
						emit(tchar, nDigits);

						if(pic[start] == '#')
						{
							// A single '#' in a run such as "####" counts the whole run once
							// (groups 4). The other '#'s each come back through the loop as one
							// cell, and firstGroup keeps separators from being added again:
							// (4-1)/3 = 1 extra cell.
							if(nDigits == 1)
							{
								int current = pos;
								pos = start;
								groups = countRepeats();
								pos = current;
							}

							if (firstGroup && (groups > 0 || nDigits > 1))
							{
								if(nDigits > 1)
									groups = nDigits;
								if(commaSeparated && !decimalPoint) 
								{
									int numGroups = ((groups - 1) / 3);
									emit(tchar, numGroups);
								}

								firstGroup = false;
							}
						} 
						else if (commaSeparated && !decimalPoint) 
						{
							int allDigits = ((nDigits - 1) / 3);
							emit(tchar, allDigits);
						}

						// Example "5.2": integerPadding 5, fractionalWidth 2, and with the point 8
						// cells in all.
						if (decimalPoint)
							fractionalWidth += nDigits;
						else
							integerPadding += nDigits;
					} 
					catch(Exception e1)
					{
						e1.printStackTrace();
					}
				}
			}
		}

		// With N, a sign text wider than the '+' texts widens the field. The default prefix "-"
		// alone makes integerDigits 1, so "5.2N" grows to 9 cells.
		integerDigits = integerBuilder.length();
		fractionDigits = fractionBuilder.length();

		if(negativeSigned)
		{
			if(prefixBuilder.length() > integerDigits)
				integerDigits = prefixBuilder.length();

			if(suffixBuilder.length() > fractionDigits)
				fractionDigits = suffixBuilder.length();
		}

		// With no digit counts, the field gets 100 cells minus the sign-text widths. For an empty
		// picture that is 100 code-4 cells, or 75 when comma separated, since a quarter of them is
		// taken off.
		if(integerPadding == 0 && fractionalWidth == 0)
		{
			int l = 100 - integerDigits - fractionDigits;

			if(currentLength < l)
			{
				integerPadding = l - currentLength;
				if(commaSeparated)
					integerPadding -= (integerPadding / 4);
				emit('\004', integerPadding);
			}
		}

		if(commaSeparated)
		{
			// These separator cells count in storageLength and are written to out, but the
			// building pass takes them back out of currentLength. Example: integerPadding 7 gives
			// 2.
			int t = (integerPadding - 1) / 3;
			emit('\004', t);
			currentLength -= t;
		}

		// Shifts the emitted cells right by the sign-text width and fills the opening cells with
		// code 4. The shift happens only when it fits in out, but currentLength grows either way,
		// matching the width measure adds.
		int l = integerDigits;

		if(l > 0 && out != null)
		{
			// move stuff to right...

			if ((currentLength + l) <= maxLength)
			{
				// move each position to its right
				for(int i = currentLength - 1; i >= 0; i--)
					out[i + l] = out[i];

				// on the left (beginning) fill l positions with 0x4
				for(int i = 0; i < l; i++) {
					if (out != null && i < out.length)
						out[i] = '\004';
				}
			}
			currentLength += l;
		}

		l = fractionDigits;
		// Appends code-4 cells at the end for the suffix or fraction text.
		if(l > 0 && out != null)
		{
			if ((currentLength + l) <= maxLength)
			{
				for(int i = 0; i < fractionDigits; i++) {
					out[currentLength + i] = '\004';
				}
			}

			currentLength += l;
		}
	}

	/**
	 * Each letter run maps to a code by its length: DD/DDD/DDDD give 9/10/11; MM gives 7; M runs
	 * of 3 to 10 give 8; YY and YYYY give 5 and 6. A single W gives 12, and W runs of 3 to 10 give
	 * 13. Under UTF-8, J runs of 1/2/4 give 23/24/25 and S runs give 27. Letters that do not fit
	 * go to parseLiteral.
	 */
	private void parseDate(int index)
	{
		int xarg = 0, matchCount = 0, xlen = 0;
		int xtype = 0;
		boolean yearChecked = false, hasFourDigitYear = false;

		hexMode = false;
		zeroChar = ' ';

		if(pic.length == 0 ||
			pic[0] == 0)
		{
			// An empty picture, or one starting with NUL, takes the default chosen by the cursor
			// character at index.
			String p = pictureForType(cursor.charAt(index));
			pic = p.toCharArray();
		}

		boolean emitJulian = false;

		while(pos < pic.length)
		{
			char dch = pic[pos];

			switch(dch)
			{
			case '/':
				pos++;
				// The separator cell holds whatever character cursor.previousChar() returns.
				emit(cursor.previousChar(), 1);
				break;

			case 'Z':
				pos++;
				zeroFill = true;
				if(pos < pic.length)
					zeroChar = pic[pos++];
				break;

			case 'D':
				xarg = countRepeats();
				
				switch(xarg)
				{
				case 2:
					xtype = 9;
					break;
					
				case 3:
					xtype = 10;
					break;
					
				case 4:
					xtype = 11;
					break;
					
				default:
					// parseLiteral consumes only one D, so "DDDDD" gives a literal 'D' and then a
					// DDDD field.
					parseLiteral();
					xtype = 0;
					break;
				}

				if(xtype != 0)
				{
					emit(xtype, xarg);
					pos += xarg;
				}
				break;

			case 'M':
				xarg = countRepeats();

				if(xarg == 2)
				{
					xtype = 7;
				} 
				else if(xarg > 2)
				{
					xtype = 8;

					if(xarg > 10)
					 xtype = 0;
				} 
				else
				{
					xtype = 0;
				}



				if(xtype != 0)
				{
					pos += xarg;
					emit(xtype, xarg);
				} 
				else
				{
					parseLiteral();
				}
				break;

			case 'W':
				xarg = countRepeats();

				if(xarg == 1)
				{
					xlen = xarg;
					xtype = 12;
				} 
				else if(hexMode ? (xarg == 5) : (xarg > 2 && xarg <= 10) )
				{
					xlen = xarg;
					xtype = 13;
				} 
				else
				{
					xlen = 0;
				}

				// A W run of another length is consumed with zero width, so it leaves no cells.
				pos += xarg;
				emit(xtype, xlen);
				break;

			case 'T':
				pos++;
				timeMarker = true;
				break;

			case 'J':
				
				if(TextWidthUtils.isUtf8())
				{
					xarg = countRepeats();
					
					switch(xarg)
					{
					case 1:
						xtype = 23;
						xlen = xarg;
						emitJulian = true;
						break;
						
					case 2:
						xtype = 24;
						xlen = xarg;
						emitJulian = true;
						break;
						
					case 4:
						xtype = 25;
						xlen = xarg;
						emitJulian = true;
						break;
						
					default:
						// A rejected J run also clears emitJulian set by an earlier accepted one.
						xlen = 0;
						emitJulian = false;
						break;
					}
					
					pos += xarg;
					emit(xtype, xlen);	
				}
				else
				{
					parseLiteral();
				}
				break;
				
			case 'S':
			{
				if(TextWidthUtils.isUtf8())
				{	
					xarg = countRepeats();
					
					// Only S runs of 2, 4 or 6 get cells; other lengths are consumed with no
					// cells.
					if(xarg != 2 && xarg != 4 && xarg != 6)
						xlen = 0;
					else
						xlen = xarg;
					pos += xarg;
					emit(27, xlen);
					xtype = 27;
				}
				else
				{
					parseLiteral();
				}
				break;
			}

			case 'Y':
				xarg = countRepeats();

				switch(xarg)
				{
				case 2:
					xtype = 5;
					break;

				case 4:
					xtype = 6;
					break;

				default:
					xtype = 0;
				}

				if(xtype != 0)
				{
					pos += xarg;
					emit(xtype, xarg);
				} else
				{
					parseLiteral();
				}
				break;

			case 'H':
				pos++;
				break;

			case 'A':
				pos++;
				autoFill = true;
				break;

			// Runs of '#' get their code by order, matchCount counting the accepted "##" and
			// "####" runs, and by the cursor character at index. Example with 'J' and
			// "####/##/##": 6 for four cells, then 7 for two, then 9 for two. With 'A' and
			// "##/##/####": 7, 9, then 6. Runs of other lengths are skipped without cells.
			case '#':
				xarg = countRepeats();

				if( xarg == 2)
				{
					matchCount++;

					char nextChar = cursor.charAt(index);

					switch(nextChar)
					{
					case 'S':
					case 'J':
					{
						switch(matchCount)
						{
						case 1:
							// check once whether the picture holds a four digit year
							if(!yearChecked)
							{
								hasFourDigitYear = new String(pic).indexOf("####") > -1;
								yearChecked = true;
							}
							if(hasFourDigitYear)
							{
								emit(6, 4);
								xtype = 0;
							}
							else
								xtype = 5;

							break;

						case 2:
							xtype = 7;
							break;

						case 3:
							xtype = 9;
							break;

						default:
							xtype = 0;
							break;
						}
						break;
					}

					case 'A':
					{
						switch(matchCount)
						{
						case 1:
							xtype = 7;
							break;

						case 2:
							xtype = 9;
							break;

						case 3:
							xtype = 5;
							break;

						default:
							xtype = 0;
							break;
						}
						break;
					}

					case 'B':
					case 'E':
					{
						switch(matchCount)
						{
						case 1:
							xtype = 9;
							break;

						case 2:
							xtype = 7;
							break;

						case 3:
							xtype = 5;
							break;

						default:
							xtype = 0;
							break;
						}
						break;
					}

					default:
						xtype = 0;
						break;
					}

					if(xtype != 0)
						emit(xtype, 2);
				}
				else if(xarg == 4) 
				{
					matchCount++;

					char nextChar = cursor.charAt(index);

					switch(nextChar)
					{
					case 'S':
					case 'J':
						if(matchCount == 1)
						{
							xtype = 6;
							break;
						}

						if(!yearChecked)
						{
							hasFourDigitYear = new String(pic).indexOf("####") > -1;
							yearChecked = true;
						}
						// For 'S' or 'J', a "####" run after the first gives cells only when it is
						// the third match, and then only two code-9 cells.
						if (hasFourDigitYear && matchCount == 3)
							emit(9, 2);
						xtype = 0;
						break;

					case 'A':
					case 'B':
					case 'E':
						if(matchCount == 3)
							xtype = 6;
						else
							xtype = 0;
						break;

					default:
						xtype = 0;
						break;
				}
				if (xtype != 0)
					emit(xtype, 4);

				}
				pos += xarg;
				break;

			default:
				parseLiteral();
				break;
			}
		}

		// After an accepted J run, the building pass turns every code 5 into 26 and every code 6
		// into the literal 'Y'.
		if (!measuring && emitJulian)
		{
			for(int i=0; i<out.length; i++)
			{
				if(out[i] == 5)
				{
					out[i] = 26;
				}
				else if(out[i] == 6)
				{
					out[i] = 'Y';
				}
			}
		}
	}

	private void parseTime()
	{
		zeroChar = ' ';
		if(pic.length == 0 ||
			pic[0] == 0)
		{
			// The default is cut to maxLength when that is shorter, e.g. maxLength 5 gives
			// "HH:MM".
			String s = "HH:MM:SS";

			if (maxLength < 8)
				s = s.substring(0, maxLength);

			pic = s.toCharArray();
		}

		while(pos < pic.length)
		{
			char tc = pic[pos];

			int xtype = 0;

			switch(tc)
			{
			case 'Z':
				pos++;
				zeroFill = true;
				if(pos < pic.length)
					zeroChar = pic[pos++];
				break;

			case 'H':
			case 'M':
			case 'S':
				// Only doubled letters form fields (HH 14, MM 15, SS 16); a single letter goes to
				// parseLiteral.
				if(pos + 1 < pic.length &&
					pic[pos] == pic[pos + 1])
				{
					switch(tc)
					{
					case 'H':
						xtype = 14;
						break;

					case 'M':
						xtype = 15;
						break;

					case 'S':
						xtype = 16;
						break;

					default:
						xtype = -1;
						break;
					}

					pos += 2;
				} 

				if(xtype > 0)
					emit(xtype, 2);
				else
					parseLiteral();

				break;

			case ':':
				pos++;
				// The separator cell holds cursor.lastChar().
				emit(cursor.lastChar(), 1);
				break;

			case 'A':
				pos++;
				autoFill = true;
				break;

			case 'P':
			{
				if(pos + 1 < pic.length && pic[pos + 1] == 'M')
				{
					pos += 2;
					xtype = 17;
					emit(xtype, 2);
				} 
				else
				{
					parseLiteral();
				}
				break;
			}

			case 'm':
			{

				// Three identical characters starting at 'm' give a three-cell code-21 field.
				if(pos + 2 < pic.length &&
					pic[pos] == pic[pos + 1] &&
					pic[pos + 1] == pic[pos + 2])
				{
					pos += 3;
					xtype = 21;
					emit(xtype, 3);
				} 
				else
				{
					parseLiteral();
				}
				break;
			}

			default:
				parseLiteral();
			}
		}
	}

	/**
	 * For NUMERIC, the sample's characters are counted around the cursor's point character.
	 * Example: with point '.' and comma ',', "-1,234.50" counts 4 digits before the point and 2
	 * after, giving "4.2NC". A null or empty sample leaves the picture empty, which parseNumeric
	 * widens to its 100-cell default. dec becomes dataLength, which parseDate uses as a cursor
	 * index.
	 */
	public static Picture create(FieldType type, String name, int dec)
	{
		StringBuilder value = new StringBuilder(10);

		switch(type)
		{
		case NUMERIC: 
		{
			char comma, 
				point = cursor.currentChar();

			// Read after the point, so comma gets the value cursor.advance() returns next.
			comma = cursor.advance();

			if(name == null || name.length() == 0)
				break;

			int l = name.length(),
				i, j = 0, k = 0;

			boolean hasSigned = false,
					hasComma = false,
					hasPoint = false;

			for(i = 0; i < l; i++)
			{
				char t = name.charAt(i);

				if(t == '+' || t == '-')
				{
					hasSigned = true;
				} 
				else if (t == point)
					hasPoint = true;
				else if (t == comma)
					hasComma = true;
				else
				{
					if(!hasPoint)
						j++;
					else
						k++;
				}
			}

			value.append("" + j + point + k);

			if(hasSigned)
				value.append('N');

			if (hasComma)
				value.append('C');

			break;
		}

		case DATE: 
		{
			String s = pictureForType(cursor.charAt(dec));

			value.append(s);
			break;

		}

		case TIME: 
		{
			String s = "HH" + cursor.lastChar() + "MM" + cursor.lastChar() + "SS";

			value.append(s);
			break;
		}

		default:
			Log.error("Event.buildPicture() there is no PICTURE building for type :" + type + " and value :" + name);

			return null;
		}

		Picture pic = new Picture(value.toString(), type, dec);


		return (pic);
	}

	/**
	 * Turns hex mode on only when the event manager's peek() returns 'H'. Alpha and boolean
	 * pictures call it after reading an 'H'.
	 */
	public final void markHexMode()
	{
		TextCursor event_manager = ClientManager.getEventManager();
		if(event_manager.peek() == 'H')
			hexMode = true;
	}

	/**
	 * 'X' with a count, or a bare count, gives code-1 cells; like an alpha picture, an empty
	 * result fills the whole buffer.
	 */
	private void parseBoolean()
	{
		while(pos < pic.length)
		{
			switch(pic[pos])
			{
			case 'H':
			case 'X':
				if(pic[pos] == 'H')
				{
					pos++;
					markHexMode();
					break;
				}

				pos++;

				try
				{
					emit(1, readNumber());
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				break;

			case 'A':
				pos++;
				autoFill = true;
				break;

			default:
			{
				char c = pic[pos];

				if(!TextWidthUtils.isDigit(c)) {
					parseLiteral();
					break;
				}

				try
				{
					emit(1, readNumber());
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			}
		}

		if(currentLength == 0)
			emit(1, maxLength);
	}

	/**
	 * ';' ends the section, and '\\' makes the next character plain text. Example: "-(,)" gives
	 * prefix "(" and suffix ")"; with N, each of them widens the field by one cell.
	 */
	private void parseText()
	{
		StringBuilder string;
		boolean pre = pic[pos] == '+';
		char c;

		pos++;

		if(pre)
			string = integerBuilder;
		else {
			prefixBuilder.delete(0, prefixBuilder.length());
			string = prefixBuilder;
		}

		while(pos < pic.length)
		{
			c = pic[pos];
			if(c == ',')
			{
				pos++;
				string = pre ? fractionBuilder : suffixBuilder;
			} 
			else if(c == ';')
			{
				pos++;
				break;
			} 
			else
			{
				if(pic[pos] == '\\')
				{
					if(++pos >= pic.length)
						break;

					c = pic[pos];
				}

				string.append(c);
				pos++;
			}
		}
	}
	/**
	 * Reads the decimal digits at pos and clamps the value to 1..32000, so no digits or "0" read
	 * as 1 and "99999" reads as 32000.
	 */
	private int readNumber() throws Exception
	{
		long n = 0;
		while(pos < pic.length &&
			TextWidthUtils.isDigit(pic[pos]))
		{
			n = (n * 10) + (pic[pos] - '0');
			pos++;
		}

		if(n > 32000)
			n = 32000;
		else if(n <= 0)
			n = 1;

		if(n > Integer.MAX_VALUE)
			throw new Exception();

		return ((int)n);
	}
	/**
	 * Example: with maxLength 10, currentLength 8 and n 5, only cells 8 and 9 are written, yet
	 * currentLength becomes 13.
	 */
	private void emit(int b, int n)
	{
		int pos;

		if(measuring)
		{
			storageLength += n;
			return;
		}

		pos = currentLength;
		currentLength += n;

		if(pos + n > maxLength)
			n = maxLength - pos;

		if(n > 0)
			for(int i = 0; i < n; i++)
				out[pos + i] = (char)b;
	}

	/**
	 * The character itself becomes the cell value, repeated by an optional count, so "*3" in an
	 * alpha picture gives three '*' cells. A trailing '\\' emits nothing.
	 */
	private void parseLiteral()
	{
		char t = pic[pos];

		if(t == '\\')
			pos++;

		if(pos < pic.length)
		{
			char ch = pic[pos];
			pos++;
			try
			{
				int m = readNumber();
				char c = ch;
				emit(c, m);
				literalLength += m;
			}
			catch(Exception e) {   
				e.printStackTrace();
			}
		}
	}

	/**
	 * Counts how often pic[pos] repeats from pos onward, at least 1, without moving pos.
	 */
	private int countRepeats()
	{
		int p = pos;
		int n = 1;
		char c = pic[p];

		for(p = p + 1; p < pic.length; p++)
			if(c == pic[p])
				n++;
			else
				break;

		return (n);
	}

	/**
	 * Called with pos on 'K'. "K0" sets 15 and "K3" sets 3. A following number above 9 returns
	 * false after its digits are consumed.
	 */
	private boolean readFirstDigit()
	{
		if (pos+1 >= pic.length)
			return false;

		pos++;

		// the chars following K must be a digit
		if (TextWidthUtils.isDigit(pic[pos]) == false)
			return false;

		int digit = 1;

		try
		{
			if(pic[pos] == '0')
			{
				digit = 0;
				pos++;
			}
			else
			{
				digit = readNumber();
			}

			if (digit < 0 || digit > 9)
				return false;

			if(digit == 0)
			{
				firstDigitValue = 15;
			}
			else
			{
				firstDigitValue = digit;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}

	private int measure(int dataLength)
	{
		measuring = true;
		storageLength = 0;
		pos = 0;
		doIt(dataLength);

		// The sign-text cells are added by the shift loops, which skip writing here because out is
		// still null, so their width is added to storageLength explicitly.
		if (type == FieldType.NUMERIC && (integerDigits > 0 || fractionDigits > 0))
			storageLength += (integerDigits + fractionDigits);

		measuring = false;

		// firstDigitValue and pic keep what the measuring pass set; everything else goes back to
		// its initial value before building.
		fractionDigits = integerDigits = length = currentLength = 
			fractionalWidth = integerPadding = literalLength = pos = 0;

		zeroChar = padChar = 0;
		leadingDecimal = decimalPoint = pendingFlag = autoFill =
			timeMarker = zeroFill = padded = signLeft =
			commaSeparated = negativeSigned = fixedWidth = unusedFlag = false;
		hexMode = false;

		integerBuilder.delete(0, integerBuilder.length());
		fractionBuilder.delete(0, fractionBuilder.length());
		prefixBuilder.delete(0, prefixBuilder.length());
		suffixBuilder.delete(0, suffixBuilder.length());

		return (storageLength);
	}

	public final boolean isLiteral(int col)
	{
		// An index outside storageLength is checked as cell 0.
		if(col < 0 || col >= storageLength) col = 0;
		if (out[col] > 31) return true;
		return false;
	}

	public final int getRunLength(int col)
	{
		char c = out[col];
		int end = col;

		while(end < currentLength && c == out[end]) end++;

		return (end - col);
	}

	/**
	 * Like getRunLength, but for ALPHA or DATE in multi-byte mode, each character of value from
	 * pos that is not single width uses an extra cell. So a run of 4 cells can report 5.
	 */
	public final int getRunWidth(int col, int pos, String value)
	{
		char c = out[col];
		int end = col;

		while(end < currentLength && c == out[end])
		{
			end++; // points to the next char
			if (pos < value.length() && TextWidthUtils.isMultiByteEnabled() && isAlphaOrDate()) // to calculate the wight of the character
			{
				if (!TextWidthUtils.isSingleWidth(value.charAt(pos++)))
					end++; // punch to the next char.
			}
		}

		return (end - col);
	}

	public final char formatChar(char ch, int offset)
	{
		if(offset >= getCurrentLength()) return ch;

		// Offsets on literal cells move forward to the next editable cell, whose code decides the
		// conversion.
		while(offset < getCurrentLength() && isLiteral(offset))
			offset++;

		// the position is not editable
		if (offset >= getCurrentLength()) return ch;

		char converted = ch;

		switch(out[offset])
		{
		case 2:
			return (Character.toUpperCase(ch));

		case 3:
			converted = Character.toLowerCase(ch);
			break;
		}

		if(TextWidthUtils.isDigit(ch))
			return converted;

		// Non-digits in cells whose code is listed in MonthDays.numericTypes go through
		// filterNumericChar.
		for(int i = 0; i < MonthDays.numericTypes.length; i++)
		{
			if(out[offset] == MonthDays.numericTypes[i])
				return (filterNumericChar(ch));
		}

		return (converted);
	}

	public final char filterNumericChar(char ch)
	{
		char cc = cursor.currentChar();

		switch(ch)
		{
		case '+':
		case '*':
		case '-':
		case ' ':
		case '/':
			break;

		default:
			// advance() is consulted only when ch differs from the current character; any other
			// character becomes 0.
			if(ch != cc && ch !=
				cursor.advance())
				ch = 0;
		}

		return (ch);
	}


	public final boolean isBoolean()
	{
		return (type == FieldType.BOOLEAN);
	}

	public final boolean isNumeric()
	{
		return (type == FieldType.NUMERIC);
	}

	public final boolean isAlpha()
	{
		return (type == FieldType.ALPHA);
	}

	public final boolean isUnicode()
	{
		return (type == FieldType.UNICODE);
	}

	public final boolean isAlphaOrDate()  // type is stringAlpha or Date
	{
		return (type == FieldType.ALPHA || type == FieldType.DATE);
	}

	public final boolean isBlob()
	{
		return (type == FieldType.BLOB || type == FieldType.BLOB_VECTOR);
	}

	public final boolean isDigitPosition(int col)
	{
		return (out[col] == 4);
	}

	public final boolean isSingleSegment()
	{
		// True only when the whole mask is one run of code 1, as in "X10".
		return (out[0] == 1 && getRunLength(0) == currentLength);
	}

	public final boolean isMaskType(int col, int ch)
	{
		return (out[col] == ch);
	}
	
	public final boolean isValidWidthChar(char ch, char nextChar, int p) {
	  boolean result;
	  
    // J and G cells accept only characters that are not single width. A T cell accepts anything
    // when nextChar is 0; otherwise ch must be single width exactly when nextChar is. S cells
    // accept only single-width characters, and every other code accepts anything.
    switch(out[p]) {
      case 28 : // J
      case 30 : // G
        result = TextWidthUtils.isSingleWidth(ch);
        break;
      case 29 : // T
        if(nextChar == 0)
          return true;
        if(TextWidthUtils.isSingleWidth(nextChar))
          return TextWidthUtils.isSingleWidth(ch);
        result = TextWidthUtils.isSingleWidth(ch);
        break;
      case 31 : // S
        return TextWidthUtils.isSingleWidth(ch);
      default :
        return true;
    }
    
    return !result;
	}

	public final int getLastLiteralEnd()
	{
		// Scans back from storageLength; the result is one past the last literal cell, or 0 when
		// there is none.
		int l = getStorageLength();

		while(l > 0 && !isLiteral(l - 1)) l--;

		return (l);
	}

	@Override
	public String toString()
	{
		return ("{Picture: " + new String(pic) + "}");
	}


	protected static String pictureForType(char locale)
	{
		// The locale character picks the order of the '#' groups that parseDate matches by
		// position.
		switch(locale)
		{
		case 'J':
		case 'S':
			return "####/##/##";
		default:
			break;
		}

		return "##/##/####";
	}

	// ---------------------------------------------------------------- used by the editors

	/**
	 * @return true for a literal cell of the picture (shown, not editable)
	 */
	public final boolean isVisible(int col)
	{
		return col >= 0 && col < currentLength && isLiteral(col);
	}

	/**
	 * @return the character as the cell at pos (or the next editable one) takes it
	 */
	public final char applyCase(char ch, int pos)
	{
		return formatChar(ch, pos);
	}

	public final int countMatchingRun(int col, int pos, String value)
	{
		return getRunWidth(col, pos, value);
	}

	public final boolean allowsInput(char ch, char nextChar, int pos)
	{
		return isValidWidthChar(ch, nextChar, pos);
	}

	public final boolean isValueAt(int col, char maskCode)
	{
		return col >= 0 && col < currentLength && isMaskType(col, maskCode);
	}

	/**
	 * @return true when every cell of the picture is editable (it has no literals)
	 */
	public final boolean isAllMarked()
	{
		for (int i = 0; i < currentLength; i++)
			if (isLiteral(i))
				return false;
		return true;
	}

	/**
	 * @return true for an editable cell (one a value character fills)
	 */
	public final boolean isFillAt(int col)
	{
		return col >= 0 && col < currentLength && !isLiteral(col);
	}

	/**
	 * @return true when the editable cell at col takes only digits
	 */
	public final boolean isMaskChar(int col)
	{
		return isFillAt(col) && out[col] == 4;
	}

	/**
	 * @return the index of the last editable cell, -1 when there is none
	 */
	public final int findLastStored()
	{
		int i = currentLength - 1;
		while (i >= 0 && isLiteral(i))
			i--;
		return i;
	}

	public final String getBufferText()
	{
		return getMask();
	}

	public final boolean isDecimalPoint()
	{
		return hasDecimalPoint();
	}

	public final int getCurrentLength2()
	{
		return getCurrentLength();
	}

	public final int getRowsCount()
	{
		return getCurrentLength();
	}

	public final int getMaxLength()
	{
		return maxLength;
	}

	public final int getTranslator()
	{
		// Reports 0 instead of -1 when no first digit was set.
		return Math.max(firstDigitValue, 0);
	}

	public final int getDecimals()
	{
		return getFractionalWidth();
	}

	/**
	 * Alpha pictures longer than one line of a text box are edited on several lines.
	 */
	public final boolean isMultiline()
	{
		// 255 is the cell count above which ALPHA and UNICODE pictures report multiline.
		return (type == FieldType.ALPHA || type == FieldType.UNICODE) && getCurrentLength() > 255;
	}

	/**
	 * @return true when the picture's literals are written right to left (Hebrew, Arabic)
	 */
	public final boolean isRightToLeft()
	{
		if (pic == null)
			return false;
		for (char c : pic)
		{
			// Uses the Unicode directionality of each picture character; one right-to-left
			// character is enough.
			byte d = Character.getDirectionality(c);
			if (d == Character.DIRECTIONALITY_RIGHT_TO_LEFT || d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC)
				return true;
		}
		return false;
	}

	/**
	 * @return the character as the cell at pos takes it, or 0 when the cell refuses it
	 */
	public final char validateChar(char ch, int pos)
	{
		if (!isFillAt(pos))
			return 0;
		// Code-4 cells refuse non-digits before any case conversion.
		if (out[pos] == 4 && !TextWidthUtils.isDigit(ch))
			return 0;
		return formatChar(ch, pos);
	}

	/**
	 * @return true for an alpha picture that has cells for double-width characters (J, T, G, S)
	 */
	public final boolean isMixed()
	{
		for (int i = 0; i < currentLength; i++)
			if (out[i] >= 28 && out[i] <= 31)
				return true;
		return false;
	}
}
