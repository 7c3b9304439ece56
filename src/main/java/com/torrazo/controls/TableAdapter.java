/*
 * Feeds a ListView with table rows: each TableRowList becomes a RelativeLayout row whose child
 * views are created once from the row's cell controls, then rebound, sized and styled from the
 * table's PagedTableScroller each time getView runs. Rows enter through addItem, which places them
 * by their own index in the owning TableControl's items list and keeps one row per index. getView
 * also asks the TableControl for more rows when the first or last position is drawn while
 * canLoadMoreRows is set. Touches on a row are recorded so that a later click can queue event 2001
 * on the matching cell's control and forward the touch as a mouse-down.
 */
package com.torrazo.controls;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.ICornerRadius;

import com.prirara.java.elemnts.Bounds;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.R;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.low.BaseControl;
import com.torrazo.unipaas.gui.low.BorderFocusTextBox;
import com.torrazo.unipaas.gui.low.ComboBoxBorder;
import com.torrazo.unipaas.gui.low.ControlDataStore;
import com.torrazo.unipaas.gui.low.ControlKey;
import com.torrazo.unipaas.gui.low.EventDispatcher;
import com.torrazo.unipaas.gui.low.ControlEventHandler2;
import com.torrazo.unipaas.gui.low.FieldRef;
import com.torrazo.unipaas.gui.low.PagedTableScroller;
import com.torrazo.unipaas.gui.low.TableColumn;
import com.torrazo.unipaas.gui.low.TableRowList;
import com.torrazo.unipaas.gui.low.ViewTag;
import com.torrazo.unipaas.gui.low.ViewUtils;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.util.Logger;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class TableAdapter extends ArrayAdapter {
  int rowCounter=0;
  /**
   * Owning table, set through setTableControl; it must be set before any row is added or drawn,
   * since most methods here read it.
   */
  TableControl tableControl;
  public boolean refreshPending;
  public int selectedRow = -1;
  /** true while the table handler has no row waiting to be added */
  public boolean idle = true;
  /**
   * Most recent touch on any row, written by rowTouchListener and sent with the mouse-down in
   * rowClickListener; it stays null until a row is touched.
   */
  private MotionEvent lastTouchEvent;

  public TableAdapter(Context context, int layoutId, ArrayList<TableRowList> items) {
    super(context,layoutId,items);
    this.context = context;
  }

  /** This method is here just to override the add() parent method(for ArrayAdapter<T>)
   *  that accepts a non-mandatory (Object) type, in order to restrict this method only to the "TableRowList" class */
  public void add(Object item) {
    // The cast makes any item that is not a TableRowList fail with ClassCastException before
    // anything is added.
    addItem((TableRowList)item);
  }
  
  /**
   * Takes a row that the table handler built: the row goes to the list, and the table's slot for
   * that row index takes it.
   */
  public void addRow(TableRowList row) {
    addItem(row);
    // Runs after the insert, so the row is already in items when the table takes it.
    tableControl.onRowAdded(row);
  }

  /**
   * Binds the cell views of a row view to the given row again (see applyRowLayout).
   */
  public void bindView(int rowNumber, RelativeLayout rowView, TableRowList row) {
    applyRowLayout(rowNumber, rowView, row);
  }

  public void remove(Object item) {
    // Same cast as add: only TableRowList items can be removed through this path.
    removeItem((TableRowList)item);
  }
  
  /**
   * Inserts at item.index when that slot already exists and appends otherwise, then drops any
   * other row with the same index.
   */
  public void addItem(TableRowList item) {
    if (isValidIndex(item.index)) {
      tableControl.items.add(item.index, item);
      // The row just inserted is passed on so removeDuplicates can keep it by identity and drop
      // only the other rows with its index.
      removeDuplicates(new AtomicReference<TableRowList>(item));        
    } else {
      tableControl.items.add(item);
      removeDuplicates(new AtomicReference<TableRowList>(item));       
    }
  }

  /**
   * Walks the whole list and removes every row whose index equals the new row's index but is a
   * different object; i is stepped back after a removal so the row that shifts into slot i is
   * checked too. For example, inserting a row with index 2 at slot 2 pushes the old index-2 row to
   * slot 3, where it is found and removed.
   */
  private void removeDuplicates(AtomicReference<TableRowList> item) {
    int tableRowIndex;
    tableRowIndex = item.get().index;        
    int i = 0;
    TableRowList tableRowReverse; 
    while ( i < tableControl.items.size() ) {
      tableRowReverse = (TableRowList)tableControl.items.get(i);
      if (tableRowReverse.index == tableRowIndex )
        if ( tableRowReverse != item.get() ) {
          tableControl.items.remove(i);
          i--;
        }
      i++;        
      tableRowReverse = null;
    }
  }
  
  /**
   * Probes the slot by reading it and treats any exception as invalid, so it is true only for 0
   * through size-1; with 3 rows, index 3 gives false and addItem appends the row instead.
   */
  private boolean isValidIndex(int index) {
    try {
      tableControl.items.get(index);
    } catch (Exception ex) { return false; }
    
    return true;
  }
  
  public void removeItem(TableRowList item) {
    // Focus is cleared first when the focused view sits directly in the list child at item.index,
    // so focus does not stay inside the row being removed; item.index is used here as a child
    // position of the ListView.
    if (CoreApplication.getInstance().currentActivity.getCurrentFocus()!= null && CoreApplication.getInstance().currentActivity.getCurrentFocus().getParent() == tableControl.getListView().getChildAt(item.index))
      CoreApplication.getInstance().currentActivity.getCurrentFocus().clearFocus();
    
    // ArrayAdapter.remove takes the item out of the adapter's own list and, by default, notifies
    // the list of the change.
    super.remove(item);
  }

  public void setTableControl(TableControl tc) {
    tableControl = tc;
  }

  @Override
  public View getView(int row, View processedRow, ViewGroup parent) {
    //DO NOT CHANGE THIS METHOD UNLESS YOU KNOW WHAT YOU ARE DOING
    
    if (row < 0) {
      // Negative positions are clamped to the first item.
      row = 0;
    }        
    if (row > getCount()) {
      row = getCount() - 1;
    }        
    Object back = getItem(row);
    RelativeLayout processedView = (RelativeLayout) processedRow;
        
    //create new row only if this is a new entry in the list.
    //otherwise you will use the pre created rows
    if (back == null && processedView == null) {
      LayoutInflater inflater = CoreApplication.getInstance().currentActivity.getLayoutInflater();
      RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.listitem, parent, false);
      CoreApplication.getInstance().currentActivity.registerForContextMenu(v);      
      return v;
    }
              
    // Only TableRowList items get cells, listeners and layout; for any other item the passed view
    // is returned as it came.
    if (back instanceof TableRowList) {
      TableRowList tableRowList = (TableRowList) getItem(row);
      if (processedView == null) {
        LayoutInflater inflater = CoreApplication.getInstance().currentActivity.getLayoutInflater();
        processedView = (RelativeLayout) inflater.inflate(R.layout.listitem, parent, false);
        CoreApplication.getInstance().currentActivity.registerForContextMenu(processedView);        
      }

      // Listeners and tag are set on every call because a recycled view may have served another
      // position; the tag holds the position that the click, long-click and scroll handlers read
      // back.
      processedView.setOnClickListener(rowClickListener);
      processedView.setOnLongClickListener(rowLongClickListener);
      processedView.setOnTouchListener(rowTouchListener); // in order to catch the event before the row-click-listener
      processedView.setTag(Integer.valueOf(row));
      
      // The height is forced to the table's row height only when it differs, so a view already at
      // that height keeps its layout params.
      if (processedView.getHeight() != tableControl.rowHeight) {
        processedView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, tableControl.rowHeight));
      }
      
      // Cell views are created only for an empty row view; a recycled row keeps its children, and
      // applyRowLayout binds them to the new row's controls by child position.
      if (processedView.getChildCount() == 0) {
        BaseControl baseClassRow;
        int cellIndex = 0;
        while (cellIndex < tableRowList.size()) {
          baseClassRow = (BaseControl) tableRowList.get(cellIndex);
          View childView = baseClassRow.getControlsManager().createView(baseClassRow.getControl());
          baseClassRow.applyProperties(childView);
          if (childView != null) {
            if (childView.getParent() != null)
              ((ViewGroup) childView.getParent()).removeView(childView); // if there was "childView", we make sure that we are adding it to only one parent
            processedView.addView(childView);
          }
          cellIndex ++;
        }
      }

      // An invalid row is shown empty; because its children are removed, the next getView that
      // reuses this view creates fresh cells.
      if (tableRowList.valid) {
        applyRowLayout(row,processedView,tableRowList);
      } else {
        processedView.removeAllViews();
      }
    }
        
    // loadMoreRows clears canLoadMoreRows when it sends a request, so no further request is made
    // from here until the flag is set again.
    if (tableControl.canLoadMoreRows)
      loadMoreRows(row);

    return processedView;
  }

  /**
   * Styles the row view and binds each child to the cell control at the same position: the row
   * background comes from the row colors for the first cell's line, falling back to the table
   * background, and each child is shown or hidden by its column, rebound in ControlDataStore,
   * placed from the control's bounds and then styled.
   */
  public void applyRowLayout(int rowNumber,RelativeLayout processedView, TableRowList tableRowList) {
    // A row view with no children, such as one cleared for an invalid row, is left untouched.
    if (processedView.getChildCount() == 0)
      return;
    Integer color = null;
    PagedTableScroller tableSettings = getTableSettings();
    int childCount = processedView.getChildCount();
    // The first cell's line picks the row color and foreground color, not the list position.
    int columnIndex = tableRowList.get(0).getLine();
    color = tableSettings.getRowColor(columnIndex, true);
    Integer borderColor = tableSettings.getRowForegroundColor(columnIndex, true);
    if (color == null)
      color = ViewUtils.toColor(tableControl.getTableBackgroundColor(), true);

    // Frame highlight draws the row background with a frame width of 1 on highlighted rows; every
    // other case uses 0.
    if (tableSettings.getHighlightMode() == GuiEnums.HighlightMode.HIGHLIGHT_FRAME && tableSettings.isRowHighlighted(rowNumber)) {
      ViewUtils.setBackground((View) processedView, new CustomBackgroundDrawable( color, borderColor, tableSettings.getFrameColor(), 0, 1,processedView));
    } else {
      ViewUtils.setBackground((View) processedView, new CustomBackgroundDrawable( color,borderColor,tableSettings.getFrameColor(),0,0,processedView));
    }

    int i = 0;
    int ii=0;
    // i walks the cells and ii the children in step, so child n is bound to cell n; children
    // beyond the cell count are left as they are.
    while (i < tableRowList.size() && childCount > 0) {
      View child=processedView.getChildAt(ii);
      BaseControl baseClassRow = (BaseControl) tableRowList.get(i);
      TableColumn column = tableSettings.getColumn(((FieldRef)baseClassRow.getFieldRef()).getIndex());
      if (child != null) {
        if (!column.isVisible())
          child.setVisibility(View.INVISIBLE);
        else 
          child.setVisibility(View.VISIBLE);
        
        // a reused view is unregistered first, so it is not bound to both its old and its new cell
        if (child.getTag() != null) {
          ControlDataStore.getInstance().unregister(child);
        }
        ControlDataStore.getInstance().bindItem(baseClassRow.getControl(), baseClassRow.getLine(), child);
                
        // A combo box is marked as having items whenever its item list is non-null.
        if (baseClassRow instanceof ComboBoxBorder) {
          ((ComboBoxBorder) baseClassRow).setHasItems(((ComboBoxBorder)baseClassRow).getItems() != null);
        }
        // Text box cells are cast to MgTextBox, so the view created for a BorderFocusTextBox must
        // be one; IME_ACTION_NEXT gives the keyboard a next-field action.
        if (baseClassRow instanceof BorderFocusTextBox) {
          ((MgTextBox) child).setEditDialogEnabled(((BorderFocusTextBox)baseClassRow).isEditDialogEnabled());
          if (((BorderFocusTextBox)baseClassRow).getHint() != "") {
            ((MgTextBox)child).setHint(((BorderFocusTextBox)baseClassRow).getHint());
          }
          ((MgTextBox) child).setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }

        // The control's bounds place the cell inside the row: x and y become the left and top
        // margins and width and height the size, so a cell at (120, 4) sized 80 by 30 starts 120
        // from the row's left edge and 4 from its top.
        Bounds bounds = baseClassRow.getBounds();
        int x = bounds.getX();
        int y = bounds.getY();
        int w = bounds.getWidth();
        int h = bounds.getHeight();
        // The cast holds because every child was added to a RelativeLayout row.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) child.getLayoutParams();
        layoutParams.width = (int)w;
        layoutParams.height = (int)h;
        layoutParams.leftMargin = (int)x;
        layoutParams.topMargin = (int)y;
        child.setLayoutParams(layoutParams);

        baseClassRow.applySelection(child, tableSettings.isRowHighlighted(rowNumber));
        applyCellStyle(rowNumber,child,baseClassRow);
        baseClassRow.applyProperties(child);
        
        // a picture box without a background color gets a fixed one
        if (child instanceof MgPictureBox) {
          // A picture box whose control has no background color gets the fixed color below.
          if ((baseClassRow).getBackgroundColor() == null)
            ((MgPictureBox) child).setBackgroundColor(0xFFFFFF);
        }
      }
      ii++;
      i ++;
    }
  }

  /**
   * Cached on first use from the table's control manager; nothing shown here resets it.
   */
  PagedTableScroller tableSettings = null;
  private PagedTableScroller getTableSettings() {
    if (tableSettings == null)
      tableSettings = (PagedTableScroller) ViewUtils.getControlManager(tableControl);
    return tableSettings;
  }

  /***
   * In charge of applying the style of "cell"
   * @param row
   * @param child
   * @param baseClassRow
   */
  public void applyCellStyle(int row,View child, BaseControl baseClassRow) {
    PagedTableScroller tableSettings = getTableSettings();

    // Only a cell bound to a control through bindItem is styled, and that control is cast to
    // FormControl.
    ControlKey controlKey = ControlDataStore.getInstance().getControlKey(child);
    FormControl parentForm = null;
    if (controlKey != null)
      parentForm = (FormControl) controlKey.getControl();
    if (parentForm!=null) {
      try {
        // On a highlighted row, text boxes, labels and check boxes are restyled unless the cell is
        // the current control of an active, editable form.
        if (tableSettings.isRowHighlighted(row)) {
          if ((baseClassRow.getControl().isTextBox() || 
               baseClassRow.getControl().isLabel() ||
               baseClassRow.getControl().isCheckBox())) {
                 if (!(parentForm.isActive() && 
                       parentForm.isEditable(false, false) &&
                       baseClassRow == tableSettings.getCurrentControl())) {
                   // In control-background mode a BackgroundAware view gets its control's own
                   // drawable back when that color is set and not transparent; any other view is
                   // cleared to transparent.
                   if (tableSettings.getHighlightMode() == GuiEnums.HighlightMode.HIGHLIGHT_BACKGROUND_CONTROLS) {
                     if (child instanceof Controls.com.torrazo.support.BackgroundAware) {
                       if (baseClassRow.getBackgroundColor() != null && !baseClassRow.getBackgroundColor().isTransparent())
                         ViewUtils.setBackground(child, baseClassRow.getBackgroundDrawable());
                     } else {
                       child.setBackgroundColor(Color.TRANSPARENT);
                     }
                   } else if (tableSettings.getHighlightMode() == GuiEnums.HighlightMode.HIGHLIGHT_BACKGROUND &&
                                                  tableSettings.hasRowColors()) {
                     // In background mode with row colors, the cell is drawn with the row's colors
                     // and its own border color, corner radius and border width; the casts require
                     // the control to implement IBorder and ICornerRadius.
                     ViewUtils.setBackground(child, new CustomBackgroundDrawable(
                             tableSettings.getRowColor(row, false),
                             tableSettings.getRowForegroundColor(row, false),
                             ViewUtils.toColor(((IBorder)baseClassRow).BorderColor(), true),
                             ((ICornerRadius)baseClassRow).CornerRadius(),
                             ((IBorder)baseClassRow).BorderWidth(),
                             child ));
                   }
                 }
          }
        } else if (tableSettings.hasRowColors() &&
                   (baseClassRow.getControl().isTextBox() || baseClassRow.getControl().isLabel())) {
          // Off the highlight, with row colors, text boxes and labels go back to their own
          // background, or to transparent when the view is not BackgroundAware.
          if (child instanceof Controls.com.torrazo.support.BackgroundAware) {
            ViewUtils.setBackground(child, baseClassRow.getBackgroundDrawable());
          } else {
            child.setBackgroundColor(Color.TRANSPARENT);
          }
        }
      } catch (Exception e) {
        // Any failure while styling is only printed, and the cell keeps whatever background it
        // already had.
        e.printStackTrace();
      }
    }
  }

  public boolean hasMoreAfter() {
    // More rows exist after the loaded ones when the scroller has not yet loaded the last row.
    return !getTableSettings().isLastRowLoaded();
  }

  public boolean hasMoreBefore() {
    return !getTableSettings().isFirstRowLoaded();
  }

  /**
   * Requests rows only at the ends of the adapter: the last position asks forward from count, the
   * first asks backward from -1, and both clear canLoadMoreRows first. With 50 rows, index 49
   * requests from 50 forward; a single-row list can send both requests.
   */
  public void loadMoreRows(int indexInList) {
    if (indexInList == (getCount() - 1)) {
      if (hasMoreAfter()) {
        if (tableControl instanceof TableControl) {
          tableControl.canLoadMoreRows = false;
          Logger.getInstance().debug("TableAdapter::GetMoreRows  NEXT, Index+1=%d",(indexInList + 1));
          tableControl.requestRows(indexInList + 1, GuiEnums.ScrollDirection.SCROLL_FORWARD);
        }
      }
    }
    if (indexInList == 0) {
      if (hasMoreBefore()) {
        if (tableControl instanceof TableControl) {
          tableControl.canLoadMoreRows = false;
          Logger.getInstance().debug("TableAdapter::GetMoreRows  PREVIOUS, Index-1=%d",(indexInList - 1));
          tableControl.requestRows(indexInList-1, GuiEnums.ScrollDirection.SCROLL_BACKWARD);
        }
      }
    }
  }

  /**
   * The column is taken from the focused cell's place in its own row (the first column when no
   * cell is focused), and the same column is picked in the tapped row; that cell's control gets event 2001 and then a mouse-down is sent
   * with the last recorded touch.
   */
  View.OnClickListener rowClickListener = new View.OnClickListener() {
      public void onClick(View view)
      {
          Integer rowNum = (Integer) view.getTag();
          Logger.getInstance().debug("TableAdapter::onClick  Row=%d", rowNum);
          if (rowNum == null) {
              return;
          }
          // a focused cell's linked view names the column; with none (a table that is not editable
          // keeps focus off its cells) the tapped row's first cell, as dispatchRowEvent takes
          View dataView = ViewUtils.getFocusedView();
          dataView = dataView != null && dataView.getTag() instanceof ViewTag ? ((ViewTag) dataView.getTag()).getLinkedView() : null;
          if (dataView == null)
              dataView = ((ViewGroup) view).getChildAt(0);
          if (dataView == null || dataView.getTag() == null) {
        	  return;
          }
	        
          // Cells whose control key has a negative line are ignored.
          if (((ViewTag)dataView.getTag()).getControlKey().getLine() < 0)
        	  return;
          
          // The focused cell's position among its parent's children is the column index; a cell
          // with no parent counts as column 0.
          int focusedIndex = 0;
          ViewGroup dataParent = (ViewGroup)dataView.getParent();
          if (dataParent != null)
        	  focusedIndex = dataParent.indexOfChild(dataView);
            
          // A cell its parent does not list as a child gives no column.
          if (focusedIndex == -1)
        	  return;
          
          // The ListView holds only the visible rows, so the row position becomes a child index by
          // subtracting the first visible position; row 25 with row 20 at the top is child 5.
          View tableView = ((ListView) view.getParent()).getChildAt(rowNum - ((ListView) view.getParent()).getFirstVisiblePosition());
          if (tableView == null) {
        	  return;
          }
          if (!(tableView instanceof RelativeLayout)) {
        	  return;
          }	        
          tableView =((RelativeLayout) tableView).getChildAt(focusedIndex);
          if (tableView == null) {
              return;
          }
          
          ViewTag viewTag = (ViewTag) tableView.getTag();
          try {
        	  // The internal event is queued with the tapped row number before the mouse-down is
        	  // dispatched; a failure in either is only printed.
        	  ClientContext.getInstance().getEventsManager().addInternalEvent((ControlBase)viewTag.getControlKey().getControl(), rowNum, 2001, true);
        	  EventDispatcher.dispatchEvent(ControlEventHandler2.EventType.MOUSE_DOWN, tableControl, lastTouchEvent);
          } catch (Exception e) {

              e.printStackTrace();
          }
      }
  };
    
    /**
     * While the table reports scrolling, including the short time after a scroll ends, long
     * presses are consumed so no context menu opens; otherwise the press is only logged and false
     * lets the registered context menu appear.
     */
    View.OnLongClickListener rowLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (tableControl.isScrolling()) {
                return true;
            }
            Integer rowNum;
            if (view instanceof RelativeLayout) {
                rowNum = (Integer) view.getTag();
            } else {
                rowNum = (Integer) ((View) view.getParent()).getTag();
            }
            Logger.getInstance().debug("TableAdapter::onLongClick  Row=%d view=%s", rowNum, view);
            return false;
        }
    };
    
    View.OnTouchListener rowTouchListener = new View.OnTouchListener() {       
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Only the event is remembered; returning false lets the touch go on to the click
        // handling.
        lastTouchEvent = event;
        return false;
      }
   };
   
  Context context;
  

  @Override
  public int getViewTypeCount() {
    // One view type: every row uses the same listitem layout, so any recycled view can serve any
    // position.
    return 1;
  }
}
