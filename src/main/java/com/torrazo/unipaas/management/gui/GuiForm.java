/*
 * Builds one client window from a streamed XML definition and then drives its controls.
 * setFormContext pulls tags from the shared parser until the form's end tag, filling the property
 * table and the control list. performLayout then links parents, radio groups and table columns,
 * and through initForm queues the GUI commands that create the window and each control. After that
 * the form keeps a RowState per table row in rowStates, converts between its unit of measure and
 * pixels, keeps menus keyed by MenuStyle, and runs an overlay text editor over a control. Many
 * derived values, such as window type, dialog size and row controls, are computed on first use and
 * cached in fields.
 */
package com.torrazo.unipaas.management.gui;

import com.prirara.java.elemnts.Ref;
import com.torrazo.ObjectStack;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.cache.CacheFiles;
import com.torrazo.richclient.control.ClientControl;
import com.torrazo.richclient.control.Control;
import com.torrazo.richclient.control.Property;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.GuiCommands;
import com.torrazo.unipaas.Log;
import com.torrazo.unipaas.gui.GuiEnums.AutoFitMode;
import com.torrazo.unipaas.gui.GuiEnums.ControlProperty;
import com.torrazo.unipaas.gui.GuiEnums.ControlType;
import com.torrazo.unipaas.gui.GuiEnums.MeasureUnit;
import com.torrazo.unipaas.gui.GuiEnums.MenuStyle;
import com.torrazo.unipaas.gui.GuiEnums.TransitionType;
import com.torrazo.unipaas.gui.GuiEnums.UiCommand;
import com.torrazo.unipaas.gui.GuiEnums.WindowPosition;
import com.torrazo.unipaas.gui.GuiEnums.WindowState;
import com.torrazo.unipaas.gui.GuiEnums.WindowType;
import com.torrazo.unipaas.gui.MenuAction;
import com.torrazo.unipaas.gui.MenuEntity;
import com.torrazo.unipaas.gui.Point2;
import com.torrazo.unipaas.gui.Rect2;
import com.torrazo.unipaas.gui.SizeF;
import com.torrazo.unipaas.gui.low.ViewUtils;
import com.torrazo.unipaas.management.data.DataView;
import com.torrazo.unipaas.management.data.FieldDef;
import com.torrazo.unipaas.management.data.PackedDecimal;
import com.torrazo.unipaas.management.data.TaskField;
import com.torrazo.unipaas.management.task.AbstractTask;
import com.torrazo.util.DataTypes.FieldType;
import com.torrazo.util.ErrorCodes;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.StringUtils2;
import com.torrazo.util.enums.Priority;
import com.torrazo.xml.XmlTokenizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/*
 * Client side form (window): parses the form definition and its controls from the XML data
 * and creates the window and its controls.
 */


public abstract class GuiForm extends ClientControl implements GuiHost
{
  /**
   * Set once through setOwnerControl, which asserts it was null. When the form is a frame set,
   * getOverlayOffset reads its layer.
   */
  private ControlBase ownerControl;
  private ControlBase linkedControl;
  private ArrayList<Control> bindableControls; // a collection of all controls in the row
  private boolean autoFit;
  private boolean scrollable;
  /**
   * Indexed controls, built lazily by initRows. Null means not collected yet, and buildRowLinks
   * sets it back to null to force a rebuild.
   */
  private ArrayList<ControlBase> rowControls;
  /**
   * Column controls in control-list order. collectColumns assigns this only when a table control
   * exists, so it stays null otherwise; getColumnOf, getColumnWidth and indexOfColumn all check
   * for that.
   */
  private ArrayList<ControlBase> columns;
  private ControlBase editedControl;
  private boolean initializing;
  private boolean modified;
  private boolean refreshNeeded;
  /**
   * Holds one RowState per table row, indexed by row number; slots may hold null. createTableRow
   * grows it and setItemsCount resizes it to the item count.
   */
  private ObjectStack rowStates;
  /**
   * Changed only through changeUpdateDepth, which first asserts that the window is of a top-level
   * type.
   */
  private int updateDepth;
  private String formName;
  private boolean tableVisible;
  private int currentRowIndex;
  private boolean frameSet;
  private GuiForm parentForm;
  private GuiForm dialogOwner;
  protected int minOrder;
  protected boolean loaded;
  protected boolean dirty;
  protected ItemTree scroller;
  protected LayoutManager layout;
  protected ControlBase placementControl;
  protected ControlBase tableControl;
  protected int rowCount;
  protected boolean locked;
  protected AbstractTask formContext;
  protected boolean needsRefresh;
  protected boolean overflowWarned;
  protected ControlBase fallbackControl;
  protected ControlBase overlayControl;
  /** holds the controls that are in the form */
  protected ControlList controls;
  public boolean isLegalRcForm;
  public int pbImagesNumber; // number of images in the form
  public int mainDisplayLine;
  public boolean needsRepaint;
  /**
   * Font metrics of the default font, cached for dialog-unit conversion. A width of 0 makes
   * getUomScale measure again.
   */
  private SizeF unitFactor;
  private boolean visible;
  /**
   * Starts at Integer.MIN_VALUE. The four-argument setCurrentRow stores the data view row minus
   * its default index here, while the one-argument overload stores the value as given.
   */
  protected int currentRow;
  private boolean initialRun;
  /**
   * -1 means property 35 has not been read yet. getUomScale and getDialogWidth fill it on first
   * use; in dialog units, a value that is not positive is replaced by the measured font width.
   */
  private int dialogWidth;
  protected int lastRowIndex;
  /**
   * Id of the font that unitFactor was measured with. When property 50 names a different font,
   * getUomScale measures again.
   */
  private int cachedFontId;
  /**
   * Last index sent with SET_SELECTION_INDEX. setItemsCount sets it to -2 so that the next
   * updateSelectionIndex sees a change for any non-negative row and sends the command again.
   */
  private int lastSelectionIndex;
  protected int cachedRowCount;
  /**
   * Starts at 1. resetVisibleRows replaces it with the rows per page reported by the GUI, and
   * getMaxVisibleRows uses it as an upper bound.
   */
  protected int visibleRows;
  private String userStateId;
  private int dialogHeight;
  protected PropTable properties;
  /**
   * Emptied by clearCache. setContextMenuId calls clearCache when a committed context menu id is
   * 0.
   */
  private Hashtable cache;
  private ArrayList<ControlBase> pendingControls;
  /**
   * Maps a MenuStyle to its MgMenu. It is filled only through setMenu and read by getMenu,
   * getPulldownMenu, getContextMenu and getActiveMenuItem.
   */
  protected Hashtable menus;
  /**
   * The value WindowType.fromValue(0) marks the type as not resolved yet; getWindowType computes
   * the real type and caches it here.
   */
  private WindowType windowType;

  public GuiForm() {
    super();
    this.unitFactor = new SizeF(0.0, 0.0);
    this.visible = true;
    // Integer.MIN_VALUE is the "no row yet" marker for the current row.
    this.currentRow = Integer.MIN_VALUE;
    this.initialRun = true;
    this.dialogWidth = -1;
    this.lastRowIndex = -1;
    this.cachedFontId = -1;
    this.lastSelectionIndex = -1;
    this.cachedRowCount = -1;
    this.visibleRows = 1;
    this.userStateId = "";
    this.dialogHeight = -1;
    this.properties = new PropTable(this);
    // Calls the private overload that only stores the empty control list. The public overload that
    // takes a task is a different method: it starts parsing.
    this.attachController(new ControlList());
    this.setRowStates(new ObjectStack());
    this.cache = new Hashtable();
    this.pendingControls = new ArrayList<ControlBase>();
    this.menus = new Hashtable();
    // Leaves the window type unresolved so that the first getWindowType call derives it from the
    // properties and the parent form.
    this.windowType = WindowType.fromValue(0);
    this.setParentForm((GuiForm)null);
    this.setInitializing(false);
  }

  public final boolean isInitializing() {
    return this.initializing;
  }

  private void setInitializing(final boolean initializing) {
    this.initializing = initializing;
  }

  public final ControlList getControls() {
    return this.controls;
  }

  private void attachController(final ControlList controls) {
    this.controls = controls;
  }

  /**
   * Binds the task that controls the form and reads the form's definition from the parser (see
   * setFormContext).
   */
  public void attachController(final AbstractTask task) {
    this.setFormContext(task);
  }

  public final boolean isModified() {
    return this.modified;
  }

  public final void setModified(final boolean modified) {
    this.modified = modified;
  }

  public final ObjectStack getRowStates() {
    return this.rowStates;
  }

  private void setRowStates(final ObjectStack rowStates) {
    this.rowStates = rowStates;
  }

  public final int getUpdateDepth() {
    return this.updateDepth;
  }

  private void setUpdateDepth(final int updateDepth) {
    this.updateDepth = updateDepth;
  }

  public final String getFormName() {
    return this.formName;
  }

  public final void setFormName(final String formName) {
    this.formName = formName;
  }

  public final boolean isTableVisible() {
    return this.tableVisible;
  }

  public final void setTableVisible(final boolean tableVisible) {
    this.tableVisible = tableVisible;
  }

  public final int getCurrentRowIndex() {
    return this.currentRowIndex;
  }

  public final void setCurrentRowIndex(final int currentRowIndex) {
    this.currentRowIndex = currentRowIndex;
  }

  public boolean isFrameSet() {
    return this.frameSet;
  }
  public boolean isScrollable() {
    return this.scrollable;
  }
  /**
   * Built on first call through initRows. Later calls return the same list until buildRowLinks
   * clears it.
   */
  public ArrayList<ControlBase> getRowControlList() {
    if (this.rowControls == null) {
      this.initRows();
    }
    return this.rowControls;
  }
  public String getUserStateId() {
    return this.userStateId;
  }
  public boolean isVisible() {
    return this.visible;
  }
  public void setVisible(final boolean visible) {
    this.visible = visible;
  }
  public boolean isAutoFit() {
    return this.autoFit;
  }
  public boolean isTopLevel() {
    return isTopLevelType(this.getWindowType());
  }
  public boolean isMdiFrame() {
    return this.getWindowType() == WindowType.MDI_FRAME;
  }
  /**
   * Resolves the type once and caches it. CHILD_WINDOW with no parent becomes DEFAULT; with a
   * parent that is an active MDI frame it becomes MDI_CHILD. DEFAULT becomes MDI_CHILD under an
   * active MDI frame, otherwise it copies the parent's windowType field as it stands, and with no
   * parent it becomes FLOATING. An MDI child type that isShownAsModal reports as modal becomes
   * MODAL. Example: property 358 gives CHILD_WINDOW and there is no parent, so the type becomes
   * DEFAULT and then FLOATING. setWindowType replaces the cached value.
   */
  public final WindowType getWindowType() {
    if (this.windowType == WindowType.fromValue(0)) {
      WindowType windowType = WindowType.fromValue(this.getControlInfo(358).getIntValue());
      // When a parent exists, this reads the parent's task, so a parent form must already have a
      // form context.
      boolean activeFormParent = this.getParentForm() != null && this.getParentForm().getWindowType() == WindowType.MDI_FRAME && this.getParentForm().getFormContext().isActive();
      if (windowType == WindowType.CHILD_WINDOW) {
        if (this.getParentForm() == null) {
          windowType = WindowType.DEFAULT;
        }
        else if (activeFormParent) {
          windowType = WindowType.MDI_CHILD;
        }
      }
      if (windowType == WindowType.DEFAULT) {
        if (this.getParentForm() != null) {
          if (activeFormParent) {
            windowType = WindowType.MDI_CHILD;
          }
          else {
            windowType = this.getParentForm().windowType;
          }
        }
        else {
          windowType = WindowType.FLOATING;
        }
      }
      if (isMdiChildType(windowType) && this.isShownAsModal()) {
        windowType = WindowType.MODAL;
      }
      this.windowType = windowType;
    }
    return this.windowType;
  }
  public void setWindowType(final WindowType windowType) {
    this.windowType = windowType;
  }

