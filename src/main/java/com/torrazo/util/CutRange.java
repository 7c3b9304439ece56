/*
 * Package-private mutable holder of a start and an end index, and of whether each end is replaced
 * by a space.
 */
package com.torrazo.util;

/**
 * The character range of a string that a column range covers; a space stands in for the half
 * of a wide character that falls outside at either end.
 */
class CutRange
{
	int startIndex;
	int endIndex;
	boolean startSpace;
	boolean endSpace;
}
