/*
 * Package-private mutable holder of a cut index, two flags and a width.
 */
package com.torrazo.util;

/**
 * Where a string is cut to a width: the index of the first character past the width, or
 * beyondEnd with the whole string's width.
 */
class CutPoint
{
	int index;
	boolean beyondEnd;
	boolean splitChar;
	int width;
}
