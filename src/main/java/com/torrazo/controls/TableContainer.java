/*
 * Hosts a table's header section and its ListView, binds the list to a TableAdapter over its own
 * items list, and turns list scrolling into table state. bindTable must run before layout or
 * scrolling, since it creates the adapter, finds the owning TableControl two parents above the
 * list and installs the scroll listener. When a scroll settles it stores the new top row,
 * refreshes the table manager's scroll state, asks the adapter for more rows at either visible end
 * of a user-started scroll, and after half a second on a background thread clears the scrolling
 * flag. Trackball moves and down-key presses mark a focus move that makes the next scroll callback
 * queue event 2001 for the top row.
 */
package com.torrazo.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.core.R;
import com.torrazo.richclient.ClientContext;
import com.torrazo.unipaas.Bridge;
import com.torrazo.unipaas.gui.low.BaseControl;
import com.torrazo.unipaas.gui.low.BorderFocusTextBox;
import com.torrazo.unipaas.gui.low.ControlDataStore;
import com.torrazo.unipaas.gui.low.TableRowList;
import com.torrazo.unipaas.gui.low.ViewTag;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.util.Logger;

import java.util.ArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TableContainer extends LinearLayout{
	
	TableHeaderLayout headerLayout = null;
	ListView listView = null;
	TableAdapter adapter;
	
	/**
	 * Set by trackball moves and down-key presses; read and cleared by the next onScroll callback.
	 */
	boolean focusMoved;
	public boolean userScrolling; //used to distinguish between scrolling done by ListView automatic and scrolling done by user 
	 
	final int touchRequestCode=101;
	final int alternateRequestCode=102;
	private boolean scrollingInProgress=false;  //true while the user scrolls and for a short time after the scrolling finished
	private Object lock;
	private int revision;
	private ScheduledThreadPoolExecutor scrollExecutor;
	/**
	 * Pending reset of scrollingInProgress; canceled when a new touch scroll starts so the flag
	 * stays set during it.
	 */
	private ScheduledFuture<?> scrollResetTask;
    
	/**
	 * Backing list handed to the TableAdapter in bindTable; created by initState in both
	 * constructors.
	 */
	public ArrayList<TableRowList> items;
	private TableControl tableControl;
    
	public TableContainer(Context context) {
		super(context);
		initState();
	}
	
	public TableContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initState();
	}

	 public boolean isScrolling() {
		return scrollingInProgress;
	}

	public void removeItem(TableRowList item) {
		adapter.removeItem(item);
	}

	static int headerSectionId=R.id.headersection;
	static int listItemsId=R.id.lstItems;
	
	public void setSmoothScrollbarEnabled(boolean e){
		ListView listView=(ListView)findViewById(listItemsId);
		listView.setSmoothScrollbarEnabled(e);
	}
	
	public void addHeaderView(View view){
		// Header views take their own width and fill the header's height.
		headerLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}
	
	public ListView getListView() {
		// The list is looked up once and cached.
		if (listView == null){
			listView=(ListView)findViewById(listItemsId);
		}
		return listView;
	}
	
	public TableAdapter getAdapter2(){
		return adapter;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// the rows a page holds come from the list's height and the row height once it is laid out
		Bridge.onTableLayout(ControlDataStore.getInstance().findInfo(this).getModel(), tableControl.getVisibleCount());
	}
	
	public LinearLayout getTableHeaderLayout() {
		if (headerLayout == null){
			headerLayout=(TableHeaderLayout)findViewById(headerSectionId);
		}
		return headerLayout;
	}
	
	public void bindTable(TableControl table, Context context) {
		adapter = new TableAdapter(getContext(), 0, items);
		adapter.setTableControl(table);
		getListView().setAdapter(adapter);
		// Requires the list's grandparent to be a TableControlUnlimitedItems; this is the table
		// the scroll listener and onLayout use.
		tableControl = (TableControlUnlimitedItems) getListView().getParent().getParent();
		focusMoved = false;
		
        // set the list's scroll listener
		getListView().setOnScrollListener(new AbsListView.OnScrollListener()  {
		    
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {			
				if(getListView().getChildAt(0) != null){
					// Pull-to-refresh is enabled only when the first child sits exactly at the top
					// and no rows exist before the loaded ones.
					boolean isFirstViewVisible =  ((getListView().getChildAt(0).getTop() == 0) && (!adapter.hasMoreBefore()));
					tableControl.getSwipeRefreshLayout().setEnabled(isFirstViewVisible); //enable swipe to refresh, only when first view is visible and has no more records before
				}
				// A key or trackball focus move makes the topmost visible row send event 2001 for
				// its first cell; the flag is cleared after every scroll callback either way.
				if(focusMoved){			
					dispatchRowEvent((RelativeLayout)view.getChildAt(0));
				}
				focusMoved = false;
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// On idle, descendants may take focus again, and the top row's position and pixel
				// offset are saved before the manager refreshes its scroll state.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					((ViewGroup)getListView().getParent()).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
					tableControl.setTopIndex(getListView().getFirstVisiblePosition(), false);
					// a list that shows no rows has no first row to measure
					if(getListView().getChildAt(0) != null)
						tableControl.setTopIndexDistanceFromTop(getListView().getChildAt(0).getTop());
					// A failure refreshing the scroll state is only printed, so the rest of the
					// idle handling still runs.
					try {
						tableControl.getTableManager().refreshScrollState();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if(scrollExecutor == null){
						scrollExecutor = new ScheduledThreadPoolExecutor(1);
						// its thread ends once no reset is pending; the next reset starts another
						scrollExecutor.setKeepAliveTime(1, TimeUnit.SECONDS);
						scrollExecutor.allowCoreThreadTimeOut(true);
					}

					// scrollingInProgress stays true for 500 ms after the scroll ends, and the
					// adapter's long-click handler consumes long presses in that window.
					scrollResetTask = scrollExecutor.schedule(resetScrollTask, 500, TimeUnit.MILLISECONDS);

					Logger.getInstance().debug("MyList::onScrollStateChanged  SCROLL_STATE_IDLE");
					
					ListAdapter adapter = getListView().getAdapter();
					if(adapter instanceof TableAdapter){
						int firstPosition = getListView().getFirstVisiblePosition();
						int numOfVisibleItems = getListView().getChildCount();				
						
						// Only scrolls the user started load more rows; loadMoreRows acts only
						// when the given index is the first or last adapter position. For example,
						// first=40 with 10 children checks 40 and 49, the first and last rows shown.
						if(userScrolling){
							// request more rows when the visible range touches either end of the list
							TableAdapter ta = (TableAdapter)adapter;
							ta.loadMoreRows(firstPosition);
							ta.loadMoreRows(firstPosition + numOfVisibleItems - 1);
						}
					}
					// Cleared after each idle, so only a scroll started by touch loads rows when
					// it settles.
					userScrolling = false;
					((EmptyWindow)CoreApplication.getInstance().currentActivity).pendingFlag = true;
				}						  		  
				else if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
					((ViewGroup)getListView().getParent()).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
					((EmptyWindow)CoreApplication.getInstance().currentActivity).pendingFlag = false;					
					//check if a text box has the focus
					if ((CoreApplication.getInstance().currentActivity.getCurrentFocus() instanceof MgTextBox)) {										
	                    // A text box being edited in this table keeps its typed text: the text is
	                    // stored on the edited control and focus moves to the current form before
	                    // the rows scroll away.
	                    String inlineData = ((MgTextBox)CoreApplication.getInstance().currentActivity.getCurrentFocus()).getText().toString();
	                    BaseControl control = tableControl.getTableManager().getEditedControl();
	                    if (control != null && control instanceof BorderFocusTextBox && control.getControlsManager().control == tableControl) {
	                    	((BorderFocusTextBox)control).setInlineText(inlineData);
	                        CoreApplication.getInstance().g_Forms.get(CoreApplication.getInstance().g_FormNumber).requestFocus();
	                    }																
					}
										
					// Set when a touch scroll starts and cleared only by resetScrollTask.
					scrollingInProgress = true;
					//clear previous reset request
					if(scrollResetTask != null){
						// Canceling the earlier reset keeps a half-second timer from a previous
						// scroll from clearing the flag in the middle of this one.
						scrollResetTask.cancel(true);
					}
					
					Logger.getInstance().debug("MyList::onScrollStateChanged  SCROLL_STATE_TOUCH_SCROLL");
					userScrolling = true;						
					//hide the keyboard while the user scrolls
					InputMethodManager inputMethodManager = (InputMethodManager)CoreApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden for the window the list belongs to.
					inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(),0);					
				}
			}
        });
	}
	
	/**
	 * Runs on the executor's thread, not on the UI thread.
	 */
	Runnable resetScrollTask = new Runnable() {
		
		@Override
		public void run() {			
			scrollingInProgress = false;					 
		}
	};	
	
	/**
	 * Queues event 2001 for the row's first cell with the row position from its tag; a null row, a
	 * row without a tag or a row without children is skipped.
	 */
	private void dispatchRowEvent(RelativeLayout rowLayout){
		if (rowLayout == null) return;
		Integer rowNum = (Integer)rowLayout.getTag();
		if(rowNum == null){
			return;
		}
		View firstChild = rowLayout.getChildAt(0);
		if(firstChild != null){
			ViewTag viewTag = (ViewTag)firstChild.getTag();
			try {
				ClientContext.getInstance().getEventsManager().addInternalEvent((ControlBase)viewTag.getControlKey().getControl(), rowNum, 2001, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shared by both constructors; items must exist before bindTable hands it to the adapter.
	 */
	private void initState(){
		lock = new Object();
		revision = 0;
		items = new ArrayList<TableRowList>();
	}

	public void noOp(){
	}
    
	@Override
	public boolean dispatchTrackballEvent(android.view.MotionEvent event){
		// Only trackball moves count as a focus move; other trackball actions pass through
		// unchanged.
		if(event.getAction() == MotionEvent.ACTION_MOVE)
			focusMoved = true;
		return super.dispatchTrackballEvent(event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
			focusMoved = true;
		return super.onKeyDown(keyCode, event);
	}
    
	@Override
	protected void onVisibilityChanged(View changedView, int visibility){
		super.onVisibilityChanged(changedView, visibility);		
		
		// The tag must be a ViewTag; its ignoresVisibility flag decides which changes are passed
		// to the header and list.
		ViewTag tag = (ViewTag)getTag(); 
		boolean ignoreVisibility = tag.ignoresVisibility();
		
		// Becoming visible re-shows header and list only when visibility is ignored, becoming
		// invisible hides them only when it is not, and GONE changes neither.
		switch(visibility){
		case View.VISIBLE:
			if(ignoreVisibility){
				headerLayout.setVisibility(View.VISIBLE);
				getListView().setVisibility(View.VISIBLE);
			}
			break;
		case View.GONE:
			// ignore
			break;
		case View.INVISIBLE:
			if(ignoreVisibility == false){
				headerLayout.setVisibility(View.INVISIBLE);
				getListView().setVisibility(View.INVISIBLE);				
			}
			break;
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Walks up through enclosing layouts and scroll views and tells each vertical scroll on
		// the way not to intercept this gesture, so vertical drags reach the list; horizontal
		// scrolls are passed without a request.
		View parent = (View) getParent();

		while(parent instanceof BaseControlLayout 
		|| parent instanceof MgVerticalScroll || parent instanceof MgHorizontalScroll){
		  if(parent instanceof MgVerticalScroll)
		    ((MgVerticalScroll)parent).requestDisallowInterceptTouchEvent(true);
		  parent = (View) parent.getParent();
		}
		return super.onInterceptTouchEvent(ev);
	}
}
