/*
 * Positions one control inside a table-like container by turning the control's percentage
 * placement rectangle into pixel bounds. The horizontal percentages are scaled by the size of the
 * column found by item index, and the vertical ones by the container's spacing. The item keeps
 * horizontal and vertical offsets, a left position and a height, and derives an anchor offset from
 * them; computeBounds mirrors the horizontal layout when the container is reversed. Each offset
 * change recomputes the anchor where needed and asks the container to redraw the item's row.
 */
package Controls.com.torrazo;

import Controls.com.torrazo.Placement.PlaceKind;

import com.prirara.java.elemnts.Bounds;
import com.torrazo.controls.ColumnBase;

/**
 * A class representing an item of a placement container.
 */
public class PlacementItem implements LayoutTarget, Sizeable {
  /**
   * Row this item belongs to; the constructor copies it from the control, and it is the row
   * reported to the container on every change.
   */
  private int rowIndex;
  /**
   * Used as the id for looking up the column in the container's control list.
   */
  public int itemIndex;
  protected TableLayout container;
  protected PlacedControl control;
  private int xOffset;
  private int yOffset;
  /**
   * Derived from the Y offset by toAnchorOffset; it is only refreshed when setYOffset runs, or
   * when setXOffset runs on a reversed container.
   */
  private int anchorOffset;
  /**
   * Stored relative to the container's base offset.
   */
  private int leftPosition;
  private int heightValue;

  public int getRowIndex() {
    return this.rowIndex;
  }

  public void setRowIndex(int value) {
    this.rowIndex = value;
  }

  public int getItemIndex() {
    return this.itemIndex;
  }

  private void setItemIndex(int value) {
    this.itemIndex = value;
  }

  public PlacementItem(TableLayout container, PlacedControl control, int itemIndex) {
    super();

    this.container = container;
    this.control = control;

    setItemIndex(itemIndex);

    // Read once at construction, so a later change to the control's row reaches this item only
    // through setRowIndex.
    int rowValue = control.getRowValue();
    setRowIndex(rowValue);
  }

  /**
   * A change of the item's control draws its row again.
   */
  @Override
  public void onChanged(boolean changed) {
    notifyRow(changed);
  }

  /**
   * A stale item asks its row to be drawn again.
   */
  @Override
  public void setDirty(boolean dirty) {
    if (dirty) {
      requestRefresh(true);
    }
  }

  @Override
  public void notifyRow(boolean safe) {
    if (safe) {
      // A detached item with no container sends no notification.
      if (container != null) container.notifyItemChanged(getRowIndex());
    }
  }

  @Override
  public void requestRefresh(boolean safe) {
    if (safe) {
      notifyRow(true);
    }
  }

  @Override
  public int getXOffset() {
    return this.xOffset;
  }

  @Override
  public void setXOffset(int value) {
    this.xOffset = value;
    // In reversed mode toAnchorOffset also depends on the X offset, so the anchor must be
    // recomputed here; in normal mode it depends only on the Y offset.
    if (container.isReversed()) {
      updateAnchorOffset();
    }
    notifyRow(true);
  }

  @Override
  public int getYOffset() {
    return this.yOffset;
  }

  @Override
  public void setYOffset(int value) {
    this.yOffset = value;
    updateAnchorOffset();
    notifyRow(true);
  }

  @Override
  public int getLeftPosition() {
    return this.leftPosition;
  }

  @Override
  public void setLeftPosition(int value) {
    // Example: a value of 120 with a base offset of 20 stores 100.
    this.leftPosition = value - container.getBaseOffset();
  }

  @Override
  public int getHeightValue() {
    return this.heightValue;
  }

  @Override
  public void setHeightValue(int value) {
    this.heightValue = value;
  }

  @Override
  public Bounds getBounds() {
    // createBounds returns an empty Bounds in this class, so the container rect passed to
    // computeBounds starts at zero unless a subclass supplies one.
    return this.computeBounds(this.createBounds(this.getItemIndex(), this.getRowIndex()));
  }

  protected Bounds createBounds(int itemIndex, int rowIndex) {
    return new Bounds();
  }

  @Override
  public int getPlacementValue(PlaceKind place) {
    int dim = 0;
    switch (place) {
      case PLACE_X:
      case PLACE_DX:
        ColumnBase ctrl = container.getControlList().findById(this.getItemIndex());
        int availableSpace = ctrl.getSize();
        int percentOfSpace = control.placement.getPlacement(place, false);
        // Integer arithmetic truncates: 25 percent of a 200-pixel column gives 50, and 33 percent
        // of 10 gives 3.
        dim = (percentOfSpace * availableSpace) / 100;
        break;
      case PLACE_Y:
      case PLACE_DY:
      default:
        break;
    }
    return dim;
  }

  public Bounds computeBounds(Bounds containerBounds) {
    Bounds result = new Bounds(0, 0, 0, 0);
    Bounds irect;

    result.setY(containerBounds.getY() + this.getLeftPosition());
    result.setHeight(this.heightValue);
    result.setWidth(this.getXOffset());

    ColumnBase ctrl = container.getControlList().findById(this.getItemIndex());
    int availableSpace = ctrl.getSize();

    irect = control.placement.rect;

    if (container.isReversed()) {
      // Example: container x 0 and width 400, anchor 10, column 200, placement x 10 gives right =
      // 400 - 10 - 20 = 370; an X offset of 30 plus 50 percent width (100) gives width 130, so x =
      // 240.
      int right = containerBounds.getX() + containerBounds.getWidth() - anchorOffset - (availableSpace * irect.getX()) / 100;
      result.setWidth(result.getWidth() + (availableSpace * irect.getWidth()) / 100);
      result.setX(right - result.getWidth());
    } else {
      result.setX(containerBounds.getX() + anchorOffset);
      result.setX(result.getX() + (availableSpace * irect.getX()) / 100);
      result.setWidth(result.getWidth() + (availableSpace * irect.getWidth()) / 100);
    }

    // The vertical percentages are scaled by the container's spacing, not by the column size.
    availableSpace = container.getSpacing();
    result.setY(this.computeYStart(containerBounds));
    result.setY(result.getY() + (availableSpace * irect.getY()) / 100);
    result.setHeight(result.getHeight() + (availableSpace * irect.getHeight()) / 100);

    return result;
  }

  private void updateAnchorOffset() {
    this.anchorOffset = toAnchorOffset(this.getYOffset());
  }

  protected int computeYStart(Bounds containerBounds) {
    return containerBounds.getY() + this.getLeftPosition();
  }

  public int toAnchorOffset(int offset) {
    ColumnBase item = container.getControlList().findById(this.getItemIndex());
    if (container.isReversed()) {
      // Reversed: the extent minus the offset and X offset; otherwise the offset minus the extent.
      return item.getExtent() - (offset + this.getXOffset());
    } else {
      return offset - item.getExtent();
    }
  }
}
