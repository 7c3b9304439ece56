/*
 * Two plain constants with no codes or lookup methods.
 */
package com.torrazo.util.enums;

/**
 * What a data source operation does with a record.
 */
public enum OperationType {
	WRITE,
	CREATE
}
