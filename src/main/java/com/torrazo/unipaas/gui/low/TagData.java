/*
 * Holds two scale factors for a view's background image; ViewTag extends it so the factors live in
 * the same tag.
 */
package com.torrazo.unipaas.gui.low;

/**
 * Drawing data that a view keeps in its tag: the factors its background image is scaled by.
 */
public class TagData {

	/**
	 * Both start at 1, meaning no scaling.
	 */
	private float widthMultiplier = 1f;
	private float heightMultiplier = 1f;

	/**
	 * Factor the width of the view's background image is scaled by.
	 */
	public float getWidthMultiplier() {
		return widthMultiplier;
	}

	/**
	 * Any float is stored as given; zero and negative values are not rejected.
	 */
	public void setWidthMultiplier(float widthMultiplier) {
		this.widthMultiplier = widthMultiplier;
	}

	public float getHeightMultiplier() {
		return heightMultiplier;
	}

	public void setHeightMultiplier(float heightMultiplier) {
		this.heightMultiplier = heightMultiplier;
	}
}
