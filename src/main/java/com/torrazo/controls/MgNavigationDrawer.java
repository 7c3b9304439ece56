/*
 * A DrawerLayout that lists a menu's selectable items and reports a pick as a menu event once the
 * drawer has closed. setNavigationDrawerMenu keeps items that are neither separators nor submenus
 * and are visible and enabled. It records their labels, ids and icon names under consecutive list
 * positions. A click finds the menu item with the stored id, records it in the view tag, sets
 * itemPicked and closes the drawer. onDrawerClosed then sends MENU_ITEM_SELECTED, and
 * onDrawerOpened clears the flag, so a close without a pick sends nothing. The context must be an
 * EmptyWindow with a support action bar.
 */
package com.torrazo.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.torrazo.core.EmptyWindow;
import com.torrazo.core.R;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.Menu2;
import com.torrazo.unipaas.gui.low.ControlEventHandler2;
import com.torrazo.unipaas.gui.low.ImageUtils;
import com.torrazo.unipaas.gui.low.MenuEventHandler;
import com.torrazo.unipaas.gui.low.ViewTag;
import com.torrazo.unipaas.gui.low.ViewUtils;
import com.torrazo.unipaas.management.gui.MenuItem2;
import com.torrazo.unipaas.management.gui.MgMenu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MgNavigationDrawer extends DrawerLayout {

  /**
   * Maps an adapter row position to the id of the menu item shown there.
   */
  SparseIntArray menuItemIds = new SparseIntArray();
  /**
   * Holds image file names only for positions whose item has one, so a missing key means the row
   * has no icon.
   */
  SparseArray<String> itemIcons = new SparseArray<String>();
  /**
   * Refers to this drawer for the inner classes. It is assigned after setupToggle, but it is only
   * read when drawer or click events fire.
   */
  MgNavigationDrawer navigationDrawer = null;
  ListView drawerList = null;
  ArrayList<String> itemLabels = new ArrayList<String>();
  // Create drawer toggle
  private ActionBarDrawerToggle drawerToggle = null;
  MgMenu menu = null;
  public MgMenu getMenu() {
    return menu;
  }

  EmptyWindow window = null;
  /**
   * True when at least one row has an icon. Rows without one are then padded so that all texts
   * line up.
   */
  boolean hasIcons = false;
  // flag to understand if an item has been picked since trying to figure out if
  // the drawer was closed due to an item pick or it was the user.
  // we need to know that the drawer was closed due to an item picked since only
  // then we send MENU_ITEM_SELECTED.
  boolean itemPicked = false;
  private MyForm form;

  public MyForm getForm() {
    return form;
  }

  public void setForm(MyForm form) {
    this.form = form;
  }

  public MgNavigationDrawer(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The context must be an EmptyWindow, otherwise this cast throws.
    window = (EmptyWindow) context;
    ViewUtils.prepareView(this);
    setupToggle();
    navigationDrawer = this;

  }

  public ActionBarDrawerToggle getToggle() {
    return drawerToggle;
  }

  public void setupToggle() {
    drawerToggle = new ActionBarDrawerToggle(window, this,
        R.string.empty, R.string.empty) {

      /** Called when a drawer has settled in a completely closed state. */
      public void onDrawerClosed(View view) {
        // Gives focus back to the view that held it before the drawer opened.
        if (ViewUtils.getFocusedView() != null) {
          ViewUtils.getFocusedView().requestFocus();
        }
        // Set true when the drawer closes and false when it opens.
        window.pendingFlag = true;
        if (itemPicked)
          try {
            MenuEventHandler.getInstance().handleEvent(
                ControlEventHandler2.EventType.MENU_ITEM_SELECTED,
                navigationDrawer, null);
          } catch (Exception e) {
            e.printStackTrace();
          }
        super.onDrawerClosed(view);
      }

      /** Called when a drawer has settled in a completely open state. */
      public void onDrawerOpened(View drawerView) {
        itemPicked = false;
        window.pendingFlag = false;
        super.onDrawerOpened(drawerView);
      }

      @Override
      public void onDrawerStateChanged(int newState) {
        // Hides the keyboard on every drag or settle. This needs setForm to have been called with
        // a View.
        ViewUtils.hideKeyboard((View) form);
        super.onDrawerStateChanged(newState);
      }

    };

    // Both calls need the window to have a support action bar; without one they throw.
    window.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    window.getSupportActionBar().setHomeButtonEnabled(true);
    this.setDrawerListener(drawerToggle);
  }

  /**
   * The drawer's items become the menu's (a second call replaces them).
   */
  public void setNavigationDrawerMenu(MgMenu drawermenu) {
    menu = drawermenu;
    itemLabels.clear();
    menuItemIds.clear();
    itemIcons.clear();
    hasIcons = false;
    // index counts only the kept items, so it matches the adapter row. For example, the items A,
    // separator, disabled B and C give rows 0 = A and 1 = C, with ids stored as {0: A, 1: C}.
    Iterator<MenuItem2> iterator = drawermenu.itemIterator();
    int index = 0;

    while (iterator.hasNext()) {
      MenuItem2 item = iterator.next();
      if (isSelectableItem(item)) {

        itemLabels.add(ViewUtils.formatMenuText(item.getName()));

        menuItemIds.append(index, item.getId());

        // Null and empty image names both leave the row without an icon.
        if (item.getImageFile() != null && !item.getImageFile().isEmpty()) {
          itemIcons.append(index, item.getImageFile());
          hasIcons = true;
        }

        index++;
      }
    }
    // Assign the list selection listener to handle the
    // events fired by selecting
    // items inside the drawer list.
    // Fill the drawer with our items
    drawerList = (ListView) findViewById(R.id.left_drawer);
    drawerList.setOnItemClickListener(new DrawerItemClickListener());
    drawerList.setAdapter(new DrawerItemAdapter(this.window,
        R.layout.drawer_list_item, itemLabels));

  }

  private boolean isSelectableItem(MenuItem2 item) {
    return item.getType() != Menu2.MenuItemType.SEPARATOR
        && item.getType() != Menu2.MenuItemType.MENU && item.isVisible()
        && item.isEnabled();
  }

  // The click listener for drawer list
  private class DrawerItemClickListener implements
                                       AdapterView.OnItemClickListener {

    public void onItemClick(AdapterView parent, View view, int position,
                            long id) {
      // The whole menu is searched, not just the kept items, and the first item with a matching id
      // wins. The selected menu is cleared first, so only the item is set, and the item is left
      // unset when no id matches.
      Iterator<MenuItem2> iter = getMenu().itemIterator();
      ((ViewTag) navigationDrawer.getTag()).setSelectedMenu((Menu2) null);
      while (iter.hasNext()) {
        MenuItem2 menuItem = iter.next();

        if (menuItem.getId() == menuItemIds.get(position)) {
          ((ViewTag) navigationDrawer.getTag()).setSelectedMenuItem(menuItem);
          break;
        }
      }
      itemPicked = true;
      navigationDrawer.closeDrawers();
    }
  }

  private class DrawerItemAdapter extends ArrayAdapter<String> {

    public DrawerItemAdapter(Context context, int layout,
        List<String> strings) {
      super(context, layout, strings);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Passing null instead of convertView inflates a fresh row each time, so no drawable or
      // extra padding carries over from a recycled row.
      View vw = super.getView(position, null, parent);
      String nm = (String) itemIcons.get(position);
      final int width = ImageUtils.dpToPx(30);

      if (nm != null) {
        Drawable d = ImageUtils.loadCachedDrawable(nm, true, width, width,
            GuiEnums.ImageStyle.CTRL_IMAGE_STYLE_SCALE_FIT, true);
        // setCompoundDrawables draws only within explicit bounds, so the 30 dp square is set here.
        d.setBounds(0, 0, width, width);
        ((TextView) vw).setCompoundDrawables(d, null, null, null);
      }
      else if (hasIcons == true) {
        TextView v = (TextView) vw;
        // Shifts the text by one icon width plus the drawable padding to line up with rows that
        // show an icon.
        v.setPadding(vw.getPaddingLeft() + width
            + v.getCompoundDrawablePadding(), vw.getPaddingTop(),
            vw.getPaddingRight(), vw.getPaddingBottom());
      }
      return vw;
    }
  }
}
