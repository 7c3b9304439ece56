/*
 * Converts record field values between in-memory strings and the wire formats exchanged with the
 * server, and turns a "$"-separated list into field references. The byte encoder writes a
 * four-hex-digit length header before each payload and splits BLOBs into 65535-byte blocks. The
 * string encoder writes hex or Base64 and marks long or NUL-containing values with 0x8000-flagged
 * continuation parts. readField and parseField reverse this through a Ref<Integer> offset, and
 * readSpannedField and readSpannedBytes recurse over the continuation parts. Payload charsets come
 * from TextWidthUtils when it is enabled, otherwise from the event manager.
 */
package com.torrazo.unipaas.management.data;

import android.util.Xml;

import com.prirara.java.elemnts.Ref;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.monitor.Base64Codec;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.util.DataTypes.FieldType;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.StringUtils2;
import com.torrazo.util.TextWidthUtils;
import com.torrazo.util.storage.StorageAttribute;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class RecordFieldCodec implements FieldInfo, Comparable {
  /**
   * parseFields resolves data-control indexes through context and appends the results to parent,
   * so both must be set before it is called.
   */
  protected DataView context;
  protected FieldRefList parent;
  protected boolean linked;
  protected boolean spanned;
  protected boolean required;
  protected int depth = 0;
  protected int position = Integer.MIN_VALUE;
  protected RecordMode kind = RecordMode.NONE;

  public final boolean getSpanned() { return spanned; }
  public final boolean getLinked() { return linked; }
  @Override
  public final RecordMode getKind() { return kind; }
  @Override
  public final int getPosition() { return position; }
  @Override
  public final boolean getRequired() { return this.required; }

  /**
   * Turns each pair of hex digits into one char in the range 0 to 255, so "4142" gives "AB". The
   * input length must be even, otherwise charAt(i + 1) throws on the last odd digit.
   */
  private static String hexDecode(StringBuilder value) {
    StringBuilder sb = new StringBuilder(value.length() / 2);
    for (int i = 0; i < value.length(); i += 2) {
      String hexValue = new StringBuilder().append(value.charAt(i)).append(value.charAt(i + 1)).toString();
      sb.append((char) TextUtils.parseInt(hexValue, 16));
    }
    return sb.toString();
  }
  
  public static String hexDecode(String value) {
    return hexDecode(new StringBuilder(value));
  }

  /**
   * Builds the binary form of one field. It returns null for types not handled here, and when an
   * exception is caught it returns whatever result held at that point.
   */
  public static byte[] encodeField(String field, FieldType dataType) {
    byte[] result = null;
    GeneralUtils.assertTrue(field != null);
    String buffer = new String();
    String fieldSize = new String();
    // Payload text uses this charset, while every length header below is written in the event
    // manager charset.
    String charSet = TextWidthUtils.isEnabled() ? TextWidthUtils.getCharset() :
      ClientManager.getEventManager().getCharset();
    try {
      switch (dataType) {
      case ALPHA:
        {
          String trimmed = StringUtils2.trimTrailingSpaces(field);
          // With text width enabled the header holds the measured width, otherwise the char count.
          // For "abc  ", trimming leaves "abc", whose length 3 is padded to "0003". A length above
          // 0xFFFF gives five digits, because the loop adds no zeros then.
          fieldSize = TextUtils.toRadixString(TextWidthUtils.isEnabled() ?
              TextWidthUtils.measureWidth(trimmed): trimmed.length(), 16).toUpperCase();
          for (int zero_filler = 0; zero_filler < (4 - fieldSize.length()); zero_filler++) {
            buffer += "0";
          }
          byte[] temp = (buffer + fieldSize).getBytes(ClientManager.getEventManager().getCharset().toString());
          byte[] data = trimmed.getBytes(charSet);
          result = new byte[temp.length + data.length];
          System.arraycopy(temp, 0, result, 0, temp.length);
          System.arraycopy(data, 0, result, temp.length, data.length);
          break;
        }
      case NUMERIC:
      case DATE:
      case TIME:
        {
          // Numeric, date and time values are sent as the packed decimal digits alone, with no
          // length header.
          PackedDecimal packedDec = new PackedDecimal(field);
          result = packedDec.digits;
          break;
        }
      case UNICODE:
        {
          String trimmed = StringUtils2.trimTrailingSpaces(field);
          byte[] data = trimmed.getBytes("UTF-16LE");
          // The header counts UTF-16 code units rather than bytes: "hi" encodes to 4 bytes and
          // gets the header "0002".
          fieldSize = TextUtils.toRadixString(data.length / 2, 16).toUpperCase();
          for (int zero_filler = 0; zero_filler < (4 - fieldSize.length()); zero_filler++) {
            buffer += "0";
          }
          byte[] temp = (buffer + fieldSize).getBytes(ClientManager.getEventManager().getCharset().toString());
          result = new byte[temp.length + data.length];
          System.arraycopy(temp, 0, result, 0, temp.length);
          System.arraycopy(data, 0, result, temp.length, data.length);
          break;
        }
      case BOOLEAN:
        {
          result = field.getBytes(ClientManager.getEventManager().getCharset().toString());
          break;
        }
      case BLOB:
        {
          // Layout: a four-char block count, then for each block a four-char hex size and its
          // bytes. A 70000-byte blob gives 1 full block with header "FFFF" and a 4465-byte rest
          // with header "1171", so the count is "0002". An empty blob writes only "0000" and
          // leaves the remaining 4 bytes zero.
          int blobLen = field.getBytes(Xml.Encoding.ISO_8859_1.toString()).length;
          int fullBlocks = blobLen / 65535;
          int numBlocks = fullBlocks + 1;
          result = new byte[(4 * numBlocks) + blobLen + 4];
          byte[] packetSize = ("FFFF").getBytes(ClientManager.getEventManager().getCharset().toString());
          int off = 0;
          // the first four bytes are reserved for the block count
          int j = 4;
          for (int i = 0; i < fullBlocks; ++i) {
            // Char offsets double as byte offsets here because ISO-8859-1 encodes each char as
            // exactly one byte.
            byte[] data = field.substring(off, off + 65535).getBytes(Xml.Encoding.ISO_8859_1.toString());
            System.arraycopy(packetSize, 0, result, j, packetSize.length);
            j += packetSize.length;
            System.arraycopy(data, 0, result, j, data.length);
            j += data.length;
            off = off + data.length;
          }
          int blockCount = fullBlocks;
          if (blobLen % 65535 > 0) {
            byte[] data = field.substring(off, off + (blobLen - off)).getBytes(Xml.Encoding.ISO_8859_1.toString());
            buffer = Integer.toHexString(data.length);
            // Prefixing "0000" and dropping as many leading chars as buffer is long left-pads to
            // four digits, so "a" becomes "000a". Integer.toHexString yields lowercase digits.
            byte[] size = (("0000" + buffer).substring(buffer.length())).getBytes(ClientManager.getEventManager().getCharset().toString());
            System.arraycopy(size, 0, result, j, size.length);
            j += size.length;
            System.arraycopy(data, 0, result, j, data.length);
            blockCount = numBlocks;
          }
          // When blobLen is an exact multiple of 65535, no partial block is written and the count
          // stays at fullBlocks.
          buffer = Integer.toHexString(blockCount);
          byte[] size = (("0000" + buffer).substring(buffer.length())).getBytes(ClientManager.getEventManager().getCharset().toString());
          System.arraycopy(size, 0, result, 0, size.length);
          break;
        }
      default:
        {
          result = null;
          break;
        }
      }
    } catch (Exception exc) {
    }
    return result;
  }

  /**
   * The value in the form it is sent to the server: with base64 set the text parts are Base64
   * encoded (older protocol levels), otherwise written as hex. The same as encodeField.
   */
  public static String formatField(String field, FieldType type, FieldType vectorValueType, boolean base64) {
    return encodeField(field, type, vectorValueType, base64);
  }

  /**
   * Builds the text form of one field: with singleRecord set, payloads are Base64, otherwise hex
   * or raw text. maxRecordSize is twice the maximum length, which is the number of hex digits in a
   * full numeric value.
   */
  public static String encodeField(String field, FieldType type, FieldType vectorValueType, boolean singleRecord) {
    GeneralUtils.assertTrue(field != null);
    int maxRecordSize = 2 * ClientManager.getEventManager().getMaxLength();
    StringBuilder buffer = new StringBuilder();
    switch (type) {
      case NUMERIC:
      case DATE:
      case TIME:
        if (!singleRecord) {
          // The field must hold at least maxRecordSize characters, otherwise substring throws. The
          // value here is already hex and is kept as it is.
          field = field.substring(0, maxRecordSize);
        } else {
          // The hex digits are turned back into chars first, so Base64 encodes the underlying
          // bytes rather than their hex spelling.
          field = Base64Codec.encode(hexDecode(field.substring(0, maxRecordSize)), ClientManager.getEventManager().getCharset());
        }
        break;

      case ALPHA:
      case UNICODE:
        {
          // Text without NULs is sent raw after a four-digit char count, and an empty field gives
          // just "0000". Each NUL run breaks the value into flagged parts. For "ab\0\0cd" the
          // result is "8002" "ab" "0002" "0000" "0002" "cd": a flagged length of 2, the text, a
          // run of 2, the run as hex, then the last part.
          field = StringUtils2.trimTrailingSpaces(field);
          int len = field.length();
          int startIdx = 0;
          do {
            int endIdx = field.indexOf(0, startIdx);
            if (endIdx == -1) {
              String lenStr = TextUtils.toRadixString(len - startIdx, 16).toUpperCase();
              for (int i = 0; i < 4 - lenStr.length(); i++) {
                buffer.append('0');
              }
              buffer.append(lenStr);
              if (startIdx > 0)
                field = field.substring(startIdx, len);
              startIdx = len;
            } else {
              // a run of NUL characters follows: flagged length, the text, then the run as hex
              String lenStr = TextUtils.toRadixString(endIdx - startIdx + 32768, 16).toUpperCase();
              buffer.append(lenStr);
              buffer.append(field.substring(startIdx, endIdx));
              int p = 1;
              // Counts consecutive NULs after the first one, and stops at the end of the string.
              while (p < len - endIdx && field.charAt(endIdx + p) == 0) {
                p++;
              }
              lenStr = "0000" + TextUtils.toRadixString(p, 16).toUpperCase();
              buffer.append(lenStr.substring(lenStr.length() - 4));
              startIdx = endIdx;
              while (p > 0) {
                // Each char of the run is written as two hex digits, so a NUL becomes "00".
                lenStr = "0" + TextUtils.toRadixString(field.charAt(startIdx), 16);
                buffer.append(lenStr.substring(lenStr.length() - 2));
                p--;
                startIdx++;
              }
              // When the run ends the value, the field is emptied and "0000" marks an empty last
              // part. The break leaves the do-while at once.
              if (!(startIdx < len)) {
                field = "";
                buffer.append("0000");
                break;
              }
            }
          } while (startIdx < len);
          break;
        }

      case BLOB:
      case DOTNET:
      case BLOB_VECTOR:
        {
          int startIdx;
          int len = field.length();
          // Width-measured vector text is cut into 16383-char chunks. A non-final chunk gets its
          // width plus 32768 as a flagged header and is followed by "0000". The last chunk gets
          // its plain width padded to four digits.
          if (TextWidthUtils.isEnabled() && type == FieldType.BLOB_VECTOR &&
              (vectorValueType == FieldType.ALPHA || vectorValueType == FieldType.MEMO)) {
            field = VectorType.normalizeBlob(field);
            String charSet = TextWidthUtils.isEnabled() ? TextWidthUtils.getCharset() :
                ClientManager.getEventManager().getCharset();
            startIdx = 0;
            do {
              if (field.length() <= startIdx + 16383) {
                if (startIdx > 0)
                  field = field.substring(startIdx);
                String lenStr = TextUtils.toRadixString(TextWidthUtils.measureWidth(field), 16).toUpperCase();
                for (int i = 0; i < 4 - lenStr.length(); i++) {
                  buffer.append('0');
                }
                buffer.append(lenStr);
                try {
                  field = !singleRecord ? StringUtils2.toHexString(field, 4): Base64Codec.encodeChecked(field, true, charSet);
                  startIdx = len;
                } catch (Exception e) {
                  e.printStackTrace();
                }
              } else {
                String blobField = field.substring(startIdx, startIdx + 16383);
                buffer.append(TextUtils.toRadixString(TextWidthUtils.measureWidth(blobField) + 32768, 16).toUpperCase());
                try {
                  blobField = !singleRecord ? StringUtils2.toHexString(blobField, 4): Base64Codec.encodeChecked(blobField, true, charSet);
                  buffer.append(blobField);
                  buffer.append("0000");
                  startIdx += 16383;
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            } while (startIdx < len);
            break;
          }

          // Other binary values are cut into 32767-char chunks. A full chunk gets "FFFF", which is
          // 0x8000 with 32767 in the low bits, followed by "0000". For 40000 chars this writes
          // "FFFF", the first 32767 chars encoded, "0000", "1C41", then the encoded 7233-char
          // rest.
          startIdx = 0;
          do {
            // Because the test uses <=, a value of exactly 32767 chars goes out as one unflagged
            // part.
            if (len <= startIdx + 32767) {
              String lenStr = TextUtils.toRadixString(len- startIdx, 16).toUpperCase();
              for (int i = 0; i < 4 - lenStr.length(); i++) {
                buffer.append('0');
              }
              buffer.append(lenStr);
              if (startIdx > 0)
                field = field.substring(startIdx, len);
              field = !singleRecord ? StringUtils2.toHexString(field, 4): Base64Codec.encode(field, ClientManager.getEventManager().getCharset());
              startIdx = len;
            } else {
              buffer.append("FFFF");
              String blobField = field.substring(startIdx, startIdx + 32767);
              if (!singleRecord) {
                buffer.append(StringUtils2.toHexString(blobField, 4));
              } else {
                buffer.append(Base64Codec.encode(blobField, ClientManager.getEventManager().getCharset()));
              }
              buffer.append("0000");
              startIdx += 32767;
            }
          } while (startIdx < len);
          break;
        }

      default:
        break;
    }
    // Headers and earlier parts are in buffer and the final encoded part follows. For types in
    // default nothing is added to buffer, so the field comes back unchanged.
    return buffer.append(field).toString();
  }

  /**
   * Reads one field starting at offset.value and moves offset past it. Each type first reads a
   * four-char hex length header in the event manager charset. If an exception is caught, the
   * method returns null or the value set so far, and offset may already be past the header.
   */
  public static Object readField(byte[] data, FieldType dataType, int length, StorageAttribute storType, Ref<Integer> offset) {
    String charSet = TextWidthUtils.isEnabled() ? TextWidthUtils.getCharset() : ClientManager.getEventManager().getCharset();
    Object field = null;
    int fieldLength = 0;
    try {
      int len;
      switch (dataType) {
      case ALPHA:
        {
          // fieldLength is the offset just past the header here, not a length.
          fieldLength = offset.value + 4;
          len = TextUtils.parseInt(new String(data, offset.value,
              4, ClientManager.getEventManager().
              getCharset().toString()), 16);
          offset.value = fieldLength;
          // For ALPHA the header counts bytes in charSet.
          field = new String(data, offset.value, len, charSet);
          break;
        }
      case NUMERIC:
        {
          fieldLength = offset.value + 4;
          len = TextUtils.parseInt(new String(data, offset.value, 4, ClientManager.getEventManager().
              getCharset().toString()), 16);
          offset.value = fieldLength;
          switch (storType) {
          case NUMERIC_FLOAT:
            {
              byte[] val = new byte[len];
              System.arraycopy(data, offset.value, val, 0, val.length);
              // A float payload must be at least 8 bytes, otherwise getDouble throws and the
              // caught exception leaves the field null.
              field = ByteBuffer.wrap(val).order(ByteOrder.LITTLE_ENDIAN).getDouble();
              break;
            }
          case NUMERIC_PACKED_DEC:
          {
            field = new String(data, offset.value, len, ClientManager.getEventManager().getCharset().toString());
            break;
          }  
          case NUMERIC_SIGNED:
            {
              byte[] val = new byte[len];
              System.arraycopy(data, offset.value, val, 0, val.length);
              field = ByteBuffer.wrap(val).order(ByteOrder.LITTLE_ENDIAN).getInt();
              break;
            }
          case NUMERIC_STRING:
            {
              field = new String(data, offset.value, len, ClientManager.getEventManager().getCharset().toString());
              break;
            }
          default:
            break;
          }
          break;
        }
      case DATE:
      case TIME:
        {
          fieldLength = offset.value + 4;
          len = TextUtils.parseInt(new String(data, offset.value, 4, ClientManager.getEventManager().
              getCharset().toString()), 16);
          offset.value = fieldLength;
          switch (storType) {
          case DATE_INTEGER:
          case TIME_INTEGER:
            {
              byte[] val = new byte[len];
              System.arraycopy(data, offset.value, val, 0, val.length);
              field = ByteBuffer.wrap(val).order(ByteOrder.LITTLE_ENDIAN).getInt();
              break;
            }
          case DATE_STRING:
          case TIME_STRING:
            {
              field = new String(data, offset.value, len, ClientManager.getEventManager().getCharset().toString());
              break;
            }
          default:
            break;
          }
          break;
        }
      case UNICODE:
        {
          fieldLength = offset.value + 4;
          len = TextUtils.parseInt(new String(data, offset.value, 
              4, ClientManager.getEventManager().
              getCharset().toString()), 16)* 2;
          offset.value = fieldLength;
          field = new String(data, offset.value, len, "UTF-16LE");
          break;
        }
      case BOOLEAN:
        {
          fieldLength = offset.value + 4;
          len = TextUtils.parseInt(new String(data, offset.value,
              4, ClientManager.getEventManager().
              getCharset().toString()), 16);
          offset.value = fieldLength;
          byte[] val = new byte[len];
          System.arraycopy(data, offset.value, val, 0, val.length);
          // Booleans are read as a little-endian short, which needs at least 2 bytes.
          field = Short.valueOf(ByteBuffer.wrap(val).order(ByteOrder.LITTLE_ENDIAN).getShort());
          break;
        }
      case BLOB:
        {
          // BLOBs begin with a raw two-byte little-endian packet count, not hex digits, and the
          // four-char hex length follows it.
          fieldLength = offset.value + 2;
          new String(data, offset.value, 2, ClientManager.getEventManager().getCharset().toString());
          byte[] packets = new byte[2];
          System.arraycopy(data, offset.value, packets, 0, packets.length);
          short packetsNum = ByteBuffer.wrap(packets).order(ByteOrder.LITTLE_ENDIAN).getShort();
          offset.value = fieldLength;
          fieldLength = offset.value + 4;
          len = TextUtils.parseInt(new String(data, offset.value,
              4, ClientManager.getEventManager().
              getCharset().toString()), 16);
          offset.value = fieldLength;
          String blobValue;
          if ((len & 0x8000) > 0) {
            StringBuilder blobField = new StringBuilder();
            // len is replaced by the byte count that readSpannedBytes consumed, so the advance at
            // the end skips every part.
            len = readSpannedBytes(data, len, offset.value, dataType, blobField, false, packetsNum);
            blobValue = blobField.toString();
          }
          else
            blobValue = new String(data, offset.value, len, ClientManager.getEventManager().getCharset().toString());
          switch (storType) {
            case ANSI_BLOB:
            case UNICODE_BLOB:
              field = BlobCodec.decodeBlob(blobValue);
              break;
            case BLOB:
              field = BlobCodec.stripPrefix(blobValue).getBytes(ClientManager.getEventManager().getCharset().toString());
              break;
            default:
              break;
            }
          break;
        }
      default:
        {
          len = 0;
          break;
        }
      }
      // Each branch advances offset by its payload length. Default leaves len at 0, so offset
      // stays just past any header.
      offset.value += len;
    } catch (Exception exc) {
    }
    return field;
  }


  /**
   * Reads one field from the very start of data. The incoming offset.value is not read, and on
   * return it holds the number of characters consumed.
   */
  public static String parseField(String data,  FieldType dataType, int length,
    boolean encoded, FieldType vectorValueType, Ref<Integer> offset) {
    try {
      String field;
      int fieldLength;
      int dataOffset;
      if (dataType == FieldType.ALPHA || dataType == FieldType.UNICODE ||
         dataType == FieldType.BLOB || dataType == FieldType.BLOB_VECTOR || dataType == FieldType.DOTNET) {
        // Text and binary fields start with a four-hex-digit length.
        fieldLength = TextUtils.parseInt(data.substring(0, 4), 16);
        dataOffset = 4;
      }
      else if (dataType == FieldType.BOOLEAN) {
        fieldLength = 1;
        dataOffset = 0;
      }
      else { // NUMERIC, DATE, TIME
        int max = ClientManager.getEventManager().getMaxLength();
        // Numeric, date and time values have a fixed size: max * 2 hex digits, or Base64 of max
        // bytes. With max 10 that is 20 chars encoded, or (12 / 3) * 4 = 16 chars otherwise.
        fieldLength = encoded ? max * 2 : (max + 2) / 3 * 4;
        dataOffset = 0;
      }

      int offset_dat;
      // a length with the 0x8000 bit set means the field continues in further parts
      if ((fieldLength & 0x8000) > 0) {
        StringBuilder sb = new StringBuilder();
        // Binary lengths are byte counts, converted here to characters: two hex digits per byte,
        // or four Base64 chars per three bytes rounded up. For 5 bytes that is 10 or 8 characters.
        fieldLength = fieldLength & 0x7fff;
        if (dataType == FieldType.BLOB || dataType == FieldType.BLOB_VECTOR|| dataType == FieldType.DOTNET) {
          fieldLength = encoded ? fieldLength * 2:
              ((fieldLength + 2) / 3 * 4);
        }
        // readSpannedField returns the characters it consumed from dataOffset onwards. For the
        // "8002ab0002000000002cd" example it returns 16, so offset_dat is 20, the full length.
        offset.value = readSpannedField(data, fieldLength, dataOffset, dataType, sb, encoded);
        field = sb.toString();
        offset_dat = dataOffset + offset.value;
      }
      else {
        if (dataType == FieldType.BLOB || dataType == FieldType.BLOB_VECTOR || dataType == FieldType.DOTNET) {
          fieldLength = encoded ? fieldLength * 2 :((fieldLength + 2) / 3* 4);
        }
        offset_dat = fieldLength + dataOffset;
        // A header that claims more than data holds raises an exception instead of reading past
        // the end.
        if (offset_dat > data.length())
          throw new Exception("in Record.fillFieldsData() data string too short:\n" + data);
        
        if ((TextWidthUtils.isEnabled()) && 
        		(dataType == FieldType.BLOB_VECTOR)){
        	boolean singleRecord = (vectorValueType != FieldType.ALPHA) ? false : true;
		  field = decodeValueWithFlag(data.substring(dataOffset, offset_dat), dataType, encoded, singleRecord);
        } else
          field = decodeValue(data.substring(dataOffset, offset_dat), dataType, encoded);
      }
      
      // Text is right-padded to the declared length, and ALPHA values are also width-adjusted when
      // text width is on.
      if ((dataType == FieldType.ALPHA) || (dataType == FieldType.UNICODE)) {
        field = StringUtils2.padRight(field, length);
        if ((TextWidthUtils.isEnabled()) && (dataType != FieldType.UNICODE)){
          field = TextWidthUtils.adjustWidth(field, length);
        }
      }
      offset.value = offset_dat;
      return field;
    }
    catch (Throwable e) {
      // Checked exceptions leave this method unchanged through sneakyRethrow, without a throws
      // clause.
      throw sneakyRethrow(e);
    }
  }

  public static String decodeValue(String data, FieldType dataType, boolean encoded) {
    return decodeValueWithFlag(data, dataType, encoded, false);    
  }
  
  /**
   * In encoded mode only binary types change, being hex-decoded back to one char per byte. In
   * message mode every value is passed through Base64Codec.
   */
  protected static String decodeValueWithFlag(String data, FieldType dataType, boolean encoded, boolean singleRecord){
    if (encoded) { // Record
      if (dataType == FieldType.BLOB || dataType == FieldType.BLOB_VECTOR || dataType == FieldType.DOTNET)
        data = hexDecode (data);
    }
    else { // Message
      if (dataType != FieldType.BLOB && dataType != FieldType.BLOB_VECTOR && dataType != FieldType.DOTNET)
        data = Base64Codec.encodeText(data);
      else
        data = Base64Codec.encodeDefault(data);
    }    
    return data;
  }  

  /**
   * Reads a part layout of: extraBinaryBytesLength chars of data, a four-hex count n, n bytes as
   * 2n hex digits or Base64, and a four-hex header. A flagged header recurses, otherwise it gives
   * the length of the final part. field is cleared first, and the return value is the number of
   * chars consumed from the starting offset.
   */
  public static int readSpannedField(String data, int extraBinaryBytesLength, int offset, FieldType dataType, StringBuilder field, boolean encoded) {
    try {
      int fieldLength, dataOffset;
      int startOffset = offset;
      
      fieldLength = extraBinaryBytesLength;
      dataOffset = offset + fieldLength;
      if (dataOffset > data.length()) {
        throw new Exception("in Record.getSpannedField() data string too short:\n" + data);
      }
      field.delete(0, field.length()); // Clear the field before reading the new value

      // Read the data first
      String decodedString = decodeValue(data.substring(offset, dataOffset), dataType, encoded);
      field.append(decodedString);

      // Read number of extra bytes
      offset = dataOffset;
      fieldLength = 4;
      dataOffset = offset + fieldLength;
      int extraBinaryBytes = TextUtils.parseInt(data.substring(offset, dataOffset), 16);

      // Read extra bytes
      if (encoded) {
        fieldLength = extraBinaryBytes * 2;
      }
      else {
        // In message mode the extra bytes are Base64: 4 characters per 3 bytes, rounded up.
        int max = extraBinaryBytes + 2;
        fieldLength = max / 3 * 4;
      }

      offset = dataOffset;
      dataOffset = offset + fieldLength;
      if (dataOffset > data.length()) {
        throw new Exception("in Record.getSpannedField() data string too short:\n" + data);
      }

      // Map binary array to string            
      if (!encoded)
        field.append(Base64Codec.encodeDefault(data.substring(offset, dataOffset)));
      else {
        // Turns hex pairs into chars the same way as hexDecode. In the NUL example, "0000" becomes
        // two NUL chars.
        for (int i = offset; i < dataOffset; i += 2) {
          String hexValue = data.substring(i, i + 2);
          field.append((char) TextUtils.parseInt(hexValue, 16));
        }
      }

      // Check if there are more binary bytes
      offset = dataOffset;
      fieldLength = 4;
      dataOffset = offset + fieldLength;

      int fieldLen = TextUtils.parseInt(data.substring(offset, dataOffset), 16);

      int endOffset;
      if ((fieldLen & 0x8000) > 0) {
        StringBuilder moreData = new StringBuilder();
        fieldLength = fieldLen & 0x7fff;
        // Continuation lengths of BLOB and BLOB_VECTOR are converted from bytes to characters
        // here, just as in parseField.
        if (dataType == FieldType.BLOB || dataType == FieldType.BLOB_VECTOR) {
          fieldLength = encoded ? fieldLength * 2 :
            ((fieldLength + 2) / 3 * 4);
        }
        int fieldLengthReceived = readSpannedField(data, fieldLength, dataOffset, dataType, moreData, encoded);
        field.append(moreData.toString());
        endOffset = dataOffset + fieldLengthReceived;
      }
      else { // There are no more bytes
        if (dataType == FieldType.BLOB || dataType == FieldType.BLOB_VECTOR) {
          fieldLen = encoded ? fieldLen * 2 :
            ((fieldLen + 2) / 3 * 4);
        }
        endOffset = dataOffset + fieldLen; // The field is located in the last part
        if (endOffset > data.length()) {
          throw new Exception("in Record.fillFieldsData() data string too short:\n" + data);
        }
        decodedString = decodeValue(data.substring(dataOffset, endOffset), dataType, encoded);
        field.append(decodedString);
      }
      // A nested read adds its own consumed count, so the total covers every following part.
      return endOffset - startOffset;
    }
    catch (Throwable e) {
      throw sneakyRethrow(e);
    }
  }

  /**
   * Byte counterpart of readSpannedField, bounded by packetNum: each call consumes one packet, and
   * it returns as soon as the count is used up. The returned byte count covers every part read.
   */
  public static int readSpannedBytes(byte[] data, int extraBinaryBytesLength, int offset, FieldType dataType,
                                     StringBuilder field, boolean encoded, short packetNum) throws Exception {
    int fieldLength, dataOffset, fieldLengthReceived = 0;
    int startOffset = offset;
    
    fieldLength = extraBinaryBytesLength;
    dataOffset = offset + fieldLength;
    if (dataOffset > data.length) {
      throw new Exception("in Record.getSpannedField() data string too short:\n" + data);
    }
    field.delete(0, field.length()); // Clear the field before reading the new value

    // Read the data first
    String decodedString = new String(data, offset, fieldLength, ClientManager.getEventManager().getCharset().toString());
    field.append(decodedString);
    
    // With packetNum 1, only the first chunk is read and the following headers are not touched.
    if (--packetNum <= 0)
      return dataOffset - startOffset;

    // Number of extra bytes (read but not used)
    offset = dataOffset;
    fieldLength = 4;
    dataOffset = offset + fieldLength;
    Integer.valueOf(new String(data, offset, fieldLength, 
       ClientManager.getEventManager().getCharset().toString()), 16);
    if (dataOffset > data.length)
      throw new Exception("in Record.getSpannedField() data string too short:\n" + data);

    // Read extra bytes
    offset = dataOffset;
    fieldLength = 4;
    dataOffset = offset + fieldLength;

    // The header is parsed as hex, so a non-hex header throws NumberFormatException to the caller.
    int fieldLen = Integer.valueOf(new String(data, offset, fieldLength, 
       ClientManager.getEventManager().getCharset().toString()), 16);

    if ((fieldLen & 0x8000) > 0) {
      StringBuilder moreData = new StringBuilder();
      // The decremented packetNum is passed on, so the recursion stops after the packets that are
      // left.
      fieldLengthReceived = readSpannedBytes(data, fieldLen, dataOffset, dataType, moreData, encoded, packetNum);
      field.append(moreData.toString());
      offset = dataOffset + fieldLengthReceived;
    }
    else { // There are no more bytes
      offset = dataOffset + fieldLen;
      if (offset > data.length)
        throw new Exception("in Record.fillFieldsData() data string too short:\n" + data);
      decodedString = new String(data, dataOffset, fieldLen, ClientManager.getEventManager().getCharset().toString());

      field.append(decodedString);
    }
    fieldLengthReceived = offset - startOffset;
    return fieldLengthReceived;  
  }
  
  /**
   * Each "$"-separated entry has the form "fieldIndex,dcIndex" and is appended to parent in order.
   * An empty string adds nothing.
   */
  public void parseFields(String fields)
  {
    if (!TextUtils.isEmpty(fields))
    {
      String[] values = StringUtils2.splitOn(fields, "$");
      for (int i = 0, count = values.length; i < count; i += 1) {
        FieldRef ref = FieldRef.parse(values[i], context);
        parent.add(ref);
      };
    };
  };

  @Override
  public String getText(int index, boolean would) {
    return null;
  };

  /**
   * Because of type erasure the cast to T is unchecked at run time, so the original throwable is
   * thrown as it is. The RuntimeException return type only lets callers write "throw
   * sneakyRethrow(e)".
   */
  private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Pairs a field index with the DcValues it reads from. copy and clone build a new FieldRef with
   * the same index and the same target object.
   */
  public static class FieldRef extends FieldBase {
    public final int fieldIndex;

    @Override
    public Object clone() {
      return this.copy();
    }

    public FieldRef(int fldIndex, DcValues value) {
      super(value);
      this.fieldIndex = fldIndex;
    };

    public DcValues getDefinition() {
      return ((DcValues) getTarget());
    }

    @Override
    public FieldBase copy() {
      return new FieldRef(fieldIndex, (DcValues) getTarget());
    }

    /**
     * "3,7" gives field index 3 and the DcValues that context returns for index 7. Without a
     * comma, indexOf returns -1 and substring throws. Non-numeric parts throw
     * NumberFormatException.
     */
    public static FieldRef parse(String encoded, DataView context) {
      int at = encoded.indexOf(",");
      int fieldIndex = Integer.parseInt(encoded.substring(0, at));
      int dcIndex = Integer.parseInt(encoded.substring(at + 1));
      return new FieldRef(fieldIndex, context.getDcValues(dcIndex));
    }
  }
}
