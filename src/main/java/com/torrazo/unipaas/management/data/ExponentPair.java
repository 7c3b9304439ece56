/*
 * Package-private holder with no constructor or methods, so its fields start at zero and callers
 * in this package set them directly.
 */
package com.torrazo.unipaas.management.data;

/**
 * The exponent bytes of two packed decimals and their difference, as used while aligning the
 * operands of an addition or subtraction.
 */
class ExponentPair {
	byte first;
	byte second;
	int  difference;
}
