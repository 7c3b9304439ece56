/*
 * Backs a control that shows text and a checked flag and draws a configurable border. Each border
 * setter stores its value and calls updateBorder. When the lazily created GradientBackground has a
 * gradient, updateBorder hands it the color, radius and width. Otherwise it wraps the current
 * background's color and alpha in a new CustomBackgroundDrawable. onAttach copies text, checked
 * state, alignment and accessibility text onto the view.
 */
package com.torrazo.unipaas.gui.low;

import Controls.com.torrazo.support.BorderHelperProvider;
import Controls.com.torrazo.support.GradientBackground;
import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.ICornerRadius;

import android.view.View;

import com.torrazo.controls.CustomBackgroundDrawable;
import com.torrazo.richclient.control.Control;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.util.DefaultColors;

public class BorderedDrawableControl extends BaseControl implements IBorder, ICornerRadius, BorderHelperProvider {

  /**
   * Hidden by default, so BorderWidth() reports 0 until setBorderVisible(true).
   */
  boolean borderVisible = false;
  int cornerRadius = 2;
  int borderWidth = 1;
  MgColor borderColor4;
  GradientBackground borderHelper;

  public BorderedDrawableControl(Control contrl, View view) {
    super(contrl, view);
  }

  @Override
  public void onAttach(View view) {
    // If setting the text fails, the error is printed and ignored so the remaining properties are
    // still applied.
    try {
      ViewUtils.setText(view, getText());
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    ViewUtils.setViewFlag(view, isChecked());
    ViewUtils.setContentAlignment(view, getAlignment());
    ViewUtils.setAccessibilityDescription(getAccessibilityText(), view);
  }

  @Override
  public boolean BorderVisible() {
    return borderVisible;
  }

  @Override
  public void setBorderVisible(boolean value) {
    // The stored width is kept while the border is hidden (BorderWidth reports 0 then), so
    // turning it back on draws it with that width.
    borderVisible = value;
    updateBorder();
  }

  @Override
  public int CornerRadius() {
    return cornerRadius;
  }

  @Override
  public void setCornerRadius(int value) {
    cornerRadius = value;

    updateBorder();
  }

  @Override
  public MgColor BorderColor() {
    // Lazily defaults to DefaultColors.FOREGROUND and keeps that instance.
    if (borderColor4 == null)
      borderColor4 = new MgColor(DefaultColors.FOREGROUND);

    return borderColor4;
  }

  @Override
  public void setBorderColor(MgColor color) {
    borderColor4 = color;

    updateBorder();
  }

  @Override
  public int BorderWidth() {
    if (!BorderVisible())
      return 0;

    return borderWidth;
  }

  @Override
  public void setBorderWidth(int value) {
    borderWidth = value;
    updateBorder();
  }

  @Override
  public GradientBackground getBorderHelper() {
    // Created on first use and reused; updateBorder calls this, so the helper exists after any
    // border change.
    if (borderHelper == null)
      borderHelper = new GradientBackground(this);

    return borderHelper;
  }

  @Override
  public void updateBorder() {
    int borderColor = ViewUtils.toColorInt(BorderColor(), ViewUtils.isLightTheme(this));

    // A gradient takes precedence; with neither a gradient nor a background, nothing changes.
    if (getBorderHelper().hasGradient())
      getBorderHelper().applyBackground(borderColor, CornerRadius(), BorderWidth());
    else if (getBackground() != null) {
      int color = ViewUtils.getDrawableColor(getBackground(), ViewUtils.isLightTheme(this));
      background = new CustomBackgroundDrawable(color, getBackground().getAlpha(), borderColor, CornerRadius(), BorderWidth(), this);
      notifyBackgroundChanged(true);
    }
  }
}
