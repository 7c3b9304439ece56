/*
 * Holds everything the GUI stores on one view in a single tag object, and extends TagData so the
 * background scale factors travel with it. Most members are plain fields behind getters and
 * setters with no checks or side effects. Several getters are other names that read the same field
 * (key, handler, tables, drawable), so a value set through one name is seen through all of them.
 * Indexes start at -1, and booleans start false except enabled and visible.
 */
package com.torrazo.unipaas.gui.low;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.prirara.java.elemnts.ImageList;
import com.torrazo.controls.TableControl;
import com.torrazo.controls.ManagedComponent;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.Menu2;
import com.torrazo.view.ViewWrapper;

import Controls.com.torrazo.Placement;

import java.util.ArrayList;

/**
 * Data that the GUI keeps on a view through {@link View#setTag(Object)}: the key of the control
 * the view shows, the handler of the view, its layout data, its state (enabled, visible, focused,
 * read only, ...), its colors and image, and the values of selection views.
 */
public class ViewTag extends TagData {

	// --- binding ---------------------------------------------------------------------------

	/** key of the control (model and line) the view shows */
	private ControlKey key;
	/** handler of the view (a host of child controls, a table handler, ...) */
	private ControlHandler handler;
	/** wrapper of the record the view currently shows */
	public ViewWrapper wrapper;
	/** editor placed in the view (tables) */
	public ManagedComponent editor;
	/** view the data of this view is shown in (a cell's editor) */
	private View linkedView;
	/** the view of the control that the runtime focused on a form, focused again when the form is placed back */
	private View contentView;
	/** the table column a header view belongs to */
	private TableColumn column;
	/** view of the control that is active (focused) on a form */
	private View activeView;
	/** tables of a form */
	private final ArrayList<TableControl> tables = new ArrayList<TableControl>();
	/** menu a menu view shows */
	private Menu2 menu;
	/** key of the control that has the focus inside this (form) view */
	private ControlKey focusKey;
	/** key kept on a form for the next press log */
	private ControlKey tagValue;

	// --- layout -----------------------------------------------------------------------------

	/** placement of the view inside its container, or null when it follows no placement */
	public Placement placement;
	/** bounds the view was created with */
	private Rect bounds;
	/** true when the view grows and shrinks with its content */
	public boolean autoFit;
	/** the view is left as it is by layout and by event handling */
	public boolean keepTag;
	/** the view is skipped when a container measures its children */
	private boolean ignored;
	/** the view does not scroll its content */
	private boolean scrollDisabled;
	/** the root layout of a subform */
	public boolean subformRoot;
	/** the view waits to be painted */
	public boolean pendingPaint;

	// --- state -------------------------------------------------------------------------------

	private boolean enabled = true;
	/**
	 * visible starts true, as enabled does, so a new tag describes a shown, usable view until told
	 * otherwise.
	 */
	private boolean visible = true;
	private boolean focused;
	private boolean changed;
	/**
	 * readOnly, and inputFlag through mouseDown below, are public with no accessors, so callers
	 * set them directly; all start false.
	 */
	public boolean readOnly;
	private boolean clipped;
	private boolean tableOption;
	public boolean inputFlag;
	public boolean multiLine;
	public boolean checked;
	public boolean initialized;
	public boolean mouseDown;
	/** the next key-down of the view is skipped once */
	public boolean skipKeyEvent;
	/** the view's value is taken from {@link #text} rather than from the view */
	public boolean textOverride;
	/**
	 * text, displayText, title and buttonStyle start null and have no accessors.
	 */
	public String text;
	public String displayText;
	public String title;
	public GuiEnums.ButtonStyle buttonStyle;

	// --- selection views -------------------------------------------------------------------------

	private int selectedIndex = -1;
	private int lastIndex = -1;
	private int currentIndex = -1;
	/**
	 * Integer.MIN_VALUE rather than -1, so a saved -1 can be told apart from nothing saved.
	 */
	private int savedIndex = Integer.MIN_VALUE;
	private boolean selectionPending;
	private String selectionValue;
	private String stringValue;
	private Menu2 selectedMenu;
	private Object selectedMenuItem;

	// --- colors and images ---------------------------------------------------------------------

