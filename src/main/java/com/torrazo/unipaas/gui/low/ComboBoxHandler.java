/*
 * Feeds drop-down (MgComboBox) input to the runtime through a lazily created singleton.
 * attachListeners wires focus, touch and long-click listeners. A touch release gives focus to the
 * current form and sends MOUSE_DOWN to handleEvent, which focuses the view if needed and runs the
 * generic handler. It then opens the runtime drop-down only when the press began with ACTION_DOWN
 * and was not turned into a long click. Selection changes arrive through itemSelectedListener as
 * SELECTED_INDEX_CHANGED, where a pending selection that lands back on the last index is
 * swallowed; other events go on to ControlEventHandler.
 */
package com.torrazo.unipaas.gui.low;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.torrazo.controls.MgComboBox;
import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.unipaas.Bridge;

public class ComboBoxHandler extends ControlEventHandler2
{
    private static ComboBoxHandler instance = null;

    public static ComboBoxHandler getInstance()
    {
        if (instance != null)
            return instance;

        instance = new ComboBoxHandler();
        return instance;
    }

    private ComboBoxHandler()
    {
    }

    public void attachListeners(MgComboBox dropdown)
    {
        dropdown.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // onGotFocus is called both when the view gains focus and when it loses it.
                try {
                    getInstance().onGotFocus(view, null);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        dropdown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    FormControl theControl = (FormControl) ControlDataStore.getInstance().findInfo(view).getModel();
                    // When the model refuses focus, the touch is consumed and nothing else
                    // happens.
                    if(!theControl.validateFocus(false, false, true))
                        return true;
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                    {
                        ((CoreApplication)CoreApplication.getInstance()).g_Forms.get(CoreApplication.getInstance().g_FormNumber).requestFocus();
                        // Focus goes to the form first, then the press is handled. The release is
                        // consumed, so the view's own touch handling does not run for it.
                        ComboBoxHandler.getInstance().handleEvent(EventType.MOUSE_DOWN, view, motionEvent);
                        return true;
                    }
                    else if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        ((MgComboBox) view).touchDown = true;
                        // Need in this case to consume event
                        if(android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP)
                            return true;
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
                // Other actions, and any touch where an exception was printed, are left
                // unconsumed.
                return false;
            }
        });

        dropdown.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ((MgComboBox) view).touchDown = false;
                // Clearing touchDown keeps the following release from opening the drop-down;
                // handlePress's result decides whether the long click is consumed.
                return handlePress(view);
            }
        });
    }

    @Override
    public void handleEvent(EventType event, Object recipient, Object args)
    {
        ControlDataStore registry = ControlDataStore.getInstance();
        // Only MgComboBox recipients are handled; anything else is dropped without reaching the
        // generic handler.
        if(!(recipient instanceof MgComboBox))
            return;

        MgComboBox view = (MgComboBox)recipient;
        ControlKey bindingRef = registry.findInfo(view);
        if (bindingRef == null)
            return;


        switch(event)
        {
        case MOUSE_DOWN:
            ((ViewTag)view.getTag()).mouseDown = true;
            // mouseDown is marked on the tag first. Focus is requested through the view's
            // container only when the view lacks it.
            if(!view.isFocused())
                ViewUtils.requestFocus(ViewUtils.getContainerOf(view), bindingRef);
            ControlEventHandler.getInstance().handleEvent(event, recipient, args);
            // touchDown is set by ACTION_DOWN and cleared by a long click, so the drop-down opens
            // only for a short press.
            if(view.touchDown)
                Bridge.showDropDown(bindingRef.getModel(), bindingRef.getIndex());

            // MOUSE_DOWN returns here because the generic handler has already run once above.
            return;

        case SELECTED_INDEX_CHANGED:
            int position = ViewUtils.getSelectedIndex(recipient);
            ViewTag tag = (ViewTag)view.getTag();
            tag.setSelectedIndex(position);
            // Example: with lastIndex 2 and a selection pending, a change that lands on 2 clears
            // the pending flag and is not forwarded. One that lands on 4 records 4 as lastIndex
            // and is forwarded with the flag still set.
            if(tag.isSelectionPending()) {
                if(tag.getSelectedIndex() == tag.getLastIndex()) {
                    tag.setLastIndex(tag.getSelectedIndex());
                    tag.setSelectionPending(false);
                    return;
                }
                tag.setLastIndex(tag.getSelectedIndex());
            }
            break;
        }

        ControlEventHandler.getInstance().handleEvent(event, recipient, args);
    }

    /**
     * Only an actual selection is reported; onNothingSelected sends nothing.
     */
    public AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            getInstance().handleEvent(EventType.SELECTED_INDEX_CHANGED, adapterView, null);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };
}
