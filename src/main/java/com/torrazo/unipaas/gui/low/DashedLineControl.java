/*
 * Describes a line control whose end points, border dimension and line style live in a lazily
 * created ControlBorder; drawBorder draws the line between the computed points. When the listener
 * is a FieldRef, the setters first adjust coordinates through it and keep their own copies. The
 * getters then choose an edge side from how start and end are ordered before asking ControlBorder
 * for the coordinate. With any other listener, the getters and setters go straight to
 * ControlBorder. Any change the helper reports triggers refresh(true).
 */
package com.torrazo.unipaas.gui.low;

import com.torrazo.controls.ControlHost;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.torrazo.controls.ControlBorder;
import com.torrazo.controls.LineHelperProvider;
import com.torrazo.richclient.control.Control;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.util.DefaultColors;
import com.torrazo.util.GeneralUtils;

public class DashedLineControl extends BaseControl implements LineHelperProvider {
  /**
   * Each array alternates on and off lengths for DashPathEffect; e.g. {18, 5} draws 18 pixels and
   * skips 5.
   */
  static float[] DASH_PATTERN = new float[] { 18, 5 };
  static float[] DOT_PATTERN = new float[] { 3, 3 };
  static float[] DASH_DOT_PATTERN = new float[] { 8, 6, 3, 6 };
  static float[] DASH_DOT_DOT_PATTERN = new float[] { 8, 3, 3, 3, 3, 3 };

  /**
   * Created by getLineHelper on first use.
   */
  ControlBorder lineHelper;
  private int startX;
  private int startY;
  private int endX;
  private int endY;

  /**
   * Left and right sides map the value through setItemIndex, top and bottom through offsetY;
   * ControlBorder then turns it into the edge coordinate for that side. Without a FieldRef the
   * value reaches edgeCoordinate unchanged.
   */
  private int adjustForDirection(ControlBorder.Side direction, int orig) {
    int edge = orig;
    if (listener instanceof FieldRef) {
      switch (direction) {
      case LEFT:
      case RIGHT:
        edge = ((FieldRef) listener).setItemIndex(orig);
        break;

      case TOP:
      case BOTTOM:
        edge = ((FieldRef) listener).offsetY(orig);
      }
    }

    return getLineHelper().edgeCoordinate(direction, edge);
  }

  public int getLeft() {
    // startX counts as the left edge when it is not past endX, otherwise as the right; e.g. start
    // 40 and end 10 treat 40 as RIGHT.
    if (listener instanceof FieldRef)
      return adjustForDirection(startX <= endX ? ControlBorder.Side.LEFT : ControlBorder.Side.RIGHT, startX);

    return getLineHelper().computeLeft();
  }

  public void setStartX(int startX) {
    if (listener instanceof FieldRef) {
      // With a FieldRef the adjusted value is stored locally and passed to the helper; otherwise
      // only the helper gets the raw value and the field keeps its old value.
      startX = ((FieldRef) listener).adjustX(startX);
      this.startX = startX;
    }

    getLineHelper().setLeft(startX);
  }

  public int getRight() {
    // Mirror of getLeft: endX is the right edge unless start lies beyond end.
    if (listener instanceof FieldRef)
      return adjustForDirection(startX > endX ? ControlBorder.Side.LEFT : ControlBorder.Side.RIGHT, endX);

    return getLineHelper().computeRight();
  }

  public void setEndX(int endX) {
    if (listener instanceof FieldRef) {
      endX = ((FieldRef) listener).adjustX(endX);
      this.endX = endX;
    }

    getLineHelper().setRight(endX);
  }

  public int getTop() {
    if (listener instanceof FieldRef)
      return adjustForDirection(startY <= endY ? ControlBorder.Side.TOP : ControlBorder.Side.BOTTOM, startY);

    return getLineHelper().computeTop();
  }

  public void setStartY(int startY) {
    if (listener instanceof FieldRef) {
      // Y values are reduced by the scroll offset, whereas X values go through adjustX.
      startY = ((FieldRef) listener).reduceByScrollOffset(startY);
      this.startY = startY;
    }

    getLineHelper().setTop(startY);
  }

