/*
 * Drives a loading indicator from a polling loop that runs every 50 ms on an Android Handler. Each
 * poll either serves an explicit wait set through beginWait or setWaiting, or, with no wait, shows
 * the indicator once the busy time from Log.getBusyStartTime passes 300 ms. With no wait it hides
 * the indicator when there is no busy time, the loop is stopped, or a dialog is showing.
 * Visibility changes flip the visible flag at once and post the actual show call, a new
 * LoadUrlCommand, to the handler. Note that visible is true while the loading indicator is hidden.
 */
package com.torrazo.unipaas.gui.low;

import android.os.Handler;

import com.torrazo.core.CoreApplication;
import com.torrazo.unipaas.Log;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.util.GeneralUtils;

public class Filter {
    private boolean running;
    private boolean paused = false;
    private boolean visible;
    private boolean waiting;
    private GuiEnums.CursorType cursorMode;

    public boolean isVisible() {
        return visible;
    }

    public Filter() {
        // Field initialisers run before this body, so handler and poller already exist. The
        // Handler binds to the constructing thread's Looper, so construction needs a thread that
        // has one.
        handler.postDelayed(poller, 50);
        // Starts with the loading indicator hidden.
        visible = true;
        running = true;
    }

    /** true while the filter holds touches back during a busy period (a text box switches it on) */
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Switches the filter on or off after delay milliseconds, on the handler's thread.
     */
    public void setEnabledDelayed(final boolean enabled, int delay) {
        // Negative delays are clamped to 0.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setEnabled(enabled);
            }
        }, Math.max(0, delay));
    }

    /**
     * A paused filter is suppressed: it is not switched on again after a toggle.
     */
    public boolean isSuppressed() {
        return isPaused();
    }

    /**
     * Touches pass unless the filter is on and the loading indicator is shown.
     */
    public boolean isAllowed() {
        return !enabled || visible;
    }

    public boolean isWaiting() {
        return waiting;
    }

    /**
     * Starts (or ends) a wait after delay milliseconds. A wait started here ends at the next
     * poll, once the loading indicator is hidden.
     */
    public void setWaiting(final boolean wait, long delay) {
        Runnable change = new Runnable() {
            @Override
            public void run() {
                if (wait)
                    beginWait(GuiEnums.CursorType.ARROW);
                else
                    endWait();
            }
        };
        // A delay of zero or less applies the change on the caller's thread; otherwise it runs on
        // the handler's thread.
        if (delay <= 0)
            change.run();
        else
            handler.postDelayed(change, delay);
    }

    public boolean isPaused() {
        return paused ;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public synchronized void setRunning(boolean running) {
        // Only a change from stopped posts the poller, so a running loop is not doubled. A call
        // while already stopped posts one poll that does not post again.
        boolean oldValue = this.running;
        this.running = running;
        if (!oldValue)
            handler.postDelayed(poller, 50);
    }


    private Handler handler = new Handler();
    private Runnable poller = new Runnable() {
        public void run() {
            try {
                if (waiting) {
                    // While running, a WAITCURSOR wait shows the indicator and other non-ARROW
                    // modes leave it. An ARROW wait, or any wait once stopped, hides it, and the
                    // wait ends only while running.
                    if (cursorMode != GuiEnums.CursorType.ARROW && running) {
                        if (cursorMode == GuiEnums.CursorType.WAITCURSOR) {
                            applyImmediate(false);
                        }
                    } else {
                        applyImmediate(true);
                        if (running) {
                            endWait();
                        }
                    }
                } else {
                    // A start time of 0 means no busy period. Example: busy since 1000 and elapsed
                    // time 1350 gives 350 > 300, so the indicator is shown with a 1000 ms delay
                    // passed to show.
                    long reqTime = Log.getBusyStartTime();
                    boolean hasDialog = CoreApplication.getInstance().currentDialog != null && CoreApplication.getInstance().currentDialog.isShowing();

                    if (reqTime == 0 || !running || hasDialog) {
                        applyImmediate(true);
                    } else if (GeneralUtils.getElapsedTime() - reqTime > 300) {
                        applyVisibility(false, 1000);
                    }
                }
                // The loop re-posts itself only while running; setRunning(true) restarts it after
                // it stops.
                if (running) {
                    handler.postDelayed(this, 50);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void applyVisibility(boolean show, final long delay) {
        // The flag flips before the posted task runs, so repeated calls in the same state post
        // nothing.
        if ((!show && visible)) {
            visible = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked when the posted task runs, so pausing before then keeps the
                    // indicator from being shown.
                    if (!isPaused())
                        show(true, delay);
                }
            });
        } else if ((show && !visible)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    show(false, 0);
                }
            });
            visible = true;
        }
    }

    private void applyImmediate(boolean show) {
        applyVisibility(show, 0);
    }

    public void show(boolean showLoading, long delay) {
        new LoadUrlCommand().execute(showLoading, delay);
    }

    public synchronized void beginWait(GuiEnums.CursorType mode) {
        waiting = true;
        cursorMode = mode;
    }

    private void endWait() {
        waiting = false;
        cursorMode = null;
    }

    public void hide() {
        show(false, 0);
    }

    public void reset() {
        // Stops polling and hides the indicator; only setRunning(true) starts the loop again.
        setRunning(false);
        applyImmediate(true);
    }


}
