/*
 * Holds image tiles as a list of drawables, with their common size kept in imageSize.
 */
package com.prirara.java.elemnts;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * The tiles of an image strip, each of the size imageSize.
 */
public class ImageList extends ArrayList<Drawable> {
	private static final long serialVersionUID = 1L;

	public Size imageSize;
}
