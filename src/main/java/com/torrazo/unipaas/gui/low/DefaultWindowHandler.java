package com.torrazo.unipaas.gui.low;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import Controls.com.torrazo.support.IBackgroundDrawable;

import androidx.drawerlayout.widget.DrawerLayout;

import com.prirara.java.elemnts.TextUtils;
import com.torrazo.controls.ControlHost;
import com.torrazo.controls.MgComboBox;
import com.torrazo.controls.MgNavigationDrawer;
import com.torrazo.controls.MgPictureBox;
import com.torrazo.controls.MgTreeView;
import com.torrazo.controls.MyForm;
import com.torrazo.controls.TableControl;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.richclient.control.Control;
import com.torrazo.richclient.control.Property;
import com.torrazo.unipaas.Bridge;
import com.torrazo.unipaas.GuiCommands;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.env.MgFont;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.GuiForm;
import com.torrazo.unipaas.management.gui.GuiHost;
import com.torrazo.unipaas.management.gui.MgMenu;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.enums.ItemLimit;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Window command processor: opens a form in its own EmptyWindow, creates the views of its
 * controls, shows, sizes and closes them, gives the focus to the control the runtime moved to,
 * and acts on navigation-drawer menus, startup position and minimum size. The other window
 * callbacks do nothing.
 */
public class DefaultWindowHandler extends GuiCommandProcessor {	
	static private DefaultWindowHandler instance = null;

	/** value of a bounds command for a coordinate that stays as it is */
	private static final int UNCHANGED_BOUND = -999999;

	/** commands kept back for forms whose window is not created yet, in the order they came */
	private final Map<GuiForm, ArrayList<GuiCommand>> heldCommands = new IdentityHashMap<GuiForm, ArrayList<GuiCommand>>();
	/** the form whose window is being created */
	private GuiForm pendingForm;
	
	/**
	 * The command queue is set up once, when the singleton is created.
	 */
	private DefaultWindowHandler() {
		initQueue();
	}

	public static DefaultWindowHandler getInstance() {
		if (instance == null)
			instance = new DefaultWindowHandler();
		return instance;
	}

	@Override
	public void applyNavigationDrawerMenu(GuiCommand commandInfo) {
		try {
			if(commandInfo.menuPosition == GuiEnums.MenuStyle.MENU_STYLE_NAVIGATION_DRAWER) {
				// The form is the first stored value for the command's source; it must live in an
				// EmptyWindow context or the cast throws.
				Object mgForm = ControlDataStore.getInstance().getFirstValue(commandInfo.source);

				((EmptyWindow)((MyForm)ViewUtils.getView(mgForm)).getContext()).getNavigationDrawer().setNavigationDrawerMenu((MgMenu)commandInfo.menuBuilder);
			}
		}  catch (Exception e) {
			// Prints the exception and rethrows it, so the caller still sees the failure.
			GeneralUtils.printException(e, System.err);
			throw e;
		}
	}
	
	@Override
	public void applyStartupPosition(GuiCommand commandInfo) {
		// menuIndex is used as the store index for the target's form.
		Object mgForm = ControlDataStore.getInstance().getValue(commandInfo.target, commandInfo.menuIndex);
		// The startup position is applied only while the form still has a position pending.
		if (mgForm instanceof MyForm && ((MyForm)mgForm).isPositionPending()) 
			((MyForm)mgForm).setStartupPosistion(GuiEnums.WindowPosition.fromValue(commandInfo.intValue3));
	}
	
	@Override
	public void applyMinimumSize(View view, int line, boolean isEndLine, boolean isWidthType) {
		// Only forms get minimum sizes; line is the width or the height depending on isWidthType.
		if (view instanceof MyForm) {
			if (isWidthType) {
				(view).setMinimumWidth(line);
			} else {
				(view).setMinimumHeight(line);
			}
		}
	}

	@Override
	public void onSetWindowState(GuiCommand commandInfo) {
	}

	/**
	 * A form that gets a window of its own (GuiForm.initForm gave it a FormSpec, or has not run yet
	 * on it while the runtime already queues its controls' values) and whose window is not created
	 * yet: the root form of the command's target.
	 */
	private GuiForm formAwaitingWindow(Object target) {
		GuiForm form = null;
		if (target instanceof GuiForm)
			form = (GuiForm) target;
		else if (target instanceof ControlBase)
			form = ((ControlBase) target).getForm();
		if (form == null)
			return null;
		form = form.getRootForm();
		if ((form.isLoaded() && GuiCommands.getFormSpec(form) == null) || ViewUtils.getView(form) != null)
			return null;
		return form;
	}

