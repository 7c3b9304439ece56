/*
 * Control models one client control for the GUI layer: it keeps the control's kind, data type,
 * button subtype, index, checkbox style, radio kind, hidden flag, name and parent, and answers
 * classification questions from them. The kind starts at the enum's value 0 and can be set only
 * once. Most predicates, getCreateType and the view-handler accessors near the end read the kind,
 * so it should be set before they are called. getEffectiveStyle and getColumnNumber cast the
 * instance to ControlBase, so a subclass that reaches them must also be a ControlBase, or the cast
 * throws ClassCastException.
 */
package com.torrazo.richclient.control;

import com.torrazo.unipaas.gui.GuiEnums.ButtonStyle;
import com.torrazo.unipaas.gui.GuiEnums.CheckBoxStyle;
import com.torrazo.unipaas.gui.GuiEnums.ControlType;
import com.torrazo.unipaas.gui.GuiEnums.RadioKind;
import com.torrazo.unipaas.gui.GuiEnums.UiCommand;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.util.DataTypes;
import com.torrazo.util.GeneralUtils;

/**
 * represents every control in the client, specifies control type.
 * from this class we create GUI component (Filedisplay, Filed, Button...)
 */
public abstract class Control {
	private ClientControl parent; // holds parent object
	/**
	 * The value 0 marks the kind as not yet set, and setCtrlType relies on it.
	 */
	private ControlType ctrlType = ControlType.fromValue(0); // control type
	protected DataTypes.FieldType dataType = DataTypes.FieldType.NONE; // data type
	private ButtonStyle subType;
	private boolean indexed;  // if control has index
	private int index;        // index of control
	/**
	 * The stored style is read by isCheckboxMainStyle and is the starting point of
	 * getEffectiveStyle.
	 */
	private CheckBoxStyle style = CheckBoxStyle.CHECKBOX_MAIN_STYLE_BOX; // the default of property 391
	private RadioKind kind;
	private boolean hidden;
	private String name;
	
	/**
	 * default constructor
	 */
	public Control() {
	}

/**
	 * returns control type
	 */
	public final ControlType getCtrlType() {
		return ctrlType;
	}

	/**
	 * sets control type
	 */
	public final void setCtrlType(ControlType ctrlType) {
		// The kind can be written once: only a call made while it still holds value 0 stores the
		// new kind. Any later call, even with the same kind, fails the assertion and leaves the
		// stored kind unchanged.
		if(this.ctrlType == ControlType.fromValue(0))
			this.ctrlType = ctrlType;
		else
			GeneralUtils.assertTrue(false);
	}

	/**
	 * returns control data type
	 */
	public final DataTypes.FieldType getDataType() {
		return dataType;
	}

	/**
	 * returns control subType
	 */
	public final ButtonStyle getSubType() {
		return subType;
	}

	/**
	 * sets control subType
	 */
	public final void setSubType(ButtonStyle subType) {
		this.subType = subType;
	}

	/**
	 * returns true if control is indexed
	 */
	public final boolean isIndexed() {
		return indexed;
	}

	/**
	 * sets whether control is indexed
	 */
	public final void setIndexed(boolean indexed) {
		this.indexed = indexed;
	}

	/**
	 * returns control's index
	 */
	public final int getIndex() {
		return index;
	}

	/**
	 * sets control's index
	 */
	public final void setIndex(int index) {
		this.index = index;
	}
	
	/**
	 * sets checkbox style
	 */
	public final void setStyle(CheckBoxStyle style) {
		this.style = style;
	}
	
	/**
	 * sets RadioKind
	 */
	public final void setKind(RadioKind kind) {
		this.kind = kind;
	}

	/**
	 * returns if control is hidden
	 */
	public final boolean isHidden() {
		return hidden;
	}

	/**
	 * sets control's hidden property
	 */
	public final void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	
	/**
	 * Returns control name
	 * 
	 * @return control name
	 */
	public final String getName2() {
		return name;
	}

	/**
	 * set control name
	 */
	public final void setName(String name) {
		this.name = name;
	}
	
	public final ClientControl getParent() {
		return parent;
	}

	public final void setParent(ClientControl parent) {
		this.parent = parent;
	}

	////////////////////////
	///control properties
	///////////////////////
	
