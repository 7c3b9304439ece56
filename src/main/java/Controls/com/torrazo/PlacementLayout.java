/*
 * Resizes the children of an Android view by sharing the difference between the view's previous
 * and new size among them according to each child's percentage placement. layout runs a loop: it
 * finds the new rect from the window, subform, tab page or view bounds, takes the delta from
 * prevRect, can limit negative deltas for auto-fit containers, moves and resizes every child, then
 * stores the new rect in prevRect and measures the content through placeChildren. When the
 * measured size differs, applySizeChange sets secondPass and the loop runs again with the measured
 * size. For a form, the final pass attaches its container view to the activity, inside a
 * navigation drawer when there is one, and shows the window. Fractional pixels are carried in each
 * Placement's float fields between resizes.
 */
package Controls.com.torrazo;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;

import Controls.com.torrazo.Placement.Axis;
import Controls.com.torrazo.Placement.PlaceKind;

import com.prirara.java.elemnts.Bounds;
import com.prirara.java.elemnts.Ref;
import com.prirara.java.elemnts.Size;
import com.torrazo.controls.BaseControlLayout;
import com.torrazo.controls.ColumnBase;
import com.torrazo.controls.MgGroupBox;
import com.torrazo.controls.MgNavigationDrawer;
import com.torrazo.controls.MgTabControl;
import com.torrazo.controls.MyForm;
import com.torrazo.controls.Subform;
import com.torrazo.controls.TabPage;
import com.torrazo.controls.TableControl;
import com.torrazo.core.EmptyWindow;
import com.torrazo.core.R;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.low.BaseControl;
import com.torrazo.unipaas.gui.low.ControlViewUtils;
import com.torrazo.unipaas.gui.low.FormEventHandler;
import com.torrazo.unipaas.gui.low.ControlEventHandler2.EventType;
import com.torrazo.unipaas.gui.low.TabFocusHandler;
import com.torrazo.unipaas.gui.low.ViewRegistry;
import com.torrazo.unipaas.gui.low.ViewTag;
import com.torrazo.unipaas.gui.low.ViewUtils;
import com.torrazo.util.Logger;
import com.torrazo.util.ViewPageLookup;

import java.util.ArrayList;
import java.util.Random;

public class PlacementLayout {
  /**
   * The size the children were last placed for; every delta is measured from it.
   */
  protected Rect prevRect = new Rect();
  /**
   * Target rect of the current pass; applySizeChange and sizeWindow also write it.
   */
  private Rect nextRect = new Rect();
  private int layoutId;
  private Rect windowBounds = new Rect();
  private View target;
  private Point minSize;
  /**
   * Set by applySizeChange when the measured size differs from prevRect; the loop in layout
   * repeats while it is true.
   */
  boolean secondPass;
  /**
   * True when an auto-size form is smaller than the window; it forces the measuring step even when
   * the sizes match.
   */
  private boolean needsWindowResize;

  public PlacementLayout(View target, Rect prevRect, boolean canDefer) {
    this.target = target;
    if (target instanceof MyForm && ((MyForm) target).isAutoSize() == false) {
      // For a form that is not auto-size, the given rect is grown to the computed content size.
      // The caller's Rect object is changed in place and then kept as prevRect.
      Point size = computeSize((ViewGroup) target, prevRect.width(), prevRect.height());
      prevRect.right = size.x + prevRect.left;
      prevRect.bottom = size.y + prevRect.top;
    }

    Logger.getInstance().debug(
        "PlacementLayout::ctor  setting _prevRect=(%d,%d,%d,%d), this=%s", prevRect.left,
        prevRect.top, prevRect.right, prevRect.bottom, target, this);
    this.prevRect = prevRect;

    this.prevRect.bottom += 0;
    this.prevRect.right += 0;
    secondPass = false;
  }

  /**
   * computeSize, getChildItems, shiftToOrigin and performLayout all call this, so those paths only
   * complete where a subclass overrides it.
   */
  protected ControlContainer findPlacement(View target) {
    throw new UnsupportedOperationException();
  }

  /**
   * Null when the view has no table layout, which is always the case with this class's
   * getTableLayout.
   */
  protected ControlSpaceDistributor getTablePlacement(TableControl view) {
    TableLayout table = getTableLayout(view);
    if (table != null) {
      return table.getDistributor();
    } else {
      return null;
    }
  }

  protected TableLayout getTableLayout(TableControl view) {
    return null;
  }

