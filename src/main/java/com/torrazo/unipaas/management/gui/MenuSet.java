package com.torrazo.unipaas.management.gui;

import com.prirara.java.elemnts.TextUtils;
import com.torrazo.unipaas.Log;
import com.torrazo.unipaas.gui.Menu2;
import com.torrazo.util.XmlParser;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The set of all menu bars.
 * 
 */
public class MenuSet {
  public ArrayList<MgMenu> menus; // collection of menu bars
  public int activeIndex; // index of current menu bar

  /**
   * Load from XML data.
   * 
   * @param buf -XML data
   */
  public MenuSet(byte[] buf) {
    menus = new ArrayList<MgMenu>();

    try {
      // A null or empty buffer leaves the set with no menus and does not raise an error.
      if (buf != null && buf.length > 0) {
        // Set up the parser.
        MenuParseHandler handler = new MenuParseHandler(menus);
        XmlParser parser = new XmlParser(handler);

        // Read the description.
        parser.parse(buf);
      }
    } catch (Exception exc) {
      // Parse errors are only logged, so the set keeps any menus added before the failure.
      Log.error(exc.getMessage() + ":" + exc.toString());
    }
  }

  /**
   * Find by index.
   * 
   * @param index
   * @return the menu bar, or null if not found
   */
  public MgMenu getMenu(int index) {
    // Indices are 1-based: 1 returns the first menu, and 0, negatives or values past the end
    // return null.
    return (index > 0 && menus.size() >= index ? menus.get(index - 1) : null);
  }

  /**
   * Set the active bar.
   * 
   * @param value the new index
   */
  public void setActiveIndex(int value) {
    activeIndex = value;
  }

  /**
   * @return an iterator for all menus
   */
  public Iterator<MgMenu> menuIterator() {
    return menus.iterator();
  }

  /**
   * Find all items with a name.
   * 
   * @param name programming name to look for
   * @param ignorable menu whose matches are marked as coming from the same menu
   * @return the list of matching items.
   */
  public ArrayList findByName(String name, MgMenu ignorable) {
    ArrayList list = new ArrayList();
    for (MgMenu menu : menus)
      collectByName(name, menu.itemIterator(), menu == ignorable, list);
    // Trims the spare capacity, since the list is only returned for reading.
    list.trimToSize();
    return list;
  }

  /**
   * Find the index of a menu by its name.
   * 
   * @param name programming name to look for
   * @param searchCachedMenu if set, 0 is returned without searching
   * @return the 1-based index of the matching menu, or 0.
   */
  public int findMenuIndex(String name, boolean searchCachedMenu) {
    Iterator<MgMenu> iter = menus.iterator();
    // When searchCachedMenu is set, 0 is returned and no menu is searched.
    if (searchCachedMenu)
      return 0;
    int index = 1;
    String curMenuName;
    while (iter.hasNext()) {
      MgMenu menu = iter.next();
      curMenuName = menu.getName();
      // Menus with no name are skipped, but index still counts them so the result keeps matching
      // getMenu.
      if (curMenuName != null) {
        if (TextUtils.compareStrings(curMenuName, name) == 0)
          return index;
      }
      index++;
    }
    return 0; // if the menu is not found, return the 0
  }
  
  /**
   * Find an item by its menu ID.
   * 
   * @param value the ID to look for
   * @return the found item
   */
  public MenuItem2 findItemById(int value) {
    for (MgMenu menu : menus) {
      for (Iterator<MenuItem2> iter = menu.itemIterator(); iter.hasNext();) {
        MenuItem2 curItem = (MenuItem2) iter.next();
        // Checked before descending, so a parent's own id wins over the same id in its children.
        if (curItem.getIndex() == value)
          return curItem;
        if (curItem.getItemType().getValue() ==
            Menu2.MenuItemType.MENU.getValue()) {
          MenuItem2 item = findItemIn(curItem, value);
          // The recursive result is used only if its index really matches.
          if (item != null && item.getIndex() == value)
            return item;
        }
      }
    }
    return null;
  }

  private MenuItem2 findItemIn(MenuItem2 parent, int value) {
    MenuItem2 item = null;
    if (parent.getItemType().getValue() == Menu2.MenuItemType.MENU.getValue())
      for (Iterator iter = ((SubMenu) parent).childIterator();
          iter.hasNext();) {
        MenuItem2 curItem = (MenuItem2) iter.next();
        if (curItem.getIndex() == value)
          return curItem;
        if (curItem.getItemType().getValue() ==
            Menu2.MenuItemType.MENU.getValue()) {
          item = findItemIn(curItem, value);
          if (item != null && item.getIndex() == value)
            return item;
        }
      }
    // Can return a non-matching item left over from the last recursive call; callers compare its
    // index again before trusting it.
    return item;
  }
  
  /**
   * Collect items with a name.
   * 
   * @param name the name to look for
   * @param iter the iterator
   * @param cached whether the items belong to the given menu
   * @param result the list of matching items
   */
  private void collectByName(String name, Iterator iter, boolean cached, ArrayList result) {
    while (iter.hasNext()) {

      MenuItem2 item = (MenuItem2) iter.next();
      // Retrieve the item name.
      String itemName = item.getName3();

      // There must be a name, and we need an exact match.
      if (itemName != null && TextUtils.compareStrings(itemName, name) == 0)
        addMatch(result, cached, item);

      // Is the item a sub-menu? In that case, enter it in order to check its
      // children as well.
      if (item.getItemType().getValue() == Menu2.MenuItemType.MENU.getValue())
        collectByName(name, ((SubMenu) item).childIterator(), cached, result);
    }
  }
  
  /**
   * Add a matching menu item.
   * 
   * @param list the list to add to
   * @param cached whether the item belongs to the given menu
   * @param item item to add
   */
  private void addMatch(ArrayList<MenuMatch> list, boolean cached, MenuItem2 item) {
    MenuMatch match = new MenuMatch();
    match.currentLevelOnly = cached;
    match.menuItem = item;
    list.add(match);
  }

  /**
   * Dispose the context menu handles of all menus.
   * 
   * @param form
   */
  public void attachAll(GuiForm form) {
    for (int i = 0; i < menus.size(); i++)
      (menus.get(i)).disposeHandle(form);
  }

  /**
   * Refresh all key states.
   * 
   * @param form
   */
  public void updateAllKeys(GuiForm form) {
    for (int i = 0; i < menus.size(); i++)
      (menus.get(i)).updateKeyStates(form);
  }

  /**
   * Reset all text.
   */
  public void resetItems() {
    for (MgMenu menu : menus) {
      Iterator<MenuItem2> iter = menu.itemIterator();
      while (iter.hasNext())
        resetItem(iter.next());
    }
  }

  /**
   * Reset the text of one item and its subtree.
   * 
   * @param parent parent to update
   */
  public void resetItem(MenuItem2 parent) {
    // The parent is refreshed before its children, so the whole subtree is done top-down.
    parent.refreshText();

    // Proceed recursively in sub menus.
    if (parent.getItemType().getValue() == Menu2.MenuItemType.MENU.getValue())
      for (Iterator iter = ((SubMenu) parent).childIterator(); iter.hasNext();)
        resetItem((MenuItem2) iter.next());
  }

  /** index of the menu the task uses as its context menu */
  private int contextMenuIndex;

  public void setContextMenu(int index) {
    contextMenuIndex = index;
  }

  public int getContextMenuIndex() {
    return contextMenuIndex;
  }

  public MenuItem2 getItem(int id) {
    return findItemById(id);
  }
}