	/**
	 * return true if control is a container
	 */
	public boolean isContainer() {
		return ctrlType == ControlType.CTRL_TYPE_CONTAINER;
	}

	public boolean isGroupLike() {
		return ctrlType == ControlType.CTRL_TYPE_GROUP ||
			   ctrlType == ControlType.CTRL_TYPE_TABLE ||
			   ctrlType == ControlType.CTRL_TYPE_COLUMN ||
			   ctrlType == ControlType.CTRL_TYPE_STATUS_BAR ||  
			   ctrlType == ControlType.CTRL_TYPE_SB_IMAGE ||
			   ctrlType == ControlType.CTRL_TYPE_SB_LABEL ||
			   ctrlType == ControlType.CTRL_TYPE_LINE;
	}

	/**
	 * This returns false here, so getCreateType builds a text control as an edit field unless a
	 * subclass overrides this method.
	 */
	public boolean useDatePicker() {
		return false;
	}
	
	public boolean isFrameForm() {
		return ctrlType == ControlType.CTRL_TYPE_FRAME_FORM;
	}

	public boolean isTable() {
		return ctrlType == ControlType.CTRL_TYPE_TABLE;
	}

	public boolean isTab() {
		return ctrlType == ControlType.CTRL_TYPE_TAB;
	}

	public boolean isLine() {
		return ctrlType == ControlType.CTRL_TYPE_LINE;
	}

	public boolean isDotnet() {
		return ctrlType == ControlType.CTRL_TYPE_DOTNET;
	}
	
	public boolean isTree() {
		return ctrlType == ControlType.CTRL_TYPE_TREE;
	}

	public boolean isTreeOrText() {
		return ctrlType == ControlType.CTRL_TYPE_TREE || ctrlType == ControlType.CTRL_TYPE_TEXT;
	}

	public boolean isRichEdit() {
		return ctrlType == ControlType.CTRL_TYPE_RICH_EDIT;
	}
	
	public boolean isImage() {
		return ctrlType == ControlType.CTRL_TYPE_IMAGE;
	}

	public boolean isSubform() {
		return ctrlType == ControlType.CTRL_TYPE_SUBFORM;
	}

	public boolean isRadio() {
		return ctrlType == ControlType.CTRL_TYPE_RADIO;
	}

	public boolean isCombo() {
		return ctrlType == ControlType.CTRL_TYPE_COMBO;
	}

	public boolean isList() {
		return ctrlType == ControlType.CTRL_TYPE_LIST;
	}
	
	public boolean isButton() {
		return ctrlType == ControlType.CTRL_TYPE_BUTTON;
	}
	
	public boolean isLabel() {
		return ctrlType == ControlType.CTRL_TYPE_LABEL;
	}
	
	public boolean isGroup() {
		return ctrlType == ControlType.CTRL_TYPE_GROUP;
	}

	public boolean isFrameSet() {
		return ctrlType == ControlType.CTRL_TYPE_FRAME_SET;
	}

	public boolean isRichText() {
		return ctrlType == ControlType.CTRL_TYPE_RICH_TEXT;
	}

	public boolean isComboOrList() {
		return (isCombo() || isList());
	}

	public boolean isSelectable() {
		return isComboOrList() || isTab() || isRadio();
	}

	public boolean isText() {
		return ctrlType == ControlType.CTRL_TYPE_TEXT;
	}
	
	public boolean isBrowser() {
		return ctrlType == ControlType.CTRL_TYPE_BROWSER;
	}
	
	public boolean isCheckbox() {
		return ctrlType == ControlType.CTRL_TYPE_CHECKBOX;
	}
	
	public boolean isColumn() {
		return ctrlType == ControlType.CTRL_TYPE_COLUMN;
	}
	
	/**
	 * This matches the same four kinds as isSelectable, using a switch; handlesSelection relies on
	 * this one.
	 */
	public boolean isChoiceLike() {
		switch (ctrlType) {
		case CTRL_TYPE_LIST:
		case CTRL_TYPE_COMBO:
		case CTRL_TYPE_RADIO:
		case CTRL_TYPE_TAB:
			return true;
		default:
			return false;
		}
	}

	// checked by position of the control type in its enum
	public boolean isSimpleContainer() {
		// The test uses the position of the kind in its enum rather than named constants, so
		// inserting or reordering ControlType constants changes which kinds count here.
		switch (ctrlType.ordinal()) {
		case 6:
		case 7:		
		case 8:
		case 19:
			return true;
		default:
			return false;
		}
	}

