/*
 * Routes input from Android buttons, check boxes, switches and two-state buttons to the runtime
 * through a lazily created singleton. attachListeners wires the platform listeners on a view.
 * Compound views get a check listener from ControlViewUtils. MgButton views get click, focus and
 * touch listeners that feed onClick2, onGotFocus and handleEvent. handleEvent looks up the view's
 * ControlKey in the shared ControlDataStore and acts on CLICK, MOUSE_DOWN and GOT_FOCUS for the
 * button kinds; other events, and the focus and mouse-down of other views, go on to
 * ControlEventHandler.
 */
package com.torrazo.unipaas.gui.low;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import com.torrazo.controls.MgButton;
import com.torrazo.controls.MgCheckBox;
import com.torrazo.controls.MgTwoStateButton;
import com.torrazo.controls.SwitchControl;
import com.torrazo.controls.TableControl;
import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.control.Control;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.unipaas.Bridge;
import com.torrazo.unipaas.ClientManager;

public class ButtonHandler extends ControlEventHandler2
{
    private static ButtonHandler instance = null;

    /**
     * Creates the handler on the first call and hands back that same instance on every later call.
     */
    public static ButtonHandler getInstance()
    {
        if (instance != null)
            return instance;

        instance = new ButtonHandler();
        return instance;
    }

    private ButtonHandler()
    {
    }

    public void attachListeners(View button)
    {
        // Only these three compound kinds get the check listener, and MgButton gets the click,
        // focus and touch listeners below; a view that passes both tests gets both sets.
        if(button instanceof MgCheckBox || button instanceof SwitchControl || button instanceof MgTwoStateButton)
        {
            CompoundButton compound = (CompoundButton)button;
            compound.setOnCheckedChangeListener(ControlViewUtils.getCheckListener(compound));
        }

        if(button instanceof MgButton) {
            ((MgButton)button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Exceptions from the click path are printed and swallowed, so they never
                        // propagate into the view's click dispatch.
                        getInstance().onClick2(view, null);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    // The soft keyboard is hidden only when the button gains focus; losing focus
                    // does nothing.
                    if(b)
                    {
                        ViewUtils.hideKeyboard(view);
                    }
                }
            });

            button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    ControlDataStore registry = ControlDataStore.getInstance();

                    // While the control after this one in its form maps to a TableControl that is
                    // scrolling, the pending long press on this button is cancelled. The binding
                    // is looked up for every touch.
                    FormControl control = (FormControl) registry.findInfo(view).getModel();
                    FormControl nextTab = control.getNextSibling();
                    if(nextTab != null && registry.getFirstValue(nextTab) instanceof TableControl
                            && ((TableControl)registry.getFirstValue(nextTab)).isScrolling())
                    {
                        view.cancelLongPress();
                    }
                    if(event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        // Focus is raised on press only when the view does not have it yet, so
                        // repeated touches on a focused button send no further focus events.
                        if(!view.isFocused()) {
                            try {
                                getInstance().onGotFocus(view, null);
                            } catch(Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    // Cancel is handled like release: the touch is passed on as MOUSE_DOWN. The
                    // view keeps its own pressed state, so a release off the button is no click.
                    if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                    {
                        MgButton view2 = (MgButton)view;
                        final ControlKey bindingRef = ControlDataStore.getInstance().findInfo(view2);
                        FormControl recipient = (FormControl) bindingRef.getModel();

                        handleEvent(EventType.MOUSE_DOWN, view2, event);
                    }

                    // Returning false leaves the touch to the view's own handling, so its pressed
                    // state and click listener still run after this listener.
                    return false;
                }
            });
        }
    }

    @Override
    public void handleEvent(EventType event, Object recipient, Object args)
    {
        ControlDataStore registry = ControlDataStore.getInstance();

        View button = (View)recipient;
        ControlKey bindingRef = registry.findInfo(button);
        // Views not registered in the store are ignored for every event, including the generic
        // handling below.
        if (bindingRef == null)
            return;

        Control control = bindingRef.getModel();

        // buttonLink covers any Button subclass. checkboxLink only matters for GOT_FOCUS, where it
        // keeps check boxes and switches away from the generic handler.
        boolean buttonLink = button instanceof Button;
        boolean checkboxLink = button instanceof MgCheckBox || button instanceof SwitchControl;
        switch (event)
        {
        case CLICK:
            if (buttonLink) {
                // The tag's checked flag, the view's selected index and the binding's row index go
                // to the runtime with the click. The control name is set as the client label
                // first, or an empty label when there is no model.
                boolean checkedApp = ((ViewTag)button.getTag()).checked;
                ClientManager.setClientLabel(control == null?"":control.getName2());
                Bridge.onButtonClick(ViewUtils.getSelectedIndex((Object)recipient), control, bindingRef.getIndex(), checkedApp);
                // After the click, auto-fit is switched off on the tag and the view is redrawn.
                ControlViewUtils.setTagAutoFit(button, false);

                ControlViewUtils.refreshView(button);
            }
            // CLICK never reaches ControlEventHandler, whether or not the view is a Button.
            return;

        case MOUSE_DOWN:
            if(buttonLink)
                ViewUtils.invalidateView(button);

            if(buttonLink)
            {
                // Buttons hand mouse-down with its MotionEvent to ViewUtils and skip the generic
                // handler; other views fall through to it.
                ViewUtils.onMouseDown(bindingRef, button, (MotionEvent)args);
                return;
            }

            break;

        case GOT_FOCUS:
            // The pressed look is cleared on every focus gain, before it is decided whether the
            // generic handler sees the event.
            ViewUtils.setPressedState(button, false);
            if(buttonLink)
            {
                ViewUtils.invalidateView(button);
                updateCheckedState(button, false);
            }
            if(buttonLink || checkboxLink)
                return;
            break;
        }

        ControlEventHandler.getInstance().handleEvent(event, recipient, args);
    }

    private static void updateCheckedState(View tag, boolean buttonState)
    {

    }

    /**
     * Reports a check change as a value change, then gives focus back to the form stored in
     * CoreApplication's g_Forms under g_FormNumber. Any exception on this path is printed and
     * dropped.
     */
    CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            try {
                ButtonHandler.this.onValueChanged(compoundButton, null);
                CoreApplication.getInstance().g_Forms.get(CoreApplication.getInstance().g_FormNumber).requestFocus();
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    };

    /**
     * Reports the change the same way as checkedListener, but leaves focus where it is.
     */
    CompoundButton.OnCheckedChangeListener uncheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            try {
                ButtonHandler.this.onValueChanged(compoundButton, null);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    };
}
