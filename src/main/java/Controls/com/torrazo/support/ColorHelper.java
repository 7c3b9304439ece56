/*
 * Holds a view's fill color, its single text color and its per-state text colors, and applies each
 * one as soon as it is set. A single text color wins over the state list; setting the state list
 * drops the single color, and setting the single color to null shows the state list again. A view
 * that paints its own background (BackgroundAware) is asked to repaint instead of being given the
 * color.
 */
package Controls.com.torrazo.support;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.TextView;

import com.torrazo.unipaas.env.MgColor;

/**
 * Keeps the fill color and the text colors of a view and applies them to it.
 */
public class ColorHelper {

	private final View view;
	private MgColor color;
	private MgColor textColor;
	private ColorStateList textColors;

	/**
	 * @param view the view whose colors are kept
	 * @param color the fill color it starts with, or null for its own background
	 */
	public ColorHelper(View view, MgColor color) {
		this.view = view;
		this.color = color;
		// The view's state list is kept from the start, so that clearing a single text color later
		// leaves colors to go back to.
		if (view instanceof TextView)
			textColors = ((TextView) view).getTextColors();
	}

	/**
	 * Fill color, or null when the view shows its own background.
	 */
	public MgColor getColor() {
		return color;
	}

	/**
	 * Sets the fill color and paints the background again with it.
	 */
	public void setColor(MgColor color) {
		this.color = color;
		applyBackground();
	}

	public MgColor getBackgroundColor() {
		return getColor();
	}

	public void setBackgroundColor(MgColor color) {
		setColor(color);
	}

	/**
	 * Text color, or null when the view keeps the colors of its state list.
	 */
	public MgColor getTextColor() {
		return textColor;
	}

	/**
	 * Sets one text color for every state; null goes back to the state list.
	 */
	public void setTextColor(MgColor textColor) {
		this.textColor = textColor;
		applyTextColor();
	}

	/**
	 * Sets the text colors per state; a single text color set before is dropped.
	 */
	public void setTextColors(ColorStateList colors) {
		textColors = colors;
		textColor = null;
		applyTextColor();
	}

	public void setColorStateList(ColorStateList colors) {
		setTextColors(colors);
	}

	public void setTextColorStates(ColorStateList colors) {
		setTextColors(colors);
	}

	/**
	 * With no fill color the view is only redrawn, so whatever background it already has stays.
	 */
	private void applyBackground() {
		if (view instanceof BackgroundAware)
			((BackgroundAware) view).applyBackground();
		else if (color != null)
			view.setBackgroundColor(ColorValues.toInt(color));
		else
			view.invalidate();
	}

	private void applyTextColor() {
		if (!(view instanceof TextView))
			return;
		TextView textView = (TextView) view;
		if (textColor != null)
			textView.setTextColor(ColorValues.toInt(textColor));
		else if (textColors != null)
			textView.setTextColor(textColors);
	}
}
