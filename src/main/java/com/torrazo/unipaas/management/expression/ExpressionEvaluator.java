package com.torrazo.unipaas.management.expression;

import android.graphics.BitmapFactory;

import com.prirara.java.elemnts.TextUtils;
import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.GuiCommands;
import com.torrazo.unipaas.Log;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.low.ImageUtils;
import com.torrazo.unipaas.management.data.PackedDecimal;
import com.torrazo.unipaas.management.data.TaskField;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.GuiForm;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.gui.ValidationDetails;
import com.torrazo.unipaas.management.task.AbstractTask;
import com.torrazo.unipaas.management.task.TaskInfo;
import com.torrazo.util.DataTypes;
import com.torrazo.util.DataTypes.FieldType;
import com.torrazo.util.StringUtils2;

import java.io.File;
import java.io.IOException;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;

/**
 * Base class for expression evaluation. Holds the task context and implements
 * GUI-related functions; the remaining evaluation methods are defined by the
 * concrete subclasses.
 */
public abstract class ExpressionEvaluator {

	protected Task context;

	// ////////////////////////////////////////////////////////////////////////////////
	// Getters/Setters
	// ////////////////////////////////////////////////////////////////////////////////

	public Task getContext() {
		return context;
	}

	public void setContext(Task task) {
		context = task;
	}

	/** Looks up a control on the form by the given text; the result is always zero. */
	protected void evalSetTitle(ExpValue res, ExpValue txtExp) {
		GuiForm rootMainForm = ((Task)context).getForm();
		if (rootMainForm != null) {
			rootMainForm.getControlByName(txtExp.asString());
		}
		// The control lookup has no visible effect on the result, which is always 0.
		setNumericValue(res, 0, FieldType.NUMERIC);
	}

	/**
	 * Returns one of the click properties of the form (opcodes 189 - 192), converted to form units; -1 if there is no
	 * form or the opcode is unknown.
	 * 
	 * @throws Exception
	 */
	protected void loadMenuState(ExpValue res, int opcode) throws Exception {
		res.setType(DataTypes.FieldType.NUMERIC);
		res.numeric = new PackedDecimal();

		// The value stays -1 when there is no form or the opcode is outside 189 to 192. Even
		// indices of the click property use true as the second toUom argument and odd indices use
		// false.
		int valueToReturn = -1;
		Task task = (Task)context;
		GuiForm form = task.getForm();
		if (form != null) {

			switch (opcode) {
			case 189:
				valueToReturn = form.toUom(ClientManager.getClickProp(0), true);
				break;
			case 190:
				valueToReturn = form.toUom(ClientManager.getClickProp(1), false);
				break;
			case 191:
				valueToReturn = form.toUom(ClientManager.getClickProp(2), true);
				break;
			case 192:
				valueToReturn = form.toUom(ClientManager.getClickProp(3), false);
				break;
			default:
				break;
			}

		}

		res.numeric.setInt(valueToReturn);
	}

	/** Does nothing here; subclasses may override. */
	protected void evalTypedValue(ExpValue res, FieldType fT) {
	}

	/** Does nothing here; subclasses may override. */
	protected void evalArray(ExpValue res, ExpValue[] args) {
	}

	/**
	 * Returns the selection bound of the given child task for the given column and search string.
	 */
	protected void evalLookup(ExpValue res, ExpValue str, ExpValue flag, int columnNum) {
		// A null child number or search string gives a null numeric result, and no lookup is made.
		if (flag.numeric == null || str.text == null) {
			setNullValue(res, FieldType.NUMERIC);
			return;
		}

		String strToSearch = str.text;
		strToSearch = StringUtils2.truncateAt(strToSearch, strToSearch.length());

		int onScreenRecordNum = ClientManager.getSelectionBound(getChildItem(flag.numeric.toInteger()), columnNum, strToSearch);
		setNumericValue(res, onScreenRecordNum, FieldType.NUMERIC);
	}

	/**
	 * Returns the current input text and, for a non-null alpha or unicode argument, displays it and sets it as the new
	 * input text.
	 */
	protected void evalEditCopy(ExpValue res, ExpValue beString) {
		res.setType(DataTypes.FieldType.UNICODE);
		res.setText(ClientManager.getInputText());
		res.setNull(false);
		if ((beString.type == DataTypes.FieldType.ALPHA) || (beString.type == DataTypes.FieldType.UNICODE)) {
			if (!beString.nullFlag) {
				String text = beString.text;
				Task task = (Task)context;
				ClientManager.displayText(task, text, false );
				ClientManager.setInputText(text);
			}
		}

	}

	/**
	 * Refreshes the form of the given child task (500000 means the current one).
	 */
	protected void evalRefreshControl(ExpValue res, ExpValue recordNumber) {
		if (recordNumber.numeric == null) {
			setNullValue(res, FieldType.NUMERIC);
			return;
		}

		int recordNum = recordNumber.numeric.toInteger();
		AbstractTask taskForRefresh = (AbstractTask)context;

		// Only indices from 0 to getChildCount() - 1, or 500000, are refreshed. Any other number
		// is ignored, yet the result is still 0.
		if ((recordNum >= 0 && recordNum < taskForRefresh.getChildCount()) || recordNum == 500000) {
			GuiForm form = getChildItem(recordNum).getForm();
			if (form != null) {
				form.refresh();
			}
		}

		setNumericValue(res, 0, FieldType.NUMERIC);
	}

	/**
	 * Applies the cursor type given by the numeric argument.
	 * 
	 * @param result
	 * @param recordNumber
	 */
	protected void evalIsVisible(ExpValue result, ExpValue recordNumber) {
		if (recordNumber.numeric == null) {
			setNullValue(result, FieldType.BOOLEAN);
			return;
		}

		int recordNumberVal = recordNumber.numeric.toInteger();
		GuiEnums.CursorType cursorType = GuiEnums.CursorType.fromValue(recordNumberVal);
		result.boolValue = GuiCommands.setCursor(cursorType);
		result.type = FieldType.BOOLEAN;
	}

