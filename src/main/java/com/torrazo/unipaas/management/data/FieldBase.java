/*
 * Holds one target object for a field and, when the target is RefCounted, pairs one addRef() at
 * construction with at most one releaseRef(). Subclasses supply copy(), and clone() returns that
 * instead of a shallow copy.
 */
package com.torrazo.unipaas.management.data;

/**
 * A reference from a field to a shared object. When the target is reference counted, the field
 * keeps one reference on it from construction until release().
 */
public abstract class FieldBase implements Cloneable {
	private Object  target;
	private boolean released;

	protected FieldBase(Object target) {
		this.target = target;
		if (target instanceof RefCounted)
			((RefCounted) target).addRef();
	}

	public Object getTarget() {
		return target;
	}

	/** a new reference to the same target */
	public abstract FieldBase copy();

	@Override
	public Object clone() {
		return copy();
	}

	/**
	 * Gives up the reference on the target; a second call does nothing.
	 */
	public void release() {
		if (released)
			return;
		// The flag is set before the target is released, so a repeated call returns early and the
		// count drops only once.
		released = true;
		if (target instanceof RefCounted)
			((RefCounted) target).releaseRef();
	}

	public boolean isReleased() {
		return released;
	}
}
