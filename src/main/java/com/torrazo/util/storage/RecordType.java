/*
 * Two plain constants with no attached codes or lookup methods.
 */
package com.torrazo.util.storage;

/**
 * What a field descriptor's values make up: a whole data record, or the key of one (the fields
 * of its unique index).
 */
public enum RecordType {
	DATA,
	KEY
}