	public boolean isButtonLike() {
		// A checkbox counts only in the button main style, and a radio only of the button kind;
		// handlesPress adds all checkboxes and radios separately.
		return isButton() || isLabel() || isTab() || isGroup() || isCheckboxMainStyle() || isRadioButton();
	}
	
	public boolean isImageButton() {
		// The subtype matters only for buttons, so a non-button that still holds a subtype returns
		// false here.
		return isButton() && getSubType() == ButtonStyle.CTRL_BUTTON_IMAGE;
	}
	
	public boolean isPushButton() {
		return isButton() && getSubType() == ButtonStyle.CTRL_BUTTON_PUSH;
	}

	public boolean isHypertextButton() {
		return isButton() && getSubType() == ButtonStyle.CTRL_BUTTON_HYPERTEXT;
	}

	public boolean isCheckboxMainStyle() {
		// This reads the stored style, not getEffectiveStyle, so property 676 has no effect on the
		// result.
		return isCheckbox() && style == CheckBoxStyle.CHECKBOX_MAIN_STYLE_BUTTON;
	}

	public boolean isRadioButton() {
		return isRadio() && kind == RadioKind.BUTTON;
	}
	
	/**
	 * An indexed control appends "_" and the occurrence: name "amount" with occurrence 3 gives
	 * "amount_3", and Integer.MIN_VALUE gives "amount_0". A non-indexed control returns the bare
	 * name whatever the occurrence is.
	 */
	public String getNameFor(int occurence) {
		if(indexed)
			if(occurence > Integer.MIN_VALUE)
				return name + "_" + occurence;
			else
				return name + "_0";
		else
			return name;
	}
	

	public UiCommand getCreateType() {
		// CREATE_EDIT is the starting value, so a kind without a case falls back to it if the
		// assertion below does not stop execution.
		UiCommand guiCommand = UiCommand.CREATE_EDIT;
		
		switch (ctrlType) {
			case CTRL_TYPE_SUBFORM:
				guiCommand = UiCommand.CREATE_SUB_FORM;
				break;
				
			case CTRL_TYPE_TEXT:	
				// a date picker when requested, otherwise an edit field
				guiCommand = UiCommand.CREATE_EDIT;
				
				// Only a subclass whose useDatePicker returns true turns a text control into a
				// date picker.
				if (useDatePicker())
					guiCommand = UiCommand.CREATE_DATE_PICKER;
				break;
			
			case CTRL_TYPE_CHECKBOX:
				guiCommand = UiCommand.CREATE_CHECK_BOX;
				break;
				
			case CTRL_TYPE_RADIO:
				guiCommand = UiCommand.CREATE_RADIO_CONTAINER;
				break;
				
			case CTRL_TYPE_COMBO:
				guiCommand = UiCommand.CREATE_COMBO_BOX;
				break;

			case CTRL_TYPE_LIST:
				guiCommand = UiCommand.CREATE_LIST_BOX;
				break;

			case CTRL_TYPE_BUTTON:
				guiCommand = UiCommand.CREATE_BUTTON;
				break;
			
			case CTRL_TYPE_LABEL:
				guiCommand = UiCommand.CREATE_LABEL;
				break;

			case CTRL_TYPE_GROUP:
				guiCommand = UiCommand.CREATE_GROUP;
				break;

			case CTRL_TYPE_TAB:
				guiCommand = UiCommand.CREATE_TAB;
				break;

			case CTRL_TYPE_TABLE:
				guiCommand = UiCommand.CREATE_TABLE;
				break;

			case CTRL_TYPE_COLUMN:
				guiCommand = UiCommand.CREATE_COLUMN;
				break;

			case CTRL_TYPE_IMAGE:
				guiCommand = UiCommand.CREATE_IMAGE;
				break;

			case CTRL_TYPE_TREE:
				guiCommand = UiCommand.CREATE_TREE;
				break;
		
			case CTRL_TYPE_FRAME_FORM:
				guiCommand = UiCommand.CREATE_FRAME_FORM;
				break;

			case CTRL_TYPE_FRAME_SET:
				guiCommand = UiCommand.CREATE_FRAME_SET;
				break;

			case CTRL_TYPE_BROWSER:
				guiCommand = UiCommand.CREATE_BROWSER;
				break;

			case CTRL_TYPE_STATUS_BAR:
				guiCommand = UiCommand.CREATE_STATUS_BAR;
				break;

			case CTRL_TYPE_SB_LABEL:
				guiCommand = UiCommand.CREATE_SB_LABEL;
				break;

			case CTRL_TYPE_SB_IMAGE:
				guiCommand = UiCommand.CREATE_SB_IMAGE;
				break;

			case CTRL_TYPE_RICH_TEXT:
				guiCommand = UiCommand.CREATE_RICH_TEXT;
				break;						

			case CTRL_TYPE_LINE:
				guiCommand = UiCommand.CREATE_LINE;
				break;

			case CTRL_TYPE_CONTAINER:
				guiCommand = UiCommand.CREATE_CONTAINER;
				break;						
			
			case CTRL_TYPE_RICH_EDIT:
				guiCommand = UiCommand.CREATE_RICH_EDIT;
				break;

			case CTRL_TYPE_DOTNET:
				guiCommand = UiCommand.CREATE_DOTNET;
				break;
			
			default:
				// Any kind without its own case, including the unset kind if it is not one of
				// those listed, fails the assertion here.
				GeneralUtils.assertTrue(false);
				break;
		}
		
		return guiCommand;
	}
	
