/*
 * Holds one numbered GUI property of a task, form or control and turns its value into GUI commands
 * for the view. fillData reads the property's XML attributes and an optional task definition
 * through the shared resource tokenizer, fillDataType picks a value type from the id, and setValue
 * formats and stores the value. refreshDisplay and its variants evaluate the expression, compare
 * the result with the per-row copy kept in values, and dispatch by id to an on... or set...
 * handler that queues the change through GuiCommands.add. getValue, getIntValue and
 * getBooleanValue call evaluateExpression first, while the Raw variants and getInitialValue read
 * stored strings. Static helpers derive pixel bounds from the position and size properties of a
 * host.
 */
package com.torrazo.richclient.control;

import android.util.AndroidException;
import android.util.Xml;

import com.prirara.java.elemnts.Ref;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.ObjectStack;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.GuiCommands;
import com.torrazo.unipaas.Log;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.env.MgFont;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.GuiEnums.UiCommand;
import com.torrazo.unipaas.gui.Rect2;
import com.torrazo.unipaas.management.data.BlobCodec;
import com.torrazo.unipaas.management.data.FieldDef;
import com.torrazo.unipaas.management.data.RecordFieldCodec;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.ControlDefaults;
import com.torrazo.unipaas.management.gui.ControlOwner;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.GuiForm;
import com.torrazo.unipaas.management.gui.GuiHost;
import com.torrazo.unipaas.management.gui.ItemTree;
import com.torrazo.unipaas.management.gui.LayoutManager;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.task.AbstractTask;
import com.torrazo.unipaas.management.task.TaskDefinitionParser;
import com.torrazo.unipaas.management.task.TaskId;
import com.torrazo.util.DataTypes;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.IntParser;
import com.torrazo.util.StringUtils2;
import com.torrazo.util.TextWidthUtils;
import com.torrazo.util.TranslatorUtils;
import com.torrazo.util.enums.KeyboardType;
import com.torrazo.util.enums.OrientationType;
import com.torrazo.util.enums.ReturnKeyType;
import com.torrazo.util.enums.YesNoDefault;
import com.torrazo.xml.XmlTokenizer;

import java.util.ArrayList;

/**
 * the class represents a xml property. It is capable of extracting its own data from the xml in which it is given. It also implements the property refresh
 * methods that change the look of the gui objects.
 */

public class Property {
	/**
	 * Property number that every switch in this class dispatches on; Integer.MIN_VALUE means not
	 * yet set, which fillDataType logs before returning with the type untouched, so the id must be
	 * known before the type or value is used.
	 */
	private int id = Integer.MIN_VALUE;
	/**
	 * Owner of the property; parentType says whether it is a task, form or control, and the
	 * handlers cast it to AbstractTask, GuiForm or ControlBase on that basis. It must be set
	 * before fillDataType runs, because that method asks it for the task tag.
	 */
	private GuiHost parent;
	private char parentType; // 'T' - task, 'F' - form, 'C' - control
	/**
	 * initSlots sizes this on the first refresh: one slot for forms and plain controls, one per
	 * form row for repeatable controls, and one more than the item tree size for layout properties
	 * inside a repeater. Form properties only use slot 0.
	 */
	private ObjectStack values = new ObjectStack(); // the last displayed value of each slot of the property
	/**
	 * Current value as last parsed, set or evaluated; for numeric ids it is stored already
	 * formatted through the picture. A null value with no expression makes refreshDisplayChecked
	 * return at once.
	 */
	private String value;

	/**
	 * Baseline copy taken from the 'val' attribute or by resetInitialValue; getBounds,
	 * computeWidth and computeHeight read this in their noChange path, so later expression results
	 * do not alter those bounds.
	 */
	private String initialValue;

	/**
	 * Type used to format and evaluate the value: chosen by fillDataType from the id, taken from
	 * the control for some ids, or read from the 'dataType' attribute for generic properties.
	 */
	private DataTypes.FieldType dataType;
	/**
	 * A value above zero marks an expression that evaluateExpression recomputes; zero or less
	 * means the stored value is used as it is.
	 */
	private int expression; // expression index
	private Picture picture; // mask object
	private TaskId ctlInfo; // holds references to the control and program that this property belongs to
	private boolean navigationPending; // flag, indicating that navigation is currently processed - used for avoiding recursive calls
	/**
	 * Set when an evaluation starts or when the task reports a special property as unchecked; for
	 * ids accepted by isSpecialControl a set flag stops evaluateExpression from recomputing until
	 * clearDirty resets it.
	 */
	private boolean dirty;
	/**
	 * Unescaped 'studioValue' attribute; refreshById restores the value from it through setValue,
	 * so numeric ids get it formatted again.
	 */
	public String studioValue;
	/**
	 * Numeric picture shared by all Property instances; the first numeric property to need it
	 * creates it with its own task tag, and later properties reuse that object whatever their
	 * task.
	 */
	private static Picture defaultPicture;
	/**
	 * Read from the 'isGeneric' attribute. The name, dataType, hashCode and picture attributes are
	 * only taken when this is already true, so in the XML it has to come before them.
	 */
	public boolean isGeneric;
	/**
	 * Filled only for generic properties; evaluateExpression adds it to the exception text it
	 * logs.
	 */
	private String name;
	private int hash;
	public ControlOwner owner = null;

	/**
	 * c'tor
	 */
	public Property() {};

	public void setOwner(ControlOwner owner) {
		this.owner = owner;
	}

	/**
	 * gets ctlInfo
	 */
	public TaskId getCtlInfo() {
		return ctlInfo;
	}

	/**
	 * c'tor
	 * 
	 * @param propInd
	 *            - the id of the property
	 * @param parent
	 * @param parentType
	 */
	public Property(int propInd, GuiHost parent, char parentType) {
		// Sets the id and parent before fillDataType because that method reads both, including
		// parent.getTaskIsn(), so parent must not be null here.
		this();
		setId(propInd);
		this.parent = parent;
		this.parentType = parentType;
		// initialize and update the properties dataType according to the property id
		fillDataType();
	}

	/**
	 * c'tor
	 * 
	 * @param propInd
	 *            - property id
	 * @param parent
	 * @param parentType
	 * @param value
	 */
	public Property(int propInd, GuiHost parent, char parentType, String value) {
		// The value goes through setValue, so numeric ids are stored formatted by the picture, and
		// the result becomes the initial value that the bounds helpers read.
		this(propInd, parent, parentType);
		setValue(value);
		resetInitialValue();
	}

	/**
	 * set the property's id
	 * 
	 * @param id
	 *            - the property id
	 */
	private void setId(int id) {
		this.id = id;
	}

	/**
	 * extract the property's information from the xml string
	 * 
	 * @param parent
	 * @param parentType
	 */
	public void fillData(GuiHost parent, char parentType) {
		int propEndPos;

		// The tokenizer is shared through the client manager; its position must point into the
		// current property element, and this method leaves the position just past that element.
		XmlTokenizer xmlTokenizer = ClientManager.getResourceProvider();

		// '>' - the property ending char
		propEndPos = xmlTokenizer.getXml().indexOf(">", xmlTokenizer.getPosition());

		// A parent given earlier by the constructor is kept; the arguments only fill a missing
		// one, and a null argument leaves the parent unset.
		if (this.parent == null) {
			// If the parent was not allocated yet, it will be allocated now
			if (parent != null) {
				this.parent = parent;
				this.parentType = parentType;
			}
		}

		// Without a closing '>' after the current position there is no attribute list, so nothing
		// is parsed and the tokenizer position is left unchanged.
		if (propEndPos == -1 || propEndPos >= xmlTokenizer.getXml().length()) {
			Log.writeErrorToLog("in Property.FillData() out of string bounds");
			return;
		}

		// Moves past the word 'prop' in the tag so that the text up to '>' holds only the
		// attributes; getTokens splits that text on the double-quote character and initElements
		// reads the result as alternating names and values.
		xmlTokenizer.advance(xmlTokenizer.readChars(propEndPos).indexOf("prop") + "prop".length());
		initElements(XmlTokenizer.getTokens(xmlTokenizer.readChars(propEndPos), "\""));
		// The position is moved past '>' before fillTaskDefinition, which checks the tag name at
		// the new position.
		xmlTokenizer.setPosition(propEndPos + ">".length()); // advance past the property ending character
		fillTaskDefinition(xmlTokenizer);

		// if it is the property of control, set its attributes
		if (this.parentType == 'C') {
			// Control properties copy their parsed value into the control right away through the
			// id switch in setControlAttributes.
			setControlAttributes();
		} else if (this.parentType == 'F') {
			// A form property gets its single slot here, so isWindowPositionSkipped can write slot
			// 0 before initSlots ever runs.
			values.ensureSize(1);
		}
	}

	private void fillTaskDefinition(XmlTokenizer xmlTokenizer) {
		// A 'taskDefinitionId' child is parsed into ctlInfo, and the tokenizer then jumps past the
		// next 'prop>' text, which skips the closing tag of this property. Without that child the
		// position stays where fillData put it.
		if (xmlTokenizer.getTagName().equals("taskDefinitionId")) {
			parseXml(xmlTokenizer.readEmptyElement());
			xmlTokenizer.setPosition(xmlTokenizer.getXml().indexOf("prop>", xmlTokenizer.getPosition()) + "prop>".length());
		}
	}

	/**
	 * extract the elements of the property from the elements name/value pairs list
	 * 
	 * @param elements
	 *            - all the attributes of the property in a list of name value pairs
	 */
	private void initElements(ArrayList<String> elements) {
		String name;
		String value;

		// Steps two entries at a time, entry i being the name and i+1 the value, so the token list
		// needs an even length. Attributes are applied in document order, which matters for 'id'
		// before 'exp' and for 'isGeneric' and 'dataType' before the attributes that depend on
		// them.
		for (int i = 0; i < elements.size(); i += 2) {
			name = elements.get(i);
			value = elements.get(i + 1);
			if (name.equals("id")) {
				// A new id reruns fillDataType, which clears the picture and may choose another
				// type.
				setId(XmlTokenizer.parseIntValue(value));
				fillDataType(); // dataType is set by the property id
			} else if (name.equals("studioValue")) {
				studioValue = XmlTokenizer.unescape(value);
			} else if (name.equals("val")) {
				// Stored directly without setValue, so no numeric formatting is applied, and
				// initialValue gets the same string.
				this.value = XmlTokenizer.unescape(value);
				// Id 358 ignores the sent value and stores the number of WindowType.MODAL as text.
				if (this.id == 358) {
					this.value = Integer.toString(GuiEnums.WindowType.MODAL.getValue());
				}
				this.initialValue = this.value;
			} else if (name.equals("exp")) {
				expression = XmlTokenizer.parseIntValue(value);
				// fillDataType gives id 56 the UNICODE type once an expression exists, so the type
				// is recomputed as soon as the expression index arrives; this relies on the id
				// having been read already.
				if (expression > 0 && this.id == 56) {
					fillDataType();
				}
			} else if (name.equals("isGeneric")) {
				this.isGeneric = XmlTokenizer.parseBoolValue(value);
			} else if (name.equals("name")) {
				// The generic-only attributes below are dropped unless isGeneric was already read
				// as true.
				if (this.isGeneric)
					this.name = value;
			} else if (name.equals("dataType")) {
				// The type code is the first character of the value; an empty value would make
				// charAt throw.
				if (this.isGeneric)
					this.dataType = DataTypes.FieldType.fromCode(value.charAt(0));
			} else if (name.equals("hashCode")) {
				if (this.isGeneric)
					this.hash = XmlTokenizer.parseIntValue(value);
			} else if (name.equals("picture")) {
				// The mask is parsed with the data type read so far, so 'dataType' has to appear
				// before 'picture' for the mask to get the right type.
				if (this.isGeneric) {
					int taskTag = parent.getTaskIsn();
					this.picture = new Picture(value, this.dataType, taskTag);
				}
			} else if (name.equals("ctl_idx")) {
				// Writes into the ctlInfo object already held; these two attributes do not create
				// one.
				getCtlInfo().setCtlIndex(XmlTokenizer.parseIntValue(value));
			} else if (name.equals("programIsn")) {
				getCtlInfo().setPrgIndex(XmlTokenizer.parseIntValue(value));
			} else {
				// Unknown attribute names are logged and skipped, and parsing goes on with the
				// next pair.
				Log.writeErrorToLog(String.format("There is no such tag in Property class. Insert case to Property.initElements for {%s}", name));
			}

			// After each attribute the task is asked whether it has checked this id; for ids
			// accepted by isSpecialControl an unchecked property is marked dirty, which keeps
			// evaluateExpression from recomputing it.
			if (needsUpdate()) {
				this.dirty = true;
			}

		}
	}

	/**
	 * reset dirty flag
	 */
	public void clearDirty() {
		this.dirty = false;
	}

