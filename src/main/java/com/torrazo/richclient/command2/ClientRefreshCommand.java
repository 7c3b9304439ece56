package com.torrazo.richclient.command2;

import com.torrazo.richclient.argument.ExecutionArgs;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.util.GeneralUtils;

public class ClientRefreshCommand extends ClientCommand {
	/**
	 * This is a static flag, so setting it skips refreshes for every instance until it is cleared.
	 */
	public static boolean skipRefresh;

	public ClientRefreshCommand() {
	}

	@Override
	public void execute(ExecutionArgs args) {
		Task t = MGDataManager.getInstance().getTaskById(this.getTaskId());

		// The task must exist; a missing task stops here with a NullPointerException.
		GeneralUtils.assertTrue(t.isInitialized());

		// don't refresh anything during prepocess
		if (skipRefresh)
			return;

		// clientRefresh command shouldn't run refreshClientState while the task
		// is busy running its own work (Task.isRunning holds for every active task)
		if (t.isStarted() && !t.isBusy()) {
			// if refresh was called on no record / EOF / VIP, do an offline
			// refresh
			if (((DataView) t.getDataView()).getCurrRecord().isEmptyRecord()) {
				// A refresh on an empty record is done offline instead of going through the
				// refresher.
				t.doOfflineRefresh(true);
			} else {
				// Refresh is turned off around the refresher call and back on afterwards; if the
				// refresher throws, it stays off.
				t.setRefreshEnabled(false);
				t.getRefresher().refresh(t, true);
				t.setRefreshEnabled(true);
			}
		}
	}
}
