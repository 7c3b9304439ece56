package com.torrazo.unipaas.management.gui;

import com.prirara.java.elemnts.Ref;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.richclient.cache.CacheFiles;
import com.torrazo.richclient.control.ClientControl;
import com.torrazo.unipaas.GuiCommands;
import com.torrazo.unipaas.Log;
import com.torrazo.unipaas.gui.GuiEnums.MenuStyle;
import com.torrazo.unipaas.gui.GuiEnums.UiCommand;
import com.torrazo.unipaas.gui.Menu2;
import com.torrazo.unipaas.gui.low.MenuReference;
import com.torrazo.unipaas.management.task.AbstractTask;
import com.torrazo.util.GeneralUtils;

import java.util.Collection;
import java.util.Iterator;

/**
 * 
 * Represents menu item of a program
 */
public class MenuItem2 extends Menu2 implements Cloneable {
	/**
	 * Current position among the checked siblings; refreshPositions sets it to -1 for an unchecked
	 * item.
	 */
	private int position;
	private String name2;
	private MgMenu menu; // reference to the root
	/**
	 * Set only once, by the first setPosition call, while it is still -1. Later position changes
	 * leave it alone, so it keeps the original order used when counting items.
	 */
	private int index3; // first position assigned to the item
	
	/**
	 * constructor
	 * 
	 * @param itemType
	 * @param menu
	 *            (root)
	 */
	public MenuItem2(MenuItemType itemType, MgMenu menu) {
		super();
		setItemType(itemType);
		setMenu(menu);
		index3 = -1;
	}
	
	/**
	 * clone is shallow, so the copy shares referenced objects such as menu and state with this
	 * item. initialize() runs on this item, not on the copy.
	 */
	public Object copy() throws Exception {
		MenuItem2 menuItemCopy = null;
		try {
			menuItemCopy = (MenuItem2)clone(); // Copy all internal members.
		}
		catch (CloneNotSupportedException e) {
			e.printStackTrace();
			throw new Exception(e.getCause());
		}
		super.initialize();
		               
		return menuItemCopy;
	}
	
	public void setPosition(int position) {
		this.position = position;
		if (index3 == -1)
			setIndex3(position);
	}
	
	public void setIndex3(int index3) {
		this.index3 = index3;
	}
	
	public int getIndex2() {
		return index3;
	}
	
	public void setName2(String name2) {
		this.name2 = name2;
	}
	
	public String getName3() {
		return name2;
	}
	
	/**
	 * label keeps the untranslated text; the displayed name is its translation.
	 */
	public void setText(String text, boolean updateUi) {
		label = text;
		if (updateUi) {
			setName(Log.translate(label));
			applyPropertyNonNull(getAllItems(false), UiCommand.PROP_SET_TEXT, getName());
		}
	}
	
	public void refreshText() {
		if (label != null) {
			String nameNew = Log.translate(label);
			// UI commands are sent only when the translation actually changed.
			if (!nameNew.equals(getName())) {
				setName(nameNew);
				Collection<MenuReference> refs = getAllItems(false);
				if (refs.size() > 0)
					applyPropertyNonNull(refs, UiCommand.PROP_SET_TEXT, getName());
			}
		}
	}
	
	public void setMenu(MgMenu menu) {
		this.menu = menu;
	}
	
	/**
	 * Reattaches the whole subtree recursively and resets each child's parent to this item.
	 */
	public void attachToMenu(MgMenu menu) {
		setMenu(menu);
		if (!(this instanceof SubMenu))
			return;
		for (int i = 0; i < ((SubMenu) this).children.size(); i++) {
			((SubMenu) this).children.get(i).attachToMenu(menu);
			((SubMenu) this).children.get(i).setParent(this);
		}
	}
	
	public void setChecked(boolean val, boolean updateUi) {
		state.setChecked(val);
		if (updateUi) {
			applyProperty(getAllItems(true), UiCommand.PROP_SET_CHECKED, val);
		}
	}