  public final boolean isChildType() {
    return isMdiChildType(this.getWindowType());
  }

  public final GuiForm getParentForm() {
    return this.parentForm;
  }
  public final void setParentForm(final GuiForm parentForm) {
    this.parentForm = parentForm;
  }

  public final void setDialogOwner(final GuiForm dialogOwner) {
    this.dialogOwner = dialogOwner;
  }
  /**
   * Only counts up or down by one. Nothing here stops the depth from going below zero, so calls
   * must come in matched pairs.
   */
  public final void changeUpdateDepth(final boolean increase) {
    GeneralUtils.assertTrue(isTopLevelType(this.getWindowType()));
    if (increase) {
      this.setUpdateDepth(this.getUpdateDepth() + 1);
    }
    else {
      this.setUpdateDepth(this.getUpdateDepth() - 1);
    }
  }

  @Override
  public final String formatValue(final int size, final FieldType destType, final int decimal, final boolean isForRepository, final FieldType sourceType, final boolean isUnicode, final Ref<Boolean> isOemToAnsiConversionNeeded) {
    // Delegates to the form's task, which getTask returns as formContext. The isUnicode argument
    // is not passed on; true is always sent in its place.
    return this.getTask().formatValue(size, destType, decimal, isForRepository, sourceType, true, isOemToAnsiConversionNeeded);
  }

  public boolean hasProperty(final int propId) {
    return this.properties != null && this.properties.getEntryById(propId) != null;
  }

  /**
   * On a miss, asks ControlDefaults for a default property of owner type 'F' and stores it. Later
   * calls, hasProperty and findProperty then see the default as a real entry. The result is null
   * only when there is no property table or no default exists for the id.
   */
  @Override
  public final Property getControlInfo(final int propId) {
    Property prop = null;
    if (this.properties != null) {
      prop = this.properties.getEntryById(propId);
      if (prop == null) {
        prop = ControlDefaults.createControlInfo(propId, 'F', this);
        if (prop != null) {
          this.properties.addEntry(prop, false);
        }
      }
    }
    return prop;
  }
  /**
   * Unlike getControlInfo, this never creates a default entry, so null means the property was
   * never set or created.
   */
  public Property findProperty(final int propId) {
    return (this.properties != null) ? this.properties.getEntryById(propId) : null;
  }

  @Override
  public final int getTaskIsn() {
    return (this.getFormContext() == null) ? 0 : this.getFormContext().getTaskIsn();
  }

  public final boolean isInitialRun() {
    return this.initialRun;
  }
  protected final DataView getTableController() {
    return (this.formContext != null) ? this.formContext.getDataView() : null;
  }

  /**
   * Keeps only the first non-null task, but every call parses again. It consumes tags from the
   * shared parser until processTag returns false, so it must be called while the parser sits at
   * this form's definition.
   */
  public final void setFormContext(final AbstractTask formContext) {
    if (this.formContext == null && formContext != null) {
      this.formContext = formContext;
    }
    while (this.processTag(ClientManager.getParser().getNextTag())) {}
    this.initMenuId();
  }

