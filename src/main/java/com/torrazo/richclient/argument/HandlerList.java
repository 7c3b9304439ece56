/*
 * A plain ordered list of event handlers; the copy constructor keeps the given collection's
 * iteration order.
 */
package com.torrazo.richclient.argument;

import com.torrazo.richclient.events.EventHandler;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The event handlers of a task, in the order in which they take events.
 */
public class HandlerList extends ArrayList<EventHandler> {
	private static final long serialVersionUID = 1L;

	public HandlerList() {
	}

	public HandlerList(Collection<? extends EventHandler> handlers) {
		super(handlers);
	}
}
