/*
 * Keeps view states in a map by key; every access is synchronized, so all threads see the same
 * states.
 */
package Controls.com.torrazo.support;

import java.util.HashMap;

/**
 * State of a window's views kept between layouts (scroll positions, selections, ...), by key.
 * It is dropped when the configuration of the window changes, because the views are then laid out
 * from scratch.
 */
public class GuiStateHolder {

	private final HashMap<String, Object> states = new HashMap<String, Object>();

	public GuiStateHolder() {
	}

	/**
	 * A key put again replaces its old state; get gives null for a key that was never put.
	 */
	public synchronized void put(String key, Object state) {
		states.put(key, state);
	}

	public synchronized Object get(String key) {
		return states.get(key);
	}

	/**
	 * Drops every state kept.
	 */
	public synchronized void reset() {
		states.clear();
	}
}
