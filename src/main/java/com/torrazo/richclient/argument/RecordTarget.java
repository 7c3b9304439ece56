package com.torrazo.richclient.argument;

import com.torrazo.unipaas.management.data.IRecord;

/**
 * Something a record can be applied to, e.g. a form or a cache that shows the record.
 */
public interface RecordTarget {

	/**
	 * @return true when the target takes the given record
	 */
	boolean accepts(IRecord record);
}
