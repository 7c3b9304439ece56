/*
 * Two plain constants with no codes or lookup methods.
 */
package com.torrazo.util.enums;

/**
 * A database object is a table or a view.
 */
public enum TableType {
	Table,
	View
}
