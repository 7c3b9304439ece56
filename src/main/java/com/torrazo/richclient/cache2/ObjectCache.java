package com.torrazo.richclient.cache2;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import com.torrazo.richclient.runtime.Task;
import com.torrazo.richclient.runtime.TaskList;

public class ObjectCache {

	/**
	 * Map from data view id to data view.
	 */
	private Hashtable entries;

	/**
	 * Context task associated with <c>ObjectCache</c>.
	 */
	private Task context;

	/**
	 * Total cache size occupied.
	 */
	private long totalSize;

	/**
	 * Collection of unloaded rec_ids.
	 */
	private ArrayList<Long> unloadedIds;

	public ObjectCache(Task task) {
		context = task;
		// Keys are boxed Long ids. A lookup with an Integer key of the same value would not find
		// the entry.
		entries = new Hashtable(100, 0.7f); // hashkey must be long
		unloadedIds = new ArrayList<Long>();
		totalSize = 0;
	}

	public boolean put(DataView dv) {
		Long m_LI = dv.getId();
		// The size is the record count times the record size, for example 10 records of 200 bytes
		// count as 2000. The product is an int.
		int iObjectSize = dv.getRecordCount() * (dv.getRecordFormat().getRecordSize());
		DataView prevDv = (DataView) entries.get(m_LI);

		// An existing entry for the same id is evicted first, so its size is subtracted before the
		// new size is added. It is not recorded as unloaded.
		if (prevDv != null) {
			evict(m_LI.longValue(), false);
		}

		dv.beforeCaching();
		dv.setCacheContext(context.getDvCache());
		dv.afterCaching();
		entries.put(m_LI, dv); // add new object
		// Caching an id again takes it off the unloaded list, so it is no longer reported to the
		// server.
		unloadedIds.remove(m_LI); // remove from unloaded records collection
		totalSize += iObjectSize; // increment total size
		return true;
	}

	public DataView get(long rec_id) {
		DataView dv = (DataView) entries.get(rec_id);

		// Callers receive dv.duplicate(), not the cached instance.
		if (dv != null)
			return dv.duplicate();
		return dv;
	}

	/**
	 * Evicts entry from cache.
	 * 
	 * @param rec_id
	 *            entry to be evicted
	 * @param isUnloaded
	 *            whether to record the id as unloaded
	 * @return true if the entry was in the cache
	 */
	public boolean evict(long rec_id, boolean isUnloaded) {
		int objectSize = 0;

		Long m_LI = rec_id;
		DataView dv = (DataView) entries.get(m_LI);
		if (dv != null) {
			// This must match the size formula in put, or totalSize drifts.
			objectSize = dv.getRecordCount() * dv.getRecordFormat().getRecordSize();
			totalSize -= objectSize;
			if (isUnloaded) {
				// add rec_id to unloaded records collection (used to communicate
				// unloaded records to the server)
				unloadedIds.add(rec_id);
			}
			entries.remove(m_LI);
			return true;
		}
		return false;
	}

	protected String idsAsString() {
		// Ids are joined with commas and no trailing separator, for example "3,7". An empty list
		// gives "".
		String idString = "";
		for (int i = 0; i < unloadedIds.size(); i++) {
			idString += (i == 0 ? "" : ",");
			idString += unloadedIds.get(i).toString();
		}
		return idString;
	}

	protected void clearUnloaded() {
		unloadedIds.clear();
	}

	public void evictAll() {
		// Backup keys (to prevent concurrent modification)
		long[] entryKeys = new long[entries.size()];
		// Keys are copied first because evict removes entries from the table during the loop.
		Iterator it = entries.entrySet().iterator();
		int index = 0;
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry) it.next();
			entryKeys[index] = (Long) pairs.getKey();
			index++;
		}

		for (int i = 0; i < entryKeys.length; i++) {
			// Every id evicted here is recorded as unloaded.
			evict(entryKeys[i], true);
		}
		if (context.hasSubTasks()) {
			TaskList tl = context.getSubTasks();
			for (int i = 0; i < tl.size(); i++) {
				DataView tempdv = (DataView) tl.get(i).getDataView();
				tempdv.clear();
			}
		}

		context.getView().refresh(true);

	}

	protected boolean isUnloaded(long rec_id) {
		return unloadedIds.contains(rec_id);
	}
}
