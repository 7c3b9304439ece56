/*
 * Routes table events to the AbstractTableHandler bound to the table control. Events for a table
 * without a handler are dropped. Cases that return are handled fully; the rest go on to
 * DefaultEventHandler.
 */
package com.torrazo.unipaas.gui.low;

import android.view.ViewGroup;

import com.torrazo.controls.TableControl;
import com.torrazo.controls.TableItem;
import com.torrazo.controls.TableItemView;
import com.torrazo.core.EmptyWindow;
import com.torrazo.unipaas.Log;

public class EventDispatcher
		extends ControlEventHandler2 {
	/**
	 * Single instance, created on first use; the constructor is private.
	 */
	public static EventDispatcher getInstance() {
		if (instance == null) {
			instance = new EventDispatcher();
		}
		return instance;
	}

	private static EventDispatcher instance;

	private EventDispatcher() {
	}

	@Override
	public void handleEvent(final EventType event, final Object device, final Object data) {
		final TableControl control = (TableControl) device;
		final AbstractTableHandler tableHandler = ViewUtils.getTableHandler(control);
		if (tableHandler == null)
			return;

		switch (event) {
			case DISPOSE_ITEM:
					tableHandler.clearItem((TableItem) data);
					return;
			case DISPOSED: {
				control.getListView().setOnScrollListener(null);

				if (control.getItemsCount() > 0)
					control.itemListener.onDisposed(control, new TableItemView(control.getItem(0)));

				ControlEventHandler.getInstance().dispatchEvent(EventType.DISPOSED, control, null, null);

				((ViewTag) ViewUtils.getTableView(control).getTag()).getTableMap().remove(control);
				// On disposal, the scroll listener is detached first, the first row goes to the
				// item listener, and DISPOSED is forwarded. The table is then removed from its
				// view's table map and the children of every list child view are disposed.
				for (int i = 0; i < control.getListView().getChildCount(); i++) {
					EmptyWindow.disposeChildren(((ViewGroup) control.getListView().getChildAt(i)));
				}

				return;
			}
 			case RESIZE: {
				// A resize rechecks the visible rows before the default handler runs.
				tableHandler.updateVisibleRange();
				break;
			}
			case REORDER_ENDED:
				tableHandler.refreshPage();
				break;
			// Paint and erase events are neither handled nor forwarded.
			case PAINT_ITEM:
			case ERASE_ITEM:
				return;
			case PLACEMENT_LAYOUT:
				ViewUtils.getTableView(control);
				return;
			case BEFORE_REORDER:
				Log.logMouseDown(null, ControlDataStore.getInstance().findInfo(device).getModel(), null, true, 0);
				break;
			default:
				break;
		}
		DefaultEventHandler.getInstance().handleEvent(event, device, data);

	}

	public void onTableAttached(TableControl control) {

	}

}
