/*
 * Holds one public, mutable value that a callee can replace.
 */
package com.prirara.java.elemnts;

/**
 * A mutable holder, used where a method hands a value back through a parameter.
 */
public class Ref<T> {
	public T value;

	public Ref(T value) {
		this.value = value;
	}
}
