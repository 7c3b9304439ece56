/*
 * Switch widget that hands its background colour, default background, disabled look, edit flag and
 * background drawable to a BackgroundHelper made in the constructor. Apart from the accessibility
 * text, which lives in the view's content description, every interface method here just forwards
 * to that helper.
 */
package com.torrazo.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.SwitchCompat;

import com.torrazo.unipaas.env.MgColor;

import Controls.com.torrazo.support.BackgroundAware;
import Controls.com.torrazo.support.EnableAware;
import Controls.com.torrazo.support.IBackgroundDrawable;
import Controls.com.torrazo.support.IEditFlag;

/**
 * A switch control that delegates its background, enabled look and edit flag
 * handling to a {@link BackgroundHelper}.
 */
public class SwitchControl extends SwitchCompat implements BackgroundAware, IEditFlag, EnableAware, IBackgroundDrawable, IMagicControl{
	
	// Helper that implements the background and edit-flag behaviour
	BackgroundHelper helper;
	
	public SwitchControl(Context context) {
		super(context);
		helper = new BackgroundHelper(this);
		// Sets up the helper once it is bound to this view; the forwarding methods below rely on
		// it existing.
		this.helper.init();
	}
	
	@Override
	public void setAccessibilityText(String text) {
		setContentDescription(text);

	}

	public String getAccessibilityText(){
		// Returns null, not the string "null", when no description was set.
		CharSequence description = getContentDescription();
		return description == null ? null : description.toString();
	}
	@Override
	public void setDisabled(boolean disabled) {
		// The disabled state is stored and shown by the helper; this method does not call
		// setEnabled itself.
		this.helper.setDisabled(disabled);

	}
	@Override
	public void setMgBackground(MgColor backgroundColor) {
		this.helper.setMgBackground(backgroundColor);

	}
	@Override
	public void restoreDefaultBackground() {
		this.helper.restoreDefaultBackground();

	}
	@Override
	public MgColor getMgBackground() {
		return this.helper.getMgBackground();
	}
	@Override
	public void setDefaultBackground(MgColor backgroundColor) {
		this.helper.setDefaultBackground(backgroundColor);

	}
	@Override
	public boolean isEditFlag() {
		return this.helper.isEditFlag();
	}
	@Override
	public void setEditFlag(boolean editFlag) {
		this.helper.setEditFlag(editFlag);

	}
	@Override
	public Drawable getBackgroundDrawable() {
		return this.helper.getBackgroundDrawable();
	}

}
