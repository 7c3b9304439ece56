/*
 * A single constant with no attached value or lookup method.
 */
package com.torrazo.util.enums;

/**
 * How many items a list control holds: UnlimitedItems loads them in chunks as they are shown.
 */
public enum ItemLimit {
	UnlimitedItems
}
