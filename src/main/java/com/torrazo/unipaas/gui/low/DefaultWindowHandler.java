package com.torrazo.unipaas.gui.low;

import android.view.View;

import com.torrazo.controls.MyForm;
import com.torrazo.core.EmptyWindow;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.management.gui.MgMenu;
import com.torrazo.util.GeneralUtils;

/**
 * Window command processor that acts on navigation-drawer menus, startup position and minimum
 * size; the other window callbacks do nothing.
 */
public class DefaultWindowHandler extends GuiCommandProcessor {	
	static private DefaultWindowHandler instance = null;
	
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

	@Override
	public void onCreateForm(GuiCommand commandInfo) {
	}

	@Override
	public void onInitialShow(GuiCommand commandInfo) {
	}

	@Override
	public void onCloseForm(GuiCommand commandInfo) {
	}

	@Override
	public void onSetBounds(GuiCommand commandInfo) {
	}

	@Override
	public void onSetText(GuiCommand commandInfo) {
	}

	@Override
	public void onSetVisible(GuiCommand commandInfo) {
	}

	@Override
	public void onSetEnabled(GuiCommand commandInfo) {
	}

	@Override
	public void onSetFocus(GuiCommand commandInfo) {
	}

	@Override
	public void onSetBackground(GuiCommand commandInfo) {
	}

	@Override
	public void onSetFont(GuiCommand commandInfo) {
	}

	@Override
	public void onSetImage(GuiCommand commandInfo) {
	}

	@Override
	public void onSetItems(GuiCommand commandInfo) {
	}

	@Override
	public void onSetSelection(GuiCommand commandInfo) {
	}

	@Override
	public void onRefresh(GuiCommand commandInfo) {
	}

	@Override
	public void onInvalidate(GuiCommand commandInfo) {
	}

	@Override
	public void onResize(GuiCommand commandInfo) {
	}

	@Override
	public void onMove(GuiCommand commandInfo) {
	}

	@Override
	public void onAddControl(GuiCommand commandInfo) {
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
