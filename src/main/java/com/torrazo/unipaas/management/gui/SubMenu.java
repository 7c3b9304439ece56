/*
 * Holds a menu's child entries in order, setting each one's parent as it is added, and numbers
 * them by whether they are checked.
 */
package com.torrazo.unipaas.management.gui;

import com.torrazo.unipaas.gui.GuiEnums.MenuStyle;

import java.util.ArrayList;
import java.util.Iterator;

public class SubMenu extends MenuItem2 {

	public ArrayList<MenuItem2> children;

	public SubMenu(MgMenu menu) {
		super(MenuItemType.MENU, menu);
		children = new ArrayList<MenuItem2>();
	}

	
	public void addChild(MenuItem2 item) {
		item.setParent(this);
		children.add(item);
	}

	
	public void insertChild(MenuItem2 item, int index) {
		item.setParent(this);
		children.add(index, item);
	}

	
	public void removeChild(int index, GuiForm context) {
		MenuItem2 child = children.get(index);
		child.render(context, MenuStyle.MENU_STYLE_PULLDOWN);
		children.remove(index);
	}

	
	public Iterator childIterator() {
		return children.iterator();
	}

	
	/**
	 * Checked children get positions 1, 2, 3 and so on in list order, unchecked ones get -1;
	 * children checked, unchecked, checked become 1, -1, 2. Nested menus are renumbered only when
	 * recursive is true.
	 */
	public void refreshPositions(boolean recursive) {
		Iterator iterator = childIterator();
		int index = 0;
		while (iterator.hasNext()) {
			MenuItem2 child = (MenuItem2) iterator.next();
			if (child.isChecked()) {
				index++;
				child.setPosition(index);
			}
			else {
				child.setPosition(-1);
			}

			if (recursive == true && child.getItemType() == MenuItemType.MENU) {
				((SubMenu) child).refreshPositions(recursive);
			}
		}
	}
}
