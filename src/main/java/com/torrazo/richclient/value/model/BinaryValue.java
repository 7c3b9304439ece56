package com.torrazo.richclient.value.model;

import android.util.Xml;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * 
 *         Wrapper for array of bytes
 * 
 */
public class BinaryValue 
{
	/**
	 * When zero is true the data bytes are ignored by equals, copy and toString.
	 */
	byte data[];
	boolean zero;

	/**
	 * Construct value with specified status.
	 * @param zero mark. value is zero if {@code true}
	 */
	public BinaryValue(boolean zero)
	{
	  if (zero) setZero();
	}

	public BinaryValue()
	{
	}

	/*
	 *  Make full copy
	 */
	public BinaryValue copy()
	{
		// A zero value copies only its zero mark, never its bytes.
		BinaryValue result = new BinaryValue(zero);
		if (!isZero())
		{
			result.setData(data);
		}
		return result;
	}

	public byte[] getData()
	{
		return data;
	}

	/**
	 * @return true for the zero ("true") value, which stands for no particular key: start from
	 *         the edge of the data
	 */
	public boolean isTrue()
	{
		return zero;
	}

	/**
	 * @return the bytes of the value (same as getData)
	 */
	public byte[] getBytes()
	{
		return data;
	}

	public boolean isZero()
	{
		return zero;
	}

	public void setZero()
	{
	  zero = true;
	}
	
	/**
	 * Set value with specified array of bytes. Provided data should be treated
	 * as 'not zero'
	 * @param value
	 *            Specified value to set
	 */
	public void setData(byte[] value)
	{
		// Copies element by element, so later changes to the caller's array do not affect this
		// value.
		data = new byte[value.length];
		for(int i = 0; i < value.length; i++)
		{
			data[i] = value[i];
		}
		zero = false;
	}

	/**
	 * Allocate internal array with specified size. Value treated as zero
	 * @param size
	 *            Size of array to allocate
	 */
	public void allocate(int size)
	{
		data = new byte[size];
		// A freshly allocated buffer is still zero until setData is called.
		zero = true;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Comparing with something other than a BinaryValue throws ClassCastException instead of
		// returning false.
		BinaryValue obj2 = (BinaryValue)obj;

		if (super.equals(obj))
		{
			return true;
		}

		if (zero != obj2.zero)
		{
			return false;
		}

		if (zero)
		{
			return true;
		}

		// Two non-zero values are equal only when they hold the same bytes in the same order.
		if (data.length != obj2.data.length)
		{
			return false;
		}

		for(int i = 0; i < data.length; i++)
		{
			if (data[i] != obj2.data[i])
			{
				return false;
			}
		}
		return true;
	}

	public int hashCode()
	{
		// Zero values are all equal; other values hash by their bytes, in line with equals.
		if (zero)
		{
			return 0;
		}
		return Arrays.hashCode(data);
	}

	/**
	 * Convert content of binary value to string.
	 * @return String representing binary value
	 */
	public String toString()
	{
		String result = null;
		if (zero)
		{
			result = "Zero";
		}
		else
		{
			try
                    {
			    // Bytes are decoded as US-ASCII; if the encoding is rejected the result stays
			    // null.
			    result = new String( data, 0,data.length, Xml.Encoding.US_ASCII.toString());
                    }
                    catch( UnsupportedEncodingException e )
                    {
                        e.printStackTrace();
                    }
		}
		return result;
	}
}
