/*
 * Connects an embedded web view (MgWebBrowser) to the runtime through a lazily created singleton.
 * A touch-down on an unfocused view is reported through onGotFocus. handleEvent turns GOT_FOCUS, a
 * changed page title and external events into Bridge calls; every event except GOT_FOCUS then also
 * goes to ControlEventHandler.
 */
package com.torrazo.unipaas.gui.low;

import android.view.MotionEvent;
import android.view.View;

import com.torrazo.controls.MgWebBrowser;
import com.torrazo.richclient.control.Control;
import com.torrazo.unipaas.Bridge;

public class WebBrowserHandler extends ControlEventHandler2
{
    private static WebBrowserHandler instance = null;

    public static WebBrowserHandler getInstance()
    {
        if (instance != null)
            return instance;
        instance = new WebBrowserHandler();
        return instance;
    }

    private WebBrowserHandler()
    {
    }

    public void attachListeners(final MgWebBrowser webView)
    {
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    if(!v.isFocused()) {
                        try {
                            getInstance().onGotFocus(v,null);
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                // The touch is never consumed, so the web view's own touch handling still runs.
                return false;
            }
        });
    }

    @Override
    public void handleEvent(EventType event, Object recipient, Object args)
    {
        ControlDataStore registry = ControlDataStore.getInstance();

        MgWebBrowser webBrowser = (MgWebBrowser)recipient;
        ControlKey bindingRef = registry.findInfo(webBrowser);
        if (bindingRef == null)
            return;

        Control control = bindingRef.getModel();

        switch (event)
        {
            case GOT_FOCUS:
                // Focus is reported with 0 and false and stops here, so the generic handler does
                // not see it.
                Bridge.onFocus(control, 0, false);
                return;

            case STATUS_TEXT_CHANGED:
                String curContent = webBrowser.getTitle().trim();
                String oldContent = ((ViewTag) webBrowser.getTag()).title;
                // Only a non-blank title that differs from the one kept in the tag is reported,
                // and the tag then keeps it. For example, " Home " is trimmed to "Home" and sent,
                // and a second "Home" is ignored.
                if (curContent.length() > 0 && !curContent.equals(oldContent))
                {
                    ((ViewTag) webBrowser.getTag()).title = curContent;
                    Bridge.onStatusTextChanged(control, curContent);
                }
                break;

            case EXTERNAL_EVENT:
                // args must be the browser's ExternalEventArgs; only its Param goes to the
                // runtime.
                MgWebBrowser.ExternalEventArgs eventArgs = (MgWebBrowser.ExternalEventArgs) args;
                Bridge.onExternalEvent(control, eventArgs.Param);
                break;
        }

        ControlEventHandler.getInstance().handleEvent(event, recipient, args);
    }
}
