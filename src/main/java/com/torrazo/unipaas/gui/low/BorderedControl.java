package com.torrazo.unipaas.gui.low;

import Controls.com.torrazo.support.BorderHelperProvider;
import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.ICornerRadius;

import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.CompoundButton;

import com.prirara.java.elemnts.ContentAlignmentEnum;
import com.prirara.java.elemnts.ImageList;
import com.torrazo.controls.CustomBackgroundDrawable;
import com.torrazo.richclient.control.Control;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.util.DefaultColors;
import com.torrazo.util.GeneralUtils;

/// <summary>
/// This class builds on the BaseControl class, and adds a border, a corner radius
/// and a background that depends on the pressed and focused state.
/// </summary>
public class BorderedControl extends BaseControl implements IBorder, ICornerRadius, BorderHelperProvider {

    public int checked2;
    boolean checkedState;

    int cornerRadius = 2;
    MgColor borderColor;
    int borderWidth = 1;
    boolean borderVisible = true;
    private ImageList imageList;

    /**
     * Push buttons get centered content. Image buttons start with the border hidden, which also
     * sets width and radius to 0, until something turns it on again.
     */
    public BorderedControl(Control control, View view) {
        super(control,view);
        
        // most BorderedControls want the text centered. Buttons always do.
        if (control.isPushButton()) {
            setAlignment(ContentAlignmentEnum.ContentAlignment.MiddleCenter);
        } 
        // If this is an Image Button then don't draw the border unless the user makes us.
        // Set the borderVisible to false and it is up to the user to re-enable it.
        else if (control.isImageButton()) {
            setBorderVisible(false);
        }
    }

    /**
     * Marks the control dirty so the checkbox state is pushed to the view on the next attach.
     */
    public void setChecked3(boolean checked) {
        checkedState = checked;
        dirtyFlag.set(true);
    }

    /**
     * Only image buttons get an image list. For any other control the previous list, possibly
     * null, is kept.
     */
    public void updateImageList() {
           if (getModel().isButton() && getModel().isImageButton())
           {
               imageList = ViewUtils.loadImageList(getImageName(), checked2);
           }
    }

    /**
     * Buttons show their text and checkboxes show the checked state as a string. Any other type
     * returns null after clearing the general flag.
     */
    @Override
    public String getDisplayText() {
        switch (getModel().getCtrlType()) {
        case CTRL_TYPE_BUTTON:
            return getText();
        case CTRL_TYPE_CHECKBOX:
            return ViewUtils.boolToString(checkedState);
        default:
            GeneralUtils.assertTrue(false);
            return null;
        }
    }

