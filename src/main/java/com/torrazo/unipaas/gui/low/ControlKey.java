package com.torrazo.unipaas.gui.low;

import com.torrazo.richclient.control.ClientControl;
import com.torrazo.richclient.control.Control;
import com.torrazo.unipaas.management.data.TaskField;
import com.torrazo.unipaas.management.gui.ControlBase;

/**
 * Holds the Info of the control, (Control model, control window and control index so we can find it in ControlDataStore)<br>
 */
public class ControlKey {
	private Control model;
	private ClientControl window;
	private int index;
	private ControlAdapter adapter;

	public ControlKey(Control model, int index) 
	{
		this.model = model;
		this.index = index;
	}

	public ControlKey(ClientControl window) 
	{
		this.window = window;
	}

	public Control getModel() 
	{
		return model;
	}

	public ClientControl getWindow() 
	{
		return window;
	}

	public int getIndex() 
	{
		return index;
	}

	/**
	 * The control model (the same as getModel).
	 */
	public Control getControl() 
	{
		return model;
	}

	/**
	 * The window (form) the key stands for, when it stands for one.
	 */
	public ClientControl getForm() 
	{
		return window;
	}

	/**
	 * Line (row) of the control; the same as getIndex.
	 */
	public int getLine() 
	{
		return index;
	}

	/**
	 * The object whose menus the view shows: its control, or its window.
	 */
	public Object getMenu() 
	{
		return model != null ? model : window;
	}

	/**
	 * The window (form data) the key stands for.
	 */
	public ClientControl getGridForm() 
	{
		return window;
	}

	/**
	 * Data field of the control, or null when the control shows no field.
	 */
	public TaskField getField() 
	{
		return model instanceof ControlBase ? ((ControlBase) model).getField() : null;
	}

	public ControlAdapter getAdapter() 
	{
		return adapter;
	}
	
	/**
	 * Compares model, index and window by identity. Casting a non-ControlKey argument raises
	 * ClassCastException.
	 */
	@Override
	public boolean equals(Object o) 
	{
		ControlKey info = (ControlKey) o;
		if (info == this)
			return true;
		return (info != null) && (info.model == model) && (info.index == index) && (info.window == window);
	}

	public void setIndex(int index) 
	{
		this.index = index;
	}
	
	/**
	 * hashCode is built from the identity of model and window, matching equals; index is left out
	 * because setIndex may change it while the key is stored.
	 */
	@Override
	public int hashCode() 
	{
		return 31 * System.identityHashCode(model) + System.identityHashCode(window);
	}
}
