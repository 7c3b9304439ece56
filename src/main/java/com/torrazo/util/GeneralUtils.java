/*
 * Static helpers whose only state is the start time, taken when the class loads, and the work
 * thread registered by setWorkThread. The assertions only log and never throw. The thread checks
 * compare the current thread with the registered work thread or with the Android main looper's
 * thread.
 */
package com.torrazo.util;

import android.os.Looper;
import android.util.Log;

import java.io.PrintStream;
import java.util.Collection;

/**
 * Static helpers: assertions, bit shifts, times, thread checks and array/string conversions.
 */
public final class GeneralUtils {
	/**
	 * Taken at class load, so getElapsedTime counts from the first use of this class.
	 */
	private static final long startTime = System.currentTimeMillis();
	/**
	 * volatile, so a thread registered on one thread is seen by checks on others; while it is
	 * null, isWorkThread gives false.
	 */
	private static volatile Thread workThread;

	private GeneralUtils() {
	}

	private static final String TAG = "GeneralUtils";

	/**
	 * Checks a condition that must hold; a false condition is written to the log as an error.
	 */
	public static void assertTrue(boolean condition) {
		// Logs with a fresh Throwable so the stack shows the caller, and execution continues.
		if (!condition)
			Log.e(TAG, "Assertion failed", new Throwable());
	}

	/**
	 * Checks a condition and writes the given message to the log when it does not hold.
	 */
	public static void assertTrue(String message, boolean condition) {
		if (!condition)
			Log.e(TAG, "Assertion failed: " + message, new Throwable());
	}

	/**
	 * Unsigned (logical) right shift of a value taken as an unsigned byte.
	 */
	public static int shiftRight(int value, int bits) {
		// The value is masked to its low byte first: -16 becomes 240, and 240 >>> 4 gives 15.
		return (value & 0xFF) >>> bits;
	}

	/**
	 * Milliseconds since the client started.
	 */
	public static long getElapsedTime() {
		return System.currentTimeMillis() - startTime;
	}

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	public static void printException(Throwable e, PrintStream stream) {
		e.printStackTrace(stream);
	}

	/**
	 * True when the first count bytes of both arrays are equal.
	 */
	public static boolean hasEqualPrefix(byte[] first, byte[] second, int count) {
		// Null arrays, or arrays shorter than count, give false; a count of 0 with both arrays
		// present gives true.
		if (first == null || second == null || first.length < count || second.length < count)
			return false;
		for (int i = 0; i < count; i++) {
			if (first[i] != second[i])
				return false;
		}
		return true;
	}

	/**
	 * The thread that runs the client's work (the runtime), as opposed to the GUI thread.
	 */
	public static void setWorkThread(Thread thread) {
		workThread = thread;
	}

	public static boolean isWorkThread() {
		return workThread != null && Thread.currentThread() == workThread;
	}

	public static boolean isGuiThread() {
		return Looper.getMainLooper() != null && Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	public static boolean isUiThread() {
		return isGuiThread();
	}

	/**
	 * Each character of the string becomes one unsigned byte value.
	 */
	public static short[] toShortArray(byte[] bytes) {
		// Each byte is masked with 0xFF, so -1 becomes 255.
		short[] result = new short[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			result[i] = (short) (bytes[i] & 0xFF);
		return result;
	}

	public static short[] toShortArray(String str) {
		// Only the low eight bits of each char are kept, so a char of 0x141 gives 0x41.
		short[] result = new short[str.length()];
		for (int i = 0; i < str.length(); i++)
			result[i] = (short) (str.charAt(i) & 0xFF);
		return result;
	}

	public static String collectionToString(Collection<?> items) {
		StringBuilder sb = new StringBuilder();
		// Items are joined with ', ' and wrapped in brackets, and a null item shows as 'null'.
		for (Object item : items) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(item);
		}
		return "[" + sb + "]";
	}

	/**
	 * Parses a comma separated list of integers; an empty string gives an empty array.
	 */
	public static int[] parseIntArray(String str) {
		if (str == null || str.trim().length() == 0)
			return new int[0];
		// split drops trailing empty parts, so '1,2,' gives [1, 2], while an empty or non-numeric
		// part in the middle throws NumberFormatException.
		String[] parts = str.split(",");
		int[] result = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			result[i] = Integer.parseInt(parts[i].trim());
		return result;
	}

	public static String intArrayToString(int[] values) {
		StringBuilder sb = new StringBuilder();
		// A null array gives an empty string, the same as an empty array.
		for (int i = 0; values != null && i < values.length; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(values[i]);
		}
		return sb.toString();
	}

	/**
	 * True when the path is a URL: it starts with a web scheme or with the scheme of the default
	 * URL. A name without a scheme (a server path, relative or not) is no URL.
	 */
	public static boolean isUrl(String path, String defaultUrl) {
		if (path == null)
			return false;
		String lower = path.toLowerCase();
		if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("ftp://"))
			return true;
		int scheme = defaultUrl != null ? defaultUrl.indexOf("://") : -1;
		return scheme > 0 && lower.startsWith(defaultUrl.substring(0, scheme + 3).toLowerCase());
	}
}
