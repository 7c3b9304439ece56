/*
 * Adds nothing to ControlSpaceDistributor; it only passes the column count to the parent
 * constructor.
 */
package com.torrazo.unipaas.gui.low;

import Controls.com.torrazo.ControlSpaceDistributor;

/**
 * Space distributor of a table with a fixed number of columns.
 */
public class DefaultLayoutHelper extends ControlSpaceDistributor {

	public DefaultLayoutHelper(int columnCount) {
		super(columnCount);
	}
}