	public void updateEnabled(boolean val, boolean cascade, boolean updateUi) {
		updateEnabledByText(val, cascade, updateUi, null, true);
	}
	
	public void updateState(boolean val, boolean cascade, boolean updateUi, AbstractTask task) {
		updateStateInContext(val, cascade, updateUi, task, null);
	}
	
	/**
	 * sets the state of the menu item and adds it to or removes it from its parent
	 * 
	 * @param val
	 * @param cascade
	 * @param updateUi
	 * @param task
	 * @param context
	 */
	public void updateStateInContext(boolean val, boolean cascade, boolean updateUi, AbstractTask task, GuiForm context) {
		// The previous visibility decides below whether the item is added or rendered.
		boolean wasVisible = state.isVisible();
		state.setVisible(val);
		
		if (!updateUi)
			return;
		// Cascaded calls only update state and send no UI commands.
		if (cascade == true)
			return;
		
		// Falls back to the current task when none is given or the given one is aborting. If both
		// are null, getFormRoot throws NullPointerException.
		if (task == null || task.isAborting()) {
			AbstractTask currentTask = (AbstractTask) Log.getCurrentTask();
			if (currentTask != null)
				task = currentTask;
		}
		
		if (context == null) {
			GuiForm mainForm = task.getFormRoot();
			GuiForm frm = task.getFormRoot().getTopVisibleForm();
			if (frm != null)
				context = frm;
			else
				context = mainForm;
		}
		
		// Acts only on a real visibility change, hidden to shown or shown to hidden; repeated
		// calls with the same value do nothing further.
		if (!wasVisible && val) {
			renumberSiblings();

			if (getParent() != null) {
				if (updateUi) {
					GuiForm parentContext = context;
					addToParent(getParent().getGuiObject(context, MenuStyle.MENU_STYLE_PULLDOWN), MenuStyle.MENU_STYLE_PULLDOWN, parentContext, true);
				}
			}
			else {
				if (updateUi) {
					addToParent(menu, MenuStyle.MENU_STYLE_PULLDOWN, context, true);
				}
			}
		}
		else if (wasVisible && !val) {
			renumberSiblings();
			if (updateUi) {
				render(context, MenuStyle.MENU_STYLE_PULLDOWN);
			}
		}
	}
	

	/**
	 * Renumbers the positions of this item's siblings, or of the whole menu when the parent is not
	 * a submenu.
	 */
	private void renumberSiblings() {
		// re-set the position of all of the items in the submenu
		if (getParent() != null && getParent().getItemType() == MenuItemType.MENU) {
			((SubMenu) getParent()).refreshPositions(false);
		}
		else {
			menu.renumber(false);
		}
	}

	public void updateEnabledByText(boolean val, boolean cascade, boolean updateUi, String menuTitle, boolean noPropagation) {
		updateEnabledByTextMatch(val, cascade, updateUi, menuTitle, false, noPropagation);
	}
	
