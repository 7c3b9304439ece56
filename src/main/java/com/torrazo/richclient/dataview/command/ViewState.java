/*
 * Holds the per-view state that the cursor commands share: position lists, dangling positions,
 * chunk size, fetch flag and sort list. The two position lists are final and are changed only in
 * place, so references handed out stay valid. clearRecords empties the position state and leaves
 * the chunk size, fetch flag and sort list as they are.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.richclient.sort.SortSpecList;

import java.util.ArrayList;
import java.util.List;

/**
 * State a cursor data view keeps between its commands: the record positions to refresh and to
 * remove in the task's records, the positions asked for, the dangling positions, the chunk size
 * and the sort in effect.
 */
public class ViewState {
	/**
	 * Emptied in place by clearRecords, never replaced.
	 */
	private final List<Object> recordsToRemove = new ArrayList<Object>();
	private final List<Object> recordsToRefresh = new ArrayList<Object>();
	/**
	 * May be null until set, and becomes null again after clearRecords.
	 */
	private List<Object> requestedPositions;
	private final DanglingManager danglingManager = new DanglingManager();
	/**
	 * Kept at 1 or more by setChunkSize.
	 */
	private int chunkSize = 1;
	private boolean fetching;
	private SortSpecList sortList;

	/**
	 * Holds the positions of records that were left without a place in the view (removed or
	 * moved while the view was open)
	 */
	public static class DanglingManager {
		/**
		 * Any single object or list; null after clear.
		 */
		private Object positions;

		public void assign(Object positions) {
			this.positions = positions;
		}

		public Object getPositions() {
			return positions;
		}

		public void clear() {
			positions = null;
		}
	}

	public List<Object> getRecordsToRemove() {
		return recordsToRemove;
	}

	public List<Object> getRecordsToRefresh() {
		return recordsToRefresh;
	}

	public List<Object> getRequestedPositions() {
		return requestedPositions;
	}

	public void setRequestedPositions(List<Object> positions) {
		requestedPositions = positions;
	}

	public DanglingManager getDanglingManager() {
		return danglingManager;
	}

	public int getChunkSize() {
		return chunkSize;
	}

	public void setChunkSize(int chunkSize) {
		// Zero or negative sizes become 1; for example setChunkSize(0) or setChunkSize(-5) both
		// store 1.
		this.chunkSize = chunkSize > 0 ? chunkSize : 1;
	}

	/**
	 * @return true while the view is fetching records forward (not positioning on a record)
	 */
	public boolean isFetching() {
		return fetching;
	}

	public void setFetching(boolean fetching) {
		this.fetching = fetching;
	}

	public SortSpecList getSortList() {
		return sortList;
	}

	public void setSortList(SortSpecList sortList) {
		this.sortList = sortList;
	}

	/**
	 * Take the chunk size from the task's records
	 */
	public void updateFromTask(Task task) {
		// Nothing changes when there is no task or its view is not a DataView.
		if (task != null && task.getDataView() instanceof DataView) {
			setChunkSize(((DataView) task.getDataView()).getChunkSize());
		}
	}

	/**
	 * Forget the positions to refresh, remove and the ones asked for
	 */
	public void clearRecords() {
		recordsToRemove.clear();
		recordsToRefresh.clear();
		requestedPositions = null;
		danglingManager.clear();
	}
}
