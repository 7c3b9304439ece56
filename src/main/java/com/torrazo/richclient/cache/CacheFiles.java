/*
 * Maps server cache requests, addresses and server paths to files under the app's private folder,
 * creating the folders when they are first asked for. getCacheKeyPath turns any of these forms
 * into one relative path. toCachePath puts the cache folder in front of it. getDecryptedCachePath
 * and resolveCachePath find a readable copy through EncryptedCache. A second group copies the
 * cache files shipped in the assets into the cache folder. It then stamps those files with the
 * keys from the cache list and records the package update time in shared preferences.
 * isPackageUpdated compares against that time to tell when the copy must run again.
 */
package com.torrazo.richclient.cache;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.util.Xml;

import com.prirara.java.elemnts.Ref;
import com.torrazo.core.CoreApplication;
import com.torrazo.http.UrlCodec;
import com.torrazo.richclient.monitor.FileUtils;
import com.torrazo.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Folders and paths of the client's cache.
 * <p>
 * Everything the client keeps is under {@link #getUniRiaCacheDirectory()}; the files fetched from
 * the server are under {@link #getCacheDirectory()}, each at its cache path: the server path of the
 * file (the part after "CACHE=" of a cache request, without the "|key" suffix) or, for a plain
 * address, its host and path. A cache request's value is "&lt;server path&gt;|&lt;key&gt;", the key being
 * the version stamp the file is stored with.
 * <p>
 * The app can ship cached files in its assets folder "cache"; the asset "cache/cachelist.txt"
 * lists them, one "&lt;server path&gt;|&lt;key&gt;" a line.
 */
public final class CacheFiles {

	/** Name of the list of shipped cache files, in the assets folder "cache". */
	public static final String CACHE_LIST_ASSET = "cachelist.txt";

	private static final String ASSETS_CACHE_DIR = "cache";
	/**
	 * The preferences key under which extractCacheList stores the package's lastUpdateTime after a
	 * successful copy.
	 */
	private static final String PACKAGE_TIME_KEY = "CacheFiles.packageUpdateTime";

	private CacheFiles() {
	}

	/**
	 * The folder of all the files the client keeps (logs, cache, decrypted copies), without a
	 * trailing separator.
	 */
	public static String getUniRiaCacheDirectory() {
		// The folder is created on every call if it is missing. If mkdirs fails, the path is
		// returned anyway.
		File dir = new File(CoreApplication.getInstance().getFilesDir(), "uniria");
		if (!dir.exists())
			dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * The folder of the files fetched from the server, with a trailing separator.
	 */
	public static String getCacheDirectory() {
		File dir = new File(getUniRiaCacheDirectory(), "cache");
		if (!dir.exists())
			dir.mkdirs();
		// The trailing separator lets callers append a relative cache path directly.
		// getCacheKeyPath and toCachePath also depend on it for their prefix test.
		return dir.getAbsolutePath() + File.separator;
	}

	/**
	 * Decrypted copies go here under the same relative cache path, so they stay apart from the
	 * encrypted originals.
	 */
	private static String getDecryptedDirectory() {
		File dir = new File(getUniRiaCacheDirectory(), "plain");
		if (!dir.exists())
			dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}

	/**
	 * The cache path (relative to the cache folder) of a cache request, an address or a server
	 * path.
	 */
	public static String getCacheKeyPath(String url) {
		if (url == null)
			return "";
		String path = url;

		String cacheDir = getCacheDirectory();
		// A path already inside the cache folder is cut back to its relative part, so passing a
		// result back in gives the same path.
		if (path.startsWith(cacheDir))
			return path.substring(cacheDir.length());

		// Example: "x?CACHE=app/img/a.png|k1&t=2" gives "app/img/a.png". The value is cut at '&'
		// here and at '|' below.
		int idx = path.indexOf("CACHE=");
		if (idx != -1) {
			path = path.substring(idx + "CACHE=".length());
			int amp = path.indexOf('&');
			if (amp != -1)
				path = path.substring(0, amp);
		} else {
			int scheme = path.indexOf("://");
			if (scheme != -1)
				path = path.substring(scheme + 3);
			int query = path.indexOf('?');
			if (query != -1)
				path = path.substring(0, query);
		}

		int bar = path.indexOf('|');
		if (bar != -1)
			path = path.substring(0, bar);

		return sanitize(path);
	}

	/**
	 * Makes a relative path that stays inside the cache folder: slashes as separators, no drive
	 * colon, no characters that file names cannot hold, no "." or ".." parts.
	 */
	private static String sanitize(String path) {
		// Example: "C:\\dir\\..\\f" becomes "C:/dir/../f", which splits into "C:", "dir", ".." and
		// "f". That gives "C_", then "dir", ".." is dropped, and "f", joined by the platform
		// separator.
		String p = path.replace('\\', '/');
		StringBuilder sb = new StringBuilder();
		for (String part : p.split("/")) {
			if (part.length() == 0 || part.equals(".") || part.equals(".."))
				continue;
			StringBuilder name = new StringBuilder();
			for (int i = 0; i < part.length(); i++) {
				char c = part.charAt(i);
				// Each character in the list, and each control character below a space, is
				// replaced by '_'.
				name.append(":*?\"<>|".indexOf(c) >= 0 || c < ' ' ? '_' : c);
			}
			if (sb.length() > 0)
				sb.append(File.separatorChar);
			sb.append(name);
		}
		return sb.toString();
	}

	/**
	 * The full path of the cache file for a cache request, an address, a server path or a path
	 * already in the cache folder.
	 */
	public static String toCachePath(String name) {
		String cacheDir = getCacheDirectory();
		// A full cache path passes through as it is; it is not cut and sanitized again.
		if (name != null && name.startsWith(cacheDir))
			return name;
		return cacheDir + getCacheKeyPath(name);
	}

	/**
	 * Splits a decoded cache address: url gets the value after "CACHE=" (sent to the server), key
	 * the part after its '|' (null when there is none). The caller's zipped flag stands.
	 */
	public static void parseCacheUrl(String cacheUrl, Ref<String> url, Ref<String> key, Ref<Boolean> zipped) {
		// Without "CACHE=" the whole string is taken as the value.
		int idx = cacheUrl.indexOf("CACHE=");
		String value = idx == -1 ? cacheUrl : cacheUrl.substring(idx + "CACHE=".length());
		int amp = value.indexOf('&');
		if (amp != -1)
			value = value.substring(0, amp);
		url.value = value;

		int bar = value.indexOf('|');
		// A '|' at the very end gives a null key, the same as having no '|'. url keeps the "|key"
		// part, because that is what is sent to the server.
		key.value = (bar != -1 && bar + 1 < value.length()) ? value.substring(bar + 1) : null;
		// Only a null zipped is set to false; a value the caller supplied is left as it is.
		if (zipped.value == null)
			zipped.value = false;
	}

	/**
	 * A path the file can be read from as it is: the cache file itself when the cache is not
	 * encrypted, otherwise a decrypted copy of it (made now when the cache file exists).
	 */
	public static String getDecryptedCachePath(String path) {
		// Only strings containing "CACHE=" are URL-decoded as UTF-8; plain paths are used exactly
		// as given.
		String name = (path != null && path.contains("CACHE=")) ? UrlCodec.decode(path, Xml.Encoding.UTF_8) : path;
		String cached = toCachePath(name);
		EncryptedCache cache = EncryptedCache.getInstance();
		if (cache.isUnencrypted())
			return cached;

		String plain = getDecryptedDirectory() + getCacheKeyPath(name);
		// When the cache file is missing, no copy is made, but the path of the decrypted copy is
		// still returned. That file may not exist, or may be left over from an earlier call.
		if (new File(cached).isFile()) {
			byte[] content = FileUtils.readFileBytes(cached, new File(cached).getName());
			if (content != null) {
				try {
					// If decryption throws, content keeps the bytes as read. The plain copy is
					// then the same as the cache file.
					content = cache.decrypt(content);
				} catch (RuntimeException e) {
					// the file was stored unencrypted
					Logger.getInstance().writeToLog("Cache file is not encrypted: " + cached);
				}
				FileUtils.ensureParentDirectory(plain);
				FileUtils.writeFileBytes(plain, content);
			}
		}
		return plain;
	}

	/**
	 * The local path of a file named by the server: the file itself when it is an existing local
	 * path, else its readable copy in the cache.
	 */
	public static String resolveCachePath(String fileName) {
		if (fileName == null)
			return null;
		File file = new File(fileName);
		// Only an absolute path to an existing file is returned as it is. A relative name is
		// always looked up in the cache, even if a file by that name exists.
		if (file.isAbsolute() && file.exists())
			return fileName;
		return getDecryptedCachePath(fileName);
	}

	// ---------------------------------------------------------------- files shipped in the assets

	/**
	 * True when the app was installed or updated since its shipped cache files were last copied.
	 */
	public static boolean isPackageUpdated() {
		long updateTime = getPackageUpdateTime();
		// An update time of 0, when the package info cannot be read, always counts as updated. The
		// default of -1 makes the first run count as updated too.
		return updateTime == 0 || getPreferences().getLong(PACKAGE_TIME_KEY, -1) != updateTime;
	}

	public static boolean hasCacheListAsset() {
		try {
			// The asset is only opened and closed to test that it exists; a missing asset shows up
			// as IOException.
			InputStream in = getAssets().open(ASSETS_CACHE_DIR + "/" + CACHE_LIST_ASSET);
			in.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Copies an assets folder, with its sub-folders, into the cache folder.
	 */
	public static void copyAssetsDirectory(String assetDir) {
		copyAssets(assetDir, "");
	}

	private static void copyAssets(String assetPath, String relativePath) {
		try {
			// An asset path with no children is treated as a file, so an empty asset folder would
			// be handled as a file too.
			String[] children = getAssets().list(assetPath);
			if (children == null || children.length == 0) {
				// a file
				if (!relativePath.equals(CACHE_LIST_ASSET))
					FileUtils.copyAssetToFile(assetPath, getCacheDirectory() + relativePath);
				return;
			}
			for (String child : children)
				copyAssets(assetPath + "/" + child, relativePath.length() == 0 ? child : relativePath + File.separator + child);
		} catch (IOException e) {
			Logger.getInstance().writeExceptionToLog(e, "Copying assets " + assetPath);
		}
	}

	/**
	 * Gives the copied files the keys the cache list names, so that they count as cached, and
	 * notes that the files of this package were copied.
	 */
	public static void extractCacheList() {
		try {
			InputStream in = getAssets().open(ASSETS_CACHE_DIR + "/" + CACHE_LIST_ASSET);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			try {
				while ((read = in.read(buffer)) > 0)
					out.write(buffer, 0, read);
			} finally {
				in.close();
			}

			// Lines are split on LF or CRLF, and lines that are blank or have no '|' are skipped.
			// The text before the '|' is mapped to its cache file, and the trimmed text after it
			// becomes the file's timestamp.
			for (String line : new String(out.toByteArray(), "UTF-8").split("\r?\n")) {
				line = line.trim();
				int bar = line.indexOf('|');
				if (line.length() == 0 || bar == -1)
					continue;
				String file = toCachePath(line.substring(0, bar));
				// Listed files that were not copied are passed over, so they get no key.
				if (new File(file).isFile())
					FileUtils.setFileTimestamp(file, line.substring(bar + 1).trim());
			}
			// The time is only saved once the whole list has been read without an IOException.
			// After a failure, isPackageUpdated stays true and the copy runs again later.
			getPreferences().edit().putLong(PACKAGE_TIME_KEY, getPackageUpdateTime()).commit();
		} catch (IOException e) {
			Logger.getInstance().writeExceptionToLog(e, "Reading the cache list");
		}
	}

	private static long getPackageUpdateTime() {
		try {
			CoreApplication app = CoreApplication.getInstance();
			return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).lastUpdateTime;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	private static AssetManager getAssets() {
		return CoreApplication.getInstance().getAssets();
	}

	private static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(CoreApplication.getInstance());
	}
}