	/**
	 * Returns the X, Y, W or H metric of the given child task's form.
	 * 
	 * @param res
	 * @param recordNumber
	 * @param alignmentAspect
	 */
	protected void evalFindAlignment(ExpValue res, ExpValue recordNumber, ExpValue alignmentAspect) {
		if (recordNumber.numeric == null || alignmentAspect.text == null) { 
			setNullValue(res, DataTypes.FieldType.NUMERIC);
			return;
		}

		int recordNum = recordNumber.numeric.toInteger();

		// The result defaults to 0 for every path that does not find a metric.
		setNumericValue(res, 0, DataTypes.FieldType.NUMERIC);

		if (recordNumber.numeric.isZero() || recordNum != 0) {
			int numLen = alignmentAspect.text.length();
			Task parentTask = (Task)context;
			// The aspect must be exactly one character, and the record number must be a valid
			// child index or 500000, which stands for the context's own task.
			if (((recordNum >= 0 && recordNum < parentTask.getChildCount()) || recordNum == 500000) && numLen == 1) {
				char ddType = Character.toUpperCase(alignmentAspect.text.charAt(0));
				AbstractTask taskForRefresh = getChildItem(recordNum);
				// A main task that isSupported accepts, or a task without a form, gets an explicit
				// zero. An aspect letter other than X, Y, W or H also leaves zero, from the
				// earlier setNumericValue.
				if (taskForRefresh != null && taskForRefresh.getForm() != null
						&& (!taskForRefresh.isMainFlag() || !isSupported(taskForRefresh))) {
					if ((ddType == 'X' || ddType == 'Y' || ddType == 'W' || ddType == 'H')) {
						int metric = ClientManager.getCaretPosition(taskForRefresh.getForm(), ddType);
						res.numeric.setInt(metric);
					}
				} else {
					res.numeric.setZero();
				}
			}
		}
	}

	/**
	 * Checks the top visible form: for opcode 193 its state must be zero, otherwise it must be top level.
	 * @return 
	 */
	protected boolean isCommandEnabled(int opcode) {
		boolean ret;
		Task currTask = (Task)this.context;

		ret = false;
		GuiForm tc = null;


		int mode = 1;

		// Opcode 194 maps to mode 2 and 193 to mode 3. Every other opcode, including 194, ends up
		// in the isTopLevel branch.
		if (opcode == 194) {
			mode = 2;
		} else if (opcode == 193) {
			mode = 3;
		}

		if (currTask.getForm() != null) {
			tc = currTask.getForm().getTopVisibleForm();
		}
		// Without a form, or without a top visible form, the result is false.
		if (tc != null) {

			// opcode 193
			if (mode == 3) {
				ret = (tc.getState() == 0);
			} else {
				ret =  tc.isTopLevel();
			}
		}
		return ret;
	}

	/**
	 * Returns the client label, or an empty string.
	 * 
	 * @param result
	 */
	protected void evalGetSystemText(ExpValue result) {
		String systemText = ClientManager.getClientLabel();

		// A null label is normalized to "", so the result text is never null.
		if (TextUtils.isEmpty(systemText)) {
			systemText = "";
		}

		result.text = systemText;
		result.type = FieldType.ALPHA;
	}

	/**
	 * Returns the text of the given task item.
	 * 
	 * @param result
	 * @param taskId
	 */
	protected void evalGetItemText(ExpValue result, ExpValue taskId) {
		Task parentTask = (Task)context;
		result.type = FieldType.ALPHA;
		result.text = "";
		// The task id must have a non-null numeric. A negative id below the child count reaches
		// getTextAt unchecked.
		int tmpTaskId = taskId.numeric.toInteger();
		String taskTextName = "";

		if (tmpTaskId == 500000) {
			AbstractTask taskForRefresh = getChildItem(tmpTaskId);
			if (taskForRefresh != null) {
				taskTextName = taskForRefresh.getTextAt(0);
			}
		} else if (tmpTaskId < parentTask.getChildCount()) {
			taskTextName = parentTask.getTextAt(tmpTaskId);

		}

		if (!TextUtils.isEmpty(taskTextName)) {
			result.text = taskTextName;
		}
	}

	protected abstract TaskInfo getRuntime();

	/**
	 * Appends pairs of (value, picture) as formatted text, separated by tabs, followed by a line break.
	 * 
	 * @param params
	 * @return
	 */
	protected boolean evalWriteLine(ExpValue[] params) {
		int i;
		// Arguments are consumed in (value, picture) pairs. With an odd count the last argument is
		// ignored; for example, with 5 arguments only i = 0 and i = 2 are used.
		for (i = 0; i < (params.length - 1); i = i + 2) {
			if (params[i].nullFlag || params[(i + 1)].nullFlag) {
				continue;
			}

			if (params[(i + 1)].getType() == FieldType.ALPHA || params[(i + 1)].getType() == FieldType.UNICODE) {
				// The tab is decided by the index, not by output already written. If the first
				// pair is skipped as null, the second pair is still preceded by a tab.
				if (i > 0) {
					ClientManager.appendText("\t");
				}
				// expression
				String exp = params[i].asString();
				// picture
				Picture pic = new Picture(params[(i + 1)].text, params[i].getType(), this.context.getCompIdx()) ;
				String text = FieldFormatter.getInstance().formatValueWithFlags(exp,
						null, pic, false, this.context.getCompIdx(), false);
				ClientManager.appendText(text);
			}
		}
		// The line break is always appended, even when every pair was skipped.
		ClientManager.appendText("\r\n");
		return true;
	}

	/**
	 * Returns the result of flushing the text buffer.
	 * 
	 * @param result
	 */
	protected void evalGetBoolean(ExpValue result) {
		result.type = FieldType.BOOLEAN;
		result.nullFlag = false;
		result.boolValue = ClientManager.flushTextBuffer();
	}