	/**
	 * Commands on a form, or on its controls, that come before the form's window exists wait for
	 * it; a form that never opens (a batch task's) keeps them until it is closed.
	 */
	@Override
	protected boolean holdForWindow(GuiCommand commandInfo) {
		if (commandInfo.commandType == GuiEnums.UiCommand.OPEN_FORM
				|| commandInfo.commandType == GuiEnums.UiCommand.CLOSE_FORM)
			return false;
		// a menu's creation names its form as the source (it has no target)
		GuiForm form = formAwaitingWindow(commandInfo.target != null ? commandInfo.target : commandInfo.source);
		if (form == null)
			return false;
		ArrayList<GuiCommand> held = heldCommands.get(form);
		if (held == null) {
			held = new ArrayList<GuiCommand>();
			heldCommands.put(form, held);
		}
		held.add(commandInfo);
		return true;
	}

	/**
	 * Starts the EmptyWindow of the form; the commands that follow wait until the window is
	 * created (onWindowCreated), which makes the form's view.
	 */
	@Override
	public void onCreateForm(GuiCommand commandInfo) {
		GuiForm form = formAwaitingWindow(commandInfo.target);
		if (form == null || form != commandInfo.target)
			return;
		GuiCommands.FormSpec spec = GuiCommands.getFormSpec(form);

		CoreApplication app = CoreApplication.getInstance();
		Context context = app.currentActivity != null ? app.currentActivity : app;
		Intent intent = new Intent(context, EmptyWindow.class);
		String title = !TextUtils.isEmpty(spec.title) ? spec.title
				: (commandInfo.text != null ? commandInfo.text : form.getFormName());
		intent.putExtra("formName", title);
		intent.putExtra("isPopup", spec.popup);
		intent.putExtra("isNavigationDrawer", form.getMenu(GuiEnums.MenuStyle.MENU_STYLE_NAVIGATION_DRAWER) != null);
		intent.putExtra("showTitleBar", !spec.popup);
		intent.putExtra("exitAnimation", spec.transitionOut != null ? spec.transitionOut.ordinal() : 0);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(intent);
		pendingForm = form;
		waitForWindow();
		// An enter animation replaces the default transition; -1 stands for the default one.
		if (context instanceof Activity && spec.transitionIn != null) {
			int enter = GuiEnums.TransitionType.getAnimationResource(spec.transitionIn, true);
			if (enter >= 0)
				((Activity) context).overridePendingTransition(enter, 0);
		}
	}

	/**
	 * Called by the EmptyWindow once it is created: the form that opened it gets its view there,
	 * the commands held for the form run, and the form is shown.
	 */
	public void onWindowCreated(EmptyWindow window) {
		final GuiForm form = pendingForm;
		if (form == null || window.getForm() != null)
			return;
		pendingForm = null;

		final MyForm view = new MyForm(window, true);
		ViewUtils.initTag(view);
		new ControlHost(view);
		FormEventHandler.getInstance().setupListeners(view);
		ControlDataStore.getInstance().setValue(form, 0, view);

		CoreApplication app = CoreApplication.getInstance();
		app.g_Forms.add(view);
		app.g_FormNumber = app.g_Forms.size() - 1;
		app.g_openForms++;
		window.storeFormNumber(app.g_FormNumber);
		window.setForm(view);

		// the views of the controls are made first: the refresh of the data view that came with
		// the form queued the controls' values before the form queued their views
		List<GuiCommand> held = heldCommands.remove(form);
		if (held != null) {
			List<GuiCommand> ordered = new ArrayList<GuiCommand>();
			for (boolean creating : new boolean[] { true, false })
				for (GuiCommand command : held)
					if (creating == (command.value instanceof Control && command.commandType.name().startsWith("CREATE_")))
						ordered.add(command);
			held = ordered;
		}
		windowReady(held, new Runnable() {
			@Override
			public void run() {
				showFirstTime(view);
			}
		});
	}

