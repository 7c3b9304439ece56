package com.torrazo.richclient.control;

import android.util.SparseArray;

import com.torrazo.richclient.ActionHelper;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.value.model.Range;
import com.torrazo.richclient.argument.RangeList;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.cache2.Record;
import com.torrazo.unipaas.management.data.DataRecord;
import com.torrazo.richclient.runtime.RowNavigation;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.GuiCommands;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.KeyboardItem;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.GuiForm;
import com.torrazo.unipaas.management.gui.GuiHost;
import com.torrazo.unipaas.management.gui.MenuItem2;
import com.torrazo.unipaas.management.gui.MgMenu;
import com.torrazo.unipaas.management.gui.ValidationDetails;
import com.torrazo.util.DataTypes;
import com.torrazo.util.ErrorCodes;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.StringUtils2;
import com.torrazo.util.XmlParser;
import com.torrazo.util.enums.Alignment;
import com.torrazo.util.enums.ItemLimit;

import java.util.ArrayList;

/**
 * A control on a rich client form, with support for subforms and trees.
 */

public class FormControl extends ControlBase implements GuiHost, Comparable, TaskControl {
	boolean suppressed;

	@Override
	public int compareTo(Object ctl) {
		return compareOrder((FormControl) ctl);
	}

	private enum Direction {
		BOTH(1), FOREWORD(2), BACKWARD(3);

		private static SparseArray<Direction> instances;

		/**
		 * Enum constants are built before the class's static initializers run, so the lookup table
		 * is created lazily here rather than in a field initializer; a field initializer would
		 * still be null when the constructors call put.
		 */
		private static SparseArray<Direction> getLookup() {
			if (instances == null)
				synchronized (Direction.class) {
					if (instances == null)
						instances = new SparseArray<Direction>();
				}

			return instances;
		}

		private Direction(int value) {
			this.value = value;
			// Each constant registers itself by its numeric value, so the table maps 1, 2 and 3 to
			// BOTH, FOREWORD and BACKWARD.
			Direction.getLookup().put(value, this);
		}

		private int value = 0;

		public int getValue() {
			return value;
		}
	};

	private Task boundField; // task bound to the control
	private FormControl foreSibling; // order considerations
	private FormControl backSibling;

	private String subformTask; // the id of the referenced task
	private Task subform; // the referenced task
	public ArgumentList displayData; // for the embedded tasks - parameters from
										// the Display properties
	private String refreshOn; // for the embedded tasks - name refreshed after
								// embedded task deactivation
	private ArrayList<Range> ranges; // for the embedded tasks - allowed range
										// list
	private boolean root; // is Tree control - root control
	private boolean expanded; // is Tree Root control - node is expanded
	private boolean forceRefresh;
	private boolean refreshAll;
	private boolean forcedVisible;

	public Iterable<Range> readAttributes() {
		return ranges;
	}

	protected FormControl() {
	}

	public FormControl(GuiEnums.ControlType ctrlId, Task client, int lineId) {
		super(ctrlId, client.getForm(), lineId);
	}

	public boolean createEditor() {
		return forcedVisible;
	}

	private void setForcedVisible(boolean value) {
		forcedVisible = value;
	}

	public boolean sendUrl() {
		return forceRefresh;
	}

	public void setForceRefresh(boolean value) {
		forceRefresh = value;
	}

	public boolean refreshText() {
		return refreshAll;
	}

	public void setRefreshAll(boolean value) {
		refreshAll = value;
	}

	@Override
	public void fillData(GuiForm form, int lineId) {
		super.fillData(form, lineId);
		setArgumentList(buildDisplayData());
		// the tree of a tree control, which the server's tree elements fill (TreeXmlHandler)
		if (isTree())
			new Tree(getTask());
	}

	@Override
	protected boolean setAttribute(String name, String value) {
		boolean attrFound = super.setAttribute(name, value);

		if (!attrFound) {
			if (name.equals("subform_task")) {
				subformTask = value;
			} else if (name.equals("refreshon")) {
				setOriginal(value.trim());
			} else {
				attrFound = false;
			}
		}

		return attrFound;
	}

	// /<returns>true on success; otherwise, false.</returns>
	@Override
	protected boolean handleTag(String tagName) {
		if (tagName.equals("ranges")) {
			return loadRanges();
		} else
			return super.handleTag(tagName);
	}

	private boolean loadRanges() {
		String xmlStr = ClientContext.getInstance().getResponseReader().readCurrentElement();

		RangeList ranges = new RangeList();
		XmlParser.parse(xmlStr, ranges);
		this.ranges = new ArrayList<Range>(ranges.getRanges());

		return true;
	}

	/**
	 * Property 59's first character gives the index value, which defaults to 'B' when the value is
	 * null.
	 */
	public char getIndexValue() {
		String value = getControlInfo(59).getValue();
		char indexValue = 'B';
		if (value != null)
			indexValue = value.charAt(0);
		return indexValue;
	}

