package com.torrazo.richclient.monitor;

import com.torrazo.xml.XmlTokenizer;

/**
 * A value of a MirrorParamMap: it writes itself into a param element and reads itself back.
 */
public interface MirrorValue {
	/**
	 * The attributes of the value's param element.
	 */
	String mirrorToXml();

	/**
	 * Reads the value from the param element at the tokenizer's position.
	 */
	ParamActions.ParamAction initFromXml(String tag, XmlTokenizer tokenizer);
}
