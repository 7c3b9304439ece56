/*
 * Encodes text to and decodes text from blob strings. A blob string is a prefix of comma-separated
 * fields ending at the first ';', followed by content that stores one byte per character. The
 * fifth prefix field holds a content-type character. It picks the charset: '2' uses UTF-16LE, '1'
 * uses the ASCII setting, and anything else uses ISO-8859-1. Decoding and conversion read the
 * content back to bytes through stripPrefix and getRawBytes. Encoding and conversion write it out
 * through toBlobString, which prefixes the content type and ';'.
 */
package com.torrazo.unipaas.management.data;

import android.util.Xml;

import com.torrazo.unipaas.ClientManager;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.StringUtils2;
import com.torrazo.util.TextWidthUtils;

public class BlobCodec {

	/**
	 * The four content-type characters accepted by isBlob; contentTypeFromCode maps the codes 0 to
	 * 3 onto them.
	 */
	public static char CODE_ZERO  = '0';
	public static char CODE_ONE   = '1'; 
	public static char CODE_TWO   = '2';
	public static char CODE_THREE = '3';

	public static char getContentType(String text)
	{
		try
		{
			// Splitting on both separators makes index 4 the fifth prefix field; fewer than five
			// fields throws out of bounds, which is turned into the message below.
			try{return StringUtils2.splitOn(text, ",;")[4].charAt(0);}
			catch(RuntimeException x)
			{
				throw new Exception(" in BlobType.getContentType blob is in invalid format");
			}
		}
		catch(Throwable ex) {throw rethrow(ex);}
	}

	public static String makePrefix(char chContType)
	{
		return chContType + "," + "0";
	}

	public static String makeSuffix(char chContType)
	{
		return chContType + ";";
	}

	public static String getPrefix(String text)
	{
		// Keeps everything up to and including the first ';'; with no ';' this gives an empty
		// string.
		return text.substring(0, text.indexOf(';') + 1);
	}

	private static String getCharsetName(char chContType)
	{		
		// The custom encoding is used only for type one, and only when TextWidthUtils says so.
		if (chContType == CODE_TWO) //Unicode
			return "UTF_16LE";

		if (chContType == CODE_ONE) //Ascii
			if (TextWidthUtils.useCustomEncoding())
				return TextWidthUtils.getCustomEncoding();
			else
				return "UTF_8";

		return "ISO_8859_1";
	}

	private static byte[] toUtf8Bytes(byte[] srcval)
	{		
		byte[] destVal=null;

		try
		{
			// Decodes with the event manager's encoding and re-encodes as UTF-16LE; if either step
			// throws, null is returned.
			String oldCharset = ClientManager.getEventManager().getEncoding().toString();	
		    int    srcvalLen  = srcval.length;

		    // decodes the bytes with the environment charset
		    String str    = new String(srcval, 0, srcvalLen, oldCharset);

		    // encodes the string as UTF-16LE, the charset of content type two
			destVal = str.getBytes("UTF-16LE");
		}
		catch (Exception e) {}
		
		return destVal;
	}

	private static byte[] toUtf16Bytes(byte[] srcval)
	{
		byte[] destVal=null;

		try
		{
			// Reverses the method above, reading the bytes as UTF-16LE and encoding them with the
			// event manager's encoding, or null on failure.
			String newCharset = ClientManager.getEventManager().getEncoding().toString();			
		    int    srcvalLen  = srcval.length;

		    // decodes the UTF-16LE bytes to a string
		    String str = new String(srcval, 0, srcvalLen, "UTF-16LE");

		    // encodes the string with the environment charset
			destVal = str.getBytes(newCharset);	
		}
		catch (Exception e) {}
		
		return destVal;
	}
	
