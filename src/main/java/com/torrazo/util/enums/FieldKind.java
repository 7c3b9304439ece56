/*
 * Two plain constants, carrying no codes and offering no lookup.
 */
package com.torrazo.util.enums;

/**
 * The kind of a database column's value: a number kept as text is NUMERIC_STRING.
 */
public enum FieldKind {
	NONE,
	NUMERIC_STRING
}
