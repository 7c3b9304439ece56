/*
 * Holds a combo box's item strings, selected index and a pending-reload flag, and pushes them to
 * the MgComboBox view in onAttach. setItems and setSelectedIndex store the value and call
 * refresh(true). onAttach reloads items only while the flag is set, then clears it, then reapplies
 * the selection. Border colour, width and corner radius changes rebuild the background as two
 * layers: a custom fill-and-border drawable under the stock spinner background.
 */
package com.torrazo.unipaas.gui.low;

import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.ICornerRadius;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;

import androidx.appcompat.widget.AppCompatSpinner;

import com.torrazo.controls.CustomBackgroundDrawable;
import com.torrazo.controls.MgComboBox;
import com.torrazo.core.CoreApplication;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.util.DefaultColors;
import com.torrazo.util.GeneralUtils;

public class ComboBoxBorder extends BaseControl implements IBorder, ICornerRadius, SelectionControl
{
    private String[] items;
    private boolean itemsChanged;
     /**
      * Defaults used until the setters change them: a 1 pixel border and a corner radius of 2.
      */
     int borderWidth = 1;
      int cornerRadius = 2;
      MgColor borderColor2;
    private int selectedIndex = -1;
    private int lastIndex = -1;

    public ComboBoxBorder(com.torrazo.richclient.control.Control mainCtrl, View ctrl)
    {
        super(mainCtrl, ctrl);
        // This spinner is built only to take its default background, which becomes the top
        // background layer. currentActivity must be set when this constructor runs.
        AppCompatSpinner spinner = new AppCompatSpinner(CoreApplication.getInstance().currentActivity);
        overlayDrawable = spinner.getBackground();
    }

    public void setItemsChanged(boolean itemsChanged) {
        this.itemsChanged = itemsChanged;
    }

    private boolean hasItems;

    /**
     * Records whether the combo box has items to show.
     */
    public void setHasItems(boolean hasItems) {
        this.hasItems = hasItems;
    }

    public boolean hasItems() {
        return hasItems;
    }

    /**
     * The items must be loaded into the view again (the same flag as setItemsChanged).
     */
    @Override
    public void setRefreshNeeded(boolean refreshNeeded) {
        // Shares the itemsChanged flag with setItemsChanged and setItems.
        setItemsChanged(refreshNeeded);
    }

    @Override
    public boolean isRefreshNeeded() {
        return itemsChanged;
    }

    @Override
    public void drawBorder(Canvas canvas, Rect clientRectangle, int borderWidth)
    {
        // If an item is selected
        if (selectedIndex >= 0)
        {
            // Draws nothing; it only asserts that a selection lies inside the item array when both
            // exist.
            if (items != null)
                GeneralUtils.assertTrue(items.length > selectedIndex);
        }
    }

    @Override
    public String getDisplayText()
    {
        // Example: the index as text, so "2", or "-1" when nothing is selected.
        return Integer.toString(selectedIndex);
    }

    public String[] getItems()
    {
        return this.items;
    }
    public void setItems(String[] value)
    {
        this.items = value;
        // Marks the items for reload so the next onAttach passes them to the view.
        this.itemsChanged = true;
        refresh(true);
    }

    public void setSelectedIndex(int value)
    {
        this.selectedIndex = value;
        refresh(true);
    }

    @Override
    public void onAttach(View ctrl) {
        // The view must be an MgComboBox, otherwise the cast throws ClassCastException.
        MgComboBox comboBox = (MgComboBox)ctrl;
        if (itemsChanged)
        {
            ViewUtils.setItems(ctrl, items);
            // Clearing the flag stops later attaches from reloading unchanged items.
            itemsChanged = false;
        }

        // The selection, including -1, is applied only when items exist.
        if (getItems() != null)
            ViewUtils.setSelection(comboBox, selectedIndex);

        ViewUtils.setAccessibilityText(this.getAccessibilityText(), ctrl);
    }

    @Override
    public MgColor BorderColor()
    {
        // Created on first use with the default border colour.
        if (borderColor2 == null)
            borderColor2 = new MgColor(DefaultColors.BORDER_COLOR);
        return borderColor2;
    }
    @Override
    public void setBorderColor(MgColor borderColor2)
    {
        this.borderColor2 = borderColor2;
        updateBackground();
    }
    @Override
    public boolean BorderVisible()
    {
        // Reported as visible in every case.
        return true;
    }


    @Override
    public void setBorderVisible(boolean isBorderVisible) {

    }

    @Override
    public int BorderWidth()
    {
        return borderWidth;
    }
    @Override
    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        updateBackground();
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
    @Override
    public void updateBackground() {
        // With no background colour nothing is rebuilt, so border settings take effect at the next
        // call after a background colour exists.
        if (getBackgroundColor() != null) {
            int borderColor = ViewUtils.toColor(BorderColor(),ViewUtils.isLightTheme(this));
            int backgroundColor = ViewUtils.toColor(getBackgroundColor(),ViewUtils.isLightTheme(this));
            Drawable[] layers = new Drawable[2];
            layers[0] = new CustomBackgroundDrawable(backgroundColor, getBackgroundColor().getAlpha(), borderColor, CornerRadius(), BorderWidth() , this);
            // Layer 0 is drawn first, so the spinner background lies on top of the custom fill and
            // border.
            layers[1] = overlayDrawable;
            LayerDrawable layerDrawable = new LayerDrawable(layers);
            background = layerDrawable;
            refresh(true);

        }
    }
}