	/// <summary>
	/// Decodes the blob according to the character encoding determined by its content type
	/// and returns it as a string, cut at the first NUL character.
	/// </summary>
	public static String decodeBlob(String text)
	{		 
		String strBlob = null;
		
		if (isBlob(text))
		{
			try
			{
				char chContentType = getContentType(text);
				
				// Types zero and three are read with the type-one charset.
				if (chContentType != CODE_TWO)
				{
					chContentType = CODE_ONE; // for Default blob
				}
				
				int indQa = 0;
				
				byte[] rawContent = getRawBytes(text);	

				String charsetName = getCharsetName(chContentType);
				
				String str = new String(rawContent, 0, rawContent.length, charsetName.toString());
			
				// A NUL and anything after it are dropped, so "ab\0\0" decodes to "ab"; a null
				// result means the charset or content could not be read.
				indQa = str.indexOf('\0');
				if (indQa != -1)
					str = str.substring(0, indQa);  
				
				strBlob = str;	
			}	
			catch (Exception e) {}	
		}
		else
			GeneralUtils.assertTrue(false);

		return strBlob;
	}

	/// <summary>
	/// Encodes the input string according to the character encoding derived from chContentType
	/// and returns it as a blob with that content type.
	/// </summary>
	public static String encodeBlob(String blobStr, char chContentType)
	{
		String str = null;

		// the charset is taken from CODE_ONE unless the content type is CODE_TWO
		char charsetType = chContentType != CODE_TWO ? CODE_ONE : chContentType;
		
		try
		{
			String charsetName = getCharsetName(charsetType);
			// The encoded bytes are then stored one per character by toBlobString, so the content
			// is "c;" followed by those characters.
			byte[] bytes = blobStr.getBytes(charsetName.toString());
			
			str = toBlobString(bytes, chContentType);
		}
		catch (Exception e) {}

		return str;
	}
	
	public static byte[] getRawBytes(String text)
	{
		String rawString = stripPrefix(text);
		byte[] rawContent=null;

		// Each character of the content becomes one byte through the ISO_8859_1 name of
		// Xml.Encoding; null is returned if that fails.
		try {rawContent = rawString.getBytes(Xml.Encoding.ISO_8859_1.toString());}
		catch (Exception e) {}

		return rawContent;
	}

	public static String toBlobString(byte[] content, char chContentType)
	{
		// The result is the type character, ';' and the content, with no other prefix fields.
		String prefix = makeSuffix(chContentType);
        String str=null;
        
        try 
        {
        	Xml.Encoding enc = Xml.Encoding.ISO_8859_1;
			str = new String(content, 0, content.length, enc.toString());
		} 
        catch (Exception e) {}

        return prefix + str;
	}

	public static String convertBlob(String prefixText, String blobText)
	{
		if (blobText == null)
			return null;

		// With no target prefix the blob is returned unchanged; otherwise bytes are re-encoded
		// only between types one and two, and other pairs keep their bytes.
		if (prefixText == null)
			return blobText;

		byte[] rawContent = getRawBytes(blobText);		

		try 
		{
			char contType = getContentType(prefixText);
			char blobContenType = getContentType(blobText);
			
			if (blobContenType == CODE_ONE && contType == CODE_TWO)			
				rawContent = toUtf8Bytes(rawContent);

			else if (blobContenType == CODE_TWO && contType == CODE_ONE)			
				rawContent = toUtf16Bytes(rawContent);
				

			return toBlobString(rawContent, contType);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			// Any failure is printed and the empty string returned.
			return ""; 			
		}
	}

	public static String stripPrefix(String text)
	{
		if (text != null)
		{
			int start = text.indexOf(';');
			// Without a ';' start is -1 and the whole text is returned after the message is
			// printed.
			if (start < 0)
				System.out.println("Error: invalid blob prefix");
			
			return text.substring(start + 1);
		}
		return null;			
	}

    public static boolean isBlob(String text)
    {        
    	boolean rc = false;
    
    	if ((text != null) && (text.indexOf(';') >= 0))
	    	rc = true;

    	if (rc)
    		try
    		{
                char chContentType = getContentType(text);
                if ((chContentType != CODE_ONE) && (chContentType != CODE_THREE) && 
                	(chContentType != CODE_TWO) && (chContentType != CODE_ZERO))
                    rc = false;
            }
    		catch (Exception e) 	{e.printStackTrace();}

    	return rc;
    }
	
