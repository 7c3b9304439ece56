/*
 * Base of commands sent to a form's browser: subclasses apply the URL and bounds to the control,
 * load the page and release what they hold. The loading indicator is shared static state. One
 * ProgressBar and one pending Runnable serve every command, and a Handler on the main looper makes
 * the view work always run on the UI thread.
 */
package com.torrazo.unipaas.gui.low;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.control.Control;
import com.torrazo.unipaas.gui.GuiValueHolder;
import com.torrazo.unipaas.gui.Rect2;

/**
 * A command to the web browser of a form. It carries the browser control's model and the value it
 * applies (the URL and the bounds of the browser). Its execute shows or hides the loading
 * indicator over the current activity (the busy filter's call).
 */
public abstract class BrowserCommand {

	/**
	 * The browser control's model.
	 */
	protected Control control;

	/**
	 * The URL and bounds the command applies.
	 */
	protected GuiValueHolder value;

	// the loading indicator shown over the current activity, and the show or hide that still
	// waits for its delay
	private static ProgressBar loading;
	private static Runnable pending;
	private static final Handler ui = new Handler(Looper.getMainLooper());

	protected BrowserCommand() {
	}

	protected BrowserCommand(Control control, GuiValueHolder value) {
		this.control = control;
		this.value = value;
	}

	/**
	 * Shows the value (opens the page in the bounds it gives).
	 */
	public abstract void applyValue();

	/**
	 * Loads the value's URL into the browser view of the control.
	 */
	public abstract void refreshBrowser();

	/**
	 * Frees what the command holds once it ran.
	 */
	public abstract void release();

	protected int getWidth(Rect2 bounds) {
		// A null bounds counts as width 0, and getHeight below does the same for height.
		return bounds != null ? bounds.width : 0;
	}

	protected int getHeight(Rect2 bounds) {
		return bounds != null ? bounds.height : 0;
	}

	/**
	 * Shows the loading indicator over the current activity after delay milliseconds, or hides it
	 * (showLoading false). A call replaces the one that still waits for its delay.
	 */
	public void execute(final boolean showLoading, long delay) {
		// Cancels a show or hide that is still waiting, so only the latest call takes effect. For
		// example, a show with a 500 ms delay followed by a hide 100 ms later never shows the bar.
		if (pending != null)
			ui.removeCallbacks(pending);
		pending = new Runnable() {
			@Override
			public void run() {
				pending = null;
				// Any indicator from an earlier show is detached first, both on hide and before a
				// new one is added, so at most one bar is attached.
				if (loading != null && loading.getParent() != null)
					((ViewGroup) loading.getParent()).removeView(loading);
				Activity activity = CoreApplication.getInstance().currentActivity;
				// With no current activity there is nothing to attach to, so a show then ends with
				// the bar removed.
				if (!showLoading || activity == null)
					return;
				loading = new ProgressBar(activity);
				((ViewGroup) activity.getWindow().getDecorView()).addView(loading, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			}
		};
		// A negative delay is clamped to 0 ms.
		ui.postDelayed(pending, Math.max(0L, delay));
	}
}
