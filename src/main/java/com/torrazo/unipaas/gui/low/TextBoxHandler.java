/*
 * Routes text-box (MgTextBox) input to the runtime through a lazily created singleton.
 * attachListeners turns touches into GOT_FOCUS and MOUSE_DOWN events and shows or hides the soft
 * keyboard on release. handleEvent logs each event with the control's name and turns keys, modify,
 * step-in, mouse-down and editor actions into Bridge calls, then in most cases passes the event on
 * to ControlEventHandler. A long click sets the box's inEditMode flag, which makes the next
 * release leave the keyboard alone; the flag is then cleared. The last methods build synthetic key
 * events for tab, backspace and enter.
 */
package com.torrazo.unipaas.gui.low;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.torrazo.controls.MgTextBox;
import com.torrazo.controls.TableControl;
import com.torrazo.richclient.control.ClientControl;
import com.torrazo.richclient.control.Control;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.unipaas.Bridge;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.management.gui.FieldValidator;

public class TextBoxHandler extends ControlEventHandler2 
{
    private static TextBoxHandler instance = null;

    //singleton getter
    public static TextBoxHandler getInstance()
    {
        if (instance != null)
            return instance;

        instance = new TextBoxHandler();
        return instance;
    }

    public void attachListeners(final MgTextBox textBox)
    {
        textBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                ControlDataStore registry = ControlDataStore.getInstance();

                // A press is cancelled as a long press while the next sibling's table is
                // scrolling, when that sibling maps to a TableControl.
                FormControl control = (FormControl) registry.findInfo(view).getModel();
                FormControl nextTab = control.getNextSibling();
                if (nextTab != null && registry.getFirstValue(nextTab) instanceof TableControl && ((TableControl) registry.getFirstValue(nextTab)).isScrolling()) {
                    view.cancelLongPress();
                }

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // Focus is reported only when the box lacks it, and it goes straight to
                    // handleEvent rather than through onGotFocus.
                    if(!view.isFocused())
                        getInstance().handleEvent(EventType.GOT_FOCUS, view, null);
                }

