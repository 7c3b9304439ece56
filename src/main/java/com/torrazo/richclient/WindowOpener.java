/*
 * Static entry points that pass a selected menu item to Log's handlers, together with the handle
 * of the task it runs in. Each one returns without acting when the task or the item is null. Only
 * openDialog computes anything itself: the event kind it passes on.
 */
package com.torrazo.richclient;

import com.torrazo.richclient.control.GridForm;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.Log;
import com.torrazo.unipaas.management.gui.EventItem;
import com.torrazo.unipaas.management.gui.ExecuteItem;
import com.torrazo.unipaas.management.gui.ProgramItem;

/**
 * Runs the menu items that a key is mapped to: a program opens in a window,
 * an OS command in a panel, and an event item raises its event.
 */
public class WindowOpener {
	private WindowOpener() {
	}

	/** runs the program of a menu item from the given task's form */
	public static void openWindow(Task context, ProgramItem item, GridForm form, boolean floating) {
		if (context == null || item == null)
			return;
		Log.onMenuProgramSelection(context.getTaskHandle(), item, form, floating);
	}

	/** runs the OS command of a menu item */
	public static void openPanel(Task context, ExecuteItem item, GridForm form) {
		if (context == null || item == null)
			return;
		Log.onMenuExecuteSelection(context.getTaskHandle(), item, form);
	}

	/** raises the event of a menu item in the given task; the kind is the item's, else its menu's level */
	public static void openDialog(EventItem item, GridForm form, Task eventContext) {
		if (eventContext == null || item == null)
			return;
		// An eventKind above zero wins; zero or below falls back to the menu's level, so an
		// eventKind of 0 in a level-2 menu sends 2.
		int kind = item.eventKind > 0 ? item.eventKind : item.getMenu().getLevel();
		Log.onMenuEventSelection(eventContext.getTaskHandle(), item, form, kind);
	}
}
