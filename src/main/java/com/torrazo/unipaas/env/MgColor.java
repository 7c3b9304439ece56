/*
 * Represents a color as alpha, red, green and blue, plus a system color, a stale flag and a custom
 * flag. It is built from a spec string of at least 9 characters, from components, by copying, or
 * empty. The nested SystemColor enum maps numeric codes to its constants through a lookup array.
 */
package com.torrazo.unipaas.env;

import android.util.SparseArray;

import com.prirara.java.elemnts.TextUtils;
import com.torrazo.util.GeneralUtils;

public class MgColor
{
	private int alpha = 255;
	private int blue;
	private int green;
	private int red;
	private boolean stale;
	private boolean custom;

	public enum SystemColor
	{
		COLOR_SCROLLBAR(1), COLOR_BACKGROUND(2), COLOR_ACTIVECAPTION(3), COLOR_INACTIVECAPTION(4), COLOR_MENU(5), COLOR_WINDOW(6), COLOR_WINDOWFRAME(7), COLOR_MENUTEXT(
				8), COLOR_WINDOWTEXT(9), COLOR_CAPTIONTEXT(10), COLOR_ACTIVEBORDER(11), COLOR_INACTIVEBORDER(12), COLOR_APPWORKSPACE(13), COLOR_HIGHLIGHT(
				14), COLOR_HIGHLIGHTTEXT(15), COLOR_BTNFACE(16), COLOR_BTNSHADOW(17), COLOR_GRAYTEXT(18), COLOR_BTNTEXT(19), COLOR_INACTIVECAPTIONTEXT(
				20), COLOR_BTNHIGHLIGHT(21), COLOR_3DDKSHADOW(22), COLOR_3DLIGHT(23), COLOR_INFOTEXT(24), COLOR_INFOBK(25), UNDEFINED(
				26);

		private int code;

		/**
		 * Created on first use inside the enum constructor, because the constants are built before
		 * other static initialization; having no initializer, it keeps the entries they put.
		 */
		private static SparseArray<SystemColor> registry;
		private static SparseArray<SystemColor> getRegistry()
		{
			if (registry == null)
			{
				synchronized (SystemColor.class)
				{
					if (registry == null)
						registry = new SparseArray<SystemColor>();
				}
			}
			return registry;
		}

		private SystemColor(int color)
		{
			code = color;
			getRegistry().put(code, this);
		}

		public static SystemColor fromCode(int value)
		{
			// Code 0 is read as UNDEFINED, and a code with no constant gives null.
			if (value == 0)
				value = UNDEFINED.code;
			return (SystemColor)getRegistry().get(value);
		}

	}

	private SystemColor systemColor = SystemColor.values()[0];

	public MgColor(String param)
	{
		setSystemColor(SystemColor.UNDEFINED);

		// A spec starting with FF names a system color. Its first 8 characters go through
		// parseHex, the negated result is the code, and the components are zeroed.
		if (param.startsWith("FF"))
		{
			int convertedValue = -parseHex(param.substring(0, 8));
			try
			{
			setSystemColor(SystemColor.fromCode(convertedValue));
			} catch (Exception e) {
				e.printStackTrace();
			}
			setCustom(getSystemColor() != SystemColor.UNDEFINED);
			setRed(0);
			setGreen(0);
			setBlue(0);
		}
		else
		{
			// Otherwise, character pairs give alpha, blue, green and red in that order. Alpha is
			// stored as the distance from 255, so a pair worth 0 gives 255 and one worth 255 gives
			// 0.
			setAlpha(Math.abs(TextUtils.polyHash(param.substring(0, 2), 16) - 255));
			setBlue(TextUtils.polyHash(param.substring(2, 4), 16));
			setGreen(TextUtils.polyHash(param.substring(4, 6), 16));
			setRed(TextUtils.polyHash(param.substring(6, 8), 16));
			setCustom(false);
		}
		// The ninth character marks the color stale only when it is 'Y'.
		setStale(param.charAt(8) == 'Y' ? true : false);
	}

	public final int getAlpha()
	{
		return alpha;
	}

	public final void setAlpha(int value)
	{
		alpha = value;
	}

	public final int getBlue()
	{
		return blue;
	}

	public final void setBlue(int value)
	{
		blue = value;
	}

	public final int getGreen()
	{
		return green;
	}

	public final void setGreen(int value)
	{
		green = value;
	}

	public final int getRed()
	{
		return red;
	}

	public final void setRed(int value)
	{
		red = value;
	}

	public final boolean isStale()
	{
		return stale;
	}

	public final void setStale(boolean value)
	{
		stale = value;
	}

	public final boolean isCustom()
	{
		return custom;
	}

	public final void setCustom(boolean value)
	{
		custom = value;
	}

	public final SystemColor getSystemColor()
	{
		return systemColor;
	}

	public final void setSystemColor(SystemColor systemColor)
	{
		this.systemColor = systemColor;
	}

	public MgColor(int alpha, int red, int green, int blue, SystemColor systemColor, boolean stale)
	{
		setAlpha(alpha);
		setRed(red);
		setGreen(green);
		setBlue(blue);
		setSystemColor(systemColor);
		setStale(stale);
		// Custom exactly when a system color other than UNDEFINED is given.
		setCustom(getSystemColor() != SystemColor.UNDEFINED);
	}

	/**
	 * Alpha is not copied and keeps its initial 255, and the system color is reset to UNDEFINED.
	 */
	public MgColor(MgColor other)
	{
		setBlue(other.getBlue());
		setGreen(other.getGreen());
		setRed(other.getRed());
		setStale(other.isStale());
		setCustom(other.isCustom());
		setSystemColor(SystemColor.UNDEFINED);
	}

	private int parseHex(String hex)
	{
		GeneralUtils.assertTrue(hex.length() <= 8);
		return TextUtils.polyHash(hex, 16);
	}// ParseHex

	/**
	 * Alpha keeps its initial 255, so this color fails isDefaultColor, which needs alpha 0.
	 */
	public MgColor()
	{
		setBlue(0);
		setGreen(0);
		setRed(0);
		setStale(false);
		setCustom(false);
		setSystemColor(SystemColor.UNDEFINED);
	}

	/**
	 * @return true for a color that defines nothing of its own (an undefined system color)
	 */
	public boolean isDefaultColor()
	{
		return !isCustom() && getSystemColor() == SystemColor.UNDEFINED && getRed() == 0 && getGreen() == 0
				&& getBlue() == 0 && getAlpha() == 0;
	}

	public boolean isTransparent()
	{
		return getAlpha() == 0 && getSystemColor() == SystemColor.UNDEFINED;
	}
}
