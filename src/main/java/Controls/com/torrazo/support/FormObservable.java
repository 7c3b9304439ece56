/*
 * Broadcasts a window's layout-ready event to the forms that observe it.
 */
package Controls.com.torrazo.support;

import java.util.Observable;

/**
 * Tells the forms of a window that the window is laid out, so that they can place their content.
 */
public class FormObservable extends Observable {

	public FormObservable() {
	}

	/**
	 * The window's content frame has its final size: every observing form updates its view.
	 */
	public void notifyLayoutReady() {
		// Observable notifies only after setChanged, and it clears the flag once the observers are
		// told.
		setChanged();
		notifyObservers();
	}
}
