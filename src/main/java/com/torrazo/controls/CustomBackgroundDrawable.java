/*
 * A GradientDrawable set up as a rectangle: the plain and row constructors fill it with one
 * colour, the third constructor with a two-colour gradient, and each then rounds the corners and
 * strokes a border when the border width is above 0. Fill colour, border colour, border width,
 * radius and target are stored so callers can read the settings back, and the row form also keeps
 * the row's text colour for its cells.
 */
package com.torrazo.controls;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * Background of a Magic control: a fill colour (or a two-colour gradient) with an optional border
 * and rounded corners. Sizes are given in pixels; a border width of 0 draws no border.
 */
public class CustomBackgroundDrawable extends GradientDrawable {

	private final Object target;
	private final int fillColor;
	private final int borderColor;
	private final int borderWidth;
	private final int cornerRadius;
	private Integer foregroundColor;

	/**
	 * A plain background.
	 * 
	 * @param backgroundColor the fill colour; its own alpha is replaced by the given alpha
	 * @param alpha the opacity of the fill, 0..255
	 * @param borderColor the colour of the border line
	 * @param cornerRadius the radius of the corners, 0 for square corners
	 * @param borderWidth the width of the border line, 0 for no border
	 * @param target the control that shows this background
	 */
	public CustomBackgroundDrawable(int backgroundColor, int alpha, int borderColor, int cornerRadius, int borderWidth,
			Object target) {
		super();
		this.target = target;
		// The given alpha replaces the colour's own, so a half-transparent red passed with alpha
		// 255 becomes opaque red.
		this.fillColor = withAlpha(backgroundColor, alpha);
		this.borderColor = borderColor;
		// Negative border width and radius are clamped to 0, which gives no border and square
		// corners.
		this.borderWidth = Math.max(0, borderWidth);
		this.cornerRadius = Math.max(0, cornerRadius);
		setShape(RECTANGLE);
		setColor(fillColor);
		applyShape();
	}

	/**
	 * The background of a table row or cell: the row colour with a frame.
	 * 
	 * @param rowColor the row colour, null for a transparent row
	 * @param rowForegroundColor the text colour of the row, kept for the cells; null if the row has none
	 * @param frameColor the colour of the frame
	 * @param cornerRadius the radius of the corners
	 * @param frameWidth the width of the frame, 0 for none
	 * @param target the row or cell view
	 */
	public CustomBackgroundDrawable(Integer rowColor, Integer rowForegroundColor, int frameColor, int cornerRadius,
			int frameWidth, View target) {
		// A null row colour becomes transparent with alpha 0; otherwise the row colour's own alpha
		// is passed, so withAlpha leaves that colour unchanged.
		this(rowColor != null ? rowColor.intValue() : Color.TRANSPARENT,
				rowColor != null ? Color.alpha(rowColor.intValue()) : 0, frameColor, cornerRadius, frameWidth, target);
		this.foregroundColor = rowForegroundColor;
	}

	/**
	 * A gradient background with a one pixel border.
	 * 
	 * @param startColor the colour at the start of the gradient
	 * @param endColor the colour at the end of the gradient
	 * @param orientation the direction of the gradient
	 * @param cornerRadius the radius of the corners
	 * @param alpha the opacity of the gradient, 0..255
	 * @param borderColor the colour of the border line
	 * @param target the control that shows this background
	 */
	public CustomBackgroundDrawable(int startColor, int endColor, GradientDrawable.Orientation orientation,
			int cornerRadius, int alpha, int borderColor, Object target) {
		// Both ends of the gradient get the same alpha, while fillColor records only the start
		// colour.
		super(orientation, new int[] { withAlpha(startColor, alpha), withAlpha(endColor, alpha) });
		this.target = target;
		this.fillColor = withAlpha(startColor, alpha);
		this.borderColor = borderColor;
		// The gradient form always has a one pixel border in the given border colour.
		this.borderWidth = 1;
		this.cornerRadius = Math.max(0, cornerRadius);
		setShape(RECTANGLE);
		applyShape();
	}

	private void applyShape() {
		setCornerRadius(cornerRadius);
		if (borderWidth > 0)
			setStroke(borderWidth, borderColor);
	}

	private static int withAlpha(int color, int alpha) {
		// The alpha is clamped to 0..255 before it is joined with the RGB parts, so 300 becomes
		// 255 and -1 becomes 0.
		int a = Math.max(0, Math.min(255, alpha));
		return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
	}

	public Object getTarget() {
		return target;
	}

	public int getFillColor() {
		return fillColor;
	}

	public int getBorderColor() {
		return borderColor;
	}

	public int getBorderWidth() {
		return borderWidth;
	}

	public int getRadius() {
		return cornerRadius;
	}

	/**
	 * @return the text colour given with a row background, or null
	 */
	public Integer getForegroundColor() {
		return foregroundColor;
	}
}
