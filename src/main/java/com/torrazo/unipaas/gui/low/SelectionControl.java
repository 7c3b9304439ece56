/*
 * Lets a view report whether its list items must be loaded again, through one flag it sets and
 * reads.
 */
package com.torrazo.unipaas.gui.low;

/**
 * A control that shows a list to choose from (a combo box); its items must be loaded again when
 * its view is replaced.
 */
public interface SelectionControl {

	void setRefreshNeeded(boolean refreshNeeded);

	boolean isRefreshNeeded();
}