  protected ArrayList<ColumnBase> getTableColumns(TableControl view) {
    return getTableLayout(view).getControlList().getControls();
  }

  /**
   * Used for items that are not views: the control's placement recomputes its own bounds.
   */
  protected void clearPlacement(Object item) {
    ((ControlPlacement) ((PlacedControl) item).getControlPlacement()).updateBounds();
  }

  protected boolean isPlaceable(Object item) {
    return true;
  }

  /**
   * Converts Bounds (x, y, width, height) to Rect edges: x 10 and width 50 give left 10 and right
   * 60.
   */
  protected Rect getItemRect(Object item) {
    Bounds formBounds = ((PlacedControl) item).getBounds();

    return new Rect(formBounds.getX(), formBounds.getY(), formBounds.getX() + formBounds.getWidth(),
        formBounds.getY() + formBounds.getHeight());
  }

  /**
   * Only a PlacedControl yields a placement here; for a view the result is null, and placeItem
   * then stops after sending its events.
   */
  protected Placement getItemPlacement(Object item) {

    Placement placement = null;

    if (item instanceof View) {
      // views carry no placement of their own
    } else if (item instanceof PlacedControl) {
      placement = ((PlacedControl) item).placement;
    }

    return placement;
  }
  /**
   * The result is the largest of the requested size, the measured group content and the placement
   * container's content size. Example: width 300, content 350 and placement 320 give 350. A table
   * returns its current size unchanged.
   */
  public Point computeSize(ViewGroup target, int width, int height) {
    Ref<Integer> contentWidth = new Ref<Integer>(0);
    Ref<Integer> contentHeight = new Ref<Integer>(0);
    if (target instanceof TableControl) {
      return new Point(target.getWidth(), target.getHeight());
    }
    measureGroup(target, contentWidth, contentHeight);
    int maxWidth = contentWidth.value;
    int maxHeight = contentHeight.value;
    int fixedWidth = Math.max(width, maxWidth);
    int fixedHeight = Math.max(height, maxHeight);
    // also update width and height according to placement.
    Size placementSize = new Size();
    ControlContainer placement = findPlacement((View) target);
    if (placement != null) {
      placementSize = placement.measureContent();
    }
    return new Point(Math.max(fixedWidth, placementSize.getWidth()), Math.max(fixedHeight,
        placementSize.getHeight()));
  }
/**
 * Empty here, so the references stay at 0 and computeSize falls back to the requested size.
 */
protected void measureGroup(ViewGroup target2, Ref<Integer> widthRef, Ref<Integer> heightRef) {
}

  /**
   * Measures the content against prevRect, which layout has just set to the new bounds, and lets
   * applySizeChange decide whether another pass is needed.
   */
  public void placeChildren(View target) {
    int prevWidth = prevRect.width();
    int prevHeight = prevRect.height();

    minSize = computeSize((ViewGroup) target, prevWidth, prevHeight);

    applySizeChange(target, new Size(prevRect.width(), prevRect.height()), new Size(minSize.x,
        minSize.y));
  }