	/**
	 * A form that is not in its window yet is put there; then the window shows the form, which
	 * asks for its placement layout and watches the window's size for the layouts after it.
	 */
	private void showFirstTime(final MyForm view) {
		if (view.getContainerView().getParent() == null && view.getContext() instanceof EmptyWindow) {
			EmptyWindow window = (EmptyWindow) view.getContext();
			MgNavigationDrawer drawer = window.getNavigationDrawer();
			// a window with a navigation drawer shows the form as the drawer's content
			if (drawer != null) {
				drawer.addView(view.getContainerView(), 0, new DrawerLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				drawer.setForm(view);
				window.setContentView(drawer);
			} else
				window.setContentView(view.getContainerView());
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (view.getContext() instanceof EmptyWindow && !((EmptyWindow) view.getContext()).isFinishing())
					((EmptyWindow) view.getContext()).showForm();
			}
		});
	}

	/**
	 * Lays out the form again (after its subforms were opened); a form that was not shown yet is
	 * shown.
	 */
	@Override
	public void onInitialShow(GuiCommand commandInfo) {
		Object view = ViewUtils.getView(commandInfo.target);
		if (!(view instanceof MyForm))
			return;
		MyForm form = (MyForm) view;
		if (form.getContainerView().getParent() == null)
			showFirstTime(form);
		else
			form.refreshLayout();
	}

	/**
	 * Closes the window of the form; a form whose window was never created only drops the
	 * commands it held.
	 */
	@Override
	public void onCloseForm(GuiCommand commandInfo) {
		if (commandInfo.target instanceof GuiForm)
			heldCommands.remove(commandInfo.target);
		Object view = ViewUtils.getView(commandInfo.target);
		if (view instanceof MyForm && ((MyForm) view).getContext() instanceof EmptyWindow) {
			EmptyWindow window = (EmptyWindow) ((MyForm) view).getContext();
			if (!window.isFinishing())
				window.finish();
		}
		if (commandInfo.target != null && ViewUtils.getView(commandInfo.target) != null)
			ControlDataStore.getInstance().remove(commandInfo.target);
	}

	/**
	 * The view of the command's target on the command's line, or its first view.
	 */
	private static View viewOf(GuiCommand commandInfo) {
		Object view = commandInfo.menuIndex > 0
				? ControlDataStore.getInstance().getValue(commandInfo.target, commandInfo.menuIndex)
				: null;
		if (view == null)
			view = ViewUtils.getView(commandInfo.target);
		return view instanceof View ? (View) view : null;
	}

	/**
	 * Places a control: x, y, width and height in pixels, UNCHANGED_BOUND for those that stay.
	 * A form takes the size of its window.
	 */
	@Override
	public void onSetBounds(GuiCommand commandInfo) {
		View view = viewOf(commandInfo);
		if (view == null || view instanceof MyForm || !(view.getTag() instanceof ViewTag))
			return;
		Rect current = ((ViewTag) view.getTag()).getBounds();
		if (current == null)
			current = new Rect();
		int x = commandInfo.intValue1 != UNCHANGED_BOUND ? commandInfo.intValue1 : current.left;
		int y = commandInfo.intValue2 != UNCHANGED_BOUND ? commandInfo.intValue2 : current.top;
		int width = commandInfo.intValue3 != UNCHANGED_BOUND ? commandInfo.intValue3 : current.width();
		int heightValue = commandInfo.intValue4;
		// A command that carries no height leaves the control the height its properties give.
		if (heightValue == GuiCommand.NO_VALUE)
			heightValue = modelHeight(commandInfo.target);
		int height = heightValue != UNCHANGED_BOUND ? heightValue : current.height();
		ControlViewUtils.layoutView(view, new Rect(x, y, x + width, y + height), true);
	}

	/**
	 * The height in pixels that the control's properties give, UNCHANGED_BOUND when they give none.
	 */
	private static int modelHeight(Object target) {
		if (!(target instanceof GuiHost))
			return UNCHANGED_BOUND;
		try {
			return Property.getBounds((GuiHost) target).height;
		} catch (Exception e) {
			return UNCHANGED_BOUND;
		}
	}

	@Override
	public void onSetText(GuiCommand commandInfo) {
		// a control of a table's row is a cell of that row
		Object cell = ControlDataStore.getInstance().getValue(commandInfo.target, commandInfo.menuIndex);
		if (cell instanceof BaseControl) {
			((BaseControl) cell).setText(commandInfo.text != null ? commandInfo.text : "");
			return;
		}
		View view = viewOf(commandInfo);
		if (view == null)
			return;
		try {
			ControlViewUtils.setText2(view, commandInfo.text != null ? commandInfo.text : "");
		} catch (Exception e) {
			GeneralUtils.printException(e, System.err);
		}
	}

	@Override
	public void onSetVisible(GuiCommand commandInfo) {
		View view = viewOf(commandInfo);
		if (view != null && !(view instanceof MyForm))
			ControlViewUtils.setVisibleState(view, commandInfo.boolValue);
	}

	@Override
	public void onSetEnabled(GuiCommand commandInfo) {
	}

	/**
	 * The control the runtime moved to takes the Android focus, so that the keys typed next go to it;
	 * its form keeps its view as the content view that takes the focus when the form is put back in
	 * its window (a turn takes it out).
	 */
	@Override
	public void onSetFocus(GuiCommand commandInfo) {
		View view = viewOf(commandInfo), form = ControlViewUtils.findParentForm(view);
		if (form != null)
			((ViewTag) form.getTag()).setContentView(view);
		ControlViewUtils.requestFocusSafe(view);
	}

	@Override
	public void onSetBackground(GuiCommand commandInfo) {
		View view = viewOf(commandInfo);
		if (!(commandInfo.value instanceof MgColor))
			return;
		if (view instanceof IBackgroundDrawable)
			((IBackgroundDrawable) view).setBackgroundColor((MgColor) commandInfo.value);
		else if (view != null)
			view.setBackgroundColor(ControlViewUtils.toColorInt((MgColor) commandInfo.value, true));
	}

	@Override
	public void onSetForeground(GuiCommand commandInfo) {
		View view = viewOf(commandInfo);
		if (view instanceof TextView && commandInfo.value instanceof MgColor && !((MgColor) commandInfo.value).isCustom())
			((TextView) view).setTextColor(ControlViewUtils.toColorInt((MgColor) commandInfo.value, true));
	}

	@Override
	public void onSetFont(GuiCommand commandInfo) {
		View view = viewOf(commandInfo);
		if (view != null && commandInfo.value instanceof MgFont)
			ControlViewUtils.applyFont(view, FontFactory.getInstance().getFont((MgFont) commandInfo.value));
	}

	/**
	 * The file of an image control (its local copy, which the control fetched from the server) is
	 * its picture, loaded at the view's size (MgPictureBox.onSizeChanged); an empty name names no
	 * file and leaves the picture.
	 */
	@Override
	public void onSetImage(GuiCommand commandInfo) {
		View view = viewOf(commandInfo);
		if (commandInfo.commandType == GuiEnums.UiCommand.PROP_SET_IMAGE_FILE_NAME && view instanceof MgPictureBox
				&& !TextUtils.isEmpty(commandInfo.text))
			ViewUtils.setBackgroundImage(view, null, commandInfo.text, GuiEnums.ImageStyle.fromValue(commandInfo.intValue1));
	}

	@Override
	public void onSetItems(GuiCommand commandInfo) {
		View view = viewOf(commandInfo);
		if (view != null && commandInfo.value instanceof String[])
			ControlViewUtils.setItems2(view, (String[]) commandInfo.value);
	}

	/**
	 * The selected item of a combo box (the command's text lists the selected indexes), the
	 * checked option of a radio control, the state of a check box.
	 */
	@Override
	public void onSetSelection(GuiCommand commandInfo) {
		View view = viewOf(commandInfo);
		if (view instanceof MgComboBox && !TextUtils.isEmpty(commandInfo.text))
			ControlViewUtils.setSelectedIndex((MgComboBox) view, Integer.parseInt(commandInfo.text.split(",")[0].trim()));
		else if (view instanceof MgRadioPanel && commandInfo.commandType == GuiEnums.UiCommand.PROP_SET_CHECKED
				&& commandInfo.intValue1 >= 0)
			ControlViewUtils.setSelectedSegment((MgRadioPanel) view, commandInfo.boolValue ? commandInfo.intValue1 : -1);
		else if (view instanceof CompoundButton && commandInfo.value instanceof GuiEnums.CheckState)
			ControlViewUtils.setCheckedSilently((CompoundButton) view,
					ControlViewUtils.isCheckedState((GuiEnums.CheckState) commandInfo.value));
	}

	/**
	 * The rows of a table: their count, the first one shown, a row's cells, a row that could not
	 * be filled (past the last record) taken out again, and the list shown again.
	 */
	@Override
	public void onRefresh(GuiCommand commandInfo) {
		Object view = ViewUtils.getView(commandInfo.target);
		if (view instanceof MgTreeView && commandInfo.commandType == GuiEnums.UiCommand.SET_EXPANDED) {
			((MgTreeView) view).setExpanded(commandInfo.menuIndex, commandInfo.boolValue);
			return;
		}
		if (!(view instanceof TableControl))
			return;
		AbstractTableHandler table = ControlViewUtils.getTableTag((TableControl) view);
		if (table == null)
			return;
		if (commandInfo.commandType == GuiEnums.UiCommand.SET_TABLE_ITEMS_COUNT)
			((PagedTableScroller) table).setRowCount(commandInfo.intValue1);
		else if (commandInfo.commandType == GuiEnums.UiCommand.SET_TABLE_TOP_INDEX)
			table.setScrollPosition(commandInfo.intValue1);
		else if (commandInfo.commandType == GuiEnums.UiCommand.CREATE_TABLE_ROW)
			table.buildColumns(commandInfo.intValue1);
		else if (commandInfo.commandType == GuiEnums.UiCommand.UNDO_CREATE_TABLE_ROW) {
			table.clearItemData(commandInfo.intValue1);
			// a row whose slot went with a smaller row count before is found in the list by its index
			for (TableRowList row : new ArrayList<TableRowList>(((TableControl) view).items))
				if (row.index == commandInfo.intValue1)
					((TableControl) view).removeRows(row);
		}
		else
			table.refreshPage();
	}

	/**
	 * The rows of a table lost their values: the table asks for the rows it shows again.
	 */
	@Override
	public void onInvalidate(GuiCommand commandInfo) {
		Object view = ViewUtils.getView(commandInfo.target);
		if (view instanceof TableControl && ControlViewUtils.getTableTag((TableControl) view) != null)
			Bridge.requestRows(ControlViewUtils.getTableTag((TableControl) view).viewHandle, ((TableControl) view).getTopIndex(), false, null);
	}

	@Override
	public void onResize(GuiCommand commandInfo) {
	}

	@Override
	public void onMove(GuiCommand commandInfo) {
	}

	/**
	 * Creates the view of a control (CREATE_EDIT, CREATE_BUTTON, CREATE_TABLE, ...) in the view
	 * of its parent (the form or a container) and registers it for the control. The command holds
	 * the control as its value, its style as intValue2 and, for a table, the bound controls and
	 * the column count.
	 */
	@Override
	public void onAddControl(GuiCommand commandInfo) {
		// a node of a tree: its id is the line, then its parent's and its predecessor's ids
		if (commandInfo.commandType == GuiEnums.UiCommand.CREATE_TREE_NODE) {
			Object tree = ViewUtils.getView(commandInfo.target);
			if (tree instanceof MgTreeView)
				((MgTreeView) tree).addNode(commandInfo.menuIndex, commandInfo.intValue1, commandInfo.intValue2,
						commandInfo.text);
			return;
		}
		if (!(commandInfo.value instanceof Control))
			return;
		Control control = (Control) commandInfo.value;
		Object parent = ViewUtils.getView(commandInfo.target);
		if (!(parent instanceof View) || ViewUtils.getView(control) != null)
			return;

		@SuppressWarnings("unchecked")
		ArrayList<Control> bindables = commandInfo.source instanceof ArrayList
				? (ArrayList<Control>) commandInfo.source : null;
		Object itemLimit = commandInfo.source instanceof ItemLimit ? commandInfo.source : ItemLimit.UnlimitedItems;
		Object view = ViewUtils.createControlWithOptions(commandInfo.commandType, commandInfo.intValue2,
				(View) parent, control, null, bindables, commandInfo.intValue3, commandInfo.boolValue,
				!ControlViewUtils.isLineType(control), null, 0, itemLimit, true, GuiEnums.DockMode.NONE);
		if (view != null)
			ControlDataStore.getInstance().setValue(control, 0, view);
	}

	@Override
	public void onRemoveControl(GuiCommand commandInfo) {
	}

	@Override
	public void onSetTooltip(GuiCommand commandInfo) {
	}

	@Override
	public void onSetReadOnly(GuiCommand commandInfo) {
	}

	@Override
	public void onCreateMenu(GuiCommand commandInfo) {
	}

	@Override
	public void onDisposeMenu(GuiCommand commandInfo) {
	}

	@Override
	public void onBeep(GuiCommand commandInfo) {
	}
}