    /**
     * The checkbox state is set silently so that attaching a view does not fire a checked-change
     * event.
     */
    @Override
    // Pushes the control data stored in BaseControl into the view.
    public void onAttach(View view) {
        GuiEnums.ControlType type = getModel().getCtrlType();

        ViewUtils.setContentAlignment(view, getAlignment()); // here we need to use the alignment of the control data we store in BaseControl

        if (getText() != null) {
            try {
                ViewUtils.setText2(view, getText()); // here we use the text of the control data we store in BaseControl
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (type == GuiEnums.ControlType.CTRL_TYPE_CHECKBOX) {
            ViewUtils.setCheckedSilently((CompoundButton) view, checkedState);
        } else if (type == GuiEnums.ControlType.CTRL_TYPE_BUTTON) {
            ViewUtils.setTagBackColor(checked2, view);

            if (getModel().isImageButton()) {
                // The image is decoded at the view's current width and height. If the view is not
                // laid out yet, loading waits for the first layout that gives it a non-zero size.
                if (view.getWidth() == 0 || view.getHeight() == 0) {
                    view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            if (v.getWidth() == 0 || v.getHeight() == 0) {
                                return;
                            }
                            v.removeOnLayoutChangeListener(this);
                            applyImage(v);
                        }
                    });
                } else {
                    applyImage(view);
                }
            }
        }
        ViewUtils.setAccessibilityDescription(getAccessibilityText(),view);        
    }

    private void applyImage(View view) {
        ViewUtils.setImageData(view, ViewUtils.loadBitmapDrawable(getImageName(), view.getWidth(), view.getHeight(), getImageMode(), false),  getImageName(), getImageMode());
        ViewUtils.setImageList2(view, imageList);
    }

    @Override
    public int CornerRadius() {
        return cornerRadius;
    }

    @Override
    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
        updateBackground();
    }

    /**
     * The default border color is created lazily on first read, so this never returns null, even
     * when the setter stored null earlier.
     */
    @Override
    public MgColor BorderColor() {
        if (borderColor == null) {
            borderColor = new MgColor(DefaultColors.borderColor);
        }
        return borderColor;
    }

    @Override
    public void setBorderColor(MgColor borderColor) {
        this.borderColor = borderColor;
        updateBackground();
    }

    @Override
    public int BorderWidth() {
        return borderWidth;
    }

    @Override
    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        updateBackground();
    }

    @Override
    public boolean BorderVisible() {
        return borderVisible;
    }

    /**
     * Hiding the border also zeroes its width and corner radius, and turning it back on does not
     * restore them, so a caller that re-enables the border must set width and radius again.
     */
    @Override
    public void setBorderVisible(boolean borderVisible) {
        if (borderVisible == false) {
            borderWidth = 0;
            cornerRadius = 0;
        }
        this.borderVisible = borderVisible;
        updateBackground();
    }

    Controls.com.torrazo.support.GradientBackground borderHelper;

    /**
     * Created lazily on first use and then reused for every later background update.
     */
    @Override
    public Controls.com.torrazo.support.GradientBackground getBorderHelper() {
        if (borderHelper == null) {
            borderHelper = new Controls.com.torrazo.support.GradientBackground(this);
        }
        return borderHelper;
    }

    /**
     * Rebuilds the state list from the current border and color values, which is why every border
     * and corner setter calls this. With a gradient the border helper paints instead, and with no
     * back color nothing is rebuilt.
     */
    @Override
    public void updateBackground() {
        final StateListDrawable stateList = new StateListDrawable();

        int borderColor = ViewUtils.toColorInt(BorderColor(), ViewUtils.isAlwaysTrue(this));

        if (getBorderHelper().hasGradient()) {
            // has gradient
            getBorderHelper().applyBackground(borderColor, CornerRadius(), BorderWidth());
        } else if (getBackColor() != null) {
            int colorInt = ViewUtils.toColorInt(getBackColor(), ViewUtils.isAlwaysTrue(this));

            int r = Color.red(colorInt);
            int g = Color.green(colorInt);
            int b = Color.blue(colorInt);

            // Pressed and focused colors are darker shades of the back color: pressed halves each
            // channel and focused quarters it, so (200, 100, 40) gives (100, 50, 20) and (50, 25,
            // 10). A back color of 0 stays 0 in every state.
            int pressedState = colorInt != 0 ? Color.rgb(r / 2, g / 2, b / 2) : 0;
            int focusColor = colorInt != 0 ? Color.rgb(r / 4, g / 4, b / 4) : 0;

            // StateListDrawable picks the first entry whose states match, so pressed must come
            // before focused, and the empty catch-all set must come last or it would hide both.
            stateList.addState(new int[] { android.R.attr.state_pressed }, new CustomBackgroundDrawable(pressedState, getBackColor().getAlpha(), borderColor, CornerRadius(), BorderWidth(), this));
            stateList.addState(new int[] { android.R.attr.state_focused }, new CustomBackgroundDrawable(focusColor, getBackColor().getAlpha(), borderColor, CornerRadius(), BorderWidth(), this));
            stateList.addState(new int[] {}, new CustomBackgroundDrawable(colorInt, getBackColor().getAlpha(), borderColor, CornerRadius(), BorderWidth(), this));

            stateList.setAlpha(getBackColor().getAlpha());
            background = stateList;

            refresh(true);
        }
    }
}