  public int getBottom() {
    if (listener instanceof FieldRef)
      return adjustForDirection(startY > endY ? ControlBorder.Side.TOP : ControlBorder.Side.BOTTOM, endY);

    return getLineHelper().computeBottom();
  }

  public void setEndY(int endY) {
    if (listener instanceof FieldRef) {
      endY = ((FieldRef) listener).reduceByScrollOffset(endY);
      this.endY = endY;
    }

    getLineHelper().setBottom(endY);
  }

  @Override
  public GuiEnums.ControlDimension getBorderStyle() {
    return super.getBorderStyle();
  }

  @Override
  public void setBorderStyle(GuiEnums.ControlDimension binValue) {
    super.setBorderStyle(binValue);

    // Copies the dimension into the helper so its edge calculations use the same setting.
    getLineHelper().setDimension(binValue);
  }

  public DashedLineControl(Control contrl, View view) {
    super(contrl, view);
  }

  @Override
  public ControlBorder getLineHelper() {
    if (lineHelper == null) {
      lineHelper = new ControlBorder(listener, false);
      // Routes every helper change to onLineChanged, which repaints.
      lineHelper.listener = new ControlBorder.ChangeCallback() {
        @Override
        public void onChanged() {
          onLineChanged();
        }
      };
    }

    return lineHelper;
  }

  /**
   * The border helper that computes the line's edges (the same as getLineHelper).
   */
  public ControlBorder getBorder() {
    return getLineHelper();
  }

  void onLineChanged() {
    refresh(true);
  }

  @Override
  public void drawBorder(Canvas canvas, Rect rect, int color) {
    // Hidden lines draw nothing.
    if (!isShown())
      return;

    Point start = new Point(getLeft(), getTop());
    Point end = new Point(getRight(), getBottom());

    ControlHost container = (getContainer() instanceof ControlHost) ? ((ControlHost) getContainer()) : null;
    // Inside a ControlHost both points shift by its scroll offset; e.g. start (10,5) with offset
    // (0,20) is drawn from (10,25).
    if (container != null) {
      Point scrollOffset = container.getScrollOffset();
      start.offset(scrollOffset.x, scrollOffset.y);
      end.offset(scrollOffset.x, scrollOffset.y);
    }

    Paint paint = new Paint();

    // The style sets the paint style and, for dashed and dotted lines, the dash pattern.
    switch (getLineHelper().getLineStyle()) {
    case NORMAL:
      break;
    case DASH:
      paint.setStyle(Paint.Style.FILL_AND_STROKE);
      paint.setPathEffect(new DashPathEffect(DASH_PATTERN, 0));
      break;
    case DOT:
      paint.setStyle(Paint.Style.STROKE);
      paint.setPathEffect(new DashPathEffect(DOT_PATTERN, 0));
      break;

    default:
      GeneralUtils.assertTrue(false);
      break;
    }

    paint.setColor(color);
    // The line width comes from the helper, not from the border width.
    paint.setStrokeWidth(getLineHelper().getLineWidth());

    // snap lines that are off by a single pixel to horizontal / vertical
    if (Math.abs(start.x - end.x) == 1)
      end.x = start.x;

    if (Math.abs(start.y - end.y) == 1)
      end.y = start.y;

    // After snapping, e.g. (10,10) to (11,50) is drawn as (10,10) to (10,50), exactly vertical.
    canvas.drawLine(start.x, start.y, end.x, end.y, paint);
  }

  @Override
  public MgColor getForegroundColor() {
    // Falls back to DefaultColors.FOREGROUND when no fill color is set or it is custom; otherwise
    // the fill color becomes the line color.
    return (this.fillColor == null || this.fillColor.isCustom()) ? DefaultColors.FOREGROUND : this.fillColor;
  }

  /**
   * A line has no fill, so nothing is painted here.
   */
  @Override
  public void fillRect(Canvas canvas, Rect rect, int v, int gradientId, boolean complexBorder) {

  }

}
