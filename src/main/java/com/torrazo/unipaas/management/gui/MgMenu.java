package com.torrazo.unipaas.management.gui;

import com.torrazo.richclient.control.ClientControl;
import com.torrazo.unipaas.GuiCommands;
import com.torrazo.unipaas.Log;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.KeyboardItem;
import com.torrazo.unipaas.gui.Menu2;
import com.torrazo.unipaas.gui.MenuAction;
import com.torrazo.unipaas.gui.MenuBase;
import com.torrazo.unipaas.gui.low.MenuHandle;
import com.torrazo.unipaas.management.task.AbstractTask;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * A menu bar that contains menu items.
 * 
 */
public class MgMenu extends MenuBase implements Cloneable {
	private int index; // index in menu bar set
	private String name; // programming name
	private String label; // description
	private ArrayList<MenuItem2> items = new ArrayList<MenuItem2>(); // menu
	// items

	private Hashtable controlHandles = new Hashtable(); // menu handles
	private Hashtable keyEvents = new Hashtable(); // list of key related
	// events
	private Hashtable commandsById = new Hashtable(); // map between ID and
	// items
	private Hashtable accelerators = new Hashtable(); // list from the
	// accelerator to the
	// invoked item
	private Hashtable handlers = new Hashtable();
	private int level = 0;

	public int getLevel() {
		return level;
	}
	
	public void setLevel(int aLevel) {
		level = aLevel;
	}

	public MgMenu copy() throws Exception {
		MgMenu menu;
		try {
			// clone() is shallow, so until items is replaced the copy shares the item list and
			// every cache table with this menu.
			menu = (MgMenu) clone();
		} catch (CloneNotSupportedException exc) {
			exc.printStackTrace();
			// The checked exception is rethrown as a plain Exception; only its cause is kept,
			// which is null unless the clone failure carried one.
			throw new Exception(exc.getCause());
		}
		return menu;
	}

	/**
	 * Duplicate the menu.
	 * 
	 * @return the new instance
	 */
	public Object duplicate() {
		// Stays null when copying fails, because the exception is printed and swallowed, so
		// callers must check the result for null.
		MgMenu newInstance = null;
		try {
			// Clone self.
			newInstance = copy();

			// Duplicate items as well.
			newInstance.items = cloneItems();

			// Reset all created cached lists.
			newInstance.reset();
			newInstance.controlHandles = new Hashtable();
			newInstance.keyEvents = new Hashtable();
			newInstance.commandsById = new Hashtable();
			newInstance.accelerators = new Hashtable();
		} catch (Exception exc) {
			exc.printStackTrace();
		}

		return newInstance;
	}

	private ArrayList<MenuItem2> cloneItems() throws Exception {
		ArrayList<MenuItem2> newList = new ArrayList<MenuItem2>(items.size());
		for (MenuItem2 item : items)
			newList.add((MenuItem2) item.copy());
		return newList;
	}

	/**
	 * Set the programming name.
	 * 
	 * @param value
	 */
	public void setName(String value) {
		name = value;
	}

	/**
	 * @return the programming name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Append a menu item.
	 * 
	 * @param item
	 *            the item to add
	 */
	public void addItem(MenuItem2 item) {
		items.add(item);
	}

	/**
	 * Insert a menu item at an index.
	 * 
	 * @param item
	 *            the item to add
	 * @param index
	 */
	public void insertItem(MenuItem2 item, int index) {
		items.add(index, item);
	}

	/**
	 * Separate an item from the menu so it can be used without its parent.
	 * 
	 * @param index
	 * @param form
	 */
	public void detachItem(int index, GuiForm form) {
		MenuItem2 item = (MenuItem2) items.get(index);
		// The item is rendered on the form as a pulldown before it leaves the list, so it stays
		// shown after being removed from this menu.
		item.render(form, GuiEnums.MenuStyle.MENU_STYLE_PULLDOWN);
		items.remove(index);
	}

	/**
	 * Set the menu bar index.
	 * 
	 * @param value
	 *            the new index
	 */
	public void setIndex(int value) {
		index = value;
	}

