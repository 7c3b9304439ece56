/*
 * Holds the state of a link label: its text, alignment, two color offsets and four color values
 * that are applied to an MgLinkLabel on attach. applyColors turns each non-zero offset into a pair
 * of colors through resolveColor before the base class applies its own colors. Each of these color
 * setters, like setUnderlined, marks the model indexed. Link colors reach the view only when the
 * model reports a hyperlink.
 */
package com.torrazo.unipaas.gui.low;

import android.view.View;

import com.torrazo.controls.MgLinkLabel;
import com.torrazo.richclient.control.Control;

public class LinkLabelControl extends BaseControl {
  private int startOffset;
  private int endOffset;

  private Integer startX;
  private Integer startY;
  private Integer endX;
  private Integer endY;

  private boolean underlined;
  private boolean hasHover;
  private Integer hoverStartX;
  private Integer hoverStartY;
  private Integer hoverEndX;
  private Integer hoverEndY;

  public LinkLabelControl(Control contrl, View view) {
    super(contrl, view);
  }

  public void setUnderlined(boolean underlined) {
    this.underlined = underlined;
    getModel().setIndexed(true);
  }

  public void setStartY(Integer startY) {
    this.startY = startY;
    getModel().setIndexed(true);
  }

  public void setStartX(Integer startX) {
    this.startX = startX;
    getModel().setIndexed(true);
  }

  public void setEndY(Integer endY) {
    this.endY = endY;
    getModel().setIndexed(true);
  }

  public void setEndX(Integer endX) {
    this.endX = endX;
    getModel().setIndexed(true);
  }

  /**
   * Zero means applyColors resolves no start colors.
   */
  public void setStartOffset(int value) {
    startOffset = value;
  }

  public int getEndOffset() {
    return endOffset;
  }

  public void setEndOffset(int endOffset) {
    this.endOffset = endOffset;
  }

  @Override
  public void onAttach(View view) {
    ControlViewUtils.setContentAlignment(view, getAlignment());
    // Text is set only when present; a failure is printed and the rest is still applied.
    if(getText() != null) {
      try {
        ControlViewUtils.setText2(view, getText());
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    if (getModel().isHyperlink()) {
      // Whenever the model is a hyperlink, the view must be an MgLinkLabel or the cast throws.
      MgLinkLabel linkLabel = (MgLinkLabel) view;
      // The start pair goes to setLinkColors and the end pair to setHoverColors, each passed Y
      // before X; refreshLinkColors runs after all three settings.
      ControlViewUtils.setLinkColors(linkLabel, startY, startX);
      ControlViewUtils.setHoverColors(linkLabel, endY, endX);
      ControlViewUtils.setLinkActive(linkLabel, hasHover);
      ControlViewUtils.refreshLinkColors(linkLabel);
    }

    ViewUtils.setAccessibilityDescription(getAccessibilityText(), view);
  }

  @Override
  public void applyColors(boolean dataOnly) {
    // E.g. offset 5 stores resolveColor(5, true) as startX and resolveColor(5, false) as startY;
    // an offset of 0 keeps the previous values.
    if (startOffset != 0) {
      setStartX(resolveColor(startOffset, true));
      setStartY(resolveColor(startOffset, false));
    }

    if (getEndOffset() != 0) {
      setEndX(resolveColor(getEndOffset(), true));
      setEndY(resolveColor(getEndOffset(), false));
    }

    // The base class runs last, after these fields are updated.
    super.applyColors(dataOnly);
  }
}
