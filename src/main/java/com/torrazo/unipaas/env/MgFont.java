/*
 * Describes one font by id, typeface, height, attribute bit flags and character set. Equality and
 * hashing use only typeface, height and attributes, so fonts with different ids or character sets
 * can be equal.
 */
package com.torrazo.unipaas.env;

import android.util.SparseArray;

import com.prirara.java.elemnts.TextUtils;

public class MgFont
{
	private String typeFace;
	public int height;
	public int attributes;
	public int charSet;
	private int fontId;
	public enum FontAttribute
	{
		/**
		 * Each value is a separate bit, so attributes combine with OR; bold and underline give 9.
		 */
		FontAttributeBold(0x00000001), FontAttributeItalic(0x00000002), FontAttributeStrikethrough(
				0x00000004), FontAttributeUnderline(0x00000008), FontAttributeDefault(0x10000000);

		private int value;
		private FontAttribute(int newValue)
		{
			this.value = newValue;
			getRegistry().put(newValue, this);
		}
		public int getValue() { return value; }

		private static SparseArray<FontAttribute> registry = null;
		private static SparseArray<FontAttribute> getRegistry()
		{
			if (registry == null)
			{
				synchronized (FontAttribute.class)
				{
					if (registry == null)
						registry = new SparseArray<FontAttribute>();
				}
			}
			return registry;
		}
	}
	public String getTypeFace()
	{
		return typeFace;
	}

	public int getHeight()
	{
		return height;
	}

	public int getAttributes()
	{
		return attributes;
	}

	public MgFont(int fontId, String typeFace, int height, int attributes)
	{
		this.fontId = fontId;
		this.typeFace = typeFace;
		this.height = height;
		this.attributes = attributes;
	}

	public void update(String typeFace, int height, int attributes, int charSet)
	{
		// A blank typeface leaves the current one in place, while height, attributes and charSet
		// are always replaced; a null typeface throws on trim.
		String temp = typeFace.trim();
		if (!TextUtils.isEmpty(temp))
			this.typeFace = temp;
		this.height = height;
		this.attributes = attributes;
		this.charSet = charSet;
	}

	@Override
	public int hashCode()
	{
		// Mixes the same three fields that equals compares, so equal fonts hash alike.
		int result = 23;

		result = 37 * result + (typeFace != null ? typeFace.hashCode() : 0);
		result = 37 * result + height;
		result = 37 * result + attributes;
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Typefaces must both be null or be equal strings.
		if (obj == null || !(obj instanceof MgFont))
			return false;

		MgFont other = (MgFont)obj;
		if (this == other)
			return true;
		else if (height != other.height || attributes != other.attributes)
			return false;
		else if (typeFace == null && other.typeFace == null)
			return true;
		else if (typeFace != null && typeFace.equals(other.typeFace))
			return true;

		return false;
	}

}