  /**
   * Acts only on a BaseControlLayout. On the first pass with a changed size it rebuilds the view
   * and stores the measured size in nextRect for the next pass. Otherwise it clears secondPass and
   * applies nextRect as layout parameters.
   */
  void applySizeChange(View target, Size orig, Size newSize) {
    if (target instanceof BaseControlLayout) {
      if (!secondPass && (orig.getWidth() != newSize.getWidth() || orig.getHeight() != newSize.getHeight())) {
        secondPass = true;
        
        // Captured before the view is rebuilt so focus can be restored afterwards.
        View focusedChild =  ((BaseControlLayout) target).getFocusedChild();

        if(target instanceof MyForm){
          ((MyForm)target).resetForLayout();
          // the form leaves its window before it is wrapped; the second pass puts it back
          ((MyForm)target).detachFromNavigationDrawer();
        }
        ((BaseControlLayout)target).updateView();
        // prepareView runs only when the size grew taller, and refreshView only when it grew
        // wider.
        if(newSize.getHeight() > orig.getHeight()){
          ((BaseControlLayout)target).prepareView();
        }
        
        if(newSize.getWidth() > orig.getWidth()){
          ((BaseControlLayout)target).refreshView();
        }
        
        if (focusedChild != null) focusedChild.requestFocus();
        
        // On the second pass layout does not recompute nextRect, so this measured size is what
        // that pass places against.
        nextRect.set(0, 0, newSize.getWidth(), newSize.getHeight());
        
      } else {
        secondPass = false;
        
        if (target instanceof MyForm) {
          final MyForm myForm = ((MyForm) target);
          
          // The container view has no parent after detachFromNavigationDrawer on the first pass,
          // so this branch attaches the form to the activity.
          if(myForm.getContainerView().getParent() == null){
            Logger.getInstance().debug(
                "PlacementLayout::updateAutoScrollMinSize  finished placement on myForm, id:%d "+ layoutId);
            MgNavigationDrawer dm = ((EmptyWindow)myForm.getContext()).getNavigationDrawer();
            if (dm != null) {
            	
            	// The drawer list is removed and added again after the form, so it stays the last
            	// child and is drawn above the form.
            	ListView drawerList = (ListView)dm.findViewById(R.id.left_drawer);
            	dm.removeView(drawerList);
            	dm.addView(myForm.getContainerView());
            	dm.addView(drawerList);
            	((EmptyWindow)myForm.getContext()).setContentView(((EmptyWindow)myForm.getContext()).getNavigationDrawer());
            	dm.setForm(myForm);
              
            }else{
            	((EmptyWindow)myForm.getContext()).setContentView(myForm.getContainerView());
            }
          
            // Layout parameters are applied here, and the return below skips the general call
            // after this branch.
            ControlViewUtils.applyLayoutParams(myForm, nextRect);          
          
            focusBlock: {
              View contentView = ((ViewTag)myForm.getTag()).getContentView();
  
              FormControl formControl = (FormControl) ViewPageLookup.getManagementPage(contentView);
              //check if there is another form displayed on top of this one
              boolean alreadyHasChildForm = formControl != null && formControl.getNextSibling() != null;
              // Focus is left alone when another form is stacked on top of this one.
              if (alreadyHasChildForm) {
                break focusBlock; // in this case we dont need to request focus because there is a form already displayed and has the focus
              }
  
              if (contentView != null) {
                contentView.requestFocus();
              }
            }
  
            ((EmptyWindow)myForm.getContext()).setVisible(true);
            return;
          }
        }
        ControlViewUtils.applyLayoutParams(target, nextRect);
      }
    }
  }

  /**
   * Returns the share of extent given by the placement percent: 0 percent gives 0, and 100 percent
   * or more or a negative percent gives the whole extent. The fraction dropped by integer division
   * is added to the stored float. When that reaches one pixel in either direction, it is added to
   * the result and reduced. Example: 33 percent of 10 gives 3 and carries 0.3; with a carry of 0.8
   * already stored, the total of 1.1 adds one pixel (result 4) and leaves 0.1.
   */
  int computePlacementAxis(Placement placement, int extent, PlaceKind kind, int base, boolean follow) {
    int percent = placement.getPlacement(kind, follow);
    float floatValue = placement.getFloat(kind);
    int result = extent;
    if (percent > 0 && percent < 100) {
      result = percent * extent;
      int intValue = (result / 100);
      float newValue = floatValue + (((float) result) / 100f - intValue);
      result = intValue;
      if (newValue >= 1f || newValue <= -1f) {
        result += (int) newValue;
        // The carry is lowered or raised by exactly one pixel, with the direction taken from the
        // sign of the carry.
        if (newValue > 0)
          newValue -= 1.f;
        else
          newValue += 1.f;
      }
      floatValue = newValue;
    } else if (percent == 0)
      result = 0;

    placement.setFloat(kind, floatValue);
    return result;
  }

