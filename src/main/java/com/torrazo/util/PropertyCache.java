/*
 * A HashMap from an Integer property id to the last value applied for it.
 */
package com.torrazo.util;

import java.util.HashMap;

/**
 * The property values a control has already applied, by property id.
 */
public class PropertyCache extends HashMap<Integer, Object> {
	private static final long serialVersionUID = 1L;
}