	/**
	 * Draw the menu bar into the UI.
	 * 
	 * @param form
	 *            target form
	 * @param style
	 *            menu type
	 */
	public void render(GuiForm form, GuiEnums.MenuStyle style) {
		GuiForm target;
		// A form with a placement control gets its menu on the root form of the placement
		// control's form instead of on itself.
		if (form.hasPlacementControl())
			target = form.getPlacementControl().getForm().getRootForm();
		else
			target = form;
		
		// The form is cast to ClientControl, so render fails with a ClassCastException for a form
		// that is not also a ClientControl.
		prepareControl((ClientControl)target, style);
		// Create the menu.
		GuiCommands.dispatch(GuiEnums.UiCommand.CREATE_MENU, null, target, style, this, true, target.isScrollable());
		target.setMenu(this, style);

		// Create menu entries as children of the menu bar.
		for (int i = 0; i < items.size(); i++)
			((MenuItem2) items.get(i)).addToParent(this, style, target, false);

		bindTo(form, style);
	}

	public void bindTo(GuiForm form, GuiEnums.MenuStyle style) {
		Log.record(this, form);
	}

	/**
	 * Set the descriptive label.
	 * 
	 * @param value
	 *            the new label
	 */
	public void setLabel(String value) {
		label = value;
	}

	public boolean isCreated(GuiForm form, GuiEnums.MenuStyle style) {
		// Reports true exactly when bindControl returns a handle for this form and style.
		MenuHandle handle = bindControl((ClientControl)form, style);
		if (handle != null)
			return true;
		else
			return false;
	}

	private void prepare(GuiForm form) {
	}

	public MenuHandle getControlHandle(GuiForm form) {
		prepare(form);
		// Looks up by form identity in controlHandles; this class never writes to that table, so
		// the result is null unless something else fills it.
		return (MenuHandle) controlHandles.get(form);
	}

	public boolean matchesEvent(GuiForm form, int eventId, Menu2.MenuItemType type) {
		return false;
	}

	public void onEvent(GuiForm form, int eventId, Menu2.MenuItemType type) {
	}

	public int getEventResult(GuiForm form, int eventId, Menu2.MenuItemType type) {
		return 0;
	}

	/**
	 * @return an iterator for all items
	 */
	public Iterator<MenuItem2> itemIterator() {
		return items.iterator();
	}

	/**
	 * @param eventItem
	 */
	public void addKeyEvent(EventItem eventItem) {
		// Ids of zero or below are never stored, so getKeyEvents can never return them.
		if (eventItem.getEventId() > 0) {
			ArrayList list = (ArrayList) keyEvents.get(eventItem.getEventId());
			if (list == null)
				list = new ArrayList();
			list.add(eventItem);
			// Events sharing an id go into one list in the order they were added, so several items
			// can answer to the same key.
			keyEvents.put(eventItem.getEventId(), list);
		}
	}

	/**
	 * @param eventItem
	 */
	public void addKeyTrigger(EventItem eventItem) {
		if (eventItem.getEventId() > 0) {
			ArrayList list = (ArrayList) commandsById.get(eventItem
					.getEventId());
			if (list == null)
				list = new ArrayList();
			list.add(eventItem);
			commandsById.put(eventItem.getEventId(), list);
		}
	}

	/**
	 * @param item
	 */
	public void registerAccelerator(MenuItem2 item) {
		if (item.shortcut != null
				&& item.getItemType() != Menu2.MenuItemType.INTERNAL_EVENT) {
			// The key joins key code and modifier as text, so code 1 with modifier 23 and code 12
			// with modifier 3 both give "123" and share a list.
			String key = "" + item.shortcut.getKeyCode()
					+ item.shortcut.getModifier();
			ArrayList list = (ArrayList) accelerators.get(key);
			// A missing list starts empty, so duplicates of the same item are appended again
			// rather than merged.
			if (list == null)
				list = new ArrayList();
			list.add(item);
			accelerators.put(key, list);
		}
	}

	public ArrayList<EventItem> getKeyEvents(int value) {
		// Returns null, not an empty list, when no event has this id.
		return (ArrayList<EventItem>) keyEvents.get(value);
	}

	/**
	 * @param key
	 * @return the items registered for the key
	 */
	public ArrayList<MenuItem2> getAccelerators(KeyboardItem key) {
		String accKey = "" + key.getKeyCode() + key.getModifier();
		// Must build the key exactly as registerAccelerator does, or no lookup ever matches.
		return (ArrayList) accelerators.get(accKey);
	}

