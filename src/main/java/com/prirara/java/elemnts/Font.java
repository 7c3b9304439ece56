/*
 * Keeps a font's typeface, pixel size and attribute bits, and copies them onto a TextView in
 * applyTo.
 */
package com.prirara.java.elemnts;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A platform font: its typeface, its size in pixels and its attribute bits
 * (1 bold, 2 italic, 4 strike-through, 8 underline).
 */
public class Font {
	/**
	 * Only the strike-through and underline bits are read in applyTo.
	 */
	private static final int ATTR_STRIKETHROUGH = 0x00000004;
	private static final int ATTR_UNDERLINE = 0x00000008;

	private Typeface typeface;
	private int attributes;
	private int size;

	public Typeface getTypeface() {
		return typeface;
	}

	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}

	public int getAttributes() {
		return attributes;
	}

	public void setAttributes(int attributes) {
		this.attributes = attributes;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	/**
	 * Sets the typeface, the pixel size and the underline and strike-through flags of the text view.
	 */
	public void applyTo(TextView textView) {
		textView.setTypeface(typeface);
		// A size of 0 or less keeps the view's own text size.
		if (size > 0)
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

		// Both flags are cleared first, so a font without them removes earlier ones; e.g.
		// attributes 0x0C set both, and 0x08 sets only the underline.
		int flags = textView.getPaintFlags() & ~(Paint.UNDERLINE_TEXT_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
		if ((attributes & ATTR_UNDERLINE) != 0)
			flags |= Paint.UNDERLINE_TEXT_FLAG;
		if ((attributes & ATTR_STRIKETHROUGH) != 0)
			flags |= Paint.STRIKE_THRU_TEXT_FLAG;
		textView.setPaintFlags(flags);
	}
}
