/*
 * Holds a vector of fixed-width cells and converts it to and from one string blob: a leading
 * prefix, an mgbtMGVEC header with type, cell width, default value and flags, the cell data laid
 * end to end, a per-cell null mask, a list of length-prefixed contents for blob-typed vectors, and
 * a closing mgbt. A vector built from a blob stays unparsed (fromParts false), and getType and
 * getSize then read the header directly. The first getCell, getValues, setCell or adjustToFit call
 * runs parseBlob, which fills cells, data and nullMask and sets fromParts; from then on toString
 * rebuilds the blob from those fields. Cell i (1-based) owns nullMask position i-1 and the data
 * slot that starts at (i-1) times the cell width, so the three must change together. Text may be
 * re-decoded through the event manager's charset, UTF-8, UTF-16LE or the TextWidthUtils charset,
 * depending on type and multi-byte mode.
 */
package com.torrazo.unipaas.management.data;

import android.util.Xml;

import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.util.DataTypes.FieldType;
import com.torrazo.util.DataTypes.TypeCompat;
import com.torrazo.util.StringUtils2;
import com.torrazo.util.TextWidthUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class VectorType {
  
  /**
   * One cell: value is the text getCell exposes (hex text for NUMERIC, DATE and TIME, the padded
   * slot for text types), isNull mirrors the cell's nullMask char, and prefix is used only by BLOB
   * and BLOB_VECTOR cells, where getCell and getValues join it to the value with a semicolon.
   */
  public class VectorCell {
    protected String value;
    protected boolean isNull;
    public String prefix;
    
    protected VectorCell (String value_, boolean isNull_) {
      value = value_;
      isNull = isNull_;
    }
    
    protected VectorCell (String value_, boolean isNull_, String prefix_) {
      value = value_;
      isNull = isNull_;
      prefix = prefix_;
    }
  }
  
  /**
   * Parsed cells in order; empty until parseBlob runs for a blob-built vector, and added to only
   * by parseBlob and setCell.
   */
  private ArrayList<VectorCell> cells = new ArrayList<VectorCell> ();
  private FieldType type;
  /**
   * Written into the toString prefix; for a parsed blob it is read back from the prefix through
   * BlobCodec.getContentType.
   */
  private char fillChar;
  /**
   * Default value: fills cells that setCell adds past the end, replaces null when hasNullCells is
   * false, and is returned for an out-of-range index when allowNull is false.
   */
  private String value;
  private boolean allowNull;
  /**
   * Cell width in serialized units: for UNICODE it is twice the character count, because the
   * serialized data holds two bytes per char; setCell and adjustToFit halve it to get the width of
   * a slot in data.
   */
  private long length;
  /**
   * False only while the object holds an unparsed blob; toString, getType and getSize then work
   * from blob alone.
   */
  private boolean fromParts;
  private boolean hasNullCells;
  /**
   * One char per cell, '\0' for a present cell and '\1' for null; parseBlob treats any nonzero
   * char as null.
   */
  private StringBuilder nullMask;
  private StringBuilder data;
  /**
   * Serialized form; while fromParts is false it is the only source of content, and after parsing
   * toString builds its output from the fields instead.
   */
  private String blob;
  /**
   * Name of the charset parseBlob uses to re-decode ALPHA and MEMO text; taken from the event
   * manager.
   */
  private String charset;
  
  // codec helper
  private TextWidthUtils codec;
  
    
  // used for creating a vector from parts
  public VectorType (FieldType type_, char fillChar_, String value_, boolean allowNull_, boolean hasNullCells_, long length_) {
    type = type_;
    fillChar = fillChar_;
    value = value_;
    allowNull = allowNull_;
    // UNICODE widths are stored doubled, e.g. a 10-character field gets length 20.
    length = (type == FieldType.UNICODE ? length_ * 2 : length_);
    fromParts = true;
    hasNullCells = hasNullCells_;
    nullMask = new StringBuilder ();
    data = new StringBuilder ();
    // Built before any cell exists, so this blob's header gives a cell count of 0.
    blob = toString ();
    charset = ClientManager.getEventManager().getCharset();
    codec = new TextWidthUtils ();
  }
  
  // used for creating a vector from a blob
  public VectorType (String blob_) {
    // Nothing is parsed here; parseBlob runs on the first cell access.
    fromParts = false;
    blob = blob_;     
    charset = ClientManager.getEventManager().getCharset();

    codec = new TextWidthUtils ();
  }
  
  public VectorType (FieldDef fd) {
    type = fd.getDataType ();
    fillChar = fd.getFillChar ();
    value = fd.getValue ();
    allowNull = fd.isAllowNull ();
    length = (type == FieldType.UNICODE ? fd.getLength () * 2 : fd.getLength ());
    fromParts = true;
    hasNullCells = fd.hasNullCells ();
    nullMask = new StringBuilder ();
    data = new StringBuilder ();
    blob = toString ();
    codec = new TextWidthUtils ();
  }
  
  /**
   * Walks blob with a char position (pointer) kept in step with comma tokens, because the
   * fixed-width value and cell regions may contain commas and must be cut by length rather than
   * tokenized. It returns at once when fromParts is already true, so repeated calls cost little.
   * Any exception, such as from a truncated blob, is swallowed and leaves fromParts false.
   */
  private void parseBlob () {
    StringTokenizer tokenizer = null;
    String currentToken = "";
    int pointer = 0;
    int prefixLength = 0;
    String blobWithoutPrefix = "";
    boolean isUtf = false;
    try {
      // Only a blob whose text right after the prefix is exactly lowercase mgbt counts as UTF, and
      // that turns off the charset re-decoding of ALPHA and MEMO text below.
      isUtf = hasMagic (blob);
      prefixLength = BlobCodec.getPrefixLength (blob);
      blobWithoutPrefix = blob.substring (prefixLength);
      tokenizer = new StringTokenizer (blobWithoutPrefix, ",");
      if (fromParts)
        return;
      if (!isVectorFormat (blob)) {
          throw new Exception ("in VectorType.init wrong vector format"); 
      }
      
      long numberOfCellsWithUnicode = 0;
      // advance pointer to value attributes
      {
        fillChar = BlobCodec.getContentType (BlobCodec.getPrefix (blob));
        // Skips the 10 chars of mgbtMGVEC plus its comma, the same span as the signature token
        // consumed next.
        pointer = prefixLength + "mgbt".length () + 5 + 1;
        tokenizer.nextToken (); // the signature, already counted in pointer
        // The two header fields that buildHeader writes as 5 and 1 are skipped.
        pointer += tokenizer.nextToken ().length () + 1;
        pointer += tokenizer.nextToken ().length () + 1;
        char vType = tokenizer.nextToken ().charAt (0);
        type = FieldType.fromCode (vType); // type
        // The type code is one char plus its comma.
        pointer += 2;
        String currentLen = tokenizer.nextToken ();
        // First of the two width fields; the second is skipped below as the max field length.
        length = Integer.parseInt (currentLen);
        pointer += currentLen.length () + 1;
      }
      
      // read value and skip to next token
      boolean isUnicode = false;
      // Numeric, date and time values are raw fixed-width chars, turned into text by
      // StringUtils2.toHexString; setCell and buildHeader reverse this with
      // RecordFieldCodec.hexDecode.
      if (type == FieldType.NUMERIC || type == FieldType.DATE || type == FieldType.TIME) {
        currentToken = blob.substring (pointer, pointer + (int)length);
        value = StringUtils2.toHexString (currentToken, 2);
      } else if (type == FieldType.ALPHA || type == FieldType.MEMO) {
        // In multi-byte mode the value spans length bytes rather than chars, so leftByBytes cuts
        // it and isUnicode makes the pointer advance by the chars actually taken.
        if (TextWidthUtils.isMultiByte ()) {
          currentToken = TextWidthUtils.leftByBytes (blob.substring (pointer), (int)length); 
          isUnicode = true;
          isUtf = true;
        } else {
          currentToken = blob.substring (pointer, pointer + (int)length);
        }
        value = currentToken;
        if (charset != null) {
          if (!isUtf) {
            try {
              // The chars are taken as ISO-8859-1 bytes and decoded again with the client charset;
              // if decoding fails the value stays as read.
              byte[] vals2 = value.getBytes (Xml.Encoding.ISO_8859_1.toString ());
              int length2 = vals2.length;
              String cname = charset.toString ();
              value = new String (vals2, 0, length2, cname);
            } catch (Exception e) {
            }
          } 
        } 
      } else if (type == FieldType.UNICODE) {
        currentToken = blob.substring (pointer, pointer + (int)length);
          try {
            // The two-byte-per-char value is read back as UTF-8; on failure the raw text is kept.
            byte[] vals2 = currentToken.getBytes (Xml.Encoding.ISO_8859_1.toString ());
            int length2 = vals2.length;
            String cname = Xml.Encoding.UTF_8.toString ();
            value = new String (vals2, 0, length2, cname);
          } catch (Exception e) {
            value = currentToken;
          }  
      } else {
        currentToken = blob.substring (pointer, pointer + (int)length);
        value = currentToken;
      }
      // Steps past the value and its comma; e.g. a multi-byte value of 10 bytes that took 6 chars
      // moves the pointer by 7.
      pointer += (isUnicode ? currentToken.length() + 1 : length + 1);
      
      currentToken = blob.substring (pointer);
      // A fresh tokenizer is needed because commas inside the value would misalign the earlier
      // one.
      tokenizer = new StringTokenizer (currentToken, ",");
      
      boolean hasEolCharacter = false;
      
      String allowNullToken = tokenizer.nextToken ();
      allowNull = FieldFormatter.isTrue (allowNullToken);
      pointer += allowNullToken.length () + 1;
      String hasNullCellsToken = tokenizer.nextToken ();
      hasNullCells = FieldFormatter.isTrue (hasNullCellsToken);
      pointer += hasNullCellsToken.length () + 1;
      pointer += tokenizer.nextToken ().length () + 1; // skip of the max field length
      String cellsCountToken = tokenizer.nextToken ();
      numberOfCellsWithUnicode =  (long) Integer.parseInt (cellsCountToken);
      pointer += cellsCountToken.length () + 1;
      // Blob flag, written as 1 for BLOB and BLOB_VECTOR and 0 otherwise.
      pointer += tokenizer.nextToken ().length () + 1;
      // Blob vectors carry one more header field, the 0 that buildHeader appends.
      if (type == FieldType.BLOB || type == FieldType.BLOB_VECTOR)
        pointer += tokenizer.nextToken ().length () + 1;
   
      String cellsData;
      if (isUnicode) {
        // The cell region is the width times the cell count; in multi-byte mode that is counted in
        // bytes, e.g. 3 cells of 4 bytes take 12 bytes, and hasEolCharacter makes each cell be cut
        // by bytes as well.
        cellsData = TextWidthUtils.leftByBytes (blob.substring (pointer), (int)(length * numberOfCellsWithUnicode));
        pointer += cellsData.length() + 1;
        hasEolCharacter = true;
      } else {
        cellsData = blob.substring (pointer, pointer + (int)(length * numberOfCellsWithUnicode));
        pointer += (int)(length * numberOfCellsWithUnicode) + 1;
      }
      int dataLength = cellsData.length ();
      data = new StringBuilder (dataLength);
      // Text types are appended cell by cell after re-decoding, so only other types copy the raw
      // region here.
      if (type != FieldType.ALPHA && type != FieldType.MEMO && type != FieldType.UNICODE)
        data.append (cellsData);
      
      // read the null mask
      currentToken = blob.substring (pointer, pointer + (int)numberOfCellsWithUnicode);
      pointer = pointer + (int)numberOfCellsWithUnicode + 1;
      nullMask = new StringBuilder (currentToken);
      
      // build the cells
      if (type != FieldType.BLOB && type != FieldType.BLOB_VECTOR)
        if (type == FieldType.ALPHA || type == FieldType.MEMO) {
          for (int i = 0; i < numberOfCellsWithUnicode; i++) {
            boolean isNull = ( nullMask.charAt (i) != 0);
            if (hasEolCharacter) {
              currentToken = TextWidthUtils.midByBytes (cellsData, (int)(i * length), (int)length);
            } else {
              currentToken = cellsData.substring ((int)(i * length), (int)(i * length) + (int)length);  
            }
            
            if (this.charset != null) {
              if (!isUtf) {
                try {
                  byte[] vals2 = currentToken.getBytes (Xml.Encoding.ISO_8859_1.toString ());
                  int length2 = vals2.length;
                  String cname = charset.toString ();
                  try {
                    currentToken = new String (vals2, 0, length2, cname);
                  } catch (Exception e) {
                  }
                }
                catch (Exception e) {}
              }
            }
            
            data.append (currentToken);
            cells.add (new VectorCell (currentToken, isNull));
          }
        } else if (type == FieldType.UNICODE) {
          for (int i = 0; i < numberOfCellsWithUnicode; i++) {
            boolean isNull = ( nullMask.charAt (i) != 0);
            // Each UNICODE cell is length bytes held as chars, decoded as UTF-16LE into length/2
            // chars, the inverse of the low-then-high byte split in toString.
            currentToken = cellsData.substring ((int)(i * length), (int)(i * length) + (int)length);
            
            try {
              byte[] vals2 = currentToken.getBytes (Xml.Encoding.ISO_8859_1.toString ());
              int length2 = vals2.length;
              String cname = "UTF-16LE";
              currentToken = new String (vals2, 0, length2, cname);
            } catch (Exception e) {
            }  
            data.append (currentToken);
            cells.add (new VectorCell (currentToken, isNull));
          }
        } else if (type == FieldType.NUMERIC || type == FieldType.DATE || type == FieldType.TIME) {
          for (int i = 0; i < numberOfCellsWithUnicode; i++) {
            boolean isNull = ( nullMask.charAt (i) != 0);
            currentToken = StringUtils2.toHexString (cellsData.substring ((int)(i * length), (int)(i * length) + (int)length), 2);
            cells.add (new VectorCell (currentToken, isNull));
          }
        } else {
          for (int i = 0; i < numberOfCellsWithUnicode; i++) {
            boolean isNull = ( nullMask.charAt (i) != 0);
            currentToken = cellsData.substring ((int)(i * length), (int)(i * length) + (int)length);
            cells.add (new VectorCell (currentToken, isNull));
          }
        }
      else {
        // Blob cells follow the null mask one after another as len,p1,p2,p3,p4,p5,content; so e.g.
        // 3,a,b,c,d,e,xyz; gives length 3, prefix a,b,c,d,e and content xyz, with the content cut
        // by length because it may hold commas.
        for (int i = 0; i < numberOfCellsWithUnicode; i++) {
          String content = null;
          currentToken = blob.substring (pointer);
          tokenizer = new StringTokenizer (currentToken, ",");
          String tmpLen = tokenizer.nextToken ();
          
          int vectorCellLength = Integer.parseInt (tmpLen);
          pointer = pointer + tmpLen.length () + 1;
          
          String prefix = "";
          for (int j = 0; j < 5; j++) {
            String prefixToken = tokenizer.nextToken ();
            prefix = prefix + prefixToken;
            pointer = pointer + prefixToken.length () + 1;
            if (j != 4)
              prefix = prefix + ",";
          }
          content = blob.substring (pointer, pointer + vectorCellLength);
          boolean isNull = ( nullMask.charAt (i) != 0);
          cells.add (new VectorCell (content, isNull, prefix));
          // Skips the content and its trailing semicolon.
          pointer += vectorCellLength + 1;
        }
      }
      if (data.length () == 0) {
        int dataLengthTmp = cellsData.length ();
        data = new StringBuilder (dataLengthTmp);
      }
      
      // Only a completed parse marks the vector parsed, and later calls then return early.
      fromParts = true;
    } catch (Exception e) {
    }
  }
  
  /**
   * Returns the stored blob untouched until it is parsed; otherwise writes a prefix with the type
   * code and fillChar, buildHeader's fields, data, nullMask, the encoded cell list for blob types,
   * and a closing mgbt, with data and nullMask each ended by a comma.
   */
  @Override
  public String toString () {
    if (!fromParts)
      return blob;
    String res = "";
    String header = "0,0,\0," + (char)type.getCode () + ","+ fillChar + ";";
    res += header;
    res += buildHeader ();
    if (type == FieldType.UNICODE) {
      // UNICODE data is written as two chars per char, low byte first; e.g. char 0x0141 becomes
      // 0x41 then 0x01, which parseBlob reads back as UTF-16LE.
      char vals2[] = new char[data.length() * 2];
      for(int i = 0; i < data.length(); i++) {
        vals2[i * 2] = (char) (data.charAt(i) % 256);
        vals2[i * 2 + 1] = (char) (data.charAt(i) / 256);
      }
      res += new String(vals2) + ",";
    } else {
      res += data + ",";
    }
    res += nullMask + ",";
    if (type == FieldType.BLOB || type == FieldType.BLOB_VECTOR)
      res += encodeBlobs ();
    res += "mgbt";
    return res;
  }
  
  /**
   * For an unparsed blob only the header is read; cells are not parsed.
   */
  public FieldType getType() throws Exception {
    if (!fromParts)
      return getBlobType (blob);
    return type;
  }
  
  /**
   * Cell count, from the header while unparsed and from the parsed cells afterwards.
   */
  public long getSize () {
    if (!fromParts)
      return VectorType.getVectorSize (blob);    
    return cells.size ();
  }
  
  /**
   * The index is 1-based, and 0 or less gives null. Within range it returns the cell value, with
   * blob cells as prefix;value and booleans mapped by first char (the stored "1" gives 1, a NUL
   * gives 0), or null for a null cell. Past the end it returns the default value when allowNull is
   * false, otherwise null.
   */
  public String getCell (int i) {
    String res = null;
    if (i > 0) {
      parseBlob ();
      if ((i) <= getSize ()) {
        String cellValue = cells.get (i - 1).value;
        if (type == FieldType.BLOB || type == FieldType.BLOB_VECTOR)
          cellValue = cells.get (i - 1).prefix + ";" + cellValue;
        if (TypeCompat.isBoolean(type) && cellValue != null) {
          cellValue = (cellValue.charAt(0) != 0) ? "1" : "0"; 
        }
        if (!cells.get (i - 1).isNull)
          res = cellValue;
      } else if (!allowNull)
        res = value;
    }  
    return res;
  }
  
  /**
   * Applies getCell's mapping to every cell, 0-based in the result. An empty vector yields null
   * when allowNull is true and a one-element array holding the default value otherwise.
   */
  public String  []  getValues () {
    parseBlob ();
    
    String[] res = null;
    if (getSize () > 0) {
      res = new String[(int)getSize ()];
      for (int i = 0; i < getSize (); i++) {
        res[i] = cells.get (i).value;
        if (type == FieldType.BLOB || type == FieldType.BLOB_VECTOR)
          res[i] = cells.get (i).prefix + ";" + res[i];
        if (TypeCompat.isBoolean(type) && res[i] != null) {
          res[i] = (res[i].charAt(0) != 0) ? "1" : "0";
        }
        if (cells.get (i).isNull)
          res[i] = null;
      }
    } else if (!allowNull)
      res = new String[] { value }; 
    return res;
  }
  
  /**
   * The element (cell) at the 1-based index; a blob element comes with its prefix.
   */
  public String getElement (int i) {
    return getCell (i);
  }

  /**
   * Sets the element (cell) at the 1-based index, as setCell does.
   */
  public boolean setElement (int i, String value, boolean isNull) {
    return setCell (i, value, isNull);
  }

  /**
   * Sets the 1-based cell i and returns true, or false when i is below 1. An index past the end
   * first grows the vector with filler cells and then calls itself for i, now in range. Besides
   * the cell it updates nullMask and the cell's slot in data, which is what toString writes.
   */
  public boolean setCell (int i, String cellvalue, boolean isNull) {
    boolean result = false;
    if (i > 0) {
      parseBlob ();
      String newString = null;
      // Slot width in data: UNICODE data holds one char per character, so the doubled length is
      // halved.
      long actualLength = type == FieldType.UNICODE ? length / 2 : length;
      if (isNull && !this.hasNullCells) { // null is not allowed
        isNull = false;
        cellvalue = value;
      }
      if ((i) <= cells.size ()) {
        int idx = i - 1;
        VectorCell cellVal = cells.get (idx);
        
        if (isNull) {
          cellVal.value = null;
          if (type == FieldType.BLOB_VECTOR)
            cellVal.prefix = BlobCodec.makePrefix ('\1');
          else 
            cellVal.prefix = BlobCodec.makePrefix ('\0');
          cellVal.isNull = true;
          nullMask.setCharAt (idx, '\1');
          // Clears the cell's data slot to NUL; e.g. width 5 and i 3 clear chars 10 to 14.
          for (int j = 0; j < actualLength; j++)
            data.setCharAt((int)(idx * actualLength) + j, '\0');

          nullMask.setCharAt (idx, '\1');
        } else {
          if (type == FieldType.BLOB || type == FieldType.BLOB_VECTOR) {
            try {
              int prefixLen = BlobCodec.getPrefixLength (cellvalue);
              // The prefix keeps the first prefixLen-1 chars and the content starts at prefixLen,
              // so the one char between them is dropped.
              cellVal.prefix = cellvalue.substring (0, prefixLen - 1);
              if (cellvalue.length () > prefixLen)
                cellVal.value = cellvalue.substring (prefixLen);
              else
                cellVal.value = "";
            }
            catch (Exception e) {
              cellVal.value = "";    
            }
          } else {
            if(TypeCompat.isBoolean(type)) {
              // Booleans are stored as "1" or a single NUL char, which getCell maps back to 1 and
              // 0.
              cellvalue = (FieldFormatter.isTrue(cellvalue)) ? "" + 1 : "" + ((char)0);
            }
            cellVal.value = cellvalue;
          
            if (type == FieldType.NUMERIC || type == FieldType.DATE || type == FieldType.TIME) {
              // Numeric, date and time cells are given as hex text; data receives the decoded raw
              // chars while the cell keeps the hex text.
              cellvalue = RecordFieldCodec.hexDecode (cellvalue);
            }
            // In multi-byte mode text slots are measured in bytes of the TextWidthUtils charset,
            // so data is encoded, the slot's bytes are overwritten and padded (space for ALPHA,
            // zero for MEMO), and data is decoded again; if encoding fails, data is left
            // unchanged.
            if (TextWidthUtils.isMultiByte() && (type == FieldType.ALPHA || type == FieldType.MEMO)) {
              String schar = TextWidthUtils.getCharsetName();
              byte[] bytes1 = null;
              byte[] bytes2 = null;
              try {
                bytes1 = data.toString().getBytes (schar);
                bytes2 = cellvalue.getBytes (schar);
              } catch (UnsupportedEncodingException e) {
              }
              if (bytes1 != null && bytes2 != null) {
                for (int j = 0; j < bytes2.length && j < actualLength; j++)
                  bytes1[(int)(idx * actualLength) + j] = bytes2[j];
                
                for (int j = bytes2.length; j < actualLength; j++)
                  bytes1[(int)(idx * actualLength) + j] = (type == FieldType.ALPHA) ? (byte) 32 : 0;
                
                try {
                  data = new StringBuilder (new String (bytes1, schar));
                  cellVal.value = new String (bytes1, (int)(idx * actualLength), (int)actualLength, schar);
                } catch (UnsupportedEncodingException e) {
                }
              }
            } else {
              // Copies at most the slot width and pads the rest, with spaces for ALPHA and UNICODE
              // and NUL otherwise; e.g. width 5, cell 2 and "ab" fill chars 5 to 9 with "ab   ",
              // and "abcdefg" is cut to "abcde".
              for (int j = 0; j < cellvalue.length () && j < actualLength; j++)
                data.setCharAt((int)(idx * actualLength) + j, cellvalue.charAt (j));
              for (int j = cellvalue.length (); j < actualLength; j++)
                data.setCharAt((int)(idx * actualLength) + j, (type == FieldType.ALPHA || type == FieldType.UNICODE ? ' ' : '\0'));
              
              // Text cells keep the padded or cut slice, so the cell value matches its slot in
              // data.
              if (type == FieldType.ALPHA || type == FieldType.UNICODE || type == FieldType.MEMO) {
                String tmp = data.toString();
                cellVal.value = tmp.substring((int)(idx * actualLength), (int)(idx * actualLength) + (int)actualLength);
              }
            }
          }
          
          nullMask.setCharAt (idx, '\0');
          cellVal.isNull = false;
          
        }
        result = true;
      } else {
        // Filler for new cells: the default value, or null when allowNull is true; blob types get
        // a fresh prefix instead, followed by the default value when allowNull is false.
        String tmpval = null;
        if (type == FieldType.BLOB || type == FieldType.BLOB_VECTOR) {
          if (type == FieldType.BLOB_VECTOR)
            tmpval = BlobCodec.makePrefix ('\1');
          else 
            tmpval = BlobCodec.makePrefix ('\0');
          
          if (!allowNull)
            tmpval = tmpval + value;
        } else
          tmpval = allowNull ? null : value;
        newString = tmpval;
        
        if (newString != null && TypeCompat.isBoolean(type)) 
          newString = (FieldFormatter.isTrue(newString)) ? "" + ((char)1) : "" + ((char)0);
        
        String newdata = newString;
        // Hex decoding runs once, and all filler cells share the decoded default.
        boolean firstCalculationForNumerics = true;
        while (cells.size () < i) {
          if (type == FieldType.BLOB || type == FieldType.BLOB_VECTOR) {
            // The first 7 chars of the filler become the prefix and the rest the content.
            cells.add (new VectorCell (newString.substring (7), allowNull, newString.substring (0, 7)));
            data.append (zeros (28));
          } else {
            cells.add (new VectorCell (newString, allowNull));
            if (newString != null) {
              if (type == FieldType.NUMERIC || type == FieldType.DATE || type == FieldType.TIME) {
                if (firstCalculationForNumerics) {
                  firstCalculationForNumerics = false;
                  newdata = RecordFieldCodec.hexDecode (newString);
                }
              }
              
              data.append (newdata);
              long valueLength = 0;
              if (TextWidthUtils.isMultiByte() && (type == FieldType.ALPHA || type == FieldType.MEMO)) {
                // Padding is counted in bytes for multi-byte text, so a default of 2 chars taking
                // 4 bytes in a 6-wide slot gets 2 pad chars.
                valueLength = TextWidthUtils.byteLength(newdata);
              } else {
                valueLength = newdata.length ();
              }
              for (long z = valueLength; z < actualLength; z++)
                data.append (type == FieldType.ALPHA || type == FieldType.UNICODE ? ' ' : '\0');
            } else {
              data.append (zeros (actualLength));
            }
          }
          // Filler cells are marked null exactly when allowNull is true, matching the isNull flag
          // given to VectorCell.
          nullMask.insert (cells.size () - 1, allowNull ? (char)1 : (char)0);
        }
 
        // i is now in range, so this call takes the first branch and stores the requested value.
        result = setCell (i, cellvalue, isNull);
      }  
    }
    return result;
  }
  
  /**
   * Reshapes the vector to fd, which must be a BLOB_VECTOR whose data type is compatible with the
   * current type, or an exception is thrown. For string types with a different cell width every
   * cell is cut or space-padded to the new width and data is rebuilt from the cells, with null
   * cells turned into NUL runs. Then type, width, default and the null flags come from fd and blob
   * is regenerated.
   */
  public void adjustToFit (FieldDef fd) throws Exception {
    // check basic type
    if (fd.getType () != FieldType.BLOB_VECTOR)
      throw new Exception ("in  VectorType.adjustToFit " + fd.getName () + " is not of type vector");
    FieldType currentVectorBasicType = getType ();
    FieldType conformingFieldBasicType = fd.getDataType ();
    if (!TypeCompat.areCompatible (currentVectorBasicType, conformingFieldBasicType))
      throw new Exception ("in VectorType.adjustToFit vector basic types does not agree");
    
    // align cell data length
    parseBlob ();
    
    if (TypeCompat.isString (currentVectorBasicType) &&
        TypeCompat.isString (conformingFieldBasicType))
    {
      int vectorCellLength = fd.getLength ();
      // Width in characters; for UNICODE the stored length is halved.
      int currentLength = (int)(type == FieldType.UNICODE ? length / 2 : length);
      
      boolean isUtf = false;
      if (TextWidthUtils.isMultiByte()) {
        // In multi-byte mode widths are counted in bytes only when the target type is text.
        isUtf = TypeCompat.isText (conformingFieldBasicType);
      }
      
      if (currentLength != vectorCellLength) {
        StringBuilder newData = new StringBuilder ();
        for (int i = 0; i < getSize(); i++) {
          VectorCell cell = cells.get (i);
          if (!cell.isNull) {
            // E.g. shrinking from 10 to 4 turns "abcdefghij" into "abcd", and growing from 4 to 6
            // turns "abcd" into "abcd" plus two spaces.
            if (currentLength > vectorCellLength) {
              if (isUtf) {
                cell.value = TextWidthUtils.leftByBytes (cell.value, vectorCellLength);
              } else {
                cell.value = cell.value.substring (0, vectorCellLength);
              }
              newData.append (cell.value);
            }
            else {
              StringBuilder sb = new StringBuilder ();
              sb.append (cell.value);
              int max = (isUtf) ? TextWidthUtils.byteLength(cell.value) : cell.value.length ();
              for (int j = max; j < vectorCellLength; j++)
                  sb.append ((char)32);
              newData.append (sb.toString ());
              cell.value = sb.toString ();
            }
          }
          else {
            StringBuilder sb = new StringBuilder ();
            for (int j = 0; j < vectorCellLength; j++)
                sb.append ((char)0);
            newData.append (sb.toString ());
            cell.value = sb.toString ();
          }
        }
        data = newData;
      } 
    }
    
    // adjust headers
    int newLength = fd.getLength ();
    type = fd.getDataType ();
    // fd's length is in characters, so UNICODE doubles it as the constructors do.
    length = (type == FieldType.UNICODE ? newLength * 2 : newLength);
    value = fd.getValue ();
    allowNull = fd.isAllowNull ();
    hasNullCells = fd.hasNullCells ();
    // The stored blob is rebuilt from the adjusted fields through toString.
    blob = toString (); 
  }

  /********************************************************************/
  /* private helper functions                                         */
  /********************************************************************/
  
  private String buildHeader () {
    // Builds mgbtMGVEC,5,1,type,width,default,allowNull,hasNullCells,width,cellCount,blobFlag,
    // plus a 0 for blob types, each field ended by a comma; parseBlob and getVectorSize read the
    // fields in this order.
    String resHeader = "";
    resHeader += "mgbtMGVEC,5,1," + (char)type.getCode() + ",";
    resHeader += length + ",";
    String paddedVal = "";
    if (value != null)
      if (type == FieldType.NUMERIC || type == FieldType.DATE || type == FieldType.TIME) {
        // The default is stored as raw chars, so its hex text is decoded first.
        paddedVal = RecordFieldCodec.hexDecode (value);
      } else {
        paddedVal = value;
      }
    // The default is padded with spaces to the cell width, in bytes for multi-byte ALPHA and MEMO;
    // e.g. width 8 and "abc" give "abc" plus five spaces.
    if (TextWidthUtils.isMultiByte()) {
      if (type == FieldType.ALPHA || type == FieldType.MEMO) {
        paddedVal += spaces (length - TextWidthUtils.byteLength(paddedVal));
      } else {
        paddedVal += spaces (length - paddedVal.length ());
      }
    } else {
      paddedVal += spaces (length - paddedVal.length ());
    }
    resHeader += paddedVal + ",";
    resHeader += (allowNull ? "1" : "0") + ",";
    resHeader += (hasNullCells ? "1" : "0") + ",";
    // The width is written a second time; parseBlob skips this copy as the max field length.
    resHeader += length + ",";
    resHeader += cells.size () + ",";
    resHeader += (type == FieldType.BLOB || type == FieldType.BLOB_VECTOR ? "1" : "0") + ",";
    if (type == FieldType.BLOB || type == FieldType.BLOB_VECTOR) 
      resHeader += "0,"; 

    return resHeader;
  }
  
  /**
   * A string of len NUL chars; a len of zero or less gives an empty string.
   */
  private String zeros(long len) {
    StringBuilder sb = new StringBuilder ();
    for (long i = 0; i < len; i++) {
      sb.append ((char)0);
    }
    return sb.toString ();
  }

  /**
   * A string of len spaces; a len of zero or less gives an empty string, so an over-long default
   * gets no padding.
   */
  private String spaces(long len) {
    StringBuilder sb = new StringBuilder ();
    for (long i = 0; i < len; i++) {
      sb.append (' ');
    }
    return sb.toString ();
  }

  /**
   * Writes each cell as its length, prefix and content, comma-separated and ended by a semicolon,
   * then a final comma; a null content is written as length 0 with empty content. parseBlob reads
   * this layout back after the null mask.
   */
  private String encodeBlobs () {
    StringBuilder sb = new StringBuilder ();
    for (int i = 0; i < cells.size (); i++) {
      String val = "";
      VectorCell cell = cells.get (i);
      int len = 0;
      if (cell.value != null) {
        val = cell.value;
        len = val.length ();
      }
      sb.append (len);
      sb.append ("," + cell.prefix + "," + val + ";");
    }

    sb.append (",");
    return sb.toString ();
  }

  // static functions
  
  public static boolean isVectorFormat (String data_) {
    try {
      // Case-insensitive match of mgbtMGVEC right after the prefix; any exception, such as from a
      // null or short string, prints a stack trace and gives false.
      return data_.regionMatches (true, BlobCodec.getPrefixLength (data_), "mgbtMGVEC", 0, 9);
    } catch (Exception e) {
      e.printStackTrace ();
    }
    return false;
  }
  
  /**
   * Takes the type code from the first char of the fourth comma token after the prefix, without
   * parsing cells; any failure surfaces as the same wrong-format exception.
   */
  public static FieldType getBlobType (String data) throws Exception {
    StringTokenizer tokenizer;
    int prefixLen = 0;
    try {
      if (!isVectorFormat (data))
        throw new Exception ("in static getCellsAttr the blob is in the wrong format");
      prefixLen = BlobCodec.getPrefixLength (data);
      String blobWithoutPrefix = data.substring (prefixLen);
      tokenizer = new StringTokenizer (blobWithoutPrefix, ",");
      tokenizer.nextToken ();
      tokenizer.nextToken ();
      tokenizer.nextToken ();
      char vType = tokenizer.nextToken ().charAt (0);
      return FieldType.fromCode (vType);
    } catch (Exception e) {
      throw new Exception ("in static getCellsAttr the blob is in the wrong format");
    }
  }
  
  /**
   * Reads the cell count from the header: after the signature, two header fields, type and width,
   * it skips the default value by the width in chars and takes the fourth following field. E.g.
   * after the prefix, mgbtMGVEC,5,1,t,3,abc,0,1,3,2, skips abc by width 3 and reads 2.
   */
  public static long getVectorSize (String data){
    long size = 0;
    String [] token = null;
    try {
      if (!isVectorFormat (data))
        throw new Exception ("in static getVecSize the blob is in the wrong format");
      int afterPrefix = 0;
      int prefixLen = BlobCodec.getPrefixLength (data);
      afterPrefix = prefixLen;
      String blobWithoutPrefix = data.substring (prefixLen);
      token = StringUtils2.splitOn (blobWithoutPrefix, ",");
      {
        afterPrefix += token[0].length () + 1;
        afterPrefix += token[1].length () + 1;
        afterPrefix += token[2].length () + 1;
        afterPrefix += token[3].length () + 1;
      }
      
      // skip the value length and the value itself
      afterPrefix += token[4].length () + 1;    
      afterPrefix += Integer.parseInt (token[4]) + 1;
    
      String unic = data.substring (afterPrefix);
      String [] fieldProp = StringUtils2.splitOn (unic, ",");
      
      size = Long.parseLong (fieldProp[3]); 
    }catch (Exception e) {
        // sneakyThrow raises the checked exception, which this method does not declare; the outer
        // throw is never reached.
        throw sneakyThrow (new Exception ("in static getVecSize the blob is in the wrong format"));
    }
    return size;
  }
  
  // re-reads the value and the cells of an alpha/memo vector by byte width

  public static String normalizeBlob(String data) {
    // Returns data unchanged when it is not a vector, when the type char equals neither ALPHA's
    // nor MEMO's ordinal, and on any parse failure. Otherwise it copies the prefix and header,
    // cuts the default value and each cell to maxLength bytes with leftByBytes so that positions
    // follow byte widths, and appends the rest as it is.
    StringBuffer normalizedData = new StringBuffer();
    
    if (!isVectorFormat(data)) {
      return data;
    }
    
    try {
      int pointer = BlobCodec.getPrefixLength(data);
      normalizedData.append(data.substring (0, pointer));
      String remainingData  = data.substring (pointer);
      StringTokenizer tokenizer = new StringTokenizer(remainingData, ",");
      
      // parse header and write it
      
      String nextToken;
      
      // signature
      nextToken = tokenizer.nextToken();
      normalizedData.append(nextToken + ",");
      pointer += nextToken.length() + 1;
      
      // header field
      nextToken = tokenizer.nextToken();
      normalizedData.append(nextToken + ",");
      pointer += nextToken.length() + 1;
      
      // header field
      nextToken = tokenizer.nextToken();
      normalizedData.append(nextToken + ",");
      pointer += nextToken.length() + 1;
      
      // type
      nextToken = tokenizer.nextToken();
      if (nextToken.charAt(0) != FieldType.ALPHA.ordinal() && nextToken.charAt(0) != FieldType.MEMO.ordinal()) {
        return data;
      }
      normalizedData.append(nextToken + ",");
      pointer += nextToken.length() + 1;
      
      // get max length
      nextToken = tokenizer.nextToken();
      int maxLength = Integer.parseInt(nextToken);
      normalizedData.append(nextToken + ",");
      pointer += nextToken.length() + 1;
      
      // get the value
      nextToken = TextWidthUtils.leftByBytes(data.substring(pointer), maxLength);
      normalizedData.append(nextToken + ",");
      pointer += nextToken.length() + 1;
      
      // A new tokenizer starts past the value, which may hold commas.
      tokenizer = new StringTokenizer(data.substring(pointer), ",");
      
      // allow null
      nextToken = tokenizer.nextToken();
      normalizedData.append(nextToken + ",");
      pointer += nextToken.length() + 1;
      
      // has null 
      nextToken = tokenizer.nextToken();
      normalizedData.append(nextToken + ",");
      pointer += nextToken.length() + 1;
      
      // max length
      nextToken = tokenizer.nextToken();
      normalizedData.append(nextToken + ",");
      pointer += nextToken.length() + 1;
      
      // actual vector size
      nextToken = tokenizer.nextToken();
      int size = Integer.parseInt(nextToken);
      normalizedData.append(nextToken + ",");
      pointer += nextToken.length() + 1;
      
      // blob flag
      nextToken = tokenizer.nextToken();
      normalizedData.append(nextToken + ",");
      pointer += nextToken.length() + 1;
      
      // get the cells, one at a time
      for (int i = 0; i < size; i++) {
        // Cells have no separators between them, so each is cut by byte width and the pointer
        // moves by the chars taken.
        nextToken = TextWidthUtils.leftByBytes(data.substring(pointer), maxLength);
        normalizedData.append(nextToken);
        pointer += nextToken.length();
      }
      
      // copy the rest
      nextToken = data.substring(pointer);
      normalizedData.append(nextToken);
      
      return normalizedData.toString();
      
    } catch (Exception e) {
      return data;
    }
  }
  
  //simple version that checks only mgbt signature
  protected boolean hasMagic(String data) {
    // True only when the four chars after the prefix are exactly lowercase mgbt; a string too
    // short prints a stack trace and gives false.
    try {
      int prefixSize = BlobCodec.getPrefixLength (data);
      String s = data.substring (prefixSize, prefixSize + 4);
      if (0 == s.compareTo ("mgbt"))
        return true;
    } catch (Exception e) {
      e.printStackTrace ();
    }
    return false;
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T {
    // Java does not check the cast to the type parameter T at run time, so the Throwable is thrown
    // as it is and call sites need no throws clause.
    throw (T) thrown;
  }

}
