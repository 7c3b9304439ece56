/*
 * Keeps weak references to registered host views, so registering does not keep a view alive. On a
 * placement-layout event for a registered view whose ViewTag handler is a ControlHost, the host's
 * layout places its controls again with the event data. Every other event type is forwarded to the
 * shared ControlEventHandler. Registration and lookup are synchronized on the registry.
 */
package com.torrazo.unipaas.gui.low;

import android.view.View;

import com.torrazo.controls.ControlHost;

import java.util.ArrayList;
import java.lang.ref.WeakReference;

/**
 * Registry of the views that host controls of their own inside a form (group boxes). When the
 * layout engine placed such a view, the controls it hosts are placed again inside its new bounds.
 */
public class ViewRegistry extends ControlEventHandler2 {

	private static ViewRegistry instance;

	/**
	 * An entry whose view was collected stays here until a later register call prunes it.
	 */
	private final ArrayList<WeakReference<View>> views = new ArrayList<WeakReference<View>>();

	public static ViewRegistry getInstance() {
		if (instance == null)
			instance = new ViewRegistry();
		return instance;
	}

	private ViewRegistry() {
	}

	/**
	 * Registers a hosting view; views that were collected are dropped meanwhile.
	 */
	public synchronized void register(View view) {
		// Walking from the end lets remove(i) run without skipping entries still to be checked.
		// Views are compared by identity; a view already present returns early, which leaves any
		// dead entries in front of it for a later call.
		for (int i = views.size() - 1; i >= 0; i--) {
			View registered = views.get(i).get();
			if (registered == null)
				views.remove(i);
			else if (registered == view)
				return;
		}
		views.add(new WeakReference<View>(view));
	}

	public synchronized boolean isRegistered(View view) {
		// Identity comparison; entries already collected never match a live view.
		for (WeakReference<View> ref : views) {
			if (ref.get() == view)
				return true;
		}
		return false;
	}

	@Override
	public void handleEvent(EventType eventType, Object sender, Object ea) {
		if (eventType == EventType.PLACEMENT_LAYOUT) {
			// Unregistered views and non-views get no layout, yet the event is still consumed.
			if (sender instanceof View && isRegistered((View) sender)) {
				View view = (View) sender;
				ViewTag tag = view.getTag() instanceof ViewTag ? (ViewTag) view.getTag() : null;
				if (tag != null && tag.getHandler() instanceof ControlHost)
					((ControlHost) tag.getHandler()).getLayout().layout(view, ea);
			}
			return;
		}
		// All other event types pass straight on.
		ControlEventHandler.getInstance().handleEvent(eventType, sender, ea);
	}
}
