/*
 * A menu entry that keeps one table per menu style (pulldown, context, toolbar), each mapping a
 * client control to the MenuItem created for it. This lets one entry appear on several controls
 * and in several styles at once. addItem creates and registers items, getItem and removeItem work
 * by control and style, and collectItems gathers items either for one control or for all controls.
 * The entry also holds display data and a MenuState of enabled, checked, selected and visible
 * flags. The tables exist only after initialize, which the constructor runs.
 */
package com.torrazo.unipaas.gui;

import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.control.ClientControl;
import com.torrazo.unipaas.Log;
import com.torrazo.unipaas.gui.low.MenuItem;
import com.torrazo.util.GeneralUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

public class Menu2 implements MenuEntity {
	/**
	 * Public and null until assigned; initialize resets it to null.
	 */
	public KeyboardItem shortcut;

	/**
	 * The tables are keyed by ClientControl. Hashtable rejects null keys, so addItem, getItem and
	 * removeItem with a null control throw NullPointerException.
	 */
	protected Hashtable pulldownItems;
	protected Hashtable contextItems;
	protected Hashtable toolbarItems;

    protected String label;
	private Menu2 parent;

	private String name;
	private MenuImageStyle imageStyle; // the type of the image. Either this is a toolbar image or a menu image or both
	private String hint;
	private int order;
	private int weight;
	private int index;
	private MenuItemType itemType;

	private String rawText;
	private String text;

    /**
     * MenuState is an inner class bound to this menu, and isSelected and isChecked read its fields
     * directly.
     */
    protected MenuState state = new MenuState();

	public Menu2 getParent() {
		return parent;
	}

	public void setParent(Menu2 value) {
		parent = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		name = value;
	}

	public MenuImageStyle getImageStyle() {
		return imageStyle;
	}

	public void setImageStyle(MenuImageStyle value) {
		imageStyle = value;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String value) {
		hint = value;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int value) {
		order = value;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int value) {
		weight = value;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int value) {
		index = value;
	}

	public MenuItemType getItemType() {
		return itemType;
	}

	public void setItemType(MenuItemType value) {
		itemType = value;
	}

	/*
	 * constructor
	 */
	public Menu2() {
		// initialize is overridable and runs from this constructor, so a subclass override runs
		// before that subclass's own field initializers.
		initialize();
	}

	/*
	 * initialize all member vars
	 */
	protected void initialize() {
		// The tables are replaced, so calling initialize again drops every registered item.
		parent = null;
		shortcut = null;

		pulldownItems = new Hashtable();
		contextItems = new Hashtable();
		toolbarItems = new Hashtable();
	}

	/*
	 * add new Menu item to the items of styleToAdd
	 * 
	 * returns the added item
	 */
    protected MenuItem addItem(ClientControl ctrl, GuiEnums.MenuStyle styleToAdd) {
		// Putting an item for a control that already has one in this style replaces the earlier
		// item. For an unknown style the new item is stored in no table.
		MenuItem item = new MenuItem(ctrl);

		if (styleToAdd == GuiEnums.MenuStyle.MENU_STYLE_PULLDOWN)
			pulldownItems.put(ctrl, item);
		else if (styleToAdd == GuiEnums.MenuStyle.MENU_STYLE_CONTEXT)
			contextItems.put(ctrl, item);
		else if (styleToAdd == GuiEnums.MenuStyle.MENU_STYLE_TOOLBAR)
			toolbarItems.put(ctrl, item);
		else
			GeneralUtils.assertTrue(false);

		return item;
	}

	/*
     * return Menu item which its control is <ctrl>
	 */
    public MenuItem getItem(ClientControl ctrl, GuiEnums.MenuStyle styleToReturn) {
		// Returns null when the control has no item in this style.
		MenuItem item = null;

		if (styleToReturn == GuiEnums.MenuStyle.MENU_STYLE_PULLDOWN) {
			item = (MenuItem) pulldownItems.get(ctrl);
		} else if (styleToReturn == GuiEnums.MenuStyle.MENU_STYLE_CONTEXT) {
			item = (MenuItem) contextItems.get(ctrl);
		} else if (styleToReturn == GuiEnums.MenuStyle.MENU_STYLE_TOOLBAR) {
			item = (MenuItem) toolbarItems.get(ctrl);
		} else
			GeneralUtils.assertTrue(false);

		return item;
	}

	/*
	 * returns all Menu items which are assigned to styleToReturn
	 */
    public Collection getItemsByStyle(GuiEnums.MenuStyle styleToReturn) {
		// Returns the Hashtable's live values view, not a copy, or null for an unrecognised style;
		// this method does not assert on that case.
		Collection retCollection = null;

		if (styleToReturn == GuiEnums.MenuStyle.MENU_STYLE_PULLDOWN)
			retCollection = pulldownItems.values();
		else if (styleToReturn == GuiEnums.MenuStyle.MENU_STYLE_CONTEXT)
			retCollection = contextItems.values();
		else if (styleToReturn == GuiEnums.MenuStyle.MENU_STYLE_TOOLBAR)
			retCollection = toolbarItems.values();

		return retCollection;
	}