	public CheckBoxStyle getEffectiveStyle() {
		CheckBoxStyle style = this.style;
		
		// If the control has property 676, the two-state button style overrides the stored style.
		// The cast requires this object to be a ControlBase.
		if (((ControlBase)this).hasProperty(676))
			style = CheckBoxStyle.CHECKBOX_MAIN_STYLE_TWO_STATE_BUTTON;
		
		return style;
	}

	// ------------------------------------------------------------------ what the view handlers ask of the model

	/** the control's id: its index */
	public int getId() {
		// The id is just the index, so it is only as distinct as the indexes are; it is 0 when
		// setIndex was never called.
		return index;
	}

	public ButtonStyle getButtonStyle() {
		return subType;
	}

	public CheckBoxStyle getCheckBoxMainStyle() {
		return getEffectiveStyle();
	}

	/** the type of the value a text box edits */
	public DataTypes.FieldType getEditStyle() {
		return dataType;
	}

	/** the 1-based number of a column in its table */
	public int getColumnNumber() {
		ControlBase self = (ControlBase) this;
		// With a form, the result is the column's position from indexOfColumn plus one, so
		// position 2 gives column 3. Without a form, it falls back to index + 1.
		return self.getForm() != null ? self.getForm().indexOfColumn(self) + 1 : index + 1;
	}

	public boolean isVisible() {
		return !hidden;
	}

	public boolean isEnabled() {
		// Both visibility and enablement come only from hidden, so isInputBlocked is true exactly
		// when the control is hidden.
		return !hidden;
	}

	public boolean isFocusable() {
		// Labels, lines, images and groups never take focus, even when shown.
		return !hidden && !isLabel() && !isLine() && !isImage() && !isGroup();
	}

	public boolean isEditable() {
		return isText() || isRichEdit() || isComboOrList();
	}

	public boolean isHyperlink() {
		return isHypertextButton();
	}

	public boolean isCheckBox() {
		return isCheckbox();
	}

	public boolean isTextBox() {
		return isText();
	}

	public boolean isZoomable() {
		return false;
	}

	/** the control takes no input (a hidden or disabled control) */
	public boolean isInputBlocked() {
		return !isVisible() || !isEnabled();
	}

	/** touches go to the view itself (text editing), not to the events manager */
	public boolean isTouchSuppressed() {
		return isText() || isRichEdit();
	}

	/** the view raises its own events (browser, .NET host) */
	public boolean hasCustomHandler() {
		return isBrowser() || isDotnet();
	}

	public boolean handlesPress() {
		// Every checkbox and radio is handled here, whatever its style or kind, together with all
		// button-like kinds.
		return isButtonLike() || isCheckbox() || isRadio();
	}

	public boolean handlesSelection() {
		return isChoiceLike();
	}

	public boolean handlesTap() {
		// A hypertext button is also a button, so it answers true to both handlesTap and
		// handlesPress.
		return isImage() || isHypertextButton();
	}
}
