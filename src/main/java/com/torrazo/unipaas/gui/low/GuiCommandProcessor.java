/*
 * Command queue drained on the UI thread. Any thread may call enqueue. On the main thread the
 * queue drains at once; elsewhere one Runnable is posted to the main looper, and the posted flag
 * stops later calls from posting again until run clears it. run polls the commands one by one and
 * lets holdForWindow keep one back. Otherwise execute maps the type to the abstract callback a
 * subclass supplies. waitForWindow halts the draining, and windowReady resumes it.
 */
package com.torrazo.unipaas.gui.low;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.torrazo.controls.ColumnBase;
import com.torrazo.controls.MgTextBox;
import com.torrazo.controls.TableControl;
import com.torrazo.unipaas.GuiCommands;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.management.gui.FieldValidator;
import com.torrazo.util.GeneralUtils;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Queue of GUI commands that runs them on the UI thread, in the order they were queued, and hands
 * each one to the callback of its kind.
 */
public abstract class GuiCommandProcessor implements Runnable {

	private ConcurrentLinkedQueue<GuiCommand> queue;
	private Handler uiHandler;
	/**
	 * True while a drain is posted but has not started; it is read and written under this.
	 */
	private boolean posted;
	/** a command started a window; the queue waits until the window is created */
	private boolean waitingForWindow;

	/**
	 * Creates the queue and binds it to the UI thread.
	 */
	protected void initQueue() {
		queue = new ConcurrentLinkedQueue<GuiCommand>();
		uiHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Queues a command. On the UI thread the queue runs at once, from another thread it runs once
	 * the UI thread gets to it.
	 */
	public void enqueue(GuiCommand command) {
		// Queue and handler are created on the first enqueue if initQueue has not run yet.
		if (queue == null)
			initQueue();
		queue.add(command);
		// On the main thread the drain happens inside this call. A callback that enqueues another
		// command drains it through a nested run, still in queue order.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			run();
		} else {
			// Only the first enqueue since the last drain posts. For example, three enqueues from
			// a worker before the UI thread gets to it post one Runnable, and that Runnable drains
			// all three.
			synchronized (this) {
				if (posted)
					return;
				posted = true;
			}
			uiHandler.post(this);
		}
	}

	/**
	 * Queues a command for a line of a target with a text and a value, after the commands that the
	 * runtime queued before it.
	 */
	public void dispatch(GuiEnums.UiCommand type, Object target, int line, String text, Object value) {
		GuiCommands.flush();
		GuiCommand command = new GuiCommand(type, target);
		// The line travels in menuIndex, the same field that execute's sort-mark case reads as the
		// sort direction.
		command.menuIndex = line;
		command.text = text;
		command.value = value;
		enqueue(command);
	}

	/**
	 * Runs the queued commands.
	 */
	@Override
	public void run() {
		synchronized (this) {
			// Cleared before draining, so an enqueue from another thread during the drain posts a
			// fresh run and its command is not left waiting.
			posted = false;
		}
		GuiCommand command;
		// The window flag is checked before each poll, so once a command calls waitForWindow the
		// rest stay in the queue.
		while (!waitingForWindow && (command = queue.poll()) != null) {
			try {
				if (!holdForWindow(command))
					execute(command);
			} catch (Exception e) {
				GeneralUtils.printException(e, System.err);
			}
		}
	}

	/**
	 * The window that the last command started is being created: the commands queued after it
	 * wait until windowReady.
	 */
	protected void waitForWindow() {
		// Only sets the flag; the running loop stops after the command that called this.
		waitingForWindow = true;
	}

