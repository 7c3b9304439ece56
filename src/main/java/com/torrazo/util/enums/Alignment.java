/*
 * Three plain constants with no attached codes or lookup methods.
 */
package com.torrazo.util.enums;

/**
 * The horizontal alignment of a value's text.
 */
public enum Alignment {
	LEFT, RIGHT, CENTER
}