	/**
	 * Returns the status text; null if it is empty.
	 * 
	 * @param result
	 */
	protected void evalGetStringSetting(ExpValue result) {
		result.type = FieldType.UNICODE;
		result.text = ClientManager.getStatusText();

		// The text is kept as it is, but an empty status is flagged as null.
		if (TextUtils.isEmpty(result.text)) {
			result.nullFlag = true;
		}
	}

	/**
	 * Returns the one-based line of the current control.
	 * 
	 * @param result
	 */
	protected void evalGetRecordNumber(ExpValue result) {
		result.setType(FieldType.NUMERIC);
		result.nullFlag = false;
		result.numeric = new PackedDecimal();
		Task currentRuntimeTask = (Task)getRuntime();

		// Only the task that is currently running may report its control line. For any other
		// context the result keeps the freshly created PackedDecimal.
		if (context.getTaskHandle() != currentRuntimeTask.getTaskHandle()) {
			return;
		}

		ControlBase ctrl = currentRuntimeTask.getCurrentPanel();

		if (ctrl == null) {
			return;
		}

		// A control that is not laid out or not visible has no screen line, so the result keeps
		// the fresh PackedDecimal.
		if (ctrl.needsLayout() && ctrl.isVisible()) {
			int currentLineInScreen = ClientManager.getControlState(ctrl);

			// control lines are zero based
			result.numeric.setInt(currentLineInScreen + 1);
		}
	}

	/**
	 * Selects a range of the current control's text and returns its length.
	 */
	protected void evalDeleteText(ExpValue result, ExpValue length, ExpValue deleted) {
		deleted.setType(FieldType.NUMERIC);
		deleted.nullFlag = false;
		deleted.numeric = new PackedDecimal();
		if (result.nullFlag || length.nullFlag) {
			return;
		}

		Task currentRuntimeTask = (Task)getRuntime();

		if (context.getTaskHandle() != currentRuntimeTask.getTaskHandle()) {
			return;
		}

		ControlBase ctrl = currentRuntimeTask.getCurrentPanel();

		int start = result.numeric.toInteger();
		int len = length.numeric.toInteger();

		// A negative length selects backwards from start. For example, start 10 and length -3
		// become start 7 and length 3.
		if (len < 0) {
			start = start + len;
			len = -len;
		}

		// Positions are one-based, so a start of zero or less selects nothing, and so does a zero
		// length.
		if ((ctrl != null) && (start > 0) && (len != 0)) {
			if (ctrl.needsLayout() && ctrl.isVisible()) {
				// get control text
				String controlText = ClientManager.getControlText(ctrl);
				int controlLength = controlText.length();

				if (start <= controlLength) {
					// The range is clipped to the end of the text. For example, with text length
					// 10, start 8 and length 5, the length becomes 3, covering characters 8 to 10.
					if ((start + len - 1) > controlLength) {
						// limit length to maximum
						len = controlLength - start + 1;
					}
					// The start is converted to the zero-based offset that selectRange takes. The
					// count written to the result is the clipped length.
					start--;

					ClientManager.selectRange(ctrl, start, len);
					deleted.numeric.setInt(len);
				}
			}
		}
	}

	/**
	 * Inserts the given text into the current control, if it accepts input.
	 * 
	 * @param text
	 * @param result
	 */
	protected void evalInsertText(ExpValue text, ExpValue result) {
		result.setType(FieldType.BOOLEAN);
		result.nullFlag = false;
		result.boolValue = false;
		// Null text leaves the result false.
		if (text.nullFlag || text.text == null) {
			return;
		}

		Task currentRuntimeTask = (Task)getRuntime();

		if (context.getTaskHandle() != currentRuntimeTask.getTaskHandle()) {
			return;
		}

		ControlBase ctrl = currentRuntimeTask.getCurrentPanel();
		String insertedText = text.text;

		// Text is inserted only into a visible, laid out, modifiable text control. In every other
		// case the result stays false.
		if (ctrl != null && ctrl.needsLayout() && ctrl.isVisible() && ctrl.isModifiable(false) && ctrl.isTextControl()) {
			result.boolValue = ClientManager.insertText(ctrl, insertedText);
		}
	}

	/**
	 * Returns the selected text of the current control; null if none.
	 * 
	 * @param result
	 */
	protected void evalGetTextValue(ExpValue result) {
		result.setType(FieldType.ALPHA);
		result.nullFlag = true;
		result.text = null;

		Task currentRuntimeTask = (Task)getRuntime();

		if (context.getTaskHandle() != currentRuntimeTask.getTaskHandle()) {
			return;
		}

		ControlBase ctrl = currentRuntimeTask.getCurrentPanel();

		if (ctrl == null) {
			return;
		}

		if (ctrl.needsLayout() && ctrl.isVisible()) {
			result.text = ClientManager.getSelectedText(ctrl);

			if (!TextUtils.isEmpty(result.text)) {
				result.nullFlag = false;
			} else {
				// An empty selection is reported as null, not as "".
				result.text = null;
				// nullFlag is true at this point
			}

		}
	}

	/**
	 * Returns the formatted text of the current control.
	 * 
	 * @param result
	 */
	protected void evalGetControlText(ExpValue result) {
		Task curRunTsk = (Task)getRuntime();
		ControlBase ctrl = null;
		if (curRunTsk != null) {
			ctrl = curRunTsk.getCurrentPanel();
		}
		if (ctrl != null && ctrl.isVisible()) {

			String controlText = ClientManager.getControlText(ctrl);
			// The display value is used when the control uses one; otherwise the stored value is
			// used.
			String dataText = (ctrl.usesDisplayValue() ? ctrl.getDisplayValue() : ctrl.getStoredValue());
			String fieldText = getFieldString(ctrl, dataText, controlText);
			ctrl.resetFormat();
			GuiEnums.ControlType ctrlType = GuiEnums.ControlType.CTRL_TYPE_TEXT;
			fieldText = ctrl.formatDisplay(fieldText);
			
			setValue(result, ctrl.getFieldType(), fieldText, null);
			result.nullFlag = (fieldText == null);
		} else {
			result.type = FieldType.ALPHA;
			result.text = "";
			result.nullFlag = false;
		}
		
	}

