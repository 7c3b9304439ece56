/*
 * Callback for reading XML one element at a time, where each call carries one element's tag, text
 * and attributes.
 */
package com.torrazo.util;

import com.prirara.java.elemnts.NamedValuesList;

/**
 * Receives each element that XmlDocumentReader has read: its tag, its text and its attributes.
 */
public interface XmlHandler {
	void handleElement(String tag, String text, NamedValuesList attrs);
}
