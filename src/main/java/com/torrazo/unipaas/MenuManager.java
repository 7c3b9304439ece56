package com.torrazo.unipaas;

import com.prirara.java.elemnts.Ref;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.richclient.control.ClientControl;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.Menu2;
import com.torrazo.unipaas.management.gui.EventItem;
import com.torrazo.unipaas.management.gui.ExecuteItem;
import com.torrazo.unipaas.management.gui.GuiForm;
import com.torrazo.unipaas.management.gui.MenuItem2;
import com.torrazo.unipaas.management.gui.MenuMatch;
import com.torrazo.unipaas.management.gui.MenuSet;
import com.torrazo.unipaas.management.gui.MgMenu;
import com.torrazo.unipaas.management.gui.ProgramItem;
import com.torrazo.unipaas.management.gui.SubMenu;
import com.torrazo.unipaas.management.task.AbstractTask;
import com.torrazo.unipaas.management.task.TaskId;
import com.torrazo.util.ErrorCodes;
import com.torrazo.util.Logger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class MenuManager {
  private Hashtable   menuCache;

  // index of the last activated menu item
  private int         lastIndex;

  public MenuManager() {
    menuCache = new Hashtable();
  }

  public void dispatchEvent(Menu2 menuItem, ClientControl triggeringControl, boolean inToolbar) {
    try {
      GuiForm containingForm = (GuiForm) triggeringControl;
      AbstractTask containingTask = containingForm.getFormContext();

      // The item index is kept on the form root and in lastIndex, because getMenuPath later reads
      // extraCount to find the chosen item.
      containingTask.getFormRoot().extraCount = menuItem.getIndex();
      setLastIndex(menuItem.getIndex());

      if (menuItem instanceof ProgramItem) {
        Log.onMenuProgramSelection(containingTask.getTaskHandle(), (ProgramItem) menuItem,
                                            triggeringControl, inToolbar);
      } else if (menuItem instanceof ExecuteItem) {
        Log.onMenuExecuteSelection(containingTask.getTaskHandle(), (ExecuteItem) menuItem,
                                            triggeringControl);

      } else if (menuItem instanceof EventItem) {
        int taskLevel = ((EventItem) menuItem).getMenu().getLevel();

        // get the eventItem internal Id
        EventItem eventItem = (EventItem) menuItem;
        // A positive eventKind from the item wins; otherwise the level of the owning menu is used
        // as the kind.
        int kind = (eventItem.eventKind > 0) ? eventItem.eventKind : taskLevel;
        Log.onMenuEventSelection(containingTask.getTaskHandle(), (EventItem) menuItem,
                                            triggeringControl, kind);
      }
    } catch (Exception e) {
      Log.writeErrorToLog(e.getMessage() + ":" + e.toString());
    }
  }

  public MenuSet loadMenu(AbstractTask task) {
    if (task == null)
      return null;

    MenuSet menuSet = null;
    String key = task.getMenusCacheName();

    if (key != null) {
      // Sets are cached by name, so tasks that share a cache name share one parsed MenuSet and its
      // later changes.
      menuSet = (MenuSet) menuCache.get(key);

      if (menuSet == null) {
        try {
          byte[] buffer = task.getMenusContent();

          menuSet = new MenuSet(buffer);

          int level = task.getCtlIdx();
          // go over the menus of the set
          Iterator<MgMenu> iter = menuSet.menuIterator();
          while (iter.hasNext()) {
            MgMenu menu = iter.next();
            // Each menu is renumbered and given the task's control index before caching, so every
            // user of the cache sees the same numbers.
            menu.renumber(true);

            // set the menu level
            menu.setLevel(level);
          }

          menuCache.put(key, menuSet);

        } catch (Exception e) {
          Log.writeErrorToLog(e.getMessage() + ":" + e.toString());
        }
      }
    }
    return menuSet;
  }

  /**
   * Returns the menu with the given id from the task's menu set, and renders
   * it on the form if requested and not yet created.
   */
  public MgMenu getMenuItem(AbstractTask task, int menuId, GuiEnums.MenuStyle style, GuiForm containingForm,
                            boolean create) {
    MgMenu menu = null;
    MenuSet menuSet = null;

    if (task.hasMenusContent()) {
      menuSet = loadMenu(task);

      if (menuSet != null) {
        menu = menuSet.getMenu(menuId);

        if (create && (menu != null) && (!menu.isCreated(containingForm, style))) {
          if (style == GuiEnums.MenuStyle.MENU_STYLE_CONTEXT) {
            // An empty context menu is not rendered and null is returned, so no blank popup is
            // shown.
            if (menu.hasVisibleItems() == false) // do not create empty context
                                                 // menu
              return null;
            else
              menu.render(containingForm, style);
          } else {
            menu.render(containingForm, style);
          }
        }
      }
    }

    return menu;
  }

  /**
   * Binds the pulldown, context and toolbar menus of the top form to the
   * task's form.
   */
  public void refreshMenus(AbstractTask task) {
    GuiForm current = task.getForm();
    GuiForm topForm = null;
    if (current != null) {

      if (current.hasPlacementControl()) {
        // A form with a placement control takes its top form from there, and a child result climbs
        // to the top visible form.
        topForm = current.getPlacementControl().getForm();

        if (topForm.isChildType()) {
          topForm = topForm.getTopVisibleForm();
        }
      } else {
        topForm = current.getTopVisibleForm();
      }

      // no visible top form - use the root form
      if (topForm == null)
        topForm = current.getRootForm();

      if (topForm != null) {
        GuiEnums.MenuStyle[] menuStyles = { GuiEnums.MenuStyle.MENU_STYLE_PULLDOWN, GuiEnums.MenuStyle.MENU_STYLE_CONTEXT,
            GuiEnums.MenuStyle.MENU_STYLE_TOOLBAR };

        for (GuiEnums.MenuStyle ms : menuStyles) {
          MgMenu menu = topForm.getMenu(ms);
          if (menu != null) {
            // Menus come from the top form but are bound to the task's own form, so nested forms
            // show the top form's menus.
            menu.bindTo(task.getForm(), ms);
          }
        }
      }
    }
  }

  /**
   * Sets the index of the last activated menu item
   */
  public void setLastIndex(int lastIndex2) {
    lastIndex = lastIndex2;
  }

  /**
   * Returns the index of the last activated menu item
   */
  public int getLastIndex() {
    return lastIndex;
  }

  public boolean setMenuItemChecked(AbstractTask task, String menuPath, boolean isChecked){
    MgMenu runningMenu = getContextMenu(task);
    ArrayList list = collectMenuItems(task.getTaskHandle(), menuPath, runningMenu);

    if (list != null){
      Iterator iter = flattenMatches(list).iterator();
      while (iter != null && iter.hasNext()){
        MenuMatch mm = (MenuMatch)iter.next();
        mm.menuItem.setChecked(isChecked, mm.currentLevelOnly);
      }
    }

    // If it is Top level pull-down menu.
    if (runningMenu != null && containsMenuItem(runningMenu, menuPath))
      ClientManager.displayText(task,"Check/UnCheck of top level menu item is not allowed",false);

    return true;
  }

  public boolean setMenuItemEnabled(AbstractTask task, String menuPath, boolean state){
    MgMenu runningMenu = getContextMenu(task);
    ArrayList list = collectMenuItems(task.getTaskHandle(), menuPath, runningMenu);
    boolean disableInternalEvent = false;
    
    // change the state of the menu item
    if (list != null){
      Iterator iter = flattenMatches(list).iterator();
      while (iter != null && iter.hasNext()) {
        MenuMatch mm = (MenuMatch) iter.next();
        MenuItem2 menuItem = (MenuItem2) mm.menuItem;
        
        // A match limited to the current level means the keys of the whole set need refreshing
        // once an item is enabled again.
        if (mm.currentLevelOnly) {
          disableInternalEvent = true;
        }
        
        menuItem.updateStateInContext(state, false, mm.currentLevelOnly, task, null);        
      }
    }

    if (state && disableInternalEvent) {
      // menu set of the first task of this task handle
      MenuSet menuSet = loadMenu((AbstractTask) ClientManager.getDataSource().getTask(task.getTaskHandle(), 0));
      // take the parent form
      GuiForm form = task.getFormRoot();
      GuiForm topForm = form.getTopVisibleForm();
      
      menuSet.updateAllKeys(topForm != null ? topForm : form);
    }

    return true;
  }

  public boolean triggerMenuEvent(AbstractTask task,  String eventText, boolean eventAltAttr) {

    MgMenu runningMenu = getContextMenu(task);
    ArrayList list = collectMenuItems(task.getTaskHandle(), eventText, runningMenu);

    if (list != null){
      // Set the enabled state for MenuItem in the menu set
      boolean errorFlag = false;
      Iterator iter = flattenMatches(list).iterator();
      while (iter != null && iter.hasNext()){
        MenuMatch mm = (MenuMatch)iter.next();
        MenuItem2 menuItem = mm.menuItem;
       
        // Internal-event items are still updated, but the error is shown once after the loop, not
        // for each item.
        if (menuItem.getMenuType() == Menu2.MenuItemType.INTERNAL_EVENT)
          errorFlag = true;

        menuItem.updateEnabledByText(eventAltAttr, true, true, eventText, mm.currentLevelOnly);
      }
      if (errorFlag){
        ClientManager.displayError(task, ErrorCodes.INTERNAL_EVENT_IN_MENU, false);
      }
    }
    return true;
  }
  
  public boolean setMenuItemText(AbstractTask task,String oldText,String newText){
    MgMenu runningMenu = getContextMenu(task);
    ArrayList list = collectMenuItems(task.getTaskHandle(), oldText, runningMenu); 

    boolean matchFound = false;
    if (list != null) {
      Iterator iter = list.iterator();
      while (iter != null && iter.hasNext()) {
        Object firstMatch = iter.next();
        MenuMatch mm = null;

        // an entry is either a match or a list of matches
        if (firstMatch instanceof MenuMatch)
          mm = (MenuMatch) firstMatch;
        else if (firstMatch instanceof ArrayList) {
          ArrayList matchList = (ArrayList) firstMatch;
          Iterator iterator = matchList.iterator();
          while (iterator != null && iterator.hasNext()) {
            Object object = iterator.next();
            if (object instanceof MenuMatch) {
              if (mm != null)
                mm.menuItem.setText(newText, mm.currentLevelOnly);
              mm = (MenuMatch) object;
            }
          }
        } else {
          return false;
        }
        if (mm == null)
          Logger.getInstance().writeErrorToLog("This is an Error no menu value MenuManager:466");

        // mm is logged when null but still used here, so an empty inner list ends in a
        // NullPointerException.
        mm.menuItem.setText(newText, mm.currentLevelOnly); // if mm.currentLevelOnly == true - update this item only
                                     // in the current level of the task
        matchFound = true;
      }
    }
    return matchFound;
  }
  
  public int findMenuItem(AbstractTask task, String menuItemName, boolean createVal){
    MenuSet menuSet = loadMenu(task);
    return (menuSet != null) ? menuSet.findMenuIndex(menuItemName, createVal):0;
  }
  
  /**
   * called only as a result of insert menu item
   */
  private void refreshInternalEvent(MenuItem2 menuItem, AbstractTask task) {
    if (menuItem.getMenuType() == Menu2.MenuItemType.INTERNAL_EVENT) {
      EventItem eventItem = (EventItem) menuItem;
      if (task.getStateManager().isEventAllowed(eventItem.getInternalEventCode())) {
        eventItem.updateEnabled(true, false, false);
      }
    }
  }
  
  public boolean insertMenuItem(AbstractTask containingTask,  AbstractTask sourceTask, int menuIndex, String menuPath) {
    int i=0;
    Boolean found = false;
    MenuItem2 menuItem;
    MgMenu menu;
    MgMenu contextMenu;
    boolean oldFormStatus;
    
    // menu set of the containing task
    MenuSet menuSet = loadMenu(containingTask);

    // the menu to insert
    MgMenu sourceMenu = menuSet.getMenu(menuIndex);

    // context menu of the source task's top form
    MgMenu currentMgMenu = getMenuBar(sourceTask);
    GuiForm form = sourceTask.getForm() == null ? null : sourceTask.getForm().getRootForm();

    if (sourceMenu == null) {
      // error: menu not found
      found = false;
    }
    else if (currentMgMenu != null && form.getContextMenuId() > 0 && menuIndex != form.getContextMenuId()) {
      // current form's context menu is already set
      
      // clone the menu that was inserted
      menu = (MgMenu) sourceMenu.duplicate();
      contextMenu = form.getContextMenu();
      // This records whether the context menu was the form's own before any items are added. It is
      // later passed to each inserted internal-event item.
      oldFormStatus = form.isContextMenu(contextMenu);
      
    
      if (TextUtils.isEmpty(menuPath)) {
        if ((currentMgMenu.getInstantiatedMenu((ClientControl) form, GuiEnums.MenuStyle.MENU_STYLE_CONTEXT)) == null) {
          // the context menu is not instantiated on the form - use the inserted menu as the context menu
          form.setContextMenuId(menuIndex, true);
          found = true;
        } else {
          String menuName = menu.getName();
          found = TextUtils.isEmpty(menuName) == false;
          if (found) {
            // append the items to the top level of the context menu
            Iterator<MenuItem2> menuIter = menu.itemIterator();
            while (menuIter.hasNext()) {
              menuItem = menuIter.next();
              contextMenu.addItem(menuItem);
              menuItem.attachToMenu(contextMenu);
             
              // The index is reset to -1 for each moved item so that it does not keep the
              // numbering it had in the source menu.
              menuItem.setIndex3(-1);
              // The state is applied after the item is attached, so the update sees the context
              // menu it now belongs to.
              applyMenuItemState(menuItem, oldFormStatus, sourceTask);
              refreshInternalEvent(menuItem, sourceTask);
            }
          }
        }
      } else if (menuPath.indexOf("\\\\") >= 0) {
        return false;
      } else {
        MenuItem2 menuItemParent = null;
        Object parent = null;
        int index =0;
        
        // find the insertion point in the context menu from the path
        if (TextUtils.isEmpty(menu.getName()) == false) {
          int trailingIndex = 0;
          String tempString = TextUtils.trimTrailing(menuPath, new Character[]{' '});
          Ref<Object> parentRef = new Ref<Object>(null);
          Ref<Integer> indexRef = new Ref<Integer>(trailingIndex);
          found = resolveMenuPath(contextMenu, tempString, parentRef, indexRef);
          parent = parentRef.value;
          index = indexRef.value;
        }
        if (found == true) {
          i = 0;
          // insert the menu items at the resolved location
          Iterator<MenuItem2> menuIter = menu.itemIterator();
          // resolveMenuPath returns either the MgMenu itself or a menu-type item; the exact class
          // test sends everything else to the SubMenu branch.
          if (parent.getClass() == MgMenu.class) { // insert into the top level menu
          
            while (menuIter.hasNext()) {
              menuItem = menuIter.next();
              // i keeps the inserted items in their source order, one after the other, from the
              // resolved index onward.
              contextMenu.insertItem(menuItem, (index + i));
              menuItem.attachToMenu(contextMenu);
              
              menuItem.setIndex3(-1);
              applyMenuItemState(menuItem, oldFormStatus, sourceTask);
              refreshInternalEvent(menuItem, sourceTask);
              i++;
            }
          } else {
            // insert into the sub menu
            while (menuIter.hasNext()) {
              menuItem = menuIter.next();
              menuItemParent = (MenuItem2)parent;
              menuItem.attachToMenu(menuItemParent.getMenu());
              menuItem.setParentMenu(menuItemParent.getParentMenu());
              
              menuItem.setIndex3(-1);
              ((SubMenu) parent).insertChild(menuItem, index + i);
              applyMenuItemState(menuItem, oldFormStatus, sourceTask);
              refreshInternalEvent(menuItem, sourceTask);
              i++;
            }
          }
        }
      }
    } else if (form != null && form.getContextMenuId() == 0) {
      // there is no context menu set to the form - use the inserted menu as the context menu
      form.setContextMenuId(menuIndex, true);
      found = true;
    }

    // The keys are refreshed only after a successful change, so that accelerators follow the new
    // items.
    if (found && menuSet != null) {
      // refresh the keys of the menu set
      menuSet.updateAllKeys(form);
    }

    return found;
  }

  private static void applyMenuItemState(MenuItem2 menuItem, boolean oldFormStatus, AbstractTask task) {
    // if the MenuItem2 is an internal event - update its state
    if (menuItem.isInternalEvent()) {
      menuItem.updateState(false, true, false, null);
      menuItem.updateStateInContext(true, false, oldFormStatus, task, null);
    }
  }
  
  private static Boolean resolveMenuPath(Object current, String menuPath, Ref<Object> parent, Ref<Integer> index) {
    Boolean completeMenu = false;
    Boolean menuFound = false;
    Boolean found = false;
    MenuItem2 menuItem = null;
    Iterator menuIter = null;
    Object parentEntry = null;
    int requestedIndex = 0;
    int level = 0;

    if (menuPath.endsWith("\\")) {
      completeMenu = true;
    }

    // The pattern is the regex for one backslash, so "a\b\" yields ["a","b"]; String.split drops
    // the trailing empty entry, and completeMenu records that the path ended with a separator.
    String[] definedMenu = menuPath.split("\\\\");

    // traverse the menu path down the menu tree
    while (level < definedMenu.length) {
      String thisMenuName = definedMenu[level];
      // An empty segment, as from a leading backslash, ends the walk with whatever has matched so
      // far.
      if (TextUtils.isEmpty(thisMenuName)) {
        break;
      }

      menuFound = false;
      if (current.getClass() == MgMenu.class) {
        menuIter = ((MgMenu) current).itemIterator();
      }
      else if (current.getClass() == SubMenu.class){
        // Only MgMenu and SubMenu hold children; reaching any other item type stops the walk, so a
        // path cannot go below a leaf.
        menuIter = ((SubMenu) current).childIterator();
      }
      else {
        requestedIndex = 0;
        break;
      }

      // requestedIndex counts the siblings before the match at the deepest level only; it restarts
      // on each level.
      requestedIndex = 0;
      while (menuIter.hasNext()) {
        menuItem = (MenuItem2) menuIter.next();
        // An item without text never matches, and it resets menuFound, so a match at an earlier
        // level does not count unless this level matches too.
        if (menuItem.getText() == null) {
          menuFound = false;
          requestedIndex++;
        } else if (!menuItem.getText().equals(thisMenuName)) {
          requestedIndex++;
        } else {
          // found this part of the path - go down one level
          menuFound = true;
          parentEntry = current;
          current = menuItem;
          break;
        }
      }

      if (!menuFound) {
        break;
      }
      level++;
    }

    // With "File\Open" and Open at position 2 of File, the result is parent File and index 3, so
    // the insert lands right after Open. With "File\" it is parent File and index 0.
    if (menuFound) {
      if (menuItem.getMenuType() == Menu2.MenuItemType.MENU) {
        if (completeMenu) {
          // the path ends with a separator - insert as the first item of the found menu
          index.value = 0;
          parent.value = current;
        } else {
          // insert after the found item, in its owner
          index.value = requestedIndex + 1;
          parent.value = parentEntry;
        }
        found = true;
      } else if (!completeMenu) {
        // the last item is not a menu - insert after it, in its owner
        index.value = requestedIndex + 1;
        parent.value = parentEntry;
        found = true;
      }
    }
    return found;
  }
  
  /**
   * Returns the path of the menu item indicated by the source task,
   * with the entries separated by ';'.
   */
  public String getMenuPath(AbstractTask containingTask, AbstractTask sourceTask) {
    MenuItem2 foundMenuItem;
    String menuPath = "";
    String newValue = "";
    
    // get the MenuSet matching the current Task's level
    MenuSet menuSet = loadMenu(containingTask);
    int extraVal = sourceTask.getAppIndex();
    // A zero app index falls back to the index that dispatchEvent stored for the last chosen item.
    if (extraVal == 0) {
      extraVal = sourceTask.getFormRoot().extraCount;
    }
    
    if (menuSet != null) {
      if (extraVal != 0) {
        // the extra value is the id of the menu item
        foundMenuItem = menuSet.findItemById(extraVal);
        if (foundMenuItem != null) {
          menuPath = buildMenuPath(foundMenuItem);
        }
        // drop the trailing separator
        if (menuPath.length() > 0) {
          // The trailing ';' added by buildMenuPath is removed, so "File;Open;" becomes
          // "File;Open".
          newValue = menuPath.substring(0, menuPath.length() - 1);
        }
      }
    }
    return newValue;
  }

  /**
   * Runs recursively on the menu chain and creates the path to
   * a menu item, each entry followed by ';'
   */
  private static String buildMenuPath(Object eventItem) {
    String menuPath = "";
    MenuItem2 currentEventItem = null;
    MenuItem2 parentEventItem = null;
    
    if (eventItem == null) {
      return menuPath;
    }    
    
    currentEventItem = (MenuItem2) eventItem;
    parentEventItem = (MenuItem2) currentEventItem.getParentMenu();
    
    if (parentEventItem != null) {
      // get the parent's menu path
      menuPath = buildMenuPath(parentEventItem);
    }

    // add the current menu name into the parent's path string
    menuPath = menuPath + currentEventItem.getName();
    menuPath = menuPath + ";";

    return menuPath;
  }
  
  public boolean moveMenuItem(AbstractTask sourceTask, AbstractTask targetTask, int sourceMenuIndex, String menuPath) {
    
    Object parent = null;
    Boolean parentFound = false;
    int requestedIndex = 0;
    MgMenu menu;
    
    // menu set of the source task
    MenuSet sourceMenuSet = loadMenu(sourceTask);
    
    // the menu to move
    menu = sourceMenuSet.getMenu(sourceMenuIndex);
    
    // context menu of the target task's top form
    MgMenu targetMenuBar = getMenuBar(targetTask);
    GuiForm targetForm = targetTask.getForm() == null ? null : targetTask.getForm().getRootForm();
    
    if (menu != null && targetMenuBar != null) {
      if (TextUtils.isEmpty(menuPath)) {     
        // Moving the form's own context menu onto itself resets the id to 0 and then back, which
        // forces the menu to be rebuilt without changing the id.
        if (menu == targetMenuBar) {
          // reset the form's context menu id and restore it
          int contextMenuIndex = targetForm.getContextMenuId();
          targetForm.setContextMenuId(0, true);
          targetForm.setContextMenuId(contextMenuIndex, false);
        } else {
          applyToMatchingItems(0, menu, targetMenuBar, targetForm);
        }
        parentFound = true;
      }      
      else if (menuPath.indexOf("\\\\") >= 0) {
        return false;
      } else {
        // find the location of the menu which is the target root
        int trailingIndex = 0;
        String tempString = TextUtils.trimTrailing(menuPath, new Character[]{' '});
        Ref<Object> parentRef = new Ref<Object>(null);
        Ref<Integer> indexRef = new Ref<Integer>(trailingIndex);
        parentFound = resolveMenuPath(targetMenuBar, tempString, parentRef, indexRef); // returns requested parent and index
        parent = parentRef.value;
        requestedIndex = indexRef.value;
        // Items are applied only under a resolved parent. A path that cannot be resolved changes
        // nothing and returns false.
        if (parentFound == true) {
          applyToMatchingItems(requestedIndex, menu, parent, targetForm);
        }
      }      
    }     
   
    if (parentFound && targetMenuBar != null) {
      // refresh the keys of the menu
      targetMenuBar.updateKeyStates(targetForm);
    }
    
    return parentFound; 
  }
  
  /* returns a list with the matches found in the menu set of each task of the task handle */
  private ArrayList collectMenuItems(long trgTaskHandle, String text, MgMenu currentMenu) {
    text = text.trim();
    ArrayList tagAttrList = new ArrayList();

    int ctlIdx = 0;
    AbstractTask task;

    // go over the tasks matching the trgTaskHandle
    for (task = (AbstractTask) ClientManager.getDataSource().getTask(trgTaskHandle, ctlIdx); task != null; task = (AbstractTask) ClientManager.getDataSource()
        .getTask(trgTaskHandle, ++ctlIdx))
    {
      MenuSet menuSet = loadMenu(task);
      if (menuSet != null) {
        ArrayList matchList = menuSet.findByName(text, currentMenu);
        if (matchList != null) {
          // Each task adds its whole match list as one entry, so callers get a list of lists, not
          // single MenuMatch objects.
          tagAttrList.add(matchList);
        }
      }
    }    
    return tagAttrList;
  }
  
  private static ArrayList flattenMatches(ArrayList list) {
    ArrayList matches = new ArrayList();
    for (Object entry : list)
      matches.addAll((ArrayList) entry);
    return matches;
  }

  private boolean containsMenuItem(MgMenu menu, String text) {
    boolean result = false;
    String menuName;
    
    Iterator<MenuItem2> iter = menu.itemIterator();
    while (result == false && iter.hasNext()) {
      MenuItem2 menuItem = (MenuItem2) iter.next();
      menuName = menuItem.getText();
      if ((menuName != null) && TextUtils.compareStrings(menuName, text) == 0) {
        result = true;
        break;
      }
    }
    return result;
  }
  
  /**
   * Returns the pulldown menu of the task's top visible form
   */
  private MgMenu getContextMenu(AbstractTask task) {
    GuiForm form = task.getFormRoot();
    GuiForm topForm = null;
    if (form != null) {
      topForm = form.getTopVisibleForm();
    }
    form = topForm != null ? topForm : form;
    return (form != null) ? form.getPulldownMenu() : null;
  }

  /**
   * Returns the context menu of the task's top visible form
   */
  private MgMenu getMenuBar(AbstractTask task) {
    GuiForm form = task.getFormRoot();
    GuiForm topForm = null;
    if (form != null) {
      topForm = form.getTopVisibleForm();
    }
    form = topForm != null ? topForm : form;
    return (form != null) ? form.getContextMenu() : null;
  }
  
  /**
   * Applies the item at the given index of a menu or sub menu to the form.
   */
  private void applyToMenu(int index, Object menuObject, GuiForm form) {
    // Exact class test: any entry that is not an MgMenu is cast to SubMenu.
    if (menuObject.getClass() == MgMenu.class) {
      ((MgMenu)menuObject).detachItem(index, form);
    } else {
      ((SubMenu) menuObject).removeChild(index, form);
    }
    
  }
  
  /**
   * For each item of the copied menu, applies the item with the same name
   * in the target entry, starting at the given index.
   */
  private void applyToMatchingItems(int index, MgMenu copiedMenu, Object applyedEntry, GuiForm form) {
    MenuItem2 copiedMI;
    Iterator applyedIter = null;

    Iterator<MenuItem2> copiedIter = copiedMenu.itemIterator();
    while (copiedIter.hasNext()) {
      copiedMI = copiedIter.next();
      String copyName = (String) copiedMI.getName();
      if (applyedEntry instanceof MgMenu) {
        // A fresh iterator is made for each copied item, so each name is looked up from the start
        // index again.
        applyedIter = ((MgMenu) applyedEntry).itemIterator();
      } else {
        applyedIter = ((SubMenu) applyedEntry).childIterator();
      }
      applyToNamedItem(index, applyedIter, copyName, applyedEntry, form);
    }
  }
  
  private boolean applyToNamedItem(int index, Iterator applyedIter, String applyedName, Object applyedEntry, GuiForm form) {
    boolean found = false;
    String applyName;

    // skip the items before the start index
    for (int j = 0; j < index; j++) {
      applyedIter.next();
    }

    // search the applyed entry list until the first match; index follows the position
    while (!found && applyedIter.hasNext()) {
      MenuItem2 applyMI = (MenuItem2) applyedIter.next();
      applyName = applyMI.getName();

      if ((applyName != null) && TextUtils.compareStrings(applyName, applyedName) == 0) {
        // index is the position of the match inside the target, because it grew once for each name
        // that did not match.
        applyToMenu(index, applyedEntry, form);
        found = true;
      } else {
        index++;
      }
    }
    return found;
  }  

  public TaskId getProgramTaskId(int menuItemId, AbstractTask task) {
    // The id must name a ProgramItem in the task's set; otherwise the cast or the null result
    // throws.
    ProgramItem programItem = (ProgramItem) loadMenu(task).findItemById(menuItemId);
    return new TaskId(programItem.ctlIndex, programItem.prgIndex, 0, true);
  }

  public void reset() {
  }

  /** index of the application (component) whose tasks are being created */
  private int currentIndex;

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int index) {
    currentIndex = index;
  }

  public MenuSet getTaskMenus(AbstractTask task) {
    return loadMenu(task);
  }

  public MenuSet findMenu(AbstractTask task) {
    return loadMenu(task);
  }

  public MenuSet getMenu(AbstractTask task) {
    return loadMenu(task);
  }

  /**
   * @return the id of the program the program entry with the id starts, as the menus of the
   *         component's tasks give it; null when no loaded menu has such an entry
   */
  public TaskId getOwnerContext(int menuUid, int componentIndex) {
    Iterator iter = menuCache.values().iterator();
    while (iter.hasNext()) {
      MenuSet set = (MenuSet) iter.next();
      MenuItem2 item = set.findItemById(menuUid);
      if (item instanceof ProgramItem) {
        ProgramItem programItem = (ProgramItem) item;
        if (componentIndex < 0 || programItem.ctlIndex == componentIndex)
          return new TaskId(programItem.ctlIndex, programItem.prgIndex, 0, true);
      }
    }
    return null;
  }
}