	public boolean active;
	public boolean hovered;
	/**
	 * The link, hover and active colors are boxed Integers that start null, so an unset color can
	 * be told apart from every color int.
	 */
	public Integer linkTextColor;
	public Integer linkBackgroundColor;
	public Integer hoverTextColor;
	public Integer hoverBackgroundColor;
	public Integer activeTextColor;
	public Integer activeBackgroundColor;
	/**
	 * backColor and tintColor are plain ints that start at 0.
	 */
	private int backColor;
	private int tintColor;
	/**
	 * getDrawable and getBackgroundDrawable both read this one field.
	 */
	private BitmapDrawable drawable;
	private String imagePath;
	private GuiEnums.ImageStyle imageStyle;
	private ImageList imageList;
	/**
	 * Read only through getLayoutHelper; TabFocusHandler uses it to lay a shown tab page out at
	 * once.
	 */
	private ControlLayoutHelper layoutHelper;

	public ViewTag() {
	}

	// binding

	public ControlKey getKey() {
		return key;
	}

	public void setKey(ControlKey key) {
		this.key = key;
	}

	/**
	 * Key of the control the view shows (the same as {@link #getKey()}).
	 */
	public ControlKey getControlKey() {
		return key;
	}

	/**
	 * getKey, getControlKey, getInfo and getControlData all return the same field, so setKey
	 * changes what each of them reports.
	 */
	public ControlKey getInfo() {
		return key;
	}

	/**
	 * Another name for the key, like getInfo.
	 */
	public ControlKey getControlData() {
		return key;
	}

	public ControlHandler getHandler() {
		return handler;
	}

	public void setHandler(ControlHandler handler) {
		this.handler = handler;
	}

	/**
	 * The object attached to the view: its handler.
	 */
	public Object getAttachedObject() {
		return handler;
	}

	/**
	 * Returns the handler as an Object, as getAttachedObject does; callers cast it, as
	 * ViewRegistry does for ControlHost.
	 */
	public Object getOwner() {
		return handler;
	}

	public ViewWrapper getWrapper() {
		return wrapper;
	}

	public void setWrapper(ViewWrapper wrapper) {
		// wrapper is also a public field, so it can be set directly without this setter.
		this.wrapper = wrapper;
	}

	public View getLinkedView() {
		return linkedView;
	}

	public void setLinkedView(View linkedView) {
		this.linkedView = linkedView;
	}

	public View getContentView() {
		return contentView;
	}

	public void setContentView(View contentView) {
		this.contentView = contentView;
	}

	public TableColumn getColumn() {
		return column;
	}

	public void setColumn(TableColumn column) {
		this.column = column;
	}

	public Menu2 getMenu() {
		return menu;
	}

	public void setMenu(Menu2 menu) {
		this.menu = menu;
	}

	public ControlKey getFocusKey() {
		return focusKey;
	}

	public void setFocusKey(ControlKey focusKey) {
		this.focusKey = focusKey;
	}

	public ControlKey getTagValue() {
		return tagValue;
	}

	public void setTagValue(ControlKey tagValue) {
		this.tagValue = tagValue;
	}

	public View getActiveView() {
		return activeView;
	}

	public void setActiveView(View activeView) {
		this.activeView = activeView;
	}

	/**
	 * Tables of a form, in the order they were created.
	 */
	public ArrayList<TableControl> getTables() {
		// The list itself is returned, not a copy, and getTableMap returns the very same list, so
		// tables added or removed through either are seen by both.
		return tables;
	}

	/**
	 * The tables of a form, as the dispose of a table removes it from them.
	 */
	public ArrayList<TableControl> getTableMap() {
		return tables;
	}

	// layout

	public Rect getBounds() {
		// The stored Rect itself is returned, so changing it changes the tag's bounds.
		return bounds;
	}

	public void setBounds(Rect bounds) {
		// A copy is kept, so later changes to the caller's Rect do not reach the tag; null clears
		// the bounds.
		this.bounds = bounds != null ? new Rect(bounds) : null;
	}

	public boolean isAutoFit() {
		// autoFit has no setter; it is set through the public field.
		return autoFit;
	}

	public boolean isIgnored() {
		return ignored;
	}

	public void setIgnored(boolean ignored) {
		this.ignored = ignored;
	}

	/**
	 * True when the view keeps its visibility whatever its control says.
	 */
	public boolean ignoresVisibility() {
		// Reads keepTag; there is no separate field for this.
		return keepTag;
	}

