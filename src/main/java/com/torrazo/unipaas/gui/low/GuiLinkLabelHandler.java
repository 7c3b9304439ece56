package com.torrazo.unipaas.gui.low;

import android.view.MotionEvent;
import android.view.View;

import com.torrazo.controls.MgLabel;
import com.torrazo.controls.MgLinkLabel;
import com.torrazo.richclient.control.Control;
import com.torrazo.unipaas.Log;

/*
 * Singleton class which handles the events of the label and link label views.
 */
public class GuiLinkLabelHandler extends ControlEventHandler2 {
    private static GuiLinkLabelHandler instance;
    
    /**
     * Lazy singleton with no locking, so the first call is expected on a single thread, normally
     * the UI thread.
     */
    public static GuiLinkLabelHandler getInstance(){
        if (instance == null){
            instance = new GuiLinkLabelHandler();
        }
        
        return instance;
    }
    
    /* We need this private constructor to avoid bypassing of the singleton creation */
    private GuiLinkLabelHandler(){
    }
    
    /*
     * Some of the events need to be attached to the views, and some to the handler in Form.
     * Attaching here all the events needed for the views.
     */
    public void attachTouchListeners(View view){
        // Focus and the MOUSE_DOWN event fire on ACTION_UP, not ACTION_DOWN. Returning false
        // leaves the event unconsumed, so long-click and click listeners still receive it.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP){
                    // MOUSE_DOWN is handled before the focus request, so it sees whether the view
                    // was focused before the tap.
                    handleEvent(EventType.MOUSE_DOWN, v, event);
                    // Clears the label's focus guard before requesting focus, so the request that
                    // follows is not blocked.
                    if (v instanceof MgLabel)
                        ((MgLabel)v).clearFocusGuard();
                    v.requestFocus();
                }
                return false;
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return handlePress(v);
            }
        });
        
        
        // Only link labels get a click listener, so LINK_CLICKED is raised only for them.
        if (view instanceof MgLinkLabel) {
            view.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    handleEvent(EventType.LINK_CLICKED, v, null);                    
                }
            });
        }
        
        
    }
    /**
     * Views with no control data are ignored. A link click is handled fully here and returns
     * early; so is MOUSE_DOWN on a link label, which (as a button's) only goes to the control, so
     * that a tap raises the link's event once, by its click. Every other event falls through to
     * the shared handler.
     */
    @Override
    public void handleEvent(EventType eventType, Object sender, Object eventArgs) {
        ControlDataStore dataStore = ControlDataStore.getInstance();
        final View v = (View) sender;
        
        // get the control data from control 
        ControlKey cKey = dataStore.findInfo(v);
        if (cKey == null)
            return;
        Control cc = cKey.getModel();
        MgLinkLabel vLinkLabel = null;
        if (v instanceof MgLinkLabel){
            vLinkLabel = (MgLinkLabel) v;
        }
        if (vLinkLabel != null){
        
            // here we handle generic events and overrides internal hadnling for specific events
            switch (eventType) {        
                case LINK_CLICKED:
                    fireLinkClick(vLinkLabel, dataStore, cKey, cc, true);
                    return;
                case MOUSE_DOWN:
                    // The tag value is reset only when the link label is not already focused.
                    if (!vLinkLabel.isFocused()){
                        // for every click, reset the tag value 
                        ViewUtils.setTagValue(ViewUtils.findParentForm(vLinkLabel), cKey);
                    }
                    ViewUtils.onMouseDown(cKey, v, (MotionEvent) eventArgs);
                    return;
                default:
                    break;
            }        
        }
        else {
            switch (eventType) {
            }
        }
        // do all common events here, 'common' events are children off ControlEventHandler
        ControlEventHandler.getInstance().handleEvent(eventType, sender, eventArgs);
        
    }

    /**
     * Sends the label's current control value as the clicked row value.
     */
    private static void fireLinkClick(
            MgLinkLabel vLinkLabel, 
            ControlDataStore dataStore, 
            ControlKey cKey, 
            Control cc, 
            boolean sendToServer) {            
                
        // send to server the row value as tag value 
        String rowClicked = ViewUtils.getControlValue((Object) vLinkLabel);        
        Log.onLinkClicked(rowClicked, cc, cKey.getIndex(), sendToServer);    
    }
}