	/**
	 * parsing ctlInfo
	 * 
	 * @param value
	 */
	void parseXml(String value) {
		try {
			// The parser reports the task id through this callback, which stores it as ctlInfo; if
			// the callback is not called, ctlInfo keeps its previous value.
			TaskDefinitionParser.TaskIdListener listener = new TaskDefinitionParser.TaskIdListener() {
				@Override
				public void onTaskId(TaskId taskId) {
					setCtlInfo(taskId);
				}
			};

			TaskDefinitionParser taskDefinitionParser = new TaskDefinitionParser(listener);
			// The XML text is turned into UTF-8 bytes for the parser; any failure, including an
			// unsupported encoding, leaves through sneakyThrow with its original type.
			taskDefinitionParser.parseXml(value.getBytes(Xml.Encoding.UTF_8.toString()));
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * set ctlInfo field
	 * 
	 * @param ctlInfo
	 */
	public void setCtlInfo(TaskId ctlInfo) {
		this.ctlInfo = ctlInfo;
	}

	/**
	 * updates the data type of the property according to the id. the type is to be used for converting the property data string to the expected
	 * receiving types for the gui operation
	 */
	private void fillDataType() {
		// The task tag is read before anything else, so parent must be set even for ids that never
		// use it; it only matters when the shared default picture is created.
		int taskTag = parent.getTaskIsn();
		// Each call clears the picture, and only the numeric branch at the end sets one again, so
		// every other type ends up with no picture.
		picture = null; // reset the current picture

		if (id == Integer.MIN_VALUE) {
			Log.writeErrorToLog(String.format("To fill dataType member in Property.FillDataType must id!={%d}", Integer.MIN_VALUE));
			return;
		}

		// Ids are grouped by type: the first groups set UNICODE, ALPHA, NONE, the control's type
		// or BOOLEAN and return, the last group falls through to the numeric handling below, and
		// any other id returns with dataType unchanged.
		switch (id) {
		case 19: case 45: case 82: case 98: case 139: case 303: case 311: case 573: case 672: case 701:
			dataType = DataTypes.FieldType.UNICODE;
			return;
		case 20: case 42: case 46: case 59: case 76: case 83: case 88: case 126: case 127: case 197:
		case 199: case 207: case 234: case 356: case 408: case 440: case 465: case 476: case 478: case 543:
		case 544: case 545: case 604: case 635: case 637: case 639: case 657: case 676:
			dataType = DataTypes.FieldType.ALPHA;
			return;
		case 97:
			dataType = DataTypes.FieldType.NONE;
			return;
		// Id 43 copies the type of its control, so it assumes parent is a ControlBase.
		case 43:
			// the type is taken from the control
			dataType = ((ControlBase) parent).getDataType();
			return;
		case 26: case 27: case 28: case 29: case 52: case 53: case 60: case 61: case 62: case 71:
		case 73: case 74: case 77: case 78: case 85: case 130: case 134: case 138: case 189: case 191:
		case 198: case 200: case 201: case 202: case 203: case 204: case 205: case 206: case 208: case 216:
		case 233: case 249: case 250: case 252: case 253: case 267: case 269: case 283: case 284: case 286:
		case 312: case 315: case 354: case 360: case 361: case 390: case 392: case 396: case 430: case 433:
		case 446: case 452: case 456: case 459: case 460: case 463: case 472: case 475: case 482: case 486:
		case 488: case 489: case 490: case 491: case 496: case 572: case 592: case 619: case 634: case 636:
		case 638: case 640: case 653: case 656: case 658: case 669: case 675: case 679:
			dataType = DataTypes.FieldType.BOOLEAN;
			return;
		case 3: case 21: case 22: case 23: case 24: case 25: case 33: case 34: case 35: case 50:
		case 51: case 54: case 56: case 57: case 58: case 63: case 64: case 65: case 66: case 67:
		case 68: case 70: case 75: case 79: case 80: case 84: case 87: case 89: case 96: case 132:
		case 156: case 183: case 217: case 241: case 256: case 257: case 258: case 275: case 288: case 290:
		case 313: case 314: case 317: case 318: case 355: case 358: case 362: case 391: case 395: case 401:
		case 409: case 410: case 411: case 418: case 419: case 428: case 429: case 441: case 442: case 443:
		case 444: case 445: case 448: case 455: case 457: case 461: case 462: case 473: case 474: case 480:
		case 481: case 487: case 659: case 660: case 661: case 662: case 663: case 664: case 665: case 666:
		case 667: case 668: case 670: case 673: case 674: case 677: case 683: case 691:
			break;
		default:
			return;
		}

		// Id 56 belongs to the numeric group but becomes UNICODE when it has an expression or when
		// its control sits in a LayoutManager container; this test also casts parent to
		// ControlBase.
		if (id == 56 && (expression > 0 || ((ControlBase) parent).getContainer() instanceof LayoutManager)) {
			dataType = DataTypes.FieldType.UNICODE;
			return;
		}

		// The remaining ids of the group are numeric and share the default picture, whose fixed
		// mask setValue uses to format their values.
		dataType = DataTypes.FieldType.NUMERIC;
		// the default picture is created only once
		if (defaultPicture == null)
			defaultPicture = new Picture("N6", DataTypes.FieldType.NUMERIC, taskTag);
		picture = defaultPicture;
	}

	// ===========================================================================================

	/**
	 * sets control specific attributes controlled by this property
	 */
	private void setControlAttributes() {
		ControlBase control;

		// Only properties owned by a control push values into it; any other parent is logged and
		// ignored.
		if (parent == null || parentType != 'C') {
			Log.writeErrorToLog("in Property.setControlAttributes() there is no parent or the parent is not a control");
			return;
		}

		control = (ControlBase) parent;
		// Copies the parsed value to the matching control setter. Most branches skip a null value,
		// but 46, 127, 82 and 98 pass it through, and 83 reads its first character, so it needs a
		// non-empty value.
		switch (id) {
		case 25:
			if (value != null) {
				control.setTabIndex(getIntValue());
			}
			break;
		case 43:
			// With an expression the control receives the expression index; the stored range text
			// is used only when there is none.
			if (expression > 0) {
				control.setRangeExpression(expression);
			} else if (value != null) {
				control.setRange(getValue());
			}
			break;
		case 46:
		case 127:
			control.setName(value);
			break;
		case 82:
			control.setPicture(value, expression);
			break;
		case 83:
			control.setDataType(DataTypes.FieldType.fromCode(value.charAt(0)));
			break;
		case 96:
			if (value != null) {
				control.setButtonStyle(GuiEnums.ButtonStyle.fromValue(getIntValue()));
			}
			break;
		case 98:
			control.setItemList(getValue());
			break;
		case 247:
			// For 247 and 248 the control gets the text, and the property's own type is replaced
			// by the type of the control's field or linked field when one exists.
			if (value != null) {
				control.setPatternFilter(getValue());
				if (((ControlBase) parent).getField() != null) {
					this.dataType = ((ControlBase) parent).getField().getFieldType();
				}
			}
			break;
		case 248:
			if (value != null) {
				control.setBrowseDirectory(getValue());
				FieldDef fieldDef = ((ControlBase) parent).getLinkedField();
				if (fieldDef != null) {
					this.dataType = fieldDef.getFieldType();
				}
			}
			break;
		case 391:
			if (value != null) {
				control.setCheckBoxStyle(GuiEnums.CheckBoxStyle.fromValue(getIntValue()));
			}
			break;
		case 401:
			if (value != null) {
				control.setRadioKind(GuiEnums.RadioKind.fromValue(getIntValue()));
			}
			break;
		default:
			break;
		}
	}

	// ===========================================================================================

	/**
	 * Returns property id value.
	 * 
	 * @return
	 */
	public int getId() {
		return this.id;
	}

	/**
	 * set property value according to its type: format the value of numeric properties or set the string without changes for the other types
	 * 
	 * @param value
	 *            - a property value
	 */
	public void setValue(String value) {
		// Any exception, including the one for an unsupported type, is rethrown unchanged through
		// sneakyThrow.
		try {
			int taskTag;

			// parent must be set because the numeric formatter needs the task tag.
			taskTag = parent.getTaskIsn();

			// these properties keep their value as is
			if (id == 43 || id == 247 || id == 248) {
				// These three ids return before storing anything, so their value only comes from
				// the 'val' attribute read in initElements.
				return;
			}
			// A type in the first position of the enum makes the type be recomputed from the id
			// before formatting.
			if (dataType.ordinal() == 0) {
				fillDataType();
			}

			switch (dataType) {
			case NUMERIC:
				// Numeric values are formatted through the picture and trimmed, so reading the
				// value back gives display text rather than the raw input; a null value is first
				// replaced by the fixed empty-numeric text.
				String inValue = value;
				if (inValue == null) {
					inValue = "FF00000000000000000000000000000000000000"; // empty numeric
				}
				this.value = FieldFormatter.getInstance().formatValue(inValue, "", picture, taskTag, false).trim();
				break;
			case BLOB:
			case BLOB_VECTOR:
			case ALPHA:
			case UNICODE:
			case BOOLEAN:
				// Text, blob and boolean types keep the string exactly as given, null included.
				this.value = value;
				break;
			default:
				// Any other type is refused; the checked exception escapes through the catch
				// below.
				throw new Exception("in Property.setValue() illegal data type: " + dataType);
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Makes the current value the baseline that getInitialValue, getOriginalValue and the static
	 * bounds helpers read.
	 */
	public void resetInitialValue() {
		this.initialValue = value;
	}

	// ===========================================================================================

	/**
	 * refresh all property's slots according to their expressions
	 * 
	 * @param isContainedPrg
	 */
	public void refreshAll(boolean isContainedPrg) {
		int i;

		// Only control properties are refreshed here; task and form properties are left alone, and
		// the flag is passed on as the addToRefreshList argument.
		if (parentType == 'C') {
			ControlBase ctrl = (ControlBase) parent;

			// a repeated control is refreshed for all rows, otherwise only one row is refreshed
			if (ctrl.isRepeatable()) {
				int maxRowIndex = ctrl.getForm().getMaxRowIndex();
				// Rows run from 0 up to getMaxRowIndex inclusive; a maximum index of 2 refreshes
				// rows 0, 1 and 2.
				for (i = 0; i <= maxRowIndex; i++) {
					refreshDisplay(isContainedPrg, i);
				}
			} else {
				// A plain control refreshes only the row chosen by getIndex, its current display
				// line.
				refresh(isContainedPrg);
			}
		}
	}

	// ===========================================================================================

	/**
	 * return the width (in pixels) computed from the width and x position properties
	 * 
	 * @param host
	 * @param noChange
	 *            - if true the initial values are used
	 * 
	 * @return
	 */
	private static int computeWidth(GuiHost host, boolean noChange) {
		// Width comes from id 23 and the left edge from id 21; with noChange their initial values
		// are parsed, otherwise getIntValue evaluates them. In the noChange path a missing
		// property or initial value counts as 0.
		int x_start, w_end;
		GuiForm f;
		ControlBase ctrl;
		Property pro1, pro2;

		f = host.getForm();
		if (host instanceof ControlBase)
			ctrl = (ControlBase) host;
		else
			ctrl = null;
		pro1 = host.getProp(23);
		pro2 = host.getProp(21);
		x_start = 0;

		// A table whose id-23 property has no expression takes its width from id 241 instead; this
		// test needs the id-23 property to exist.
		boolean isStaticTable = ctrl != null && ctrl.getType() == GuiEnums.ControlType.CTRL_TYPE_TABLE && !pro1.hasExpression();

		if (isStaticTable) {
			// the width of a table without expression is taken from property 241
			if (!noChange)
				w_end = ctrl.getProp(241).getIntValue();
			else {
				Property tableProp = host.getProp(241);
				if (tableProp != null && tableProp.getInitialValue() != null)
					w_end = Integer.parseInt(host.getProp(241).getInitialValue());
				else
					w_end = 0;

			}
		} else if (!noChange)
			w_end = pro1.getIntValue();
		else
			w_end = pro1 == null || pro1.getInitialValue() == null ? 0 : Integer.parseInt(pro1.getInitialValue());

		// Lines convert the width alone. Other hosts convert the right edge and the left edge
		// separately and subtract, so x 10 and width 100 give toPixels(110) minus toPixels(10),
		// keeping the pixel width equal to the distance between the converted edges.
		if (noChange) {
			if (pro2 != null && pro2.getInitialValue() != null)
				x_start = Integer.parseInt(pro2.getInitialValue());
		} else
			x_start = pro2.getIntValue();

		// In case of line control the width is converted without the position
		if (ctrl != null && ctrl.getType() == GuiEnums.ControlType.CTRL_TYPE_LINE)
			return f.toPixels(w_end, true);
		else
			return f.toPixels(w_end + x_start, true) - f.toPixels(x_start, true);
	}

	/**
	 * Uses initial values only: x and y from ids 21 and 22 go through the form's convertRect, and
	 * the width and height from that call are replaced by computeWidth and computeHeight when ids
	 * 23 and 24 have initial values. Ids 21 to 24 must exist on the host, since the getProp
	 * results are used without a null test.
	 */
	public static Rect2 getBounds(GuiHost host) {
		Rect2 rect = new Rect2();
		GuiForm guiForm = host.getForm();
		if (null != host.getProp(21).getInitialValue()) {
			rect.x = Integer.parseInt(host.getProp(21).getInitialValue());
		}
		if (null != host.getProp(22).getInitialValue()) {
			rect.y = Integer.parseInt(host.getProp(22).getInitialValue());
		}
		Rect2 bounds = guiForm.convertRect(rect);

		if (null != host.getProp(23).getInitialValue()) {
			bounds.width = computeWidth(host, true);
		}

		if (null != host.getProp(24).getInitialValue()) {
			bounds.height = computeHeight(host, true);
		}

		return bounds;
	}

	// ===========================================================================================

	/**
	 * return the height (in pixels) computed from the height and y position properties
	 * 
	 * @param host
	 * @param noChange
	 *            - if true the initial values are used
	 * @return
	 */
	private static int computeHeight(GuiHost host, boolean noChange) {
		// Same scheme as computeWidth for height (24) and top (22): initial values when noChange
		// is set, evaluated values otherwise, with the bottom edge converted apart from the top.
		int height;
		int y_start, h_end;
		GuiForm f;
		Property pro1, pro2;

		f = host.getForm();
		pro1 = host.getProp(24);
		pro2 = host.getProp(22);

		if (noChange) {
			h_end = pro1 != null && pro1.getInitialValue() != null ? Integer.parseInt(pro1.getInitialValue()) : 0;
		} else {
			h_end = pro1.getIntValue();
		}

		// A missing top property counts as 0; a missing height property is only tolerated in the
		// noChange path.
		if (pro2 == null)
			y_start = 0;
		else
			y_start = noChange ? pro2 == null || pro2.getInitialValue() == null ? 0 : Integer.parseInt(pro2.getInitialValue())
					: host.getProp(22).getIntValue();

		ControlBase control = null;
		if (host instanceof ControlBase)
			control = (ControlBase) host;

		// In case of line control the height is converted without the position
		if (control != null && control.getType() == GuiEnums.ControlType.CTRL_TYPE_LINE) {
			height = f.toPixels(h_end, false);
		} else {
			height = f.toPixels(h_end + y_start, false) - f.toPixels(y_start, false);
		}

		// reduce the height of a tab control
		if (control != null && control.getType() == GuiEnums.ControlType.CTRL_TYPE_TAB) {
			// Tab controls lose a fixed 12 units, converted to pixels, from their height;
			// setBounds subtracts the same amount from controls placed inside a tab.
			height -= f.toPixels(12L, false);
		}

		return height;
	}

	// ===========================================================================================

	/**
	 * set various bounds properties according to the property id
	 * 
	 * @param id
	 */
	private void setBounds(int id) {
		// Only the one bound chosen by the id below gets a real value; the other three keep the
		// marker value.
		int x = -999999, y = -999999, width = -999999, height = -999999;
		GuiForm f;
		ControlBase ctrl;
		boolean changePosOnlyAndSubformFit;

		// -999999 marks a bound that should not be changed
		f = getWindow();
		ctrl = parentType == 'C' ? (ControlBase) parent : null;

		changePosOnlyAndSubformFit = false;
		// For a subform the subform control decides the flag: it is true only when its id 313
		// gives AUTO_FIT_AS_CALLED_FORM and its id 452 is true, and it is sent with the bounds
		// command.
		if (parentType == 'F' && f.isSubForm()) {
			GuiEnums.AutoFitMode autoFitMode = GuiEnums.AutoFitMode.fromValue(f.getSubFormControl().getProp(313).getIntValue());
			boolean isPosOnly = f.getSubFormControl().getProp(452).getBooleanValue();
			if (autoFitMode == GuiEnums.AutoFitMode.AUTO_FIT_AS_CALLED_FORM && isPosOnly)
				changePosOnlyAndSubformFit = true;
		}

		switch (id) {
		case 21:
			// A control inside a container with no expression is placed relative to it: the
			// container's initial x and the control's x are both converted and subtracted, so
			// container 50 and control 80 give toPixels(80) minus toPixels(50).
			if ((parentType == 'C') && ctrl.isChildOfContainer() && (expression == 0)) {
				// recalculate the position of the control according to the parent
				int leftParent = f.toPixels(Integer.parseInt(ctrl.getContainer().getProp(21).getInitialValue()), true);
				int left = f.toPixels(getIntValue(), true);
				x = left - leftParent;
			} else
				x = f.toPixels(getIntValue(), true);

			break;

		case 22:
			if ((parentType == 'C') && ctrl.isChildOfContainer() && (expression == 0)) {
				// recalculate the position of the control according to the parent
				ControlBase parentCtrl = ctrl.getContainer();
				int topParent = f.toPixels(Integer.parseInt(parentCtrl.getProp(22).getInitialValue()), false);
				int top = f.toPixels(getIntValue(), false) - topParent;
				// Inside a tab container the top also loses the fixed 12 units that computeHeight
				// takes off the tab's own height.
				y = parentCtrl.getType() == GuiEnums.ControlType.CTRL_TYPE_TAB ? top - f.toPixels(12L, false) : top;
			} else
				y = f.toPixels(getIntValue(), false);

			break;

		case 23:
			// Columns take their width from the form's column list; tables and trees convert this
			// value and, inside a container without expression, subtract the container's converted
			// current x rather than its initial x; other controls and forms use computeWidth.
			if ((ctrl != null) && (ctrl.getType() == GuiEnums.ControlType.CTRL_TYPE_COLUMN)) {
				width = ctrl.getForm().getColumnWidth(ctrl.getColumnIndex());
			} else if ((parentType == 'C') && ctrl.isTableOrTree()) {
				width = f.toPixels(getIntValue(), true);
				if (ctrl.isChildOfContainer() && (expression == 0)) {
					// recalculate the size according to the parent
					int leftParent = f.toPixels(ctrl.getContainer().getProp(21).getIntValue(), true);
					width -= leftParent;
				}
			} else {
				width = computeWidth(parent, false);
			}

			break;
		case 24:
			// A LayoutManager gets the raw number without pixel conversion; tables and trees
			// mirror the width case with the container's top and the tab adjustment.
			if ((ctrl != null) && (ctrl instanceof LayoutManager)) {
				height = getIntValue();
			} else if ((parentType == 'C') && ctrl.isTableOrTree()) {
				height = f.toPixels(getIntValue(), false);
				if (ctrl.isChildOfContainer() && (expression == 0)) {
					// recalculate the size according to the parent
					ControlBase parentCtrl = ctrl.getContainer();
					height -= f.toPixels(parentCtrl.getProp(22).getIntValue(), false);
					if (parentCtrl.getType() == GuiEnums.ControlType.CTRL_TYPE_TAB) {
						height -= f.toPixels(12L, false);
					}
				}
			} else {
				height = computeHeight(parent, false);
			}

			break;
		default:
			// Only ids 21 to 24 are routed here by refreshDisplayChecked.
			GeneralUtils.assertTrue(false);
		}

		// The width of a control inside a LayoutManager container is sent as a pane width with the
		// other bounds left out; everything else is sent as bounds, with the last flag true while
		// the parent is not yet displayed.
		if (ctrl != null && ctrl.getContainer() instanceof LayoutManager && id == 23)
			GuiCommands.add(UiCommand.PROP_SET_SB_PANE_WIDTH, ctrl, 0, 0, 0, width, 0, false, false);

		else
			GuiCommands.add(UiCommand.PROP_SET_BOUNDS, getTarget(), getIndex(), x, y, width, height, changePosOnlyAndSubformFit, !parent.isDisplayed());
	}

	// ===========================================================================================

	/**
	 * get the window where the property operates
	 * 
	 * @return window where property operates
	 */
	private GuiForm getWindow() {
		// Forms return themselves and controls their form; task properties and unknown parent
		// types get null.
		GuiForm f;

		f = null;
		if (parentType == 'F')
			f = (GuiForm) parent;
		else if (parentType == 'C')
			f = ((ControlBase) parent).getForm();

		return f;
	}

	// ===========================================================================================

	/**
	 * return the task of the property parent
	 * 
	 * @return - task of the parent
	 */
	public AbstractTask getDataView() {
		// Maps the parent to its task by parentType, or null for an unknown type; onNavigation,
		// onColumnSortable, needsUpdate and the path resolver in onWallpaper use the result.
		if (parentType == 'F')
			return (((GuiForm) parent).getTask());
		else
			if (parentType == 'C')
			return (((ControlBase) parent).getTask());
		  else
			  if (parentType == 'T')
				  return (AbstractTask) parent;
			  else
			return null;
	}

	/**
	 * Integer.MIN_VALUE as the row makes refreshDisplayChecked use getIndex, the control's current
	 * display line.
	 */
	public void refresh(boolean addToRefreshList) {
		refreshDisplay(addToRefreshList, Integer.MIN_VALUE);
	}

	/**
	 * checks if the refresh of a control property should be skipped
	 * 
	 * @return
	 */
	private boolean isRefreshSuppressed() {
		boolean suppressed;

		// First decides by id: the long list is skipped for controls, 130 is skipped only on
		// tables, and 132 refreshes only when translators are supported and the control is
		// displayed.
		switch (this.id) {
		case 25: case 43: case 46: case 52: case 54: case 57: case 58: case 59: case 83: case 89:
		case 96: case 97: case 98: case 126: case 127: case 156: case 183: case 208: case 216: case 234:
		case 241: case 247: case 248: case 269: case 286: case 312: case 313: case 314: case 317: case 318:
		case 395: case 433: case 443: case 444: case 445: case 448: case 461: case 462: case 472: case 478:
		case 482: case 543: case 544: case 545: case 572: case 656: case 657:
			suppressed = true;
			break;
		case 130:
			suppressed = ((ControlBase) this.parent).isTable();
			break;
		case 132:
			if (TextWidthUtils.isTranslatorSupported() && this.parent.isDisplayed()) {
				suppressed = false;
			} else {
				suppressed = true;
			}
			break;
		default:
			suppressed = false;
			break;
		}

		// An id that passes the first test can still be skipped by layout: in a repeater with grid
		// layout the layout properties are skipped; outside a repeater a compact layout lets only
		// 23, 24, 61, 459 and 460 through, and otherwise a rich text child skips 21 to 24.
		if (!suppressed) {
			ControlBase myControl = (ControlBase) parent;
			if (myControl.isInRepeater()) {
				// The task is cast to the rich client runtime Task to reach its data manager and
				// grid layout flag.
				if (((com.torrazo.richclient.runtime.Task) myControl.getTask()).getDataManager().isGridLayout() && isLayoutProperty(this.id)) {
					return true;
				}
			} else {
				if (myControl.isCompactLayout()) {
					switch (this.id) {
					case 23:
					case 24:
					case 61:
					case 459:
					case 460:
						return false;
					default:
						return true;
					}
				}
				if (myControl.isRichTextChild()) {
					switch (this.id) {
					case 21:
					case 22:
					case 23:
					case 24:
						return true;
					default:
						break;
					}
				}
			}
		}

		return suppressed;
	}

	/**
	 * checks if the refresh of a form property should be skipped
	 * 
	 * @return
	 */
	private boolean isDisplayDeferred() {
		boolean suppressed = false;

		// These ids wait while the form is not yet displayed.
		if (this.id == 275 || this.id == 358 || this.id == 441 || this.id == 27 || this.id == 28 || this.id == 29) {
			if (!parent.isDisplayed()) {
				suppressed = true;
			}
		}

		// These ids are skipped for forms whether or not the form is displayed.
		switch (this.id) {
		case 3:
		case 26:
		case 33:
		case 34:
		case 35:
		case 54:
		case 64:
		case 318:
		case 360:
		case 396:
		case 448:
			suppressed = true;
			break;
		default:
			break;
		}

		// A displayed form may still skip position and size because of its startup position; see
		// isWindowPositionSkipped.
		if (!suppressed) {
			suppressed = isWindowPositionSkipped();
		}

		// For a subform only the listed ids refresh and every other id is skipped. Of 21 to 24,
		// width and height refresh when the subform control's id 313 gives
		// AUTO_FIT_AS_CALLED_FORM, while x and y are skipped in this branch.
		if (!suppressed && ((GuiForm) parent).isSubForm()) {
			switch (this.id) {
			case 21:
			case 22:
			case 23:
			case 24: {
				GuiEnums.AutoFitMode autoFitMode = GuiEnums.AutoFitMode.fromValue(((GuiForm) parent).getSubFormControl().getProp(313).getIntValue());
				if (autoFitMode == GuiEnums.AutoFitMode.AUTO_FIT_AS_CALLED_FORM && this.id != 21 && this.id != 22) {
					return false;
				}
				break;
			}
			case 42:
			case 50:
			case 51:
			case 284:
			case 408:
			case 442:
			case 459:
			case 460:
			case 480:
			case 481:
			case 573:
			case 660:
			case 661:
			case 662:
			case 683:
				return false;
			default:
				break;
			}
			return true;
		}

		return suppressed;
	}

	/**
	 * checks if the refresh of a task property should be skipped
	 * 
	 * @return
	 */
	private boolean isTaskRefreshSkipped() {
		// Task ids in this list are skipped; any other task id goes on to refreshDisplayChecked,
		// which logs it as unhandled.
		switch (this.id) {
		case 197: case 198: case 199: case 200: case 201: case 202: case 203: case 204: case 205: case 206: case 207:
		case 488: case 489: case 490: case 491:
		case 634: case 635: case 636: case 637: case 638: case 639: case 640:
		case 233: case 456: case 465: case 496: case 592: case 604: case 619: case 645: case 653:
			return true;
		default:
			return false;
		}
	}

	/**
	 * call isRefreshSuppressed for control parent, isDisplayDeferred for form parent and isTaskRefreshSkipped for task parent
	 * 
	 * @return
	 */
	private boolean shouldSkipRefresh() {
		// An unknown parent type is not skipped here, and refreshDisplayChecked then logs it.
		switch (this.parentType) {
		case 'C':
			return isRefreshSuppressed();
		case 'T':
			return isTaskRefreshSkipped();
		case 'F':
			return isDisplayDeferred();
		default:
			return false;
		}
	}

	/**
	 * refresh property value (recalculate the expression and update the property's appearance by its new value)
	 * 
	 * @param addToRefreshList
	 * @param index
	 */
	public void refreshDisplay(boolean addToRefreshList, int index) {
		// Passes true, so shouldSkipRefresh is consulted; a caller that must refresh a skipped id
		// uses refreshDisplayChecked with false.
		refreshDisplayChecked(addToRefreshList, index, true);
	}

	/**
	 * refresh property value (recalculate the expression and update the property's appearance by its new value)
	 * 
	 * @param addToRefreshList
	 *            - if true, the property is refreshed even if its value has not changed
	 * @param tableRowIndex
	 * @param checkRefreshNeeded
	 *            - if disabled, avoids from testing if refresh is allowed
	 */
	public void refreshDisplayChecked(boolean addToRefreshList, int tableRowIndex, boolean checkRefreshNeeded) {
		boolean valueIsDiffer;

		// There is nothing to show without a value or an expression; generic and DOTNET properties
		// return without the log entry.
		if ((value == null) && (expression == 0)) {
			// allow it for Generic Properties
			if (!this.isGeneric && dataType != DataTypes.FieldType.DOTNET) {
				Log.writeErrorToLog("in Property.RefreshDisplay() null value and expression");
			}
			return;
		}
		if (checkRefreshNeeded && shouldSkipRefresh()) {
			return;
		}

		// init values for current property according to its count
		if (values.size() == 0)
			initSlots();

		// Evaluation comes after the skip test and the slot setup, so a skipped property is not
		// re-evaluated here, and the new value is compared below with the slot from the previous
		// refresh.
		evaluateExpression();

		switch (parentType) {
		case 'T': {
			Log.writeErrorToLog(String.format("Property.RefreshDisplay(): task property {%d} wasn't handled", id));
			return;
		}
		case 'F': {
			// Form properties use slot 0; an equal value, both null included, ends the refresh
			// unless addToRefreshList forces it, and a form refresh passes row 0 to the handlers
			// as a changed value.
			String oldValue = (String) values.get(0);
			if (!addToRefreshList && ((value == oldValue) || (value != null && value.equals(oldValue)))) {
				return;
			}
			values.set(0, value);
			tableRowIndex = 0;
			valueIsDiffer = true;
			break;
		}
		case 'C': {
			ControlBase ctrl;

			ctrl = (ControlBase) parent;

			// The format text of id 82 is handed to the control before the table-readiness test,
			// so the control gets it even when the display update below is postponed.
			if (id == 82 && (expression > 0) && !ctrl.hasStaticImage()) {
				ctrl.setFormatValue(value);
			}

			// Repeatable controls wait until the form's table is ready; the value is not stored,
			// so the next refresh still sees it as changed.
			if (ctrl.isRepeatable() && !ctrl.getForm().isTableReady()) {
				return;
			}

			if (tableRowIndex == Integer.MIN_VALUE) {
				tableRowIndex = getIndex();
			}

			String oldVal = (String) values.get(tableRowIndex);
			// An unchanged value ends the refresh unless it is forced, except for 53, 315, 61 and
			// 62, whose handlers receive valueIsDiffer and release focus only on a real change.
			// With slot '1', value '1' and no forcing, id 19 returns here while id 61 goes on with
			// valueIsDiffer false.
			if (!addToRefreshList && ((value == oldVal) || (value != null && value.equals(oldVal))) && id != 53 && id != 315 && id != 61 && id != 62) {
				return;
			}
			// A column returns on an unchanged non-null id-61 value even though 61 is exempt from
			// the test above.
			if ((ctrl.getType() == GuiEnums.ControlType.CTRL_TYPE_COLUMN) && (id == 61) && (value != null) && value.equals(oldVal)) {
				return;
			}
			// Null-aware inequality: false when both are null or the strings are equal, true
			// otherwise.
			valueIsDiffer = (value != oldVal) && (value == null || !value.equals(oldVal));
			values.set(tableRowIndex, value);
			break;
		}
		default:
			Log.writeErrorToLog(String.format("Property.RefreshDisplay(): parentType unknown, property {%d} wasn't handled", id));
			return;
		}

		// Dispatches by id to the handler that queues the GUI command; ids with an empty case are
		// accepted without action, and an id with no case is ignored for generic properties and
		// logged for the others.
		switch (id) {
		case 19:
			// A displayed rich text control does not get its text sent again unless the refresh is
			// forced.
			if (!addToRefreshList && parentType == 'C' && this.parent.isDisplayed()
					&& ((ControlBase) this.parent).getType() == GuiEnums.ControlType.CTRL_TYPE_RICH_TEXT)
				break;
			refreshText(tableRowIndex);
			break;
		case 20:
			onPlacement();
			break;
		case 21:
		case 22:
		case 23:
		case 24:
			setBounds(this.id);
			break;
		case 27:
			onSystemMenu();
			break;
		case 28:
			onMinBox();
			break;
		case 29:
			onMaxBox();
			break;
		case 42:
			onWallpaper();
			break;
		case 45:
			onLabel(tableRowIndex);
			break;
		case 46:
		case 311:
			onFormName();
			break;
		case 50:
			onFont();
			break;
		case 51:
			onColors();
			break;
		case 53:
		case 315:
			onNavigation(valueIsDiffer);
			break;
		case 56:
			onTooltip();
			break;
		case 60:
		case 442:
		case 487:
		case 658:
		case 660:
		case 661:
		case 662:
		case 683:
			break;
		case 61:
			onVisible(valueIsDiffer);
			break;
		case 62:
			onEnable(valueIsDiffer);
			break;
		case 63:
			onStyle3D();
			break;
		case 65:
			onHorizantalAlignment();
			break;
		case 66:
			onVerticalAlignment();
			break;
		case 67:
			onRepeaterMode(tableRowIndex);
			break;
		case 68:
			onVisibleLines();
			break;
		case 70:
			onStaticType();
			break;
		case 71:
			onMultiline();
			break;
		case 73:
			onMultilineVerticalScroll();
			break;
		case 74:
			onMultilineAllowCR();
			break;
		case 75:
			onLineStyle();
			break;
		case 76:
			onLineWidth();
			break;
		case 77:
			onShowScrollbar();
			break;
		case 78:
			onLineDivider();
			break;
		case 79:
			onTitleHeight();
			break;
		case 80:
			onRowHeight();
			break;
		case 82:
			onFormat();
			break;
		case 85:
			onPassword();
			break;
		case 87:
			onNoActionAZ();
			break;
		case 88:
			onImageFileName();
			break;
		case 130:
			onRightToLeft();
			break;
		case 132:
			if (TextWidthUtils.isTranslatorSupported()) {
				setTranslator();
			}
			break;
		case 134:
			onColumnSortable();
			break;
		case 138:
			onColumnPlacement();
			break;
		case 139:
			refreshText(0);
			break;
		case 189:
			onColumnDivider();
			break;
		case 191:
			onAllowColumnResize();
			break;
		case 217:
			onSelectionRows();
			break;
		case 249:
			onShowButtons();
			break;
		case 250:
			onShowLines();
			break;
		case 252:
			onShowFullRow();
			break;
		case 253:
		case 354:
			onNoActionAU();
			break;
		case 256:
			onExpandedImageIdx();
			break;
		case 257:
			onCollapsedImageIdx();
			break;
		case 258:
			onParkedImageIdx();
			break;
		case 267:
			onLinesAtRoot();
			break;
		case 275:
			onStartupPosition();
			break;
		case 283:
			onNoActionBc();
			break;
		case 284:
			onNoActionBb();
			break;
		case 288:
			onSelectionMode();
			break;
		case 290:
			onParkedCollapsedImageIdx();
			break;
		case 303:
			onDisplayList(tableRowIndex);
			break;
		case 355:
			onNoActionBa();
			break;
		case 356:
			onImageIdxList();
			break;
		case 358:
			onWindowType();
			break;
		case 361:
			propagateVisible();
			break;
		case 362:
			onNoActionAm();
			break;
		case 390:
			onThreeStates();
			break;
		case 391:
			onCheckboxMainStyle();
			break;
		case 392:
			onAutoWide();
			break;
		case 401:
			onRadioButtonAppearance();
			break;
		case 408:
			onDefaultButton();
			break;
		case 409:
			onRowHighlightType();
			break;
		case 410:
			onRowHighlightColor();
			break;
		case 411:
			onBottomPositionInterval();
			break;
		case 418:
			onMinimumWidth();
			break;
		case 419:
			onMinimumHeight();
			break;
		case 428:
			onColorBy();
			break;
		case 429:
			onAlternatingColor();
			break;
		case 430:
			onAllowReorder();
			break;
		case 441:
			onNoActionAZ2();
			break;
		case 452:
			onBorder();
			break;
		case 455:
			onMultilineWordWrapScroll();
			break;
		case 459:
			onHorizontalPlacement();
			break;
		case 460:
			onVerticalPlacement();
			break;
		case 473:
			onNoActionJ();
			break;
		case 474:
			onVisitedColor();
			break;
		case 476:
			onVisibleLayerList(tableRowIndex);
			break;
		case 480:
			onGradientColor();
			break;
		case 481:
			onGradientStyle();
			break;
		case 573:
			onNoActionBd();
			break;
		case 659:
			// The integer is mapped to an OrientationType and its toString text is sent;
			// setOrientation only acts for form parents.
			setOrientation(OrientationType.fromValue(getIntValue()).toString());
			break;
		case 663:
			setTitleBarColor(getValue());
			break;
		case 664:
			setBorderWidth(getValue());
			break;
		case 665:
			setBorderColor(getValue());
			break;
		case 666:
			setBorderFocusWidth(getValue());
			break;
		case 667:
			setBorderFocusColor(getValue());
			break;
		case 668:
			setCornerRadius(getValue());
			break;
		case 669:
			setUsePicker(getValue());
			break;
		case 670: {
			// DEFAULT sends nothing; YES and NO become the strings '1' and '0', which
			// setUseEditDialog parses back to an int.
			YesNoDefault editDialog = YesNoDefault.fromValue(getIntValue());
			if (editDialog != YesNoDefault.DEFAULT) {
				setUseEditDialog(String.valueOf(toYesNoValue(editDialog)));
			}
			break;
		}
		case 672:
			setHint(getValue());
			break;
		case 673:
			setKeyboard(KeyboardType.fromValue(getIntValue()).toString());
			break;
		case 674:
			setReturnKey(ReturnKeyType.fromValue(getIntValue()).toString());
			break;
		case 675:
			// Only 0 and 1 map to 'N' and 'Y'; any other number sends an empty string.
			setKeyboardAllowSuggestions(toYesNoText(getIntValue()));
			break;
		case 676:
			onImageFileNameEnable();
			break;
		case 677:
			setTitleColor(getValue());
			break;
		case 679:
			setSwipeRefresh(getValue());
			break;
		case 691:
			onHintColor();
			break;
		case 701:
			setAccessibilityText(getValue());
			break;
		default:
			// Special handle for generic properties
			if (this.isGeneric) {
				onNoActionAT();
			} else {
				Log.writeErrorToLog(String.format("Property.RefreshDisplay(): Property {%d} wasn't handled", this.id));
			}
			break;
		}
	}

	/**
	 * return true if the property is one whose value is updated by the control or the task
	 * 
	 * @return
	 */
	private boolean isSpecialControl() {
		boolean ret = false;

		// The listed task ids and the control ids 286 and 71 are tracked through the task's
		// checked state; needsUpdate and evaluateExpression treat them specially.
		if (parentType == 'T' && (this.id == 197 ||
				this.id == 465 ||
				this.id == 619 ||
				this.id == 592 ||
				this.id == 486 ||
				this.id == 488 ||
				this.id == 489 ||
				this.id == 490 ||
				this.id == 491 ||
				this.id == 457)) {
			ret = true;
		} else if ((parentType == 'C') &&
				(this.id == 286 ||
				this.id == 71)) {
			ret = true;
		}

		return ret;
	}

	/**
	 * checks if the property value needs updating
	 * 
	 * @return
	 */
	private boolean needsUpdate() {
		boolean ret = false;

		// True only for those special ids when the task exists and has not yet checked this id;
		// every other property returns false.
		if (isSpecialControl()) {
			AbstractTask task = getDataView();
			if (task != null) {
				ret = !task.isPropertyChecked(this.id);
			}
		}

		return ret;
	}

	/**
	 * reset a property of the given host to its studio value
	 * 
	 * @param ctrl
	 * @param propIndVal
	 */
	public static void refreshById(GuiHost ctrl, int propIndVal) {
		Property tempValue;

		// A missing property is ignored; the studio value goes through setValue, so numeric ids
		// are reformatted and ids 43, 247 and 248 keep their current value.
		tempValue = ctrl.getProp(propIndVal);
		if (tempValue != null)
			tempValue.setValue(tempValue.studioValue);
	}

	/**
	 * evaluate the expression of the property and set the value of the property by the expression value
	 */
	private void evaluateExpression() {
		boolean isSuccess;
		// The Ref receives the success flag from calculateExpression, whose return value is the
		// result text.
		final Ref<Boolean> tmpIsSuccess = new Ref<Boolean>(false);

		// Without an expression the stored value is kept as it is.
		if (expression <= 0) {
			return;
		}
		String ret;

		// the value of special controls is not evaluated again until it is updated
		if (isSpecialControl() && this.dirty) {
			return;
		}

		// Marking the property dirty before evaluation means that, for special ids, later calls
		// keep this result until clearDirty is called.
		this.dirty = true;
		// Id 572 and task properties pass true as the running flag to the evaluator.
		boolean isRunning = ((id == 572) || (parentType == 'T'));

		// Navigation (315) can reenter itself through the expression; navigationPending blocks the
		// nested call. It is cleared once the evaluation ends, whether it succeeds or throws.
		if (id == 315) {
			// to avoid recursive calls
			if (navigationPending) {
				return;
			}
			navigationPending = true;
		}
		// Id 82 passes a larger length argument and is not wrapped in the catch, so its exceptions
		// reach the caller; for other ids an exception is logged with the control and property
		// names and counts as a failure.
		if (id == 82) {
			ret = StringUtils2.trimTrailingSpaces(parent.calculateExpression(expression, dataType, 0xFFFF, true, DataTypes.FieldType.SKIP, isRunning, tmpIsSuccess));
			isSuccess = tmpIsSuccess.value;
		} else {
			ret = null;
			isSuccess = false;
			try {
				ret = parent.calculateExpression(expression, dataType, 0xFF, true, DataTypes.FieldType.SKIP, isRunning, tmpIsSuccess);
				isSuccess = tmpIsSuccess.value;
				ret = StringUtils2.trimTrailingSpaces(ret);
				navigationPending = false;
			} catch (Exception e) {
				navigationPending = false;
				StringBuilder sb = new StringBuilder("Exception: " + e.toString());
				if (this.parent instanceof ControlBase) {
					sb.append(" Control: " + ((ControlBase) parent).getName());
				}
				sb.append(" Property: " + this.name);

				Log.writeExceptionToLog(sb.toString());
			}
		}

		// A successful result is converted by id in formatByType and stored through setValue, so
		// numeric ids are formatted again by their picture; controls keep their old value on
		// failure.
		if (isSuccess) {
			setValue(formatByType(ret));
		}
		// if the expression failed and there is no value, the default value is used
		else if ((value == null) && (parentType != 'C')) {
			setValue(ControlDefaults.getDefaultValue(id, parentType, parent));
		}
	}

	/**
	 * convert a property value by the property id
	 * 
	 * @param value
	 *            - the property value
	 * @return - property value after conversion
	 */
	private String formatByType(String value) {
		// Id 82 turns null into an empty string, 197 becomes an alignment code, and position, size
		// and minimum size ids are scaled by the form factors; any other id passes through
		// unchanged.
		switch (this.id) {
		case 82: {
			if (value == null)
				value = "";
			break;
		}
		case 197: {
			value = getAlignmentCode(value);
			break;
		}
		case 21:
		case 22:
		case 23:
		case 24:
		case 418:
		case 419:
			value = formatNumeric(value);
			break;
		default:
			break;
		}

		return value;
	}

	/**
	 * Returns the Alignment Code
	 * 
	 * @param value 
	 *            - the property value
	 * @return The alignment
	 */

	public String getAlignmentCode(String value) {
		// Looks only at the first character, upper-cased: 'F' gives 'O', 'O' gives 'N', 'Q' gives
		// 'E', and any other character is returned upper-cased, so 'r' gives 'R'; an empty value
		// gives a single space.
		char justChar = 'O';
		if (!TextUtils.isEmpty(value)) {
			char upperChar = Character.toUpperCase(value.charAt(0));
			switch (upperChar) {
			case 'F':
				justChar = 'O';
				break;
			case 'O':
				justChar = 'N';
				break;
			case 'Q':
				justChar = 'E';
				break;
			default:
				justChar = upperChar;
				break;
			}

		} else {
			justChar = ' ';
		}
		return Character.toString(justChar);
	}

	/**
	 * scale a numeric position or size value by the factor of the form
	 */
	private String formatNumeric(String value) {
		String intValue;
		// The value is first normalised through a fixed numeric mask so that it can be parsed as a
		// float below.
		Picture tmpPic = new Picture("N6.2", DataTypes.FieldType.NUMERIC, parent.getTaskIsn());
		String returnvalue = FieldFormatter.getInstance().formatValue(value, "", tmpPic, parent.getTaskIsn(), false).trim();
		GuiForm form;
		if (parentType == 'F') {
			form = (GuiForm) parent;
		} else {
			if (parentType == 'C') {
				form = ((ControlBase) parent).getForm();
			} else {
				form = null;
			}
		}
		// The locale decimal separator becomes '.', then the number is scaled and truncated by the
		// int cast: '12,5' with separator ',' and factor 2.0 gives 25, and 10.7 with factor 1.0
		// gives 10. The form comes from a form or control parent.
		float floatValue = Float.parseFloat(returnvalue.replace(ClientManager.getEventManager().getDecimalSeparator(), '.'));
		switch (this.id) {
		case 21:
		case 23:
			// Ids 21, 23 and 418 use the horizontal factor; 22, 24 and 419 use the vertical one.
			floatValue *= (float) form.getHorizontalFactor();
			intValue = Integer.toString((int) floatValue);
			return FieldFormatter.getInstance().formatValue(intValue, "", tmpPic, parent.getTaskIsn(), BlobCodec.CODE_ZERO);
		case 22:
		case 24:
			floatValue *= (float) form.getVerticalFactor();
			intValue = Integer.toString((int) floatValue);
			return FieldFormatter.getInstance().formatValue(intValue, "", tmpPic, parent.getTaskIsn(), BlobCodec.CODE_ZERO);
		case 418:
			floatValue *= (float) form.getHorizontalFactor();
			intValue = Integer.toString((int) floatValue);
			return FieldFormatter.getInstance().formatValue(intValue, "", tmpPic, parent.getTaskIsn(), BlobCodec.CODE_ZERO);
		case 419:
			floatValue *= (float) form.getVerticalFactor();
			intValue = Integer.toString((int) floatValue);
			return FieldFormatter.getInstance().formatValue(intValue, "", tmpPic, parent.getTaskIsn(), BlobCodec.CODE_ZERO);
		default:
			// Any other id fails the assertion and then returns the value unscaled.
			GeneralUtils.assertTrue(false);
			intValue = Integer.toString((int) floatValue);
			return FieldFormatter.getInstance().formatValue(intValue, "", tmpPic, parent.getTaskIsn(), BlobCodec.CODE_ZERO);
		}
	}

	// ===========================================================================================

	/**
	 * return the value of the property after evaluating its expression
	 * 
	 * @return - property value
	 */
	public String getValue() {
		// Evaluates first, so each call may run the expression; getRawValue reads the stored
		// string without that.
		evaluateExpression();
		return value;
	}

	// ===========================================================================================

	/**
	 * return property numeric value
	 * 
	 * @return - property value
	 */
	public int getIntValue() {
		evaluateExpression();
		// A null value reads as 0; text that is not an integer, such as '12.5', makes parseInt
		// throw.
		return value != null ? Integer.parseInt(value) : 0;
	}

	public int getIntValueRaw() {
		// No evaluation and no null handling: a null value makes parseInt throw.
		return Integer.parseInt(value);
	}

	/**
	 * returns the current value of the property as bounds
	 * 
	 * @return the current value of the property as bounds
	 */
	public Rect2 getValueAsPoint() {
		// Parses the stored value without evaluation; null gives null, and
		// FieldFormatter.parseBounds decides how the text is read.
		if (value == null)
			return null;
		Rect2 retVal;
		retVal = FieldFormatter.parseBounds(value);
		return retVal;
	}
	
	// ===========================================================================================

	/**
	 * return property boolean value
	 * 
	 * @return - property value
	 */
	public boolean getBooleanValue() {
		boolean ret;

		// Only BOOLEAN properties are read; any other type logs and returns false without
		// evaluating, and the evaluated text is tested with FieldFormatter.isTrue.
		if (dataType == DataTypes.FieldType.BOOLEAN) {
			String value = getValue();
			ret = FieldFormatter.isTrue(value);
		} else {
			Log.writeErrorToLog(String.format("Property.getValueBoolean() was called for non boolean type property: {%d}", id));
			return false;
		}
		return ret;
	}

	/**
	 * return property boolean value without performing evaluation
	 * 
	 * @return - property value
	 */
	public boolean getBooleanValueRaw() {
		boolean ret;

		// Same test on the stored value, skipping evaluation.
		if (dataType == DataTypes.FieldType.BOOLEAN) {
			ret = FieldFormatter.isTrue(value);
		} else {
			Log.writeErrorToLog(String.format("Property.getValueBoolean() was called for non boolean type property: {%d}", id));
			return false;
		}
		return ret;
	}
	
	// ===========================================================================================

	/**
	 * return the value of the target slot from property values array
	 * 
	 * @param targetSlotNum
	 *            - slot number to return its value
	 * @return - slot value
	 */
	public String getValueAt(int targetSlotNum) {
		// Returns the last displayed value of a slot, or null beyond the allocated slots; a
		// negative index is not caught here.
		if (targetSlotNum < values.size())
			return (String) values.get(targetSlotNum);
		else
			return null;
	}
	
	// ===========================================================================================

	/**
	 * checks if property defined as expression
	 * 
	 * @return - true if there is expression, else - false
	 */
	public boolean hasExpression() {
		if (expression > 0)
			return true;
		else
			return false;
	}

	public int getExpression() {
		return expression;
	}

	// ===========================================================================================

	/**
	 * apply new colors for the property bearer. The colors matching to the given indices
	 */
	private void onColors() {
		// Forms get only the background; controls get background and then foreground, both looked
		// up by the same colour index.
		if (parentType == 'F' || parentType == 'C') {
			applyBackgroundColor();
		}

		if (parentType == 'C') {
			applyForegroundColor();
		}
	}

	private void onGradientColor() {
		try {
			if (parentType != 'C' && parentType != 'F') {
				throw new Exception("in Property.onGradientColor()");
			}
			// One index selects both the foreground and the background colour of the gradient,
			// sent at the row given by getIndex.
			MgColor frontColor = ClientManager.getApplTable().getForegroundColor(getIntValue());
			MgColor backColor = ClientManager.getApplTable().getBackgroundColor(getIntValue());
			GuiCommands.add(UiCommand.PROP_SET_GRADIENT_COLOR, getTarget(), getIndex(), frontColor, backColor);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	private void onGradientStyle() {
		try {
			if (parentType != 'C' && parentType != 'F') {
				throw new Exception("in Property.onGradientStyle()");
			}
			// Only control and form parents are accepted; the style number is sent unchanged.
			GuiCommands.add(UiCommand.PROP_SET_GRADIENT_STYLE, getTarget(), getIndex(), getIntValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	private void onRowHighlightColor() {
		try {
			if (parentType != 'C') {
				throw new Exception("in Property.onRowHighlightColor()");
			}

			MgColor color;

			color = ClientManager.getApplTable().getBackgroundColor(getIntValue());
			// Row highlight colours are sent at slot 0, not at the current row, with background
			// and foreground taken from the same index.
			GuiCommands.add(UiCommand.PROP_SET_ROW_HIGHLIGHT_BGCOLOR, getTarget(), 0, color);
			color = ClientManager.getApplTable().getForegroundColor(getIntValue());
			GuiCommands.add(UiCommand.PROP_SET_ROW_HIGHLIGHT_FGCOLOR, getTarget(), 0, color);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	private void onAlternatingColor() {
		try {
			if (parentType != 'C') {
				throw new Exception("in Property.onAlternatingColor()");
			}

			MgColor color;

			color = ClientManager.getApplTable().getBackgroundColor(getIntValue());
			// The alternating row colour uses only the background entry of the index and is sent
			// at slot 0.
			GuiCommands.add(UiCommand.PROP_SET_ALTENATING_COLOR, getTarget(), 0, color);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	private void onColorBy() {
		try {
			if (parentType != 'C') {
				throw new Exception("in Property.onColorBy()");
			}

			// The colour-by mode number is passed through unchanged at slot 0 for controls only.
			GuiCommands.add(UiCommand.PROP_SET_COLOR_BY, getTarget(), 0, getIntValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// ===========================================================================================

	/**
	 * set new font for the property bearer. The font matches to the given font index
	 */
	private void onFont() {
		try {
			int fontIndex;
			MgFont font;

			if (parentType != 'F' && parentType != 'C') {
				throw new Exception("in Property.onFont()");
			}
			// The font index is resolved through the environment, and the index is sent along with
			// the font object.
			fontIndex = getIntValue();
			font = ClientManager.getEnvironment().getFont(fontIndex);

			GuiCommands.add(UiCommand.PROP_SET_FONT, getTarget(), getIndex(), font, fontIndex);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Apply new background color for the property bearer. The color matching to the given color index.
	 */
	private void applyBackgroundColor() {
		try {
			GuiEnums.TableSource appl = GuiEnums.TableSource.APPL_TBL;
			MgColor color;
			int colorIndex;
			colorIndex = getIntValue();
			boolean isHtmlControlItem;

			// Index 0 sends nothing and leaves the current background; errors are printed rather
			// than rethrown.
			if (colorIndex != 0) {
				color = ClientManager.getEnvironmentEntry(appl).getBackgroundColor(colorIndex);
				isHtmlControlItem = true;

				// For list controls a non-empty value in id 676 suppresses the background command.
				if (parentType == 'C' && ((ControlBase) this.parent).isListControl()) {
					Property webControlSelectedItemProp = ((ControlBase) this.parent).getProp(676);
					if (webControlSelectedItemProp != null && webControlSelectedItemProp.getValue().trim().length() != 0) {
						isHtmlControlItem = false;
					}
				}

				if (isHtmlControlItem)
					GuiCommands.add(UiCommand.PROP_SET_BACKGOUND_COLOR, getTarget(), getIndex(), color, colorIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Apply new foreground color for the property bearer. The color matching to the given color index.
	 */
	private void applyForegroundColor() {
		try {
			GuiEnums.TableSource appl = GuiEnums.TableSource.APPL_TBL;
			MgColor color;
			int colorIndex;
			colorIndex = getIntValue();
			// Index 0 sends nothing; errors are printed rather than rethrown.
			if (colorIndex != 0) {
				color = ClientManager.getEnvironmentEntry(appl).getForegroundColor(colorIndex);
				GuiCommands.add(UiCommand.PROP_SET_FOREGROUND_COLOR, getTarget(), getIndex(), color);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * set new visited color for the property bearer. The parameter is the index of the color in the color table
	 */
	private void onVisitedColor() {
		if (parentType == 'C') {
			// Only hyperlink controls get a visited colour, with foreground and background taken
			// from one index and sent with that index.
			if (((ControlBase) parent).isHyperlink()) {
				GuiEnums.TableSource appl = GuiEnums.TableSource.APPL_TBL;
				int index = getIntValue();
				MgColor colorFg = ClientManager.getEnvironmentEntry(appl).getForegroundColor(index);
				MgColor colorBg = ClientManager.getEnvironmentEntry(appl).getBackgroundColor(index);
				GuiCommands.add(UiCommand.PROP_SET_VISITED_COLOR, getTarget(), getIndex(), colorFg, colorBg, index);
			}
		}
	}

	/**
	 * set the form wallpaper according to the property value
	 */
	private void onWallpaper() {
		try {
			String fileName;
			Property tempVal;

			if (parentType != 'F') {
				throw new Exception("in Property.onWallpaper()");
			}
			// The integer value of id 448 travels with the wallpaper name, which is trimmed,
			// parsed and resolved against the task before it is sent.
			tempVal = parent.getProp(448);
			fileName = getValue();
			fileName = Log.resolvePath(Log.parseFileName(fileName != null ? fileName.trim() : fileName), getDataView());

			GuiCommands.add(UiCommand.PROP_SET_WALLPAPER, getTarget(), 0, fileName, tempVal.getIntValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// ===========================================================================================

	/**
	 * set the image file name according to the property value
	 */
	private void onImageFileName() {
		try {
			ControlBase ctrl;

			if (parentType != 'C') {
				throw new Exception("in onImageFileName.onEnable()");
			}
			ctrl = (ControlBase) parent;

			// Repeater children, images, list controls and controls with only a static image take
			// the file as background; otherwise buttons and combo boxes take it as image file
			// name, and other types ignore it.
			if (ctrl.isInRepeater() || ctrl.isImage() || (ctrl.getImageData() == null && ctrl.hasStaticImage()) || ctrl.isListControl()) {
				ctrl.setBackgroundImage(getValue());
			} else {
				if ((ctrl.isButton() || ctrl.isListControl() || ctrl.isComboBox())) {
					ctrl.setImageFileName(getValue());
				}
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// ===========================================================================================

	/**
	 * set the visited image file name according to the property value
	 */
	private void onImageFileNameEnable() {
		try {
			ControlBase ctrl;

			if (parentType != 'C') {
				throw new Exception("in onImageFileName.onEnable()");
			}
			ctrl = (ControlBase) parent;

			// Only list and combo controls use the value, as their visited image.
			if (ctrl.isListControl() || ctrl.isComboBox()) {
				ctrl.setVisitedImage(getValue());
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// ===========================================================================================
	/**
	 * sends the indexes of a comma separated list, if all of them are numbers
	 */
	private void onImageIdxList() {
		try {
			String[] list;
			boolean isAllNumbers = true;

			if (parentType != 'C') {
				throw new Exception("in onImageIdxList.onEnable()");
			}

			// Splits on commas and parses each part, stopping at the first one that is not a
			// number; the array is sent only when all parts parsed, so '1,2,3' sends [1,2,3] and
			// '1,x' sends nothing.
			if (getValue() != null) {
				list = getValue().split(",");
				int[] imagesArr = new int[list.length];
				final Ref<Integer> imageIdx = new Ref<Integer>(0);
				for (int idx = 0; idx < list.length && isAllNumbers; idx++) {
					imageIdx.value = imagesArr[idx];
					isAllNumbers = IntParser.tryParse(list[idx], imageIdx);
					imagesArr[idx] = imageIdx.value;
				}
				if (isAllNumbers) {
					GuiCommands.add(UiCommand.PROP_SET_IMAGE_LIST_INDEXES, getTarget(), getIndex(), imagesArr);
				}
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// ===========================================================================================

	/**
	 * enables/disables the property bearer according to the property value
	 * 
	 * @param switchOn
	 */
	private void onEnable(boolean switchOn) {
		try {
			ControlBase ctrl;
			ControlBase cachedCtrl;
			GuiForm guiForm;

			if (parentType != 'C') {
				throw new Exception("in Property.onEnable()");
			}
			ctrl = (ControlBase) parent;
			guiForm = ctrl.getForm();
			// The task's focused control is compared with this control, its contained controls and
			// its linked control.
			cachedCtrl = guiForm.getTask().getFocusedControl();

			// if the focused control is disabled, release the focus
			if (value != null && value.equals("0") && switchOn && cachedCtrl != null &&
					(ctrl.equals(cachedCtrl) || cachedCtrl.contains(ctrl) || ctrl.equals(cachedCtrl.getLinkedControl(false)))) {
				// Focus is removed only when the pending control is active and is this control or
				// contains it; the pending control is then cleared as well.
				cachedCtrl = guiForm.getTask().getPendingControl();
				if (cachedCtrl != null && cachedCtrl.isActive() && (ctrl.equals(cachedCtrl) || cachedCtrl.contains(ctrl)))
				{
					Log.removeFocus(ctrl);
					guiForm.getTask().setPendingControl(null);
				}
			}

			// The enable command is sent after the focus check, whether or not focus was removed.
			ctrl.applyBooleanProperty(62, UiCommand.PROP_SET_ENABLE, getBooleanValue(), true);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * shows/hides the property bearer according to the property value
	 * 
	 * @param switchOn
	 */
	private void onVisible(boolean switchOn) {
		ControlBase ctrl;

		if (parentType != 'C') {
			return;
		}

		ctrl = (ControlBase) parent;

		// Same focus release rule as onEnable, but failures are printed instead of rethrown.
		ControlBase cachedCtrl = ctrl.getForm().getTask().getFocusedControl();
		try {
			// if the focused control is hidden, release the focus
			if (value != null && value.equals("0") && switchOn && cachedCtrl != null &&
					(ctrl.equals(cachedCtrl) || cachedCtrl.contains(ctrl) || ctrl.equals(cachedCtrl.getLinkedControl(false)))) {
				cachedCtrl = ctrl.getForm().getTask().getPendingControl();
				if (cachedCtrl != null && cachedCtrl.isActive() && (ctrl.equals(cachedCtrl) || cachedCtrl.contains(ctrl)))
				{
					Log.removeFocus(ctrl);
					ctrl.getForm().getTask().setPendingControl(null);
				}
			}

			ctrl.applyBooleanProperty(61, UiCommand.PROP_SET_VISIBLE, getBooleanValue(), true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * horizontal placement of component
	 */
	private void onHorizontalPlacement() {
		if (parentType != 'C') {
			return;
		}
		try {
			// The evaluated boolean is sent at the current row; errors are printed.
			GuiCommands.add(UiCommand.PROP_HORIZONTAL_PLACEMENT, getTarget(), getIndex(), getBooleanValue());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * vertical placement
	 */
	private void onVerticalPlacement() {
		if (parentType != 'C') {
			return;
		}
		try {
			GuiCommands.add(UiCommand.PROP_VERTICAL_PLACEMENT, getTarget(), getIndex(), getBooleanValue());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ===========================================================================================

	/**
	 * set the form name according to the property value
	 */
	private void onFormName() {
		try {
			if (parentType != 'F') {
				throw new Exception("in Property.onFormName()");
			}

			// The form name text goes to row 0.
			setTextValue(0);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * set new text for the property bearer. The text is the string property value
	 */
	private void setTextValue( int tableRow ) {
	try {	
	// The evaluated value is translated first; any exception is printed and no command is sent.
	String text = Log.translate(getValue());
		
		if ((parentType == 'F') && text.equals("")) {
			// a form title is never set to an empty string
			text = " ";
		}
		// Sent to parent itself, even for subforms, unlike the handlers that go through getTarget.
		GuiCommands.add(UiCommand.PROP_SET_TEXT, parent, tableRow, text, 0);
		
	  }
	  catch(Exception e){
		  e.printStackTrace();
	  }
	}//setTextValue

	private void refreshText(int tableRow) {
		setTextValue(tableRow);
	}

	// ===========================================================================================

	/**
	 * sets the control read only state according to the navigation properties
	 */
	private void onNavigation(boolean add2RefreshList) {
		try {
			if (parentType != 'C') {
				throw new Exception("in Property.onNavigation()");
			}

			ControlBase ctrl = (ControlBase) parent;
			ControlBase cachedCtrl = ctrl.getForm().getTask().getFocusedControl();
			boolean readOnly;

			// Only text fields and rich editors have a read-only state; other controls return.
			if (!ctrl.isTextField() && !ctrl.isRichEditor()) {
				return;
			}
			AbstractTask dataView = getDataView();

			Property temp_prop;
			// Ids 53 and 315 are read together: each one looks up the other, and the control
			// becomes read-only when either is false.
			if (id == 315) {
				temp_prop = ctrl.getProp(53);
			} else {
				temp_prop = ctrl.getProp(315);
			}

			// This property true and the other false gives readOnly true; both true gives false,
			// and a missing partner leaves this property alone in charge.
			readOnly = !getBooleanValue();
			if (!readOnly && temp_prop != null)
				readOnly = !temp_prop.getBooleanValue();

			// Nothing is sent when the control would become editable while the task mode is 'E',
			// or when its read-only state would not change.
			if ((!readOnly && dataView.getMode() == 'E') || ctrl.isReadOnly() == readOnly) {
				return;
			}
			ctrl.setReadOnly(readOnly);

			// When the read-only check is enabled and the task's id 486 is true, the control's
			// state changes but no command is sent.
			if (TextWidthUtils.isReadOnlyCheckEnabled() && ctrl.getTask().getBooleanProp(486, false)) {
				return;
			}

			// For 315 turning to '0', focus is released under the same rule as onEnable.
			if (this.id == 315 && add2RefreshList && value.equals("0") && cachedCtrl != null &&
					(ctrl.equals(cachedCtrl) || cachedCtrl.contains(ctrl) || ctrl.equals(cachedCtrl.getLinkedControl(false)))) {
				cachedCtrl = ctrl.getForm().getTask().getPendingControl();
				if (cachedCtrl != null && cachedCtrl.isActive() && (ctrl.equals(cachedCtrl) || cachedCtrl.contains(ctrl)))
				{
					Log.removeFocus(ctrl);
					ctrl.getForm().getTask().setPendingControl(null);
				}
			}

			GuiCommands.add(UiCommand.PROP_SET_READ_ONLY, getTarget(), getIndex(), readOnly);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * tooltip property, only checks the parent type
	 */
	private void onTooltip() {
		try {
			if (parentType != 'C') {
				throw new Exception("in Property.onTooltip()");
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Sets the placement property
	 */
	private void onPlacement() {
		// The placement is parsed from the stored value, and nothing is sent when there is none.
		Rect2 placement = getValueAsPoint();
		if (placement != null)
			GuiCommands.add(UiCommand.PROP_SET_PLACEMENT, parent, getIndex(), placement.x, placement.y, placement.width,
					placement.height, false, false);
	}

	// ===========================================================================================

	/**
	 * refreshes the items of the control for the given row
	 * 
	 * @param rowIndex
	 */
	private void onDisplayList(int rowIndex) {
		try {
			ControlBase ctrl;
			AbstractTask dataView;

			if (parentType != 'C') {
				throw new Exception("in Property.onDisplayList()");
			}
			ctrl = (ControlBase) parent;
			dataView = getDataView();

			// A row of Integer.MIN_VALUE stands for the current display line.
			if (rowIndex == Integer.MIN_VALUE)
				rowIndex = ctrl.getDisplayLine(false);

			if (ctrl.isChoiceControl() || ctrl.isImage() || ctrl.isListControl()) {
				// Items refresh outside tables, for a valid row, or when the task's current record
				// is spanned; with an expression the items-changed flag is cleared after the
				// refresh.
				if (!ctrl.isTableChild() || ctrl.isRowValid(rowIndex) || (((com.torrazo.richclient.runtime.Task) dataView).getDataManager().getCurrentRecord() != null
						&& ((RecordFieldCodec) ((com.torrazo.richclient.runtime.Task) dataView).getDataManager().getCurrentRecord()).getSpanned())) {
					ctrl.refreshItems(rowIndex, true);
					if (expression > 0) {
						ctrl.setItemsChanged(false);
					}
				}
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * sets the visible layer of the control: the first of the tab pages (1-based) it is shown on
	 */
	private void onVisibleLayerList(int rowIndex) {
		try {
			if (parentType != 'C') {
				throw new Exception("in Property.onVisibleLayerList()");
			}
			ControlBase ctrl = (ControlBase) parent;

			// Only the first comma-separated entry is used, so '3, 5' sets layer 3; a non-number
			// throws through sneakyThrow.
			ctrl.setVisibleLayer(Integer.parseInt(getValue().split(",")[0].trim()));
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * sets the number of visible lines
	 */
	private void onSelectionRows() {
		try {
			if (parentType != 'C') {
				throw new AndroidException("in Property.onSelectionRows()");
			}
			// The evaluated integer is sent as the number of visible lines at the current row.
			GuiCommands.add(UiCommand.PROP_SET_VISIBLE_LINES, getTarget(), getIndex(), getIntValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * set the control mask according to the property value
	 */
	private void onFormat() {
		try {
			ControlBase ctrl;
			Picture pic;

			if (parentType != 'C') {
				throw new Exception("in Property.onFormat()");
			}

			ctrl = (ControlBase) parent;

			pic = ctrl.getPicture();
			ctrl.refreshPicture();
			switch (ctrl.getType()) {
			case CTRL_TYPE_BUTTON: {
				// A button's text is sent again when it shows no image, when it has a static
				// image, or when it is already displayed.
				if (ctrl.getImageData() == null && !ctrl.hasImageList() || ctrl.hasStaticImage() || this.parent.isDisplayed()) {
					setTextValue(getIndex());
				}
				break;
			}
			case CTRL_TYPE_LABEL: {
				// With a non-numeric picture and language code 'H', labels are set right to left
				// and, if they keep default alignment, aligned right or left by the picture's
				// direction.
				if (pic.getType() != DataTypes.FieldType.NUMERIC && ClientManager.getEventManager().getLanguage() == 'H') {
					GuiCommands.add(UiCommand.PROP_SET_RIGHT_TO_LEFT, getTarget(), ctrl.getDisplayLine(false), true);
					if (ctrl.hasDefaultAlignment()) {
						if (pic.isRightToLeft()) {
							GuiCommands.add(UiCommand.PROP_SET_HORIZANTAL_ALIGNMENT, getTarget(), getIndex(), GuiEnums.HorizontalAlignment.RIGHT.getValue());
						} else {
							GuiCommands.add(UiCommand.PROP_SET_HORIZANTAL_ALIGNMENT, getTarget(), getIndex(), GuiEnums.HorizontalAlignment.LEFT.getValue());
						}
					}
				}
				break;
			}
			case CTRL_TYPE_TEXT:
			case CTRL_TYPE_TREE: {
				// Blob pictures get no length limit; other pictures send their maximum length.
				if ((pic.getType() != DataTypes.FieldType.BLOB) && (pic.getType() != DataTypes.FieldType.BLOB_VECTOR))
					GuiCommands.add(UiCommand.PROP_SET_TEXT_SIZE_LIMIT, getTarget(), getIndex(), pic.getMaxLength());

				if (ctrl.getType() == GuiEnums.ControlType.CTRL_TYPE_TEXT) {
					if (pic.getType() != DataTypes.FieldType.NUMERIC && ClientManager.getEventManager().getLanguage() == 'H') {
						// Set control's RTL depending on the picture
						GuiCommands.add(UiCommand.PROP_SET_RIGHT_TO_LEFT, getTarget(), ctrl.getDisplayLine(false), pic.isRightToLeft());
						// With an expression, id 65 is refreshed with force so the horizontal
						// alignment handler runs again after the direction change.
						if (hasExpression()) {
							ctrl.getProp(65).refresh(true);
						}
					}

					if (TextWidthUtils.isTranslatorSupported() && (pic.isAlpha() || pic.isUnicode() || pic.isMixed())) {
						Property translatorProp = ctrl.getProp(132);
						int translator = translatorProp.getIntValue();
						// Translator 0 becomes 15 when id 132 has an expression, otherwise the
						// picture's translator unless that is -1; the command is sent only for a
						// supported value, the same rule setTranslator applies.
						if (translator == 0) {
							if (translatorProp.hasExpression()) {
								translator = 15;
							} else {
								int translator1 = pic.getTranslator();
								if (translator1 != -1) {
									translator = translator1;
								}
							}
						}
						if (TranslatorUtils.isSupported(translator))
							GuiCommands.add(UiCommand.PROP_SET_TRANSLATOR, getTarget(), getIndex(), translator);
					}
				}
				break;
			}
			default: {
				break;
			}
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Sets the control text
	 */
	private void onLabel(int rowIndex) {
		try {
			ControlBase ctrl;
			AbstractTask dataView;

			if (parentType != 'C') {
				throw new AndroidException("in Property.onLabel()");
			}
			ctrl = (ControlBase) parent;
			dataView = getDataView();

			if (rowIndex == Integer.MIN_VALUE)
				rowIndex = ctrl.getDisplayLine(false);

			// Checkboxes show the value as text; choice, tab and radio controls take it as their
			// item list under the row rule of onDisplayList, with id 303 required for the
			// spanned-record case.
			if (ctrl.getType() == GuiEnums.ControlType.CTRL_TYPE_CHECKBOX) {
				setTextValue(rowIndex);
			} else if (ctrl.isChoiceControl() || (ctrl.getType() == GuiEnums.ControlType.CTRL_TYPE_TAB) || (ctrl.getType() == GuiEnums.ControlType.CTRL_TYPE_RADIO)) {
				if (!ctrl.isTableChild() || ctrl.isRowValid(rowIndex) ||
						(ctrl.getProp(303) != null && ((com.torrazo.richclient.runtime.Task) dataView).getDataManager().getCurrentRecord() != null
								&& ((RecordFieldCodec) ((com.torrazo.richclient.runtime.Task) dataView).getDataManager().getCurrentRecord()).getSpanned())) {

					ctrl.setItemList(getValue());
					ctrl.setLine(rowIndex);

					if (!ctrl.isChoiceControl() && ctrl.getType() != GuiEnums.ControlType.CTRL_TYPE_TAB
							&& ctrl.getType() != GuiEnums.ControlType.CTRL_TYPE_RADIO) {
						throw new AndroidException("Property.onLabel(), not support control");
					}

					ctrl.refreshItems(rowIndex, true);
					if (expression > 0) {
						ctrl.setItemsChanged(false);
					}
				}
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * set the control minimum height
	 */
	private void onMinimumHeight() {
		try {
			if (parentType != 'F' && parentType != 'C') {
				throw new AndroidException("in Property.onMinimumHeight()");
			}
			GuiForm guiForm =null;
			if(parentType == 'F'){
				guiForm = getWindow();}else if(parentType == 'C'){
					guiForm = ((ControlBase)parent).getForm();}
			// The evaluated value is converted with the vertical flag and sent to parent at slot
			// 0.
			int minHeight = guiForm.toPixels(getIntValue(), false);
			GuiCommands.add(UiCommand.PROP_SET_MIN_HEIGHT, parent, 0, minHeight);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * set the control minimum width
	 */
	private void onMinimumWidth() {
		try {
			if (parentType != 'F' && parentType != 'C') {
				throw new AndroidException("in Property.onMinimumWidth()");
			}
			GuiForm guiForm =null;
			if(parentType == 'F'){
				guiForm = getWindow();}else if(parentType == 'C'){
					guiForm = ((ControlBase)parent).getForm();}
			// The evaluated value is converted with the horizontal flag and sent to parent at slot
			// 0.
			int minWidth = guiForm.toPixels(getIntValue(), true);
			GuiCommands.add(UiCommand.PROP_SET_MIN_WIDTH, parent, 0, minWidth);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * set the default button
	 */
	private void onDefaultButton() {
		try {
			if (parentType != 'F' && parentType != 'C') {
				throw new AndroidException("in Property.onDefaultButton()");
			}
			// Looks up a button by the value as its name; when none is found a null button and 0
			// are sent, otherwise the button's display line.
			ControlBase button = parent.getForm().getControlByName(getValue(), GuiEnums.ControlType.CTRL_TYPE_BUTTON);
			int defVal;
			if (button == null) {
				defVal = 0; // no button defined as the default one
			} else {
				defVal = button.getDisplayLine(false);
			}
			GuiCommands.add(UiCommand.PROP_SET_DEFAULT_BUTTON, getTarget(), button, 0, defVal, 0);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * set the number of visible lines of the control
	 */
	private void onVisibleLines() {
		try {
			int visLines;
			String[] items;

			if (parentType != 'C') {
				throw new AndroidException("in Property.onVisibleLines()");
			}

			visLines = getIntValue();
			// 0 is replaced by the number of display items, so five items give 5; without items 0
			// is sent.
			if (visLines == 0) {
				// 0 visible lines means the number of items of the control
				items = ((ControlBase) parent).getDisplayItems(true);
				if (items != null)
					visLines = items.length;
			}

			GuiCommands.add(UiCommand.PROP_SET_VISIBLE_LINES, getTarget(), getIndex(), visLines);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * return the gui object that the property set for
	 * 
	 * @return
	 */
	private Object getTarget() {
		Object target;

		// A subform's form properties act on the subform control in the parent form; everything
		// else acts on the parent.
		target = parent;
		if (parentType == 'F') {
			GuiForm form = (GuiForm) parent;
			if (form.isSubForm()) {
				target = form.getSubFormControl();

			}
		}
		return target;
	}

	/**
	 * return the index of the slot to update
	 * 
	 * @return
	 */
	private int getIndex() {
		int retIndex;

		// Forms and tasks use slot 0; controls use their display line, and in a repeater the
		// layout properties ask for it with the replace flag set.
		retIndex = 0;
		if (parentType == 'C') {
			ControlBase ctrl;

			ctrl = (ControlBase) parent;

			boolean colIsReplace = false;
			if (ctrl.isInRepeater()) {
				colIsReplace = isLayoutProperty(this.id);
			}
			retIndex = ctrl.getDisplayLine(colIsReplace);
		}

		return retIndex;
	}

	/**
	 * check if a position or size property of a displayed form is skipped by its startup position
	 * 
	 * @return
	 */
	private boolean isWindowPositionSkipped() {
	    GuiForm form = (GuiForm) parent;
	    boolean isSkipped;

		// Only displayed forms skip: centered positions skip x and y, the default position skips
		// x, y, width and height, and any other position skips nothing.
		if (form.isDisplayed()) {
			GuiEnums.WindowPosition position = GuiEnums.WindowPosition.fromValue(form.getProp(275).getIntValue());
			isSkipped = true;
			switch (position) {
			case WIN_POS_CENTERED_TO_PARENT:
			case WIN_POS_CENTERED_TO_DESKTOP:
				if ((id != 21) &&
					(id != 22))
					isSkipped = false;
				break;
			case WIN_POS_DEFAULT:
				if ((id != 21) &&
					(id != 22) &&
					(id != 23) &&
					(id != 24))
					isSkipped = false;
				break;
			default:
				isSkipped = false;
				break;
			}

			// A skipped value is still evaluated and written to slot 0, so a later refresh
			// compares with it; this needs the slot that fillData creates for forms.
			if (isSkipped) {
				evaluateExpression();
				values.set(0, value);
			}
		} else {
			isSkipped = false;
		}
		
		return isSkipped;
	}

	/**
	 * returns the initial value of the property
	 */
	public String getInitialValue() {
		return this.initialValue;
	}
	
	private void onShowLines() {
		try {
			ControlBase ctrl = (ControlBase) parent;
			// Only tree controls accept this; any other type throws through sneakyThrow.
			if ((parentType != 'C') || (ctrl.getType() != GuiEnums.ControlType.CTRL_TYPE_TREE)) {
				throw new Exception("in Property.onShowLines() the control isn't Table control");
			}
			GuiCommands.add(UiCommand.PROP_SET_LINE_VISIBLE, getTarget(), 0, getBooleanValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	
	/**
	 * Allow/Disallow column resize for a table control
	 */
	private void onAllowColumnResize() {
		try {
			ControlBase tedControl = (ControlBase) parent;
			if ((parentType != 'C') || (tedControl.getType() != GuiEnums.ControlType.CTRL_TYPE_TABLE)) {
				throw new Exception("in Property.onAllowColumnResiz() the control isn't Table control");
			}

			// Only table controls accept this; the evaluated boolean is sent to the control at
			// slot 0.
			GuiCommands.add(UiCommand.PROP_SET_RESIZABLE, tedControl, 0, getBooleanValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Set the table data row height
	 */
	private void onRowHeight() {
		try {
			ControlBase myControl = (ControlBase) parent;
			if ((parentType != 'C') || (myControl.getType() != GuiEnums.ControlType.CTRL_TYPE_TABLE)) {
				throw new Exception("in Property.onRowHeight() the control isn't Table control");
			}

			// The evaluated height is converted with the vertical flag and sent to the table at
			// slot 0.
			int setHeight = myControl.getForm().toPixels(getIntValue(), false);
			GuiCommands.add(UiCommand.PROP_SET_ROW_HEIGHT, myControl, 0, setHeight);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Set the table title height
	 */
	private void onTitleHeight() {
		try {
			ControlBase myControl = (ControlBase) parent;
			if ((parentType != 'C') || (myControl.getType() != GuiEnums.ControlType.CTRL_TYPE_TABLE)) {
				throw new Exception("in Property.onRowHeight() the control isn't Table control");
			}

			// The title height uses the same conversion as the row height and goes to the table at
			// slot 0.
			int setHeight = myControl.getForm().toPixels(getIntValue(), false);
			GuiCommands.add(UiCommand.PROP_SET_TITLE_HEIGHT, myControl, 0, setHeight);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * set the bottom position interval of a table
	 */
	private void onBottomPositionInterval() {
		try {
			ControlBase ctrl = (ControlBase) parent;
			if ((parentType != 'C') || !ctrl.isTable()) {
				throw new Exception("in Property.onBottomPositionInterval() the control isn't Table control");
			}

			// The interval is sent as a raw integer without pixel conversion; only tables accept
			// it.
			GuiCommands.add(UiCommand.PROP_SET_BOTTOM_POSITION_INTERVAL, ctrl, 0, getIntValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Allow/Disallow column reordering for a table control
	 */
	private void onAllowReorder() {
		try {
			ControlBase tedControl = (ControlBase) parent;
			if ((parentType != 'C') || (tedControl.getType() != GuiEnums.ControlType.CTRL_TYPE_TABLE)) {
				throw new Exception("in Property.onAllowReOrder() the control isn't Table control");
			}

			// Only table controls accept this; the boolean is sent at slot 0.
			GuiCommands.add(UiCommand.PROP_SET_ALLOW_REORDER, tedControl, 0, getBooleanValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}


	/**
	 * Allow/Disallow column sorting; it can be set only if the task supports sorting
	 */
	private void onColumnSortable() {
		try {
			ControlBase tedControl = (ControlBase) parent;
			if ((parentType != 'C') || (tedControl.getType() != GuiEnums.ControlType.CTRL_TYPE_COLUMN)) {
				throw new Exception("in Property.onColumnSortable() the control isn't Column control");
			}
			boolean isSortable = getBooleanValue();
			// True is kept only when the task supports sorting; false is sent as it is.
			if (isSortable == true) {
				isSortable = getDataView().isSortSupported();
			}
			GuiCommands.add(UiCommand.PROP_SET_SORTABLE_COLUMN, tedControl, 0, isSortable);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * ensures that the property have a slot in the requested index
	 * 
	 * @param requestedIndex
	 */
	public void ensureSlot(int requestedIndex) {
		// Properties that shouldSkipRefresh rejects are not grown, matching refreshDisplayChecked,
		// which does not reach their slots when it checks.
		if (!shouldSkipRefresh())
			this.values.ensureSize(requestedIndex);
	}

	// ===========================================================================================

	/**
	 * Allow/Disallow column placement update
	 */
	private void onColumnPlacement() {
		try {
			ControlBase tedControl = (ControlBase) parent;
			if ((parentType != 'C') || (tedControl.getType() != GuiEnums.ControlType.CTRL_TYPE_COLUMN)) {
				throw new Exception("in Property.onColumnPlacement() the control isn't Column control");
			}
					
			// Only column controls accept this; the boolean is sent at slot 0.
			GuiCommands.add(UiCommand.PROP_SET_COLUMN_PLACMENT, tedControl, 0, getBooleanValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * initialize the slots of the property according to the number of lines controlled by the property
	 */
	private void initSlots() {
		// Task properties get no slots.
		if (parentType != 'F' && parentType != 'C')
			return;

		int size = 1; // initial size
		if (parentType == 'C') {
			ControlBase ctrl = (ControlBase) parent;
			// Repeatable controls get one slot per form row; a layout property in a repeater gets
			// one more than the item tree size, so a tree of 4 gives 5 slots; everything else gets
			// 1.
			if (ctrl.isRepeatable()) {
				size = ctrl.getForm().getRowCount();
			} else if (ctrl.isInRepeater() && isLayoutProperty(id)) {
				ItemTree table = ctrl.getForm().getItemTree();
				if (table != null) {
					size = 1 + table.getSize();
				}
			}
		}

		this.values.ensureSize(size);
	}

	/**
	 * set the visibility value on the layout manager of the form and refresh it
	 */
	private void propagateVisible() {
		// Copies this value into the layout manager's id 61 and forces its refresh; without a
		// layout manager nothing happens, and parent must be a form.
		LayoutManager layoutManager = ((GuiForm) parent).getLayoutManager(false);

		if (layoutManager != null) {
			layoutManager.setPropertyValue(61, getValue());
			layoutManager.getProp(61).refresh(true);
		}
	}

	/**
	 * Enable/Disable auto wide for button
	 */
	private void onAutoWide() {
		try {
			if (parentType != 'C') {
				throw new Exception("in Property.onAutoWide() the control isn't MgControl");
			}

			// The evaluated boolean is sent at the current row for control parents only.
			GuiCommands.add(UiCommand.PROP_SET_AUTO_WIDE, getTarget(), getIndex(), getBooleanValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * onExpandedImageIdx
	 */
	private void onExpandedImageIdx() {
		try {
			if (parentType != 'C') {
				throw new Exception("in Property.onExpandedImageIdx() the control isn't MgControl");
			}

			// The image index is sent at the current row; the three index handlers below follow
			// the same pattern with their own commands.
			GuiCommands.add(UiCommand.PROP_SET_EXPANDED_IMAGEIDX, getTarget(), getIndex(), getIntValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * onCollapsedImageIdx
	 */
	private void onCollapsedImageIdx() {
		try {
			if (parentType != 'C') {
				throw new Exception("in Property.onCollapsedImageIdx() the control isn't MgControl");
			}

			GuiCommands.add(UiCommand.PROP_SET_COLLAPSED_IMAGEIDX, getTarget(), getIndex(), getIntValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * onParkedImageIdx
	 */
	private void onParkedImageIdx() {
		try {
			if (parentType != 'C') {
				throw new Exception("in Property.onParkedImageIdx() the control isn't MgControl");
			}

			GuiCommands.add(UiCommand.PROP_SET_PARKED_IMAGEIDX, getTarget(), getIndex(), getIntValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * onParkedCollapsedImageIdx
	 */
	private void onParkedCollapsedImageIdx() {
		try {
			if (parentType != 'C') {
				throw new Exception("in Property.onParkedCollapsedImageIdx() the control isn't MgControl");
			}

			GuiCommands.add(UiCommand.PROP_SET_PARKED_COLLAPSED_IMAGEIDX, getTarget(), getIndex(), getIntValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	private void setTranslator() {
		// Only text controls whose picture is alpha, unicode or mixed take a translator.
		ControlBase ctrl = (ControlBase) parent;
		if ((parentType != 'C') || (ctrl.getType() != GuiEnums.ControlType.CTRL_TYPE_TEXT))
			return;

		Picture pic = ctrl.getPicture();
		if (!pic.isAlpha() && !pic.isUnicode() && !pic.isMixed())
			return;

		int translator = getIntValue();
		if (translator == 0) {
			if (hasExpression()) {
				translator = 15;
			} else {
				int translator1 = pic.getTranslator();
				if (translator1 != -1) {
					translator = translator1;
				}
			}
		}
		if (TranslatorUtils.isSupported(translator))
			GuiCommands.add(UiCommand.PROP_SET_TRANSLATOR, getTarget(), getIndex(), translator);
	}

	// ===========================================================================================
	/**
	 * set control content horizontal alignment according to the property value
	 */
	private void onHorizantalAlignment() {
		try {
			ControlBase ctrl;
			int Justification;

			if (parentType != 'C') {
				throw new Exception("in Property.onHorizantalAlignment()");
			}
			ctrl = (ControlBase) parent;
			// A locked alignment keeps its current setting and nothing is sent.
			if (!ctrl.isAlignmentLocked()) {
				Justification = getIntValue();
				GuiCommands.add(UiCommand.PROP_SET_HORIZANTAL_ALIGNMENT, getTarget(), getIndex(), Justification);
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// ===========================================================================================

	/**
	 * set control content vertical alignment according to the property value
	 */
	private void onVerticalAlignment() {
		try {
			ControlBase ctrl;
			int alignment;

			if (parentType != 'C') {
				throw new Exception("in Property.onHorizantalAlignment()");
			}
			ctrl = (ControlBase) parent;
			if (!ctrl.isAlignmentLocked()) {
				alignment = getIntValue();
				// Multiline controls with a vertical scroll are forced to TOP, and 0 is sent as 1.
				if (ctrl.isMultiline() && ctrl.hasVerticalScroll())
					alignment = GuiEnums.VerticalAlignment.TOP.getValue();
				if(alignment == 0)
					alignment = 1;
				GuiCommands.add(UiCommand.PROP_SET_VERTICAL_ALIGNMENT, getTarget(), getIndex(), alignment);
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Set radio button appearance
	 */
	private void onRadioButtonAppearance() {
		try {
			if (parentType != 'C' || ((ControlBase) parent).getType() != GuiEnums.ControlType.CTRL_TYPE_RADIO) {
				throw new Exception("in Property.onRadioButtonAppearance()");
			}
			// Only radio controls accept this; the appearance number is sent unchanged.
			GuiCommands.add(UiCommand.PROP_SET_RADIO_BUTTON_APPEARANCE, getTarget(), getIndex(), getIntValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * set the multi line property
	 */
	private void onMultiline() {
		try {
			if (parentType != 'C') {
				throw new Exception("in Property.onMultiline()");
			}
			// The evaluated boolean is sent at the current row.
			GuiCommands.add(UiCommand.PROP_SET_MULTILINE, getTarget(), getIndex(), getBooleanValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Enable three states for check box
	 */
	private void onThreeStates() {
		try {
			if (parentType != 'C' || ((ControlBase) parent).getType() != GuiEnums.ControlType.CTRL_TYPE_CHECKBOX) {
				throw new Exception("in Property.onThreeStates()");
			}
			// Only checkbox controls accept this; any other type throws.
			GuiCommands.add(UiCommand.PROP_SET_THREE_STATE, getTarget(), getIndex(), getBooleanValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Enable edit mode to password edit
	 */
	private void onPassword() {
		try {
			if (parentType != 'C') {
				throw new Exception("in Property.onPassword()");
			}
			// The evaluated boolean is sent at the current row for control parents only.
			GuiCommands.add(UiCommand.PROP_SET_PASSWORD_EDIT, getTarget(), getIndex(), getBooleanValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * set the multi line word wrap scroll
	 */
	private void onMultilineWordWrapScroll() {
		try {
			if (parentType != 'C') {
				throw new Exception("in Property.onMultilineWordWrapScroll()");
			}
			// The scroll number is sent at slot 0 rather than the current row.
			GuiCommands.add(UiCommand.PROP_SET_MULTILINE_WORDWRAP_SCROLL, getTarget(), 0, getIntValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * vertical multi line scroll
	 */
	private void onMultilineVerticalScroll() {
		try {
			if (parentType != 'C') {
				throw new Exception("in Property.onMultilineVerticalScroll()");
			}
			// The boolean is sent at slot 0 rather than the current row.
			GuiCommands.add(UiCommand.PROP_SET_MULTILINE_VERTICAL_SCROLL, getTarget(), 0, getBooleanValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Allow new line in multi line edit control
	 */
	private void onMultilineAllowCR() {
		try {
			if (parentType != 'C') {
				throw new Exception("in Property.onMuliLineAllowCR()");
			}
			// The boolean is sent at the current row.
			GuiCommands.add(UiCommand.PROP_SET_MULTILINE_ALLOW_CR, getTarget(), getIndex(), getBooleanValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Set control style 3D
	 */
	private void onStyle3D() {
		try {
		    if (parentType != 'C') {
		        throw new Exception("in Property.onMultilineVerticalScroll()");
		    }

		    // only some control types (by their ordinal) get the style
		    switch (((ControlBase) parent).getType().ordinal()) {
		        case 1:
		        case 2:
		        case 3:
		        case 10:
		        case 11:
		        case 23:
		            break;
		        default:
		            return;
		    }
		    // Only the listed type ordinals reach this point, other types return silently, and a
		    // failing command is ignored.
		    try {
		        GuiCommands.add(UiCommand.PROP_SET_STYLE_3D, getTarget(), getIndex(), getIntValue());
		    } catch(Exception e) {
		        // do nothing, just don't set
		    }
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Set check box main style
	 */
	private void onCheckboxMainStyle() {
		try {
			if (parentType != 'C') {
				throw new Exception("in Property.onMultilineVerticalScroll()");
			}
			// The style number is sent unchanged at the current row.
			GuiCommands.add(UiCommand.PROP_SET_CHECKBOX_MAIN_STYLE, getTarget(), getIndex(), getIntValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Set the border of the control
	 */
	private void onBorder() {
		try {
			ControlBase ctrl;

			if (parentType != 'C') {
				return;
			}

			// Only the listed type ordinals accept a border; any other throws, and the row is the
			// current display line.
			ctrl = (ControlBase) parent;

			// only some control types (by their ordinal) have a border
			switch (ctrl.getType().ordinal()) {
			case 4:
			case 5:
			case 8:
			case 10:
			case 11:
			case 12:
			case 13:
			case 15:
			case 17:
			case 21:
			case 22:
				break;
			default:
				throw new Exception("in Property.onBorder()");
			}
			// The evaluated boolean goes to the target at the control's current display line.
			GuiCommands.add(UiCommand.PROP_SET_BORDER, getTarget(), ctrl.getDisplayLine(false), getBooleanValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Form minimized box visible/hidden property
	 */
	private void onMinBox() {
		try {
			if (parentType != 'F') {
				throw new Exception("in Property.onMinBox()");
			}
			// Form-level switch sent without a row index.
			GuiCommands.add(UiCommand.PROP_SET_MINBOX, getTarget(), getBooleanValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Form maximized box visible/hidden property
	 */
	private void onMaxBox() {
		try {
			if (parentType != 'F') {
				throw new Exception("in Property.onMaxBox()");
			}
			// Form-level switch sent without a row index.
			GuiCommands.add(UiCommand.PROP_SET_MAXBOX, getTarget(), getBooleanValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// ===========================================================================================

	/**
	 * Form control box visible/hidden property
	 */
	private void onSystemMenu() {
		try {
			if (parentType != 'F') {
				throw new Exception("in Property.onSystemMenu()");
			}
			// Form-level switch sent without a row index.
			GuiCommands.add(UiCommand.PROP_SET_SYSTEM_MENU, getTarget(), getBooleanValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	// ===========================================================================================
	/**
	 * Set startup position
	 */
	private void onStartupPosition() {
		try {
			GuiEnums.WindowPosition pos;
			GuiEnums.WindowPosition pos1;

			if (parentType != 'F') {
				throw new Exception("in Property.onSystemMenu()");
			}
			pos = GuiEnums.WindowPosition.fromValue(getIntValue());

			// An embedded form cannot center on the desktop and is set to CUSTOMIZED instead.
			if (pos == GuiEnums.WindowPosition.WIN_POS_CENTERED_TO_DESKTOP && ((GuiForm) parent).isEmbedded())
				pos = GuiEnums.WindowPosition.WIN_POS_CUSTOMIZED;

			// With no current form, CENTERED_TO_MAGIC falls back to CENTERED_TO_PARENT, which then
			// becomes CENTERED_TO_DESKTOP below if this form has no parent form.
			if (pos == GuiEnums.WindowPosition.WIN_POS_CENTERED_TO_MAGIC &&
				(ClientManager.getCurrentForm()) == null)
				pos = GuiEnums.WindowPosition.WIN_POS_CENTERED_TO_PARENT;

			// without a parent form, centered to parent becomes centered to desktop
			pos1 = pos == GuiEnums.WindowPosition.WIN_POS_CENTERED_TO_PARENT &&
				((GuiForm) parent).getParentForm() == null ?
					GuiEnums.WindowPosition.WIN_POS_CENTERED_TO_DESKTOP : pos;

			GuiCommands.add(UiCommand.PROP_SET_STARTUP_POSITION, getTarget(), 0, pos1);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * show full table row
	 */
	private void onShowFullRow() {
		try {
			if (parentType != 'C') {
				throw new Exception("in Property.onShowFullRow()");
			}

			// Control-level switch sent without a row index.
			GuiCommands.add(UiCommand.PROP_SHOW_FULL_ROW, getTarget(), getBooleanValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Show or hide the scrollbar of the control
	 */
	private void onShowScrollbar() {
		try {
			if (parentType != 'C') {
				throw new Exception("in Property.onShowScrollbar()");
			}

			boolean bShow = getBooleanValue();
			// Control-level switch sent without a row index.
			GuiCommands.add(UiCommand.PROP_SHOW_SCROLLBAR, getTarget(), bShow);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	// ===========================================================================================

	/**
	 * column divider visible/hidden property
	 */
	private void onColumnDivider() {
		try {
			if (parentType != 'C') {
				throw new Exception("in Property.onColumnDivider()");
			}
			// Control-level switch sent without a row index.
			GuiCommands.add(UiCommand.PROP_COLUMN_DIVIDER, getTarget(), getBooleanValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// ===========================================================================================

	/**
	 * line divider visible/hidden property
	 */
	private void onLineDivider() {
		try {
			if (parentType != 'C') {
				throw new Exception("in Property.onLineDivider()");
			}
			// Control-level switch sent without a row index.
			GuiCommands.add(UiCommand.PROP_LINE_DIVIDER, getTarget(), getBooleanValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// ===========================================================================================

	/**
	 * Update row highlighting type
	 */
	private void onRowHighlightType() {
		try {
			if (parentType != 'C') {
				throw new Exception("in Property.onRowHighLightType()");
			}
			// The highlight style number is sent at slot 0.
			GuiCommands.add(UiCommand.PROP_ROW_HIGHLITING_STYLE, getTarget(), 0, getIntValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// ===========================================================================================

	/**
	 * line width
	 */
	private void onLineWidth() {
		try {
			if (parentType != 'C') {
				throw new Exception("in Property.onLineWidth()");
			}
			String temp;

			// Only the first character is sent; a null value sends nothing and an empty one
			// throws.
			temp = getValue();
			if (temp != null) {
				GuiCommands.add(UiCommand.PROP_SET_LINE_WIDTH, getTarget(), getIndex(), temp.charAt(0));
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * line style
	 */
	private void onLineStyle() {
		try {
			if (parentType != 'C') {
				throw new Exception("in Property.onLineStyle()");
			}

			// The line style number is sent at the current row.
			GuiCommands.add(UiCommand.PROP_SET_LINE_STYLE, getTarget(), getIndex(), getIntValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Static Type - sets the line direction
	 */
	private void onStaticType() {
		try {
			ControlBase ctrl;

			if (parentType != 'C') {
				throw new Exception("in Property.onStaticType()");
			}

			ctrl = (ControlBase) parent;
			// Tables and trees only: bit 0x10 set gives ascending and clear gives descending, so
			// 0x11 gives ASC and 0x01 gives DES.
			if (ctrl.isTableOrTree()) {
				GuiEnums.SortOrder sortMode;
				if ((getIntValue() & 0x10) != 0) {
					sortMode = GuiEnums.SortOrder.ASC;
				} else {
					sortMode = GuiEnums.SortOrder.DES;
				}
				GuiCommands.add(UiCommand.PROP_SET_LINE_DIRECTION, getTarget(), getIndex(), sortMode.getValue());
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Selection Mode property of control
	 */
	private void onSelectionMode() {
		try {
			if (parentType != 'C') {
				throw new Exception("in Property.onSelectionMode()");
			}
			// The selection mode number is sent at the current row.
			GuiCommands.add(UiCommand.PROP_SET_SELECTION_MODE, getTarget(), getIndex(), getIntValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// ===========================================================================================

	/**
	 * show tree buttons
	 */
	private void onShowButtons() {
		try {
			if (parentType != 'C') {
				throw new Exception("in Property.onShowButtons()");
			}

			// Control-level switch sent without a row index.
			GuiCommands.add(UiCommand.PROP_SHOW_BUTTONS, getTarget(), getBooleanValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * show tree lines at root
	 */
	private void onLinesAtRoot() {
		try {
			if (parentType != 'C') {
				throw new Exception("in Property.onLinesAsRoot()");
			}

			// Control-level switch sent without a row index.
			GuiCommands.add(UiCommand.PROP_LINES_AT_ROOT, getTarget(), getBooleanValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Update the form border style according to the border and window type
	 */
	private void onWindowType() {
		try {
			if (parentType != 'F') {
				throw new Exception("in Property.onWindowType()");
			}
			GuiForm form = getWindow();
			GuiEnums.FormBorderStyle borderStyle = GuiEnums.FormBorderStyle.FORM_BORDER_STYLE_NONE;
			// Subforms get no border command. Otherwise the border comes from id 64 and the
			// floating flag from id 26, and a floating form with no border is given a thin one.
			if (!form.isSubForm()) {
				GuiEnums.BorderType border = GuiEnums.BorderType.fromValue(parent.getProp(64).getIntValue());
				boolean floatSize = parent.getProp(26).getBooleanValue();
				GuiEnums.WindowType windowType = form.getWindowType();
				GuiEnums.BorderType newBorder = border;

				// a floating form without border gets a thin border
				if (floatSize && border == GuiEnums.BorderType.BORDER_TYPE_NONE) {
					newBorder = GuiEnums.BorderType.BORDER_TYPE_THIN;
				}
				// Thin maps to a fixed style and thick to a sizable one, each with the tool-window
				// variant for TOOL windows; none stays NONE.
				switch (newBorder) {
				case BORDER_TYPE_NONE:
					borderStyle = GuiEnums.FormBorderStyle.FORM_BORDER_STYLE_NONE;
					break;

				case BORDER_TYPE_THIN:
					borderStyle = windowType == GuiEnums.WindowType.TOOL ? GuiEnums.FormBorderStyle.FORM_BORDER_STYLE_FIXED_TOOL_WINDOW
							: GuiEnums.FormBorderStyle.FORM_BORDER_STYLE_FIXED_SINGLE;
					break;

				case BORDER_TYPE_THICK:
					borderStyle = windowType == GuiEnums.WindowType.TOOL ? GuiEnums.FormBorderStyle.FORM_BORDER_STYLE_SIZABLE_TOOL_WINDOW
							: GuiEnums.FormBorderStyle.FORM_BORDER_STYLE_SIZABLE;
					break;

				default:
					break;
				}

				GuiCommands.add(UiCommand.PROP_SET_FORM_BORDER_STYLE, getTarget(), 0, borderStyle);
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * set the right to left orientation of the control
	 */
	private void onRightToLeft() {
		try {
			if (parentType != 'C') {
				return;
			}

			ControlBase ctrl = (ControlBase) parent;
			// The listed types get the direction, except text controls with a numeric picture;
			// tables are accepted without a command, and any other type throws.
			switch (ctrl.getType()) {
			case CTRL_TYPE_BUTTON:
			case CTRL_TYPE_LABEL:
			case CTRL_TYPE_TEXT:
			case CTRL_TYPE_TREE:
			case CTRL_TYPE_CHECKBOX:
			case CTRL_TYPE_RADIO:
			case CTRL_TYPE_COMBO:
			case CTRL_TYPE_LIST:
			case CTRL_TYPE_RICH_EDIT:
			case CTRL_TYPE_RICH_TEXT:
			case CTRL_TYPE_GROUP:
			case CTRL_TYPE_TAB: {
				try {
					// numeric text controls are skipped
					if ((ctrl.getType() != GuiEnums.ControlType.CTRL_TYPE_TEXT) || ctrl.getPicture().getType() != DataTypes.FieldType.NUMERIC) {
						GuiCommands.add(UiCommand.PROP_SET_RIGHT_TO_LEFT, getTarget(), getIndex(), getBooleanValue());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			case CTRL_TYPE_TABLE:
				break;
			default:
				throw new AndroidException("in Property.onRighToLeft()");

			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * apply the style settings, ignoring errors
	 */
	private void onNoActionBd() {
		try {
			// Errors from the style settings are printed rather than rethrown.
			applyStyleSettings();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * apply the style settings of the property value
	 */
	private void applyStyleSettings() {
		try {
			// Each token splits on '=' into name and value; tokens without '=' are skipped and
			// names that parse to no listed case are ignored, so 'borderwidth=2' reaches
			// setBorderWidth with '2' if parse maps it to BORDERWIDTH.
			String[] styles = getStyleTokens();
			String[] styleAttributes;
			String sattr, sval;
			GuiEnums.ControlProperty cp;

			for (String style : styles) {
				styleAttributes = style.split("=");
				// Parts after a second '=' are dropped.
				if (styleAttributes.length >= 2) {
					sattr = styleAttributes[0];
					sval = styleAttributes[1];

					cp = GuiEnums.ControlProperty.parse(sattr);

					switch (cp) {
					case ORIENTATION:
						setOrientation(sval);
						break;

					case BORDERCOLOR:
						setBorderColor(sval);
						break;

					case CORNERRADIUS:
						setCornerRadius(sval);
						break;

					case BORDERWIDTH:
						setBorderWidth(sval);
						break;

					case BORDERFOCUSCOLOR:
						setBorderFocusColor(sval);
						break;

					case BORDERFOCUSWIDTH:
						setBorderFocusWidth(sval);
						break;

                    case PICKER:
                        setUsePicker(sval);
                        break;

                    case EDITDIALOG:
                        setUseEditDialog(sval);
                        break;

					default:
						break;
					}
				}
			}// for
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * creates array of simple style settings strings in format: "SETTINGNAME=SETTINGVALUE"
	 * 
	 * @return
	 */
	public String[] getStyleTokens() {
		// Spaces are removed and the text lower-cased before splitting on commas, so 'BorderWidth
		// = 2, CornerRadius=4' gives 'borderwidth=2' and 'cornerradius=4'; values are lower-cased
		// too.
		String styleSettings = Log.translate(getValue());
		/* remove spaces */
		styleSettings = styleSettings.replace(" ", "");
		/* setting names are case insensitive */
		styleSettings = styleSettings.toLowerCase();
		String[] styles = styleSettings.split(",");
		return styles;
	}

	/**
	 * Set the orientation of the form
	 */
	private void setOrientation(String value) {
		try {
			// Only forms send orientation, to parent directly and at slot 0.
			if (parentType == 'F') {
				GuiCommands.add(UiCommand.PROP_SET_ORIENTATION, parent, 0, value, 0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set the title bar colors of the control
	 */
	private void setTitleBarColor(String value) {
		try {
			GuiEnums.TableSource appl = GuiEnums.TableSource.APPL_TBL;
			// The value is a colour index: 0 sends nothing, a non-number is printed and ignored,
			// and background and foreground come from the same index.
			int colorIndex = Integer.parseInt(value);

			if (colorIndex != 0) {
				MgColor backColor = ClientManager.getEnvironmentEntry(appl).getBackgroundColor(colorIndex);
				GuiCommands.add(UiCommand.PROP_SET_TITLE_BAR_COLOR_BACKGROUND, getTarget(), getIndex(), backColor);
				MgColor foreColor = ClientManager.getEnvironmentEntry(appl).getForegroundColor(colorIndex);
				GuiCommands.add(UiCommand.PROP_SET_TITLE_BAR_COLOR_FOREGROUND, getTarget(), getIndex(), foreColor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set the title colors of the control
	 */
	private void setTitleColor(String value) {
		try {
			GuiEnums.TableSource appl = GuiEnums.TableSource.APPL_TBL;
			int colorIndex = Integer.parseInt(value);

			if (colorIndex != 0) {
				MgColor backColor = ClientManager.getEnvironmentEntry(appl).getBackgroundColor(colorIndex);
				GuiCommands.add(UiCommand.PROP_SET_TITLE_COLOR_BGCOLOR, getTarget(), getIndex(), backColor);
				MgColor foreColor = ClientManager.getEnvironmentEntry(appl).getForegroundColor(colorIndex);
				GuiCommands.add(UiCommand.PROP_SET_TITLE_COLOR_FGCOLOR, getTarget(), getIndex(), foreColor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set the swipe refresh property of the control
	 */
	private void setSwipeRefresh(String value) {
		try {
			// The value is parsed as an integer and sent unchanged; a non-number is printed and
			// nothing is sent.
			int swipeRefresh = Integer.parseInt(value);
			GuiCommands.add(UiCommand.PROP_SWIPE_REFRESH, getTarget(), getIndex(), swipeRefresh);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set the border color property of the control
	 */
	private void setBorderColor(String value) {
		try {
			GuiEnums.TableSource appl = GuiEnums.TableSource.APPL_TBL;
			MgColor color;
			int colorIndex;

			// The border colour uses the foreground entry of the index; 0 sends nothing.
			colorIndex = Integer.parseInt(value);

			if (colorIndex != 0) {
				color = ClientManager.getEnvironmentEntry(appl).getForegroundColor(colorIndex);
				GuiCommands.add(UiCommand.PROP_SET_BORDER_COLOR, getTarget(), getIndex(), color);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set the corner radius property of the control
	 */
	private void setCornerRadius(String value) {
		try {
			int cornerRadius;
			// A non-number is printed and nothing is sent.
			cornerRadius = Integer.parseInt(value);
			GuiCommands.add(UiCommand.PROP_SET_CORNER_RADIUS, getTarget(), getIndex(), cornerRadius);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set the border width property of the control
	 */
	private void setBorderWidth(String value) {
		try {
			int borderWidth;
			// A non-number is printed and nothing is sent.
			borderWidth = Integer.parseInt(value);
			GuiCommands.add(UiCommand.PROP_SET_BORDER_WIDTH, getTarget(), getIndex(), borderWidth);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set the border focus color property of the control
	 */
	private void setBorderFocusColor(String value) {
		try {
			GuiEnums.TableSource appl = GuiEnums.TableSource.APPL_TBL;
			MgColor color;
			int colorIndex;

			colorIndex = Integer.parseInt(value);

			if (colorIndex != 0) {
				// Focus colour uses the foreground entry, like setBorderColor.
				color = ClientManager.getEnvironmentEntry(appl).getForegroundColor(colorIndex);
				GuiCommands.add(UiCommand.PROP_SET_BORDER_FOCUS_COLOR, getTarget(), getIndex(), color);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Set the border focus width property of the control
	 */
	private void setBorderFocusWidth(String value) {
		try {
			int borderFocusWidth;
			// A non-number is printed and nothing is sent.
			borderFocusWidth = Integer.parseInt(value);
			GuiCommands.add(UiCommand.PROP_SET_BORDER_FOCUS_WIDTH, getTarget(), getIndex(), borderFocusWidth);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set the use picker property of the control
	 */
    private void setUsePicker(String value) {
        try {
            int usePicker;
            // A non-number is printed and nothing is sent.
            usePicker = Integer.parseInt(value);
            GuiCommands.add(UiCommand.PROP_USE_PICKER, getTarget(), getIndex(), usePicker);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set the use editdialog property of the control
     */
    private void setUseEditDialog(String value) {
        try {
            int useEditDialog;
            // Receives '1' or '0' from the id 670 case, or the value text from a style token.
            useEditDialog = Integer.parseInt(value);
            GuiCommands.add(UiCommand.PROP_USE_EDITDIALOG, getTarget(), getIndex(), useEditDialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Set the accessibility text of the control
	 */
	private void setAccessibilityText(String value) {
		try {
			ControlBase ctrl = (ControlBase) getTarget();
			// The evaluated value is translated and sent as text; the cast needs the target to be
			// a control.
			String text = Log.translate(getValue());
			GuiCommands.add(UiCommand.PROP_ACCESSIBILITY_TEXT, getTarget(), getIndex(), text, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set the hint of the control
	 */
	private void setHint(String value) {
		try {
			ControlBase ctrl = (ControlBase) getTarget();
			// The evaluated value is translated and sent as the hint text; errors are printed.
			String text = Log.translate(getValue());
			GuiCommands.add(UiCommand.PROP_HINT, getTarget(), getIndex(), text, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set the hint color of the control, if the color index is in the color table
	 */
	private void onHintColor() {
		try {
			GuiEnums.TableSource appl = GuiEnums.TableSource.APPL_TBL;
			int colorIndex = getIntValue();
			// The index must be above 0 and below the table's count; other indexes send nothing.
			if (colorIndex > 0 && colorIndex < ClientManager.getEnvironmentEntry(appl).getCount()) {
				MgColor color = ClientManager.getEnvironmentEntry(appl).getForegroundColor(colorIndex);
				GuiCommands.add(UiCommand.PROP_SET_HINT_COLOR, getTarget(), getIndex(), color);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setKeyboard(String value) {
		// The enum text from the id 673 case is sent unchanged.
		GuiCommands.add(UiCommand.PROP_SET_KEYBOARD, getTarget(), getIndex(), value);
	}

	private void setReturnKey(String value) {
		GuiCommands.add(UiCommand.PROP_SET_RETURN_KEY, getTarget(), getIndex(), value);
	}

	private void setKeyboardAllowSuggestions(String value) {
		GuiCommands.add(UiCommand.PROP_SET_KEYBOARD_ALLOW_SUGGESTIONS, getTarget(), getIndex(), value);
	}

	/**
	 * YES gives 1; NO and any other constant give 0.
	 */
	private int toYesNoValue(YesNoDefault yesNo) {
		switch (yesNo) {
		case YES:
			return 1;
		case NO:
			return 0;
		default:
			return 0;
		}
	}
	
	// ===========================================================================================

	private void onNoActionJ() {}

	private void onNoActionAT() {}

	private void onNoActionAU() {}

	private void onNoActionAZ() {}

	private void onNoActionAm() {}

	/** the value the property had when it was read from the server */
	public String getOriginalValue() {
		// Falls back to the current stored value when no initial value was recorded.
		return initialValue != null ? initialValue : value;
	}

	/** the value as stored, without evaluating the property's expression */
	public String getRawValue() {
		// No evaluation, so this may differ from getValue for properties with an expression.
		return value;
	}

	public boolean getValueBoolean() {
		return getBooleanValue();
	}

	public int getValueInt() {
		return getIntValue();
	}

	public boolean isExpression() {
		return hasExpression();
	}

	/** the property is one of the per-item layout properties */
	public boolean isLayoutFlag() {
		return isLayoutProperty(id);
	}

	/**
	 * true for the properties that hold a value per row in trees and tables: the
	 * layout properties and the visible (61), enabled (62), font (50) and color (51)
	 * properties
	 */
	public static boolean isRowDependent(int propId) {
		// Adds ids 50, 51, 61 and 62 to the set that isLayoutProperty accepts.
		return isLayoutProperty(propId) || propId == 50 || propId == 51 || propId == 61 || propId == 62;
	}

	/** marks a property of the host as changed, so the next refresh sends it to the view */
	public static void markForUpdate(GuiHost host, int propId) {
		// A null host or a missing property is ignored; the property is found through
		// getControlInfo.
		Property prop = host != null ? host.getControlInfo(propId) : null;
		if (prop != null)
			prop.dirty = true;
	}

	/** the bounds of a form from its x (21), y (22), width (23) and height (24) properties */
	public static Rect2 toFlag(GuiForm form) {
		// Unlike getBounds, this reads evaluated values through getIntValue and does no pixel
		// conversion.
		return new Rect2(intProp(form, 21), intProp(form, 22), intProp(form, 23), intProp(form, 24));
	}

	private static int intProp(GuiForm form, int propId) {
		Property prop = form.getPropById(propId);
		// A missing property counts as 0.
		return prop != null ? prop.getIntValue() : 0;
	}

	public static boolean isLayoutProperty(int propId) {
		// These seven ids get per-item slots in repeaters; initSlots and getIndex test them.
		if ((propId == 56) ||
				(propId == 82) ||
				(propId == 290) ||
				(propId == 315) ||
				(propId == 256) ||
				(propId == 257) ||
				(propId == 258)) {
			return true;
		} else {
			return false;
		}
	}

	private void onNoActionBa() {}

	private void onNoActionBb() {}

	private void onNoActionBc() {}

	private void onRepeaterMode(int idx) {}

	/**
	 * convert 0/1 to "N"/"Y"
	 */
	private String toYesNoText(int value) {
		// Any other number gives an empty string.
		String ret = "";
		switch (value) {
		case 0:
			ret = "N";
			break;
		case 1:
			ret = "Y";
			break;
		default:
			break;
		}
		return ret;
	}

	public void onNoActionAZ2() {}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to the type variable is erased at runtime, so the original throwable is
		// rethrown unchanged without being declared; the RuntimeException return type lets callers
		// write 'throw sneakyThrow(e)', and the method does not return normally.
		throw (T) thrown;
	}
}
