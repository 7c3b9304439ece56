/*
 * Image view that becomes the background of a BaseControlLayout.
 */
package com.torrazo.controls;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * The background image of a form or container: an image view placed under all the controls of
 * its layout (the layout's first child), as large as the layout. It takes no focus and no touch,
 * and the layout engine does not count it among the controls.
 */
public class Wallpaper extends ImageView {

	public Wallpaper(Context context, BaseControlLayout layout) {
		super(context);
		// Neither focusable nor clickable, so key focus and touches reach the controls above it;
		// FIT_XY stretches the image to the view's exact size.
		setFocusable(false);
		setFocusableInTouchMode(false);
		setClickable(false);
		setScaleType(ScaleType.FIT_XY);

		// Copies the layout's own width and height, which may also be WRAP_CONTENT. It falls back
		// to MATCH_PARENT when the layout has no params yet.
		ViewGroup.LayoutParams lp = layout.getLayoutParams();
		int width = lp != null ? lp.width : RelativeLayout.LayoutParams.MATCH_PARENT;
		int height = lp != null ? lp.height : RelativeLayout.LayoutParams.MATCH_PARENT;
		// Index 0 puts it first in drawing order, beneath every control added before or after.
		layout.addView(this, 0, new RelativeLayout.LayoutParams(width, height));
	}
}
