/*
 * Shows a full-width dialog docked at the bottom of the screen for editing a text box's value,
 * then writes the result back. show sets the activity's soft input mode to adjust nothing, builds
 * the dialog, then copies the input type, IME options, typeface and a normalized value from the
 * text box into the dialog's field. Every dismissal runs commitText, which sets the text box value
 * and raises a modify event if the text changed. 200 ms later the activity goes back to pan mode,
 * unless another dialog has started. The keyboard flag and the handler are static, so all
 * instances share them.
 */
package com.torrazo.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.torrazo.core.CoreApplication;
import com.torrazo.core.R;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.Log;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.low.BorderFocusTextBox;
import com.torrazo.unipaas.gui.low.ControlDataStore;
import com.torrazo.unipaas.gui.low.ControlEventHandler2;
import com.torrazo.unipaas.gui.low.TextBoxHandler;
import com.torrazo.unipaas.gui.low.ViewUtils;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.util.DataTypes;
import com.torrazo.util.ViewPageLookup;

import java.util.Locale;

// Dialog docked at the bottom of the screen for editing the value of a text box.
public class TextBoxEditDialog
{
	Activity activity;
	EditText editText;
	String originalText;
	boolean focusHandled;
	DataTypes.FieldType editType;

	private Object target; // MgTextBox or a BorderFocusTextBox wrapping one

	/**
	 * Created on the thread that first loads this class and shared by all dialogs for the delayed
	 * restore.
	 */
	private static Handler handler = new Handler();
	private final int dismissDelayMs = 200;
	/**
	 * Set by show and cleared on dismiss; the delayed restore checks it, so a dialog opened within
	 * the delay keeps the adjust-nothing mode.
	 */
	private static boolean keyboardPending = false;
	private Dialog dialog;

	public TextBoxEditDialog(Object target)
	{
		// The activity is taken at construction, so the dialog is built on that activity even if
		// another one is current when show runs.
		activity = CoreApplication.getInstance().currentActivity;
		this.target = target;
	}

	public void setTarget(Object target)
	{
		this.target = target;
	}

	/**
	 * The edit field is looked up only after the dialog is shown, because the alert dialog creates
	 * its content view then; configureDialogWindow and configureEditText both need editText.
	 */
	public void show(DataTypes.FieldType editType)
	{
		clearFocusHandled();
		this.editType = editType;
		beginSoftInputAdjust();
		dialog = createDialog();
		// Not cancelable, so touches outside do not close it; the back key is handled instead by
		// the key listener in configureDialogWindow.
		dialog.setCancelable(false);
		dialog.show();

		editText = (EditText) dialog.findViewById(R.id.editDialog_editText);
		configureDialogWindow();
		configureEditText(editType);
	}

	private void clearFocusHandled()
	{
		focusHandled = false;
	}

