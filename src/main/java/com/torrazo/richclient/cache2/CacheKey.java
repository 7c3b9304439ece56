/*
 * Pairs a task id with a data view id as a map key; both ints are set only in the constructor, and
 * equality and hashing use exactly this pair.
 */
package com.torrazo.richclient.cache2;

import com.torrazo.util.HashCodeBuilder;

public class CacheKey {
	private int iTaskId;
	private int iDvId;

	public CacheKey(int m_iTaskId, int m_iDvId) {
		this.iTaskId = m_iTaskId;
		this.iDvId = m_iDvId;
	}

	public boolean equals(Object obj) {
		if (obj != null && obj instanceof CacheKey) {
			CacheKey cacheKey = (CacheKey) obj;
			return (iTaskId == cacheKey.iTaskId) && (iDvId == cacheKey.iDvId);
		} else
			return false;
	}

	/**
	 * Hashes the same two fields that equals compares, so keys holding equal pairs land in the
	 * same hash bucket.
	 */
	public int hashCode() {

		HashCodeBuilder hb = new HashCodeBuilder();
		hb.append(iTaskId).append(iDvId);
		return hb.toHashCode();
	}

}