	/**
	 * enable/disable menu item by matching the menu title
	 * 
	 * @param val
	 * @param cascade
	 * @param updateUi
	 * @param menuTitle
	 * @param noPropagation
	 * @param strict
	 */
	public void updateEnabledByTextMatch(boolean val, boolean cascade, boolean updateUi, String menuTitle,
			boolean noPropagation, boolean strict) {
		
		// Cascading pushes the value to all children. Once the title matches, noPropagation is
		// passed down so that the subtree gets UI-only updates.
		if (cascade == true) {
			if (getItemType() == MenuItemType.MENU) {
				boolean noPropagation2 = false;
				if (noPropagation) {
					noPropagation2 = true;
				}
				else {
					if (menuTitle == null || (name2 != null && name2.compareTo(menuTitle) == 0)) {
						noPropagation2 = true;
					}
				}
				for (int i = 0; i < ((SubMenu) this).children.size(); i++) {
					((SubMenu) this).children.get(i).updateEnabledByTextMatch(val, cascade, updateUi, menuTitle,
							noPropagation2, strict);
				}
			}

			if (updateUi && this instanceof EventItem) {
				if (((EventItem) this).getItemType() == MenuItemType.INTERNAL_EVENT) {
					// Under UI update, internal events with codes outside 219..238 are skipped
					// entirely.
					if (((EventItem) this).getInternalEventCode() < 219 || ((EventItem) this).getInternalEventCode() > 238) {
						return;
					}
				}
			}

			// Items with no program, no internal event code or no user event are forced to
			// disabled.
			if (getItemType() == MenuItemType.PROGRAM) {
				if (((ProgramItem)this).prgIndex <= 0)
				{
					val = false;
				}
			}
			else if (getItemType() == MenuItemType.INTERNAL_EVENT) {
				if (((EventItem) this).getInternalEventCode() == 0)
				{
					val = false;
				}
			}
			else if (getItemType() == MenuItemType.USER_EVENT) {
				if (((EventItem) this).userEventNumber == 0)
				{
					val = false;
				}
			}
		}

		boolean doIt = true;
		if (getItemType() == MenuItemType.MENU) {
		}
		else {
			// Non-menu items change only when their name2 equals menuTitle; a null title matches
			// every item.
			if (menuTitle != null) {
				if (name2 == null || name2.compareTo(menuTitle) != 0) {
					doIt = false;
				}
			}
		}
		// With noPropagation, only the UI changes and the stored state is kept. An item whose
		// state is disabled cannot be shown as enabled.
		if (noPropagation) {
			if (strict) {
				Collection<MenuReference> items = collectItems(null, true, true, true);
				if (!val || state.isEnabled())
					applyProperty(items, UiCommand.PROP_SET_ENABLE, val);
				else
					applyProperty(items, UiCommand.PROP_SET_ENABLE, false);
			}
		}
		else if (doIt) {
			state.setEnabled(val);
			if (strict) {
				applyProperty(getAllItems(true),
						UiCommand.PROP_SET_ENABLE, val);
			}
		}
	}
	
	private void applyProperty(Collection<MenuReference> itemsBase, UiCommand uiCmd,
			Object val) {
		if (itemsBase != null) {
			Iterator<MenuReference> iterator = itemsBase.iterator();
			MenuReference item = null;
			while (iterator.hasNext()) {
				item = iterator.next();
				// Each command is executed immediately instead of being batched.
				GuiCommands.addCommand(uiCmd, item, this, val);
				GuiCommands.execute();
			}
		}
	}
	
	private void applyPropertyNonNull(Collection<MenuReference> itemsBase, UiCommand uiCmd, Object val) {
		if (itemsBase != null) {
			Iterator<MenuReference> iterator = itemsBase.iterator();
			MenuReference item = null;
			while (iterator.hasNext()) {
				item = iterator.next();
				if (item != null) {
					GuiCommands.addCommand(uiCmd, item, this, val);
					GuiCommands.execute();
				}
				else {

					GeneralUtils.assertTrue(false); 
				}
			}
		}
	}
	
