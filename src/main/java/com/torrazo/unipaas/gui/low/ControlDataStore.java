/*
 * Process-wide registry that maps a control model (a ClientControl or a Control) to a list of
 * values indexed by line, such as the views shown for it. Storing a value also writes a ControlKey
 * into the value's ViewTag, so a view can be mapped back to its control through findInfo or
 * getViewInfo; unregister and removeValue undo both sides.
 */
package com.torrazo.unipaas.gui.low;

import android.view.View;

import com.torrazo.controls.MyForm;
import com.torrazo.richclient.control.ClientControl;
import com.torrazo.richclient.control.Control;
import com.torrazo.util.GeneralUtils;

import java.util.ArrayList;
import java.util.Hashtable;

public class ControlDataStore implements Cloneable {
	private static ControlDataStore instance = null;

	/**
	 * Maps a model to its per-line list, which may hold null slots for lines with no value.
	 */
	private Hashtable entries = new Hashtable<Object, ArrayList<Object>>();

	public static ControlDataStore getInstance() {
		if (instance == null) {
			instance = new ControlDataStore();
		}
		return instance;
	}

	private ControlDataStore() {
	}

	public Object getValue(Object key, int index) {
		ArrayList<Object> list = (ArrayList<Object>)entries.get(key);
		if (list != null && list.size() > index)
			return list.get(index);
		else
			return null;
	}

	public Object getFirstValue(Object key) {
		return getValue(key, 0);
	}

	public ArrayList<Object> getValues(Object key, int index) {
		ArrayList<Object> result ;

		// Index -1 returns the stored list itself, or null if the model has none; any other index
		// returns a new one-element list that holds null when no value is there.
		if (index == -1)
			result = (ArrayList<Object>)entries.get(key);
		else {
			result = new ArrayList<Object>();
			result.add(getValue(key, index));
		}
		
		return result;
	}

	public void bindItem(Object controlModel, int index, Object value) {
		// A ClientControl key expects a MyForm value and tags it with a key without a line; a
		// Control key tags a View with the control and line; other values are stored untagged.
		if (controlModel instanceof ClientControl) {
			ControlKey key = new ControlKey((ClientControl) controlModel);
			((ViewTag) ((MyForm) value).getTag()).setKey(key);
		} else if (controlModel instanceof Control && value instanceof View) {
			ControlKey key = new ControlKey((Control) controlModel, index);
			((ViewTag) ((View) value).getTag()).setKey(key);			
		}
	}	
	
	public void setValue(Object key, int index, Object value) {
		GeneralUtils.assertTrue(key instanceof ClientControl || key instanceof Control);

		ArrayList<Object> list = (ArrayList<Object>)entries.get(key);
		if (list == null) {
			list = new ArrayList<Object>();
			entries.put(key, list);
		}
		int initialSize =list.size();
		// Pads with nulls up to the index: a list of size 1 and index 3 gains three nulls (size 4)
		// before set writes slot 3.
		if (index >= initialSize)
			while (initialSize <=index) {
				list.add(null);
				initialSize++;
			}
		list.set(index, value);
		bindItem(key, index, value);
	}

	public void setFirstValue(Object key, Object value) {
		setValue(key, 0, value);
	}

	public void removeValue(Object controlModel, int index) {
		ArrayList<Object> list = (ArrayList<Object>)entries.get(controlModel);
		int initialSize = list.size();
		GeneralUtils.assertTrue(list != null && initialSize > index);
		list.set(index, null);
		// Clearing the last slot also trims trailing nulls: [a, null, b] with index 2 becomes [a];
		// if every slot was null the list empties and the model's entry is dropped.
		if (index == initialSize - 1) {
			initialSize--;
			while (initialSize >= 0 && list.get(initialSize) == null) {
				list.remove(initialSize--);
			}
		}
		if (list.size() == 0)
			entries.remove(controlModel);
	}

	public void remove(Object key) {
		GeneralUtils.assertTrue(entries.get(key) != null);
		entries.remove(key);
	}

	public ControlKey findInfo(Object child) {
		ViewTag viewData = null;
		ControlKey result = null;
		// Anything that is not a View, or whose tag is not a ViewTag, gives null.
		if (child instanceof View) {
			View view = (View) child;
			viewData = (ViewTag) ((view.getTag() instanceof ViewTag) ? view.getTag() : null);
		}
		result = (viewData != null) ? viewData.getKey() : null;
		return result;
	}


	
	public ControlKey getViewInfo(View view) {
		ControlKey result = null;
		ViewTag viewData = null;
		viewData = (ViewTag) ((view.getTag() instanceof ViewTag) ? view.getTag() : null);
		if (viewData != null)
			result = viewData.getKey();
		return result;
	}
	
	
	/**
	 * Key of the control a view shows (the same as findInfo for a view).
	 */
	public ControlKey getControlKey(View view) {
		return view != null ? getViewInfo(view) : null;
	}

	/**
	 * Stores a view as the view of a control's line and binds it to the control.
	 */
	public void register(Control control, int line, View view) {
		setValue(control, line, view);
	}

	/**
	 * Drops the view from the control line it was stored for, and its key.
	 */
	public void unregister(View view) {
		ControlKey key = getViewInfo(view);
		if (key == null)
			return;
		Object stored = key.getModel() != null ? getValue(key.getModel(), key.getIndex()) : null;
		// The slot is cleared only while it still holds this view, so a view replaced on that line
		// does not remove its successor.
		if (stored == view)
			removeValue(key.getModel(), key.getIndex());
		clearInfo(view);
	}

	public void clearInfo(View view) {
		// The tag is cast without a check, so the view must carry a ViewTag.
		ViewTag viewData = (ViewTag)view.getTag();
		viewData.setKey((ControlKey)null);
	}
	
	
	@Override
	public String toString() {
		return GeneralUtils.collectionToString(entries.values());
	}
}
