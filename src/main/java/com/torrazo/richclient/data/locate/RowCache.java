package com.torrazo.richclient.data.locate;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.value.model.BinaryValue;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Cache of retrieved values, keyed by row.
 * 
 * 
 */
public class RowCache {

	private Hashtable<RowKey, BinaryValue> entries;
	private boolean complete;
	private boolean reversed;


	
	public RowCache() {
		entries = new Hashtable<RowKey, BinaryValue>();
	}

	public final boolean isReversed() {
		return reversed;
	}
	
	public final void setReversed(boolean value) {
		reversed = value;
	}

	public final boolean isComplete() {
		return complete;
	}
	
	public final void setComplete(boolean value) {
		complete = value;
	}

	/**
	 * Check the set of keys for the specified one, and return a reference to that value if found.
	 * 
	 * @param key
	 *            A reference to the key.
	 * @param value
	 *            A reference to the returned value.
	 * @return <code>true</code> if the key is found, <code>false</code> otherwise.
	 */
	public final boolean tryGet(RowKey key, Ref<BinaryValue> value) {
		if (entries.containsKey(key)) {
			// The assignment compared with itself is always true, so a present key returns true
			// with value set, even when the stored value is null.
			return ((value.value = entries.get(key)) == value.value);
		}
		return false;
	}

	/**
	 * Add a copy of the value under the given key.
	 * 
	 * @param key
	 *            A reference to the key.
	 * @param value
	 *            A reference to the retrieved value.
	 */
	public final void put(RowKey key, BinaryValue value) {
		// A copy is stored, so later changes to the caller's value do not reach the cache.
		entries.put(key, value.copy());
	}

	/**
	 * Remove the specified key from the key set.
	 * 
	 * @param key
	 *            A reference to the key.
	 */
	public final void remove(RowKey key) {
		entries.remove(key);
	}

	/**
	 * Determine the size of the cached list.
	 * @return The number of cached entries.
	 */
	public final int size() {
		return entries.size();
	}

	/**
	 * Same as tryGet: get the value stored for the key
	 */
	public final boolean tryGetValue(RowKey key, Ref<BinaryValue> value) {
		return tryGet(key, value);
	}

	/**
	 * Same as indexOfEntry: the position of the value among the cached values, -1 when missing
	 */
	public int indexOf(BinaryValue el) {
		return indexOfEntry(el);
	}

	public int indexOfEntry(BinaryValue el) {
		int pos = 0;

		// Position is the order of Hashtable.values(), which is not insertion order and may change
		// as entries are added.
		if (entries.containsValue(el)) {
			for (BinaryValue value : entries.values()) {
				if (value.equals(el)) {
					return pos;
				}
				pos++;
			}
		}
		return -1;
	}

	/**
	 * Remove all keys and reset the flags.
	 */
	public final void clear() {
		entries = new Hashtable<RowKey, BinaryValue>();

		setComplete(false);
		// Both flags end up false, since complete was just cleared.
		setReversed(isComplete());
	}

	/**
	 * Set the status of the cache according to the given flag.
	 * 
	 * @param getMore
	 *            <code>true</code> sets the reversed flag, <code>false</code> sets the complete flag.
	 */
	public final void markState(boolean getMore) {
		if (getMore) {
			setReversed(true);
		} else {
			setComplete(true);
		}
	}

	/**
	 * Retrieve the key stored for the given value and field index.
	 * 
	 * @param key
	 *            A reference to the value object.
	 * @param sourceId
	 *            The field index of the key.
	 * @return The stored key, or <code>RowKey(0)</code>.
	 */
	public final RowKey findKey(BinaryValue key, int sourceId) {
		// The scan matches both the value and the field index; on a miss RowKey(0) with field
		// index -1 is returned, not null.
		if ((key != null) && entries.containsValue(key)) {
			Enumeration<RowKey> enm = entries.keys();
			while (enm.hasMoreElements()) {
				RowKey rk = enm.nextElement();
				if ((entries.get(rk).equals(key)) && (rk.getFieldIndex() == sourceId)) {
					return rk;
				}
			}
		}
		// Callers cannot tell a real key with record 0 and field -1 from a miss.
		return new RowKey(0);
	}

	/**
	 * Tell whether the specified value is already cached.
	 * 
	 * @param key
	 *            A reference to the value object.
	 * @return <code>true</code> if the cached values include the specified one, or <code>false</code>.
	 */
	public final boolean containsEntry(BinaryValue key) {
		if (key == null) {
			return false;
		}
		return entries.containsValue(key);
	}

}
