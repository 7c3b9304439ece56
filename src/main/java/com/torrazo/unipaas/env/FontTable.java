/*
 * Holds an application's fonts in a list where font id N is the entry at position N - 1; lookups
 * outside that range get a fixed default font. The inner parser appends one MgFont per font
 * element in document order. A font's position therefore comes from its order in the XML, not from
 * its id attribute. updateFont and setFont change entries in place, and setFont can also append
 * the next id.
 */
package com.torrazo.unipaas.env;

import com.prirara.java.elemnts.NamedValues;
import com.prirara.java.elemnts.NamedValuesList;
import com.torrazo.richclient.monitor.XmlDocumentReader;
import com.torrazo.unipaas.Log;
import com.torrazo.util.XmlHandler;

import java.util.ArrayList;

public class FontTable
{
	private ArrayList<MgFont> fonts = new ArrayList<MgFont>();
	/**
	 * Returned for every id outside 1 to size, including 0 and negative ids.
	 */
	private MgFont defaultFont = new MgFont(0, "MS Sans Serif", 8, 0);

	public MgFont getFont(int fontId)
	{
		MgFont font = null;
		synchronized (this)
		{
			if (fontId >= 1 && fontId <= fonts.size())
			{
				font = fonts.get(fontId - 1);
			}
			else
			{
				font = defaultFont;
			}

		}
		return font;
	}

	public class FontTableParser implements XmlHandler
	{
		private FontTable table;

		public FontTableParser(FontTable table, byte[] fontTable)
		{
			this.table = table;
			XmlDocumentReader xmlReader = new XmlDocumentReader(this);
			xmlReader.parse(fontTable);
		}

		@Override
		public void handleElement(String qualifiedName, String uri, NamedValuesList attr)
		{
			if (qualifiedName == "font")
			{
				int indx = 0;
				int height = 0;
				String typeFace = null;
				int attributes = 0;
				for (NamedValues pair : attr)
				{
					String attrName = pair.getName();
					if (attrName.equals("id"))
						indx = Integer.parseInt(attr.getJoinedValues(attrName));
					else if (attrName.equals("height"))
						height = Integer.parseInt(attr.getJoinedValues(attrName));
					else if (attrName.equals("typeFace"))
						typeFace = attr.getJoinedValues(attrName);
					else if (attrName.equals("charSet"))
						continue;
					else if (attrName.equals("style"))
					{
						// Flags are ORed in, so "BU" gives 1 | 8 = 9, matching the FontAttribute
						// bit values.
						String attrVal = attr.getJoinedValues(attrName);

						// style letters: B = bold, I = italic, U = underline, S = strikethrough
						if (attrVal.indexOf('B') > -1)
							attributes |= 1;
						if (attrVal.indexOf('I') > -1)
							attributes |= 2;
						if (attrVal.indexOf('U') > -1)
							attributes |= 8;
						if (attrVal.indexOf('S') > -1)
							attributes |= 4;
					}
					else if (attrName.equals("orientation"))
					{
						// orientation is ignored
					}
					else
						Log.error("There is no such tag in MgFont class. Insert case to FontTable.endElement() for: "
								+ attrName);
				}

				// The third font element becomes font id 3, whatever its id attribute says.
				MgFont font = new MgFont(indx, typeFace, height, attributes);

				synchronized (table)
				{
					table.fonts.add(font);
				}
			}
			else if (qualifiedName != "fonttable")
			{
				Log.error("There is no such tag in FontTable.endElement(): " + qualifiedName);
			}
		}

	}

	/**
	 * Clears and reparses under the lock. Null data leaves the list empty, and an exception is
	 * logged, with fonts parsed before it kept.
	 */
	public void loadFromBytes(byte[] data)
	{
		synchronized (this)
		{
			if (fonts.size() > 0)
				fonts.clear();
			if (data != null)
			{
				try
				{
					new FontTableParser(this, data);
				}
				catch (Exception e)
				{
					Log.error(e.getMessage() + ":" + e.toString());
				}
			}
		}
	}

	public boolean updateFont(int fontId, String typeFace, int height, int style, int charSet, boolean isBold,
			boolean isItalic, boolean isStrike, boolean isUnderline)
	{
		// Rejects 0 and ids past the end. The new style comes from the four boolean flags alone,
		// and update keeps the old typeface when the trimmed new one is empty.
		if (fontId == 0 || fontId > fonts.size())
			return false;

		int newStyle = 0;
		if (isBold == true)
			newStyle |= MgFont.FontAttribute.FontAttributeBold.getValue();
		if (isItalic == true)
			newStyle |= MgFont.FontAttribute.FontAttributeItalic.getValue();
		if (isStrike == true)
			newStyle |= MgFont.FontAttribute.FontAttributeStrikethrough.getValue();
		if (isUnderline == true)
			newStyle |= MgFont.FontAttribute.FontAttributeUnderline.getValue();

		MgFont f = fonts.get(fontId - 1);

		f.update(typeFace, height, newStyle, charSet);
		return true;
	}

	/**
	 * Reads the fonts of the application from their XML table.
	 */
	public void loadFonts(byte[] fontTable)
	{
		synchronized (this)
		{
			// Only the clear is locked; each append during parsing takes the lock itself. Unlike
			// loadFromBytes, exceptions here reach the caller.
			fonts.clear();
		}
		new FontTableParser(this, fontTable);
	}

	/**
	 * Defines (or redefines) the font with the id.
	 *
	 * @return false when the id is not a font id of the table or the next free one
	 */
	public boolean setFont(int fontId, String typeFace, int height, int attributes, int charSet, boolean bold,
			boolean italic, boolean underline, boolean strikeout)
	{
		// The flags add to the given attributes; for example, attributes 2 with bold gives 3.
		int attrs = attributes;
		if (bold)
			attrs |= MgFont.FontAttribute.FontAttributeBold.getValue();
		if (italic)
			attrs |= MgFont.FontAttribute.FontAttributeItalic.getValue();
		if (underline)
			attrs |= MgFont.FontAttribute.FontAttributeUnderline.getValue();
		if (strikeout)
			attrs |= MgFont.FontAttribute.FontAttributeStrikethrough.getValue();
		synchronized (this)
		{
			if (fontId >= 1 && fontId <= fonts.size())
			{
				fonts.get(fontId - 1).update(typeFace, height, attrs, charSet);
				return true;
			}
			// Only the next id can be added: with three fonts, id 4 is appended and id 5 returns
			// false.
			if (fontId == fonts.size() + 1)
			{
				MgFont font = new MgFont(fontId, typeFace, height, attrs);
				// The constructor takes no charSet, so it is set on the field.
				font.charSet = charSet;
				fonts.add(font);
				return true;
			}
		}
		return false;
	}
}
