/*
 * Chooses the HTTP transport from the "HttpLibrary" meta-data entry of the application manifest.
 * The value "okhttp", compared in lower case, gives OkHttpTransport; any other value, or no entry
 * at all, gives ApacheHttpTransport.
 */
package com.torrazo.http;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.torrazo.core.CoreApplication;

public class HttpLibraryFactory {

	public static HttpClientBase createLibrary() {
		HttpClientBase r = null;
		
		try {
			ApplicationInfo ai = CoreApplication.getInstance().getPackageManager().getApplicationInfo(
					CoreApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			
			if (metaData != null && metaData.getString("HttpLibrary") != null) {

				String kind = metaData.getString("HttpLibrary").toLowerCase();

				switch (kind) {
				case "okhttp":
					r = new OkHttpTransport();
					break;
				default:
					r = new ApacheHttpTransport();
				}

			} else {
				r = new ApacheHttpTransport();
			}

		} catch (Exception e) {
			// When the package lookup throws, r is still null, so the method returns null.
			e.printStackTrace();
		}
		return r;
	}
}