	/*
	 * collect All Menu items in all given styles
	 */
	public Collection getAllItems(boolean includeToolbar) {
		// A null control means every control, and pulldown and context items are always included.
		return collectItems(null, includeToolbar, true, true);
	}

	/*
	 * collect Menu items in given styles
	 */
    public Collection collectItems(ClientControl ctrl, boolean includeToolbar, boolean includePulldown, boolean includeContext) {
		Collection coll;
		// The result is a new list ordered pulldown, then context, then toolbar. Within one style
		// the order follows Hashtable iteration, not insertion.
		ArrayList aryListRet = new ArrayList();

		if (ctrl == null) {
			if (includePulldown) {
                coll = getItemsByStyle(GuiEnums.MenuStyle.MENU_STYLE_PULLDOWN);
				if (coll != null)
					CoreApplication.AddRange(aryListRet, coll);
			}
			if (includeContext) {
                coll = getItemsByStyle(GuiEnums.MenuStyle.MENU_STYLE_CONTEXT);
				if (coll != null)
					CoreApplication.AddRange(aryListRet, coll);
			}
			if (includeToolbar) {
                coll = getItemsByStyle(GuiEnums.MenuStyle.MENU_STYLE_TOOLBAR);
				if (coll != null)
					CoreApplication.AddRange(aryListRet, coll);
			}
		} else {
			// At most one item per style, so at most three in total. Example: a control with
			// pulldown and toolbar items but includeToolbar false yields a one-item list.
			MenuItem item;

			if (includePulldown) {
                item = getItem(ctrl, GuiEnums.MenuStyle.MENU_STYLE_PULLDOWN);
				if (item != null)
					aryListRet.add(item);
			}
			if (includeContext) {
                item = getItem(ctrl, GuiEnums.MenuStyle.MENU_STYLE_CONTEXT);
				if (item != null)
					aryListRet.add(item);
			}
			if (includeToolbar) {
                item = getItem(ctrl, GuiEnums.MenuStyle.MENU_STYLE_TOOLBAR);
				if (item != null)
					aryListRet.add(item);
			}
		}
		return aryListRet;
	}

	/*
	 * remove Menu item for <ctrl> from <styleToRemove>
	 */
    public void removeItem(ClientControl ctrl, GuiEnums.MenuStyle styleToRemove) {
		// An unknown style, or a control with no item, changes nothing.
		if (styleToRemove == GuiEnums.MenuStyle.MENU_STYLE_PULLDOWN)
			pulldownItems.remove(ctrl);
		else if (styleToRemove == GuiEnums.MenuStyle.MENU_STYLE_CONTEXT)
			contextItems.remove(ctrl);
		else if (styleToRemove == GuiEnums.MenuStyle.MENU_STYLE_TOOLBAR)
			toolbarItems.remove(ctrl);
	}

	public boolean isSelected() {
        return state.selected;
	}

    public boolean isChecked() {
        return state.checked;
    }

    public enum MenuImageStyle {
        MENU_IMAGE_TOOLBAR, MENU_IMAGE_MENU, MENU_IMAGE_BOTH
    }

    public enum MenuItemType {
        MENU, PROGRAM, OSCOMMAND, SEPARATOR, SYSTEM_EVENT, INTERNAL_EVENT, USER_EVENT, WINDOW_MENU_ENTRY;

		public int getValue() {
            // The value is the ordinal, so reordering the constants changes stored values; for
            // example, SEPARATOR is 3.
            return this.ordinal();
		}

		public static MenuItemType fromOrdinal(int Ordinal) {
            // Throws ArrayIndexOutOfBoundsException outside 0 to 7.
            return MenuItemType.values()[Ordinal];
		}
	}

    public class MenuState {
        private boolean enabled;
        private boolean checked;
        private boolean selected;
        private boolean visible;

        protected MenuState() {

        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    public String getText() {
        // Null until setRawText runs.
        return text;
    }

    /** the untranslated text of the entry */
    public String getLabel() {
        return label;
    }

    public String getRawText() {
        return rawText;
    }

    /**
     * @return the GUI item of this entry on the control in the style (the parent of its children)
     */
    public Object getGuiObject(ClientControl ctrl, GuiEnums.MenuStyle style) {
        // Returns the MenuItem for the control in that style, or null.
        return getItem(ctrl, style);
    }

    public void setRawText(String rawText) {
        this.rawText = rawText;
        // text is derived again on every set, so it matches rawText only when the raw text is
        // changed through this setter.
        this.text = Log.processText(this.rawText);
	}

}
