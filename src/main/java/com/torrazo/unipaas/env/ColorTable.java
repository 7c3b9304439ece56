/*
 * Keeps color entries as raw strings: the first 9 characters describe the background and the next
 * 9 the foreground. It turns these into MgColor objects on request. loadFromBytes clears all state
 * and refills the raw strings through the inner XML parser. The two color getters parse slices
 * lazily and cache them per index. A missing index falls back to the entry at host.mark(), or to a
 * fixed spec when that entry is missing too, and these fallbacks are never cached.
 */
package com.torrazo.unipaas.env;

import android.graphics.Color;

import com.prirara.java.elemnts.NamedValues;
import com.prirara.java.elemnts.NamedValuesList;
import com.prirara.java.elemnts.Ref;
import com.torrazo.ObjectStack;
import com.torrazo.richclient.monitor.XmlDocumentReader;
import com.torrazo.unipaas.Log;
import com.torrazo.unipaas.management.cursor.TextCursor;

public class ColorTable
{
	/**
	 * Raw entry strings by id, set only by the parser; index 0 is never read back.
	 */
	private ObjectStack rawColors;
	/**
	 * Parsed colors by index, filled on lookup or by setColorPair; a null slot means not parsed
	 * yet.
	 */
	private ObjectStack foregroundCache;
	private ObjectStack backgroundCache;
	private TextCursor host;

	private int tableId;

	public ColorTable(TextCursor host)
	{
		this.host = host;
		rawColors = new ObjectStack();
		foregroundCache = new ObjectStack();
		backgroundCache = new ObjectStack();
	}

	/**
	 * Returns id's foreground slice and reports through useDefault whether a fallback was used.
	 * Example: id 7 is missing and mark() returns 2. If entry 2 exists, its slice is returned. If
	 * 2 is missing too, the recursive call sees id equal to the default and returns the fixed
	 * spec, so recursion stops after one level.
	 */
	private String readForegroundSpec(int id, Ref<Boolean> useDefault)
	{
		String result = readRawSlice(id, 9);
		if (result == null)
		{
			int defaultColorIndx = host.mark();
			result = id == defaultColorIndx ? "000000000N" : readForegroundSpec(defaultColorIndx,
					useDefault);
			// The inner call writes false when the default entry exists; this overwrites it, so
			// callers still learn that id had no entry.
			useDefault.value = new Boolean(true);
		}
		else
			useDefault.value = new Boolean(false);

		return result;
	}
	private String readBackgroundSpec(int id, Ref<Boolean> useDefault)
	{
		String result = readRawSlice(id, 0);
		if (result == null)
		{
			int defaultColorIndx = host.mark();
			result = id == defaultColorIndx ? "00FFFFFF  N" : readBackgroundSpec(defaultColorIndx,
					useDefault);
			useDefault.value = new Boolean(true);
		}
		else
			useDefault.value = new Boolean(false);

		return result;
	}
	// Reads 9 characters of a raw entry: the background spec starts at offset 0, the foreground spec at offset 9.
	private String readRawSlice(int index, int offset)
	{
		String result;
		synchronized (this)
		{
			// Index 0 and out-of-range indexes give null, which callers treat as missing; an entry
			// shorter than offset + 9 makes substring throw.
			if (index <= 0 || index >= rawColors.size())
				result = null;
			else
				result = ((String)rawColors.get(index)).substring(offset,
						offset + 9);
		}
		
		return result;
	}
	public final int getTableId()
	{
		return tableId;
	}
	public final void setTableId(int value)
	{
		tableId = value;
	}

	public int getColorCount()
	{
		return rawColors.size();
	}

	public final MgColor getForegroundColor(int index)
	{
		synchronized (this)
		{
			MgColor result = null;
			if (index < foregroundCache.size())
			{
				result = (MgColor)foregroundCache.get(index);
			}
			if (result == null)
			{
				Ref<Boolean> defaultUsed = new Ref<Boolean>(null);
				String colorRawData = readForegroundSpec(index, defaultUsed);

				result = new MgColor(colorRawData);
				// Fallback colors stay uncached, so each call resolves them again against the
				// current mark() value.
				if (true!=(Boolean)defaultUsed.value)
				{
					if (index >= foregroundCache.size())
						foregroundCache.ensureCapacity(index + 1);
					foregroundCache.set(index, result);
					
				}
			}
			return result;
		}
	}
	public final MgColor getBackgroundColor(int clrIndex)
	{
		synchronized (this)
		{
			MgColor result = null;
			if (clrIndex < backgroundCache.size())
			{
				result = (MgColor)backgroundCache.get(clrIndex);
			}
			if (result == null)
			{
				Ref<Boolean> defaultUsed = new Ref<Boolean>(null);
				String colorTxtData = readBackgroundSpec(clrIndex, defaultUsed);

				result = new MgColor(colorTxtData);

				if (true!=(Boolean)defaultUsed.value)
				{
					if (clrIndex >= backgroundCache.size())
						backgroundCache.ensureCapacity(clrIndex + 1);
					backgroundCache.set(clrIndex, result);
				}
			}
			return result;
		}
	}