	/**
	 * The window is created: the commands that were held for it run first, then the ones queued
	 * meanwhile, then the window's first show. They run once the window's own creation is done.
	 */
	protected void windowReady(final List<GuiCommand> held, final Runnable show) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (held != null) {
					for (GuiCommand command : held) {
						try {
							execute(command);
						} catch (Exception e) {
							GeneralUtils.printException(e, System.err);
						}
					}
				}
				// The show runs before the flag is cleared, so it comes ahead of the commands
				// queued while waiting.
				if (show != null)
					show.run();
				// The flag must be false before run is called again, or the nested drain would
				// stop at once.
				waitingForWindow = false;
				GuiCommandProcessor.this.run();
			}
		});
	}

	/**
	 * Hands the command to the callback of its kind.
	 */
	protected void execute(GuiCommand command) {
		// Each case hands off to one callback, except a few types that need only a view lookup and
		// are handled inline.
		switch (command.commandType) {
		case OPEN_FORM:
			onCreateForm(command);
			// The startup position is applied right after the form is created, within the same
			// command.
			applyStartupPosition(command);
			break;
		case EXECUTE_LAYOUT:
			onInitialShow(command);
			break;
		case SET_WINDOW_STATE:
			onSetWindowState(command);
			break;
		case CLOSE_FORM:
			onCloseForm(command);
			break;
		case PROP_SET_BOUNDS:
			onSetBounds(command);
			break;
		case PROP_SET_PLACEMENT:
			// All four ints are passed through; intValue4 is NO_VALUE unless the sender set it.
			ViewUtils.setPlacement(ViewUtils.getView(command.target), command.intValue1, command.intValue2,
					command.intValue3, command.intValue4);
			break;
		case PROP_SET_TEXT:
			onSetText(command);
			break;
		case PROP_SET_VISIBLE:
			onSetVisible(command);
			break;
		case PROP_SET_ENABLE:
			onSetEnabled(command);
			break;
		case SET_FOCUS:
			onSetFocus(command);
			break;
		case PROP_SET_BACKGOUND_COLOR:
		case PROP_SET_GRADIENT_COLOR:
		case PROP_SET_GRADIENT_STYLE:
			onSetBackground(command);
			break;
		case PROP_SET_FOREGROUND_COLOR:
			onSetForeground(command);
			break;
		case PROP_SET_FONT:
			onSetFont(command);
			break;
		case PROP_SET_IMAGE_FILE_NAME:
		case PROP_SET_IMAGE_DATA:
		case PROP_SET_IMAGE_LIST:
			onSetImage(command);
			break;
		case PROP_SET_ITEMS_LIST:
			onSetItems(command);
			break;
		case PROP_SET_SELECTION:
		case SET_SELECTION_INDEX:
		case PROP_SET_CHECKED:
		case PROP_SET_CHECK_BOX_CHECKED:
			onSetSelection(command);
			break;
		case REFRESH_TABLE:
		case REFRESH_MENU_ACTIONS:
		case SET_TABLE_ITEMS_COUNT:
		case SET_TABLE_TOP_INDEX:
		case CREATE_TABLE_ROW:
		case UNDO_CREATE_TABLE_ROW:
		case SET_EXPANDED:
			onRefresh(command);
			break;
		case INVALIDATE_TABLE:
			onInvalidate(command);
			break;
		case CHANGE_COLUMN_SORT_MARK: {
			// the column's header shows the direction of the sort (the command's leading int)
			Object table = ViewUtils.getView(((com.torrazo.richclient.control.FormControl) command.target).getParentTable());
			// Every column of the parent table is checked, so each column bound to the target gets
			// the mark.
			for (ColumnBase cell : ViewUtils.getTableHandler((TableControl) table).getCells()) {
				if (((TableColumn) cell).getControl() == command.target)
					((TableColumn) cell).setSortMark(command.menuIndex);
			}
			break;
		}
		case PROP_SET_MIN_WIDTH:
		case PROP_SET_MIN_HEIGHT: {
			Object view = ViewUtils.getView(command.target);
			// The minimum size applies only when the target has a View, but onResize runs either
			// way.
			if (view instanceof View)
				applyMinimumSize((View) view, command.intValue1, command.boolValue,
						command.commandType == GuiEnums.UiCommand.PROP_SET_MIN_WIDTH);
			onResize(command);
			break;
		}
		case PROP_SET_ROW_HEIGHT:
		case SET_TABLE_ORG_ROW_HEIGHT: {
			Object view = ViewUtils.getView(command.target);
			// Both row-height commands set the same field and relayout; views that are not tables
			// are ignored.
			if (view instanceof TableControl) {
				((TableControl) view).rowHeight = command.intValue1;
				((TableControl) view).updateLayout();
			}
			break;
		}
		case MOVE_ABOVE:
			onMove(command);
			break;
		case DISPOSE_OBJECT:
			onRemoveControl(command);
			break;
		case PROP_SET_URL:
			// A fresh LoadUrlCommand is built for each URL with null bounds, which GuiValueHolder
			// turns into an empty Rect2.
			new LoadUrlCommand((com.torrazo.richclient.control.Control) command.target,
					new com.torrazo.unipaas.gui.GuiValueHolder(command.text, null)).refreshBrowser();
			break;
		case PROP_SET_TOOLTIP:
			onSetTooltip(command);
			break;
		case PROP_SET_READ_ONLY:
			onSetReadOnly(command);
			break;
		case PROP_SET_MENU:
		case CREATE_MENU:
			// The navigation drawer is set up before the menu callback, for both PROP_SET_MENU and
			// CREATE_MENU.
			applyNavigationDrawerMenu(command);
			onCreateMenu(command);
			break;
		case PROP_RESET_MENU:
		case DELETE_MENU:
			onDisposeMenu(command);
			break;
		case BEEP:
			onBeep(command);
			break;
		case PROP_USE_PICKER:
		case PROP_USE_EDITDIALOG:
		case DATE_PICKER_OPEN:
		case EDIT_DIALOG_OPEN: {
			// a text box's date/time picker and edit dialog: whether it uses them, and their opening
			Object view = ViewUtils.getView(command.target);
			if (!(view instanceof MgTextBox))
				break;
			MgTextBox textBox = (MgTextBox) view;
			// A nonzero intValue1 switches the feature on; for example, 1 enables the picker and 0
			// disables it.
			if (command.commandType == GuiEnums.UiCommand.PROP_USE_PICKER)
				textBox.setUseDateTimePicker(command.intValue1 != 0);
			else if (command.commandType == GuiEnums.UiCommand.PROP_USE_EDITDIALOG)
				textBox.setEditDialogEnabled(command.intValue1 != 0);
			else if (command.commandType == GuiEnums.UiCommand.DATE_PICKER_OPEN)
				textBox.getDateTimePickerManager().show();
			else
				textBox.getEditDialog(textBox).show(FieldValidator.getViewType(textBox));
			break;
		}
		default:
			// Other CREATE_ types reach onAddControl by their name prefix. CREATE_MENU and
			// CREATE_TABLE_ROW have their own cases above and never get here, and any other
			// unmatched type is dropped.
			if (command.commandType.name().startsWith("CREATE_"))
				onAddControl(command);
			break;
		}
	}

	/**
	 * Keeps back a command whose view can only be made once the window of its form is created.
	 * 
	 * @return true when the command was kept back and must not run now
	 */
	protected abstract boolean holdForWindow(GuiCommand commandInfo);

	public abstract void applyNavigationDrawerMenu(GuiCommand commandInfo);

	/**
	 * Called only for OPEN_FORM, directly after onCreateForm.
	 */
	public abstract void applyStartupPosition(GuiCommand commandInfo);

	/**
	 * line receives the command's intValue1, and isEndLine receives its boolValue.
	 */
	public abstract void applyMinimumSize(View view, int line, boolean isEndLine, boolean isWidthType);

	public abstract void onSetWindowState(GuiCommand commandInfo);

	public abstract void onCreateForm(GuiCommand commandInfo);

	public abstract void onInitialShow(GuiCommand commandInfo);

	public abstract void onCloseForm(GuiCommand commandInfo);

	public abstract void onSetBounds(GuiCommand commandInfo);

	public abstract void onSetText(GuiCommand commandInfo);

	public abstract void onSetVisible(GuiCommand commandInfo);

	public abstract void onSetEnabled(GuiCommand commandInfo);

	public abstract void onSetFocus(GuiCommand commandInfo);

	/**
	 * Shared by the background color command and both gradient commands.
	 */
	public abstract void onSetBackground(GuiCommand commandInfo);

	public abstract void onSetForeground(GuiCommand commandInfo);

	public abstract void onSetFont(GuiCommand commandInfo);

	/**
	 * Shared by the file name, image data and image list commands.
	 */
	public abstract void onSetImage(GuiCommand commandInfo);

	public abstract void onSetItems(GuiCommand commandInfo);

	/**
	 * Shared by the selection, selection index and both checked commands.
	 */
	public abstract void onSetSelection(GuiCommand commandInfo);

	/**
	 * Receives seven table and menu refresh types; implementations tell them apart by commandType.
	 */
	public abstract void onRefresh(GuiCommand commandInfo);

	public abstract void onInvalidate(GuiCommand commandInfo);

	public abstract void onResize(GuiCommand commandInfo);

	public abstract void onMove(GuiCommand commandInfo);

	/**
	 * Reached only through the CREATE_ prefix default in execute.
	 */
	public abstract void onAddControl(GuiCommand commandInfo);

	public abstract void onRemoveControl(GuiCommand commandInfo);

	public abstract void onSetTooltip(GuiCommand commandInfo);

	public abstract void onSetReadOnly(GuiCommand commandInfo);

	public abstract void onCreateMenu(GuiCommand commandInfo);

	public abstract void onDisposeMenu(GuiCommand commandInfo);

	public abstract void onBeep(GuiCommand commandInfo);
}
