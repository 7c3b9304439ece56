/*
 * Holds the state of a text-entry control and paints it. When an MgTextBox is attached, its text,
 * password, keyboard and clipping flags are pushed onto it, and its border settings become a
 * background that reacts to focus. Every border setter stores its value and then calls
 * updateBorder. updateBorder builds a StateListDrawable with one CustomBackgroundDrawable for the
 * focused state and one for all other states, then replaces the background. Edited text goes
 * through setEditValue, which stores it and reports whether it changed; updateText also repaints
 * the text box when its row is shown.
 */
package com.torrazo.unipaas.gui.low;

import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.IBorderFocus;
import Controls.com.torrazo.support.ICornerRadius;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.EditText;

import com.torrazo.controls.CustomBackgroundDrawable;
import com.torrazo.controls.MgTextBox;
import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.control.Control;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.util.DefaultColors;

public class BorderFocusTextBox extends BaseControl implements IBorder, IBorderFocus, ICornerRadius {
  /**
   * Optional; while null, updateBorder gives the focused state the regular border color.
   */
  MgColor focusBorderColor;
  boolean borderVisible = true;
  /**
   * 0 makes updateBorder fall back to BorderWidth() for the focused border.
   */
  int borderFocusWidth = 0;
  int cornerRadius = 2;
  int borderWidth = 1;
  private boolean selectable = true;
  private boolean passwordMode = false;
  private String contentDescription = "";
  private String hintText = "";


  /**
   * Created on first read by BorderColor() as DefaultColors.FOREGROUND when still null.
   */
  MgColor borderColorValue;

  public BorderFocusTextBox(Control contrl, View view) {
    super(contrl, view);
    // Starts selected, so fillRect paints with the windows border dimension and drawBorder widens
    // the rect until the control is deselected.
    setSelected(true);

    // A throwaway EditText is built only to take the platform's default edit-text background as
    // the overlay drawable.
    EditText editText = new EditText(CoreApplication.getInstance().getApplicationContext());
    overlayDrawable = editText.getBackground();
  }

  private boolean editDialogEnabled;

  /**
   * The text box that shows the control in its table row, or null while the row is not shown.
   */
  public View getTextBox() {
    View view = getListItemView();
    return view instanceof MgTextBox ? view : null;
  }

  /**
   * Keeps the value being edited in the text box as the control's text; a different value marks
   * the control changed.
   */
  public void setEditValue(String value) {
    // Null-safe comparison: null against null is unchanged, and null against any text is a change;
    // e.g. stored "a" and new "a" gives false, new "b" gives true. The text is stored before
    // onChanged runs.
    boolean changed = value == null ? getText() != null : !value.equals(getText());
    setTextRaw(value);
    onChanged(changed);
  }

  /**
   * Text typed in place in the text box (the same as setEditValue).
   */
  public void setInlineText(String text) {
    setEditValue(text);
  }

  /**
   * Takes a value edited outside the text box (in the edit dialog) and shows it in the text box.
   */
  public void updateText(String value) {
    setEditValue(value);
    View textBox = getTextBox();
    // When the row is not shown there is no text box to update; onAttach calls applyToTextBox
    // again once a view is attached.
    if (textBox != null)
      applyToTextBox((MgTextBox) textBox);
  }

  public String getHint() {
    return hintText;
  }

  public void setHint(String hint) {
    // Null is stored as an empty string here, while setHintText stores its value as given; both
    // write the same field.
    hintText = hint != null ? hint : "";
  }

  /**
   * True when the text box edits its value in a dialog.
   */
  public boolean isEditDialogEnabled() {
    return editDialogEnabled;
  }

  public void setEditDialogEnabled(boolean enabled) {
    editDialogEnabled = enabled;
  }

  public boolean isSelectable() {
    return selectable;
  }

  public void setSelectable(boolean selectable) {
    this.selectable = selectable;
  }

  public boolean isPasswordMode() {
    return passwordMode;
  }

  public void setPasswordMode(boolean passwordMode) {
    this.passwordMode = passwordMode;
  }

  public String getContentDescription() {
    return contentDescription;
  }

  public void setContentDescription(String contentDescription) {
    this.contentDescription = contentDescription;
  }

  @Override
  public void fillRect(Canvas canvas, Rect rect, int color, int gradientId, boolean update) {
    // Selected controls get the windows border dimension, others none.
    GuiEnums.ControlDimension border = isSelected() ? GuiEnums.ControlDimension.CTRL_DIM_WINDOWS : GuiEnums.ControlDimension.CTRL_DIM_NO_BORDER;

    ControlViewUtils.paintFilledRect(canvas, rect, color, ViewUtils.toColorInt(getForegroundColor(), false), border, Boolean.valueOf(isEnabled()), true);
  }

