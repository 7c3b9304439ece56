/*
 * Wraps a ToggleButton whose background comes from an image list: once a list is set, a state list
 * drawable shows one image when disabled, another when checked and a third when unchecked. Colors
 * go through a ColorHelper, and an edit flag is kept apart from the toggle's own checked state.
 * Each size change with a positive width and height rebuilds the background for a width scaled by
 * the view tag's multiplier.
 */
package com.torrazo.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ToggleButton;

import Controls.com.torrazo.support.ColorHelper;
import Controls.com.torrazo.support.IBackgroundDrawable;
import Controls.com.torrazo.support.IEditFlag;
import com.prirara.java.elemnts.ImageList;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.low.TagData;
import com.torrazo.unipaas.gui.low.ViewUtils;

public class MgTwoStateButton extends ToggleButton implements
		IEditFlag,
		IBackgroundDrawable, IMagicControl {

	private ImageList imageList;

	StateListDrawable stateDrawable = new StateListDrawable();

	ColorHelper colorHelper = new ColorHelper(this, null);
	
	private boolean checked;

	public MgTwoStateButton(Context context) {
		super(context);
		// Hands the default text colors to the helper, then clears all three texts so only the
		// background images show; the background starts empty until setImageList is called.
		setTextColorStates(getTextColors());
		setText("");
		setTextOff("");
		setTextOn("");

		setBackgroundDrawable(null);
	}

	@Override
	public void setAccessibilityText(String text) {
		setContentDescription(text);
	}

	public String getAccessibilityText() {
		CharSequence description = getContentDescription();
		return description == null ? null : description.toString();
	}

	public void setImageList(ImageList value) {
		imageList = value;

		// create a state list drawable, when the button is enabled and
		// depending on its checked state the background will change
		stateDrawable = new StateListDrawable();
		// Order matters: a state list drawable uses the first entry that matches, so the disabled
		// image wins over both checked states; with no image list every entry is null.
		stateDrawable.addState(new int[]{-android.R.attr.state_enabled},
				(BitmapDrawable) getStateImage(GuiEnums.ButtonState.DISABLED));
		stateDrawable.addState(new int[]{android.R.attr.state_checked},
				(BitmapDrawable) getStateImage(GuiEnums.ButtonState.CHECKED));
		stateDrawable.addState(new int[]{-android.R.attr.state_checked},
				(BitmapDrawable) getStateImage(GuiEnums.ButtonState.NORMAL));

		setBackgroundDrawable(stateDrawable);
	}

	public ImageList getImageList() {
		return imageList;
	}

	/**
	 * Reads indices 1, 2 and 3 of the list for checked, disabled and normal; index 0 is never read
	 * here, and any other state or a missing list yields null.
	 */
	Drawable getStateImage(GuiEnums.ButtonState state) {
		Drawable buttonBackgroundImg = null;
		if (imageList != null) {
			switch (state) {
			case CHECKED:
				buttonBackgroundImg = imageList
						.get(1);
				break;
			case DISABLED:
				buttonBackgroundImg = imageList
						.get(2);
				break;
			case NORMAL:
				buttonBackgroundImg = imageList
						.get(3);
				break;
			default:
				break;
			}
		}

		return buttonBackgroundImg;
	}

	@Override
	public MgColor getBackgroundColor() {
		return colorHelper.getBackgroundColor();
	}

	@Override
	public void setBackgroundColor(MgColor color) {
		colorHelper.setBackgroundColor(color);
	}
	
	public void setTextColorStates(ColorStateList color) {
		colorHelper.setTextColorStates(color);
	}

	@Override
	public boolean getEditFlag() {
		return checked;
	}


	@Override
	public void setEditFlag(boolean checked) {
		// Only stores the flag; the toggle's checked state and its background are untouched.
		this.checked = checked;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w>0 && h>0){
			// For example, w of 200 with a multiplier of 0.5 passes a width of 100 and the real
			// height; the cast requires the tag to be TagData.
			ViewUtils.updateBackground(this, true, (int) (w*((TagData)getTag()).getWidthMultiplier()), h);
		}
	}

}