  private void placeItem(Object item, Point delta) {

    Object iView = item;
    if (item instanceof ScrollView
        || item instanceof HorizontalScrollView) {
      // Descends through nested scroll views to the first child that is not a scroll view.
      while (iView instanceof ScrollView
          || iView instanceof HorizontalScrollView) {
        iView = ((ViewGroup) iView).getChildAt(0);
      }
    }

    if (item instanceof View) {
      View target = (View) iView;
      if (!isPlaceable(target) || target instanceof MyForm) {
        return;
      }
      
      boolean isSubForm = target instanceof Subform;
      // A subform is measured by its container view rather than by the subform itself.
      Rect rect = isSubForm ? getItemRect(((Subform)target).getContainerView()) : getItemRect(target);
     
      Placement placement = getItemPlacement(target);
      // Tab controls, and items without a placement, are not moved; they only receive their layout
      // events.
      if (target instanceof MgTabControl) {
        TabFocusHandler.getInstance().handleEvent(EventType.PLACEMENT_LAYOUT, target, null);

        return;
      } else if (placement == null) {
        if(isSubForm){
          FormEventHandler.getInstance().handleEvent(EventType.PLACEMENT_LAYOUT, target, null);
        }
        if(target instanceof MgGroupBox){
          ViewRegistry.getInstance().handleEvent(EventType.PLACEMENT_LAYOUT, target, null);
        }
        return;// nothing to layout for this target
      }

      // The X and Y shares move both edges, while the DX and DY shares below move only the right
      // and bottom edges.
      int dLeft = computePlacementAxis(placement, delta.x, PlaceKind.PLACE_X, 0, false);
      rect.left += dLeft;
      rect.right += dLeft;

      int dTop = computePlacementAxis(placement, delta.y, PlaceKind.PLACE_Y, 0, false);
      rect.top += dTop;
      rect.bottom += dTop;

      int dw = computePlacementAxis(placement, delta.x, PlaceKind.PLACE_DX, dLeft, false);
      int dh = computePlacementAxis(placement, delta.y, PlaceKind.PLACE_DY, dTop, false);

      // adjust deltas to correct accumulated errors

      dw = adjustDelta(dLeft, dw, delta.x, Axis.X, placement, false);

      dh = adjustDelta(dTop, dh, delta.y, Axis.Y, placement, false);

      if (target instanceof TableControl) {
        TableControl tableView = (TableControl) target;
        int rowHeight = ViewUtils.getTableTag(tableView).getRowHeight();
        
        // The table never gets shorter than one row: a height of 100 with dh of -80 and a row
        // height of 40 gives 40.
        rect.bottom = rect.top + Math.max((rect.height() + dh), rowHeight);
        int oldWidth = rect.width();
        // The table's distributor returns the width change it actually uses across its columns,
        // and the column widths are applied from it.
        int unreservedExtent = getTablePlacement(tableView).resolveExtent(dw,
            getTableColumns(tableView));
        rect.right += unreservedExtent;
        ViewUtils.getTableTag(tableView).applyColumnWidths(oldWidth, unreservedExtent, rect);
      } else {
        rect.right += dw;
        rect.bottom += dh;
        if(isSubForm){
          Subform subform = (Subform)target;
          ViewUtils.layoutView(subform.getContainerView(), rect, true);
          subform.bounds.set(rect);
        }
        else{
          ViewUtils.layoutView(target, rect, true);
        }
        if (isSubForm){
          FormEventHandler.getInstance().handleEvent(EventType.PLACEMENT_LAYOUT, target, null);
        }
        if(target instanceof MgGroupBox){
          ViewRegistry.getInstance().handleEvent(EventType.PLACEMENT_LAYOUT, target, null);
        }
      }
    } else if (item instanceof BaseControl) {
      // A control that is not a view recomputes its own bounds instead of being laid out here.
      clearPlacement(item);
    }
  }

  /**
   * When the start and size percentages add up to 100, the move plus the growth must equal the
   * whole delta. Any difference is added to dw and to the size's float carry. Example: a delta of
   * 11 at 50 and 50 percent gives 5 and 5, so 1 is added: dw becomes 6 and the DX carry goes from
   * 0.5 to 1.5. The check compares magnitudes, so a sum of -10 against 10 is left unchanged.
   */
  int adjustDelta(int base, int dw, int deltaValue, Axis x, Placement placement, boolean follow) {
    PlaceKind startKind = x == Axis.X ? PlaceKind.PLACE_X : PlaceKind.PLACE_Y;
    PlaceKind deltaKind = x == Axis.X ? PlaceKind.PLACE_DX : PlaceKind.PLACE_DY;
    int startPlace = placement.getPlacement(startKind, follow);
    int deltaPlace = placement.getPlacement(deltaKind, follow);
    if (startPlace + deltaPlace == 100) {
      int spaceDiff = base + dw;
      if (Math.abs(spaceDiff) != Math.abs(deltaValue)) {
        int delta = deltaValue - spaceDiff;
        float diffFloat = placement.getFloat(deltaKind);
        dw += delta;
        placement.setFloat(deltaKind, diffFloat + delta);
      }
    }
    return dw;
  }

