/*
 * Backs an image panel control. onAttach sets the view's background image, loaded by name at the
 * view's size and image mode, or else taken from the background bitmap. drawBorder paints the
 * focused drawable inside the rectangle, then a border in the foreground colour. Changes to border
 * colour, visibility, width or corner radius rebuild a CustomBackgroundDrawable background when a
 * background colour exists. The border starts hidden, so BorderWidth reports 0 until
 * setBorderVisible(true).
 */
package com.torrazo.unipaas.gui.low;

import Controls.com.torrazo.support.BackgroundAware;
import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.ICornerRadius;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.prirara.java.elemnts.Bounds;
import com.prirara.java.elemnts.Size;
import com.torrazo.controls.CustomBackgroundDrawable;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.util.DefaultColors;

public class ImageBackground extends BaseControl  implements IBorder, ICornerRadius, BackgroundAware
{


    /**
     * Starts at 0x0, so the first draw with a non-empty rectangle counts as a size change.
     */
    private Size lastSize = new Size(0, 0);
    MgColor borderColor3;
    boolean borderVisible = false;
     int cornerRadius = 2;
     int borderWidth = 1;


    public ImageBackground(com.torrazo.richclient.control.Control mgControl, View ctrl)
    {
        super(mgControl, ctrl);
    }

    @Override
    public void drawBorder(Canvas canvas, Rect rect, int borderStyle)
    {
        drawImage(canvas, rect);
    }

    @Override
    public void onAttach(View ctrl) {
        // An image name takes priority over the background bitmap.
        ViewUtils.setBackgroundImage(ctrl, getImageName() != null ? ViewUtils.loadImage(getImageName(), ctrl.getWidth(), ctrl.getHeight(), getImageMode(), false) : getBackgroundBitmap(), getImageName(), getImageMode());
        // Invalidating makes the view redraw with the new image.
        ViewUtils.invalidate((Object) ctrl);

        ViewUtils.setAccessibilityText(getAccessibilityText(), ctrl);
    }

    private void updateLastSize(Rect clientRectangle)
    {
        Size newSize = new Size();
        newSize.setWidth(clientRectangle.width());
        newSize.setHeight(clientRectangle.height());

        // If the control's size has changed and the picture is tiled or missing
        if (lastSize.differsFrom(newSize) && (getImageMode() == GuiEnums.ImageStyle.CTRL_IMAGE_STYLE_TILED || getFocusedDrawable() == null))
        {
            ControlViewUtils.refreshImage(this);
            lastSize = newSize;
        }
    }

    /**
     * Draws the selected image on the panel
     */
    public void drawImage(Canvas canvas, Rect rect)
    {
        // Only the 2D and 3D-sunken styles count as bordered.
        boolean isWithBorder = (getBorderStyle() == GuiEnums.ControlDimension.CTRL_DIM_2D || getBorderStyle() == GuiEnums.ControlDimension.CTRL_DIM_3D_SUNKEN);

        updateLastSize(rect);   // make sure the picture is still valid for this control's size

        // If the image is set
        Drawable focusedDrawable = this.m_focusedDrawable;
        if (focusedDrawable != null  )
        {
            // The canvas is not saved and restored here, so this clip also applies to the border
            // drawn afterwards.
            canvas.clipRect(rect);
            Size clientRectangleSize = new Size(rect.width(), rect.height());
            Size imageSize = ViewUtils.getImageSize(getFocusedDrawable(), getImageMode(), clientRectangleSize);

            // Example: a rectangle at left 10, top 20 with a 50x30 image gives bounds at (10,20),
            // sized 50x30, moved to (11,21) when bordered.
            Bounds pictureBounds = new Bounds(rect.left, rect.top, imageSize.getWidth(), imageSize.getHeight());

            // adjust the location so not to cover the borders
            if (isWithBorder)
            {
                pictureBounds.setX(pictureBounds.getX() + 1);
                pictureBounds.setY(pictureBounds.getY() + 1);
            }

            getFocusedDrawable().setBounds(pictureBounds.toRect());
            // draw the picture / image on the control's panel
            getFocusedDrawable().draw(canvas);
        }
        // The border is drawn even when there is no image.
        ViewUtils.drawBorder(canvas, rect, ViewUtils.toColor(getForegroundColor(), false), getBorderStyle(), false);

    }

    @Override
    public boolean BorderVisible()
    {
        return this.borderVisible;
    }
    @Override
    public void setBorderVisible(boolean borderVisible)
    {
        // The stored width is kept while the border is hidden (BorderWidth reports 0 then), so
        // showing the border again draws it with that width.
        this.borderVisible = borderVisible;
        updateBackground();
    }

    @Override
    public int CornerRadius()
    {
        return cornerRadius;
    }
    @Override
    public void setCornerRadius(int cornerRadius)
    {
        this.cornerRadius = cornerRadius;
        updateBackground();
    }

    @Override
    public MgColor BorderColor()
    {
        if (borderColor3 == null)
            borderColor3 = new MgColor(DefaultColors.BORDER_COLOR);
        return borderColor3;
    }
    @Override
    public void setBorderColor(MgColor borderColor)
    {
        this.borderColor3 = borderColor;
        updateBackground();
    }

    @Override
    public int BorderWidth()
    {
        // A hidden border reports width 0, so updateBackground builds the drawable without a
        // border.
        if (!BorderVisible())
            return 0;
        return borderWidth;
    }
    @Override
    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        updateBackground();
    }

    @Override
    public void updateBackground() {
        // With no background colour no drawable is built, so border changes wait for the next call
        // after one is set.
        if (getBackgroundColor() != null) {
            int borderColor = ViewUtils.toColor(BorderColor(),ViewUtils.isLightTheme(this));
            int backgroundColor = ViewUtils.toColor(getBackgroundColor(),ViewUtils.isLightTheme(this));
            background = new CustomBackgroundDrawable(backgroundColor, getBackgroundColor().getAlpha(),borderColor, CornerRadius(), BorderWidth() , this);
            refresh(true);
        }
    }


    @Override
    public void drawBackground(Canvas canvas, Rect rect, int value1, int value2, boolean value3) {

    }
}
