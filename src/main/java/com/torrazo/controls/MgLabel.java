/*
 * A TextView label that paints its own border and background and sends its focus changes through
 * the form it belongs to. Each border or background setter stores its value and calls
 * updateBackground. That method hands the border to the gradient drawer when it has a gradient, or
 * else builds a CustomBackgroundDrawable from the background colour. With neither, the current
 * background stays as it is. On focus, onFocusChanged asks the owning form whether focus may move,
 * then calls setGotFocus(true), which raises GOT_FOCUS unless setGotFocus(false) caused the gain.
 * focusGuard blocks all later focus handling until clearFocusGuard is called.
 */
package com.torrazo.controls;

import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.ICornerRadius;
import Controls.com.torrazo.support.BackgroundAware;
import Controls.com.torrazo.support.BorderHelperProvider;
import Controls.com.torrazo.support.ColorHelper;
import Controls.com.torrazo.support.GradientBackground;
import Controls.com.torrazo.support.IBackgroundDrawable;
import Controls.com.torrazo.support.IEditFlag;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.low.ControlDataStore;
import com.torrazo.unipaas.gui.low.ControlEventHandler2;
import com.torrazo.unipaas.gui.low.ControlKey;
import com.torrazo.unipaas.gui.low.TextBoxHandler;
import com.torrazo.unipaas.gui.low.ViewUtils;
import com.torrazo.util.DefaultColors;

