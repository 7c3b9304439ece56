/*
 * Reference-count contract: a holder calls addRef() on taking the object and releaseRef() on
 * dropping it, as FieldBase does.
 */
package com.torrazo.unipaas.management.data;

/**
 * An object shared by several holders; each holder adds a reference while it keeps the object and
 * releases it when done.
 */
public interface RefCounted {
	void addRef();

	void releaseRef();

	boolean hasRefs();
}
