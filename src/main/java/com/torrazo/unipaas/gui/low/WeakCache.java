package com.torrazo.unipaas.gui.low;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

/**
 * 
 * 
 * @param <KEY>
 *            the key for the cache
 * @param <VALUE>
 *            the type of object referenced by the cache
 */
public abstract class WeakCache<KEY, VALUE> {

	/**
	 * Values are held weakly, so each entry may be collected and then rebuilt on demand. The map
	 * keeps the keys alive.
	 */
	private Hashtable<KEY, WeakReference> cache = new Hashtable<KEY, WeakReference>();

	protected WeakCache() {
	}

	/**
	 * retrieves the object associated with the key
	 * 
	 * @param key
	 * @return
	 */
	protected VALUE getOrCreate(KEY key) {
		WeakReference reference = cache.get(key);
		VALUE value = null;

		if (reference != null) {
			Object tmpValue = reference.get();
			// A reference already queued for clearing is treated as empty, even if get returned an
			// object.
			if (!reference.isEnqueued()) {
				value = (VALUE) tmpValue;
			}
		}

		if (value == null) {
			// the object has been collected - need to allocate a new instance
			// an re sign it to the reference
			value = create(key);

			if (reference != null) {
				cache.remove(key);
				reference = new WeakReference<VALUE>(value);
			} else {
				reference = new WeakReference<VALUE>(value);
			}

			// cache the weak reference
			cache.put(key, reference);
		}

		return value;
	}

	/**
	 * each concrete cache needs to have a mechanism for attaching an object to
	 * a specific key. sub classes are responsible for creating a new object
	 * if its not already in the cache
	 * 
	 * @param key
	 *            a parameter for which the object needs to be associated to
	 */
	protected abstract VALUE create(KEY key);

}