	public boolean isScrollDisabled() {
		return scrollDisabled;
	}

	public void setScrollDisabled(boolean scrollDisabled) {
		this.scrollDisabled = scrollDisabled;
	}

	/**
	 * True when text set into the view must be checked for overflowing its bounds: a view that
	 * does not grow with its content.
	 */
	public boolean needsOverflowCheck() {
		// For example, autoFit false and ignored false gives true; if either one is set, no check
		// is asked for.
		return !autoFit && !ignored;
	}

	/**
	 * Layout engine of a view that lays out its own children (a tab page).
	 */
	public ControlLayoutHelper getLayoutHelper() {
		return layoutHelper;
	}

	public void setLayoutHelper(ControlLayoutHelper layoutHelper) {
		this.layoutHelper = layoutHelper;
	}

	// state

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isClipped() {
		return clipped;
	}

	public void setClipped(boolean clipped) {
		this.clipped = clipped;
	}

	/**
	 * Row-per-record option of a table.
	 */
	public boolean isTableOption() {
		return tableOption;
	}

	public void setTableOption(boolean tableOption) {
		this.tableOption = tableOption;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isFocused() {
		return focused;
	}

	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	// selection views

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		// Any int is stored, with no check against the number of items.
		this.selectedIndex = selectedIndex;
	}

	public int getLastIndex() {
		return lastIndex;
	}

	public void setLastIndex(int lastIndex) {
		this.lastIndex = lastIndex;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	/**
	 * Tab index kept for the next press, or Integer.MIN_VALUE when none is kept.
	 */
	public int getSavedIndex() {
		return savedIndex;
	}

	public void setSavedIndex(int savedIndex) {
		this.savedIndex = savedIndex;
	}

	public boolean isSelectionPending() {
		return selectionPending;
	}

	public void setSelectionPending(boolean selectionPending) {
		this.selectionPending = selectionPending;
	}

	public boolean hasSelectionValue() {
		// Only null counts as no value; an empty string counts as a value.
		return selectionValue != null;
	}

	public String getSelectionValue() {
		return selectionValue;
	}

	public void setSelectionValue(String selectionValue) {
		this.selectionValue = selectionValue;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	public Menu2 getSelectedMenu() {
		return selectedMenu;
	}

	public void setSelectedMenu(Menu2 selectedMenu) {
		this.selectedMenu = selectedMenu;
	}

	public Object getSelectedMenuItem() {
		return selectedMenuItem;
	}

	public void setSelectedMenuItem(Object selectedMenuItem) {
		this.selectedMenuItem = selectedMenuItem;
	}

	// colors and images

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setHovered(boolean hovered) {
		this.hovered = hovered;
	}

	public void setLinkTextColor(Integer color) {
		linkTextColor = color;
	}

	public void setLinkBackgroundColor(Integer color) {
		linkBackgroundColor = color;
	}

	public void setHoverTextColor(Integer color) {
		hoverTextColor = color;
	}

	public void setHoverBackgroundColor(Integer color) {
		hoverBackgroundColor = color;
	}

	public void setActiveTextColor(Integer color) {
		activeTextColor = color;
	}

	public void setActiveBackgroundColor(Integer color) {
		activeBackgroundColor = color;
	}

	public int getBackColor() {
		return backColor;
	}

	public void setBackColor(int backColor) {
		this.backColor = backColor;
	}

	public int getTintColor() {
		return tintColor;
	}

	public void setTintColor(int tintColor) {
		this.tintColor = tintColor;
	}

	public BitmapDrawable getDrawable() {
		return drawable;
	}

	public void setDrawable(BitmapDrawable drawable) {
		this.drawable = drawable;
	}

	/**
	 * The image shown as the view's background (the same as {@link #getDrawable()}).
	 */
	public BitmapDrawable getBackgroundDrawable() {
		return drawable;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public GuiEnums.ImageStyle getImageStyle() {
		return imageStyle;
	}

	public void setImageStyle(GuiEnums.ImageStyle imageStyle) {
		this.imageStyle = imageStyle;
	}

	public ImageList getImageList() {
		return imageList;
	}

	public void setImageList(ImageList imageList) {
		this.imageList = imageList;
	}
}
