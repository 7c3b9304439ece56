/*
 * Describes, without holding any state, which columns of a data source are read, in which index
 * order and direction, and whether the reference may still change; implementers supply all values.
 */
package com.torrazo.richclient.argument;

import com.torrazo.richclient.datacache.DataSourceSpec;
import com.torrazo.richclient.datasource.Index;
import com.torrazo.util.Enums;

import java.util.List;

/**
 * A reference to fields of a data source, in the order and direction in which they are read: the
 * data source, the index whose segments give the order, and the items (columns) referred to.
 */
public interface FieldReference {

	/**
	 * @return the columns referred to
	 */
	List getItems();

	/**
	 * @return the data source the fields belong to
	 */
	DataSourceSpec getOwner();

	/**
	 * @return the index that orders the fields
	 */
	Index getCriteria();

	/**
	 * The direction in which the fields are read along the index from getCriteria.
	 */
	Enums.Order getDirection();

	/**
	 * @return true when the reference can't be changed any more
	 */
	boolean isLocked();
}
