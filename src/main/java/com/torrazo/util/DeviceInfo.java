/*
 * Answers device questions by name from the Android Build fields and the default locale, and
 * formats the calling thread's stack.
 */
package com.torrazo.util;

import android.os.Build;
import android.util.Log;

import java.util.Locale;

/**
 * Device and operating system information.
 */
public final class DeviceInfo {
	/**
	 * Falls back to "\n" when the system property is missing.
	 */
	public static final String lineSeparator = System.getProperty("line.separator", "\n");

	private DeviceInfo() {
	}

	/**
	 * An identifier of this device built from its build properties.
	 */
	public static String getDeviceId2() {
		// Joins four Build fields with '/', so the id changes whenever any of them does.
		return Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.DEVICE + "/" + Build.FINGERPRINT;
	}

	/**
	 * A device property by name, as the server asks for them; an unknown name gives "".
	 */
	public static String getDeviceProperty(String name) {
		// The name is trimmed and lower-cased with Locale.US, so ' OSVersion ' matches
		// 'osversion'; null becomes an empty key and takes the default.
		String key = name == null ? "" : name.trim().toLowerCase(Locale.US);
		switch (key) {
		case "manufacturer":
			return Build.MANUFACTURER;
		case "model":
			return Build.MODEL;
		case "device":
			return Build.DEVICE;
		case "os":
			return "Android";
		case "osversion":
			return Build.VERSION.RELEASE;
		case "sdk":
			return String.valueOf(Build.VERSION.SDK_INT);
		case "deviceid":
			return getDeviceId2();
		case "language":
			return Locale.getDefault().getLanguage();
		default:
			return "";
		}
	}

	/**
	 * The stack of the calling thread, one frame a line.
	 */
	public static String getStackTraceString() {
		// The Throwable is made here, so the trace starts at this method; the leading separator
		// puts the trace on its own line.
		return lineSeparator + Log.getStackTraceString(new Throwable());
	}
}