	/**
	 * Dispose the context menu handle of a form, if it exists.
	 * 
	 * @param form
	 */
	public void disposeHandle(GuiForm form) {
		MenuHandle handle = bindControl((ClientControl)form,
				GuiEnums.MenuStyle.MENU_STYLE_CONTEXT);

		if (handle != null)
			GuiCommands.dispatch(GuiEnums.UiCommand.DISPOSE_OBJECT, handle);
	}

	/**
	 * Enable or disable the key events with an id.
	 * 
	 * @param form
	 * @param eventId
	 * @param enabled
	 * @param formRoot
	 */
	public void applyKeyState(GuiForm form, int eventId, boolean enabled,
			GuiForm formRoot) {
		ArrayList<EventItem> events = getKeyEvents(eventId);
		if (events != null)
			for (int k = 0; k < events.size(); k++) {
				EventItem event = (EventItem) events.get(k);

				// Guards against a list holding an entry whose id differs from the key it was
				// stored under.
				if (event.getEventId() != eventId)
					continue;

				// We know the event id, we can enable it.
				event.updateEnabled(enabled, false, false);
			}
	}

	/**
	 * @param form
	 */
	public void updateKeyStates(GuiForm form) {
		// The task is read from the form as passed in, before form is replaced by the placement or
		// top visible form below.
		AbstractTask root = form.getFormContext();

		// Go over all form events and refresh their states.
		Enumeration enumeration = keyEvents.keys();

		// Determine the form whose key states are refreshed.
		GuiForm formToRefresh = null;
		// formToRefresh stays null for a placement-control form, and is set only for a child form
		// with no placement control.
		if (form.hasPlacementControl()) {
			form = form.getPlacementControl().getForm();
			if (form.isChildType()) {
				form = form.getTopVisibleForm();
			}
		} else if (form.isChildType()) {
			formToRefresh = form;
			form = form.getTopVisibleForm();
		}

		while (enumeration.hasMoreElements()) {
			int eventId = ((Integer) enumeration.nextElement()).intValue();
			boolean enableEvent = root.getStateManager().isEventEnabled(
					eventId);
			
			applyKeyState(form, eventId, enableEvent, formToRefresh);
		}
	}

	public void renumber(boolean updateSubmenus) {
		int current = 0;
		Iterator<MenuItem2> iter = itemIterator();
		while (iter.hasNext()) {
			MenuItem2 item = iter.next();
			// Checked items get positions 1, 2, 3 in list order and unchecked ones get -1; for
			// example, checked, unchecked, checked gives 1, -1, 2.
			if (item.isChecked()) {
				item.setPosition(++current);
			} else {
				item.setPosition(-1);
			}
			if (updateSubmenus
					&& item.getItemType() == Menu2.MenuItemType.MENU)
				((SubMenu) item).refreshPositions(updateSubmenus);
		}
	}

	/**
	 * @return
	 */
	public boolean hasVisibleItems() {
		for (int i = 0; i < items.size(); i++) {
			MenuItem2 item = (MenuItem2) items.get(i);
			if (item.isVisible())
				return true;
		}

		// The menu contains no visible items.
		return false;
	}

	/**
	 * @return the event entries (also in submenus) bound to the action's event
	 */
	public ArrayList<MenuItem2> getMenuItems(MenuAction action) {
		ArrayList<MenuItem2> result = new ArrayList<MenuItem2>();
		if (action != null)
			collectItems(items.iterator(), action.getEventId(), result);
		return result;
	}

	private void collectItems(Iterator it, int eventId, ArrayList<MenuItem2> result) {
		while (it.hasNext()) {
			MenuItem2 item = (MenuItem2) it.next();
			if (item instanceof EventItem && ((EventItem) item).getEventId() == eventId)
				result.add(item);
			if (item instanceof SubMenu)
				collectItems(((SubMenu) item).childIterator(), eventId, result);
		}
	}

	/**
	 * @return the handle of this menu on the control in the style, null when not shown there
	 */
	public MenuHandle getInstantiatedMenu(ClientControl ctrl, GuiEnums.MenuStyle style) {
		return bindControl(ctrl, style);
	}

	/**
	 * The key events of the action are enabled or disabled on the form.
	 */
	public void refreshActions(GuiForm form, int actionId, boolean enabled, GuiForm formRoot) {
		applyKeyState(form, actionId, enabled, formRoot);
	}
}