	/**
	 * Updates the data field of the current control with the given value.
	 * 
	 * @param result
	 */
	protected void evalUpdateField(ExpValue fieldNum, ExpValue result) {
		result.type = FieldType.BOOLEAN;
		Task curRunTsk = (Task)getRuntime();

		ControlBase ctrl = null;

		if (curRunTsk != null) {
			ctrl = curRunTsk.getCurrentPanel();
		}

		if ((ctrl == null) || !ctrl.isVisible()) {
			result.boolValue = false;
			return;
		}

		boolean updateDispatcher = true;

		// An argument of type NONE is logged and rejected. Any other type is written in its
		// asString form, which gives hex for numerics.
		if (fieldNum.type == FieldType.NONE) {
			Log.error("ExpressionEvaluator.eval_op_editset() there is no such type of variable");
			result.boolValue = false;
		} else {
			String fieldText = fieldNum.asString();
			// The blank test decides whether the field is stored as null.
			boolean isNull = ctrl.isEmptyBlank(fieldText);
		    ctrl.getDataField().updateFields(fieldText ,isNull ,updateDispatcher);
			ctrl.setChanged(true);
			result.boolValue = true;
		}
	}

	/**
	 * Evaluates an operator on a named control of the given child task.
	 */
	protected void evalIsItemEqual(ExpValue result, ExpValue recordNumExp, ExpValue fieldNumExp, ExpValue boolResult) {
		boolResult.setType(FieldType.BOOLEAN);
		boolResult.boolValue = false;

		// The child number comes from the third argument and the operator from the second, which
		// is the opposite of their parameter names.
		int recordNumber = fieldNumExp.numeric.toInteger();

		AbstractTask taskForRefresh = this.getChildItem(recordNumber);
		if (taskForRefresh == null || taskForRefresh.getForm() == null) {
			return;
		}
		int operator = recordNumExp.numeric.toInteger();
		String fieldName = result.text;
		// Trailing spaces are removed so that a padded name still matches the control name.
		fieldName = StringUtils2.trimTrailingSpaces(fieldName);
		ControlBase ctrl = taskForRefresh.getForm().getControlByName(fieldName);
		boolResult.boolValue = evalOperator(taskForRefresh, ctrl, operator);
	}

	/** Does nothing here; subclasses may override. */
	protected void evalArrayB(ExpValue res, ExpValue[] params) {

	}

	/** Does nothing here; subclasses may override. */
	protected void evalOpC(ExpValue res, ExpValue num, ExpValue num2) {

	}

	/** Does nothing here; subclasses may override. */
	protected void evalOpC4(ExpValue res, ExpValue num, ExpValue num2, ExpValue num3) {

	}

	/** Does nothing here; subclasses may override. */
	protected void evalArrayC(ExpValue res, ExpValue[] params) {

	}

	/** Does nothing here; subclasses may override. */
	protected void evalOpD(ExpValue res, ExpValue num, ExpValue num2) {

	}

	/** Does nothing here; subclasses may override. */
	protected void evalOpD4(ExpValue res, ExpValue num, ExpValue num2, ExpValue num3) {

	}

	/** Does nothing here; subclasses may override. */
	protected void evalArrayD(ExpValue res, ExpValue[] params) {

	}

	/** Does nothing here; subclasses may override. */
	protected void evalOpE(ExpValue result, ExpValue numResult, ExpValue fieldNum) {

	}

	/** Does nothing here; subclasses may override. */
	protected void evalOpE4(ExpValue result, ExpValue numResult, ExpValue str, ExpValue fieldNum) {

	}

	/** Does nothing here; subclasses may override. */
	protected void evalArrayE(ExpValue res, ExpValue[] params) {
	}

	/** Does nothing here; subclasses may override. */
	protected void evalOpF(ExpValue result, ExpValue emptyStr, ExpValue blankProp) {

	}

	/** Does nothing here; subclasses may override. */
	protected void evalOpF4(ExpValue result, ExpValue emptyStr, ExpValue blankProp, ExpValue blankMessage) {

	}

	/** Does nothing here; subclasses may override. */
	protected void evalArrayF(ExpValue res, ExpValue[] params) {
	}

	/**
	 * Always returns an empty alpha string.
	 * 
	 * @param result
	 * @param value
	 * @param fieldNum
	 * @param picture
	 */
	protected void evalGetEmptyString(ExpValue result, ExpValue value, ExpValue fieldNum, ExpValue picture) {
		picture.type = FieldType.ALPHA;
		picture.text = "";
	}

	/** Does nothing here; subclasses may override. */
	protected void evalOpI1(ExpValue res) {
	}

	/** Does nothing here; subclasses may override. */
	protected void evalOpI2(ExpValue result, ExpValue propNumber) {
	}

	/**
	 * Sets the dialog title and text of the application.
	 */
	protected void evalShowMessage(ExpValue title, ExpValue text, ExpValue retVal) { 
		retVal.setType(DataTypes.FieldType.BOOLEAN);
		retVal.setBoolValue(true);
		CoreApplication.getInstance().settDialogTitleAndText(title.getText(), text.getText());
	}

