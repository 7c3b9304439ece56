package com.torrazo.core;

import Controls.com.torrazo.support.FormObservable;
import Controls.com.torrazo.support.GuiStateHolder;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuItemImpl;

import com.prirara.java.elemnts.Size;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.controls.MgGroupBox;
import com.torrazo.controls.MgHorizontalScroll;
import com.torrazo.controls.MgNavigationDrawer;
import com.torrazo.controls.MgTabControl;
import com.torrazo.controls.MgVerticalScroll;
import com.torrazo.controls.MgWebBrowser;
import com.torrazo.controls.MyForm;
import com.torrazo.controls.Subform;
import com.torrazo.controls.TableControl;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.GridForm;
import com.torrazo.richclient.monitor.FileUtils;
import com.torrazo.unipaas.Log;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.GuiEnums.ImageStyle;
import com.torrazo.unipaas.gui.GuiEnums.MenuStyle;
import com.torrazo.unipaas.gui.GuiEnums.TransitionType;
import com.torrazo.unipaas.gui.GuiValueHolder;
import com.torrazo.unipaas.gui.low.ControlDataStore;
import com.torrazo.unipaas.gui.low.ControlEventHandler2;
import com.torrazo.unipaas.gui.low.ControlEventHandler2.EventType;
import com.torrazo.unipaas.gui.low.ControlKey;
import com.torrazo.unipaas.gui.low.DefaultWindowHandler;
import com.torrazo.unipaas.gui.low.Filter;
import com.torrazo.unipaas.gui.low.FormEventHandler;
import com.torrazo.unipaas.gui.low.ImageUtils;
import com.torrazo.unipaas.gui.low.MenuEventHandler;
import com.torrazo.unipaas.gui.low.ViewTag;
import com.torrazo.unipaas.gui.low.ViewUtils;
import com.torrazo.unipaas.gui.Menu2.MenuItemType;
import com.torrazo.unipaas.management.gui.MgMenu;
import com.torrazo.unipaas.management.gui.MenuItem2;
import com.torrazo.util.DefaultColors;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

public class EmptyWindow extends AppCompatActivity {
    public Activity previousActivity;
    MyForm form;
    boolean wasPaused;
    int lastOrientation;
    TransitionType exitAnimation;
    
    MgMenu actionBarMenu;
    View contextMenuView = null;
    
    public MgWebBrowser webBrowser = null;

    public FormObservable formObservable = new FormObservable(); 
    
    public GuiStateHolder guiStateHolder = new GuiStateHolder();
    
    public Size windowSize = new Size();
    boolean pendingWidthChange = false;
    boolean pendingHeightChange = false;

    Uri galleryUri = null;

    boolean menuPending = false;
    Menu optionsMenu = null;
    
    public boolean pendingFlag = false;
    public FormControl formHandle =  null;

    private boolean showTitleBar = true;
    MgNavigationDrawer navigationDrawer = null;
    
    MgColor actionBarColor = null;
    MgColor titleColor = null;
    
    TableControl tableControl = null;
    
    public boolean isShowTitleBar() {
        return showTitleBar;
    }

    private void setShowTitleBar(boolean showTitleBar) {
        this.showTitleBar = showTitleBar;
    }

    /*
     * This method return the navigationDrawer
     */
    public MgNavigationDrawer getNavigationDrawer() {
        return navigationDrawer;
    }

    /**
     * @return the background color of the window: the background color of its form, or null
     *         while the form has none
     */
    public MgColor getWindowBackgroundColor() {
        return form != null ? form.getFormBackgroundColor() : null;
    }

    /**
     * @return the text color of the window: the title text color, or null while none is set
     */
    public MgColor getWindowForegroundColor() {
        MgColor color = getTitleTextColor();
        return (color != null && !color.isCustom()) ? color : null;
    }

    public MgColor getActionBarColor() {
        return actionBarColor;
    }
    
    /*
     * This method set the color for ActionBar
     */
    public void setActionBarColor(MgColor color) {
        if(color != null){
            actionBarColor = color;
            ((EmptyWindow)CoreApplication.getInstance().currentActivity).getSupportActionBar().setBackgroundDrawable(color.isCustom() ? new ColorDrawable(DefaultColors.DEFAULT_BACKGROUND) : new ColorDrawable(Color.argb(getActionBarColor().getAlpha(), getActionBarColor().getRed(), getActionBarColor().getGreen(), getActionBarColor().getBlue())));
            //sets the color for status bar based on color of action bar
            if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP))
                applyStatusBarColor();
            