  // Limit negative deltas of an auto-fit container so that its children keep their free space
  private Point adjustForOverflow(View target, int deltaWidth, int deltaHeight, Rect newRect) {

    Rect tableBounds = new Rect(0, 0, 0, 0);
    // isDeferred returns false in this class, so the tab-control formula below is not used here.
    boolean isTabControl = isDeferred(target);

    if (((ViewTag) target.getTag()).isAutoFit() && (deltaWidth < 0 || deltaHeight < 0)) {
      for (Object item : getChildItems((ViewGroup) target)) {
        View targetChild = null;
        if (item instanceof View) {
          targetChild = (View) item;
        }

        // Items that are not views, views without a ViewTag, and tagged views that are not ignored
        // all take part.
        if (targetChild == null
            || !(targetChild.getTag() instanceof ViewTag)
            || (targetChild.getTag() instanceof ViewTag && !((ViewTag) targetChild.getTag())
                .isIgnored())) {
          Rect itemRect = getItemRect(item);
          Placement placement = getItemPlacement(item);
          Rect placementRect;
          if (placement != null) {
            placementRect = placement.rect.toRect();
          } else {
            placementRect = new Rect(0, 0, 0, 0);
          }

          int placementRight;

          if (isTabControl) {
            placementRight = 100 - placementRect.left + (placementRect.right - placementRect.left);
          } else {
            placementRight = placementRect.left + placementRect.width();
          }

          int placementBottom = placementRect.top + placementRect.height();
          int itemRight = itemRect.right;
          int itemBottom = itemRect.bottom;
          // Compute the free space between the item's right and bottom edges
          // and the previous bounds
          int deltaR = prevRect.width() - itemRight;
          int deltaB = prevRect.height() - itemBottom;
          // Only an item that ended inside the previous bounds and would now be cut off limits the
          // shrink; placementRight below 100 also keeps the divisor above zero.
          if (deltaWidth < 0 && placementRight < 100 && deltaR >= 0 && newRect.width() < itemRight) {
            // Example: 20 pixels of free space with placementRight 60 allows at most -20 * 100 /
            // 40 = -50, so a delta of -80 becomes -50.
            deltaWidth = Math.max(deltaWidth, -deltaR * 100 / (100 - placementRight));
          }
          if (deltaHeight < 0 && placementBottom < 100 && deltaB >= 0
              && newRect.height() < itemBottom) {
            deltaHeight = Math.max(deltaHeight, -deltaB * 100 / (100 - placementBottom));
          }
        }
      }
    }

    return new Point(deltaWidth, deltaHeight);
  }

  /**
   * Lays out the children of the target view again, against its current size.
   */
  public void performLayout() {
    if (target instanceof ViewGroup)
      layout(target, findPlacement(target));
  }

