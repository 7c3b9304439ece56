/*
 * Handles menu events for views. When a menu opens, it shows the context menu if the control
 * behind the view has a private menu. When an item is selected, it passes the item and the form's
 * window to the menu selection logic. When a form is disposed, it detaches the form's private,
 * main and context menus from it. ControlDataStore maps each view or object to its ControlKey,
 * which supplies the model, the row index and the window, and getInstance lazily creates and then
 * returns one shared instance.
 */
package com.torrazo.unipaas.gui.low;

import android.view.View;

import com.torrazo.controls.MgNavigationDrawer;
import com.torrazo.controls.MyForm;
import com.torrazo.core.EmptyWindow;
import com.torrazo.richclient.control.ClientControl;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.Menu2;
import com.torrazo.unipaas.management.gui.MenuItem2;
import com.torrazo.unipaas.management.gui.MgMenu;

import java.util.Iterator;

/**
 * this class handles menu events
 */
public class MenuEventHandler extends ControlEventHandler2 {

	private static MenuEventHandler instance = null;

	public static MenuEventHandler getInstance() {
		if (instance == null) {
			instance = new MenuEventHandler();
		}
		return instance;
	}

	@Override
	public void handleEvent(EventType eventType, Object hostContainer, Object data) {
		switch (eventType) {
		case MENU_OPENING:
			// check for private menu
			ControlDataStore cache2 = ((ControlDataStore) ControlDataStore.getInstance());
			ControlKey ctrl = cache2.findInfo((View) hostContainer);
			// The context menu opens only when the log reports a private menu for this model and
			// row. It is opened on the host view of the given view, not on the view itself.
			if (ctrl != null && com.torrazo.unipaas.Log.hasPrivateMenu(ctrl.getModel(), ctrl.getIndex())) {
				View gview = ((View) hostContainer);
				ViewUtils.openContextMenu(ViewUtils.getHostView(gview));
			}

			break;
		case MENU_ITEM_SELECTED:
			onMenuItemSelected(hostContainer);
			break;
		case DISPOSED:
			ControlDataStore cache = ((ControlDataStore) ControlDataStore.getInstance());
			ControlKey ctrlKey = cache.findInfo(hostContainer);
			// An object that is not in the data store is ignored on disposal.
			if (null == ctrlKey)
				return;
			// Only a MyForm releases its menus. Its context is cast to EmptyWindow to reach the
			// form data that the menus were attached to.
			if (hostContainer instanceof MyForm) {
				EmptyWindow wnd = (EmptyWindow) ((MyForm) hostContainer).getContext();
				MgMenu menuPrivate = (MgMenu) com.torrazo.unipaas.Log.getPrivateMenu((Object) wnd.getFormData());
				MgMenu menuMain = (MgMenu) com.torrazo.unipaas.Log.getMainMenu((Object) wnd.getFormData());
				MgMenu menuContext = (MgMenu) com.torrazo.unipaas.Log.getContextMenu((Object) wnd.getFormData());
				if (null != menuPrivate) {
					Iterator<MenuItem2> menuitr = menuPrivate.itemIterator();
					while (menuitr.hasNext()) {
						MenuItem2 currMenuItem = menuitr.next();
						currMenuItem.removeFromForm(wnd.getFormData(), GuiEnums.MenuStyle.MENU_STYLE_CONTEXT);
					}
					menuPrivate.setControlHandle((ClientControl) wnd.getFormData(), GuiEnums.MenuStyle.MENU_STYLE_CONTEXT, null);
				}

				// The identity checks skip a menu already handled above, so a menu that serves as
				// more than one of private, main and context is detached from the form only once.
				if (null != menuMain && menuMain != menuPrivate) {
					Iterator<MenuItem2> menuitr = menuMain.itemIterator();
					while (menuitr.hasNext()) {
						MenuItem2 currMenuItem = menuitr.next();
						currMenuItem.removeFromForm(wnd.getFormData(), GuiEnums.MenuStyle.MENU_STYLE_CONTEXT);
					}
					menuMain.setControlHandle((ClientControl) wnd.getFormData(), GuiEnums.MenuStyle.MENU_STYLE_CONTEXT, null);
				}

				if (null != menuContext && (menuContext != menuPrivate && menuContext != menuMain)) {
					Iterator<MenuItem2> menuitr = menuContext.itemIterator();
					while (menuitr.hasNext()) {
						MenuItem2 currMenuItem = menuitr.next();
						currMenuItem.removeFromForm(wnd.getFormData(), GuiEnums.MenuStyle.MENU_STYLE_CONTEXT);
					}
					menuContext.setControlHandle((ClientControl) wnd.getFormData(), GuiEnums.MenuStyle.MENU_STYLE_CONTEXT, null);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Finds the view whose ControlKey carries the window: a form is used as is, a drawer gives its
	 * form, and any other view gives its parent. Any other object is taken as a menu item, and its
	 * adapter's control is looked up for its first stored view, whose parent is the menu view.
	 */
	private View resolveView(Object target) 
	{
		View view = null;
		if (target instanceof MyForm) 
		{
			view = (View) target;
		} 
		else if (target instanceof MgNavigationDrawer) 
		{
			view = ((MgNavigationDrawer) target).getForm();
		}
		else if(target instanceof View)
		{
			view = (View)((View)target).getParent();
		}
		else
		{
			ControlDataStore cache = ControlDataStore.getInstance();
			ControlKey ctrlKey = cache.findInfo(target);// get menu view from
														// menu item
			ControlAdapter ctrlAdapter = ctrlKey.getAdapter();
			View ctrlView = (View) cache.getFirstValue(ctrlAdapter.getControl());
			View menuView = (View) ctrlView.getParent();
			view = (View) menuView;
		}
		return view;
	}

	/**
	 * handles the selection of a menu item
	 * 
	 * @param source
	 *            the selected item view
	 */
	private void onMenuItemSelected(Object source) {
		// The source view's tag carries the selected menu item, and without one nothing happens.
		ViewTag tag = (ViewTag) ((View) source).getTag();
		Menu2 menu = (Menu2) tag.getSelectedMenuItem();
		if (menu == null)
			return;

		View view = resolveView(source);
		ControlDataStore cache = ControlDataStore.getInstance();
		// The window comes from the key of the view found by resolveView, not from the source item
		// itself.
		ControlKey info = cache.getViewInfo(view);
		ClientControl window = info.getWindow();

		com.torrazo.unipaas.Log.onMenuSelection(menu, window, false);

	}

}