            applyColorsToTabControl(true);
        }
    }
    
    //Sets the colors for status bar for api >= 21
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyStatusBarColor(){
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The status bar uses the action bar color darkened to 80% per channel, e.g. red 200
        // becomes 160; alpha is kept.
        getWindow().setStatusBarColor(Color.argb(getActionBarColor().getAlpha(), 
                (int)(getActionBarColor().getRed() * 0.8), (int)(getActionBarColor().getGreen() * 0.8), (int)(getActionBarColor().getBlue() * 0.8)));
    }
    
    /*
     * This method sets the title of the activity and reapplies the title color
     */
    public void setActivityTitle(String title){
        getSupportActionBar().setTitle(title);
        setTitleColor(getTitleTextColor());
    }

    public MgColor getTitleTextColor() {
        return titleColor;
    }
    
    public void setTitleColor(MgColor color) {
        if(color != null){
            titleColor = color;
            ActionBar actionBar = getSupportActionBar();
            Spannable text = new SpannableString(actionBar.getTitle());
            // A custom title color falls back to black.
            int titleTextcolor = titleColor.isCustom() ? Color.BLACK :
                Color.argb(titleColor.getAlpha(),titleColor.getRed(), titleColor.getGreen(), titleColor.getBlue());
            // The span covers the whole current title, so it must be reapplied after each title
            // change, as setActivityTitle does.
            text.setSpan(new ForegroundColorSpan(titleTextcolor), 0, actionBar.getTitle().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(text);
            
            applyColorsToTabControl(false);
        }
    }
    
    
    /**
     * Set the colors of TabControl if not predefined 
     * 
     * @param isBackGroundColor true to apply the action bar color to the TabControl background,
     *                          false to apply the title color to the tab text.
     */
    private void applyColorsToTabControl(boolean isBackGroundColor) {
        // Child index 1 is taken as the position of a tab control placed under the action bar; any
        // other layout is left untouched.
        if (form.getChildAt(1) != null && form.getChildAt(1) instanceof MgTabControl) {
            MgTabControl tabControl = (MgTabControl) form.getChildAt(1);
            //If the background color of tabControl is not predefined then apply color of actionbar to it
            if (isBackGroundColor) {//apply background color if predefined color is not set
                // Only a tab control without its own color, or with a custom one, follows the
                // action bar color.
                if (tabControl.getBackgroundColor() == null || tabControl.getBackgroundColor().isCustom())
                    ((MgTabControl) form.getChildAt(1)).applyBackgroundColor(getActionBarColor());
            } else {//apply tab text color if predefined color is not set
                if (tabControl.getTabTextColor() == null || tabControl.getTabTextColor().isCustom())
                    ((MgTabControl) form.getChildAt(1)).applyTabTextColor(getTitleTextColor());
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Without a view recorded by onCreateContextMenu there is nothing to run the action
        // against, so the selection is reported as not handled.
        if (contextMenuView == null)
            return false;

        runMenuAction(item.getItemId(), contextMenuView);
    	
    	return super.onContextItemSelected(item);
    }

    private MgMenu buildMenu(View v, MenuStyle menuStyle) {
        MgMenu menu = null; 
         
        switch (menuStyle) {
            case MENU_STYLE_CONTEXT:
                if (v == null)
                    //context menu for the form
                    menu = (MgMenu) Log.getContextMenu(getFormData());
                else if (v instanceof MyForm)
                    menu = (MgMenu) Log.getContextMenu(getFormData());
                else//control
                    menu = (MgMenu) Log.getContextMenu(((ViewTag)v.getTag()).getInfo().getMenu());
                break;
            case MENU_STYLE_ACTION_BAR:
                menu = (MgMenu) Log.getActionBarMenu(getFormData());
                break;
            case MENU_STYLE_NAVIGATION_DRAWER:
                menu = (MgMenu) Log.getDrawerMenu(getFormData());
                break;
        }
        return menu;
    }
    
    /**
     * Finds the selected menu item in the action bar menu or the context menu and raises the selection event.
     * @param menuItemId id of the selected menu item
     * @param v the view the menu belongs to
     */
	public void runMenuAction(int menuItemId, View v)  {
	    try {
	        MenuItem2 currentMenuItem = null;
	        // The action bar menu is searched first; the context menu is rebuilt and searched only
	        // when the id is not found there.
	        if (actionBarMenu != null)
	            currentMenuItem = findMenuItem(actionBarMenu, menuItemId);
	        if (currentMenuItem == null) //check in context menu  
	            currentMenuItem = findMenuItem(buildMenu(v, MenuStyle.MENU_STYLE_CONTEXT) , menuItemId);
            ((ViewTag) v.getTag()).setSelectedMenuItem(currentMenuItem);
            MenuEventHandler.getInstance().handleEvent(EventType.MENU_ITEM_SELECTED, v, null);
	    } catch (Exception ex) {
	         ex.printStackTrace();
	    }
	    
	}
	
	private MenuItem2 findMenuItem(MgMenu menu, int menuItemId) {
	    MenuItem2 currentMenuItem = null;
        Iterator<MenuItem2> it = menu.itemIterator();
        while (it.hasNext()) {
            MenuItem2 menuItem = it.next();
            
            if (menuItem.getId() == menuItemId){
                currentMenuItem = menuItem;
                break;
            }
        }
	
        return currentMenuItem;
	}
    /**
     * menu style can be context menu(right click popup menu), action bar menu, navigation drawer menu.
     * the styles are only differing in the menu item showAsAction setting, we are not adding separators to the active bar
     */
    public void addMenuItems(Menu menu, MgMenu currentMenu, MenuStyle menuStyle) {
        if (currentMenu == null)
            return;
        
        Iterator<MenuItem2> it = currentMenu.itemIterator();
        // New items are appended after any that already exist, so itemNum starts at the current
        // size and tracks the index of the item just added.
        int itemNum = menu.size();
        while (it.hasNext()) {
            MenuItem2 menuItem = it.next();
            
            String text = menuItem.getName();
            int itemId = menuItem.getId();
            // Separators, submenus, and hidden or disabled items are skipped, so itemNum only
            // advances for items actually added.
            if (!menuItem.isVisible() || menuItem.getItemType() == MenuItemType.SEPARATOR || menuItem.getItemType() == MenuItemType.MENU || 
                    !menuItem.isEnabled())
                continue;
            
            menu.add(Menu.NONE , itemId, Menu.NONE, ViewUtils.stripAmpersand(text));
            android.view.MenuItem item = menu.getItem(itemNum);
            // Only enabled items reach this point, so this always enables the item.
            item.setEnabled(menuItem.isEnabled());
            
            if (menuStyle == MenuStyle.MENU_STYLE_ACTION_BAR) {
                item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (menuItem.getImageFile() != null) {
                    int actionBarHeight = this.getSupportActionBar().getHeight();
                    Drawable icon = ImageUtils.loadCachedDrawable(menuItem.getImageFile(), true, actionBarHeight, actionBarHeight, 
                            ImageStyle.CTRL_IMAGE_STYLE_SCALE_FIT, true);
                    item.setIcon(icon);
                }
            }                
                    
            ++itemNum;
        }
        
    }

    /**
     * Called when a context menu for the view is about to be shown.
     * Unlike onCreateOptionsMenu, this will be called every time the context menu is about to be shown.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // A long press on the form's wallpaper image is treated as a long press on the form
        // itself.
        if (v instanceof ImageView)//if it's the wallpaper
            if(form.getWallpaper() == v)
                v = form;

        //Create context menu for control
        ControlKey key = ControlDataStore.getInstance().findInfo(v);
        // Views without stored control data get no context menu.
        if(key == null || v instanceof Subform)// no context menu for subforms
            return;

        if(v instanceof TableControl || v instanceof MgGroupBox){
            // Tables and Groups are not checked for a context menu here
        }
        else{
            //If there is not context menu to show then dont create it
            FormControl formHandle = (FormControl)key.getModel();
            boolean hasContextMenu = false;
            try {
                hasContextMenu = formHandle.hasContextMenu(false, false);
                // The form's context menu holds predefined system items, so it is treated as
                // always having a menu.
                if (v instanceof MyForm) {//form's context menu holds only these predefined system items
                    hasContextMenu = true;
                }

                if (!formHandle.canShowMenu() || !hasContextMenu) {
                    menu.clear();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // add context menu to the menu
            MenuEventHandler.getInstance().handleEvent(EventType.MENU_OPENING, v, null);

            addContextMenuItems(menu, v);

            // Recorded only after the items were added, for onContextItemSelected to use.
            contextMenuView = v;
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * This hook is called whenever an item in your options menu is selected. If you return false from the menu callback, you will receive the item specific
     * callback whereas returning true from the options item callback will not result in a call to the item specific callback. If you do not handle the menu
     * selection specifically in either of the callbacks, then the unselected event handling will proceed until it is either handled or it hits the options
     * item which defaults to a false value.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (getNavigationDrawer() != null && getNavigationDrawer().getToggle().onOptionsItemSelected(item))
            return true;

        runMenuAction(item.getItemId(), form);
        return super.onOptionsItemSelected(item);
    }

    /**
     * This callback is called only the first time the options menu is displayed for the activity. 
     * Save the menu reference in class variable. Then build the action bar menu once the action bar has a height.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	boolean result = super.onCreateOptionsMenu(menu);

    	try {
    		optionsMenu = menu;
		    // Action bar icons are scaled to the bar height, so with a zero height the menu waits
		    // for the first global layout pass.
		    if(this.getSupportActionBar().getHeight() != 0)//we have a non-zero height
	            buildActionBarMenu(menu, null); //the menu is inflated, now we can populate it
	        else//we have to wait for the layout to update after onCreateOptionsMenu
	            menuPending  = true;

		    // The drawer menu is filled here regardless of whether the action bar menu was
		    // deferred.
		    populateNavigationDrawer();

    	}catch (Exception e)   {
    		e.printStackTrace();
		}
        return result;
    }

    /**
     * onPrepareOptionsMenu is called when we show the menu, or invalidateOptionsMenu is called explicitly
	 * Note.  When calling invalidateOptionsMenu(), onPrepareOptionsMenu() only gets called if the overflow menu is showing or being revealed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        
        try { 
        	// generate contextMenu items for the form
        	MenuEventHandler.getInstance().handleEvent(EventType.MENU_OPENING, form, null);
        	// Passing null builds the form's context menu; non-action items from the previous
        	// opening are removed first so items are not duplicated.
        	addContextMenuItems(menu, null);
        }

        catch (Exception e)   {
			e.printStackTrace();
		}
        
        return result;
    }
    
    /*
     * Called from onCreateOptionsMenu callback or when the activity layout is updated.
     */
    private void buildActionBarMenu(Menu menu, View v)  {
    	MgMenu menuItems = buildMenu(v, MenuStyle.MENU_STYLE_ACTION_BAR);
        addMenuItems(menu, menuItems, MenuStyle.MENU_STYLE_ACTION_BAR);
        actionBarMenu = menuItems;
    }

    /**
     * Removes the items that are not action buttons and adds the context menu items of the view (or of the form when the view is null).
     * @param menu the menu to fill
     * @param v the view whose context menu is added
     */
    private void addContextMenuItems(Menu menu, View v) {
    	MgMenu menuItems = buildMenu(v, MenuStyle.MENU_STYLE_CONTEXT);
    	
    	if (menuItems != null) {
            removeNonActionItems(menu);
            addMenuItems(menu, menuItems, MenuStyle.MENU_STYLE_CONTEXT);
    	}
    }
    
    /*
     * Remove menu items that did not request to be shown as action buttons.
     */
    private void removeNonActionItems(Menu menu) {
        // After a removal the following items shift down by one, so the index steps back to avoid
        // skipping the item that took its place.
        for (int i = 0; i < menu.size(); ++i) {
            android.view.MenuItem item = menu.getItem(i);
            // only the action bar's (appcompat) items can be action buttons: a context menu's are all removed
            if (!(item instanceof MenuItemImpl) || !((MenuItemImpl) item).requestsActionButton()) {
                menu.removeItem(item.getItemId());
                --i;//we have one item less now.
            }
        }
    }

	private void populateNavigationDrawer() {
		MgMenu menuItems = buildMenu(null, MenuStyle.MENU_STYLE_NAVIGATION_DRAWER);
		if (menuItems != null)
			getNavigationDrawer().setNavigationDrawerMenu(menuItems);
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        ViewUtils.hideKeyboard(getForm());
        if (this == CoreApplication.getInstance().currentActivity) {
        	try {
        		FormEventHandler.getInstance().onOrientationChanged(form, null);
        	}catch (Exception e)   {
    			e.printStackTrace();
    		}
        }
        
        pendingHeightChange = false;
        pendingWidthChange = false;
        super.onConfigurationChanged(newConfig);

        if (getNavigationDrawer() != null)
        	getNavigationDrawer().getToggle().onConfigurationChanged(newConfig);

        guiStateHolder.reset();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {	   
    	// Store the activity that was shown before the current one. 
        previousActivity = CoreApplication.getInstance().currentActivity;
        
        // Leaving the splash screen lets it follow the sensor orientation again.
        if(previousActivity instanceof SplashScreenActivity)
        	previousActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        CoreApplication.getInstance().currentActivity = this;

        Intent intent = getIntent();
        String formName = intent.getStringExtra("formName");
        boolean isPopup = intent.getBooleanExtra("isPopup", false);
        boolean isNavigationDrawer = intent.getBooleanExtra("isNavigationDrawer", false);

        setShowTitleBar(intent.getBooleanExtra("showTitleBar", true));

        // The extra holds the enum ordinal; 0, the default, selects the first TransitionType
        // value.
        exitAnimation = TransitionType.values()[intent.getIntExtra("exitAnimation", 0)];

        if (!TextUtils.isEmpty(formName))
            setTitle(formName);
                
        // The theme is set before super.onCreate so it applies to this activity's views.
        if (!isPopup)   {
            setTheme(R.style.AppTheme);
        }

        else	{
            getWindow().getAttributes().flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }

        // Window flags above are set before super.onCreate; the action bar is used only after it.
        super.onCreate(savedInstanceState);
        
        if (ClientContext.getInstance().getSecureSetting().equalsIgnoreCase("Y"))
        	//don't allow the contents of a screen to be visible and prevent screenshots
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        	        
        //set window background color
        ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setColor(DefaultColors.DEFAULT_BACKGROUND);

        getSupportActionBar().setBackgroundDrawable(colorDrawable);

        // Remove shadow below action bar
        getSupportActionBar().setElevation(0);
        if (!showTitleBar)
        	getSupportActionBar().hide();


        if (isNavigationDrawer)
			navigationDrawer = (MgNavigationDrawer) View.inflate(this, R.layout.navigation_drawer, null);
        else
        	getSupportActionBar().setHomeButtonEnabled(false);
                
        //store the default text colors of the current device theme
        EditText editText = new EditText(this);
        CoreApplication.getInstance().setDefaultTextBoxColor(editText.getTextColors().getDefaultColor());
        
        TextView textView = new TextView(this);
        CoreApplication.getInstance().setDefaultLabelColor(textView.getTextColors().getDefaultColor());

        // Wakes a thread waiting on this mutex for the activity to finish creation.
        synchronized (CoreApplication.getInstance().g_CreateFormMutex) {
            CoreApplication.getInstance().g_CreateFormMutex.notify();
        }

        // The form that opened this window gets its view here, and the GUI commands held for it run.
        DefaultWindowHandler.getInstance().onWindowCreated(this);
    }
    /**
     * A released Enter key is passed to the control event handler of the focused view as key code 13;
     * all other key events use the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	boolean handled = true;
    	
        // Only the release of Enter is rerouted; it reaches the control handler as key code 13 and
        // is reported as handled, while the press goes through normal dispatch.
        if (event.getAction() == KeyEvent.ACTION_UP &&
                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            KeyEvent key13 = new KeyEvent(event.getAction(), 13);
            com.torrazo.unipaas.gui.low.ControlEventHandler.getInstance().handleEvent(EventType.KEY_DOWN, getCurrentFocus(), key13);
        }
        else
        	handled = super.dispatchKeyEvent(event);
        
        return handled;
    }

    
    public void storeFormNumber(int formNumber) {
        // The first stored form number is kept; later calls do not overwrite it.
        if (getIntent().getIntExtra("FormNumber", -1) == -1)
            getIntent().putExtra("FormNumber", formNumber);
    }

    public void showForm() {
    	// The window is added back if it was dropped from the window list, e.g. after a low-memory
    	// removal.
    	if (!CoreApplication.getInstance().g_Windows.contains(this))//if currentForm was removed because application was running out of memory
            CoreApplication.getInstance().g_Windows.add(this);
    	
    	registerContextMenus(form);
    	
    	form.setTable(tableControl);

    	// Until the layout completes, the form fills its parent and the layout listener waits for
    	// the final size.
    	if (!form.isLayoutComplete())	{
    		ViewGroup.LayoutParams params = form.getLayoutParams();//we are already inside a LayoutParams           
    		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
    		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
    		form.setLayoutParams(params);

    		registerLayoutListener();
    	}

    	form.refreshLayout();
    }

    
    private void registerContextMenus(MyForm toRegister){
        // Registers the direct children and, for containers, their direct children; deeper
        // descendants are not registered.
        for (int i = 0; i < toRegister.getChildCount(); ++i) {
            if (toRegister.getChildAt(i) instanceof ViewGroup) {
                int countStack = ((ViewGroup) toRegister.getChildAt(i)).getChildCount();
                for (int j = 0; j < countStack; ++j) {
                    registerForContextMenu(((ViewGroup) toRegister.getChildAt(i)).getChildAt(j));
                }
            }
            registerForContextMenu(toRegister.getChildAt(i));
        }
    }	
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Record last user activity for session time out
        ClientContext.getInstance().recordActivity(GeneralUtils.getElapsedTime());

        // Back closes an open drawer first, then goes back in the web browser, and only then
        // raises BACK_PRESSED for the form; it is always consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK)   {
        	if(getNavigationDrawer() != null && getNavigationDrawer().isDrawerOpen(Gravity.LEFT))
        		getNavigationDrawer().closeDrawers();
        	else
        	{
        		if (webBrowser != null && webBrowser.canGoBack())       
        			webBrowser.goBack();
        		else {
                    int formNumInIntent = getIntent().getIntExtra("FormNumber", -1);  
                    if (CoreApplication.getInstance().g_FormNumber != null) {
                        // Only the topmost form, whose number matches the current form counter,
                        // reacts to Back.
                        if (formNumInIntent == CoreApplication.getInstance().g_FormNumber.intValue()) {
                            if (CoreApplication.getInstance().g_Forms.size() > formNumInIntent){
                                FormEventHandler.getInstance().handleEvent(EventType.BACK_PRESSED, form, null);
                            }
                        }
                    }
        		}
        	}
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }

    public GridForm getFormData() {
        // Null until a form is set.
        return form != null ? (GridForm)((ViewTag) form.getTag()).getInfo().getGridForm() : null;
    }

    public MyForm getForm()	{
        return form;
    }

    public void setForm(MyForm form) {
        this.form = form;
    }

    
    @Override
    protected void onDestroy() {
    	if(form != null){
    		form.release();
    	}

    	if (CoreApplication.getInstance().g_Windows.contains(this))
            CoreApplication.getInstance().g_Windows.remove(this);

        Runtime.getRuntime().gc();
        formObservable.deleteObservers();

        super.onDestroy();
    }

    /*
     * Updates the open form counters, disposes the form and applies the exit animation.
     */
    @Override
    public void finish() {
        // Counters and the current activity change only when this is the topmost form, so closing
        // a lower form leaves them unchanged.
        if (getIntent().getIntExtra("FormNumber", -1) == CoreApplication.getInstance().g_FormNumber.intValue()) {
            --CoreApplication.getInstance().g_openForms;
            --CoreApplication.getInstance().g_FormNumber;
            
            // Return to the activity that was shown before this one
            CoreApplication.getInstance().currentActivity = previousActivity;
        }

        if (form != null) {
        	FormEventHandler.getInstance().handleEvent(EventType.DISPOSED, form, null);
        	
        	try{
        		MenuEventHandler.getInstance().handleEvent(EventType.DISPOSED, form, null);
        	}catch (Exception e)   {
    			e.printStackTrace();
    		}
        	
        	disposeChildren(form);
        	
        	// remove the form from the global variable
        	CoreApplication.getInstance().g_Forms.remove(form);
        	formHandle =  null;
        }

    	super.finish();
    	
    	// A zero enter animation with the exit animation resource replaces the default transition.
    	if (exitAnimation != TransitionType.DEFAULT)
    		overridePendingTransition(0, TransitionType.getAnimationResource(exitAnimation, false));
    }
    
    /**
     * detach and dispatch the dispose event for each child view,
     * recursing into container controls, and release its drawables.
     * @param parent the container whose children are disposed
     */
    public static void disposeChildren(ViewGroup parent) {
    	// Children are always taken from index 0 because each is removed in turn; the loop ends
    	// when the container is empty.
    	while (parent.getChildCount() > 0) {
    		View child = parent.getChildAt(0);
   		
    		// Containers are emptied before their own dispose event is dispatched.
    		if (child instanceof MgGroupBox || child instanceof Subform || child instanceof TableControl || child instanceof MgVerticalScroll || child instanceof MgHorizontalScroll)
    			disposeChildren((ViewGroup) child);

    		ControlEventHandler2.dispatchEvent(EventType.DISPOSED, child, null);

    		// The tag is cleared together with its stored data so the view no longer points to
    		// control data.
    		if (child.getTag() != null) {
    		    ControlDataStore.getInstance().remove(child);
    		    child.setTag(null);
    		}
    		
    		parent.removeView(child);
    		
    		//Unbind drawables to reduce unreleased resources after remove screen.
    		releaseDrawables(child);
    	}
    }

    /** 
     * Detaches the callbacks of the view's image drawable and background drawable
     * so that they no longer hold a reference to the view.
     * @param v the view whose drawables are released
     */
    private static void releaseDrawables(final View v) {
    	Drawable toReleaseDrawable = null;
        if (v instanceof ImageView) {
            toReleaseDrawable = ((ImageView)v).getDrawable();
        }

        if(toReleaseDrawable != null)
        	toReleaseDrawable.setCallback(null);
        	
        toReleaseDrawable = null;
        if (v.getBackground() != null) {
            toReleaseDrawable = v.getBackground();
        }
        
        if(toReleaseDrawable != null)
        	toReleaseDrawable.setCallback(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 0 is the camera and 6709 the crop; both notify the camera/crop mutex in finally
        // so the waiting thread always resumes, even after an error.
        if (requestCode == 0 || requestCode == 6709) {
            synchronized (CoreApplication.getInstance().g_CameraCropMutex) {
                try {
                    GuiValueHolder mg_value = CoreApplication.getInstance().g_mg_value;
                    String external = CoreApplication.getInstance().getBaseContext().getExternalCacheDir().toString();
                    String extra = ClientContext.getInstance().getSessionId();
                    String file = "";
                    
                    if (requestCode == 0)
                        file = external + "/" + extra + "/camera.jpg";
                    else
                        file = external + "/" + extra + "/crop.jpg";

                    if (resultCode == RESULT_OK) {
                        mg_value.path = file;

                        // The file may not be readable as soon as the result arrives; it is polled
                        // up to 20 times at 200 ms, up to 4 seconds, and decoded only to test that
                        // it is complete.
                        for (int i = 0; i < 20; ++i) // wait 4 seconds with 0.2 sec intervals
                        {
                            Bitmap img = BitmapFactory.decodeFile(file);
                            if (img != null)
                            {
                                img.recycle();
                                break;
                            }
                            
                            Thread.sleep(200);
                        }
                    }
                    else {
                    	// Delete picture in cache folder
                    	FileUtils.deleteFile(file);
                    	mg_value.path = "";
                    }
                }
                catch(Exception e) {
                    Logger.getInstance().logException(e);
                }
                finally {
                    CoreApplication.getInstance().g_CameraCropMutex.notify();
                }
            }
        }
        else if (requestCode == 1) {
            synchronized (CoreApplication.getInstance().g_GalleryMutex) {
                GuiValueHolder mg_value = CoreApplication.getInstance().g_mg_value;
                // The path starts empty, so a cancel, missing permission or failure reports no
                // image.
                mg_value.path = "";
                try {
                    if (resultCode == RESULT_OK) {
                            galleryUri = data.getData();
                            
                            // Without read permission the selected image is not copied and the
                            // path stays empty.
                            if (com.torrazo.util.PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                String imagePath = resolveImagePath(galleryUri);// get the path for the selected image
                                String tmpFile = CoreApplication.getInstance().getBaseContext().getExternalCacheDir().toString() + "/" + ClientContext.getInstance().getSessionId() + "/gallery.jpg";
                                FileUtils.copyFileEnsuringParent(imagePath, tmpFile, true, true);
                                mg_value.path = tmpFile;
                            }
                    }
                }
                catch(Exception e) {
                    Logger.getInstance().logException(e);
                }
                finally {
                    // release client thread
                    CoreApplication.getInstance().g_GalleryMutex.notify();
                }
            }
        }
        else if (requestCode == 3 && Build.VERSION.SDK_INT >= 21) {
            synchronized (CoreApplication.getInstance().g_CameraCropMutex) {
                try {
                    if (resultCode == RESULT_OK) {
                        // A returned data string is passed on; otherwise the camera file opened
                        // earlier is used.
                        if (data != null && data.getDataString() != null)
                            CoreApplication.getInstance().FilePathCallback.onReceiveValue(new  Uri[] { Uri.parse(data.getDataString()) });
                        // for gallery images, for camera image need to use the opened file path when returned file is null
                        else
                        {
                            String path = CoreApplication.getInstance().getBaseContext().getExternalCacheDir().toString() + "/" + ClientContext.getInstance().getSessionId() + "/camera.jpg";
                            CoreApplication.getInstance().FilePathCallback.onReceiveValue(new  Uri[] { Uri.parse("file:" + path)});
                        }
                        // The callback is cleared after one delivery so it is not answered twice.
                        CoreApplication.getInstance().FilePathCallback = null;
                    }
                    else {
                        CoreApplication.getInstance().FilePathCallback.onReceiveValue(null);
                        CoreApplication.getInstance().FilePathCallback = null;
                    }
                }
                catch(Exception e) {
                    Logger.getInstance().logException(e);
                }
                finally {
                    CoreApplication.getInstance().g_CameraCropMutex.notify();
                }
            }
        }
    }

    /**
	 * resolveImagePath builds the actual path of the selected image. 
	 * Depending on the OS version, Android determines URI, which is then input to a method which 
	 * returns the relevant OS-specific path.
	 * @param uri
	 *            The input URI which Android determines.
	 * @return The real path (can be accessed by other apps) of the selected image
	 */
    public String resolveImagePath(Uri uri) {
    	String imagePath = "";
		// check if the OS is KitKat or above and if
		// the URI of the selected image is a document URI
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& (isDocumentUri(uri))) {
			// retrieve the path of the selected image
			imagePath = getDocumentImagePath(uri);
		} else if ("file".equals(uri.getScheme())) {
			// a file URI names the image's path itself; files in this app's own storage are not used
			String path = uri.getPath();
			if (path != null && !isAppPrivateFile(path))
				imagePath = path;
		} else {
			// Non-document URIs are resolved through the media DATA column.
			String[] queryFilter = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(uri, queryFilter, null, null, null);
			if (cursor != null) {
				// retrieve the path of the selected image
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				imagePath = cursor.getString(column_index);
			}
		}
		return imagePath;
    }
    
    private boolean isAppPrivateFile(String path) {
    	try {
    		String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
    		return new File(path).getCanonicalPath().startsWith(dataDir + File.separator);
    	} catch (IOException e) {
    		return true;
    	}
    }

    /**
	 * isDocumentUri method checks if the URI is a document URI (OS API 19 and above).
	 * @param uri
	 *            The URI of the selected image.
	 * @return true if the URI is a document URI, otherwise
	 *         false.
	 */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean isDocumentUri(Uri uri) {
    	return DocumentsContract.isDocumentUri(this, uri);
    }
    
    /**
	 * getDocumentImagePath method builds the path of selected image from the
	 * query result by retrieving the _ID. This method runs for OS API 19 and above.
	 * 
	 * @param uri
	 *            The URI of the selected image.
	 * @return The real path of the selected image.
	 */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String getDocumentImagePath(Uri uri){
    	String selectedImagePath = "";
    	String wholeID = DocumentsContract.getDocumentId(uri);
    	String[] column = { MediaStore.Images.Media.DATA };

    	// where id is equal to
    	String sel = MediaStore.Images.Media._ID + "=?";

		Cursor cursor;
		if (wholeID.indexOf(':') < 0) {
			// ids without a colon are not media ids, so the document itself is queried
			cursor = getContentResolver().query(uri, column, null, null, null);
		} else {
			// Split at colon, use second item in the array
			String id = wholeID.split(":")[1];
			cursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					column, sel, new String[] { id }, null);
		}

		int columnIndex = cursor.getColumnIndex(column[0]);

		// When no row matches, an empty path is returned.
		if (cursor.moveToFirst())
			selectedImagePath = cursor.getString(columnIndex);

		cursor.close();

		return selectedImagePath;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Filter filter = CoreApplication.getInstance().getFilter();
        
        if (filter != null)
            filter.setRunning(true);//when the user returns to the app, the filter should start to work       

        // The orientation saved in onPause is compared on resume.
        boolean isOrientationChanged = ((lastOrientation == getResources().getConfiguration().orientation) ? false : true);
        
        // Orientation changes that happened while paused are reported only on the resume that
        // follows the pause.
        if ((wasPaused) && (form != null))  {
        	// Avoid sending orientation messages from the background
            if (isOrientationChanged)   {
            	lastOrientation = getResources().getConfiguration().orientation;
            	try{
            		FormEventHandler.getInstance().onOrientationChanged(form, null);
            	}catch (Exception e)   {
        			e.printStackTrace();
        		}
            }
            
            wasPaused = false;
            form.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause()    {
        wasPaused = true;
        // Saved here so onResume can detect a rotation made while the activity was in the
        // background.
        lastOrientation = getResources().getConfiguration().orientation;

        Filter filter = CoreApplication.getInstance().getFilter();
        if (filter != null)
            filter.reset();//when the user leaves the app, the filter is reset
        
        ViewUtils.hideKeyboard(getCurrentFocus());
        super.onPause();
    }
    
    @Override
    public void onUserInteraction() {
        // Record last user activity for session time out
        ClientContext.getInstance().recordActivity(GeneralUtils.getElapsedTime());
        super.onUserInteraction();
    }
    
    /**
     * Placement calculations are performed once the layout is complete and both the width and the height of the content frame have changed.
     */
    ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout()    {
            // the content frame size is read on every layout pass
            View contentFrame = ViewUtils.getContentFrame(form);
            ViewUtils.setBackgroundCompat(ViewUtils.getContentFrame(form), form.getBackground());
            
            Size newSize = new Size(contentFrame.getWidth(), contentFrame.getHeight());

            Logger.getInstance().debug("EmptyWidnow::OnGlobalLayoutListener  globalLayoutSize(%d,%d) newSize(%d,%d) this=%s", windowSize.getWidth(), windowSize.getHeight(), newSize.getWidth(), newSize.getHeight(), form.getContext());
            
            // The size is compared before windowSize is overwritten below, so a change is seen
            // only when this pass's size differs from the previous pass's size.
            if (windowSize.isInitialized() && windowSize.getWidth() != newSize.getWidth())
                pendingWidthChange = true; 

            if (windowSize.isInitialized() && windowSize.getHeight() != newSize.getHeight())
                pendingHeightChange = true;

            // Wait until both the width and the height have changed.
            if (windowSize.isInitialized() && pendingWidthChange && pendingHeightChange) {
                Logger.getInstance().debug("EmptyWidnow::OnGlobalLayoutListener  ready for placement, this=%s", form.getContext());
            	
            	ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) form.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                form.setLayoutParams(params);

                // Both flags are cleared together so the next placement again needs a change in
                // both dimensions.
                pendingWidthChange = false;
                pendingHeightChange = false;
                
                // The form is ready for placement.
                formObservable.notifyLayoutReady();
                form.refreshLayout();
            }

            // Stored after the checks above so the next layout pass compares against this pass's
            // size.
            windowSize.setWidth(contentFrame.getWidth());
            windowSize.setHeight(contentFrame.getHeight());

            // onCreateOptionsMenu deferred the action bar menu while the bar had zero height; the
            // first layout pass gives it a height, so the menu is built here once.
            if (menuPending)
            {
                // Cleared before building so a failure while building does not make every later
                // layout pass retry it.
                menuPending = false;
                
                try {
                    buildActionBarMenu(optionsMenu, null);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    
    private void registerLayoutListener() {
    	View view = ViewUtils.getContentFrame(form);
    	if (view != null)
    		view.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

    }
    
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		if (getNavigationDrawer() != null)
			getNavigationDrawer().getToggle().syncState();
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        GuiValueHolder mg_value = CoreApplication.getInstance().g_mg_value;
        switch (requestCode) {
            case 201:
                synchronized (CoreApplication.getInstance().g_PermissionMutex) {
                    // An empty result array, as when the request is interrupted, counts as denied.
                    mg_value.permissionGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    CoreApplication.getInstance().g_PermissionMutex.notify();
                }
                break;
            case 202:
            	// When granted, the chooser is started with request 3 and its result is handled in
            	// onActivityResult; when denied, the pending callback gets null and is cleared.
            	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	    startActivityForResult(CoreApplication.getInstance().chooserIntent, 3);
            	}
            	else {
            	    CoreApplication.getInstance().FilePathCallback.onReceiveValue(null);
            	    CoreApplication.getInstance().FilePathCallback = null;
            	}
            	break;

        }
    }
    
    // Handles the intent of a clicked firebase notification
    @Override
    protected void onNewIntent(Intent intent) {
    	
    	try{
    		Bundle bundle = intent.getExtras();
    		// Intents without extras throw here and are ignored by the catch below.
    		if(bundle.getBoolean("firebaseNotification")){
                Class notificationClickReceiverClass = Class.forName(CoreApplication.getInstance().currentActivity.getApplicationContext().getPackageName()+".MyFirebaseNotificationClickReceiver");
        		Intent notificationClickIntent = new Intent(this, notificationClickReceiverClass);
        		sendBroadcast(notificationClickIntent);
    		}
    	}catch(Exception e){
    		//Fall through  to catch, means  this method  invoked  from some other source
    	}
    	
    }
    
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}	
}
