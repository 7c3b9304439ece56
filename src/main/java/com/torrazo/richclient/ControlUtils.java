/*
 * Static helpers that look up controls through the window registry and show help URLs.
 * getLastFocusedControl gets the window's data from MGDataManager, prefers the globally focused
 * control and otherwise falls back to the current task's last parked control. One HelpViewer is
 * shared by all callers.
 */
package com.torrazo.richclient;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.runtime.MGData;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.intent.IntentLauncher;
import com.torrazo.util.Logger;

/**
 * Control lookups across the open windows, and the viewer of URL help.
 */
public class ControlUtils {
	private static final HelpViewer helpViewer = new HelpViewer();

	private ControlUtils() {
	}

	/** the index of the current window (MGData) */
	public static int getCurrentMgdId() {
		return MGDataManager.getInstance().getCurrentIndex();
	}

	/**
	 * the control that had the focus last in the given window: the focused
	 * control when it is in that window, else the control last parked on in the
	 * window's current task
	 */
	public static FormControl getLastFocusedControl(int mgdId) {
		MGData data = MGDataManager.getInstance().getData(mgdId);
		if (data == null)
			return null;
		FormControl focused = ClientContext.getInstance().getFocusedControl();
		// The focused control counts only when its form's context is a Task whose MGData is the
		// very same object as the requested window's; a focused control in another window, or with
		// a context that is not a Task, falls through.
		if (focused != null && focused.getForm() != null && focused.getForm().getFormContext() instanceof Task
				&& ((Task) focused.getForm().getFormContext()).getMGData() == data)
			return focused;
		Task task = data.getCurrentTask();
		// When the window has no current task the result is null, as it is for an unknown window
		// id above.
		return task != null ? task.getLastParkedControl() : null;
	}

	public static HelpViewer getHelpViewer() {
		return helpViewer;
	}

	/** shows a help URL with the device's viewer for it */
	public static class HelpViewer {
		public void show(String url, boolean modal) {
			// Null or blank URLs are ignored, and the URL is trimmed before it is launched.
			if (url == null || url.trim().length() == 0)
				return;
			// IntentLauncher reports an error through this holder rather than by a return value; a
			// non-null message after the call is logged with a help prefix.
			Ref<String> errMsg = new Ref<String>(null);
			IntentLauncher.launch(url.trim(), modal, GuiEnums.WindowShowState.SHOW_NORMAL, errMsg);
			if (errMsg.value != null)
				Logger.getInstance().writeErrorToLog("help: " + errMsg.value);
		}
	}
}
