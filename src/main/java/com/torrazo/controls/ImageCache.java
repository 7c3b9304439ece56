/*
 * Process-wide image cache held by a lazily created singleton, with get and put synchronized on
 * the instance. A LinkedHashMap kept in access order drops its least recently used entry once it
 * grows past MAX_IMAGES. getImage looks up the lower-cased path and, on a miss, calls
 * ImageUtils.loadCachedDrawable and reads the cache again, returning an empty entry if nothing was
 * stored.
 */
package com.torrazo.controls;

import com.prirara.java.elemnts.Size;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.low.ImageUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The decoded images of the application, by their lower-cased path. It keeps the images used
 * last: when it holds more than MAX_IMAGES, the image used least recently goes.
 */
public class ImageCache {

	static final int MAX_IMAGES = 64;

	private static ImageCache instance;

	/**
	 * The last constructor argument true orders entries by access, so each get moves its entry to
	 * the end and the eldest entry is the least recently used one.
	 */
	private final LinkedHashMap<String, CachedImage> images = new LinkedHashMap<String, CachedImage>(16, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CachedImage> eldest) {
			// Checked after every put: adding a 65th entry evicts one, so the size stays at 64.
			return size() > MAX_IMAGES;
		}
	};

	private ImageCache() {
	}

	public static ImageCache getInstance() {
		if (instance == null) {
			synchronized (ImageCache.class) {
				if (instance == null)
					instance = new ImageCache();
			}
		}
		return instance;
	}

	/**
	 * @return the cached image of the key (a lower-cased path), or null
	 */
	public synchronized CachedImage get(String key) {
		return images.get(key);
	}

	public synchronized void put(String key, CachedImage image) {
		if (key != null && image != null)
			images.put(key, image);
	}

	/**
	 * The image of the given path at its full size (up to the largest size an image may have),
	 * decoded and cached if it is not in the cache yet.
	 * 
	 * @return the cached image; its drawable is null if the path gives no image
	 */
	public CachedImage getImage(String path) {
		String key = path.toLowerCase();
		CachedImage cached = get(key);
		// An entry whose drawable is null is treated as a miss and the path is decoded again.
		if (cached != null && cached.getImage() != null)
			return cached;

		Size max = ImageUtils.getMaxSize();
		// A missing or non-positive maximum means no limit in that direction.
		int width = max != null && max.getWidth() > 0 ? max.getWidth() : Integer.MAX_VALUE;
		int height = max != null && max.getHeight() > 0 ? max.getHeight() : Integer.MAX_VALUE;
		ImageUtils.loadCachedDrawable(path, false, width, height, GuiEnums.ImageStyle.CTRL_IMAGE_STYLE_DISTORTED, false);
		cached = get(key);
		// The empty entry is not stored, so the next call for the same path tries to decode it
		// again.
		return cached != null ? cached : new CachedImage(null, new Size(0, 0), GuiEnums.ImageStyle.CTRL_IMAGE_STYLE_DISTORTED);
	}
}
