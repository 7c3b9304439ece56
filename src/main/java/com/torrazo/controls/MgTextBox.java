/*
 * An Android edit text that ties each keystroke, IME composition and commit to a form-control
 * model, which it looks up in ControlDataStore. Before an edit reaches the view, it works out the
 * text that would result, drops edits that fail FieldValidator's length or editability checks, and
 * reports changes to TextBoxHandler as CTRL_MODIFY. When focus changes, the model's validateFocus
 * decides the input type, whether the keyboard shows, and whether a step-in event fires, and the
 * window's formHandle records the last control handled. Each border and fill setter rebuilds a
 * state-list background through updateBackground. An inner InputConnectionWrapper tracks the IME
 * composing range so it can predict the resulting text.
 */
package com.torrazo.controls;

import Controls.com.torrazo.support.BackgroundAware;
import Controls.com.torrazo.support.ColorHelper;
import Controls.com.torrazo.support.IBackgroundDrawable;
import Controls.com.torrazo.support.IBorder;
import Controls.com.torrazo.support.IBorderFocus;
import Controls.com.torrazo.support.ICornerRadius;
import Controls.com.torrazo.support.IEditFlag;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.TintContextWrapper;

import com.prirara.java.elemnts.TextUtils;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.low.ControlDataStore;
import com.torrazo.unipaas.gui.low.ControlKey;
import com.torrazo.unipaas.gui.low.ControlEventHandler2.EventType;
import com.torrazo.unipaas.gui.low.TextBoxHandler;
import com.torrazo.unipaas.gui.low.ViewTag;
import com.torrazo.unipaas.gui.low.ViewUtils;
import com.torrazo.unipaas.management.gui.FieldValidator;
import com.torrazo.unipaas.management.gui.GuiForm;
import com.torrazo.util.ActionParams;
import com.torrazo.util.DataTypes.FieldType;
import com.torrazo.util.DefaultColors;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.Logger;