	/** Scales and saves an image (type, newWidth, maxHeight, quality, showImage, src). */
	protected void evalSaveBitmap(ExpValue type,
	                              ExpValue newWidth,
	                              ExpValue maxHeight,
	                              ExpValue quality,
	                              ExpValue showImage,
	                              ExpValue src) throws IOException, ImageReadException, ImageWriteException {

		// The flag is read before src is reset, which keeps it correct even if showImage and src
		// are the same object.
		final boolean imageSHowed = showImage.getBoolValue();

		src.setType(FieldType.ALPHA);
		src.setText("");

		String filePath = null;
		if (type.getNumeric().toInteger() == 0) {
			filePath = GuiCommands.getCapturedImagePath();
		} else if (type.getNumeric().toInteger() == 1) {
			filePath = GuiCommands.getPickedImagePath();
		}

		// An empty path is skipped as well as a null one. The source text then stays "".
		if (filePath != null && !filePath.equals("")) {
			ImageUtils.readExifOutputSet(new File(filePath), 73);

			String targetPath = null;
			if (imageSHowed) {
				targetPath = GuiCommands.getDisplayImagePath(filePath);
			}
			// When no display path is given, the captured or picked file is overwritten in place.
			if (targetPath == null || targetPath.equals("")) {
				targetPath = filePath;
			}

			// The image is decoded from the target path but rotated by the orientation read from
			// the original file. The target path is returned only when the save reports success.
			if(ImageUtils.saveScaledJpeg(ImageUtils.rotateByExif(BitmapFactory.decodeFile(targetPath),
																ImageUtils.readExifOrientation(filePath)),
																targetPath,
																newWidth.getNumeric().toInteger(),
																maxHeight.getNumeric().toInteger(),
																quality.getNumeric().toInteger())){				
				src.setText(targetPath);
			}

		}
	}

	/** Does nothing. */
	static public void evalNoOp(ExpValue num, ExpValue num2, ExpValue fieldNum) {

	}

	/** Does nothing. */
	public static void evalNoOp4(ExpValue num, ExpValue num2, ExpValue num3, ExpValue num4) {
	}

	/** Does nothing. */
	public static void evalNoOpH(ExpValue num, ExpValue num2, ExpValue num3) {
	}

	/** Does nothing. */
	public static void evalNoOpI(ExpValue num, ExpValue num2, ExpValue num3) {
	}

	/**
	 * A value within an expression.
	 */
	public static class ExpValue {
		private FieldType type;

		/** Numeric value. */
		private PackedDecimal numeric;

		/** Alpha value. */
		private String text;

		/** Boolean value. */
		private boolean boolValue;

		/** Flag that indicates that the value is a blob. */
		private boolean blob;

		/** Flag that is set when the value is assigned NONE. */
		private boolean none;

		/** Null value indicator. */
		private boolean nullFlag;

		/** The task field the value comes from. */
		private TaskField dataSource;

		public final DataTypes.FieldType getType() {
			return type;
		}

		public final void setType(DataTypes.FieldType value) {
			type = value;
		}

		public final boolean isNull() {
			return nullFlag;
		}

		public final void setNull(boolean value) {
			nullFlag = value;
		}

		public final PackedDecimal getNumeric() {
			return numeric;
		}

		public final void setNumeric(PackedDecimal value) {
			numeric = value;
		}

		/** The number of a numeric, date or time value (the same as getNumeric). */
		public final PackedDecimal getNumericValue() {
			return numeric;
		}

		public final String getText() {
			return text;
		}

		public final void setText(String value) {
			text = value;
		}

		public final boolean getBoolValue() {
			return boolValue;
		}

		public final void setBoolValue(boolean value) {
			boolValue = value;
		}

		public final boolean isBlob() {
			return blob;
		}

		public final void setBlob(boolean value) {
			blob = value;
		}

		public final boolean isNone() {
			return none;
		}

		public final void setNone(boolean value) {
			none = value;
		}

		public final TaskField getDataSource() {
			return dataSource;
		}

		public final void setDataSource(TaskField value) {
			dataSource = value;
		}

		/** The text of an alpha, unicode, blob or .NET value. */
		public final String getStringValue() {
			return text;
		}

		public final void setStringValue(String value) {
			text = value;
		}

		/**
		 * @return the value in its stored form (as {@link #asString()}), or null for a NULL value
		 */
		public String getValue() {
			return nullFlag ? null : asString();
		}

		/**
		 * Initialize ExpValue object to an undefined value - NONE.
		 */
		public ExpValue() {
			type = FieldType.NONE;
		}

		/**
		 * Create an ExpressionValue and assign values to match it's parameters.
		 * 
		 * @param type
		 * @param nullValue
		 * @param valString
		 */
		public ExpValue(FieldType type, boolean nullValue, String valString) {
			assign(type, nullValue, valString);
		}

		/**
		 * The PackedDecimal and TaskField references are shared with the source, not copied, so
		 * changing the numeric in place affects both values.
		 */
		public void copyFrom(ExpValue value) {
			this.type = value.getType();

			this.boolValue = value.boolValue;
			this.blob = value.blob;
			this.nullFlag = value.nullFlag;
			this.numeric = value.numeric;
			this.text = value.text;
			this.dataSource = value.dataSource;
			this.none = value.none;
		}

		/**
		 * Assign NONE to this ExpVal object.
		 */
		public void reset() {
			assign(FieldType.NONE, true, null);
		}

		/**
		 * Set the type, null flag and value of this ExpVal object based on passed parameters.
		 * 
		 * @param type
		 * @param nullValue
		 * @param valString
		 */
		public void assign(FieldType type, boolean nullValue, String valString) {
			this.type = type;
			nullFlag = nullValue;

			switch (this.type) {
			case ALPHA:
			case UNICODE:
				text = valString;
				break;

			case TIME:
			case DATE:
			case NUMERIC:
				// A null string leaves numeric null instead of zero, so the value must be checked
				// before numeric is used.
				numeric = (null != valString) ? new PackedDecimal(valString) : null;
				break;

			case BOOLEAN:
				// Only the exact string "1" is true. Null and every other string give false.
				boolValue = (null != valString) ? "1".equals(valString) : false;
				break;

			case BLOB:
			case BLOB_VECTOR:
				text = valString;
				blob = true;
				break;

			// NONE clears every payload and the data source, so a reset value carries nothing over
			// from earlier use.
			case NONE:
				boolValue = false;
				text = null;
				numeric = null;
				none = true;
				dataSource = null;
				blob = false;
				break;

			case DOTNET:
				text = valString;
				break;

			default:
				// sneakyThrow lets a checked Exception escape from a method that does not declare
				// it.
				throw sneakyThrow(new Exception("in ExpVal.ExpVal() illegal attribute: '" + this.type + "'"));
			}
		}

