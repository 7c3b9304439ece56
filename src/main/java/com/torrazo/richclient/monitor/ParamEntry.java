/*
 * Adapts an INI-style entry to MirrorValue: writing and reading the param element delegate to
 * toIniString and parse, with the tag as key.
 */
package com.torrazo.richclient.monitor;

import com.torrazo.xml.XmlTokenizer;

/**
 * A mirrored value that is written as the attributes of an INI entry.
 */
public interface ParamEntry extends MirrorValue {
	String toIniString();

	ParamActions.ParamAction parse(String key, XmlTokenizer tokenizer);

	@Override
	default String mirrorToXml() {
		return toIniString();
	}

	@Override
	default ParamActions.ParamAction initFromXml(String tag, XmlTokenizer tokenizer) {
		return parse(tag, tokenizer);
	}
}