                if(motionEvent.getAction() == MotionEvent.ACTION_UP)
                {
                    MgTextBox view2 = (MgTextBox)view;
                    final ControlKey bindingRef = ControlDataStore.getInstance().findInfo(view2);
                    FormControl recipient = (FormControl) bindingRef.getModel();

                    // The release is sent as MOUSE_DOWN, which can open a date/time picker or an
                    // edit dialog before the keyboard is decided.
                    TextBoxHandler.this.handleEvent(EventType.MOUSE_DOWN, view2, motionEvent);
                    try {
                        // Unless a long click came before this release, a non-editable model hides
                        // the keyboard and an editable one shows it; the flag is cleared either
                        // way.
                        if (!view2.inEditMode)
                        {
                            if (!recipient.isEditable())
                                ViewUtils.hideKeyboard((View) textBox);
                            else
                                ViewUtils.showKeyboard(textBox);
                        }
                        view2.inEditMode = false;

                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }

                // the touch is consumed only while the view is not focused
                return !view.isFocused();
            }
        });

        textBox.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ((MgTextBox) view).inEditMode = true;
                // the press is raised; the long press goes on to the text box's context menu
                // (EmptyWindow.onCreateContextMenu shows it when the control has one)
                handlePress(view);
                return false;
            }
        });
    }

    @Override
    public void handleEvent(EventType event, Object recipient, Object args)
    {
        ControlDataStore registry = ControlDataStore.getInstance();

        // The recipient must be an MgTextBox; unregistered boxes are dropped before logging.
        MgTextBox textBox = (MgTextBox)recipient;
        ControlKey bindingRef = registry.findInfo(textBox);
        if (bindingRef == null)
            return;

        // Every event that reaches a registered box is logged through Bridge.log with the
        // control's name for the binding's row index.
        String logmsg = "TextBoxHandler(\"" + bindingRef.getModel().getNameFor(bindingRef.getIndex()) + "\"): " + event;
        Bridge.log(logmsg);


        Control control = bindingRef.getModel();
        // The binding's window control is the parent passed with key presses.
        ClientControl parentControl =  bindingRef.getWindow();

        switch(event)
        {
            case KEY_DOWN:
                KeyEvent keyEvent = (KeyEvent)args;
                // Shift with an arrow key only updates the selection through ViewUtils and stops
                // there; the generic handler never sees it.
                if( keyEvent.isShiftPressed() &&
                  ( keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT  || keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT ||
                    keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP    || keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN ))
                {
                    ViewUtils.updateSelection(bindingRef.getModel(), textBox, ViewUtils.getSelectedIndex((Object)textBox));
                    return;
                }
                break;
            case KEY_PRESS:
                // A key press reaches the runtime as characters or as a code. A KeyEvent fills
                // strChar and leaves the code 0: all its characters for ACTION_MULTIPLE with
                // KEYCODE_UNKNOWN, otherwise its single Unicode character. An Integer fills the
                // code and leaves strChar empty. The current selection start and end go with
                // either.
                String strChar = "";
                int intUnicode = 0; 
                int start = textBox.getSelectionStart();
                int end = textBox.getSelectionEnd();
                if(args instanceof KeyEvent)
                {
                    keyEvent = (KeyEvent)args;
                    // System keys return without any runtime call.
                    if(keyEvent.isSystem())
                        return;
                    if( keyEvent.getAction() == KeyEvent.ACTION_MULTIPLE &&
                            keyEvent.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN)
                    {
                        strChar += keyEvent.getCharacters();
                    }
                    else
                        strChar += (char)keyEvent.getUnicodeChar();
                }
                else if(args instanceof Integer)
                    intUnicode = (Integer)args;
                Bridge.onKeyDown(parentControl, control, GuiEnums.KeyModifier.MODIFIER_NONE, intUnicode, start, end, strChar, true, "-1");
                break;
            case CTRL_MODIFY:
                Bridge.onModify(control);
                break;

            case CTRL_STEP_IN:
            case MOUSE_DOWN:
                // A date or time field that uses the picker, or a box whose edit dialog is enabled
                // and not yet open, runs the generic handler first and then opens that UI. It then
                // returns, so the generic handler does not run twice.
                if (MgTextBox.isDateOrTime(FieldValidator.getViewType(textBox)) && textBox.isUseDateTimePicker()) {
                    ControlEventHandler.getInstance().handleEvent(event, recipient, args);
                    Bridge.showDateTimePicker(bindingRef.getModel(), bindingRef.getIndex());
                    return;
                } else if (textBox.getEditDialogEnabled() && !textBox.getEditDialogOpened()) {
                    ControlEventHandler.getInstance().handleEvent(event, recipient, args);
                    Bridge.openEditDialog(bindingRef.getModel(), bindingRef.getIndex());
                    return;
                }
                break;

            case RETURN_KEY_PRESSED:
                // args must be a non-null Integer. 2, 3 and 6 call onEditorActionDone, 5 calls
                // onEditorActionNext and 7 calls onEditorActionPrevious, and a failing call is
                // printed. Any other value makes no call, and every value still reaches the
                // generic handler.
                switch((Integer)args)
                {
                case 2:
                    try {
                        Bridge.onEditorActionDone(control);
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                    break;
                case 3:
                case 6:
                    try {
                        Bridge.onEditorActionDone(control);
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                    break;
                case 5:
                    try {
                        Bridge.onEditorActionNext(control);
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                    break;
                case 7:
                    try {
                        Bridge.onEditorActionPrevious(control);
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                    break;
                }

                break;
        }
        
        ControlEventHandler.getInstance().handleEvent(event, recipient, args);
    }

    /**
     * An edit the field does not allow was refused: the text stays as it is and the user feels
     * the refusal.
     */
    public void rejectEdit(MgTextBox editBox)
    {
        // A null box does nothing.
        if (editBox != null)
            editBox.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /**
     * The tab key was typed in the text box: it is handled as a tab key-down, which moves to the
     * next control.
     */
    public void handleTabKey(MgTextBox editBox)
    {
        // The event takes handleEvent's KEY_DOWN path; a tab is not a shift-arrow, so it goes on
        // to ControlEventHandler.
        KeyEvent tabEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB);
        handleEvent(ControlEventHandler2.EventType.KEY_DOWN, editBox, tabEvent);
    }

    public void simulateBackspace(MgTextBox editBox)
    {
        // The key code goes to the runtime as it is: KEYCODE_1's value, 8, is the runtime's
        // backspace key, which the key map binds to the backspace action (60).
        KeyEvent switchParamsEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1);
        TextBoxHandler.getInstance().handleEvent(ControlEventHandler2.EventType.KEY_DOWN, editBox, switchParamsEvent);
    }

    public void simulateEnter(MgTextBox editBox)
    {
        KeyEvent switchParamsEvent = new KeyEvent(KeyEvent.KEYCODE_TAB, KeyEvent.KEYCODE_TAB);
        // The synthetic tab goes to the box's own onKeyDown rather than through handleEvent, so
        // the box's key handling decides what happens.
        editBox.onKeyDown(KeyEvent.KEYCODE_TAB, switchParamsEvent);
    }
}