		/**
		 * Converts all ExpVal types to a string and return this string.
		 * 
		 * @return The string the <code>ExpVal</code> represents
		 */
		public String asString() {
			String str;
			switch (this.type) {
			case ALPHA: // falling through to the UNICODE case
			case UNICODE: // falling through to the BLOB case
			case BLOB: // falling through to the BLOB_VECTOR case
			case BLOB_VECTOR: // falling through to the DOTNET case
			case DOTNET:
				str = this.text;
				break;
			case TIME: // falling through to the DATE case
			case DATE: // falling through to the NUMERIC case
			case NUMERIC:
				// Numeric-like types are rendered as hex, so numeric must be non-null here or a
				// NullPointerException follows.
				str = this.numeric.toHex();
				break;
			case BOOLEAN:
				str = (this.boolValue ? "1" : "0");
				break;
			default:
				// ILL_ATTR
				str = "[illegal attribute: " + this.type + "]";
			}
			return str;
		}

		/** Throws the given exception without declaring it. */
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	/** Does nothing here; subclasses may override. */
	protected void evalOpJ(ExpValue result) {
	}

	/**
	 * Sets a color entry of the application color table from hex color strings.
	 */
	protected void evalSetColor(ExpValue colorIdx, ExpValue bgColor, ExpValue fgColor, ExpValue result) {

		int definedColorIdx = colorIdx.numeric.toInteger();

		// pad short color strings: zeros up to 6 digits, then 'F' up to 8
		if (bgColor.text.length() < 6) {
			bgColor.text = StringUtils2.padLeft(bgColor.text, 6, '0');
		}
		// Padding is applied in two steps. For example, "ABC" becomes "000ABC" and then
		// "FF000ABC". A string that is already 6 or 7 characters long only gets the 'F' prefix.
		if (bgColor.text.length() < 8) {
			bgColor.text = StringUtils2.padLeft(bgColor.text, 8, 'F');
		}

		if (fgColor.text.length() < 6) {
			fgColor.text = StringUtils2.padLeft(fgColor.text, 6, '0');
		}
		if (fgColor.text.length() < 8) {
			fgColor.text = StringUtils2.padLeft(fgColor.text, 8, 'F');
		}

		// Both indices are computed from the padded strings.
		int bgColorIdx = TextUtils.polyHash(bgColor.text, 16);
		int fgColorIdx = TextUtils.polyHash(fgColor.text, 16);

		result.type = FieldType.BOOLEAN;
		result.boolValue = ClientManager.getApplTable().setColor(definedColorIdx, bgColorIdx, fgColorIdx);

		// Tables cache their colors, so the whole form tree is told to recalculate them, but only
		// when the table entry was actually set.
		if (result.boolValue) {
			// set all tables in branch to reevaluate the colors
			GuiForm rootForm = context.getMainTask().getForm().getRootForm();
			if (rootForm != null) {
				rootForm.recalcTableColors();
			}
		}
	}

	/**
	 * Sets a font entry of the application environment.
	 * 
	 * @param result
	 * @param arg1
	 * @param arg2
	 * @param arg3
	 * @param arg4
	 * @param arg5
	 * @param arg6
	 * @param arg7
	 * @param arg8
	 * @param arg9
	 */
	protected void evalSetAttributes(ExpValue result, ExpValue arg1, ExpValue arg2, ExpValue arg3, ExpValue arg4, ExpValue arg5,
			ExpValue arg6, ExpValue arg7, ExpValue arg8, ExpValue arg9) {

		int definedOption = result.numeric.toInteger();

		String attr = arg1.text;
		int type = arg2.numeric.toInteger();
		int value = arg3.numeric.toInteger();
		int dataType = arg4.numeric.toInteger();

		boolean option1 = arg5.boolValue;
		boolean option2 = arg6.boolValue;
		boolean option3 = arg7.boolValue;
		boolean valid = arg8.boolValue;

		arg9.type = FieldType.BOOLEAN;
		arg9.boolValue = ClientManager.getEnvironment().setFont(definedOption, attr, type, value, dataType, option1, option2, option3, valid);

		// The same applies to fonts: the tree is recalculated only after a successful setFont.
		if (arg9.boolValue) {
			// set all tables in branch to reevaluate the fonts
			GuiForm rootForm = context.getMainTask().getForm().getRootForm();
			if (rootForm != null) {
				rootForm.recalcTableFonts();
			}
		}

	}

	/**
	 * Post-processes a string taken from an expression value.
	 */
	protected abstract String evalLiteral(String exp);

	protected abstract boolean evalOperator(TaskInfo targetTask, ControlBase ctrl, int op);

