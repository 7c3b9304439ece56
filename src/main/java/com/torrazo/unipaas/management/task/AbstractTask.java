package com.torrazo.unipaas.management.task;

import android.util.Xml;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.control.Property;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.GuiCommands;
import com.torrazo.unipaas.Log;
import com.torrazo.unipaas.TraceSink;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.intent.AssemblyHandler;
import com.torrazo.unipaas.management.data.DataView;
import com.torrazo.unipaas.management.data.FieldDef;
import com.torrazo.unipaas.management.data.TaskField;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.ControlDefaults;
import com.torrazo.unipaas.management.gui.GuiForm;
import com.torrazo.unipaas.management.gui.GuiHost;
import com.torrazo.unipaas.management.gui.HelpTableParser;
import com.torrazo.unipaas.management.gui.PropTable;
import com.torrazo.unipaas.management.state.StateManager;
import com.torrazo.unipaas.management.tasks.ITask;
import com.torrazo.util.DataTypes;
import com.torrazo.util.Logger;
import com.torrazo.util.XmlParser;
import com.torrazo.xml.XmlTokenizer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public abstract class AbstractTask implements GuiHost, TaskInfo, ITask {

	private GuiForm form = null;
	private char inputChar = ' ';
	/**
	 * High 16 bits start all set and low 16 bits clear; setStateFlag keeps each flag set in
	 * exactly one half.
	 */
	private int stateFlags = 0xFFFF << 16;

	protected AbstractTask parentTask; // reference to parent task
	protected char formType = 'T';
	private boolean isChildTask;
	protected boolean needsRefresh;
	private boolean isActive;
    private String xmlSource;
	protected TaskField layoutData;
	private int sourceLine = -1;
	private boolean showWindow;
	private String sourceName;
	private char resultMode = 0;
	private String titleText;
	private boolean isProgram;
	private boolean isMainProgram;
	private String taskId;
	private int taskIsn;
	private boolean isInteractive;
	private boolean isVisible;
    private int appIndex;
	private char nullArithmetic;
	private long taskHandle;

	private byte[] menusContent;
	private int ctlIndex; 
	private String iconFileName;
	private PropTable propertyStore; // the table of properties ids with their values
	private HelpTableParser helpTable; // help details table
	private DataView dataview;
	protected ControlBase currentPanel; // the current selected panel in the task
	protected StateManager stateManager;
	protected TraceSink eventHandler; // the event handler for the task
	private int contextMenuIndex = 0; // the index of the context menu of the task
	/**
	 * Takes the menu builder's current index as this task's app index, then resets the builder's
	 * index to 0, so the order of these two calls matters.
	 */
	protected AbstractTask(){	
		// Null arithmetic defaults to 'U' until a nullArithmetic attribute replaces it.
		setNullArithmeticChar('U');
		setPropertyStore(new PropTable(this));
		stateManager = new StateManager(this);
		setAppIndex(ClientManager.getMenuBuilder().getCurrentIndex());
		ClientManager.getMenuBuilder().setCurrentIndex(0);
	}
	
	/**
	 * creates the form of the task
	 * 
	 * @return the created form
	 */
	public abstract GuiForm createForm(Ref<Boolean> wasRequestToCreate);

	public abstract String getFormattedValue(int formId, DataTypes.FieldType formType, int fieldLength, boolean isNumericType, DataTypes.FieldType fieldType);
	public abstract void applyFieldValue(FieldDef field, String formattedValue, boolean forFile);
	public abstract void fetchFieldValue(FieldDef field, Ref<String> formattedValue, Ref<Boolean> formatted);
	public abstract boolean checkField(FieldDef field);
	
	public abstract int getChildCount();
	public abstract TaskInfo getTaskInfo();
	
	public abstract void refreshLayout();
	public abstract boolean isRunnable();
	
	public abstract void closeChild(int idx);
	public abstract TaskInfo getTaskInfoAt(int idx);

	/**
	 * Creates the form only once; later calls reuse it and attach this task as its controller
	 * again.
	 */
	public GuiForm initForm(GuiForm parentForm) {
	  Ref<Boolean> wasRequestToCreate = new Ref<Boolean>(false);
	  if (form == null) // create the form
		  form = createForm(wasRequestToCreate);
 
	  // When createForm reports a pending creation request, or the form already existed, the
	  // parent form is not set here.
	  if (!wasRequestToCreate.value)
			form.setParentForm(parentForm);
	  Logger.getInstance().debug("form");
	  form.attachController(this);
	  return form;
	}

	// //////////////////////////////////////////////////////////////////////////
	//
	// Getters and Setters
	//
	// //////////////////////////////////////////////////////////////////////////
	 
	public final long getTaskHandle() {
		return taskHandle;
	}
	
	public final boolean isActive(){
		return isActive;
	}
	public final void setActive(boolean active){
		isActive = active;
	}
	
	/**
	 * @return the dataview
	 */
	public final DataView getDataView() {
		return dataview;
	}

	/**
	 * @param dataview
	 *            the dataview to set
	 */
	protected final void setDataView(DataView dataview) {
		this.dataview = dataview;
	}

	public final StateManager getStateManager() {
		return stateManager;
	}

	/**
	 * @return the appIndex
	 */
	public final int getAppIndex() {
		return appIndex;
	}
 
	/**
	 * @param appIndex
	 *            the appIndex to set
	 */
	public final void setAppIndex(int appIndex) {
		this.appIndex = appIndex;
	}
	public void setParentTask(AbstractTask parentTask) {
		this.parentTask = parentTask;
	}
	public boolean isChildTask() {
		return isChildTask;
	}
	public boolean isShowWindow() {
		return showWindow;
	}

	public void setShowWindow(boolean showWindow) {
		this.showWindow = showWindow;
	}
	
	@Override
	public final String getTaskId(){	
		return taskId;
	}
	
	/**
	 * Returns control index of the task 
	 * @return Ctl_idx
	 */
	public final int getCtlIdx(){
		return ctlIndex;
	}
	public final boolean isMainFlag(){
		return isMainProgram;
	}
	
	public final GuiForm getFormRoot(){
		// Returns null until a form exists, so callers can ask before the form is created.
		return form != null ? getForm2().getRootForm() : null;
	}
	public final ControlBase getPanel(int panelIdx ) {
		// Assumes the form already exists; there is no null check on form here.
		return form.getControl(panelIdx);
	}
	public void clearMenusContent() {
		menusContent = null;
	}
	/**
	 * set the display mode of the task
	 * 
	 * @param displayMode
	 *            The display mode
	 */
	public final void setDisplayMode(char displayMode) {
		boolean isChangeableProp = false;

		// Only a real change writes property 197, notifies the event handler and updates the state
		// manager.
		if (getDisplayMode() != displayMode) {
			setProperty(197, new Character(displayMode).toString());
			isChangeableProp = true;

			if (eventHandler != null) {
				eventHandler.notifyDisplayMode(taskHandle, displayMode);
			}
		}

		if (isChangeableProp)
			stateManager.update(getCurrentPanel());
	}

	/**
	 * indicates what the current display mode is<br>
	 * 'M' - Modify (default)<br>
	 */
	@Override
	public final char getDisplayMode() {
		// Property 197 holds the display mode as a one-character string; 'M' is returned when
		// neither the store nor the control defaults provide it.
		Property p = getControlInfo(197);
		return (p != null ? p.getValue().charAt(0) : 'M');
	}
	public final String getXmlSource() {
		return xmlSource;
	}

	/**
	 * re-initializes form type
	 */
	public final void resetFormType() {
		formType = 'N';
	}

	public final char getFormType() {
		return formType;
	}

	/**
	 * will set the form type to desired type
	 * 
	 * @param newType
	 *            the type to set; other values are ignored
	 */
	public final void setFormType(char newType) {
		if ((newType == 'C') ||
				(newType == 'F') ||
				(newType == 'R') ||
				(newType == 'T')) {
			formType=newType;
		}				
	}
	public final ControlBase getCurrentPanel() {
		return currentPanel;
	}
	
	public final boolean isReadOnly() { 
		// Returns the visible flag, which is set from the OpenWin attribute.
		return this.isVisible;
	}

	public final boolean isEffectivelyReadOnly() {
		// For a non-main task this returns the visible flag; for the main program it is always
		// false.
		boolean isReadOnly = !isMainFlag();
		return (isReadOnly ? isVisible : isReadOnly);
	}

	public final boolean getBooleanProp(int id, boolean defaultValue) {
		Property p = getControlInfo(id);
		if (p != null)
			return p.getBooleanValue();
		else
			return defaultValue;
	}

	/**
	 * Returns the current control of this document or null if the current
	 * control belong to another document.
	 * 
	 * @return
	 */
	public final ControlBase getOwnedCurrentPanel() {
		ControlBase panel = ClientManager.getCurrentControl();
		// A current control that belongs to another document gives null; a null current control
		// also gives null.
		return panel != null && panel.getDocument() != this ? null : panel;
	}
	/**
	 * task state: the packed int holds two 16 bit flag sets, one in the high
	 * bits and one in the low bits
	 * 
	 * @return packed flags
	 */
	public final int getStateFlags() {
		return stateFlags;
	}

	/**
	 * @param flag
	 * @return true/false whether the flag is set/not set respectively
	 */
	public final boolean hasStateFlag(int flag) {
		// Tests the flag against all 32 bits, so a flag value in the low half matches only the low
		// set.
		return (flag & stateFlags) != 0 ? true : false;
	}

	/**
	 * Setting a flag adds it to the low half and removes it from the high half; clearing does the
	 * reverse. For example, with flag 0x1 the initial 0xFFFF0000 becomes 0xFFFE0001.
	 */
	public final void setStateFlag(int flag, boolean value) {
		int highFlags;
		int lowFlags;
		if (value) {
			// flag should fit in 16 bits; higher bits would be shifted out of the high half by
			// packFlags.
			highFlags = getHighBits(stateFlags) & ~flag;
			lowFlags = flag | getLowBits(stateFlags);
		} else {
			highFlags = getHighBits(stateFlags) | flag;
			lowFlags = ~flag & getLowBits(stateFlags);
		}
		stateFlags = packFlags(highFlags, lowFlags);
	}

	public final HelpTableParser.HelpItem getHelpEntry(int helpId) {
		if (helpTable != null)
			return helpTable.getItem(helpId);
		else
			return null;
	}

	/**
	 * sets the string value of a property
	 * 
	 * @param proptId
	 * @param strValue
	 */
	public final void setProperty(int proptId, String strValue) {
		// 'T' marks the entry as a task property, the same code used by fillProps and
		// createControlInfo.
		propertyStore.updateEntry(proptId, strValue, this, 'T');
	}

	public final void setInputChar(char val) {
		this.inputChar = val;
	}

	public final char getInputChar() {
		return this.inputChar;
	}

	/**
	 * return true if there is a user input
	 */
	public final boolean hasInputChar() {
		// A space is the "no input" value, and it is also the initial value.
		boolean hasInput = (getInputChar() != ' ');
		return hasInput;
	}

	public final void setSource(String name, int line) {
		sourceName = name;
		sourceLine = line;
		// The source name also becomes the title, but only if it starts with ' ', 'T' or 'R'.
		setTitleIfValid(name);
	}
	public final String getSourceName() {
		return sourceName;
	}

	public final int getSourceLine() {
		return sourceLine;
	}

	protected final void setTitleIfValid(String title) {
		// Null, empty or otherwise-prefixed titles leave the previous title unchanged.
		if (title != null && title.length() > 0) {
			char firstChar = title.charAt(0);
			if (firstChar == ' ' || firstChar == 'T' || firstChar == 'R')
				titleText = title;
		}
	}

	public final String getTitleText() {
		return titleText;
	}

	public final void setResultMode(char val) {
		resultMode = val;
		// Only 'R' sets needsRefresh; other values never clear it.
		if (resultMode == 'R')
			needsRefresh = true;
	}

	public final char getResultMode() {
		return resultMode;
	}

	@Override
	public final char getNullArithmetic() {
		return nullArithmetic;
	}

	public final void setDisplayCharFromString(String value) {
		// Throws on an empty string; only the first character is kept.
		displayChar = value.charAt(0);
	}
	public final void setDisplayChar(char val) {
		displayChar = val;
	}

	public final char getDisplayChar() {
		return displayChar;
	}

	public final ControlBase getLinkedPanel() {
		return linkedPanel;
	}

	public final void setLinkedPanel(ControlBase panel) {
		// A non-null panel is accepted only when it has a data field; otherwise the current link
		// stays.
		if (panel == null || panel.getDataField() != null)
			linkedPanel = panel;
	}
	/**
	 * set the selected panel for the task
	 * 
	 * @param panel
	 */
	public void setCurrentPanel(ControlBase panel) {
		currentPanel = panel;
		// The layout data follows the panel's data field, and the root panel is replaced as well.
		layoutData = currentPanel != null ? currentPanel.getDataField() : null;
		setRootPanel(currentPanel);
	}
	
	public ControlBase getRootPanel() {
		return rootPanel;
	}

	public void setRootPanel(ControlBase rootPanel) {
		this.rootPanel = rootPanel;
	}

	public final TaskField getLayoutData() {
		return layoutData;
	}

	public final void setLayoutData(TaskField layoutField) {
		this.layoutData = layoutField;
	}

	public final int getLayoutY() {
		// -1 means there is no layout data.
		return layoutData != null ? layoutData.getY() : -1;
	}
	/**
	 * parse task link into task level and field index
	 * 
	 * @param link
	 * <br/>
	 *            "task level,field index"
	 * @return
	 */
	public final FieldDef parseTaskLink(String link) {
		FieldDef field = null;
		int first = link.indexOf(",");
		if (first > 0) {
			int taskLevel = Integer.parseInt(link.substring(0, first));
			int propIdx = Integer.parseInt(link.substring(first + 1));
			field = (taskLevel != 0) ? getFieldAtLevel(taskLevel, propIdx)
					: getPropertyAt(propIdx);
		}
		return field;
	}

	
	public final FieldDef getPropertyAt(int idx) {
		// Requires the dataview to be set; the index is passed unchecked.
		return getDataView().getField(idx);
	}


	/**
	 * <p>
	 * retrieves a field of the task at the given level: 0 is this task,
	 * 32768 the main program, other levels go up through the parent tasks
	 * </p>
	 * 
	 * @param taskLevel
	 * @param propIdx
	 * @return the field, or null if there is no task at that level
	 */
	public FieldDef getFieldAtLevel(int taskLevel, int propIdx) {
		FieldDef prop = null;

		if (taskLevel != 0) {
			AbstractTask t = null;
			// 32768 is handled as its own case, not as a level count, so it never walks the parent
			// chain.
			if (taskLevel == 32768) {
		 	 	t= (AbstractTask)ClientManager.getDataSource().getTask(taskHandle, this.getCtlIdx());
				prop = t.getPropertyAt(propIdx);
			}
			else {
				if (this.parentTask != null) {
					// Each step up lowers the level by one until it reaches 0 at the target task;
					// a missing parent gives null.
					prop = this.parentTask.getFieldAtLevel(taskLevel -1, propIdx);
				}
			}
		} else {
			prop = getPropertyAt(propIdx);
		}
		return prop;
	}

	/**
	 * lays out and shows the form of the task
	 * 
	 * @return this task if it is neither interactive nor the main program,
	 *         otherwise null
	 */
	protected AbstractTask openForm(boolean placementRequested, boolean layoutRequested) {
		GuiForm currentForm = this.form;
		AbstractTask result = null;
		// Without a form nothing is laid out and null is returned.
		if (currentForm == null)
			return null;
		this.form.setupLayout();
		if (this.form.getHostControl() != null) {
			// Layout is suspended before the host is hidden, so later property commands are queued
			// without relayout until execute runs.
			GuiCommands.addCommand(GuiEnums.UiCommand.SUSPEND_LAYOUT, this.form.getHostControl().getLayoutParent(), true);
			GuiCommands.addCommand(GuiEnums.UiCommand.PROP_SET_VISIBLE, this.form.getHostControl(), 0, false, !this.form.isDeferred());
		}
		// Record-based forms become 'R', all others 'F'.
		setFormType(this.form.isRecordBased() ? 'R' : 'F');
		getForm2().performLayout();
		refreshLayout();
		this.form.refreshDisplay();
		if (!this.form.isOpened())
			this.form.open();
		if (!isInteractive() && !isMainProgram)
			result = this;
		if (!isActive && this.iconFileName != null)
			Log.loadIcon(this.iconFileName);
		if (this.form.getHostControl() == null) {
			// With no host control only the height from property 24 is applied; -999999 is passed
			// for the other bounds.
			int height = this.form.convertValue(this.form.getPropById(24).getRawValue(), false);
			GuiCommands.addCommand(GuiEnums.UiCommand.PROP_SET_BOUNDS, this.form, 0, -999999, -999999, -999999, height, false, false);
		} else {
			if (placementRequested || layoutRequested)
				GuiCommands.addCommand(GuiEnums.UiCommand.TRIGGER_PLACEMENT_LAYOUT, this.form.getHostControl(), false);
			ControlBase hostControl = this.form.getHostControl();
			GuiCommands.addCommand(GuiEnums.UiCommand.PROP_SET_VISIBLE, hostControl, 0, hostControl.isVisible(), !this.form.isDeferred());
		}
		// The queued GUI commands run only here, after all of them are added.
		GuiCommands.execute();
		return result;
	}

	/**
	 * parses the attributes of the task tag
	 */
	protected void parseTaskTags() {
		// Attributes are read up to the first '>' after the current index.
		int tagEndInx = ClientManager.getResourceProvider().getXmlData().indexOf(">", 
													 ClientManager.getResourceProvider().getCurrentIndex());
		if (tagEndInx != -1 && tagEndInx < ClientManager.getResourceProvider().getXmlData().length()) {
			String tag = ClientManager.getResourceProvider().getSubstringTo(tagEndInx);

			// Skips past the "task" tag name so the tokenizer sees only attribute pairs.
			ClientManager.getResourceProvider().advanceIndex(tag.indexOf("task")
					+ "task".length());

			ArrayList<String> tokens = XmlTokenizer.getTokens(ClientManager.getResourceProvider().getSubstringTo(tagEndInx), 
					"\"");
			// Tokens come in name/value pairs split on quotes; an odd count would throw at get(i +
			// 1).
			for (int i = 0; i < tokens.size(); i += 2) {
				applyTaskTag(tokens.get(i), tokens.get(i + 1));
			}

			// locate the next tag
			tagEndInx = ClientManager.getResourceProvider().getXmlData().indexOf(">", ClientManager.getResourceProvider().getCurrentIndex());
			// A missing '>' makes this -1, which resets the index to 0.
			ClientManager.getResourceProvider().setCurrentIndex(tagEndInx + 1); // continue processing after the
											   // end of the found tag
		}
	}

	protected boolean applyTaskTag(String name, String value) {
		boolean isFound = true;

		if (name.equals("toolkit_parent_task")) {
			// A parent id of 0 leaves the parent task unset, but the task is still marked as a
			// child.
			int parentTaskId = Integer.parseInt(value);
			if (parentTaskId != 0 )
				this.parentTask = (AbstractTask)ClientManager.getDataSource().getTask(value);
			isChildTask = true;
		}	else if (name.equals("taskid")) {
			setTaskId(value);
			Logger.getInstance().debug("TASK: " + taskId);
		} else if (name.equals("ctl_idx")){
			 setCtlIndexAndIsn(value);
		} else if (name.equals("mainprg")) {
			setMainProgram(value);
		} else if (name.equals("nullArithmetic")) {		
			setNullArithmeticTag(value);
		} else if (name.equals("interactive")) {
			setInteractive(value);
		} else if (name.equals("OpenWin")) {
			setVisibleFlag(value);
		} else if (name.equals("isPrg")) {
 			setProgramFlag(value);
		} else if (name.equals("iconFileName")) {
			iconFileName = value;
		} else if (name.equals("systemContextMenu")) {
			// A value of 0 or less means no context menu is assigned after menus load.
			contextMenuIndex  = Integer.parseInt(value);
		}
		else {
			isFound = false;
		}
		return isFound;
	}
 	/**
     * parses tags that correspond to properties, form, menus etc.
     *
     * @param tagName
     *            Name of the tag to parse.
     * @param form
     *            Parent form.
     * @return True if the tag was parsed, false otherwise.
     */
	protected boolean applyTag(String tagName, GuiForm form) {
		boolean isFound = true;
		
		if (tagName.equals("helptable"))
        {
            // The help table is created once and reused by later helptable tags.
            if (helpTable == null)
                helpTable = new HelpTableParser();
			helpTable.parseAll();			
		}
		else if (tagName.equals("dvheader"))
        {
          getDataView().refresh();
		}
		else if (tagName.equals("prop"))
        {
            propertyStore.fillProps(this, 'T');
		}
		else if (tagName.equals("form")){
			this.form = initForm(form);
		} else if (tagName.equals("assemblies")){
			// parse the assemblies definitions from the <assemblies> section
			int startPos = ClientManager.getResourceProvider().getCurrentIndex();
			// startPos is kept before moving so the substring holds the whole assemblies section
			// up to its closing tag.
			int endPos = ClientManager.getResourceProvider().getXmlData().indexOf("/assemblies", ClientManager.getResourceProvider().getCurrentIndex());
			ClientManager.getResourceProvider().setCurrentIndex(endPos);
			ClientManager.getResourceProvider().moveToTagEnd();
			String assembliesXml = ClientManager.getResourceProvider().getXmlData().substring(startPos, ClientManager.getResourceProvider().getCurrentIndex());
	
			try {
				XmlParser tokenizer = new XmlParser(new AssemblyHandler());
				tokenizer.parse(assembliesXml.getBytes());
			}
			catch (Exception ex){
			Log.writeError(ex.getMessage() + ":" + ex.toString());
			 }
		}
		else if (tagName.equals("MenusContent")) {

			// Moves past "MenusContent" and the one character after it, so the content starts just
			// after the opening tag.
			ClientManager.getResourceProvider().setCurrentIndex(ClientManager.getResourceProvider().getXmlData().indexOf("MenusContent",
					ClientManager.getResourceProvider().getCurrentIndex())
					+ "MenusContent".length() + 1);
			int endInx = ClientManager.getResourceProvider().getXmlData().indexOf("</MenusContent", ClientManager.getResourceProvider().getCurrentIndex());
			try{
				// The menu text is stored as UTF-8 bytes; getTaskMenus below may read it.
				menusContent = ClientManager.getResourceProvider().getSubstringTo(endInx).getBytes(Xml.Encoding.UTF_8.toString());

			}
			catch(UnsupportedEncodingException ex){
				ex.printStackTrace();
			}
			ClientManager.getMenuBuilder().getTaskMenus(this);
			ClientManager.getResourceProvider().setCurrentIndex(endInx);
			ClientManager.getResourceProvider().moveToTagEnd();
			// The context menu is set only after the menus are built from the content.
			if (contextMenuIndex > 0){
				ClientManager.getMenuBuilder().getTaskMenus(this).setContextMenu(contextMenuIndex);
			}
		}
		else {
			isFound = false;
		}
		
		return isFound;
	}
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	public void setCtlIndexAndIsn(String value) {
		int commaInx = value.indexOf(",");
		// without a comma the value is left unparsed
		if (commaInx > -1) {
			ctlIndex = Integer.parseInt(value.substring(0, commaInx));
			taskIsn = Integer.parseInt(value.substring(commaInx + 1));
		}
	}
	public void setMainProgram(String value) {
		isMainProgram = XmlTokenizer.parseBoolValue(value);
	}
	public void setNullArithmeticTag(String value) {
		// Throws on an empty value; only the first character is used.
		nullArithmetic = value.charAt(0);
	}
	private void setInteractive(String value) {
		isInteractive = XmlTokenizer.parseBoolValue(value);
	}
	/***
	 * sets the visible flag from the OpenWin attribute
	 * @param value
	 */
	public void setVisibleFlag(String value) {
		isVisible = XmlTokenizer.parseBoolValue(value);
	}
	/***
	 * sets the visible flag
	 * @param value
	 */
	public void setVisible(boolean value) {
		isVisible = value;
	}
	
	public void setProgramFlag(String value) {
		isProgram = XmlTokenizer.parseBoolValue(value);
	}
	public static int packFlags(int highFlags, int lowFlags) {
		// lowFlags should be in 0..0xFFFF; higher bits would spill into the high half.
		return highFlags << 16 | lowFlags;
	}

	public static int getHighBits(int packedFlags) {
		// The arithmetic shift keeps the sign, so a set top bit gives a negative value, as with
		// the initial 0xFFFF0000.
		return ((packedFlags & 0xffff0000) >> 16);
	}

	public static int getLowBits(int packedFlags) {
		return packedFlags & 0x0000ffff;
	}
	/**
	 * retrieves the formatted value of field, only when forFile is set or the
	 * task window is shown
	 * 
	 * @param wasDisplayedOut
	 *            set to true when the value was formatted
	 * @return formatted value
	 */
	@Override
	public String formatValue(int fieldId, DataTypes.FieldType clientType, int divider,	boolean wasDisplayed, DataTypes.FieldType fieldType, boolean forFile, Ref<Boolean> wasDisplayedOut) {
		String formattedValue = null;
		wasDisplayedOut.value = false;
	 	// Nothing is formatted unless the value is for a file or the window is shown; then null is
	 	// returned and wasDisplayedOut stays false.
	 	if (forFile || isShowWindow()) {
		formattedValue = getFormattedValue(fieldId, clientType, divider, wasDisplayed, fieldType);
		wasDisplayedOut.value = true;
	 	}
	 	return formattedValue;
	}

	public boolean supportsChildren() {
		return true;
		 
	}

	public boolean isDetached() {
		return false;
	}

	public boolean hasPendingChild(int ctlIdx) {

		return false;
	}
	
	// to override
	public void notifyVisibility(boolean isVisible) {
	}

	public void setMenusContent(byte[] content) {
		menusContent = content;
	}
	
	public byte[] getMenusContent(){
		return menusContent;
	}

	public String getMenusCacheName() {
		String fileName = null;
		if(menusContent != null){
			// The name comes from the identity hash of the array, so two arrays with equal content
			// get different names.
			fileName = String.format("nocache_%1$s_Menus.xml", menusContent.hashCode());
		}
		return fileName;
	}
	public boolean hasMenusContent() {
		return getMenusContent() != null;
	}
	
	public final String getTextAt(int idx) {
		AbstractTask t = (AbstractTask) getTaskInfoAt(idx);	
		// An empty string stands for a missing task or a task with no current panel.
		return (t != null  && t.currentPanel != null) ? t.currentPanel.getText() : "";
	}
	@Override
	public final GuiForm getForm() {
		return this.form;
	}
	

	public boolean hasPropertyAt(int propId) {
		Property pi = (propertyStore != null) ? propertyStore.getEntryById(propId) : null;
		return pi != null;
	}
	@Override
	public final Property getControlInfo(int propId) {
		Property pi = null;
		if (propertyStore != null) {
			pi = propertyStore.getEntryById(propId);
			// Missing entries are created from control defaults and cached in the store with their
			// initial value as the studio value.
			if (pi == null && (pi = ControlDefaults.createControlInfo(propId, 'T', this)) != null) 
			{
				pi.studioValue = pi.getInitialValue();
				propertyStore.addEntry(pi, false);
			}
		}
		return pi;
	}
	@Override
	public final int getTaskIsn() {
		 return taskIsn;	 
	}
	@Override
	public final boolean isEditing() {
		// Always throws; the checked exception is rethrown without being declared.
		try {
			throw new Exception("NotImplementedException()");
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
	protected final GuiForm getForm2() {
		return form;
	}

	protected final void setForm(GuiForm form) {
		this.form = form;
	}

	protected final void setNullArithmeticChar(char val) {
		this.nullArithmetic = val;
	}

	protected final void setPropertyStore(PropTable propertyStore) {
		this.propertyStore = propertyStore;
	}
	protected final String getTaskIdValue() {
		return this.taskId;
	}
	protected final int getCtlIdxValue() {
		return ctlIndex;
	}
	protected final boolean isProgramFlag() {
		return isProgram;
	}
	public final boolean isInteractive() {
		return this.isInteractive;
	}
	 protected final boolean isVisibleFlag() {
		return isVisible;
	}
	protected final boolean isMainProgramFlag() {
		return isMainProgram;
	}
	private char displayChar = ' ';
	private char pendingRefreshType = ' '; // 'R' when the task's view must be refreshed
	private ControlBase rootPanel; // current task's starting panel
	
	private ControlBase linkedPanel; // the panel which is linked to the task

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked, so the original exception reaches the caller unwrapped.
		throw (T) thrown;
	}

	// //////////////////////////////////////////////////////////////////////////
	//
	// Members the runtime task implements
	//
	// //////////////////////////////////////////////////////////////////////////

	public abstract boolean isAborting();

	public abstract boolean isSubForm();

	/**
	 * @return the mode of the task: 'M' modify, 'C' create, 'Q' query, 'D' delete
	 */
	public abstract char getMode();

	public abstract boolean isFlagSet(char level);

	public abstract Property getProperty(int id);

	public abstract TaskField getCurrentField();

	/** @return true once the task was started */
	public abstract boolean isStarted();

	/** @return the tag (name) of the task */
	public abstract String getTaskTag();

	/** @return the level of the task's record cycle ('T' task, 'R' record, 'C' control) */
	public abstract char getLevel();

	public abstract void setLevel(char value);

	public abstract void setMode(char mode);

	/** @return the task property with the given id, or null */
	public abstract Property getProp(int id);

	/** @return the boolean value of the task property, or the default when there is none */
	public abstract boolean checkProp(int id, boolean defaultValue);

	/** @return the control that was parked (had the focus) last */
	public abstract com.torrazo.richclient.control.FormControl getLastParkedControl();

	/** @return the control of the task that has the focus, or null */
	public abstract com.torrazo.richclient.control.FormControl getFocusedControl();

	public abstract void setFocusedControl(com.torrazo.richclient.control.FormControl value);

	/** @return the control the focus moves to once the current event is handled, or null */
	public abstract com.torrazo.richclient.control.FormControl getPendingControl();

	public abstract void setPendingControl(com.torrazo.richclient.control.FormControl value);

	/** @return true when the task runs in a subform control */
	public abstract boolean isSubform();

	/** @return the action states and event queueing of the task */
	public abstract com.torrazo.unipaas.management.events.ActionManager getActionManager();

	// //////////////////////////////////////////////////////////////////////////
	//
	// State of the task
	//
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * @return the context (component) index that values of the task are formatted in
	 */
	@Override
	public int getContextIndex() {
		return ctlIndex;
	}

	/**
	 * @return the states of the task's actions
	 */
	public final StateManager getActionState() {
		return stateManager;
	}

	/**
	 * @return true once the task was started
	 */
	public final boolean hasStarted() {
		return isStarted();
	}

	/**
	 * @return the refresh the task's view waits for: 'R' to read the records again, ' ' none
	 */
	public final char getPendingRefreshType() {
		return pendingRefreshType;
	}

	public final void setPendingRefreshType(char type) {
		pendingRefreshType = type;
	}

	public final void resetPendingRefreshType() {
		pendingRefreshType = ' ';
	}

	/**
	 * @return the type of the task's form ('C', 'F', 'R' or 'T')
	 */
	public final char getCtrlType() {
		return formType;
	}

	/**
	 * @return the display character of the document ('E' while its fields are edited outside
	 *         validation)
	 */
	public final char detachField() {
		return displayChar;
	}

	/**
	 * A linked task is a child task shown in the form of its parent.
	 */
	public boolean isLinked() {
		return isChildTask && parentTask != null;
	}

	/**
	 * A standalone task has no parent task.
	 */
	public boolean isStandalone() {
		return !isChildTask && parentTask == null;
	}

	/**
	 * The main window is the window of the main program.
	 */
	public boolean isMainWindow() {
		return isMainProgram;
	}

	/**
	 * @param generation
	 *            1 for the parent task, 2 for its parent and so on; 0 for this task
	 * @return the ancestor, or null when the chain of parents is shorter
	 */
	public final AbstractTask getAncestor(int generation) {
		AbstractTask task = this;
		for (int i = 0; i < generation && task != null; i++)
			task = task.parentTask;
		return task;
	}

	/**
	 * @return true when the boolean task property with the given id is set
	 */
	public boolean isPropertyChecked(int propId) {
		Property p = getControlInfo(propId);
		return p != null && p.getBooleanValue();
	}

	/**
	 * Records can be sorted when the task has a data view.
	 */
	public boolean isSortSupported() {
		return dataview != null;
	}

	/**
	 * @return the handle of the task that menus of the task are loaded for
	 */
	public final long getMenuSource() {
		return taskHandle;
	}

	/**
	 * @return the control (component) index that menus of the task are loaded from
	 */
	public final int getMenuContext() {
		return ctlIndex;
	}

	/**
	 * @return the field of the task's data view with the given variable name, or null
	 */
	public FieldDef getFieldByName(String name) {
		return dataview != null && dataview.getFields() != null ? dataview.getFields().getField(name) : null;
	}

	/**
	 * @return the field at the given position of the task's data view, or null
	 */
	public FieldDef getFieldByIndex(int idx) {
		return dataview != null && dataview.getFields() != null ? dataview.getFields().getFieldAt(idx) : null;
	}

	/**
	 * @return true when the field is a field of this task's data view
	 */
	public boolean matchesField(FieldDef field) {
		return checkField(field);
	}

	/**
	 * Reads the current value of a field of this task and whether it is NULL.
	 */
	public void updateFieldRefs(TaskField field, Ref<String> value, Ref<Boolean> isNull) {
		value.value = field != null ? field.getValue() : null;
		isNull.value = field == null || field.isNull();
	}

	/**
	 * Sets the value of a field of this task and shows it in the field's controls.
	 */
	public void updateFieldValue(TaskField field, String value, boolean isNull) {
		if (field == null)
			return;
		field.updateFields(value, isNull, false);
	}
}