public class MgLabel extends TextView implements IBorder, ICornerRadius,
    BackgroundAware, IEditFlag, IBackgroundDrawable, BorderHelperProvider,
    IMagicControl {

  /**
   * Set by setGotFocus(false) so that the gain its requestFocus produces does not raise a second
   * GOT_FOCUS event.
   */
  boolean focusPending = false;
  /**
   * While true, onFocusChanged returns at once and even skips the TextView handling. Only
   * setGotFocus(true) sets it and only clearFocusGuard clears it.
   */
  boolean focusGuard;
  ColorHelper helper;
  MgColor borderColor;
  MgColor backgroundColor;
  boolean borderVisible = false;
  /**
   * The corner radius and border width defaults are used until the setters change them. The width
   * takes effect only while borderVisible is true.
   */
  int cornerRadius = 2;
  int borderWidth = 1;
  GradientBackground shapeDrawer;
  /**
   * Captured in initView before any custom drawable is set. It is put back when a default
   * background colour arrives.
   */
  private Drawable originalBackground;
  private boolean highlighted;

  public MgLabel(Context context) {
    super(context);
    initView();
  }

  /**
   * With true, GOT_FOCUS is raised unless a request from the false branch is pending, and then the
   * guard is armed. With false, the request is marked pending and focus is requested, so the gain
   * comes back through onFocusChanged with true and raises no event.
   */
  public void setGotFocus(boolean set) {
    if (set) {
      if (!focusPending)
        TextBoxHandler.getInstance().handleEvent(
            ControlEventHandler2.EventType.GOT_FOCUS, this.asLabel(), null);
      focusPending = false;
      focusGuard = true;
    } else {
      focusPending = true;
      requestFocus();
    }
  }

  public void clearFocusGuard() {
    focusGuard = false;
  }

  @Override
  protected void onFocusChanged(boolean gainFocus, int direction,
                                Rect previouslyFocusedRect) {
    if (focusGuard == true)
      return;

    // Only controls registered in the data store get form-aware handling; any other label falls
    // back to plain TextView behaviour.
    final ControlDataStore controlDataStore = ControlDataStore.getInstance();
    ControlKey info = controlDataStore.findInfo(this);
    if (info == null)
      super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    else {
      FormControl form = (FormControl) info.getModel();
      try {
        // When the form refuses the change, focus goes back to the current (topmost) form.
        if (form.canChangeFocus(false))
          super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        else
          CoreApplication.getInstance().g_Forms.get(
              CoreApplication.getInstance().g_FormNumber).requestFocus();
        // Runs after either branch, so a gain is reported even when the form refused and focus was
        // sent to the topmost form.
        if (gainFocus)
          setGotFocus(true);
      } catch (Exception e1) {
        // Any exception from the form or the forms list is printed, and the steps after it are
        // skipped.
        e1.printStackTrace();
      }
    }
  }

  private void initView() {
    // Read before anything replaces the background, so it holds the view's initial background.
    originalBackground = getBackground();
    helper = new ColorHelper(this, null);
    // Hands the current text colours to the helper so that it starts from the view's own state
    // list.
    setTextColors(getTextColors());
  }

  @Override
  public void setAccessibilityText(String text) {
    setContentDescription(text);
  }

  public String getAccessibilityText() {
    return getContentDescription() == null ? null : getContentDescription().toString();
  }

  @Override
  public boolean BorderVisible() {
    return borderVisible;
  }

  @Override
  public void setBorderVisible(boolean value) {
    // The stored width is kept while the border is hidden (BorderWidth reports 0 then), so
    // showing the border again draws it with that width.
    borderVisible = value;
    updateBackground();
  }

  @Override
  public int CornerRadius() {
    return cornerRadius;
  }

  @Override
  public void setCornerRadius(int radius) {
    cornerRadius = radius;
    updateBackground();
  }

  @Override
  public MgColor BorderColor() {
    if (borderColor == null)
      borderColor = new MgColor(DefaultColors.BORDER_COLOR);
    return borderColor;
  }

  @Override
  public void setBorderColor(MgColor value) {
    borderColor = value;
    updateBackground();
  }

  @Override
  public int BorderWidth() {
    // Reports 0 while the border is hidden, so both drawables draw no border without losing the
    // stored width.
    return BorderVisible() ? borderWidth : 0;
  }

  @Override
  public void setBorderWidth(int value) {
    borderWidth = value;
    updateBackground();
  }

  public MgColor getBackgroundColor() {
    return backgroundColor;
  }

  @Override
  public void setBackgroundColor(MgColor value) {
    // A null colour is ignored. A default colour restores the original background and drops the
    // last custom colour, so a later border change does not paint it again.
    if (value != null) {
      if (value.isDefaultColor()) {
        backgroundColor = null;
        ViewUtils.setBackgroundCompat(this, getOriginalBackground());
      } else {
        backgroundColor = value;
        updateBackground();
      }
    }
  }

  @Override
  public GradientBackground getShapeDrawer() {
    if (shapeDrawer == null) {
      shapeDrawer = new GradientBackground(this);
    }
    return shapeDrawer;
  }

  @Override
  public void updateBackground() {
    // The same MgColor can map to different ints depending on whether the view's theme is light.
    int borderColor = ViewUtils.toColor(BorderColor(),
        ViewUtils.isLightTheme(this));

    // A gradient takes precedence, and any background colour is ignored while one exists.
    if (getShapeDrawer().hasGradient()) {
      getShapeDrawer().applyBorder(borderColor, CornerRadius(), BorderWidth());
    } else if (getBackgroundColor() != null) {
      int backgroundColor = ViewUtils.toColor(getBackgroundColor(),
          ViewUtils.isLightTheme(this));
      // The alpha is passed separately from the converted colour int.
      int backgroundAlpha = getBackgroundColor().getAlpha();
      CustomBackgroundDrawable dr = new CustomBackgroundDrawable(
          backgroundColor, backgroundAlpha, borderColor, CornerRadius(),
          BorderWidth(), this);
      // A new drawable is built and set on every call, replacing the previous one.
      ViewUtils.setBackgroundCompat(this, dr);
    }
  }

  @Override
  public MgColor getFillColor() {
    return helper.getColor();
  }

  @Override
  public void setFillColor(MgColor color) {
    helper.setColor(color);
  }

  public void setTextColors(ColorStateList color) {
    helper.setColorStateList(color);
  }

  @Override
  public boolean isHighlighted() {
    return highlighted;
  }

  @Override
  public void setHighlighted(boolean value) {
    highlighted = value;
  }

  @Override
  public Drawable getOriginalBackground() {
    return originalBackground;
  }

  public MgLabel asLabel() {
    return this;
  }
}