	/**
	 * Returns false here; subclasses may override.
	 * 
	 * @param task
	 * @return
	 */
	protected boolean isSupported(AbstractTask task) {
		return false;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// Aux Methods
	// ////////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns a child task of the context by its number. If childNum is 500000, the context's task is returned. If
	 * childNum is not less than the number of children, null is returned.
	 * 
	 * @param childNum
	 * @return
	 */
	protected AbstractTask getChildItem(int childNum) {
		return findChildByIndex(context, childNum);
	}

	/**
	 * Returns a child of the given task by its number. If childNum is 500000, the task's own task is returned. If
	 * childNum is not less than the number of children, null is returned.
	 * 
	 * @param curTask
	 * @param childNum
	 * @return
	 */
	public static AbstractTask findChildByIndex(AbstractTask curTask, int childNum) {
		AbstractTask childProv = (AbstractTask)curTask.getTaskInfo();
		// 500000 is the sentinel for "the task itself"; every other number is treated as a child
		// index.
		if (childNum != 500000) {
			if (childNum < childProv.getChildCount()) {
				childProv = (AbstractTask)childProv.getTaskInfoAt(childNum);
			} else {
				// An index at or beyond the child count yields null, so callers must check for
				// null before using the result.
				childProv = null;
			}
		}
		return childProv;
	}

	/**
	 * Assign packed decimal to ExpValue.
	 * 
	 * @param res
	 * @param val
	 * @param type
	 */
	protected void setNumericValue(ExpValue res, int val, FieldType type) {
		// A new PackedDecimal is created each time, so an earlier numeric shared through copyFrom
		// is left unchanged.
		res.numeric = new PackedDecimal();
		res.numeric.setInt(val);
		res.type = type;
	}

	/**
	 * Set result to the correct null value according to the given type.
	 * 
	 * @param res
	 * @param resType
	 */
	public void setNullValue(ExpValue res, FieldType resType) {
		// Payload fields for types not listed here keep their old contents; only the flag and the
		// type change.
		res.nullFlag = true;
		res.type = resType;

		switch (resType) {
		case TIME:
		case DATE:
		case NUMERIC:
			res.numeric = null;
			break;
		case BOOLEAN:
			res.boolValue = false;
			break;
		case ALPHA:
		case UNICODE:
			res.text = null;
			break;
		default:
		}
	}

	/**
	 * Takes the string from the GUI (editor) and returns the format (if any) string from the dataField.
	 * 
	 * @param ctrl
	 * @param guiText
	 * @param origText
	 * @return
	 */
	public String getFieldString(ControlBase ctrl,String guiText,String origText)
	{
		ValidationDetails ed = ctrl.getEditor(guiText, origText);
		ed.copy();
		String field;	
		 if(ed.isValid())
			{
				TaskField dataField = ctrl.getDataField();
				// A valid edit returns the data field's stored value, in vector form for
				// BLOB_VECTOR fields. An invalid edit returns the editor's own value.
				field = dataField.getType() == DataTypes.FieldType.BLOB_VECTOR?dataField.getVectorValue():dataField.getValue();
			} else {
				field = ed.getValue(); 

		}		
		return field;
	}

	/**
	 * Assign value to a given ExpressionValue based on the raw string from the GUI layer. This value will be assigned
	 * with the correct type and formatting for internal evaluation.
	 * 
	 * @param value
	 * @param type
	 * @param rawVal
	 * @param pic
	 */
	public void setValue(ExpValue value, DataTypes.FieldType type, String rawVal, Picture pic)
	{
		switch (type)
		{
			// Assign a parse value to boolean type.
			case BOOLEAN:
				value.type = type;
				value.boolValue = FieldFormatter.isTrue(rawVal);
				break;

			// Assign a date/time (numeric value) to expression value.
			case TIME:
			case DATE:
			case NUMERIC:
			{
				value.type = type;
				// A null raw value yields a null numeric. When a picture is given, it controls how
				// the string is parsed.
				if (null == rawVal) 
				{
					value.numeric = null;
				}
				else if (null == pic)
				{
					value.numeric = new PackedDecimal(rawVal);
				}
				else
				{
					value.numeric = new PackedDecimal(rawVal, pic, this.context.getCompIdx());
				}
				break;
			}
			case UNICODE:
			case ALPHA:
				value.type = type;
				value.text = rawVal;
				break;

			// Assign a blob value to expression value.
			case BLOB:
			case BLOB_VECTOR:
				value.type = type;
				value.text = rawVal;
				value.blob = true;
				break;

			// Unknown types are set to null and logged instead of throwing.
			default:
				setNullValue(value, type);
				Log.error("ExpressionEvaluator.SetVal() there is no such type : " + type);
				break;
		}
	}

	/**
	 * @param finalResult
	 */
	static protected String getStringValue(ExpValue finalResult) {
		String strVal = "";
		long len;
		if (finalResult.text != null) {
			len = finalResult.text.length();
			if (len > 0) {
				// The text is truncated at its own full length.
				strVal = StringUtils2.truncateAt(finalResult.text, (int)len);
			}
		}
		return strVal;
	}

	/**
	 * Get a string value from an expression value, cut to at most 260 characters and passed through evalLiteral. If
	 * the expression value's text is null or empty, an empty string is returned.
	 * 
	 * @param exp
	 *            - the expression value
	 * @return the string value, or empty string.
	 */
	protected String getTrimmedString(ExpValue exp) {
		long len;
		String strVal = "";
		if (exp.text != null) {
			// The text is capped at 260 characters before evalLiteral sees it. An empty text
			// returns "" without calling evalLiteral.
			len = Math.min(exp.text.length(), 260);
			if (len > 0) {
				strVal = StringUtils2.truncateAt(exp.text, (int)len);
				strVal = evalLiteral(strVal);
			}
		}
		return strVal;
	}

	static protected void copyValue(ExpValue result, ExpValue source) {
		result.copyFrom(source);
	}

	/**
	 * Set value to numerical zero.
	 * 
	 * @param value
	 *            the expression value to be set
	 */
	public static void setZero(ExpValue value) {
		value.numeric = new PackedDecimal();
		value.type = FieldType.NUMERIC;
	}

	public static void setZeroValue(ExpValue value) {
		value.numeric = new PackedDecimal();
		value.type = FieldType.NUMERIC;
	}


	// ////////////////////////////////////////////////////////////////////////////////
	// Evaluation entry points and comparison of values
	// ////////////////////////////////////////////////////////////////////////////////

	/**
	 * Raised when two values cannot be compared or an expression cannot be evaluated.
	 */
	public static class EvalException extends Exception {
		private static final long serialVersionUID = 1L;

		public EvalException(String message) {
			super(message);
		}
	}

	/** the evaluator that runs the client-computed expressions */
	private static ExpressionEvaluator evaluator;

	/**
	 * Sets the concrete evaluator that the static evaluation entry points use.
	 */
	public static void setEvaluator(ExpressionEvaluator value) {
		evaluator = value;
	}

	public static ExpressionEvaluator getEvaluator() {
		if (evaluator == null)
			throw new IllegalStateException("in ExpressionEvaluator: no evaluator was set");
		return evaluator;
	}

	/**
	 * Evaluates the compiled expression in the context of the given task.
	 *
	 * @param expBytes
	 *            the compiled expression
	 * @param resultType
	 *            the type the caller asks for, NONE for the expression's own type
	 */
	protected abstract ExpValue evaluate(short[] expBytes, FieldType resultType);

	/**
	 * Evaluates the compiled expression with the owner task as context; the context of the
	 * evaluator is restored afterwards.
	 */
	public static ExpValue evaluateExpression(short[] expBytes, FieldType resultType, Task owner) {
		ExpressionEvaluator ev = getEvaluator();
		synchronized (ev) {
			Task saved = ev.getContext();
			ev.setContext(owner);
			try {
				return ev.evaluate(expBytes, resultType);
			} finally {
				ev.setContext(saved);
			}
		}
	}

	/**
	 * @return true when the compiled expression gives a boolean true; NULL gives false
	 */
	public static boolean isExpressionTrue(short[] expBytes, Task owner) {
		ExpValue res = evaluateExpression(expBytes, FieldType.BOOLEAN, owner);
		return res != null && !res.isNull() && res.getType() == FieldType.BOOLEAN && res.getBoolValue();
	}

	/**
	 * Finds the task that an expression of the current task names: the expression gives the
	 * generation of the ancestor (0 for the current task, 1 for its parent, ...). Without an
	 * expression, or when it gives NULL, the current task is returned.
	 */
	public static AbstractTask evaluateTask(Task currTask, int expressionId) {
		if (currTask == null || expressionId <= 0 || currTask.getExpression(expressionId) == null)
			return currTask;
		ExpValue res = currTask.getExpression(expressionId).evaluateResult(FieldType.NUMERIC);
		if (res == null || res.isNull() || res.getNumeric() == null)
			return currTask;
		return currTask.getAncestor(res.getNumeric().toInteger());
	}

	/**
	 * Compares two values given in their stored form.
	 *
	 * @return true when both are NULL, or both are not NULL and equal
	 */
	public static boolean evaluateCompare(String value1, boolean isNull1, FieldType type1, String value2, boolean isNull2,
			FieldType type2) {
		if (isNull1 || isNull2)
			return isNull1 && isNull2;
		try {
			return compareValues(null, new ExpValue(type1, false, value1), new ExpValue(type2, false, value2), false) == 0;
		} catch (EvalException e) {
			return false;
		}
	}

	/**
	 * Compares two values: numbers, dates and times by their numeric value, texts without their
	 * trailing spaces, booleans false before true, blobs by their text.
	 *
	 * @param task
	 *            the task whose null arithmetic applies, or null
	 * @param nullIsLowest
	 *            true to order NULL before every value; otherwise comparing NULL fails, unless the
	 *            task's null arithmetic is 'U' (NULL compares as the type's default)
	 * @return a negative number, zero or a positive number as the first value is less than, equal
	 *         to or greater than the second
	 */
	public static int compareValues(TaskInfo task, ExpValue val1, ExpValue val2, boolean nullIsLowest) throws EvalException {
		if (val1 == null || val2 == null)
			throw new EvalException("in ExpressionEvaluator.compareValues(): missing value");

		if (val1.isNull() || val2.isNull()) {
			if (nullIsLowest) {
				if (val1.isNull() && val2.isNull())
					return 0;
				return val1.isNull() ? -1 : 1;
			}
			if (task == null || task.getNullArithmetic() != 'U')
				throw new EvalException("in ExpressionEvaluator.compareValues(): NULL value cannot be compared");
			// 'U': NULL stands for the default value of its type
			if (val1.isNull())
				val1 = new ExpValue(val1.getType(), false, com.torrazo.unipaas.management.data.FieldDef.getDefaultValue(val1.getType()));
			if (val2.isNull())
				val2 = new ExpValue(val2.getType(), false, com.torrazo.unipaas.management.data.FieldDef.getDefaultValue(val2.getType()));
		}

		FieldType type1 = val1.getType();
		FieldType type2 = val2.getType();
		if (!DataTypes.TypeCompat.areCompatible(type1, type2))
			throw new EvalException("in ExpressionEvaluator.compareValues(): types " + type1 + " and " + type2 + " cannot be compared");

		switch (type1) {
		case NUMERIC:
		case DATE:
		case TIME: {
			PackedDecimal num1 = val1.getNumeric();
			PackedDecimal num2 = val2.getNumeric();
			if (num1 == null || num2 == null)
				throw new EvalException("in ExpressionEvaluator.compareValues(): missing number");
			return PackedDecimal.compare(num1, num2);
		}
		case BOOLEAN:
			return (val1.getBoolValue() == val2.getBoolValue()) ? 0 : (val1.getBoolValue() ? 1 : -1);
		case ALPHA:
		case UNICODE:
		case MEMO: {
			String s1 = val1.getText() != null ? StringUtils2.trimTrailingSpaces(val1.getText()) : "";
			String s2 = val2.getText() != null ? StringUtils2.trimTrailingSpaces(val2.getText()) : "";
			int rc = s1.compareTo(s2);
			return rc < 0 ? -1 : (rc > 0 ? 1 : 0);
		}
		default: {
			String s1 = val1.asString() != null ? val1.asString() : "";
			String s2 = val2.asString() != null ? val2.asString() : "";
			int rc = s1.compareTo(s2);
			return rc < 0 ? -1 : (rc > 0 ? 1 : 0);
		}
		}
	}
}