  /*
   * Performs the placement layout of the children of the given ViewGroup. A second pass is run
   * when the content size differs from the previous size.
   */
  public void layout(Object target, Object placement) {
    // Reset so that a state left by an earlier call does not start this call in second-pass mode.
    secondPass = false;

    ViewGroup dest;
    // A random id used only to tie this run's log lines together.
    layoutId = (new Random()).nextInt(100000);
    Logger.getInstance().debug(
        "PlacementLayout::layout  Strarting placement on view=%s, id=%d", target, layoutId);
    do {

      if (secondPass) {
        Logger.getInstance().debug("PlacementLayout::layout  Entering second placement, id=%d", layoutId);
      }
      if (target instanceof ViewGroup)
        dest = (ViewGroup) target;
      else {
        throw new IllegalStateException(
            "PlacementLayout::layout  placement layout called for non ViewGroup control!");
      }

      // The new rect is found only on the first pass; the second pass uses the measured size that
      // applySizeChange put in nextRect.
      if (!secondPass) {

        // calculating the available size for the form according to window size
        int availableWidth = ViewUtils.getContentFrame(this.target).getWidth();
        int availableHeight = ViewUtils.getContentFrame(this.target).getHeight();
        ((EmptyWindow)this.target.getContext()).windowSize = new Size(availableWidth, availableHeight);

        if (this.target instanceof MyForm) {

          {
            // if we have a form we need to understand if we need to resize according to the
            // functional form size.
            needsWindowResize = false;
            // For an auto-size form, the height loses the top of the visible display frame, and
            // prevRect becomes the form's own rect, where a width or height of -1 is replaced by
            // the available size.
            if (((MyForm) this.target).isAutoSize()) {
              EmptyWindow emptyWindow = (EmptyWindow)this.target.getContext();
              Rect windowContentRect = new Rect();
              emptyWindow.getWindow().getDecorView().getWindowVisibleDisplayFrame(windowContentRect);
    
              availableHeight = availableHeight - windowContentRect.top;
    
              prevRect = ViewUtils.getFormRect(this.target);
    
              if (prevRect.width() == -1) prevRect.right = prevRect.left + availableWidth;
              if (prevRect.height() == -1) prevRect.bottom = prevRect.top + availableHeight;
    
              // A form smaller than the available area gets a smaller window, and sizeWindow sets
              // nextRect itself; otherwise nextRect is the whole available area.
              if ((prevRect.width() < availableWidth || prevRect.height() < availableHeight)) {
                needsWindowResize = true;
                sizeWindow(emptyWindow, availableWidth, availableHeight, windowContentRect.top);
              }
            }
  
            if (!needsWindowResize) nextRect.set(0, 0, availableWidth, availableHeight);
          }
        } else if (this.target instanceof Subform) {
          nextRect = ViewUtils.getViewBounds(this.target);
          // Bounds are stored only when the subform is its own container view.
          if(((Subform)this.target).getContainerView() == this.target){
            ((Subform)this.target).bounds.set(nextRect);
          }
        } else if (this.target instanceof TabPage) {
          // A tab page leaves room for the tab bar.
          int tabbarHeight = ((TabPage) this.target).getTabControl().getSlidingTabLayout().getHeight();
          nextRect.set(0, 0, availableWidth, availableHeight - tabbarHeight);
        } else {
          nextRect = ViewUtils.getViewBounds(this.target);
        }
      }

      Logger.getInstance().debug("PlacementLayout::layout  _nextRect(%d,%d) _prevRect(%d,%d), id=%d",
          nextRect.width(), nextRect.height(), prevRect.width(), prevRect.height(),
          layoutId);
      Point delta = new Point(0, 0);
      boolean redo = true;

      // True only on a form's second pass; children are not placed again then.
      boolean formPlacementFinished = this.target instanceof MyForm && secondPass;

      // redo is false when neither size changed, no window resize is pending and this is not a
      // form's first placement, which measures the form against its window. After placeChildren
      // is skipped, secondPass keeps whatever value an earlier call gave it.
      if (nextRect.width() - prevRect.width() == 0 && nextRect.height() - prevRect.height() == 0
          && !needsWindowResize && !(this.target instanceof MyForm && ((MyForm) this.target).isPositionPending())) {
        redo = false;
      }

      // Children are placed in every pass but the second pass of a form. Otherwise the measured size
      // would be applied twice.
      if (!formPlacementFinished) {
        int deltaWidth = nextRect.width() - prevRect.width();
        int deltaHeight = nextRect.height() - prevRect.height();
        Logger.getInstance().debug("PlacementLayout::layout  deltaX=%d deltaY=%d, id=%d", deltaWidth,
            deltaHeight, layoutId);

        // set delta x and y
        if (deltaWidth == 0 && deltaHeight == 0)
          delta.x = delta.y = 0;
        else {
          // adjust for overflow in controls only
          delta = adjustForOverflow(dest, deltaWidth, deltaHeight, nextRect);
        }

        if (!(dest instanceof TableControl)) {
          ArrayList<Object> children = getChildItems(dest);

          // shift the placement container by the delta and place the children
          ControlContainer placementContainer = findPlacement(dest);
          // The placement container is shifted by the same, possibly limited, delta before its
          // children are placed.
          if (placementContainer != null) placementContainer.shiftBy(delta);

          for (Object item : children) {
            placeItem(item, delta);
          }

          if (placementContainer != null) {
            if (placementContainer.getChildren() != null) {
              // A redraw is requested only when the container reports grid children.
              dest.invalidate();
            }
          }
        }

        // prevRect must take the new bounds before placeChildren measures, because that step
        // compares against prevRect. A form's measured size is none the children were placed for.
        prevRect.set(nextRect);
      }

      // isDeferred always returns false in this class, so this shift does not run here.
      if (isDeferred(dest)) {
        shiftToOrigin(dest);
      }

      if (redo) {
        // placeChildren may set secondPass, which runs the loop again.
        placeChildren(dest);
      }
    } while (secondPass);
  }

