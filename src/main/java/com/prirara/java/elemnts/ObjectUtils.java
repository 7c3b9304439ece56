/*
 * Casts an object to a class, giving null when the object is null or of another type.
 */
package com.prirara.java.elemnts;

/**
 * Casts that give null instead of throwing.
 */
public final class ObjectUtils {
	private ObjectUtils() {
	}

	/**
	 * The object as the given type, or null when it is not one.
	 */
	public static <T> T tryCast(Class<T> type, Object obj) {
		return type.isInstance(obj) ? type.cast(obj) : null;
	}
}
