/*
 * Gives the platform's file path separator from File.separator.
 */
package com.prirara.java.elemnts;

import java.io.File;

/**
 * The separator of the parts of a file path.
 */
public final class PathSeparatorUtil {
	private PathSeparatorUtil() {
	}

	public static String getSeparator() {
		return File.separator;
	}
}