	private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T{throw (T)ex;}

	/// <summary>
	/// Returns BlobText with modified content type.
	/// </summary>
    public static String setContentType(String blobText, char contType) throws Exception
    {
        try
        {
            // For "12,0,0,0,1;abc" and type '2': the prefix is "12,0,0,0,1", the content "abc",
            // and the result "12,0,0,0,2;abc"; fields after the fifth are dropped.
            int nPos = blobText.indexOf(";");
            String blobPrefix = blobText.substring(0, nPos);
            int prefixLength = blobText.length() - (blobPrefix.length() + 1);
            nPos++;
            String blobContent = blobText.substring(nPos, nPos + prefixLength);
            String[] vals = StringUtils2.splitOn(blobPrefix, ",;");
            String retVal = "";
            for (int i = 0; i < 5; i++)
                if (i == 4)
                    retVal += contType + ",";
                else
                    retVal += vals[i] + ",";
            retVal = retVal.substring(0, retVal.length() - 1);
            retVal += ";" + blobContent;
            return retVal;
        }
        catch (RuntimeException e)
        {
            throw new Exception(" in BlobType.setContentType : invalid format");
        }
    }

	public static int getPrefixLength(String blobText) throws Exception
	{
		int blobPrefixLength = 0;
		String blobPrefix = "";
		
		try
		{
			// For "12,0,0,0,1;abc" this is 11; no ';' gives 0, and the check then fails.
			blobPrefixLength = blobText.indexOf(';') + 1;
			blobPrefix = blobText.substring(0, blobPrefixLength);
			if(blobPrefixLength <= 0 || StringUtils2.splitOn(blobPrefix, ",").length != 5)
				throw new RuntimeException();
		}
		catch (RuntimeException e)
		{
			throw new Exception(" in XMLparser.blobPrefixLength invalid format");	
		}
		
		return blobPrefixLength;
	}
	
	/// <summary>
	/// Returns a blob prefix for the given length
	/// </summary>
	public static String makePrefixForLength(int length)
	{
		// The length is followed by a NUL, then ",0;".
		return length + "" + '\0' +"," + CODE_ZERO + ";";
	}	

	public static int getBlobLength(String blobText)
	{
		int blobLength = 0;
		
		String[] vals = StringUtils2.splitOn(blobText, ",;");
		if (vals.length > 5)
			try
			{
				// The first prefix field is read as the length; fewer than six split parts or a
				// non-number give 0.
				blobLength = Integer.parseInt(vals[0]);
			}
			catch (RuntimeException e) {}
		
		return blobLength;
	}

	public static boolean isNotBlob(String value) {
        boolean isBlob = true;
        if (value.indexOf(';') < 0)
            isBlob = false;

		return !isBlob;
	}

    public static int getContentLength(String blobText)
    {
        int AdvantLength = 0;
        try
        {
            String[] vals = StringUtils2.splitOn(blobText, ",;");
            if (vals.length > 5)
            {
                // Removes the first five fields and one separator each: "12,0,0,0,1;abc" gives 14
                // - 3 - 2*4 = 3.
                AdvantLength = blobText.length();
                for (int i = 0; i < 5; i++)
                    AdvantLength = AdvantLength - vals[i].length() - 1;
            }
        }
        catch (RuntimeException e)
        {
        }
        return AdvantLength;
    }

	public static char contentTypeFromCode(int code)
	{
		char rc = ' ';
		// Codes outside 0 to 3 give a space.
		switch(code)
		{
		case 0: 
			rc = CODE_ZERO;
			break;
		case 1: 
			rc = CODE_ONE;
			break;
		case 2: 
			rc = CODE_TWO;
			break;
		case 3: 
			rc = CODE_THREE;
			break;
		}
		return rc;
	}
}
