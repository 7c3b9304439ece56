package com.torrazo.unipaas.gui.low;

import android.os.Handler;
import android.os.Looper;

import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.control.Control;
import com.torrazo.unipaas.gui.GuiValueHolder;
import com.torrazo.unipaas.gui.Rect2;

/**
 * A command to the web browser of a form. It carries the browser control's model and the value it
 * applies (the URL and the bounds of the browser); execute runs it on the UI thread, either applying
 * the value (showing the page) or refreshing the browser with it, and releases it afterwards.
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
		return bounds != null ? bounds.width : 0;
	}

	protected int getHeight(Rect2 bounds) {
		return bounds != null ? bounds.height : 0;
	}

	/**
	 * Runs the command on the UI thread after delay milliseconds. apply selects applyValue,
	 * otherwise the browser is refreshed. A command built without a value takes the value last
	 * published on the application; with none there is nothing to run.
	 */
	public void execute(final boolean apply, long delay) {
		if (value == null)
			value = CoreApplication.getInstance().g_mg_value;
		if (value == null)
			return;

		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					if (apply)
						applyValue();
					else
						refreshBrowser();
				} finally {
					release();
				}
			}
		};
		new Handler(Looper.getMainLooper()).postDelayed(run, Math.max(0L, delay));
	}
}
