/*
 * A text view that turns any non-empty text into a single clickable span over its whole length, so
 * a tap on the text counts as a click on the control itself. It keeps the background it was built
 * with, for whoever restores it.
 */
package com.torrazo.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import Controls.com.torrazo.support.BackgroundAware;

/**
 * A hypertext label (or hypertext button): its text is shown as a link, underlined and in the
 * link color (setLinkTextColor), which the control changes when it is active or hovered. A tap
 * on it is a click on the control.
 */
public class MgLinkLabel extends AppCompatTextView implements BackgroundAware, IMagicControl {

	/**
	 * Taken in the constructor, before anything else can change the background, so
	 * getOriginalBackground always returns the starting one.
	 */
	private final Drawable originalBackground;

	public MgLinkLabel(Context context) {
		super(context);
		originalBackground = getBackground();
		setFocusable(true);
		setClickable(true);
	}

	/**
	 * Shows the text as one link.
	 */
	@Override
	public void setText(CharSequence text, BufferType type) {
		// Null or empty text is set as it is, with no span, since a span over zero characters
		// would cover nothing.
		if (text == null || text.length() == 0) {
			super.setText(text, type);
			return;
		}
		SpannableString link = new SpannableString(text.toString());
		link.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				// The span itself does nothing; it forwards the tap to the view's own click, so
				// click listeners set on the label run.
				widget.performClick();
			}
		}, 0, link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// SPANNABLE keeps the span attached to the text the view stores.
		super.setText(link, BufferType.SPANNABLE);
	}

	@Override
	public void setAccessibilityText(String text) {
		setContentDescription(text);
	}

	@Override
	public String getAccessibilityText() {
		return getContentDescription() != null ? getContentDescription().toString() : null;
	}

	@Override
	public Drawable getOriginalBackground() {
		return originalBackground;
	}
}
