/*
 * Immutable record of one image cache entry: the decoded drawable with the size and style it was
 * decoded for, all set once by the constructor and only read back through the getters.
 */
package com.torrazo.controls;

import android.graphics.drawable.BitmapDrawable;

import com.prirara.java.elemnts.Size;
import com.torrazo.unipaas.gui.GuiEnums;

/**
 * An image kept in the {@link ImageCache}: the decoded image, the size it was decoded for and the
 * style it was decoded with. The image is null when the file could not be read.
 */
public class CachedImage {

	/**
	 * Null when the file gave no image; ImageCache.getImage then decodes the path again rather
	 * than reusing such an entry.
	 */
	private final BitmapDrawable image;
	private final Size size;
	private final GuiEnums.ImageStyle style;

	public CachedImage(BitmapDrawable image, Size size, GuiEnums.ImageStyle style) {
		this.image = image;
		this.size = size;
		this.style = style;
	}

	public BitmapDrawable getImage() {
		return image;
	}

	/**
	 * The same as getImage: the drawable of the image, or null.
	 */
	public BitmapDrawable getDrawable() {
		return image;
	}

	public Size getSize() {
		return size;
	}

	public GuiEnums.ImageStyle getStyle() {
		return style;
	}
}