  /**
   * Returns true to keep the loop in setFormContext going. It stops on a null tag, on the form's
   * end tag (after skipping to the end of that tag), and on any unknown tag, which is left in the
   * parser for the caller.
   */
  protected boolean processTag(final String tag) {
    if (tag == null) {
      return false;
    }
    if (isFormTag(tag)) {
      this.parseAttributes(tag);
    }
    else if (tag.equals("prop")) {
      this.properties.fillProps(this, 'F');
    }
    else if (tag.equals("control")) {
      this.controls.fillData(this);
      // initControlsIndex runs right after the controls are filled, so each new control gets
      // property 442 before anything reads it.
      this.initControlsIndex();
      // refreshNeeded is set only if no table control was registered by the time these controls
      // were read. updateSelectionIndex and checkRowOverflow act only while it is true.
      if (!this.hasTableControl()) {
        this.refreshNeeded = true;
      }
    }
    else {
      if (!isFormEndTag(tag)) {
        return false;
      }
      ClientManager.getParser().skipToEndOfTag();
      return false;
    }
    return true;
  }
  /**
   * Discards the value of getControlInfo(442). The call exists for its side effect: it creates the
   * default entry on every control that lacks one.
   */
  public final void initControlsIndex() {
    for (int i = 0; i < this.controls.size(); ++i) {
      this.controls.get(i).getControlInfo(442);
    }
  }
  /**
   * Needs a form context, because it sets state flags on it. The order matters: controls lay
   * themselves out first, then the hooks run, then parent, radio and column links are built, and
   * only then does initForm create the GUI objects. That way column indexes are set before any
   * control's GUI is made.
   */
  public final void performLayout() {
    for (int i = 0; i < this.controls.size(); ++i) {
      this.controls.get(i).initLayout();
    }
    this.onBeforeLayout();
    if (this.isTopLevel() && !this.hasPlacementControl() && this.getControlInfo(361).getBooleanValue()) {
      this.onFirstShow();
    }
    this.linkChildren();
    this.linkRadioGroups();
    this.collectColumns();
    this.initForm();
    // Flag 1 is true when the form has neither a table nor a fallback control. Flag 2 is the
    // inverse of property 130.
    if (this.isStandalone()) {
      this.formContext.setStateFlag(1, true);
    }
    else {
      this.formContext.setStateFlag(1, false);
    }
    if (this.getControlInfo(130).getBooleanValue()) {
      this.formContext.setStateFlag(2, false);
    }
    else {
      this.formContext.setStateFlag(2, true);
    }
    this.formContext.getXmlSource();
  }
  /**
   * Reads the attributes of the current tag up to the next '>'. The quote-split tokens are taken
   * as alternating key and value, so an odd number of tokens makes get(t + 1) throw
   * IndexOutOfBoundsException. Keys it does not know are ignored. On success the parser moves just
   * past '>'. If no '>' is found, it logs an error and leaves the parser where it was.
   */
  public final void parseAttributes(final String tag) {
    int tagIdx = ClientManager.getParser().getXmlData().indexOf(">", ClientManager.getParser().getCurrIndex());
    if (tagIdx != -1 && tagIdx < ClientManager.getParser().getXmlData().length()) {
      final String str = ClientManager.getParser().getXmlSubstring(tagIdx);
      final int attrStart = str.indexOf(tag) + tag.length();
      // Moves the parser past the tag name, so that the next substring up to tagIdx holds only the
      // attribute text.
      ClientManager.getParser().advance(attrStart);
      ArrayList<String> keyValue = XmlTokenizer.getTokens(ClientManager.getParser().getXmlSubstring(tagIdx), "\"");
      for (int t = 0; t < keyValue.size(); t += 2) {
        final String key = keyValue.get(t);
        final String value = keyValue.get(t + 1);
        if (key.equals("name")) {
          this.setFormName(XmlTokenizer.unescape(value));
        }
        else if (key.equals("isFrameSet")) {
          this.frameSet = XmlTokenizer.parseBoolValue(value);
        }
        else if (key.equals("isLegalRcForm")) {
          this.isLegalRcForm = XmlTokenizer.parseBoolValue(value);
        }
        else if (key.equals("PBImagesNumber")) {
          this.pbImagesNumber = XmlTokenizer.parseIntValue(value);
        }
        else if (key.equals("userStateId")) {
          this.userStateId = XmlTokenizer.unescape(value);
        }
      }
      ClientManager.getParser().setPosition(tagIdx + 1);
      return;
    }
    Log.writeErrorToLog("in Form.FillName() out of bounds");
  }
  /**
   * Adds each non-null control to the child list of its parent control, going in list order.
   */
  private void linkChildren() {
    for (int i = 0; i < this.controls.size(); ++i) {
      final ControlBase control = this.controls.get(i);
      if (control != null) {
        final ControlBase parent = control.getParent(false);
        if (parent != null) {
          parent.addChild(control);
        }
      }
    }
    final LayoutManager layout = this.layout;
  }
  /**
   * Makes each data-bound radio control hold, as its children, every other radio control bound to
   * the same field id. Example: radios A, B and C on field 5 give A the children [B, C], B the
   * children [A, C] and C the children [A, B]. A radio control with no partner keeps its children
   * unchanged. The cost grows with the square of the number of controls.
   */
  private void linkRadioGroups() {
    int dataNum = 0;
    for (int i = 0; i < this.controls.size(); ++i) {
      final ControlBase control = this.controls.get(i);
      if (control.getCtrlType() == ControlType.CTRL_TYPE_RADIO && control.getDataField() != null) {
        final ArrayList<ControlBase> radioButtons = new ArrayList<ControlBase>();
        dataNum = control.getDataField().getId();
        for (int j = 0; j < this.controls.size(); ++j) {
          final ControlBase nextControl = this.controls.get(j);
          if (nextControl.getCtrlType() == ControlType.CTRL_TYPE_RADIO) {
            final FieldDef nextTaskField = nextControl.getDataField();
            if (control != nextControl && nextTaskField != null && dataNum == nextTaskField.getId()) {
              radioButtons.add(nextControl);
            }
          }
        }
        if (radioButtons.size() > 0) {
          control.setChildren(radioButtons);
        }
      }
    }
  }
  /**
   * Copies the control list and walks it and every child list recursively through linkControls.
   */
  private void collectControls() {
    final ArrayList<ControlBase> list = new ArrayList<ControlBase>();
    for (int i = 0; i < this.controls.size(); ++i) {
      list.add(this.controls.get(i));
    }
    this.linkControls(list);
  }
  /**
   * Requires getChildren() to return a list for every control, because size() is called on it.
   * prevField advances only while controls share the target of the one before.
   */
  private void linkControls(final ArrayList<ControlBase> list) {
    ControlBase prevField = null;
    for (int i = 0; i < list.size(); ++i) {
      final ControlBase field = list.get(i);
      if ((prevField == null || field.getTarget() == prevField.getTarget())) {
        prevField = field;
      }
      if (field.getChildren().size() > 0) {
        this.linkControls(field.getChildren());
      }
    }
  }
  /**
   * Requires a table control. Each table child whose parent is a column takes that column's number
   * as its index. getColumnOf later reads columns.get(index - 1), so column numbers count from 1
   * in the order of the control list. Example: a control inside column number 2 gets index 2 and
   * maps back to columns.get(1).
   */
  private void collectColumns() {
    if (this.tableControl != null) {
      this.columns = new ArrayList<ControlBase>();
      for (int i = 0; i < this.controls.size(); ++i) {
        final ControlBase control = this.controls.get(i);
        if (control.getCtrlType() == ControlType.CTRL_TYPE_COLUMN) {
          this.columns.add(control);
        }
      }
      // a control of the rows stands in the column that is its parent: the column's number
      for (int i = 0; i < this.controls.size(); ++i) {
        final ControlBase control = this.controls.get(i);
        final ControlBase parent = control.getParent(false);
        if (control.isTableChild() && parent != null && parent.isColumn()) {
          control.setIndex(parent.getColumnNumber());
        }
      }
    }
  }
  private void initForm() {
    final TransitionType transitionIn = TransitionType.DEFAULT;
    final TransitionType transitionOut = TransitionType.DEFAULT;
    String title = "";
    // Registers itself as the MDI frame before anything else, so that child forms created later
    // can find it through ClientManager.getMdiFrame.
    if (this.isMdiFrame()) {
      ClientManager.setMdiFrame(this);
    }
    // Only a form that has its own window gets createForm and a menu. A form shown inside a
    // placement control skips this and only has its controls created.
    if (!this.hasPlacementControl()) {
      this.onBeforeShow();
      Log.prepareForm((Object) this);
      Log.registerForm((Object) this);
      ControlBase placementControl = null;
      GuiForm parentForm = this.getParentForm();
      if (parentForm != null && parentForm.hasPlacementControl()) {
        placementControl = parentForm.getPlacementControl();
      }
      Object parentTarget = ((placementControl == null) ? parentForm : placementControl);
      if (this.isChildType() || parentTarget == null) {
        parentTarget = ClientManager.getMdiFrame();
      }
      boolean isModal = this.getControlInfo(26).getBooleanValue();
      TransitionType transitionTypeIn = (this.getControlInfo(660) != null) ? TransitionType.fromValue(this.getControlInfo(660).getIntValue()) : transitionIn;
      TransitionType transitionTypeOut = (this.getControlInfo(661) != null) ? TransitionType.fromValue(this.getControlInfo(661).getIntValue()) : transitionOut;
      int menuId = (this.getControlInfo(662) != null) ? this.getControlInfo(662).getIntValue() : 0;
      title = ((this.getControlInfo(311) != null) ? this.getControlInfo(311).getValue() : title);
      boolean openAsPopup = false;
      boolean navigationDrawer = false;
      // Property 658 equal to 1 forces a popup. Otherwise the style tokens of property 573 are
      // read as key=value pairs, and a value of "y" or "Y" turns the option on. A token without
      // '=' is skipped, and a repeated key lets the last one win. Example: a token whose key
      // parses to POPUP with value "Y" gives openAsPopup true.
      if (this.getControlInfo(658) != null && this.getControlInfo(658).getIntValue() == 1) {
        openAsPopup = true;
      }
      else {
        final Property ctrlStyleProp = this.getControlInfo(573);
        if (ctrlStyleProp != null) {
          Boolean currentControlFound = false;
          final String[] styleToken = ctrlStyleProp.getStyleTokens();
          String[] splittedToken;
          for (String token : styleToken) {
            splittedToken = token.split("=");
            if (splittedToken.length >= 2) {
              final String key = splittedToken[0];
              final String value = splittedToken[1];
              if (ControlProperty.parse(key) == ControlProperty.POPUP) {
                currentControlFound = value.equalsIgnoreCase("y");
              }
              else if (ControlProperty.parse(key) == ControlProperty.NAVIGATIONDRAWER) {
                navigationDrawer = value.equalsIgnoreCase("y");
              }
            }
          }
          openAsPopup = currentControlFound;
        }
      }
      // The third argument is true when a toolbar menu id (property 662) is set.
      GuiCommands.createForm(this, openAsPopup, (menuId != 0) ? true : false, isModal, transitionTypeIn, transitionTypeOut, title);
      // the form's menu shows in the action bar, or in the drawer when the form's style asks for one
      this.getToolbarMenu(navigationDrawer ? MenuStyle.MENU_STYLE_NAVIGATION_DRAWER : MenuStyle.MENU_STYLE_ACTION_BAR);
    }
    // Every form is added here, whether or not it has a placement control.
    ClientManager.getCreatedForms().add(this);
    for (int i = 0; i < this.controls.size(); ++i) {
      this.controls.get(i).createGui(false);
    }
    // loaded is set only after every control's GUI has been created, and before completeInit runs
    // on each control.
    this.loaded = true;
    this.finalizeControls();
    this.collectControls();
    this.updateFlags();
    if (this.hasTableControl()) {
      // Starts the table with one item through initItems.
      this.initItems();
    }
    // Commits the GUI commands queued by createForm and the controls above.
    GuiCommands.beginInvoke();
  }
  /**
   * Builds the menu through ClientManager and then points each image path that is not inside the
   * cache directory at a local path for the task. An exception is printed and not thrown, so the
   * result may be null. If the failure comes after creation, it may also be a menu whose images
   * were only partly rewritten.
   */
  private MgMenu createMenu(final int menuId, final MenuStyle style) {
    final AbstractTask fc = this.getFormContext();
    MgMenu menu = null;
    try
    {
      menu = ClientManager.createMenu(fc.getTaskHandle(), fc.getCtlIdx(), menuId, style, this, true);
      // image paths outside the cache directory are resolved against the task
      if (menu != null) {
        final Iterator<MenuItem2> iter = menu.itemIterator();
        while (iter.hasNext()) {
          final MenuItem2 menuItem = iter.next();
          if (menuItem.getImageFile() != null && !menuItem.getImageFile().startsWith(CacheFiles.getCacheDirectory())) {
            menuItem.setImageFile(Log.getLocalPath(menuItem.getImageFile(), this.getFormContext()));
          }
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return menu;
  }
  private void finalizeControls() {
    for (int i = 0; i < this.controls.size(); ++i) {
      this.controls.get(i).completeInit();
    }
  }
  /**
   * Resets both flags on every call. Only a top-level window reads properties 396 and 360, so a
   * child or embedded form is never autoFit, and getFitFactor then returns 1.
   */
  private void updateFlags() {
    this.scrollable = false;
    this.autoFit = false;
    if (this.isTopLevel()) {
      if (this.getControlInfo(396) != null) {
        this.scrollable = this.getControlInfo(396).getBooleanValue();
      }
      if (this.getControlInfo(360) != null) {
        this.autoFit = this.getControlInfo(360).getBooleanValue();
      }
    }
  }
  /**
   * FLOATING, MODAL and other types are neither MDI child types nor top-level types for these two
   * helpers.
   */
  public static boolean isMdiChildType(final WindowType windowType) {
    return windowType == WindowType.MDI_CHILD || windowType == WindowType.FIT_TO_MDI;
  }
  public static boolean isTopLevelType(final WindowType windowType) {
    return windowType == WindowType.SDI || windowType == WindowType.MDI_FRAME;
  }
  public final boolean isContextMenu(final MgMenu menu) {
    return this.getMenu(MenuStyle.MENU_STYLE_CONTEXT) == menu;
  }
  public final MgMenu getPulldownMenu() {
    return (MgMenu) this.menus.get(MenuStyle.MENU_STYLE_PULLDOWN);
  }
  /**
   * With create true, a new context menu is built by createContextMenu(true) and is not stored in
   * the menus table. With create false, only the stored menu is returned.
   */
  public final MgMenu getContextMenu(final boolean create) {
    return create ? this.createContextMenu(true) : this.getContextMenu();
  }
  public final MgMenu getContextMenu() {
    return (MgMenu) this.menus.get(MenuStyle.MENU_STYLE_CONTEXT);
  }
  public final boolean isRefreshNeeded() {
    return this.refreshNeeded;
  }
  /**
   * A form with neither a table control nor a fallback control counts as standalone.
   */
  public final boolean isStandalone() {
    return !this.hasActiveControl();
  }
  public final boolean hasActiveControl() {
    return this.getActiveControl() != null;
  }
  protected final boolean hasTableOrFallback() {
    return this.tableControl != null || this.fallbackControl != null;
  }
  /**
   * Always returns false while initializing. Otherwise the checks run in order: a modal type in
   * property 358; then, for a task of its own that is neither interactive nor main, whether that
   * task is runnable; then true when the parent form's task is neither interactive nor main. Needs
   * a form context.
   */
  public final boolean isShownAsModal() {
    if (!this.initializing) {
      final WindowType windowType = WindowType.fromValue(this.getControlInfo(358).getIntValue());
      if (windowType == WindowType.MODAL || windowType == WindowType.APPLICATION_MODAL) {
        return true;
      }
      if (!this.formContext.isInteractive() && !this.formContext.isMainFlag()) {
        return this.formContext.isRunnable();
      }
      AbstractTask parentTask = null;
      if (this.getParentForm() != null) {
        parentTask = this.getParentForm().getFormContext();
      }
      if (parentTask != null && !parentTask.isInteractive() && !parentTask.isMainFlag()) {
        return true;
      }
    }
    return false;
  }
  public final boolean hasPlacementControl() {
    return this.placementControl != null;
  }
  public final boolean hasTableControl() {
    return this.tableControl != null;
  }
  public final boolean hasFallbackControl() {
    return this.fallbackControl != null;
  }
  public final MgMenu getMenu(final MenuStyle style) {
    return (MgMenu) this.menus.get(style);
  }
  /**
   * Climbs through parents only while the current form is embedded in a placement control. It
   * stops at the first form that has its own window or has no parent.
   */
  public final GuiForm getRootForm() {
    GuiForm current = this;
    while (current.hasPlacementControl() && current.getParentForm() != null) {
      current = current.getParentForm();
    }
    return current;
  }
  /**
   * Returns null when no ancestor, including this form, is of type SDI or MDI_FRAME.
   */
  public final GuiForm getTopVisibleForm() {
    GuiForm topWin = this;
    while (topWin != null && !topWin.isTopLevel()) {
      if (topWin.getParentForm() != null) {
        topWin = topWin.getParentForm();
      }
      else {
        topWin = null;
      }
    }
    return topWin;
  }
  public final ControlBase getPlacementControl() {
    return this.placementControl;
  }
  public final ControlBase getControlAt(final int index) {
    return this.controls.get(index);
  }
  public final ControlBase getControlByName(final String name) {
    return this.controls.getByName(name);
  }
  public final ControlBase getLinkedControl() {
    return this.linkedControl;
  }
  /**
   * Get the screen representation of radio control according to the touched value.
   * @param control a radio control
   * @return the display of the touched control
   */
  public String getDisplayValue(final ControlBase control) {
    // taskField.getControls() for a radio includes every control bound to the field, so the values
    // of all buttons in the group are joined in that list's order. Numeric values are unpacked
    // into readable numbers first.
    GeneralUtils.assertTrue(control.isChoiceControl());
    ArrayList<String> touchedVal = new ArrayList<String>();
    final TaskField taskField = control.getDataField();
    // date and time fields yield an empty string
    final FieldType fldType = taskField.getType();
    if (fldType != FieldType.DATE && fldType != FieldType.TIME) {
      if (control.isRadio()) {
        for (final ControlBase child: taskField.getControls()) {
          touchedVal.addAll(Arrays.asList(child.getDisplayValues()));
        }
      }
      else {
        touchedVal.addAll(Arrays.asList(control.getDisplayValues()));
      }
      return this.joinValues(touchedVal, fldType == FieldType.NUMERIC);
    }
    return "";
  }
  /** Get the screen representation of radio control according to the alternate value.
   * @param control a radio control
   * @return the display of the touched control
   */
  public String getAlternateValue(final ControlBase control) {
    GeneralUtils.assertTrue(control.isChoiceControl());
    ArrayList<String> altVal = new ArrayList<String>();
    final TaskField taskField = control.getDataField();
    // date and time fields yield an empty string
    final FieldType fldType = taskField.getType();
    if (fldType != FieldType.DATE && fldType != FieldType.TIME) {
      if (control.isRadio()) {
        for (final ControlBase child: taskField.getControls()) {
          altVal.addAll(Arrays.asList(child.getAlternateValues()));
        }
      }
      else {
        altVal.addAll(Arrays.asList(control.getAlternateValues()));
      }
      // Alternate values are joined as stored, with no numeric unpacking, even for a numeric
      // field.
      return this.joinValues(altVal, false);
    }
    return "";
  }

  /**
   * Escapes backslash, hyphen and comma in each value, then joins the values with ", ". Example:
   * ["a,b", "c-d"] becomes "a\,b, c\-d". For numeric input the list passed in is changed in place,
   * each entry replaced by its unpacked text.
   */
  private String joinValues(final ArrayList<String> valuesList, final boolean isNum) {
    final String[] specTargets = { "\\", "-", "," };
    final String[] specReplacements = { "\\\\", "\\-", "\\," };
    String valuesTemp = new String();
    for (int i = 0; i < valuesList.size(); ++i) {
      // in case of numeric field set the packed value in the buffer in readable format
      if (isNum) {
        // Turns the packed value into its double text. For example, a packed 3 becomes "3.0".
        valuesList.set(i, String.valueOf(new PackedDecimal(valuesList.get(i)).doubleValue()));
      }
      valuesTemp = valuesTemp.concat(StringUtils2.replaceMultiple(valuesList.get(i), specTargets, specReplacements));
      if (i < valuesList.size() - 1) {
        valuesTemp = valuesTemp.concat(", ");
      }
    }
    return valuesTemp;
  }

  public final ControlBase getColumnOf(final ControlBase control) {
    // Control indexes count from 1, hence index - 1. Returns null for a control without an index
    // or when no columns were collected.
    return (control.isIndexed() && this.columns != null) ? this.columns.get(control.getIndex() - 1) : null;
  }
  public final ControlBase getOwnerControl() {
    return this.ownerControl;
  }
  public final AbstractTask getFormContext() {
    return this.formContext;
  }
  public final Rect2 convertRect(final Rect2 r) {
    // x and width are scaled on the horizontal axis, y and height on the vertical axis.
    return new Rect2(this.toPixels(r.x, true), this.toPixels(r.y, false), this.toPixels(r.width, true), this.toPixels(r.height, false));
  }
  /**
   * Returns pixels per form unit on one axis. For dialog units the factor is the default font's
   * metrics measured on the placement control (or the form), and it is measured again when the
   * font changes or a dialog size is not positive. For inches it is logical dpi divided by the
   * dialog size, and millimetres divide that again by 2.54. For pixels it is dpi/96 divided by the
   * dialog size. Example: inches at 96 dpi with dialogWidth 100 give 0.96 pixels per unit.
   */
  private float getUomScale(final boolean isX) {
    int dfltFontId = this.getControlInfo(50).getIntValue();
    if (isX) {
      if (this.dialogWidth == -1) {
        this.dialogWidth = this.getControlInfo(35).getIntValue();
      }
    }
    else if (this.dialogHeight == -1) {
      this.dialogHeight = this.getControlInfo(34).getIntValue();
    }
    final MeasureUnit uom = MeasureUnit.fromValue(this.getControlInfo(33).getIntValue());
    final Object dc = this.hasPlacementControl() ? this.placementControl : this;
    SizeF pixelsPerUnit;
    switch (uom) {
    case DIALOG_UNITS: {
      if (dfltFontId != this.cachedFontId || this.dialogWidth <= 0 || this.dialogHeight <= 0 || this.unitFactor.width == 0.0f) {
        this.unitFactor = GuiCommands.getFontMetrics(ClientManager.getFontsTable().getFont(dfltFontId), dc);
        this.cachedFontId = dfltFontId;
        // Only the requested axis gets its missing dialog size filled from the metrics; the other
        // axis waits for its own call.
        if (isX) {
          if (this.dialogWidth <= 0) {
            this.dialogWidth = (int)this.unitFactor.width;
          }
        }
        else if (this.dialogHeight <= 0) {
          this.dialogHeight = (int)this.unitFactor.height;
        }
      }
      pixelsPerUnit = this.unitFactor;
      break;
    }
    case MILLIMETERS:
    case INCHES: {
      pixelsPerUnit = new SizeF(ViewUtils.pixelsPerLogicalInchX(), ViewUtils.pixelsPerLogicalInchY());
      break;
    }
    case PIXELS: {
      pixelsPerUnit = new SizeF(ViewUtils.pixelsPerLogicalInchX() / 96.0f, ViewUtils.pixelsPerLogicalInchY() / 96.0f);
      break;
    }
    // An unit of measure that is not listed here is rethrown unchecked through sneakyThrow, so the
    // caller sees an Exception with no throws clause.
    default: {
      try {
        throw new Exception("prepareUOMConversion() --- unsupported uom.");
      }
      catch (Throwable $ex) {
        throw sneakyThrow($ex);
      }
    }
    }
    float retVal;
    if (isX) {
      retVal = pixelsPerUnit.width / this.dialogWidth;
    }
    else {
      retVal = pixelsPerUnit.height / this.dialogHeight;
    }
    if (uom == MeasureUnit.MILLIMETERS) {
      retVal /= 2.54f;
    }
    return retVal;
  }

  /**
   * A value of 0 returns 0 without reading any property. Otherwise the scaled value gets 0.5 added
   * and is truncated, which rounds positive values half up. Example: 1000 units at a scale of 0.96
   * give 960.5, which truncates to 960. Dialog units are then scaled to the device.
   */
  public final int toPixels(final long width, final boolean isX) {
    int resultWidth = 0;
    if (width != 0) {
      float uomScale = this.getUomScale(isX);
      final MeasureUnit uom = MeasureUnit.fromValue(this.getControlInfo(33).getIntValue());
      resultWidth = (int)(width * uomScale + 0.5); //Round upward if greater than 0.5
      if (uom == MeasureUnit.DIALOG_UNITS) {
        resultWidth = ViewUtils.scaleToDevice(resultWidth, isX);
      }
    }
    return resultWidth;
  }

  /**
   * convert client's screen coordinate to contained uom
   */
  public final int toUom(final long pixels, final boolean isX) {
    int retVal = 0;
    if (pixels != 0) {
      // Divides by the same scale that toPixels multiplies by, then rounds half away from zero for
      // either sign. Example: 241 pixels at 0.96 give 251.04, so 251; -241 gives -251.
      final float r = (float)(pixels / this.getUomScale(isX));
      retVal = (int)((r > 0) ? (r + 0.5) : (r - 0.5));
      final MeasureUnit uom = MeasureUnit.fromValue(this.getControlInfo(33).getIntValue());
      if (uom == MeasureUnit.DIALOG_UNITS) {
        retVal = ViewUtils.scaleFromDevice(retVal, isX);
      }
    }
    return retVal;
  }
  /**
   * Computes the initial position of the form's window.
   */
  public final void positionWindow() {
    final boolean hasPlacement = this.hasPlacementControl();
    GuiForm base = null;
    Point2 pos;
    boolean positionSet;
    boolean convertToPixels;
    if (!hasPlacement) {
      // Read from the position type from the property
      final WindowPosition winPos = WindowPosition.fromValue(this.getControlInfo(275).getIntValue());
      pos = new Point2(0, 0);
      Rect2 baseBounds = new Rect2(0, 0, 0, 0);
      switch (winPos) {
      case WIN_POS_CENTERED_TO_MAGIC:
      case WIN_POS_CENTERED_TO_PARENT: {
        // Centering to the MDI frame falls back to the form itself when no MDI frame exists.
        if (winPos == WindowPosition.WIN_POS_CENTERED_TO_MAGIC) {
          base = ClientManager.getMdiFrame();
        }
        if (base == null) {
          base = this.getForm();
        }
        if (base != null) {
          if (base.getPlacementControl() == null) {
            WindowState.fromValue(base.getControlInfo(362).getIntValue());
            if (!base.isTableVisible()) {
              final WindowState state = WindowState.MAXIMIZE;
            }
          }
          pos = this.computeCenter(baseBounds, false);
          positionSet = true;
          convertToPixels = false;
          break;
        }
        positionSet = false;
        convertToPixels = true;
        break;
      }
      case WIN_POS_CUSTOMIZED: {
        pos.x = this.getControlInfo(21).getIntValue();
        pos.y = this.getControlInfo(22).getIntValue();
        positionSet = true;
        convertToPixels = true;
        break;
      }
      case WIN_POS_CENTERED_TO_DESKTOP: {
        pos = this.computeCenter(baseBounds, true);
        positionSet = true;
        convertToPixels = false;
        break;
      }
      default: {
        positionSet = false;
        convertToPixels = true;
        break;
      }
      }
    }
    else {
      pos = null;
      positionSet = false;
      convertToPixels = true;
    }
    if (positionSet) {
      if (convertToPixels) {
        pos.x = this.toPixels(pos.x, true);
        pos.y = this.toPixels(pos.y, false);
      }
      pos.x = Math.max(pos.x, 0);
      pos.y = Math.max(pos.y, 0);
    }
  }

  /**
   * Centers the child rectangle within the base rectangle, with integer division truncating.
   * Example: a base of (0, 0, 800, 600) and a child of 200 by 100 give (300, 250).
   */
  private Point2 computeCenter(final Rect2 baseRect, final boolean isMonitor) {
    final Rect2 childBounds = new Rect2(0, 0, 0, 0);
    final int x = (baseRect.width - childBounds.width) / 2 + baseRect.x;
    final int y = (baseRect.height - childBounds.height) / 2 + baseRect.y;
    final Point2 pos = new Point2(x, y);
    if (this.isChildType() && this.getParentForm() != null) {
      this.getForm().hasPlacementControl();
    }
    return pos;
  }
  public final ItemTree getScroller() {
    return this.scroller;
  }
  /**
   * Uses the form's own layout when it exists and is available. Otherwise, for an embedded form, a
   * child-type form or when forceParent is set, it asks recursively: the MDI frame's form for
   * child types, the form of the task's first ancestor for the others. When no parent form is
   * found, it falls back to the form's own layout, which may be null.
   */
  public final LayoutManager getLayoutManager(final boolean forceParent) {
    LayoutManager result = this.layout;
    if ((result == null || !result.isAvailable()) && (this.hasPlacementControl() || this.isChildType() || forceParent)) {
      AbstractTask parentTask = null;
      if (this.isChildType()) {
        if (ClientManager.getMdiFrame() != null) {
          parentTask = ClientManager.getMdiFrame().getFormContext();
        }
      }
      else {
        parentTask = (AbstractTask) this.getFormContext().getAncestor(1);
      }
      if (parentTask != null) {
        final GuiForm parentForm = parentTask.getForm();
        if (parentForm != null) {
          result = parentForm.getLayoutManager(forceParent);
        }
      }
    }
    return result;
  }
  public final ControlBase getTableControl() {
    return this.tableControl;
  }
  protected final ControlBase getActiveControl() {
    return (this.tableControl != null) ? this.tableControl : this.fallbackControl;
  }
  public final ControlBase getFallbackControl() {
    return this.fallbackControl;
  }
  public final ControlBase getControlByNameAndType(final String name, final ControlType type) {
    return this.controls.getByNameAndType(name, type);
  }
  /**
   * An id of 0 means no context menu. An embedded form then inherits the id of its parent form,
   * recursively up the chain.
   */
  public final int getContextMenuId() {
    int contextMenuId = (this.getControlInfo(442) != null) ? this.getControlInfo(442).getIntValue() : 0;
    if (contextMenuId == 0 && this.hasPlacementControl() && this.getParentForm() != null) {
      contextMenuId = this.getParentForm().getContextMenuId();
    }
    return contextMenuId;
  }
  public final MgMenu createContextMenu(final boolean createNew) {
    final int contextMenuId = this.getContextMenuId();
    // Only positive ids build a menu; 0 or a negative id returns null.
    return (contextMenuId > 0) ? ClientManager.createMenu(this.getFormContext().getTaskHandle(), this.getFormContext().getCtlIdx(), contextMenuId, MenuStyle.MENU_STYLE_CONTEXT, this, createNew) : null;
  }
  public final MgMenu getSystemMenu() {
    final int systemMenuId = (this.getControlInfo(683) != null) ? this.getControlInfo(683).getIntValue() : 0;
    // Goes through createMenu, so image paths are rewritten. The menu is not stored in the menus
    // table.
    return (systemMenuId > 0) ? this.createMenu(systemMenuId, MenuStyle.MENU_STYLE_CONTEXT) : null;
  }
  public final MgMenu getToolbarMenu(final MenuStyle style) {
    final int toolbarMenuId = (this.getControlInfo(662) != null) ? this.getControlInfo(662).getIntValue() : 0;
    return (toolbarMenuId > 0) ? this.createMenu(toolbarMenuId, style) : null;
  }
  /**
   * Throws, unchecked through sneakyThrow, when there is no data view, or when a non-zero row is
   * asked for on a form with no table or fallback control. While setFieldState runs, currentRow
   * holds the raw row. The finally block then stores the row minus the default index even if
   * setFieldState fails. Example: row 5 with default index 1 leaves currentRow at 4.
   */
  protected final void setCurrentRow(final int row, final boolean inCurrentOcc, final boolean autoFetch, final int locatePos) {
    try {
      if (this.getTableController() == null || (!this.hasTableOrFallback() && row != 0)) {
        throw new Exception("in Form.setCurrRow() no table ");
      }
      try {
        this.currentRow = row;
        this.getTableController().setFieldState(row, inCurrentOcc, autoFetch, true, locatePos);
      }
      finally {
        this.currentRow = row - this.getTableController().getDefaultIndex();
      }
    }
    catch (Throwable $ex) {
      throw sneakyThrow($ex);
    }
  }
  protected final void ensureTableRow(final int item) {
    if (this.tableControl != null && !this.isRowCreated(item)) {
      this.createTableRow(item);
    }
  }

  private void createTableRow(final int item) {
    // rowCreating is true only while the create command is queued, so code that checks
    // isRowCreating during that call can tell.
    this.setRowCreating(true);
    GuiCommands.addLineCommand(UiCommand.CREATE_TABLE_ROW, this.tableControl, 0, item);
    this.setRowCreating(false);
    // Grows the state stack so the index exists. Example: size 3 and item 5 give size 6, with
    // slots 3 and 4 left null. A new row is marked both created and validated.
    if (this.rowStates.size() <= item) {
      this.rowStates.setSize(item + 1);
    }
    this.rowStates.set(item, new RowState(true, true));
  }
  /**
   * Expects a RowState at item. A null slot fails on isValidated. The validate command is queued
   * only once per state, until the state is replaced.
   */
  public final void validateTableRow(final int item) {
    if (this.tableControl != null) {
      final RowState rowState = (RowState)this.rowStates.get(item);
      if (!rowState.isValidated()) {
        GuiCommands.addLineCommand(UiCommand.VALIDATE_TABLE_ROW, this.tableControl, 0, item);
        rowState.setValidated(true);
      }
    }
  }
  /**
   * Unlike validateTableRow, this tolerates a missing table, an index out of range and a null
   * slot, and returns false in each case.
   */
  public boolean isRowValidated(final int row) {
    boolean isValidated = false;
    if (this.tableControl != null && row >= 0 && row < this.rowStates.size()) {
      final RowState rowState = (RowState)this.rowStates.get(row);
      if (rowState != null) {
        isValidated = rowState.isValidated();
      }
    }
    return isValidated;
  }
  /**
   * On the first run it touches a fixed set of properties so that their defaults exist before
   * applyToEntries runs; property 42 is touched only for an embedded form. After that first pass,
   * only the existing entries are applied.
   */
  public final void applyProperties() {
    if (this.initialRun) {
      this.getControlInfo(26);
      this.getControlInfo(27);
      this.getControlInfo(28);
      this.getControlInfo(29);
      this.getControlInfo(64);
      if (this.hasPlacementControl()) {
        this.getControlInfo(42);
      }
    }
    this.properties.applyToEntries(false, false, false);
    if (this.initialRun) {
      this.initialRun = false;
    }
  }
  public final void refreshControls(final boolean isExpression) {
    // Does nothing when the current row index is Integer.MIN_VALUE, unless the form is an MDI
    // frame.
    if (this.getCurrentRowIndex() == Integer.MIN_VALUE && !this.isMdiFrame()) {
      return;
    }
    if (this.tableControl != null) {
      this.tableControl.refresh();
    }
    if (this.columns != null && !isExpression) {
      for (int i = 0; i < this.columns.size(); ++i) {
        final ControlBase child = this.columns.get(i);
        child.refresh();
      }
    }
    // Makes sure the current row exists in the GUI before its controls are refreshed into it.
    this.ensureTableRow(this.getCurrentRowIndex());
    final Stack<ControlBase> stack = new Stack<ControlBase>();
    for (int i = 0; i < this.controls.size(); ++i) {
      final ControlBase control = this.controls.get(i);
      //in case of frameset refresh is done for children after refresh for the frameset is performed
      if (control.getCtrlType() == ControlType.CTRL_TYPE_FRAME_SET) {
        stack.push(control);
      }
      else if (control.getCtrlType() != ControlType.CTRL_TYPE_TABLE && control.getCtrlType() != ControlType.CTRL_TYPE_COLUMN && control.getCtrlType() != ControlType.CTRL_TYPE_RICH_EDIT && control.getCtrlType() != ControlType.CTRL_TYPE_RICH_TEXT && (control.isIndexed() || !isExpression)) {
        control.refresh();
      }
    }
    // Frame sets are refreshed after every other control, the last one found first, because the
    // stack pops in reverse order.
    while (stack.size() > 0) {
      ControlBase control = stack.pop();
      control.refresh();
    }
    // When a table exists, ensureTableRow above has just placed a RowState at this index, which
    // validateTableRow needs.
    this.validateTableRow(this.getCurrentRowIndex());
  }
  /**
   * An index out of range or a null slot both count as not created.
   */
  protected final boolean isRowCreated(final int row) {
    if (this.rowStates.size() > row && row >= 0) {
      final RowState rowState = (RowState)this.rowStates.get(row);
      if (rowState == null) {
        return false;
      }
      return rowState.isCreated();
    }
    return false;
  }
  /**
   * The undo command is always queued. Only an index in range has its state reset to not created
   * and not validated, so that the next ensureTableRow creates the row again.
   */
  protected final void undoCreateTableRow(final int item) {
    GuiCommands.addLineCommand(UiCommand.UNDO_CREATE_TABLE_ROW, this.tableControl, 0, item);
    if (this.rowStates.size() > item && item >= 0) {
      this.rowStates.set(item, new RowState(false, false));
    }
  }
  protected final void refreshSelection() {
    this.updateSelectionIndex(false);
  }
  /**
   * Updates a selection index and marks the newly selected line as selected.
   */
  public void updateSelectionIndex(final boolean force) {
    final ControlBase activeControl = this.getActiveControl();
    if (activeControl != null && this.refreshNeeded) {
      int selIdx = this.getCurrentRowIndex();
      if (selIdx == Integer.MIN_VALUE) {
        selIdx = 0;
      }
      if (this.formContext.getDataView().isActive()) {
        selIdx = Integer.MIN_VALUE;
      }
      if (activeControl.isTree() && this.scroller != null) {
        this.scroller.expandAncestors(selIdx);
      }
      if (force || selIdx != this.lastSelectionIndex) {
        this.lastSelectionIndex = selIdx;
        GuiCommands.addLineCommand(UiCommand.SET_SELECTION_INDEX, activeControl, 0, selIdx);
      }
    }
  }
  public final boolean isChildCentered() {
    return this.getWindowType() == WindowType.MDI_CHILD && WindowPosition.fromValue(this.getControlInfo(275).getIntValue()) == WindowPosition.WIN_POS_CENTERED_TO_PARENT;
  }
  public final int getVisibleRows() {
    return this.visibleRows;
  }
  public final void setVisibleRows(final int visibleRows) {
    this.visibleRows = visibleRows;
  }
  /**
   * Counts column controls across the whole control list, so it works before collectColumns has
   * run and on forms with no table.
   */
  public final int getColumnCount() {
    int result = 0;
    if (this.controls != null) {
      for (int i = 0; i < this.controls.size(); ++i) {
        final ControlBase column = this.controls.get(i);
        if (column.getCtrlType() == ControlType.CTRL_TYPE_COLUMN) {
          ++result;
        }
      }
    }
    return result;
  }
  public final void clearCache() {
    this.cache.clear();
  }
  public final boolean isLoaded() {
    return this.loaded;
  }

  /**
   * Removes the overlay from the control list and queues its disposal. Clearing the field is what
   * makes hasTextControl return false afterwards.
   */
  private void disposeTextControl() {
    if (this.overlayControl != null) {
      this.controls.remove(this.overlayControl);
      GuiCommands.addCommand(UiCommand.DISPOSE_OBJECT, this.overlayControl);
      this.overlayControl = null;
    }
  }
  public final boolean hasTextControl() {
    // Checks the overlay of this form.
    return this.overlayControl != null;
  }
  public final ControlBase getOverlayControl() {
    return this.overlayControl;
  }
  public final ControlBase getEditedControl() {
    return this.editedControl;
  }
  public final void executeLayout() {
    GuiCommands.addBoolCommand(UiCommand.EXECUTE_LAYOUT, this, true);
  }
  /**
   * Acts only for a visible table while refreshNeeded is set. It clamps lastRowIndex to the last
   * row state. If that is still below the last data view row, it posts internal event 2008 at
   * lowest priority once and sets overflowWarned. Example: lastRowIndex 9 with 5 row states
   * becomes 4; with 20 rows, 4 is less than 19, so the event is posted.
   */
  protected final void checkRowOverflow() {
    if (this.tableControl != null && this.isTableVisible() && this.refreshNeeded) {
      final int rowCount = this.getTableController().getRowCount();
      if (this.lastRowIndex >= this.rowStates.size()) {
        this.lastRowIndex = this.rowStates.size() - 1;
      }
      if (this.lastRowIndex < rowCount - 1 && !this.overflowWarned) {
        try {
          ClientManager.getEventsManager().addInternalEvent(this.tableControl, 2008, Priority.LOWEST);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        this.overflowWarned = true;
      }
    }
  }
  /**
   * An MDI frame gets no placement layout. A form without a placement control uses its own bounds.
   * A placement control that is not a frame set uses those bounds too, unless its property 313 is
   * AUTO_FIT_NONE, in which case the control's own bounds are used. A frame set with a placement
   * control queues nothing.
   */
  public final void createPlacement() {
    if (this.isMdiFrame()) {
      return;
    }
    Rect2 bounds = Property.getBounds(this);
    if (this.placementControl == null) {
      GuiCommands.addPlacementCommand(UiCommand.CREATE_PLACEMENT_LAYOUT, this, 0, bounds.x, bounds.y, bounds.width, bounds.height, false, false);
    }
    else if (!this.frameSet) {
      final AutoFitMode autoFitMode = AutoFitMode.fromValue(this.placementControl.getControlInfo(313).getIntValue());
      if (autoFitMode == AutoFitMode.AUTO_FIT_NONE) {
        bounds = this.placementControl.getBounds();
      }
      GuiCommands.addPlacementCommand(UiCommand.CREATE_PLACEMENT_LAYOUT, this.placementControl, 0, bounds.x, bounds.y, bounds.width, bounds.height, false, false);
    }
  }
  private void initMenuId() {
    final PackedDecimal pd = new PackedDecimal();
    final Property prop = this.getControlInfo(442);
    if (prop == null ||!prop.hasExpression()) {
      int menuId;
      if (prop != null) {
        menuId = prop.getIntValue();
      }
      else {
        menuId = 0;
      }
      if (menuId == 0 && menuId > 0) {
        pd.setInt(menuId);
        this.setProperty(442, pd.toHex());
      }
    }
  }
  /**
   * Creates the property table on demand. Callers pass values as the hex text of a PackedDecimal.
   */
  private void setProperty(final int propId, final String propValue) {
    if (this.properties == null) {
      this.properties = new PropTable(this);
    }
    this.properties.updateEntry(propId, propValue, this, 'F');
  }
  public final int getControlIndex(final ControlBase control) {
    return this.controls.indexOf(control, true);
  }
  public final void setMenu(final MgMenu menu, final MenuStyle style) {
    this.menus.put(style, menu);
  }
  /**
   * Asserts that it runs on the work thread. Returns 0 when there is neither a table nor a
   * fallback control.
   */
  public int getPageCount() {
    GeneralUtils.assertTrue(GeneralUtils.isWorkThread());
    return this.hasTableOrFallback() ? GuiCommands.getPageCount(this.getActiveControl()) : 0;
  }
  public final void setFallbackControl(final ControlBase control) {
    this.fallbackControl = control;
  }
  /**
   * Adds the widths (property 23) of the first colIdx columns and remembers the width of the
   * column whose index equals colIdx. It then returns the pixel difference between the right edge
   * (table x, property 21, plus that sum) and the left edge. Example: widths 10, 20, 30 with
   * indexes 1, 2, 3, table x 5 and colIdx 2 give toPixels(35) - toPixels(15). Needs columns, a
   * table control and colIdx no larger than the number of columns.
   */
  public final int getColumnX(final int colIdx) {
    int posX = 0;
    int localWidth = 0;
    for (int i = 0; i < colIdx; ++i) {
      final ControlBase column = this.columns.get(i);
      final int width = column.getControlInfo(23).getIntValue();
      posX += width;
      if (column.getIndex() == colIdx) {
        localWidth = width;
      }
    }
    posX = this.tableControl.getControlInfo(21).getIntValue() + posX;
    return this.toPixels(posX, true) - this.toPixels(posX - localWidth, true);
  }
  public final int getDialogWidth() {
    if (this.dialogWidth == -1) {
      this.dialogWidth = this.getControlInfo(35).getIntValue();
    }
    return this.dialogWidth;
  }
  /**
   * Example: visibleRows 10, a row count of 5 and default index 1 give min(9, 3) = 3.
   */
  public final int getMaxVisibleRows() {
    return Math.min(this.visibleRows - 1, this.getTableController().getRowCount() - 1 - this.getTableController().getDefaultIndex());
  }
  /**
   * Stores the id in property 442 as packed hex. Only a committed change refreshes the display,
   * and a committed id of 0 also empties the cache.
   */
  public final void setContextMenuId(final int id, final boolean commited) {
    final PackedDecimal pd = new PackedDecimal();
    pd.setInt(id);
    this.setProperty(442, pd.toHex());
    if (commited) {
      this.getControlInfo(442).refreshDisplayChecked(true, Integer.MIN_VALUE, false);
      if (id == 0) {
        this.clearCache();
      }
    }
  }
  public final int getRowCount() {
    return this.rowCount;
  }
  public final int getDialogHeight() {
    if (this.dialogHeight == -1) {
      this.dialogHeight = this.getControlInfo(34).getIntValue();
    }
    return this.dialogHeight;
  }
  public final void setScroller(final ItemTree scroller) {
    this.scroller = scroller;
  }
  /**
   * Runs once while rowControls is null. It collects indexed controls in list order and takes the
   * smallest property 314 among them. minOrder is assigned only when isMultipleAllowed returns
   * true.
   */
  public final void initRows() {
    if (this.rowControls == null) {
      this.rowControls = new ArrayList<ControlBase>();
      int minLineNo = Integer.MAX_VALUE;
      if (this.controls != null) {
        for (int i = 0; i < this.controls.size(); ++i) {
          ControlBase control = this.controls.get(i);
          if (control.isIndexed()) {
            this.rowControls.add(control);
            final Property prop = control.getControlInfo(314);
            if (prop != null) {
              final int lineNum = prop.getIntValue();
              if (lineNum < minLineNo) {
                minLineNo = lineNum;
              }
            }
          }
        }
      }
      if (minLineNo != Integer.MAX_VALUE && this.isMultipleAllowed()) {
        this.minOrder = minLineNo;
      }
    }
  }
  /**
   * Sets the start position of a column in the table.
   */
  public final void updateColumnStartPos(final int fieldIdx) {
    int colX = 0;
    if (this.tableControl.getControlInfo(130).getBooleanValue()) {
      int tableWidth = 0;
      int currentX = 0;
      for (int i = this.columns.size() - 1; i >= 0; --i) {
        final ControlBase col = this.columns.get(i);
        final int colWidth = col.getWidth();
        if (i > fieldIdx) {
          currentX += colWidth;
        }
        tableWidth += colWidth;
      }
      tableWidth = Math.max(tableWidth, this.tableControl.getWidth());
      colX = tableWidth - currentX;
    }
    else {
      for (int i = 0; i < fieldIdx; ++i) {
        final ControlBase col = this.columns.get(i);
        colX += col.getWidth();
      }
    }
    // convert uom to pixels
    colX = this.toPixels(colX, true);
    GuiCommands.addLineCommand(UiCommand.SET_COLUMN_START_POS, this.columns.get(fieldIdx), 0, colX);
  }
  /**
   * Built once from the row control list and then returned as cached.
   */
  public final ArrayList<Control> getBindables() {
    if (this.bindableControls == null) {
      this.bindableControls = new ArrayList<Control>();
      for (final ControlBase field : this.getRowControlList()) {
        // regular controls of the row
        this.bindableControls.add(field);
      }
    }
    return this.bindableControls;
  }
  public final void setTableControl(final ControlBase tableControl) {
    this.tableControl = tableControl;
  }
  public final void setLinkedControl(final ControlBase linkedControl) {
    // A linked control can be set only once, and only to a non-null control; the same rule holds
    // for the owner control below.
    GeneralUtils.assertTrue(this.linkedControl == null && linkedControl != null);
    this.linkedControl = linkedControl;
  }
  public final void setOwnerControl(final ControlBase ownerField) {
    GeneralUtils.assertTrue(this.ownerControl == null && ownerField != null);
    this.ownerControl = ownerField;
  }
  public final int getControlCount() {
    return this.controls.size();
  }
  /**
   * Copies the source control's state and then resets the target's data using the source's line.
   */
  private void copyControlState(final ControlBase source, final ControlBase target) {
    target.copyFrom(source);
    target.resetData(source.getLine());
  }
  /**
   * Applies all properties once as soon as any entry has an expression, then stops looking.
   */
  public final void applyPendingProperties() {
    boolean applied = false;
    final int size = (this.properties == null) ? 0 : this.properties.getCount();
    for (int i = 0; i < size && !applied; ++i) {
      if (this.properties.getEntry(i).hasExpression()) {
        this.applyProperties();
        applied = true;
      }
    }
  }
  public final void setEditedControl(final ControlBase editedControl) {
    this.editedControl = editedControl;
  }
  /**
   * Returns the first enabled item bound to the action in the menu of that style, or null when
   * there is no such menu or no enabled item.
   */
  public final MenuItem2 getActiveMenuItem(final MenuAction action, final MenuStyle style) {
    final MgMenu menu = (MgMenu) this.menus.get(style);
    if (menu != null) {
      final ArrayList<MenuItem2> items = menu.getMenuItems(action);
      if (items != null && items.size() > 0) {
        for (int i = 0; i < items.size(); ++i) {
          final MenuItem2 item = items.get(i);
          if (item.isEnabled()) {
            return item;
          }
        }
      }
    }
    return null;
  }

  /**
   * Needs editedControl, and its font must be at least one pixel wide, since the integer width is
   * used as a divisor. Width is the number of characters that fit the parent, kept between 5 and
   * 60. Left starts 6 pixels before the anchor and moves left if it would overflow. Height is text
   * rows times character height plus 10. The box goes below the anchor, or above it when it would
   * overflow. Example: 7 by 14 pixel characters and a parent 422 wide give 60 characters, 420
   * pixels; 130 characters need 3 rows, so 52 pixels. The result is in form units.
   */
  public final Rect2 computeOverlayBounds() {
    final int textLength = this.editedControl.getDisplayTokens().getRowsCount();
    Rect2 controlBounds = new Rect2(0, 0, 0, 0);
    Rect2 anchorControl = new Rect2(0, 0, 0, 0);
    Rect2 parentBounds = new Rect2(0, 0, 0, 0);
    if (!this.editedControl.getForm().hasPlacementControl()) {
      final boolean frameSet = this.frameSet;
    }
    this.editedControl.getForm().hasPlacementControl();
    new SizeF(0.0, 0.0);
    final int fontId = this.editedControl.getControlInfo(50).getIntValue();
    final SizeF fontWidthHeight = GuiCommands.getFontMetrics(ClientManager.getFontsTable().getFont(fontId), this);
    final int width = Math.max(5, Math.min(60, (parentBounds.width - 2) / (int)fontWidthHeight.width));
    final int nWidth = (int)fontWidthHeight.width * width;
    int left = anchorControl.x - 5 - 1;
    if (left + nWidth > parentBounds.width) {
      left = Math.max(0, parentBounds.width - nWidth - 10);
    }
    left = Math.max(left, 0);
    final int top = anchorControl.y;
    int height = (textLength / width + 1) * (int)fontWidthHeight.height + 6 + 2 + 2;
    int nTop;
    if (top + height > parentBounds.height) {
      nTop = Math.max(0, top - height);
    }
    else {
      nTop = anchorControl.y + anchorControl.height;
    }
    nTop = Math.max(nTop, 0);
    if (nTop == 0 && parentBounds.height < height) {
      // Cuts the height when the box cannot fit even at the top. Example: height 52, parent height
      // 40 and character height 14 give 52 - (12 + 13) / 14 * 14 = 27.
      height = (int)(height - (height - parentBounds.height + fontWidthHeight.height - 1.0f) / fontWidthHeight.height * fontWidthHeight.height);
    }
    controlBounds.x = this.toUom(left, true);
    controlBounds.y = this.toUom(nTop, false);
    controlBounds.width = this.toUom(nWidth, true);
    controlBounds.height = this.toUom(height, false);
    return controlBounds;
  }
  /**
   * The overlay is added to the control list, which is why disposeTextControl has to remove it
   * again. Its properties and bounds come from the edited control.
   */
  public final void createOverlay(final Rect2 bounds) {
    final int owner = this.getOverlayOffset(this.editedControl);
    this.overlayControl = this.createControl(ControlType.CTRL_TYPE_TEXT, this.editedControl.getTask(), owner);
    this.controls.add(this.overlayControl);
    this.overlayControl.copyProperties(this.editedControl.getForm(), this.editedControl, bounds);
  }
  /**
   * For a frame set whose edited control sits in an unembedded form, the owner control's layer is
   * used, so the owner control must be set. Every other case gives -1.
   */
  private int getOverlayOffset(final ControlBase editedControl) {
    return (this.frameSet && !editedControl.getForm().hasPlacementControl()) ? this.getOwnerControl().getLayer() : -1;
  }

  /**
   * Does nothing when no overlay is shown. The overlay's state goes back into the edited control
   * first; then focus returns to it, the value is committed and the overlay's data field is handed
   * over before the overlay is disposed. A tree also gets internal event 382 at the current row.
   */
  public void commitOverlayEdit() {
    if (this.hasTextControl()) {
      // transfer the content to the cell
      this.copyControlState(this.overlayControl, this.editedControl);
      this.overlayControl.setEditing(false);
      ClientManager.setFocus(this.editedControl, -1);
      this.overlayControl.commitValue();
      this.editedControl.setDataField(this.overlayControl.getDataField());
      this.editedControl.restoreDataField();
      this.editedControl.getTask().setFocusedControl((com.torrazo.richclient.control.FormControl) this.editedControl);
      this.disposeTextControl();
      if (this.editedControl.isTree()) {
        ClientManager.getEventsManager().addInternalEventAtLine(this.editedControl, this.getCurrentRowIndex(), 382);
      }
      GuiCommands.beginInvoke();
    }
  }
  /**
   * Only with a table control. The row count now comes from the GUI, and refreshNeeded is set.
   */
  public void resetVisibleRows() {
    if (this.tableControl != null) {
      this.visibleRows = GuiCommands.getRowsInPage(this.tableControl);
      this.refreshNeeded = true;
    }
  }
  /**
   * Starts the overlay editor: the overlay is created at the computed bounds, focused in the task,
   * given its GUI and refreshed, then loaded with the edited control's state before input focus
   * moves to it and editing starts.
   */
  protected void onButton(final ControlBase control) {
    this.setEditedControl(control);
    this.createOverlay(this.computeOverlayBounds());
    control.getTask().setFocusedControl((com.torrazo.richclient.control.FormControl) this.overlayControl);
    this.overlayControl.createGui(true);
    this.overlayControl.refresh();
    this.copyControlState(this.editedControl, this.overlayControl);
    ClientManager.setFocus(this.overlayControl, -1);
    this.overlayControl.setEditing(true);
    GuiCommands.beginInvoke();
  }
  public void selectRow(final int itemIndex, final boolean isSelected) {
    // itemIndex becomes the new item count of the table; the isSelected argument is passed on
    // unchanged.
    this.setItemsCount(itemIndex, isSelected);
  }
  public void initItems() {
    this.setItemsCount(1, false);
  }
  /**
   * Only with a table control. It queues the new count, resizes the row states to that count
   * (dropping states beyond it), resets the cached sentinels to -2 and resets each row control's
   * data to the count. Example: a count of 3 leaves exactly 3 state slots.
   */
  public void setItemsCount(final int itemIndex, final boolean isSelected) {
    if (this.tableControl != null) {
      GuiCommands.addLineCommand(UiCommand.SET_TABLE_ITEMS_COUNT, this.tableControl, 0, itemIndex);
      this.rowCount = itemIndex;
      this.rowStates.setSize(itemIndex);
      this.cachedRowCount = -2;
      this.lastSelectionIndex = -2;
      final ArrayList<ControlBase> fields = this.getRowControlList();
      if (fields != null) {
        for (int i = 0; i < fields.size(); ++i) {
          final ControlBase field = fields.get(i);
          field.resetData(itemIndex);
        }
      }
    }
  }
  /**
   * Unlike setItemsCount, this only resets the row controls' data and queues nothing.
   */
  public void propagateRowCount(final int rows) {
    final List<ControlBase> rowFields = this.getRowControlList();
    if (rowFields != null) {
      for (int i = 0; i < rowFields.size(); ++i) {
        rowFields.get(i).resetData(rows);
      }
    }
  }
  public static boolean isFormTag(final String tag) {
    return tag.equals("form") || tag.equals("propertiesForm");
  }
  public static boolean isFormEndTag(final String tag) {
    return tag.equals("/form") || tag.equals("/propertiesForm");
  }
  /**
   * Uses getControlInfo, so a control that lacks the property gets a default entry before the
   * owner is set.
   */
  public void setPropertyForAll(final int propertyId, final Owner newOwner) {
    final int size = this.controls.size();
    for (int i = 0; i < size; ++i) {
      final Property property = this.controls.get(i).getControlInfo(propertyId);
      if (property != null) {
        property.setOwner(newOwner);
      }
    }
  }
  @Override
  public String toString() {
    return "{" + this.getClass().getName() + ": Id=" + this.userStateId + "}";
  }
  /**
   * Walks the controls in list order and stops at the first error. A tab control must not follow
   * another tab or a control without an index. It must sit directly on an unembedded window. A
   * control without an index must not follow a tab. An indexed child of a tab must not have index
   * 0. Example: a tab followed by a control without an index gives TAB_SIBLING_NOT_ALLOWED. With
   * no error, an empty LookupNode is returned.
   */
  public LookupNode validateTabOrder() {
    LookupNode result = null;
    GeneralUtils.assertTrue(this.getControls() != null);
    final int size = this.getControls().size();
    boolean isTabLevel = false;
    boolean isAutoOrderLevel = false;
    try {
      for (int i = 0; i < size; ++i) {
        if (this.getControls().get(i).getCtrlType() == ControlType.CTRL_TYPE_TAB) {
          // tab control is not allowed to have sibling tab controls or sibling auto order controls
          if (isTabLevel) {
            result = new LookupNode(ClientContext.getInstance().getMessageString(ErrorCodes.TAB_SIBLING_NOT_ALLOWED), null);
            break;
          }
          // tab is allowed only at top of the container (so this means tab control is
          // allowed only on window)
          else if (this.hasPlacementControl() || !(this.getControls().get(i).getTarget() instanceof GuiForm)) {
            result = new LookupNode(ClientContext.getInstance().getMessageString(ErrorCodes.TAB_NOT_ON_WINDOW), null);
            break;
          }
          else {
            if (isAutoOrderLevel) {
              result = new LookupNode(ClientContext.getInstance().getMessageString(ErrorCodes.TAB_SIBLING_NOT_ALLOWED), null);
              break;
            }
            isTabLevel = true;
          }
        }
        else if (!this.getControls().get(i).hasIndex()) {
          // a control in automatic order may not be a sibling of a tab control
          if (isTabLevel) {
            result = new LookupNode(ClientContext.getInstance().getMessageString(ErrorCodes.TAB_SIBLING_NOT_ALLOWED), null);
            break;
          }
          else {
            isAutoOrderLevel = true;
          }
        }
        else if (((ControlBase)this.getControls().get(i).getTarget()).getCtrlType() == ControlType.CTRL_TYPE_TAB && this.getControls().get(i).getIndex() == 0) {
          result = new LookupNode(ClientContext.getInstance().getMessageString(ErrorCodes.TAB_CHILD_ORDER_ZERO), null);
          break;
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    if (result == null) {
      result = new LookupNode();
    }
    return result;
  }
  /**
   * Refreshes the font properties of all controls, including those of subforms.
   */
  public void recalcTableFonts() {
    ControlBase control;
    for (int ictrl = 0; ictrl < this.controls.size(); ++ictrl) {
      control = this.controls.get(ictrl);
      if (control.hasProp(50)) {
        control.getControlInfo(50).refresh(true);
      }
      if (control.getCtrlType() == ControlType.CTRL_TYPE_SUBFORM) {
        final GuiForm parentQuery = control.getParentQuery();
        if (parentQuery != null) {
          parentQuery.recalcTableFonts();
        }
      }
    }
    if (this.hasTableControl()) {
      GuiCommands.addCommand(UiCommand.RECALCULATE_TABLE_FONTS, this.tableControl);
    }
    this.getControlInfo(50).refresh(true);
    GuiCommands.beginInvoke();
  }
  /**
   * Refreshes the color properties of all controls, including those of subforms.
   */
  public void recalcTableColors() {
    ControlBase control;
    // Each control refreshes whichever of these three color properties it has. The form itself
    // refreshes only property 51.
    final int [] colorProps = {51, 665, 667};
    for (int ictrl = 0; ictrl < this.controls.size(); ++ictrl) {
      control = this.controls.get(ictrl);
      for (int i: colorProps) {
        if (control.hasProp(i)) {
          control.getControlInfo(i).refresh(true);
        }
      }
      if (control.getCtrlType() == ControlType.CTRL_TYPE_SUBFORM) {
        final GuiForm parentQuery = control.getParentQuery();
        if (parentQuery != null) {
          parentQuery.recalcTableColors();
        }
      }
    }
    if (this.hasTableControl()) {
      GuiCommands.addCommand(UiCommand.RECALCULATE_TABLE_COLORS, this.tableControl);
    }
    this.getControlInfo(51).refresh(true);
    GuiCommands.beginInvoke();
  }
  protected void onBeforeLayout() {
  }
  /**
   * Each concrete form supplies its own root control.
   */
  public abstract ControlBase createRootControl();

  public void onRefresh() {
  }
  public void onFirstShow() {
  }
  /** Called right before the form's own window is created (see initForm). */
  public void onBeforeShow() {
  }
  /**
   * Links the controls of a row again after the form's controls changed; the base form collects
   * its row controls anew.
   */
  protected void buildRowLinks() {
    // Clearing the list first is what makes initRows collect the controls again.
    this.rowControls = null;
    this.initRows();
  }
  /**
   * Factory used by createOverlay; offset is the value from getOverlayOffset.
   */
  public abstract ControlBase createControl(ControlType type, AbstractTask task, int offset);

  @Override
  public final GuiForm getForm() {
    return this;
  }

  /**
   * Always false here, so initRows leaves minOrder as it is.
   */
  public final boolean isMultipleAllowed() {
    return false;
  }

  public final void updateRowsDisplay() {}

  public final void notifyRowChange(final int oldRow, final boolean scrolled) {}

  /**
   * The unchecked cast to T lets a checked exception leave a method with no throws clause. The
   * RuntimeException return type exists only so callers can write throw sneakyThrow(e); the method
   * never returns.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Inner class, so each state keeps a reference to its form. createTableRow sets both flags true,
   * and undoCreateTableRow sets both false.
   */
  public class RowState
  {
    private boolean created;
    private boolean validated;
    public final boolean isCreated() {
      return this.created;
    }
    private void setCreated(final boolean created) {
      this.created = created;
    }
    public final boolean isValidated() {
      return this.validated;
    }
    public final void setValidated(final boolean validated) {
      this.validated = validated;
    }
    public RowState(final boolean isCreated, final boolean isValidated) {
      this.setCreated(isCreated);
      this.setValidated(isValidated);
    }
  }

  // ------------------------------------------------------------------ the runtime's view of a form

  /** index of the menu entry chosen last on this form (set when a menu entry is run) */
  public int extraCount;
  private boolean closing;
  private boolean rowCreating;

  /**
   * getTask and getOwnerTask both return the form context.
   */
  public AbstractTask getTask() {
    return this.formContext;
  }

  public AbstractTask getOwnerTask() {
    return this.formContext;
  }

  /**
   * Both aliases go through getControlInfo, so they too create default entries on a miss.
   */
  public Property getProp(final int propId) {
    return this.getControlInfo(propId);
  }

  public Property getPropById(final int propId) {
    return this.getControlInfo(propId);
  }

  /**
   * The default is used only when no property can be found or created.
   */
  public boolean checkProp(final int propId, final boolean defaultValue) {
    final Property prop = this.getControlInfo(propId);
    return prop == null ? defaultValue : prop.getBooleanValue();
  }

  public ControlBase getControl(final int index) {
    return this.getControlAt(index);
  }

  public ControlBase getCtrl(final int index) {
    return this.getControlAt(index);
  }

  public ControlList getCtrlList() {
    return this.controls;
  }

  public int indexOfControl(final ControlBase control) {
    return this.getControlIndex(control);
  }

  public ControlBase findControl(final String name, final ControlType type) {
    return this.getControlByNameAndType(name, type);
  }

  /**
   * @return the subform control of this form that shows the control's own form, or null
   */
  public ControlBase findControlSelf(final ControlBase control) {
    final GuiForm form = control.getForm();
    return (form != null && form != this) ? form.getPlacementControl() : null;
  }

  /** @return the control this form is shown in (a subform control), or null */
  public ControlBase getContainerControl() {
    return this.placementControl;
  }

  public ControlBase getSubFormControl() {
    return this.placementControl;
  }

  public ControlBase getSubFormCtrl() {
    return this.placementControl;
  }

  public ControlBase getHostControl() {
    return this.placementControl;
  }

  /** @return the form that holds the subform control this form is shown in, or null */
  public GuiForm getContainerForm() {
    return this.placementControl != null ? this.placementControl.getForm() : null;
  }

  public GuiForm getTopForm() {
    return this.getRootForm();
  }

  public ControlBase getHeaderControl() {
    return this.tableControl;
  }

  public ControlBase getFallbackControlOf() {
    return this.fallbackControl;
  }

  public ItemTree getItemTree() {
    return this.scroller;
  }

  public ItemTree getTree() {
    return this.scroller;
  }

  /**
   * Trees share the fallback slot, so setting a tree replaces any fallback control.
   * getActiveControl still prefers a table control.
   */
  public void setTreeControl(final ControlBase treeControl) {
    this.fallbackControl = treeControl;
  }

  public ControlBase getTreeControl() {
    return this.fallbackControl;
  }

  public Object getGuiObject() {
    return this;
  }

  /**
   * Reports whether row controls were already collected and is non-empty; it does not call
   * initRows.
   */
  public boolean getRowControls() {
    return this.rowControls != null && this.rowControls.size() > 0;
  }

  public int getCurrentRow() {
    return this.currentRow;
  }

  public int getDisplayLine() {
    return this.getCurrentRowIndex();
  }

  public int getMaxRowIndex() {
    return this.rowCount;
  }

  public int getPageSize() {
    return this.visibleRows;
  }

  /**
   * Takes a 0-based column index; an index out of range or missing columns gives 0.
   */
  public int getColumnWidth(final int columnIndex) {
    if (this.columns == null || columnIndex < 0 || columnIndex >= this.columns.size())
      return 0;
    return this.columns.get(columnIndex).getWidth();
  }

  public int indexOfColumn(final ControlBase column) {
    return this.columns == null ? -1 : this.columns.indexOf(column);
  }

  public void setColumnStart(final int columnIndex) {
    this.updateColumnStartPos(columnIndex);
  }

  /**
   * @return how much wider the form is shown than it was designed (1 unless it fits itself to
   *         its window)
   */
  public double getHorizontalFactor() {
    return this.getFitFactor(true);
  }

  public double getVerticalFactor() {
    return this.getFitFactor(false);
  }

  /**
   * Gives 1 unless the form auto-fits and its table is visible. Otherwise it is the shown pixel
   * size divided by the designed size (property 23 or 24) converted to pixels. Example: a design
   * of 400 pixels shown at 600 gives 1.5. A size that is not positive also gives 1.
   */
  private double getFitFactor(final boolean isX) {
    if (!this.isAutoFit() || !this.isOpened())
      return 1.0;
    final Property designed = this.getControlInfo(isX ? 23 : 24);
    if (designed == null)
      return 1.0;
    final int designedPixels = this.toPixels(designed.getIntValue(), isX);
    if (designedPixels <= 0)
      return 1.0;
    final Rect2 shown = new Rect2();
    GuiCommands.getFormBounds(this, shown);
    final int shownPixels = isX ? shown.width : shown.height;
    return shownPixels > 0 ? (double) shownPixels / designedPixels : 1.0;
  }

  /** @return the id of the control of this form that had the focus last, -1 for none */
  public int getLastFocusedControlId() {
    final ControlBase last = ClientManager.getLastFocusedControl();
    // Returns -1 when the last focused control belongs to another form.
    return (last != null && last.getForm() == this) ? last.getId() : -1;
  }

  /** @return 0 while the form's window is shown normally */
  public int getState() {
    return this.isVisible() ? 0 : 1;
  }

  public boolean hasTable() {
    return this.hasTableControl();
  }

  public boolean isRecordBased() {
    return this.hasTableControl();
  }

  public boolean isScreenMode() {
    return !this.hasTableControl();
  }

  public boolean isSubForm() {
    return this.hasPlacementControl();
  }

  public boolean isEmbedded() {
    return this.hasPlacementControl();
  }

  public boolean isFloating() {
    return this.getWindowType() == WindowType.FLOATING || this.getWindowType() == WindowType.TOOL;
  }

  public boolean isLocked() {
    return this.locked;
  }

  public boolean isFieldDirty() {
    return this.isModified();
  }

  public boolean isOpened() {
    return this.isTableVisible();
  }

  public boolean isTableReady() {
    return this.isTableVisible();
  }

  /** @return true while the window is not opened yet (its controls are shown once it is) */
  public boolean isDeferred() {
    return !this.isOpened();
  }

  public boolean isDisplayed() {
    return this.isOpened() && this.isVisible();
  }

  public boolean isClosing() {
    return this.closing;
  }

  public void setClosing(final boolean closing) {
    this.closing = closing;
  }

  public boolean isRowCreating() {
    return this.rowCreating;
  }

  protected void setRowCreating(final boolean rowCreating) {
    this.rowCreating = rowCreating;
  }

  /** @return true while the task of the form is in query mode, where entered values filter */
  public boolean shouldFilter() {
    return this.formContext != null && this.formContext.getMode() == 'Q';
  }

  public void setRefreshRequired(final boolean required) {
    this.refreshNeeded = required;
  }

  public void open() {
    ClientManager.openForm(this);
  }

  /** Before the form is laid out (performLayout), the controls of its rows are known. */
  public void setupLayout() {
    this.initRows();
  }

  public void refresh() {
    this.refreshDisplay();
  }

  public void refreshDisplay() {
    this.refreshControls(false);
    GuiCommands.flush();
  }

  public void refreshDisplay(final boolean isExpression) {
    this.refreshControls(isExpression);
    GuiCommands.flush();
  }

  public void refreshRows() {
    this.refreshRows(0, true);
  }

  /**
   * Queues a table refresh from topIndex and commits it; a form without a table does nothing.
   */
  public void refreshRows(final int topIndex, final boolean all) {
    if (this.tableControl != null) {
      GuiCommands.addTableCommand(UiCommand.REFRESH_TABLE, this.tableControl, topIndex, all);
      GuiCommands.flush();
    }
  }

  /** Opens the overlay editor over the control. */
  public void overlay(final ControlBase control) {
    this.showOverlay(control);
  }

  /**
   * Shows the overlay editor over the control; a subclass that keeps state while the overlay is
   * shown saves it here and gives it back in commitOverlayEdit.
   */
  protected void showOverlay(final ControlBase control) {
    this.onButton(control);
  }

  /** The toolbar entry at the position shows whether it is the default one. */
  public void updateToolbarItem(final int position, final boolean isDefault) {
    GuiCommands.addCommand(UiCommand.UPDATE_MENU_VISIBILITY, this, position, isDefault);
  }

  /**
   * Scans the pulldown menu in iterator order. With next false it returns the first item whose
   * index matches, visible or not. With next true it returns the first visible item after that
   * match. Example: items with indexes 1, 2 (hidden) and 3, index 1 and next true give item 3. No
   * match gives null.
   */
  private MenuItem2 findMenuItemByIndex(final int index, final boolean next) {
    final MgMenu menu = this.getPulldownMenu();
    if (menu == null)
      return null;
    boolean found = false;
    final Iterator<MenuItem2> iter = menu.itemIterator();
    while (iter.hasNext()) {
      final MenuItem2 item = iter.next();
      if (found && item.isVisible())
        return item;
      if (item.getIndex() == index) {
        if (!next)
          return item;
        found = true;
      }
    }
    return null;
  }

  /** @return the menu entry chosen last on this form */
  public MenuEntity getCurrentItem() {
    return this.findMenuItemByIndex(this.extraCount, false);
  }

  /** @return the visible menu entry after the one chosen last */
  public MenuEntity getNextItem() {
    return this.findMenuItemByIndex(this.extraCount, true);
  }

  /**
   * @return the value of a position or size property (form units) in pixels
   */
  public int convertValue(final String value, final boolean isX) {
    // Trims the text, parses it as a double, rounds to the nearest whole unit with Math.round and
    // converts that to pixels. Example: "12.5" becomes 13 units. Empty or unparsable text gives 0.
    if (value == null || value.trim().length() == 0)
      return 0;
    try {
      return this.toPixels(Math.round(Double.parseDouble(value.trim())), isX);
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  public ControlBase getControlByName(final String name, final ControlType type) {
    return this.getControlByNameAndType(name, type);
  }

  public void setCurrentRow(final int row) {
    // Stores the row as given, without subtracting the data view's default index as the
    // four-argument overload does.
    this.currentRow = row;
  }

  /**
   * Shows the form again: 'T' the rows of its table, 'C' the controls of the current row, any
   * other mode the whole form.
   */
  public void refresh(final char mode) {
    if (mode == 'T') {
      this.refreshRows();
    } else if (mode == 'C') {
      this.refreshControls(false);
      GuiCommands.flush();
    } else {
      this.refreshDisplay();
    }
  }
}