	public void addToParent(Object parent, MenuStyle style, GuiForm context, boolean renumber) {
		// Unchecked items, and their children, are never added.
		if (!isChecked()) {
			return;
		}

		// update the menu only if the menu style is CONTEXT or the form is scrollable or auto-fit
		if ((style != MenuStyle.MENU_STYLE_CONTEXT && !context.isScrollable() && !context.isAutoFit())) {
			return;
		}

		boolean bRegisterEvents = false;

		MenuStyle internalStyle = style;
		// A pulldown on a form that is not scrollable is built as a toolbar item, and it registers
		// no key events.
		if (style == MenuStyle.MENU_STYLE_PULLDOWN && !context.isScrollable()) {
			internalStyle = MenuStyle.MENU_STYLE_TOOLBAR;
			// toolbar, no need to register key events
		}
		else {
			if (style == MenuStyle.MENU_STYLE_CONTEXT || (style == MenuStyle.MENU_STYLE_PULLDOWN && context.isScrollable())) {
				bRegisterEvents = true;
			}
		}

		MenuReference parentGuiItem = getGuiItem(context, internalStyle);

		if (!(TextUtils.isEmpty(getHint()))) {
			if (!getHint().startsWith("@")) {
				// The hint is evaluated as an expression unless it is a "@" reference or a path in
				// the cache directory.
				if (!getHint().startsWith(CacheFiles.getCacheDirectory())) {
					setHint(Log.evaluate(getHint(), context.getFormContext()));
				}
			}
		}

		boolean itemInRebar = false;
		if (getItemType() != MenuItemType.SEPARATOR && style == MenuStyle.MENU_STYLE_PULLDOWN && context.isAutoFit()) {
			itemInRebar = addToolbarItem(context, renumber);
		}

		if (this instanceof SubMenu) {
			for (int i = 0; i < ((SubMenu) this).children.size(); i++) {
				((SubMenu) this).children.get(i).addToParent(parentGuiItem, style, context, renumber);
			}
		}

		if (this instanceof EventItem) {
			if (bRegisterEvents) {
				menu.addKeyEvent((EventItem) this);
			}
			if (itemInRebar) {
				menu.addKeyTrigger((EventItem) this);
			}			
		}
		
		if (shortcut != null) {
			menu.registerAccelerator(this);
		}
	}
	
	public void onRender(GuiForm context, MenuStyle style) {
	}
	
	public void render(GuiForm context, MenuStyle style) {
		if (this instanceof SubMenu) {
			for (int i = 0; i < ((SubMenu) this).children.size(); i++) {
				((SubMenu) this).children.get(i).render(context, style);
			}
		}

		onRender(context, style);
		if (style == MenuStyle.MENU_STYLE_PULLDOWN && context.isAutoFit()) {
			addToolbarItemIf(context, true, false);
		}
	}
	
	/**
	 * determine the rebar-item position related to "the users-menu"
	 * 
	 * @param context
	 * @param position
	 * @param menuItem
	 * @return
	 */
	private int countItemsBefore(GuiForm context, int position, MenuItem2 menuItem) {
		// Sums the counts from top-level pulldown items until the target item is reached.
		int countItems = 0;
		boolean searchResult = false;
		
		for (Iterator<MenuItem2> iterator = context.getMenu(MenuStyle.MENU_STYLE_PULLDOWN).itemIterator(); iterator.hasNext();) {
			MenuItem2 currToolbarItem = iterator.next();
			Ref<Boolean> searchResultRef = new Ref<Boolean>(searchResult);
			countItems = countItems + currToolbarItem.countItemsUntil(context, position, menuItem, searchResultRef);
			searchResult = searchResultRef.value;
			if (searchResult) {// break when target menuItem has reached
				break;			
			}
		}
		return countItems;
	}
	
	/**
	 * count all menu or GUI items before the menu item whose weight is 'searchWeight', (in a sub tree will check all children until
	 * same as searchMenuItem weight)
	 * 
	 * @param context
	 * @param position
	 * @param menuItem
	 * @param result
	 * @return
	 */
	private int countItemsUntil(GuiForm context, int position, MenuItem2 menuItem, Ref<Boolean> result) {
		// Sets result.value to true when the target is found, so that callers stop iterating.
		if (this == menuItem) {
			result.value = true;
			return 0;
		}
		else if (this instanceof SubMenu) {
			int count = 0;
			for (int i = 0; i < ((SubMenu) this).children.size(); i++) {
				count += ((SubMenu) this).children.get(i).countItemsUntil(context, position, menuItem, result);
				if (result.value == true) {
					break; // reached
				}
			}
			return count;
		}
		else {
			// else this is normal item
			int count = 0;

			// Not a "toolbar item" or it is unchecked, quit
			if (!matchesPosition(position)) {
				return count;
			}

			// an item of the same parent is counted only if it comes before the searched item
			if (getParent() == menuItem.getParent()) {
				// Siblings at or after the target in first-assigned order are not counted.
				if (getIndex2() >= menuItem.getIndex2()) {
					GeneralUtils.assertTrue(false);
					return 0;
				}
			}
			return 1;
		}
	}
	