public class MgTextBox extends AppCompatEditText implements IBorder, IBorderFocus, ICornerRadius, BackgroundAware, IEditFlag,
        IBackgroundDrawable, IMagicControl
{
	/**
	 * Set to true only for the duration of setText, so text written by code is not converted to
	 * Magic text.
	 */
	private boolean				ignoreMagicTextProcessing;
	private boolean				ignoreMagicSelectionHandling;
	private boolean				focusFlag;
	private Drawable			originalBackground;
	/**
	 * Assigned by the custom selection callback each time an ActionMode is created.
	 */
	public Object				actionMode;
	ColorHelper					colorHelper;
	MgColor						borderFocusColor, borderColor, fillColor;
	private boolean				singleLine;
	private int					selectionStart, selectionEnd;
	/**
	 * The last input type other than TYPE_NULL. onFocusChanged restores it when the control may be
	 * edited and focused, and setReadOnly toggles a flag on it.
	 */
	private int					inputType;
	/**
	 * Holds the value as passed to setImeOptions. onKeyDown hands it to onEditorAction when Enter
	 * is pressed on a single-line field.
	 */
	private int					imeOptions;
	public boolean				composing	= false;
	KeyEvent					lastKeyEvent	= null;
	boolean						busy			= false;

	public boolean getEditDialogEnabled() {
		return editDialogEnabled;
	}

	public void setEditDialogEnabled(boolean editDialogEnabled) {
		this.editDialogEnabled = editDialogEnabled;
	}

	public boolean getEditDialogOpened() {
		return editDialogOpened;
	}

	public void setEditDialogOpened(boolean editDialogOpened) {
		this.editDialogOpened = editDialogOpened;
	}
	/**
	 * Set by IME next or previous actions and by Tab. onFocusChanged uses it to send CTRL_STEP_IN
	 * and then clears it.
	 */
	private boolean				nextPressed;
	private boolean				returnKeySet;
	private boolean				editDialogOpened	= false;
	/**
	 * onFocusChanged ANDs this with the window's pendingFlag, so once it becomes false it stays
	 * false until it is assigned directly.
	 */
	public boolean				focusAllowed	= true;
	private boolean				keyboardTypeSet	= false;
	public boolean				inEditMode		= false;
	boolean						updatingText	= false;
	private boolean				editDialogEnabled;

	/**
	 * @return the nextPressed
	 */
	public boolean getNextPressed() {
		return nextPressed;
	}

	/**
	 * @param nextPressed the nextPressed to set
	 */
	public void setNextPressed(boolean nextPressed) {
		this.nextPressed = nextPressed;
	}

	/**
	 * @return the returnKeySet
	 */
	public boolean getIsReturnKeySet() {
		return returnKeySet;
	}

	/**
	 * @param returnKeySet the returnKeySet to set
	 */
	public void setIsReturnKeySet(boolean returnKeySet) {
		this.returnKeySet = returnKeySet;
	}

	public boolean getIsKeyboardTypeSet() {
		return keyboardTypeSet;
	}

	public void setIsKeyboardTypeSet(boolean keyboardTypeSet) {
		this.keyboardTypeSet = keyboardTypeSet;
	}

	/**
	 * @return the stored input type
	 */
	public int getStoredInputType() {
		return inputType;
	}

	/**
	 * TYPE_NULL is applied to the view but not stored. The focus handler can therefore clear the
	 * input type on a control that cannot be edited and still bring back the earlier type later.
	 */
	@Override
	public void setInputType(int type) {
		super.setInputType(type);
		
		// re-apply multi-line mode and its padding
		if (!singleLine)
			setSingleLineMode(false);

		if (type != InputType.TYPE_NULL)
			inputType = type;
	}

	

	/**
	 * Trailing spaces are removed before the text is stored, so "ab  " is shown as "ab".
	 */
	@Override
	public void setText(CharSequence text, BufferType type){
		
		// Do not convert to Magic text while setting text.
		setIgnoreMagicTextProcessing(true);
		super.setText(TextUtils.trimTrailing(text.toString(), new Character[] { ' ' }), type);
		setIgnoreMagicTextProcessing(false);
	}

	private String	pureValue;
	/**
	 * The text is not pasted here. An internal event with code 240 is queued for the model when
	 * the control is not editable or allows clipboard use, and exceptions are only printed.
	 */
	private void handlePaste(){
		FormControl formControl;
		ControlKey controlKey = ControlDataStore.getInstance().findInfo(this);
		formControl = (FormControl)controlKey.getModel();
		try{
			if(!formControl.isEditable() || formControl.isClipboardAllowed(false))
				ClientContext.getInstance().getEventsManager().addInternalEvent(formControl, 240);
		}
		catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Copies the range selectionStart..selectionEnd of the current text to the system clipboard,
	 * under the same editability and clipboard condition as paste.
	 */
	private void handleCopy(){
		FormControl formControl;
		ControlKey controlKey = ControlDataStore.getInstance().findInfo(this);
		formControl = (FormControl)controlKey.getModel();
		
		try{
		ClipboardManager clipboard = (ClipboardManager) CoreApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
		if(!formControl.isEditable() || formControl.isClipboardAllowed(false))
			clipboard.setText(getText().toString().substring(selectionStart, selectionEnd));
		}
		catch(Exception e){e.printStackTrace();}
	}
	/**
	 * Paste returns true, so the default paste never runs. Copy falls through to super, so the
	 * default copy also runs after handleCopy.
	 */
	@Override
	public boolean onTextContextMenuItem(int id)
	{
		if (id == android.R.id.paste)
		{
			handlePaste();
			return true;
		}
		else if (id == android.R.id.copy)
		{
			handleCopy();
			
		}
		return super.onTextContextMenuItem(id);
	}

	public MgTextBox(Context context) {
		super(context);
		initView();
	}

	public MgTextBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public MgTextBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * All three constructors run this after the superclass constructor, so the view's own
	 * background and text colors already exist when they are captured here.
	 */
	private void initView(){
		setEditDialogEnabled(false);
		setIgnoreMagicTextProcessing(false);
		setIgnoreMagicSelectionHandling(true);
		useDateTimePicker = true;

		// Captured before any updateBackground call replaces the background, and exposed through
		// getOriginalBackground.
		originalBackground = getBackground();
		// The cursor stays hidden until onFocusChanged shows it on focus.
		setCursorVisible(false);
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			installActionModeCallback();
		}

		// Must be created before setTextColorList, which goes through colorHelper.
		colorHelper= new ColorHelper(this, null);

		
		setTextColorList(getTextColors());

		setImeOptions(getImeOptions() | 0x10000000); // always request IME_FLAG_NO_EXTRACT_UI
	}

	@Override
	public void setAccessibilityText(String accessibilityText) {
		setContentDescription (accessibilityText);
	}

	public String getAccessibilityText() {
		CharSequence description = getContentDescription();
		return description == null ? null : description.toString();
	}

	@Override
	public void onEditorAction(int actionCode){
		// The shared filter is disabled and marked as waiting with 0 before the return key is
		// reported to TextBoxHandler.
		CoreApplication.getInstance().getFilter().setEnabled(false);
		if (!CoreApplication.getInstance().getFilter().isWaiting()) {
			CoreApplication.getInstance().getFilter().setWaiting(true, 0L);
		}

		TextBoxHandler.getInstance().handleEvent(EventType.RETURN_KEY_PRESSED, this, actionCode);
		// Next and previous actions mark navigation so the next focus change sends a step-in
		// event. Every other action code only hides the keyboard.
		switch (actionCode){
		case EditorInfo.IME_ACTION_NEXT:
		case EditorInfo.IME_ACTION_PREVIOUS:
			setNextPressed(true);
			ClientContext.getInstance().setNavigating(true);
			break;
		default:
			ViewUtils.hideKeyboard(this);
			break;

		}
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Runs on both gaining and losing focus. The cursor is shown only while the view is
		// focused.
		super.onFocusChanged(focused, direction, previouslyFocusedRect);

		Logger.getInstance().debug("MgTextBox::onFocusChanged  focused=%b text=%s", new Object[] { focused, getText() });

		setCursorVisible(focused);

		ControlKey controlKey = ControlDataStore.getInstance().findInfo(this);
		FormControl formControl = null;
		boolean editable = true;
		if (controlKey != null) {

			try {
				formControl = (FormControl)(controlKey.getModel());
				editable = formControl.isEditable();
				boolean canFocus = formControl.validateFocus(false, false,true);
				// keep the stored input type only while the control is editable and focusable
				int newInputType = 0;
				if (editable && canFocus)
				{
					newInputType = inputType;
					if(focused)
					{
						this.setSelection(this.length());
					}
				}
				
				// The current type is compared first so that setInputType, which also re-applies
				// padding, is not called when nothing changes.
				if (getInputType() != newInputType)
					setInputType(newInputType);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The context, unwrapped by getContextCompat, must be an EmptyWindow, since it is cast
		// without a check.
		focusAllowed= ((EmptyWindow) getContextCompat()).pendingFlag && this.focusAllowed;
		if (focused && focusAllowed) {

			// No control recorded on the window yet means the keyboard is hidden.
			if (((EmptyWindow) getContextCompat()).formHandle == null)
			{
				ViewUtils.hideKeyboard(this);
			}
			else if (formControl != null && !formControl.equals(((EmptyWindow) getContextCompat()).formHandle)) {
				if(editable && !this.isDateTimeField() )
					ViewUtils.showKeyboard(this);
				else
					ViewUtils.hideKeyboard(this);
	
					// A step-in event is sent after next or Tab navigation, or when an edit dialog
					// is enabled but not open, and the next flag is then cleared.
					if (getNextPressed() || (getEditDialogEnabled() && !getEditDialogOpened() ))
					{
						TextBoxHandler.getInstance().handleEvent(EventType.CTRL_STEP_IN, getTextBox(), null);

						setNextPressed(false);
					}
			}
		}
		// Navigation is cleared and this control is recorded as the window's formHandle, whether
		// focus was gained or lost. If the view is not registered, null is recorded.
		ClientContext.getInstance().setNavigating(false);
		((EmptyWindow) getContextCompat()).formHandle = formControl;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Every key press updates the client's last-activity time before any other handling.
		ClientContext.getInstance().setLastActivity(GeneralUtils.currentTime());
		boolean res=true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DEL:
		   // When the view is not acting as a text editor, delete is consumed (res stays true)
		   // without reaching the view.
		   if (!onCheckIsTextEditor()) break;
		   prepareFilter();
		   // A view type that cannot be edited rejects the deletion. Otherwise the view deletes
		   // first and CTRL_MODIFY is reported afterwards.
		   if(!((FieldValidator.isEditableType(FieldValidator.getViewType(this))))){
			   TextBoxHandler.getInstance().rejectEdit(getTextBox());
			   break;
		   }
		   res=(super.onKeyDown(keyCode, event));
		   TextBoxHandler.getInstance().handleEvent(EventType.CTRL_MODIFY, getTextBox(), null);
		  
		   break;
		case KeyEvent.KEYCODE_BACK:
			return super.onKeyDown(keyCode, event);
		// Tab marks navigation and queues a keyboard event for the model. The tab is not passed to
		// the view and the method returns true.
		case KeyEvent.KEYCODE_TAB:
			setNextPressed(true);
			ClientContext.getInstance().setNavigating(true);
			FormControl formControl = null;
			ControlKey controlKey = ControlDataStore.getInstance().findInfo(this);
			formControl = (FormControl)(controlKey.getModel());
			
			try {
				ClientContext.getInstance().getEventsManager().addKeyboardEvent((GuiForm)null, formControl,GuiEnums.KeyModifier.MODIFIER_NONE, 9, 0,0,(String)null,(ActionParams)null,false,"-1", 2003);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case KeyEvent.KEYCODE_ENTER:
			// On a single-line field, Enter is consumed and handled as an editor action.
			// Multi-line fields insert the newline through super.
			if (!((ViewTag)getTag()).multiLine){
				res=true;
				this.onEditorAction(imeOptions);
			}else {
				res=super.onKeyDown(keyCode, event);
			}
			break;
		
		default:
			// Keys that produce no character, such as arrows, go straight to the view with no
			// checks.
			if(event.getUnicodeChar() == 0)
			{
				return super.onKeyDown(keyCode, event);
			}
			
			if (!onCheckIsTextEditor()) break;
			prepareFilter();
			if(!((FieldValidator.isEditableType(FieldValidator.getViewType(this))))){
				TextBoxHandler.getInstance().handleEvent(EventType.KEY_PRESS, getTextBox(), event);
				break;
			}
			// Builds the text the key would produce. For "abc" with selection 1..2 and key 'x',
			// the result is "axc".
			String potentialValue = getText().subSequence(0, getSelectionStart()).toString()+ (char)event.getUnicodeChar()+ getText().subSequence(getSelectionEnd(), length());
			// fitsMaxLength returns false when the value is too long, so the key is swallowed
			// without reaching the view.
			if (!FieldValidator.fitsMaxLength(this, potentialValue.toString()))
				break;
			// CTRL_MODIFY is reported before the view applies the key, and only when the text
			// would change.
			if (!potentialValue.toString().equals(getText().toString())) {
				TextBoxHandler.getInstance().handleEvent(EventType.CTRL_MODIFY, getTextBox(), null);
			}
			res=super.onKeyDown(keyCode, event);
		}
		
			return res;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// The Enter key-up is also consumed on single-line fields, matching the key-down handled
		// in onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_ENTER ) {
			 if (!((ViewTag)getTag()).multiLine)
				 return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	// ------------------- border interface ---------
	boolean	borderVisible	= true;
	/**
	 * A focus width of 0 means the focused state uses the normal border width. See
	 * updateBackground.
	 */
	int		borderFocusWidth	= 0;
	int		cornerRadius	= 2;
	int		borderWidth		= 1;

	@Override
	public boolean BorderVisible() {
		return borderVisible;
	}

	@Override
	public void setBorderVisible(boolean visible) {
		borderVisible = visible;
		// Hiding the border zeroes both widths. Showing it again does not restore them, so widths
		// must be set again. Each setter rebuilds the background, so this call rebuilds it up to
		// three times.
		if (!visible) {
			setBorderWidth(0);
			setBorderFocusWidth(0);
		}
		updateBackground();
	}

	public MgColor getBorderFocusColor() {
		return borderFocusColor;
	}

	@Override
	public void setBorderFocusColor(MgColor color) {
		borderFocusColor = color;
		updateBackground();
	}

	@Override
	public int BorderFocusWidth() {
		return borderFocusWidth;
	}

	@Override
	public void setBorderFocusWidth(int width) {
		borderFocusWidth = width;
		updateBackground();
	}

	@Override
	public int CornerRadius() {
		return cornerRadius;
	}

	@Override
	public void setCornerRadius(int cornerRadius) {
		this.cornerRadius = cornerRadius;
		updateBackground();
	}

	@Override
	public MgColor BorderColor() {
		// Falls back to the default border color on first access and keeps that instance.
		if(borderColor==null)
			borderColor = new MgColor(DefaultColors.DEFAULT_BORDER_COLOR);
		return borderColor;
	}

	@Override
	public void setBorderColor(MgColor borderColor) {
		this.borderColor = borderColor;
		updateBackground();
	}

	@Override
	public int BorderWidth() {
		// A hidden border always reports width 0, whatever width is stored.
		if (!BorderVisible())
			return 0;
		return borderWidth;
	}

	@Override
	public void setBorderWidth(int width) {
		borderWidth = width;
		updateBackground();
	}

	public MgColor getFillColor() {
		return fillColor;
	}

	// Only non-custom fill colors are applied.
	@Override
	public void setFillColor(MgColor fillColor) {
		// A null or custom fill color is ignored, and the previous fill remains.
		if (fillColor != null && !fillColor.isCustom())
		{
			this.fillColor = fillColor;
			updateBackground();
		}
	}

	
	
	@Override
	public void updateBackground() {
		// Until a fill color is set, border and corner changes are only stored and nothing is
		// drawn.
		if(this.getFillColor()==null){
			return;
		}
		int backgroundColor = ViewUtils.toColor(getFillColor(), ViewUtils.isLightTheme(this));
		int focusBorderColor = ViewUtils.toColor(BorderColor(), ViewUtils.isLightTheme(this));
		// Starts as the themed border color. The focus color below replaces it only for the
		// pressed and focused states.
		int borderColorValue = focusBorderColor;

		// a border focus color, when set, overrides the border color for the focused state.
		MgColor fBorderColor = getBorderFocusColor();
		if (fBorderColor != null)
			focusBorderColor = Color.rgb(fBorderColor.getRed(),fBorderColor.getGreen(),fBorderColor.getBlue());
		
		//if border focus width is not specified, use border width instead.
		int focusBorderWidth=BorderFocusWidth();
		if(focusBorderWidth==0)
			focusBorderWidth=BorderWidth();
		// Pressed and focused share the focus color and width, and the empty state set is the
		// fallback. For example, with border width 1 and focus width 0, the focused border is
		// drawn 1 wide.
		StateListDrawable sd = new StateListDrawable();
		sd.addState(new int[] { android.R.attr.state_pressed },new CustomBackgroundDrawable(backgroundColor,getFillColor().getAlpha(),
				focusBorderColor, CornerRadius(), focusBorderWidth, this));
		sd.addState(new int[] { android.R.attr.state_focused },new CustomBackgroundDrawable(backgroundColor,getFillColor().getAlpha(),
				focusBorderColor, CornerRadius(), focusBorderWidth, this));
		sd.addState(new int[] {}, new CustomBackgroundDrawable(backgroundColor, getFillColor().getAlpha(), 
				borderColorValue, CornerRadius(),BorderWidth(), this));
		// The fill alpha is passed to each drawable and also applied to the whole list.
		sd.setAlpha(getFillColor().getAlpha());

		setBackgroundDrawable(sd);
	}

	public static boolean isDateOrTime(FieldType type) {
		// A null type throws NullPointerException from the enum switch.
		switch (type) {
		case DATE:
		case TIME:
			return true;
		}
		return false;
	}

	/*---------------- backgroundaware interface -----------------------*/

	@Override
	public MgColor getTextColor() {
		return colorHelper.getTextColor();
	}

	@Override
	public void setTextColorValue(MgColor textColor) {
		colorHelper.setTextColor( textColor);
	}

	public void setTextColorList(ColorStateList colors){
		colorHelper.setTextColors(colors); 
	}
	
	/*---------------------------------------------------------------------------*/

	private int	multiLinePaddingBottom;

	public void setMultiLinePaddingBottom(int bp) {
		multiLinePaddingBottom = bp;
	}

	@Override
	public boolean isFocusFlag() {
		return focusFlag;
	}

	@Override
	public void setFocusFlag(boolean focusFlag) {
		this.focusFlag = focusFlag;
	}

	/*---------------------------------------------------------------*/
	@Override
	public Drawable getOriginalBackground() {
		return originalBackground;
	}

	/*---------------------------------------------------------------*/
	public void setReadOnly(boolean isReadOnly){
		// Only the no-suggestions flag on the stored type is toggled. Editing itself is still
		// allowed.
		if (isReadOnly)
			setInputType(inputType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		else
			setInputType(inputType & (~InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
	}

	
	@Override
	public boolean onCheckIsTextEditor() {
		// Fields shown with a date or time picker and fields that use the edit dialog do not act
		// as text editors. onCreateInputConnection then skips the wrapper, and the delete and
		// character paths in onKeyDown stop early.
		if(this.isDateTimeField()|| getEditDialogEnabled())
			return false;
		ControlKey ck = ControlDataStore.getInstance().findInfo(this);
		if(getEditDialogEnabled())
			return false;
		// The model's editability decides. An unregistered view, or an exception from the model,
		// counts as an editor.
		if (ck != null) {
			FormControl cr = (FormControl)ck.getModel();
			try {
				return cr.isEditable();
			} catch (Exception e) {
				e.printStackTrace();
				return true;
			}
		}
		return true;
	}

	// true when this is a date or time field shown with a picker
	public boolean isDateTimeField() {
		// Both conditions are needed: the field's view type is date or time, and the picker is
		// turned on.
		return isDateOrTime(FieldValidator.getViewType(this)) && isUseDateTimePicker();
	}

	private DateTimePickerManager	dateTimePickerManager;
	private boolean				useDateTimePicker;
	

	
	public String getPureValue() {
		return pureValue;
	}

	public void setPureValue(String pureValue) {
		this.pureValue = pureValue;
		// Refreshes the picker manager only if it has already been created.
		if (dateTimePickerManager != null)
			dateTimePickerManager.update();
	}

	public DateTimePickerManager getDateTimePickerManager() {
		// Created on first use and then reused.
		if (dateTimePickerManager == null)
			dateTimePickerManager = new DateTimePickerManager(this);
		return dateTimePickerManager;
	}

	public void setUseDateTimePicker(boolean isUseDateOrTimePicker) {
		this.useDateTimePicker = isUseDateOrTimePicker;
		// Turning the picker off on a date or time field switches to a date/time input type so the
		// value can be typed. Turning it on leaves the input type unchanged.
		if (isUseDateOrTimePicker == false && isDateOrTime(FieldValidator.getViewType(this)))
			setInputType(InputType.TYPE_CLASS_DATETIME);
		
	}

	private TextBoxEditDialog editDialog;
	public TextBoxEditDialog getEditDialog(Object owner){
		// A single dialog is created once and then pointed at each new owner.
		if (editDialog == null)
			editDialog = new TextBoxEditDialog(owner);
		else
			editDialog.setTarget(owner);
		return editDialog;
	}
	public boolean isUseDateTimePicker() {
		return useDateTimePicker;
	}

	public void setSingleLineMode(boolean isSingleLine) {
		this.singleLine = isSingleLine;
		setSingleLine(singleLine);
		if (!singleLine) {
			// Multi-line mode sets a top padding of 3 and uses multiLinePaddingBottom, so that
			// value must be set before this call to take effect.
			setPadding(getPaddingLeft(), 3, getPaddingRight(), multiLinePaddingBottom);
		}
	}

	public boolean isSingleLineMode() {
		return singleLine;
	}

	// Used for not converting strings to magic strings.
	public void setIgnoreMagicTextProcessing(boolean on) {
		ignoreMagicTextProcessing = on;
	}

	public boolean getIgnoreMagicTextProcessing() {
		return ignoreMagicTextProcessing;
	}

	public void setIgnoreMagicSelectionHandling(boolean on) {
		ignoreMagicSelectionHandling = on;
	}

	/**
	 * Wraps the view's input connection and tracks the composing range as start (inclusive) and
	 * end (exclusive) offsets in the current text. The outer view's composing field is separate
	 * from this one.
	 */
	private class ComposingInputConnection extends InputConnectionWrapper {
	
		boolean composing = false;
		private int[] composingRange;
		
		@Override
		public boolean setComposingRegion(int start, int end) {
			composing = true;
			// The end is clamped to the text length so later subSequence calls stay in range.
			composingRange = new int[] {start, Math.min(end, getText().length())};
			return super.setComposingRegion(start, end);
		}
		
		@Override
		public boolean finishComposingText() {
			composing = false;
			return super.finishComposingText();
		}

		@Override
		public boolean setComposingText(CharSequence text, int newCursorPosition) {

			String newText;
			int[] newComposingRange;
			String potentialValue;
			prepareFilter();
			ClientContext.getInstance().setLastActivity(GeneralUtils.currentTime());
			potentialValue = getText().toString();
			if (composing) {

				// Replaces the composing range with the new text. For "hello" composing [0,3) and
				// text "help", the result is "helplo" and the new range is [0,4).
				newText = getText().subSequence(0, composingRange[0]).toString() + text + getText().subSequence(composingRange[1], getText().length()).toString();
				newComposingRange = new int[] { composingRange[0], composingRange[0] + text.length() };
				// Empty composing text collapses the range, so composing ends and the range
				// becomes null.
				if (newComposingRange[0] == newComposingRange[1]) {
					newComposingRange = null;
					composing = false;
				}
				composingRange = newComposingRange;
			} else {
				// With no active composition, the text replaces the selection, and a new composing
				// range starts at the selection start.
				newText = getText().subSequence(0, getTextBox().getSelectionStart()).toString() + text
						+ getText().subSequence(getTextBox().getSelectionEnd(), getText().length()).toString();
				composing = true;
				newComposingRange = new int[] { getTextBox().getSelectionStart(), getTextBox().getSelectionStart() + text.length() };
				composingRange = newComposingRange;
			}

			// When the result is too long, the current text is restored, the caret goes to the
			// end, and the composing region is narrowed by one before the text is passed on.
			if (!FieldValidator.fitsMaxLength(MgTextBox.this, newText.toString())) {

				try 
				{
					// restore the text and move the cursor to the end
					ViewUtils.restoreText(getTextBox(), getText().toString()); 
					getTextBox().setSelection(getText().length());
				}  catch (Exception e) { e.printStackTrace(); }
				this.setComposingRegion(composingRange[0], composingRange[1] - 1);
				return super.setComposingText(text, newCursorPosition);
			}
			if (!potentialValue.equals(newText))
				TextBoxHandler.getInstance().handleEvent(EventType.CTRL_MODIFY, getTextBox(), null);
			return super.setComposingText(text, newCursorPosition);

		}

		@Override
		public boolean commitText(CharSequence text, int newCursorPosition) {

			String newText;
			prepareFilter();
			ClientContext.getInstance().setLastActivity(GeneralUtils.currentTime());
			boolean success=true;
			// A tab string is routed to handleTabKey and is never committed, and success stays
			// true.
			boolean tabEnter = text.equals("\t");
			String potentialValue = getText().toString();
			if (composing) {

				newText = getText().subSequence(0, composingRange[0]).toString() + text
						+ getText().subSequence(composingRange[1], getText().length()).toString();
			} else {
				newText = getText().subSequence(0, getTextBox().getSelectionStart()).toString() + text
						+ getText().subSequence(getTextBox().getSelectionEnd(), getText().length()).toString();
			}
			// Composing ends on every commit, whether or not the text is accepted.
			composing = false;
			if (tabEnter) {
				TextBoxHandler.getInstance().handleTabKey(getTextBox());
			} else {
				// A result that is too long is not committed; the current text is restored
				// instead.
				if (!FieldValidator.fitsMaxLength(MgTextBox.this, newText.toString())) {
					try 
					{ 
						ViewUtils.restoreText(getTextBox(), getText().toString()); 
						getTextBox().setSelection(getText().length());
					} catch (Exception e) { e.printStackTrace(); }
				} else {
					if (!newText.toString().equals(getText().toString()))
						TextBoxHandler.getInstance().handleEvent(EventType.CTRL_MODIFY, getTextBox(), null);
					success=super.commitText(text, newCursorPosition);
				}
			}	
			return success;
		}

		public ComposingInputConnection(InputConnection target, boolean mutable) {
			super(target, mutable);
		}

		@Override
		public boolean deleteSurroundingText(int beforeLength, int afterLength) {

			// The change is reported before the editability check, so a deletion that is rejected
			// is still reported.
			if (beforeLength > 0 || afterLength > 0) {

				TextBoxHandler.getInstance().handleEvent(EventType.CTRL_MODIFY, getTextBox(), null);
			}
			// a non-editable field rejects the deletion
			if(!(FieldValidator.isEditableType(FieldValidator.getViewType(MgTextBox.this)))){
					// With a caret and a multi-character deletion, the affected range is selected
					// before rejecting. For example, a caret at 5 with beforeLength 2 selects
					// 3..5.
					if (MgTextBox.this.getSelectionStart() == MgTextBox.this.getSelectionEnd()){
						if(beforeLength >1 ||afterLength >1)
							setSelection(getSelectionStart() - beforeLength, getSelectionStart() + afterLength);
					}
					TextBoxHandler.getInstance().rejectEdit(MgTextBox.this.getTextBox());
					return false;
			}
			return super.deleteSurroundingText(beforeLength, afterLength);
		}
	
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void installActionModeCallback() {
		// onCreateActionMode stores the mode and returns true so selection mode starts. The false
		// returns mean the menu is not changed and item clicks are left to the default handling.
		setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				actionMode = mode;
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}
		});
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		// The view handles the touch first, then focusability is synced with the model. A refused
		// focus returns false after that handling has already run.
		boolean res = super.onTouchEvent(event);
		ControlKey controlKey = ControlDataStore.getInstance().findInfo(this);
		FormControl formControl = (FormControl)(controlKey.getModel());
		try 
		{
			boolean canFocus = formControl.validateFocus(false, false,true);

			setFocusable(canFocus);
			setFocusableInTouchMode(canFocus);
			if (!canFocus)
				return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	@Override
	public boolean requestRectangleOnScreen(Rect rectangle) {
		// The tag must be a ViewTag. When scrolling is disabled, the request is refused.
		if (((ViewTag) getTag()).isScrollDisabled())
			return false;
		return super.requestRectangleOnScreen(rectangle);
	}

	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		try {
			ControlKey controlKey = ControlDataStore.getInstance().findInfo(this);
			FormControl formControl = (FormControl)(controlKey.getModel());
			// When the model refuses focus, the method returns true without taking focus. If the
			// lookup fails, the default request runs.
			if (!formControl.validateFocus(false, false,true))
				return true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.requestFocus(direction, previouslyFocusedRect);
	}
	
	/**
	 * Enables the shared filter only for a control with no next sibling that is bound to a virtual
	 * field on a form that filters. It is called before each key, composition or commit is
	 * handled.
	 */
	private void prepareFilter(){
		FormControl fc;
		ControlKey controlKey = ControlDataStore.getInstance().findInfo(getTextBox());
		if(controlKey!= null){
			fc = (FormControl)(controlKey.getModel());
			if(fc.getNextSibling()==null && ((Field)fc.getField())!= null)
				if(((Field)fc.getField()).isVirtual() && fc.getForm().shouldFilter())
					CoreApplication.getInstance().getFilter().setEnabled(true);
			}
	}
	
	public Context getContextCompat()
	{
		// AppCompat may wrap the context in a TintContextWrapper. Unwrapping it lets callers cast
		// to EmptyWindow.
		if (getContext() instanceof TintContextWrapper)
		{
			return ((TintContextWrapper) getContext()).getBaseContext();
		}
		return getContext();
	}

	/**
	 * Sets the IME options for the MGTextBox
	 * 
	 * @param imeOptions
	 *            - the chosen IME option
	 */
	@Override
	public void setImeOptions(int imeOptions) {
		// The value is stored as given, while the view always receives it with the no-extract-UI
		// flag added.
		this.imeOptions = imeOptions;
		super.setImeOptions(this.imeOptions | 0x10000000);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {

		// The composing wrapper is used only for enabled views that act as text editors. Other
		// views get the default connection.
		if (onCheckIsTextEditor() && isEnabled()) {
			InputConnection ic = super.onCreateInputConnection(outAttrs);
			
			return new ComposingInputConnection(ic, true);
		} else {
			return super.onCreateInputConnection(outAttrs);
		}
	}
	
	/**
	 * Used inside the inner connection, where this refers to the wrapper rather than the view.
	 */
	public MgTextBox getTextBox(){
		return this;
	}
}