	public class ColorTableParser extends XmlDocumentReader
	{
		private ColorTable table;

		/**
		 * Parsing happens in the constructor, so creating the parser performs the whole load;
		 * exceptions from parsing or parseInt reach the caller.
		 */
		public ColorTableParser(ColorTable table_, byte[] tableDef)
		{
			table = table_;
			parse(tableDef);
		}

		@Override
		public void pushElement(String tagName, NamedValuesList attr)
		{
			String colorValue;
			String attrName;
			int indx;
			if (tagName.equals("color"))
			{
				colorValue = "";
				// A color without id lands in slot 0, which readRawSlice never returns; one
				// without val stores an empty string.
				indx = 0;
				for (NamedValues pair : attr)
				{
					attrName = pair.getName();
					if (attrName.equals("val"))
						colorValue = attr.getJoinedValues(attrName);
					else if (attrName.equals("id"))
						indx = Integer.parseInt(attr.getJoinedValues(attrName));
					else
						Log.error("in ColorTable.endElement(): unknown  attribute: " + pair);
				}
				// When called from loadFromBytes, the lock is already held and is re-entered; a
				// repeated id overwrites the earlier value.
				synchronized (table)
				{
					if (indx >= table.rawColors.size())
						table.rawColors.ensureCapacity(indx + 1);
					table.rawColors.set(indx, colorValue);
				}
			}
			else if (tagName.equals("colortable"))
			{
				attrName = "colortableId";
				for (NamedValues pair : attr)
				{
					if ((pair.getName()).equals(attrName))
					{
						table.setTableId(Integer.parseInt(attr.getJoinedValues(attrName)));
					}
				}
			}
			else
			{
				Log.error("There is no such tag in ColorTable.endElement(): " + tagName);
			}
		}
	};

	/**
	 * Null data leaves the table empty. A RuntimeException, such as a bad id number, is logged,
	 * and entries parsed before it are kept.
	 */
	public void loadFromBytes(byte[] data)
	{
		synchronized (this)
		{
			rawColors.clear();
			foregroundCache.clear();
			backgroundCache.clear();

			if (data != null)
			{
				try
				{
					new ColorTableParser(this, data);
				}
				catch (RuntimeException e)
				{
					Log.error(e.getMessage() + ":" + e.toString());
				}
			}
		}
	}
	public boolean setColorPair(int indx, int backgroundARGB, int foregroundARGB)
	{
		// Rejects index 0 and indexes above getColorCount(). The pair goes only into the caches,
		// so the getters return it until the next loadFromBytes.
		if (indx == 0 || indx > getColorCount())
			return false;

		// For example, 0x80FF0000 gives alpha 128, red 255, green 0 and blue 0.
		int a = (int)(Color.alpha(backgroundARGB));
		int r = (int)Color.red(backgroundARGB);
		int g = (int)Color.green(backgroundARGB);
		int b = (int)(Color.blue(backgroundARGB));
		if (indx >= backgroundCache.size())
			backgroundCache.ensureCapacity(indx + 1);
		backgroundCache.set(indx, new MgColor(a, r, g, b, MgColor.SystemColor.UNDEFINED, false));
		
		a = (int)Color.alpha(foregroundARGB);
		r = (int)Color.red(foregroundARGB);
		g = (int)Color.green(foregroundARGB);
		b = (int)Color.blue(foregroundARGB);
		if (indx >= foregroundCache.size())
			foregroundCache.ensureCapacity(indx + 1);
		foregroundCache.set(indx, new MgColor(a, r, g, b, MgColor.SystemColor.UNDEFINED, false));

		return true;
	}

	public int getCount()
	{
		return getColorCount();
	}

	/**
	 * @return the color of a control's face (its background) at the index
	 */
	public MgColor getColor(int index)
	{
		return getBackgroundColor(index);
	}

	/**
	 * Sets the background and foreground (ARGB) of the entry at the index.
	 */
	public boolean setColor(int index, int backgroundARGB, int foregroundARGB)
	{
		return setColorPair(index, backgroundARGB, foregroundARGB);
	}
}
