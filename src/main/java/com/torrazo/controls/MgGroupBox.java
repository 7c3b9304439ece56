/*
 * Layout that draws its own frame and title around its children: init turns drawing on and sets up
 * the two paints, setTitle and setFont change the title and request a redraw, and onDraw strokes
 * the four frame edges with a gap in the top edge where the title is drawn.
 */
package com.torrazo.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.prirara.java.elemnts.Font;

/**
 * A group box: a frame with a title on its top edge, around the controls placed in it. The frame
 * and title are drawn by the box itself; the controls are its children.
 */
public class MgGroupBox extends RelativeLayout implements IMagicControl {

	private static final int TITLE_TEXT_SIZE_SP = 14;
	private static final int FRAME_COLOR = Color.GRAY;

	private final Paint framePaint = new Paint();
	private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String title = "";

	public MgGroupBox(Context context) {
		super(context);
	}

	/**
	 * Prepares the box for drawing its frame and title.
	 */
	public void init() {
		// A ViewGroup skips onDraw by default; without this call neither the frame nor the title
		// appears.
		setWillNotDraw(false);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(1);
		framePaint.setColor(FRAME_COLOR);
		titlePaint.setColor(Color.BLACK);
		// The default title size of 14 sp is converted to pixels for the paint.
		titlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TITLE_TEXT_SIZE_SP,
				getResources().getDisplayMetrics()));
		setFocusable(false);
		// The box itself takes no focus, while its children still can.
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title != null ? title : "";
		// The title also becomes the content description, replacing any accessibility text set
		// before.
		setContentDescription(this.title);
		invalidate();
	}

	/**
	 * The title is drawn in the font's typeface and pixel size.
	 */
	public void setFont(Font font) {
		if (font == null)
			return;
		Typeface typeface = font.getTypeface();
		if (typeface != null)
			titlePaint.setTypeface(typeface);
		// A font size of 0 or less keeps the previous text size; a positive size is used directly
		// as pixels.
		if (font.getSize() > 0)
			titlePaint.setTextSize(font.getSize());
		invalidate();
	}

	@Override
	public void setAccessibilityText(String text) {
		setContentDescription(text);
	}

	@Override
	public String getAccessibilityText() {
		return getContentDescription() != null ? getContentDescription().toString() : null;
	}

	/**
	 * Draws the frame, its top edge at the middle of the title and broken where the title is.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (width <= 0 || height <= 0)
			return;

		Paint.FontMetrics metrics = titlePaint.getFontMetrics();
		float textHeight = metrics.descent - metrics.ascent;
		float top = textHeight / 2;
		float textLeft = 8;
		// The gap runs from 4 px left of the title to 4 px past its end; a 60 px wide title leaves
		// the top line open between x 4 and x 72.
		float textRight = title.length() > 0 ? textLeft + titlePaint.measureText(title) + 4 : textLeft;

		canvas.drawLine(0, top, 0, height - 1, framePaint);
		canvas.drawLine(0, height - 1, width - 1, height - 1, framePaint);
		canvas.drawLine(width - 1, top, width - 1, height - 1, framePaint);
		canvas.drawLine(0, top, Math.max(0, textLeft - 4), top, framePaint);
		canvas.drawLine(Math.min(width - 1, textRight), top, width - 1, top, framePaint);
		if (title.length() > 0)
			canvas.drawText(title, textLeft, -metrics.ascent, titlePaint);
	}
}