  // Shift the items so that no item keeps a negative left coordinate
  void shiftToOrigin(View target) {
    // minX starts at 0, so only negative left edges count: lefts of -15 and 10 give -15, and every
    // view's left edge is then moved by 15.
    ArrayList<Object> children = getChildItems((ViewGroup) target);
    int minX = 0;
    // Compute the origin offset
    for (Object iv : children) {
      if (isPlaceable(iv)) {
        Rect rect = getItemRect(iv);
        minX = Math.min(rect.left, minX);
      }
    }
    if (minX < 0) {
      ControlContainer dummy = findPlacement(target);
      // The container keeps the offset found so that its own coordinates can be adjusted.
      dummy.originX = minX;
      // relocate all items, adjusting coordinates for the origin.
      for (Object iv : children) {
        if (isPlaceable(iv)) {
          View itemView = null;
          if (iv instanceof View) {
            itemView = (View) iv;
          }
          if (itemView != null) {
            Rect rect = getItemRect(itemView);
            Rect tagRect = ControlViewUtils.getTagRect(itemView);

            // When the view's tag holds a rect, its width and height define the size before the
            // left edge is moved.
            if (tagRect != null) {
              // use the size kept in the view's tag when there is one
              rect.right = rect.left + tagRect.width();
              rect.bottom = rect.top + tagRect.height();
            }
            rect.left -= minX;
            ControlViewUtils.layoutView(itemView, rect, true);
          } else {
            clearPlacement(iv);
          }
        }
      }
    }
  }

  private boolean isDeferred(View target2) {
    return false;
  }

  /**
   * View children come first, then the placement container's grid children; placeItem and
   * adjustForOverflow visit them in this order.
   */
  private ArrayList<Object> getChildItems(ViewGroup target) {
    ArrayList<Object> result = new ArrayList<Object>();

    // add embedded children - forms and other view groups
    for (int iChild = 0; iChild < target.getChildCount(); iChild++) {
      result.add(target.getChildAt(iChild));
    }
    // add non embedded items using placement to grid
    ArrayList gridChildren = null;
    if (findPlacement((View) target) != null) {
      gridChildren = findPlacement((View) target).getChildren();
    }
    if (gridChildren != null) {
      for (int iChild = 0; iChild < gridChildren.size(); iChild++) {
        result.add(gridChildren.get(iChild));
      }
    }
    return result;
  }

  /**
   * Shrinks the activity window to the form with a dimmed background. nextRect takes the smaller
   * of the available size and prevRect. Example: a 300 by 400 form on a 1080 by 1800 area gives
   * 300 by 400, plus the action bar height when a title bar is shown.
   */
  private void sizeWindow(EmptyWindow emptyWindow, int desiredWidth, int desiredHeight, int toolBarTop) {
    
    
    emptyWindow.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
        WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    nextRect.set(0, 0, Math.min(desiredWidth, prevRect.width()),
        Math.min(desiredHeight, prevRect.height()));
    
    if(((EmptyWindow)target.getContext()).isShowTitleBar()){                
      windowBounds.set(prevRect.left, prevRect.top, prevRect.left + nextRect.width(), prevRect.top
          + nextRect.height() + ((EmptyWindow)target.getContext()).getSupportActionBar().getHeight());      
    } else{
      windowBounds.set(prevRect.left, prevRect.top, prevRect.left + nextRect.width(), prevRect.top
          + nextRect.height());
    }
    WindowManager.LayoutParams viewParams = null;
    viewParams = emptyWindow.getWindow().getAttributes();

    viewParams.height = windowBounds.height();
    viewParams.width = windowBounds.width();
    viewParams.alpha = 1.0f;
    viewParams.dimAmount = 0.5f;
    // A customized startup position places the window at the form's own coordinates
    GuiEnums.WindowPosition startupPosistion = emptyWindow.getForm().getStartupPosistion();
    // With a customized startup position, the window goes to the form's left and top, plus the top
    // inset, with top-left gravity.
    if (startupPosistion == GuiEnums.WindowPosition.WIN_POS_CUSTOMIZED) {
      viewParams.gravity = Gravity.LEFT | Gravity.TOP;
      viewParams.x = windowBounds.left;
      // The position is assigned to y, so repeated layouts place the window at the same offset.
      viewParams.y = windowBounds.top + toolBarTop;
    } else {
      // Otherwise the window is centered.
      viewParams.gravity = Gravity.CENTER;
      // With centered gravity, y is set to half of the top inset.
      viewParams.y = toolBarTop / 2;
    }

    emptyWindow.getWindow().setAttributes(viewParams);
  }

}