  @Override
  public void drawBorder(Canvas canvas, Rect rect, int color) {
    // A fresh Paint at size 17 measures the text so it can be centred; bounds stay empty when
    // there is no text.
    Paint textPaint = new Paint();
    textPaint.setTextSize(17);
    Rect bounds = new Rect();
    if(getText() != null)
      textPaint.getTextBounds(getText(), 0, getText().length(), bounds);

    if (isSelected()) {
      // The caller's rect is changed in place: it grows by 2 on each side, then each edge moves
      // back by 1, a net outward 1 pixel; e.g. left 10 becomes 8, then 9.
      rect.inset(-2, -2);
      rect.left++;
      rect.right--;
      rect.top++;
      rect.bottom--;

      Typeface font = getFont() != null ? getFont().getTypeface() : null;
      if (getText() != null && getText().length() > 0 && font != null && rect.height() < bounds.height())
        if (rect.height() > bounds.height())
          rect.inset(-2, -2);
    }

    textPaint.setColor(color);
    // Centred by shifting left half the measured width and putting the baseline half the measured
    // height below centre; e.g. centre (50,20) and bounds 30x10 draw at (35,25).
    if (getText() != null)
      canvas.drawText(getText(), rect.centerX() - bounds.width() / 2, rect.centerY() + bounds.height() / 2, textPaint);
  }

  @Override
  public void notifyBackgroundChanged(boolean invalidate) {
    super.notifyBackgroundChanged(invalidate);
  }

  @Override
  public void onAttach(View view) {
    // The attached view must be an MgTextBox; the cast throws otherwise.
    MgTextBox editText = (MgTextBox)view;
    applyToTextBox(editText);

    if(isPasswordMode()) // IsPassword
      ViewUtils.applyTextInputFlags(editText);

    // An empty content description skips this; otherwise that description is passed as the
    // keyboard type.
    if(!"".equals(getContentDescription()))
      ViewUtils.setKeyboardType(editText, getContentDescription());

    if(isClipped())
      ViewUtils.setClippedFlag(editText, true);

    ViewUtils.setAccessibilityDescription(getAccessibilityText(), view);
  }

  @Override
  public boolean BorderVisible() {
    return borderVisible;
  }

  @Override
  public void setBorderVisible(boolean value) {
    borderVisible = value;
    // Hiding also zeroes both stored widths, so showing the border again draws it at width 0 until
    // a width is set. Each of these setters calls updateBorder once more.
    if (!value) {
      setBorderWidth(0);
      setBorderFocusWidth(0);
    }

    updateBorder();
  }

  public MgColor getFocusBorderColor() {
    return focusBorderColor;
  }

  @Override
  public void setFocusBorderColor(MgColor color) {
    focusBorderColor = color;

    updateBorder();
  }

  @Override
  public int BorderFocusWidth() {
    return borderFocusWidth;
  }

  @Override
  public void setBorderFocusWidth(int value) {
    borderFocusWidth = value;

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
    if (borderColorValue == null)
      borderColorValue = new MgColor(DefaultColors.FOREGROUND);

    return borderColorValue;
  }

  @Override
  public void setBorderColor(MgColor color) {
    borderColorValue = color;

    updateBorder();
  }

  @Override
  public int BorderWidth() {
    // Reports 0 while hidden, without touching the stored width.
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
  public void updateBorder() {
    // Nothing is built until a background exists, because the new drawables take their color and
    // alpha from it.
    if (getBackground() != null) {
      int backColor = ViewUtils.getDrawableColor(getBackground(), ViewUtils.isLightTheme(this));
      int borderColor = ViewUtils.toColorInt(BorderColor(), ViewUtils.isLightTheme(this));

      MgColor focusBorder = getFocusBorderColor();
      // Color.rgb makes the focus color fully opaque, whatever alpha it had.
      int savedFocusBorderColor = focusBorder != null ? Color.rgb(focusBorder.getRed(), focusBorder.getGreen(), focusBorder.getBlue()) : borderColor;

      int focusWidth = BorderFocusWidth();
      // E.g. focus width 0 and border width 1 give a focused border of 1.
      if (focusWidth == 0)
        focusWidth = BorderWidth();

      // focused state uses the focus border color and width, the default state the regular border
      StateListDrawable loStateListDrawable = new StateListDrawable();
      // States are matched in the order they were added, so the focused entry must come before the
      // empty catch-all state or it would never be chosen.
      loStateListDrawable.addState(new int[] { android.R.attr.state_focused }, new CustomBackgroundDrawable(backColor, getBackground().getAlpha(), savedFocusBorderColor, CornerRadius(), focusWidth, this));
      loStateListDrawable.addState(new int[] {}, new CustomBackgroundDrawable(backColor, getBackground().getAlpha(), borderColor, CornerRadius(), BorderWidth(), this));
      loStateListDrawable.setAlpha(getBackground().getAlpha());

      // Assigns the inherited background field, then notifies with invalidate true so the view
      // picks up the new drawable.
      background = loStateListDrawable;
      notifyBackgroundChanged(true);
    }
  }

  public String getHintText() {
    return hintText;
  }

  public void setHintText(String text) {
    hintText = text;
  }

}