	/** the tab-order group of the control: property 54 as a number, 0 when it has none */
	public int getIndexKey(boolean checkParent) {
		String key = getIndexKey();
		if ((key == null || key.trim().length() == 0) && checkParent && getLinkedParent() != null)
			return getLinkedParent().getIndexKey(true);
		try {
			return key != null && key.trim().length() > 0 ? Integer.parseInt(key.trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getIndexKey() {
		String indexKey = null;
		if (props == null)
			return indexKey;
		Property property = props.getEntryById(54);
		if (property == null)
			return indexKey;
		indexKey = property.getValue();
		return indexKey;
	}

	// /<summary>
	// /builds the display data argument list from the "Display data" property.
	// / </summary>
	// /<returns>ArgumentList resulted from this command.</returns>
	private ArgumentList buildDisplayData() {
		ArgumentList argList = null;

		if (props == null)
			return argList;

		// "Display data" property is found in display properties
		Property helperProp = props.getEntryById(126);
		if (helperProp == null) {
			return argList;
		}

		// extract arguments from the spec
		String spec = helperProp.getValue();
		if (spec != null) {
			argList = new ArgumentList();
			argList.loadFromSpec(spec, (Task) getForm().getFormContext());

			// the refreshOn name is passed on to the argument list
			if (getRefreshOn() != null) {
				argList.setName(getRefreshOn());
			}
		}

		return argList;
	}

	// sets the next control in the logical order
	public void setForeSibling(FormControl fore) {
		foreSibling = fore;
	}

	// sets the previous control in the logical order
	public void setBackSibling(FormControl back) {
		backSibling = back;
	}

	/**
	 * checks if this control is a descendant of the given control
	 */
	public boolean isAncestor(FormControl ctrl) {
		if (ctrl == null)
			return false;

		Object ancestor = getTarget();
		if (!(ancestor instanceof FormControl))
			return false;

		while (true) {
			// check if the two controls are the same object
			if (ancestor == ctrl)
				return true;

			ancestor = ((FormControl) ancestor).getTarget();

			if (!(ancestor instanceof FormControl))
				return false;
		}
	}

	// check if the entry is the current or in its subtree
	public boolean containsEntry(GridForm query) {
		// go bottom up with the current query, and return true when the
		// specified one is reachable (parents) - otherwise root is reached
		GridForm current = (GridForm) getForm();

		boolean rc = false;
		GeneralUtils.assertTrue(query != null);
		while (rc == false && current != null) {
			if (query == current) { // this query is found in the current
									// hierarchy branch
				rc = true;
			} else {
				Task subform = ((Task) current.getFormContext()).getParentTask();
				if (subform == null) {
					break;
				}
				current = (GridForm) subform.getForm();
			}
		}

		return rc;
	}

	// / <summary>
	// / checks the cycling attributes against the direction from the last
	// / focused control and returns a boolean indication if can go there
	// / </summary>
	public boolean normalizeValue() {
		boolean shallContinue = true;
		boolean directionIsForward = true;
		int shallSkip = getControlInfo(317).getIntValue();
		FormControl lastActiveCtrl = ActionHelper.getFocusedControl(); // get focused
																// control
		GridForm query = ((GridForm) getForm());

		if (lastActiveCtrl != null) {
			if (getDocument() == lastActiveCtrl.getDocument()) {
				// destination row indicates direction
				if (query.getRowIndex(lastActiveCtrl) > query.getRowIndex(this)) {
					// process back-direction only is the last key was not of
					// NextCylce kind
					if (getDocument().getInputChar() != 'N') {
						directionIsForward = false;
					}
				}

				// in case the input was BackCycle, but the focus was backward
				// from the logical direction
				if (directionIsForward == false && getDocument().getInputChar() == 'B') {
					directionIsForward = true;
				}
			} else {
				// Across independent embedded documents, every control between the two, plus the
				// placement control when the last control has no row in this form, must also allow
				// the direction. One refusing control blocks the move.
				if (isIndependentOf(lastActiveCtrl)) {
					// detect the absolute direction
					int rowPos = query.getRowIndex(lastActiveCtrl); // get
																	// row
																	// stack
																	// position
					if (rowPos > -1) {
						if (rowPos > query.getRowIndex(this)) {
							directionIsForward = false;
						}
					} else { // otherwise, previous query will have the
								// realistic direction
						if (((GridForm) lastActiveCtrl.getForm()).getRowIndex(lastActiveCtrl) > ((GridForm) lastActiveCtrl
								.getForm()).getRowIndex(this)) {
							directionIsForward = false;
						}
					}

					// in case the input was NextCycling, but the focus was
					// backward from the logical direction
					if (directionIsForward == false && lastActiveCtrl.getDocument().getInputChar() == 'N') {
						directionIsForward = true;
					}

					// collect the controls between the last focused control
					// and this one
					ArrayList<ControlBase> ctrlList = new ArrayList<ControlBase>();
					ClientContext.getInstance().getEventsManager().collectControlsBetween(ctrlList, lastActiveCtrl, this);

					if (rowPos == -1) { // then, add the placement control
						if (query.hasPlacementControl()) {
							ctrlList.add((FormControl) query.getPlacementControl());
						} else {
							if (lastActiveCtrl.getForm().getPlacementControl() != null) {
								ctrlList.add((FormControl) ((GridForm) lastActiveCtrl.getForm()).getPlacementControl());
							}
						}
					}

					// check if any of the controls down the branch does not
					// allow the direction
					boolean allowedInBranch = true;
					// A control passes when its value is BOTH or matches the current direction.
					// Any other value, including 0 or an unknown number, refuses.
					int both = Direction.BOTH.getValue();
					for (int i = 0; i < ctrlList.size(); ++i) {
						int gohow = ((FormControl) ctrlList.get(i)).getControlInfo(317).getIntValue();
						if (gohow == both || (directionIsForward == true && gohow == Direction.FOREWORD.getValue()) || (directionIsForward == false && gohow == Direction.BACKWARD
								.getValue()))
							continue;
						else {
							allowedInBranch = false;
							break;
						}
					}
					if (allowedInBranch == false) {
						shallContinue = false;
					}
				}
			}
		}

		// the control itself must allow the direction
		if (shallSkip != Direction.BOTH.getValue() && !(directionIsForward == true && shallSkip == Direction.FOREWORD.getValue()) && !(directionIsForward == false && shallSkip == Direction.BACKWARD
				.getValue())) {
			shallContinue = false;
		}

		return shallContinue;
	}

	protected void getMaxLength() {
		if (props == null)
			return;

		int propsCount = props.getCount();

		// refresh once a property that affects the display is found
		boolean breaksOriginalSettings = false;
		// The scan stops at the first property that needs a refresh, so refresh runs at most once
		// per call.
		for (int property = 0; property < propsCount && breaksOriginalSettings == false; property++) {
			Property prop = props.getEntry(property);
			switch (prop.getId()) {
			case 43:
				// Property 43 forces a refresh without an expression when the data field belongs
				// to another task. Otherwise it falls through and is judged like the rest, by
				// whether it has an expression.
				if (!prop.hasExpression() && dataField != null && dataField.getTask() != getDocument()) {
					breaksOriginalSettings = true;
					break;
				}
				// falls through
			case 61:
			case 98:
			case 21:
			case 22:
			case 23:
			case 24:
			case 51:
			case 62:
			case 82:
			case 473:
			case 474:
			case 480:
				if (prop.hasExpression()) {
					breaksOriginalSettings = true;
				}
				break;
			default:
				break;
			}

			if (breaksOriginalSettings)
				refresh();
		}
	}

	public FormControl initProps() {
		return foreSibling;
	}

	public FormControl initTreeImages() {
		return getDataField() != null ? (FormControl) getDataField().getControl() : this;
	}

	public FormControl hasTreeImages() {
		return backSibling;
	}

	public boolean commitCurrent() {
		return tryCommit(false, true);
	}

	/**
	 * When forceRefresh is set, the direction check is skipped. Event 1005 is queued only when
	 * both focus validation and that check pass.
	 */
	protected boolean tryCommit(boolean sendVal, boolean responseToForm) {
		boolean result = true;
		if (validateFocus(true, sendVal, responseToForm)) {
			if (!forceRefresh && !normalizeValue()) {
				result = false;
			} else {
				ClientContext.getInstance().getEventsManager()
						.addInternalEvent(this, 1005);
			}
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public boolean canEditFlag(boolean raiseMessage) {
		return validateFocus(true, raiseMessage, true);
	}

	/**
	 * checks if the control can be focused
	 */
	public boolean validateFocus(boolean checkEdit, boolean raiseMessage,
			boolean outEnabled) {
		// check if _this_ object can be altered at all
		boolean canEdit = canEdit(checkEdit, raiseMessage);

		// and if so, check if all outer controls are enabled
		if (canEdit
				&& (getForm().hasPlacementControl() || getForm()
						.getLinkedControl() != null)) {
			ControlBase outerClnt;
			if (getForm().hasPlacementControl())
				outerClnt = getForm().getPlacementControl();
			else
				outerClnt = getForm().getLinkedControl();
			FormControl invClnt = ActionHelper
					.getFocusedControl(); // get focused
												// control

			canEdit = isEnterable(outerClnt);
			if (raiseMessage && canEdit && outEnabled && invClnt != null
					&& (getDocument() != invClnt.getDocument())) {
				canEdit = isLeavable(outerClnt);
			}
		}

		return canEdit;
	}

	public String getSubformTask() {
		return subformTask;
	}

	// resolves the subform task by its id
	public void resolveSubform() {
		if (isSubform()) {
			subform = (Task) ClientManager.getDataSource().findTask(
					subformTask);
		}
	}

	/**
	 * Recurses through each enclosing form's placement control, so one disabled outer control
	 * (property 315, true when absent) disables everything inside it.
	 */
	private boolean isEnterable(ControlBase outerClnt) {
		boolean enable = outerClnt.getBoolPropOr(315, true);
		if (enable == true) {
			GuiForm query = outerClnt.getForm();
			if (query != null && query.hasPlacementControl()) {
				enable = isEnterable(query.getPlacementControl());
			}
		}
		return enable;
	}

	/**
	 * Same chain walk as isEnterable, using property 269.
	 */
	private boolean isLeavable(ControlBase outerClnt) {
		boolean enable = outerClnt.getBoolPropOr(269, true);
		if (enable == true) {
			GuiForm query = outerClnt.getForm();
			if (query != null && query.hasPlacementControl()) {
				enable = isLeavable(query.getPlacementControl());
			}
		}
		return enable;
	}

	// returns the parent control
	public FormControl getNextSibling() {
		return (FormControl) parentControl;
	}

	public void refreshDisplay() {
		if (dataField != null) {
			((Field) dataField).refreshLinked();
		} else {
			clearValue(); // clear value from local data store
			setValueOf(getValue(), Boolean.valueOf(modifiedFlag),false);
		}
	}

	// exempt functions & tools for the embedded task control
	// binds the component to a task
	public void setBoundField(Task field) {
		boundField = field;
	}

	public Task getBoundField() {
		return boundField;
	}

	public void setSubformTask(String value) {
		subformTask = value;
	}

	// checks if the component is already opened
	public boolean isOpened() {
		return origFlag;
	}

	public ArgumentList getDisplayData() {
		return displayData;
	}

	public void setArgumentList(ArgumentList argList) {
		displayData = argList;
	}

	public String getRefreshOn() {
		return refreshOn;
	}

	private void setOriginal(String name) {
		refreshOn = name;
	}

	// Indicating if this control has children in the relating form
	public boolean hasChildren() {
		return childList != null && childList.size() > 0;
	}

	// get the next linked control
	public FormControl nextChild() {
		// Returns the first child in childList order whose form position is after this control,
		// not necessarily the nearest one. This assumes childList is not null; use hasChildren
		// first.
		int currPos = getForm().indexOfControl(this);
		FormControl nextChild = null;

		for (int i = 0; i < childList.size() && nextChild == null; i++) {
			FormControl child = (FormControl) childList.get(i);
			if (getForm().indexOfControl(child) > currPos) {
				nextChild = child;
			}
		}

		return nextChild;
	}

	// get the previous linked control
	public FormControl previousChild() {
		// Mirrors nextChild, scanning childList from its end for the first child placed before
		// this control.
		int currPos = getForm().indexOfControl(this);
		FormControl prevChild = null;

		for (int i = childList.size() - 1; i >= 0 && prevChild == null; i--) {
			FormControl child = (FormControl) childList.get(i);
			if (getForm().indexOfControl(child) < currPos) {
				prevChild = child;
			}
		}

		return prevChild;
	}

	// /returns the first enabled menu item related to the key, if found
	// /otherwise null is returned
	public MenuItem2 findMenuItem(KeyboardItem key) {
		ArrayList<MenuItem2> accels = null;

		MgMenu menu = createContextMenu(false);
		if (menu != null) {
			accels = menu.getAccelerators(key);
			if (accels != null && accels.size() > 0) {
				for (int i = 0; i < accels.size(); ++i) {
					MenuItem2 mi = accels.get(i);
					if (mi.isEnabled()) {
						return mi;
					}
				}
			}
		}

		return null;
	}

	public void reloadControl() {
		clearValue();
		refresh();
		ClientManager.setSelection(this, 0, -1,
				-1);
	}

	public void applySubformVisibility(boolean visible) {
		if (isTextControl() || isRichEditControl()) {
			final Task doc = (Task) getDocument();
			doc.setStateFlag(2048, visible);
			doc.getStateManager().setState(visible);
			if (isRichEditControl()) {
				doc.getStateManager().setRichEditState(visible);
			}
			// if there is a flag property on the control -
			// reflect changing of visibility as well
			boolean hasProperty = getPropFlag();
			if (hasProperty) {
				doc.getStateManager().setFlagState(visible);

				if (visible) {
					// a rich edit control is presumed to be enabled
					boolean prevTracks = getControlInfo(74)
							.getBooleanValue() || isRichEditControl();

					doc.getStateManager().setProperty(61, prevTracks);
				}
			}

			doc.getStateManager().setProperty(35, visible && isPlainText());
		}
	}

	public void applyEnabledState(boolean enable) {
		if (isEditControl()) {
			final Task doc = (Task) getDocument();
			doc.setStateFlag(8192, enable);

			doc.getStateManager().setProperty(413, enable);
			doc.getStateManager().setState(enable);

			doc.getStateManager().setProperty(35, enable && isPlainText());
		}
	}

	public boolean isRoot() {
		return root;
	}

	public void setRoot(boolean value) {
		root = value;
	}

	// value of the node id field in the given row
	public String setContainer(int currRow) {
		int mappedRow = ((GridForm) getForm()).mapToSource(currRow);
		if (mappedRow == GuiEnums.SearchResult.NOT_FOUND.getValue())
			return null;

		// access main client data view value
		return ((Field) nodeIdField).getValueAt(mappedRow);
	}

	// value of the parent node id field in the given row
	public String clearItems(int currRow) {
		int mappedRow = ((GridForm) getForm()).mapToSource(currRow);
		if (mappedRow == GuiEnums.SearchResult.NOT_FOUND.getValue())
			return null;

		// access main client data view value
		return ((Field) parentNodeIdField).getValueAt(mappedRow);
	}

	// check if the controls are bound to the same parent document
	public boolean sharesParent(FormControl ctrl) {
		boolean belong = false;

		if (ctrl != null) {
			if (getForm().hasPlacementControl()
					&& ctrl.getForm().hasPlacementControl()) {
				belong = getDocument() == ctrl.getDocument();
			} else if ((getForm().getLinkedControl() != null)
					&& (ctrl.getForm().getLinkedControl() != null)) {
				belong = getDocument() == ctrl.getDocument();
			}
		}

		return belong;

	}

	// checks whether the controls are in different embedded documents
	public boolean isIndependentOf(FormControl ctrl) {
		// if there is no placement point belong to either, then not.
		boolean placementCtrlExists = (!getForm().hasPlacementControl() && !ctrl
				.getForm().hasPlacementControl()) ? false : true;

		// if there is no depending control on either, then not.
		boolean isLinked = (getForm().getLinkedControl() == null && ctrl
				.getForm().getLinkedControl() == null) ? false : true;

		return ((placementCtrlExists == false && isLinked == false) || sharesParent(ctrl)) ? false
				: true;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean val) {
		expanded = val;
	}

	public boolean hasValue() {
		Property indexKey = getControlInfo(58);
		return indexKey != null && indexKey.getValue() != null;
	}

	/**
	 * A control is inactive when suppressed, or when its data field is locked or has an index key
	 * (property 58) whose index value is not 'P'.
	 */
	public boolean isInactive() {
		return suppressed || 
			   (getDataField() != null && (((Field) getDataField()).isLocked() || 
			   		(hasValue() && getIndexValue() != 'P')));
	}

	public FormControl getSibling(RowNavigation.FlowDirection dir) {
		return dir == RowNavigation.FlowDirection.FORE ? 
					foreSibling : 
					(dir == RowNavigation.FlowDirection.BACK ? backSibling : null);
	}

	/** aligns a rich edit control's paragraph to the left, right or center */
	public void setAlignment(Alignment align) {
		applyAlignment(GuiEnums.HorizontalAlignment.valueOf(align.name()));
	}

	/** shows a value in the control (the value of the given source control); fromUser marks it as typed */
	public void updateValue(FormControl source, String value, boolean fromUser) {
		setValueOf(value, Boolean.valueOf(fromUser && source == this), false);
		if (fromUser)
			valueChanged = true;
	}

	public FormControl getSibling(RowNavigation.Direction dir) {
		return dir == RowNavigation.Direction.FORE ? foreSibling : backSibling;
	}

	public void applyAlignment(GuiEnums.HorizontalAlignment align) {
		if (isRichEditControl()) {
			GuiCommands.addCommand(GuiEnums.UiCommand.SET_ALIGNMENT, this, 0,
					align);
		}
	}

	public void applyBullet() {
		if (isRichEditControl()) {
			GuiCommands.addCommand(GuiEnums.UiCommand.BULLET, this);
		}
	}

	public void applyIndent() {
		if (isRichEditControl()) {
			GuiCommands.addCommand(GuiEnums.UiCommand.INDENT,
					this);
		}
	}

	public void applyUnindent() {
		if (isRichEditControl()) {
			GuiCommands.addCommand(GuiEnums.UiCommand.UNINDENT,
					this);
		}
	}

	public void applyColor() {
		if (isRichEditControl()) {
			GuiCommands.addCommand(GuiEnums.UiCommand.CHANGE_COLOR,
					this);
			GuiCommands.flush();
		}
	}

	public void applyFont() {
		if (isRichEditControl()) {
			GuiCommands.addCommand(GuiEnums.UiCommand.CHANGE_FONT, this);
			GuiCommands.flush();
		}
	}

	// Returns 0 if k0 and k1 are the same or don't belong to the same form,
	// -1 if k1 is reached by following the fore siblings of k0, otherwise 1
	public static int compareDepth(FormControl k0, FormControl k1) {
		int d = 0;

		if ((k0 != k1) && (k0.getForm() == k1.getForm())) {
			d = 1;
			FormControl k = k0;
			while (k != null) {
				if (k == k1) {
					d = -1;
					break;
				}
				k = k.initProps();
			}
		}

		return d;
	}

	// only a control with no subform type and no subform task counts as hidden
	@Override
	public boolean isHidden2() {
		return GuiEnums.SubformType.fromValue((getControlInfo(156).getIntValue())) == GuiEnums.SubformType.CTRL_SUBFORM_NONE
				&& getSubformTask() == null;
	}

	/**
	 * When the subform supports children, each control also gets a GUI command at its current
	 * value index, before the state is propagated to it.
	 */
	@Override
	protected void onEvent(int uiId, GuiEnums.UiCommand cmd, boolean flag) {
		GeneralUtils.assertTrue(isSubform());
		// Events are ignored until the owning task has started.
		if(!((Task)this.getForm().getFormContext()).isStarted())
			return;

		GuiEnums.SubformType type = GuiEnums.SubformType.fromValue(getControlInfo(156).getIntValue());
		// A subform control with no task id yet raises event 545 once, the first time it becomes
		// visible on a visible form. forcedVisible keeps that from repeating.
		if (subformTask == null && type != GuiEnums.SubformType.CTRL_SUBFORM_NONE) {
			if (cmd == GuiEnums.UiCommand.PROP_SET_VISIBLE && flag && !createEditor() && getForm().isVisible()) {
				setForcedVisible(true);
				ClientContext.getInstance().getEventsManager()
						.addInternalEvent(this, 545);
			}
		} else if (subform != null && subform.supportsChildren()) {
			setForcedVisible(true);
			
			// A deferred subform activation happens on the first visible event and clears the
			// pending flag, so it runs only once.
			if (cmd == GuiEnums.UiCommand.PROP_SET_VISIBLE && flag && isActivationPending()) {
				setActivationPending(false);
				((Task)getDocument()).activateSubform(subform, true);
			}
						
			GuiForm form = subform.getForm();
			for (int i = 0; i < form.getControlCount(); i++) {
				ControlBase control = form.getControl(i);
				int controlId = uiId;
				if (control.isIgnored())
					continue;

				// the property is propagated only if the control has it
				boolean switchProp = control.getBoolPropOr(controlId, true);

				switchProp &= flag;
				if (switchProp) {
					switchProp = control.isAllowed(controlId);
				}

				if (subform.supportsChildren()) {
					GuiCommands.addCommand(cmd, control, control.getValueIndex(false),
							switchProp);
				}

				control.propagate(controlId, cmd, switchProp);
			}
		}
	}

	@Override
	public void onDetach() {
		resolveSubform();
	}

	// Get itemlimit - how many entries the control may contain
	@Override
	protected ItemLimit getItemLimit() {
		return ItemLimit.UnlimitedItems;
	}

	@Override
	public boolean canEdit(boolean checkEnabled, boolean checkVisible) {
		boolean canEdit = !isReadOnly();
		// The property reads here have no effect on the result. Only read-only status and the base
		// class decide.
		if (canEdit) {
			if (checkVisible) {
				getBoolPropOr(269, true);
			}

			getBoolPropOr(62, true);
			getBoolPropOr(315, true);
			getBoolPropOr(61, true);

			canEdit = super.canEdit(checkEnabled, checkVisible);
		}
		return canEdit;
	}

	public boolean loadItems(int currRow) {
		int mappedRow = ((GridForm) getForm()).mapToSource(currRow);
		if (mappedRow == GuiEnums.SearchResult.NOT_FOUND.getValue()) {
			return true;
		}

		return ((Field) parentNodeIdField)
				.isLinkValueAt(mappedRow);
	}

	public boolean setCheckedItem(int currRow) {
		int mappedRow = ((GridForm) getForm()).mapToSource(currRow);
		if (mappedRow == GuiEnums.SearchResult.NOT_FOUND.getValue()) {
			return true;
		}

		return ((Field) nodeIdField).isLinkValueAt(mappedRow);
	}

	/**
	 * A negative row gives an empty string instead of a record lookup.
	 */
	public String hasPropFlag(int currRow) {
		if (currRow < 0)
			return "";

		// access main client data view value
		return ((Record) ((DataView) getDocument().getDataView()).getRecByIdx(currRow)).getFieldValue(
				nodeIdField.getIndexKey(), false);
	}

	public String setParentIndex(int currRow) {
		if (currRow < 0)
			return "";

		// access main client data view value
		return ((Record) ((DataView) getDocument().getDataView()).getRecByIdx(currRow)).getFieldValue(
				parentNodeIdField.getIndexKey(), false);
	}

	/**
	 * An unchanged value on a mandatory (property 52) editable text control shows an error and
	 * returns false.
	 */
	public boolean commitText(String inputVal, boolean sendValue) {
		boolean canContinue = true;

		updateModified(inputVal);
		if (getChanged()) {
			String orgVal = isRichEditControl() ? getOriginal() : getValue();

			ValidationDetails valDetails;
			try {
				valDetails = getEditorForValue(orgVal,
						inputVal);
			} catch (NullPointerException e) {
				e.printStackTrace();
				if (getOwner() != null) {
					throw e;
				}
				return canContinue;
			}
			valDetails.copy(); // write new value to local object
			if (valDetails.isValid()) {
				setChanged(false);
				return false;
			}

			// remember that the control content value is not in sync
			// with the original value
			setOrigFlag(true);

			getDocument().notifyVisibility(false);

			// show the data on screen
			if (sendValue) {
				// For a non-blank numeric entry, the raw input replaces the validated value before
				// display.
				if ((dataField != null)
						&& (dataField.getFieldType() == DataTypes.FieldType.NUMERIC)
						&& (inputVal.trim().length() > 0)) {
					valDetails.setValue(inputVal);
				}
				applyEdit(valDetails);
			}
		} else {
			if (getBoolPropOr(52, false) && isEditable()
					&& getControlType() == GuiEnums.ControlType.CTRL_TYPE_TEXT) {
				ClientManager.showError(getDocument(),
						ErrorCodes.MANDATORY_INPUT, false);
				canContinue = false;
			}
		}
		return canContinue;
	}

	private void applyEdit(ValidationDetails valDetails) {
		if (isDisposed()) {
			return;
		}

		boolean markForColor = valDetails.isFlagged();
		
		String valStr = valDetails.getValue();

		// A flagged (null) value on a field with a null value is stored as the field's null text,
		// using the vector form for blob vectors. Even so, the screen keeps showing what the user
		// typed.
		String formattedStr = markForColor && dataField != null && dataField.hasNullValue() ? 
			(dataField.getFieldType() == DataTypes.FieldType.BLOB_VECTOR ? dataField.getVectorNullValue() : dataField.getNullValue()) : 
			formatDisplay(valStr);

		if (formattedStr != null) {
			// if the value or its state was changed or the control is locked -
			// set it in the field
			if (dataField != null && (!valStr.equals(getValue()) || getLocked() || modifiedFlag != markForColor)) {
				((Field) dataField).setValueShort(formattedStr, markForColor, true, true, false);
				
				if (shouldShowFieldValue()) {
					formattedStr = ((Field)dataField).getDisplayValue(false);
				}
			}

			// keep showing the entered value
			if (markForColor && dataField != null && dataField.hasNullValue()) {
				formattedStr = valStr;
			}
			
			setValueOf(formattedStr, Boolean.valueOf(markForColor), false);
			modifiedFlag = markForColor;

			setLocked(false);
		}
	}

	@Override
	protected void setPropState(int newPropId, boolean newState) {
		super.setPropState(newPropId, newState);

		// set the focus again when this is the current control of the task
		Task client = ClientContext.getInstance()
				.getTaskByTag(((Task) getDocument()).getTaskTag());
		// Focus is sent again only when this control is the task's current panel, so that the
		// changed property state is reflected.
		if (client != null && (this == client.getCurrentPanel())) {
			GuiCommands.addCommand(GuiEnums.UiCommand.SET_FOCUS,
					this);
		}
	}

	// Gets the sub-form task - if this is sub form control
	public Task getSubformField() {
		return subform;
	}

	// / <summary>
	// / Gets the form of the sub-form task
	// / </summary>
	@Override
	public GuiForm getParentQuery() {
		return subform != null ? subform.getForm() : null;
	}

	/**
	 * compares two FormControl.s according to the <code>Order</code> property
	 * 
	 * @param ctlToCompare
	 *            the control to compare with
	 * 
	 * @return zero if both controls' order are equal, positive amount if the
	 *         current control is greater then the given one; otherwise a
	 *         negative amount is returned
	 */
	public int compareOrder(FormControl ctlToCompare) {
		Property tabOrderToCompare = ctlToCompare.props.getEntryById(314);
		Property currentTabOrder = props.getEntryById(314);

		// if no order found for both controls - they are equal
		if (currentTabOrder == null && tabOrderToCompare == null)
			return 0;
		// if no order for current but for the given - it's smaller
		else if (currentTabOrder == null)
			return -1;
		// if there is order for the current but no order for the given - it's
		// greater
		else if (tabOrderToCompare == null)
			return 1;

		// both controls have their order - find the smaller one
		int currentOrderValue, givenOrderValue;
		try {
			// parse the current order value to check which one is greater
			currentOrderValue = currentTabOrder.getIntValue();
			givenOrderValue = tabOrderToCompare.getIntValue();

			if (currentOrderValue > givenOrderValue)
				return 1;
			else if (currentOrderValue < givenOrderValue)
				return -1;
			// if the orders' value are equal - sort by row index
			else {
				int currentCtrlRowIndex = this.getRowIndex();
				int comparedCtrlRowIndex = ctlToCompare.getRowIndex();

				if (currentCtrlRowIndex > comparedCtrlRowIndex)
					return 1;
				else
					return -1;
			}
		} catch (Exception e) {
			// A failure while reading either order value ends with -1.
			e.printStackTrace();
		}

		return -1;
	}

	public void setSuppressed(boolean suppressed) {
		this.suppressed = suppressed;
	}

	// ------------------------------------------------------------------ edit and focus state

	private boolean inFocus;
	private boolean inEdit;
	private boolean current;
	private boolean activationPending;
	private boolean controlSuffixDone;
	private boolean focusAborted;
	private boolean modifiedByUser;
	private boolean needsCheck;
	private boolean refreshNeeded;
	private boolean renameMode;
	private boolean restoreValue;
	private boolean tmpEditorShown;
	private boolean updated;
	private boolean validateControl = true;
	private boolean validated;
	private boolean valueChanged;
	private boolean disposed;
	private int itemIndex = -1;
	private String prevValue;
	private Task targetTask;
	private int fontStyle;

	private static final int STYLE_BOLD = 1;
	private static final int STYLE_ITALIC = 2;
	private static final int STYLE_UNDERLINE = 4;
	private static final int STYLE_STRIKEOUT = 8;

	public boolean isInFocus() {
		return inFocus;
	}

	public void setInFocus(boolean inFocus) {
		this.inFocus = inFocus;
		if (inFocus)
			prevValue = getValue();
	}

	public void setInEdit(boolean inEdit) {
		this.inEdit = inEdit;
	}

	/** true while the control is edited; checkFocus also asks for the focus */
	public boolean isInEditMode(boolean checkFocus, boolean checkModified) {
		if (!inEdit)
			return false;
		if (checkFocus && !inFocus)
			return false;
		return !checkModified || modifiedByUser;
	}

	public void setCurrent(boolean current) {
		this.current = current;
	}

	public boolean isActivationPending() {
		return activationPending;
	}

	public void setActivationPending(boolean activationPending) {
		this.activationPending = activationPending;
	}

	public void setControlSuffixDone(boolean done) {
		this.controlSuffixDone = done;
	}

	public boolean isControlSuffixDone() {
		return controlSuffixDone;
	}

	public void setFocusAborted(boolean aborted) {
		this.focusAborted = aborted;
	}

	public boolean isFocusAborted() {
		return focusAborted;
	}

	public void setModifiedByUser(boolean value) {
		this.modifiedByUser = value;
	}

	public void setNeedsCheck(boolean value) {
		this.needsCheck = value;
	}

	public boolean needsUpdate() {
		return needsCheck || modifiedByUser || valueChanged;
	}

	public void setRefreshNeeded(boolean value) {
		this.refreshNeeded = value;
	}

	public void setRenameMode(boolean value) {
		this.renameMode = value;
	}

	public boolean isInRename() {
		return renameMode;
	}

	public void setRestoreValue(boolean value) {
		this.restoreValue = value;
	}

	public void setTmpEditorShown(boolean value) {
		this.tmpEditorShown = value;
	}

	public boolean isTmpEditorShown() {
		return tmpEditorShown;
	}

	public void setUpdated(boolean value) {
		this.updated = value;
	}

	public boolean isUpdated() {
		return updated;
	}

	public void setValidateControl(boolean value) {
		this.validateControl = value;
	}

	public void setValidated(boolean value) {
		this.validated = value;
	}

	public boolean isValidated() {
		return validated;
	}

	public void setValueChanged(boolean value) {
		this.valueChanged = value;
	}

	public void setItemIndex(int index) {
		this.itemIndex = index;
	}

	public int getItemIndex() {
		return itemIndex;
	}

	public void setTargetTask(Task task) {
		this.targetTask = task;
	}

	public Task getTargetTask() {
		return targetTask;
	}

	public boolean isDisposed() {
		return disposed;
	}

	public void setDisposed(boolean disposed) {
		this.disposed = disposed;
	}

	/** the field's display of a null value is shown instead of the typed text when the field holds null */
	public boolean shouldShowFieldValue() {
		return dataField != null && ((Field) dataField).isValueSet() && !isRichEditControl();
	}

	public void resetPrevVal() {
		prevValue = null;
	}

	/** the entered value differs from the old one; trimmed compares them without trailing blanks */
	public boolean isValueChanged(String newValue, String oldValue, boolean trimmed) {
		if (newValue == null || oldValue == null)
			return newValue != oldValue;
		if (trimmed)
			return !StringUtils2.trimTrailingSpaces(newValue).equals(StringUtils2.trimTrailingSpaces(oldValue));
		return !newValue.equals(oldValue);
	}

	/** the text of the control's field in the record at the given position of the data view */
	public String getRecordText(int position) {
		if (dataField == null || !(getDocument().getDataView() instanceof DataView))
			return "";
		DataRecord rec = ((DataView) getDocument().getDataView()).getRecByIdx(position);
		String text = rec instanceof Record ? ((Record) rec).getValue(dataField.getId()) : null;
		return text != null ? StringUtils2.trimTrailingSpaces(text) : "";
	}

	public String getRecordTextAt(int position) {
		return getRecordText(position);
	}

	/** the value the control had when it got the focus */
	public String getMgValue() {
		return prevValue != null ? prevValue : getValue();
	}

	/** puts back the value the control had when it got the focus */
	public void restoreDisplay() {
		if (prevValue != null)
			setValueOf(prevValue, Boolean.valueOf(modifiedFlag), false);
		modifiedByUser = false;
	}

	public void resetValue() {
		restoreDisplay();
		valueChanged = false;
		updated = false;
	}

	public void setText(String text, boolean fromUser) {
		setValueOf(text, Boolean.valueOf(fromUser), false);
		if (fromUser)
			modifiedByUser = true;
	}

	/** repaints the control with its current value */
	public void refreshDirect() {
		if (disposed)
			return;
		refreshDisplay();
		refreshNeeded = false;
	}

	public void repaint() {
		refreshDirect();
	}

	public void restoreSelection() {
		if (itemIndex >= 0)
			GuiCommands.addCommand(GuiEnums.UiCommand.SET_SELECTION_INDEX, this, 0, itemIndex);
	}

	public void prepareFocus() {
		setCurrent(true);
		setInFocus(true);
		setFocusAborted(false);
	}

	public void activate() {
		prepareFocus();
		GuiCommands.addCommand(GuiEnums.UiCommand.SET_FOCUS, this);
	}

	public void onKeyDown() {
		modifiedByUser = true;
	}

	/** an edit is finished on the row: the typed value is committed */
	public void finishEdit(int row) {
		if (inEdit && getDisplayLine(true) == row) {
			commitCurrent();
			inEdit = false;
		}
	}

	/** an edit is dropped on the row: the value shown before comes back */
	public void abortEdit(int row) {
		if (getDisplayLine(true) == row) {
			restoreDisplay();
			inEdit = false;
		}
	}

	public void restartEdit() {
		inEdit = true;
		modifiedByUser = false;
	}

	public void commitChoice() {
		if (isChoiceControl())
			commitCurrent();
	}

	/** validates a value and, when valid, stores it through the picture in the field; the error is shown when showError */
	public boolean validateAndSetValue(String value, boolean showError) {
		if (!validate(value, showError))
			return false;
		validated = true;
		return true;
	}

	/** checks a typed value against the control's rules (it must be editable when changed) and stores it through the picture in the field */
	public boolean validate(String value, boolean showError) {
		if (!validateControl)
			return commitText(value, true);
		boolean changed = value != null && !value.equals(getValue());
		boolean ok = !changed || isEditable();
		if (!ok && showError)
			ClientManager.showError(getDocument(), ErrorCodes.BAD_VALUE, false);
		validated = ok && commitText(value, true);
		return validated;
	}

	public void notifyActionDone(int actionCode) {
		if (actionCode == 13 || actionCode == 14)
			modifiedByUser = false;
		updated = true;
	}

	// ------------------------------------------------------------------ rich text

	private void applyFontStyle(int style) {
		fontStyle ^= style;
		applyFont();
	}

	public int getFontStyle() {
		return fontStyle;
	}

	public void applyBold() {
		applyFontStyle(STYLE_BOLD);
	}

	public void applyItalic() {
		applyFontStyle(STYLE_ITALIC);
	}

	public void applyUnderline() {
		applyFontStyle(STYLE_UNDERLINE);
	}

	public void applyStrikeout() {
		applyFontStyle(STYLE_STRIKEOUT);
	}

	public void applyBullets() {
		applyBullet();
	}

	// ------------------------------------------------------------------ tree of controls

	/** the control's id in its form */
	public int getControlId() {
		return getId();
	}

	public String getUniqueName() {
		String taskTag = getDocument() instanceof Task ? ((Task) getDocument()).getTaskTag() : "";
		return taskTag + "." + getName();
	}

	public FormControl getLinkedParent() {
		ControlBase parent = getParent(false);
		return parent instanceof FormControl ? (FormControl) parent : null;
	}

	public FormControl getNext() {
		return foreSibling;
	}

	public FormControl getPrevious() {
		return backSibling;
	}

	public FormControl getPrevSibling() {
		return backSibling;
	}

	public FormControl getNextControl() {
		return foreSibling;
	}

	public FormControl getPrevControl() {
		return backSibling;
	}

	public FormControl getNextControl(RowNavigation.FlowDirection dir) {
		return getSibling(dir == RowNavigation.FlowDirection.NONE ? RowNavigation.FlowDirection.FORE : dir);
	}

	private boolean isRadioOfSameField(FormControl other) {
		return other != null && other.getType() == GuiEnums.ControlType.CTRL_TYPE_RADIO
				&& other.getField() == getField();
	}

	public FormControl getNextRadio() {
		for (FormControl c = foreSibling; c != null && c != this; c = c.foreSibling) {
			if (isRadioOfSameField(c))
				return c;
		}
		return null;
	}

	public FormControl getPrevRadio() {
		for (FormControl c = backSibling; c != null && c != this; c = c.backSibling) {
			if (isRadioOfSameField(c))
				return c;
		}
		return null;
	}

	public boolean hasRadioSiblings() {
		return getType() == GuiEnums.ControlType.CTRL_TYPE_RADIO && (getNextRadio() != null || getPrevRadio() != null);
	}

	public boolean isChildOf(FormControl ctrl) {
		for (ControlBase p = getParent(false); p != null; p = p instanceof FormControl ? ((FormControl) p).getParent(false) : null) {
			if (p == ctrl)
				return true;
			if (p == this)
				break;
		}
		return false;
	}

	public boolean belongsTo(FormControl header) {
		return header != null && (header == this || isChildOf(header));
	}

	public boolean isOutsideOf(FormControl ctrl) {
		return ctrl != null && ctrl != this && !isChildOf(ctrl);
	}

	public boolean isOnForm(GuiForm form) {
		return form != null && getForm() == form;
	}

	public boolean isOnSameForm(FormControl ctrl) {
		return ctrl != null && getForm() == ctrl.getForm();
	}

	public boolean isInDifferentForm(FormControl ctrl) {
		return !isOnSameForm(ctrl);
	}

	public boolean isSameRow(FormControl ctrl) {
		return isOnSameForm(ctrl) && (!isInTable() || getDisplayLine(true) == ctrl.getDisplayLine(true));
	}

	public GuiForm getParentGrid() {
		return getForm();
	}

	public GuiForm getTopMostForm() {
		GuiForm form = getForm();
		while (form != null && form.getParentForm() != null)
			form = form.getParentForm();
		return form;
	}

	/** the table that holds the control, or null */
	public ControlBase getParentTable() {
		for (ControlBase p = getParent(false); p != null; p = p instanceof FormControl ? ((FormControl) p).getParent(false) : null) {
			if (p.getType() == GuiEnums.ControlType.CTRL_TYPE_TABLE)
				return p;
			if (p == this)
				break;
		}
		return null;
	}

	/** the column that holds the control, or null */
	public ControlBase getColumn() {
		ControlBase p = getParent(false);
		return p != null && p.getType() == GuiEnums.ControlType.CTRL_TYPE_COLUMN ? p : null;
	}

	public boolean hasColumn() {
		return getColumn() != null;
	}

	public boolean isInTable() {
		return getParentTable() != null;
	}

	public boolean isTableColumn() {
		return getType() == GuiEnums.ControlType.CTRL_TYPE_COLUMN;
	}

	public boolean isComboControl() {
		return isComboBox();
	}

	public static int compare(FormControl c1, FormControl c2) {
		return c1.compareOrder(c2);
	}

	public static int compareTabOrder(FormControl c1, FormControl c2) {
		return c1.compareOrder(c2);
	}

	// ------------------------------------------------------------------ properties

	public Property getProperty(int id) {
		return getControlInfo(id);
	}

	public boolean getBoolProp(int id, boolean defaultValue) {
		return getBoolPropOr(id, defaultValue);
	}

	public boolean getBooleanPropOr(int id, boolean defaultValue) {
		return getBoolPropOr(id, defaultValue);
	}

	/** the subform's name: property 46 (control name) of a subform control */
	public String getSubformName() {
		return isSubform() ? getName() : null;
	}

	public void setSubformTaskId(String taskId) {
		setSubformTask(taskId);
	}

	/** the window mode of the program the control opens (property 358) */
	public int getWindowMode() {
		Property p = getControlInfo(358);
		return p != null ? p.getIntValue() : Integer.MIN_VALUE;
	}

	/** the event raised by a button (property 48), or null */
	public Property getRaiseEvent() {
		return getControlInfo(48);
	}

	public ArgumentList getArgList() {
		return getDisplayData();
	}

	public boolean isImmediateAction() {
		return getBoolPropOr(306, false);
	}

	public boolean isDirectUpdate() {
		return getBoolPropOr(571, false);
	}

	public boolean isInlineUpdate() {
		return isInTable() && isEditable();
	}

	public boolean isWritable() {
		return isEditable() && !isReadOnly();
	}

	public boolean isParkable() {
		return isParkable(true);
	}

	/** the control can take the focus: visible, enabled and focusable, or (moveByTab false) any visible control */
	public boolean isParkable(boolean moveByTab) {
		if (!isVisible() || !isEnabled())
			return false;
		return !moveByTab || isFocusable(true, false);
	}

	public boolean isFocusLocked() {
		return !validateControl && inFocus;
	}

	public boolean isNavigationOnly() {
		return !isEditable() && isParkable(true);
	}

	public boolean isStatic() {
		return getField() == null && !isChoiceControl() && !isEditControl();
	}

	public boolean isStaticControl() {
		return isStatic();
	}

	public boolean isSelectionCtrl() {
		return isChoiceControl();
	}

	public boolean isBoundToField() {
		return getField() != null;
	}

	public boolean hasPicture() {
		return getControlInfo(82) != null;
	}

	public boolean hasHelp() {
		return getControlInfo(157) != null;
	}

	public boolean isZoomable() {
		return getBoolPropOr(116, false);
	}

	public boolean isClipboardAllowed(boolean forCut) {
		return !getBoolPropOr(85, false) && (!forCut || isEditable());
	}

	public boolean isAdminBlocksDirty() {
		return modifiedByUser && isInTable();
	}

	public boolean usesGuiSuspend() {
		return isInTable() || isSubform();
	}

	/** an event may run on the control when it is enabled (checkEnabled) and not being closed */
	public boolean isEventAllowed(int eventCode, boolean checkEnabled, int event) {
		if (isClosing())
			return false;
		return !checkEnabled || isEnabled();
	}

	public boolean isClosing() {
		return getDocument() instanceof Task && ((Task) getDocument()).isClosing();
	}

	public boolean canChangeFocus(boolean force) {
		return force || validateControl;
	}

	public boolean canShowMenu() {
		return isVisible() && isEnabled();
	}

	public boolean hasContextMenu(boolean checkParent, boolean checkForm) {
		if (getContextMenuId() > 0)
			return true;
		if (checkParent && getLinkedParent() != null && getLinkedParent().hasContextMenu(true, false))
			return true;
		return checkForm && getForm() != null && getForm().getContextMenuId() > 0;
	}

	public void refreshRadio() {
		for (FormControl c = getNextRadio(); c != null && c != this; c = c.getNextRadio())
			c.refreshDirect();
		refreshDirect();
	}

	// ------------------------------------------------------------------ items

	/** the items of a choice control: the display list (303) or the labels (45), without the selection when all */
	public String[] getOptions(int line, boolean all) {
		Property p = getControlInfo(303);
		if (p == null || p.getValue() == null)
			p = getControlInfo(45);
		String list = p != null && p.getValue() != null ? p.getValue() : "";
		String[] items = list.length() == 0 ? new String[0] : list.split(",", -1);
		if (all) {
			String[] withEmpty = new String[items.length + 1];
			withEmpty[0] = "";
			System.arraycopy(items, 0, withEmpty, 1, items.length);
			return withEmpty;
		}
		return items;
	}

	/** the value (property 98) of the item whose text is given; null when no item has it */
	public String findValue(String text) {
		String[] labels = getOptions(0, false);
		Property values = getControlInfo(98);
		String[] vals = values != null && values.getValue() != null ? values.getValue().split(",", -1) : labels;
		for (int i = 0; i < labels.length && i < vals.length; i++) {
			if (labels[i].equals(text))
				return vals[i];
		}
		return null;
	}

	public String getValueFromText(String text) {
		String value = isChoiceControl() ? findValue(text) : null;
		return value != null ? value : text;
	}

	public String getDescription(int row) {
		String[] items = getOptions(row, false);
		return itemIndex >= 0 && itemIndex < items.length ? items[itemIndex] : getValue();
	}

	public boolean isSelected(int row) {
		return itemIndex == row;
	}

	public boolean isSelectedAt(int index) {
		return itemIndex == index;
	}

	public boolean isExpandedAt(int index) {
		return isExpanded();
	}

	/** how the bound field stores its value: numeric, unicode or alpha (the default) */
	public DataTypes.FieldType getStorageType() {
		DataTypes.FieldType type = dataField != null ? dataField.getFieldType() : null;
		if (type == DataTypes.FieldType.NUMERIC)
			return DataTypes.FieldType.NUMERIC;
		if (type == DataTypes.FieldType.UNICODE)
			return DataTypes.FieldType.UNICODE;
		return DataTypes.FieldType.ALPHA;
	}

	public MenuItem2 getMenuItem(KeyboardItem key) {
		return findMenuItem(key);
	}

	// ------------------------------------------------------------------ TaskControl

	private boolean refreshBlocked;

	/** the task that owns the control */
	public Task getOwner() {
		return getOwnerTask();
	}

	@Override
	public Task getOwnerTask() {
		return getDocument() instanceof Task ? (Task) getDocument() : null;
	}

	@Override
	public boolean isRefreshPending() {
		return !refreshBlocked && (refreshNeeded || (subform != null && subform.isRefreshPending()));
	}

	@Override
	public boolean isSubformHidden() {
		return isSubform() && !isVisible();
	}

	@Override
	public void setRefreshBlocked(boolean blocked) {
		this.refreshBlocked = blocked;
	}
}