	private Dialog createDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(activity.getLayoutInflater().inflate(R.layout.edit_dialog, null));
		return builder.create();
	}

	private void configureEditText(DataTypes.FieldType type)
	{
		// Settings copied from the text box so the dialog's keyboard behaves like the original
		// field; a multi-line text box adds the multi-line flag on top.
		editText.setInputType(getTextBox().getStoredInputType());
		editText.setImeOptions(getTextBox().getImeOptions());
		editText.setTransformationMethod(getTextBox().getTransformationMethod());

		if (!getTextBox().isSingleLineMode())
			editText.setInputType(editText.getInputType()|InputType.TYPE_TEXT_FLAG_MULTI_LINE);

		editText.setTypeface(getTextBox().getTypeface());

		String text = getTextBox().getText().toString();
		String displayedText = "";
		// Example with '.' as thousands and ',' as decimal separator: "700.000,50" becomes
		// "700000,50" and then "700000.50".
		if (type == DataTypes.FieldType.NUMERIC)
		{
			String res = text.replace(String.valueOf(ClientManager.getEventManager().getThousandsSeparator()),
			                                  ""); // Remove thousands separator (from case: "700,000.00" the result will be "700000.00")

			if (ClientManager.getEventManager().getDecimalSeparator() != '.')
				res = res.replace(ClientManager.getEventManager().getDecimalSeparator(), '.'); // Replace decimal separator by dot;

			displayedText = res;
		}
		else
		{
			// Other types are reformatted through a Picture built from the field's size, so the
			// dialog shows the plain value; a null result becomes empty text.
			ControlBase cntrl = ViewPageLookup.getManagementPage(getTextBox());
			Picture pic = new Picture(String.format(Locale.US, "%d", cntrl.getField().getSize()), type, 0);
			displayedText = FieldFormatter.getInstance().formatValueWithFlags(getTextBox().getText().toString(), null, pic, false, 0, false);

			if (displayedText == null)
				displayedText = "";
		}
				
		editText.append(displayedText);
		// Kept in its normalized form so commitText can tell whether the user changed anything.
		originalText = displayedText;
		// Limits input to the maximum length of the field's picture.
		applyLengthFilter();

    	editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
    	{
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Forces the keyboard visible the first time the field gains focus; focusHandled,
				// cleared in show, stops this from repeating.
				if (hasFocus)
					if (!focusHandled)
					{
						dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						focusHandled = true;
					}
			}
    	});
    	editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
    	{
    		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    		{
    			// With a return key set, the dialog closes first and the action goes to the
    			// matching Log handler; NEXT and PREVIOUS also mark next-pressed on the text box.
    			if (getTextBox().getIsReturnKeySet())
    			{
    				ControlBase cntr = ViewPageLookup.getManagementPage(getTextBox());

    				if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_PREVIOUS)
    					getTextBox().setNextPressed(true);
    				
    				ViewUtils.hideKeyboard(editText);
    				dialog.dismiss();

    				switch (actionId)
    				{
    					case EditorInfo.IME_ACTION_GO:
    					case EditorInfo.IME_ACTION_SEARCH:
    					case EditorInfo.IME_ACTION_DONE:
    						try
    						{
    							Log.handleImeDone(cntr);
    						}
    						catch (Exception e)
    						{
    							e.printStackTrace();
    						}
    						break;
    					case EditorInfo.IME_ACTION_NEXT:
    						try
    						{
    							Log.handleImeNext(cntr);
    						}
    						catch (Exception e)
    						{
    							e.printStackTrace();
    						}
    						break;
    					case EditorInfo.IME_ACTION_PREVIOUS:
    						try
    						{
    							Log.handleImePrevious(cntr);
    						}
    						catch (Exception e)
    						{
    							e.printStackTrace();
    						}
    						break;
    				}
    			}
    			else
    				if (actionId == EditorInfo.IME_ACTION_DONE)
    				{
        				ViewUtils.hideKeyboard(editText);
        				dialog.dismiss();
    				}
    				else if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_PREVIOUS)
    				{
    					getTextBox().setNextPressed(true);
        				ViewUtils.hideKeyboard(editText);
        				dialog.dismiss();
    					FormControl moveFocusControl;
    					moveFocusControl = (FormControl)ControlDataStore.getInstance().findInfo(getTextBox()).getControl();
    					try
						{
							ClientContext.getInstance().getEventsManager().addKeyboardEvent(null, moveFocusControl,
						                GuiEnums.KeyModifier.MODIFIER_NONE, 9, 0, 0, null, null,
						                false, "-1", 2003); // Cause a Tab to occur
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
    				}
    			// Returning false leaves the editor free to run its own default handling for the
    			// action.
    			return false;
    		}
    	});
    }

	private void configureDialogWindow()
	{
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		if (editType == DataTypes.FieldType.NUMERIC)
			editText.setGravity(getTextBox().getGravity());
		
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		Window win = dialog.getWindow();
		// Copying the current attributes first keeps the other window settings; only the width and
		// height are replaced, filling the width and wrapping the height.
		params.copyFrom(win.getAttributes());
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		win.setAttributes(params);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface arg0)
			{
				// Runs on every dismissal, so back, DONE and NEXT all keep the edited value.
				commitText();
				keyboardPending = false;

				handler.postDelayed(restoreInputModeTask, dismissDelayMs);
			}
		});

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        // Back dismisses by hand because the dialog is not cancelable; returning false
		        // leaves the key event unconsumed.
		        if ( keyCode == KeyEvent.KEYCODE_BACK)
		          dialog.dismiss();
		        return false;
		    }
		});
	}

	private void applyLengthFilter()
	{
		ControlBase cntrl = ViewPageLookup.getManagementPage(getTextBox());
		// The length limit comes from the field's picture and type, not from the size used for
		// formatting the displayed text.
		int fieldLength = new Picture(cntrl.getField().getPicture(), cntrl.getField().getType(), 0).getMaxLength();
		InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(fieldLength);
		InputFilter[] filter = new InputFilter[] { lengthFilter };
		editText.setFilters(filter);
	}

	private Runnable restoreInputModeTask = new Runnable()
	{
		public void run()
		{
			endSoftInputAdjust();
		}
	};

	private void beginSoftInputAdjust()
	{
		keyboardPending = true;
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
	}

	private void endSoftInputAdjust()
	{
		// Skipped while another edit dialog has set the static flag again, so that dialog keeps
		// its adjust-nothing mode.
		if (!keyboardPending)
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	private MgTextBox getTextBox()
	{
		// A BorderFocusTextBox wraps the real text box, which its getListItemView returns.
		if (target instanceof BorderFocusTextBox)
			return (MgTextBox) ((BorderFocusTextBox)target).getListItemView();
		else
			return (MgTextBox) target;
	}

	private void commitText()
	{
		String displayedText = editText.getText().toString();

		// Numeric values are edited with a dot as the decimal separator.
		if (editType == DataTypes.FieldType.NUMERIC && ClientManager.getEventManager().getDecimalSeparator() != '.')
			displayedText = displayedText.replace('.', ClientManager.getEventManager().getDecimalSeparator()); // Replace dot by decimal separator

		String resultValue = displayedText;

		// The wrapper also receives the converted text through updateText before the inner text
		// box is set.
		if (target instanceof BorderFocusTextBox)
		{
			BorderFocusTextBox focusTextBox = (BorderFocusTextBox) target;
			String number = displayedText;

			focusTextBox.updateText(number);
		}

		if (getTextBox() != null)
		{
			getTextBox().setText(resultValue);
			getTextBox().setEditDialogOpened(false);
		}

		// Compares with the text before separator conversion, so a numeric value only shown with a
		// dot does not count as changed.
		if (!originalText.equals(editText.getText().toString()))
			TextBoxHandler.getInstance().handleEvent(ControlEventHandler2.EventType.CTRL_MODIFY, getTextBox(), null);
	}
}