	/**
	 * check if the menu-item's weight matches the search weight, (as a Toolbar-item and checked)
	 * 
	 * @param position
	 * @return
	 */
	private boolean matchesPosition(int position) {
		boolean ret = false;
		if (getWeight() == position && isToolbarItem() && isChecked()) {
			// toolbar-item and checked item
			ret = true;
		}
		return ret;
	}
	
	public boolean addToolbarItem(GuiForm context, boolean fDefaultButton) {
		boolean res = false;

		if (!isToolbarItem() && getItemType() != MenuItemType.SEPARATOR) {
			return res;
		}

		getGuiItem(context, MenuStyle.MENU_STYLE_TOOLBAR);
		menu.getControlHandle(context);

		boolean ret = menu.matchesEvent(context, getWeight(), getItemType());

		if (fDefaultButton) {
			// get the index of the button
			countItemsBefore(context, getWeight(), this);

			for (int i = 0; i < getWeight(); i++) {
			}
		}
		menu.getEventResult(context, getWeight(), getItemType());

		if (ret == true)
			menu.onEvent(context, getWeight(), getItemType());

		res = true;
		return res;
	}
	
	public void addToolbarItemIf(GuiForm context, boolean fDefaultButton, boolean bForceSeparator) {
		if (isToolbarItem() || bForceSeparator) {
			context.updateToolbarItem(getWeight(), fDefaultButton);
		}
	}
	
	/**
	 * Toolbar items are non-menu items with a toolbar image style and either a hint or an order
	 * above 0.
	 */
	private boolean isToolbarItem() {
		if (getItemType() != MenuItemType.MENU && 
				(getImageStyle() == MenuImageStyle.MENU_IMAGE_TOOLBAR || getImageStyle() == MenuImageStyle.MENU_IMAGE_BOTH) &&
				(getHint() != null || getOrder() > 0)) 
			return true;
		return false;
	}
	
	public MgMenu getMenu() {
		return menu;
	}

	/**
	 * @return the GUI item of this entry on the form in the style, created when it has none yet
	 */
	public MenuReference getGuiItem(GuiForm context, MenuStyle style) {
		Object item = getItem(context, style);
		if (item == null)
			item = addItem(context, style);
		return (MenuReference) item;
	}

	/** The image of the entry (kept as its hint, see MenuParseHandler). */
	public String getImageFile() {
		return getHint();
	}

	public void setImageFile(String imageFile) {
		setHint(imageFile);
	}

	/** @return the unique id the menu gives the entry */
	public int getId() {
		return getIndex();
	}

	public MenuItemType getMenuType() {
		return getItemType();
	}

	public MenuItemType getMenuItemType() {
		return getItemType();
	}

	public MenuItemType getType() {
		return getItemType();
	}

	public boolean isInternalEvent() {
		return getItemType() == MenuItemType.INTERNAL_EVENT;
	}

	public boolean isEnabled() {
		return state.isEnabled();
	}

	public boolean isVisible() {
		return state.isVisible();
	}

	public Menu2 getParentMenu() {
		return getParent();
	}

	public void setParentMenu(Menu2 parent) {
		setParent(parent);
	}

	/**
	 * @return the key that names the entry: its name, or for an internal event its code
	 */
	public String getItemKey() {
		if (this instanceof EventItem && isInternalEvent())
			return "#" + ((EventItem) this).getInternalEventCode();
		return getName();
	}

	/**
	 * The entry is known by the key from now on.
	 */
	public void refreshItem(String key, boolean cascade, boolean updateUi) {
		setName2(key);
		if (cascade && this instanceof SubMenu)
			for (MenuItem2 child : ((SubMenu) this).children)
				child.refreshItem(child.getItemKey(), true, updateUi);
	}

	/**
	 * Removes the GUI item of the entry in the style from the form.
	 */
	public void removeFromForm(Object form, MenuStyle style) {
		if (form instanceof ClientControl)
			removeItem((ClientControl) form, style);
	}
}
