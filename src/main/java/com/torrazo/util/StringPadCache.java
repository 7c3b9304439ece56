/*
 * Fills two static string tables once and then returns the same arrays on every call, so the
 * format given on the first call decides their content and callers see each other's changes.
 * Without a format the tables are copied from StringPadDefaults. With one, slot 0 still comes from
 * the defaults and each later slot holds the next 10-character slice of the format.
 */
package com.torrazo.util;

public class StringPadCache
{
	private static String[] cache = new String[13];
	private static String[] altCache = new String[8];

	public static String[] getCache(String format)
	{
		if (cache[0] == null)
		{
			if (format != null)
			{
				cache[0] = StringPadDefaults.values[0];

				for (int i = 1; i < cache.length; i++)
				{
					// cache extra string 
					if (i * 10 >= format.length())
					{
						// When the format runs out, the slot gets what remains, padded with spaces
						// to 10 characters. A 25-character format, for example, gives slices 0–10
						// and 10–20, then its last 5 characters plus 5 spaces, then 10 spaces in
						// every later slot.
						cache[i] = format.substring(Math.min((i - 1) * 10, format.length()));

						while (10 - cache[i].length() > 0)
						{
							cache[i] += " ";
						}
					}
					// construct string with 10unit of pattern
					else
					{ 
						cache[i] = format.substring((i - 1) * 10, i * 10);
					}
				}
			} 
			else
			{ 
				for (int i = 0; i < cache.length; i++)
				{
					cache[i] = StringPadDefaults.values[i];
				}
			}
		}
		return cache;
	}
	
	public static String[] getAltCache(String format)
	{
		if (altCache[0] == null)
		{
			if (format != null)
			{
				altCache[0] = StringPadDefaults.altValues[0];

				for (int i = 1; i < altCache.length; i++)
				{
					// cache extra string 
					if (i * 10 >= format.length())
					{
						altCache[i] = format.substring(Math.min((i - 1) * 10, format.length()));

						while (10 - altCache[i].length() > 0)
						{
							altCache[i] += " ";
						}
					}
					// construct string with 10unit of pattern
					else
					{ 
						altCache[i] = format.substring((i - 1) * 10, i * 10);
					}
				}
			} 
			else
			{ 
				for (int i = 0; i < altCache.length; i++)
				{
					altCache[i] = StringPadDefaults.altValues[i];
				}
			}
		}
		return altCache;
	}

	public static String[] getMonthNames(String format)
	{
		return getCache(format);
	}

	public static String[] getDayNames(String format)
	{
		return getAltCache(format);
	}
}
