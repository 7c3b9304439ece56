/*
 * Wraps the AndroidX permission calls. hasPermission asks ContextCompat whether one permission is
 * granted right now. requestPermissions starts the system request, and its answer arrives later
 * through the activity callback rather than as a return value.
 */
package com.torrazo.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Run-time permissions.
 */
public final class PermissionUtils {
	private PermissionUtils() {
	}

	public static boolean hasPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Asks for the permissions that are not granted yet; the answer comes to the activity's
	 * onRequestPermissionsResult with the request code.
	 */
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}
}
