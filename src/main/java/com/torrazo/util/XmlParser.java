/*
 * Parses an XML byte array with a namespace-aware SAX parser and feeds its events through an
 * XmlParseHandler built around the stored XmlDocumentReader. Any failure, whether from parser
 * setup or from the document, comes out as an IllegalStateException with the original as its
 * cause.
 */
package com.torrazo.util;

import com.torrazo.richclient.monitor.XmlDocumentReader;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Reads an XML document with SAX and hands its elements to an XmlDocumentReader.
 */
public class XmlParser {
	private final XmlDocumentReader reader;

	public XmlParser(XmlDocumentReader reader) {
		this.reader = reader;
	}

	public void parse(byte[] xml) {
		parse(xml, false);
	}

	/**
	 * @param unescape when true, attribute values are unescaped from \\uXXXX sequences
	 */
	public void parse(byte[] xml, boolean unescape) {
		try {
			// A fresh factory and handler are made on every call, so no handler state carries over
			// from one document to the next.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			XmlParseHandler handler = new XmlParseHandler(reader);
			handler.unescape = unescape;
			parser.parse(new ByteArrayInputStream(xml), handler);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public static void parse(String xml, XmlDocumentReader reader) {
		new XmlParser(reader).parse(xml.getBytes(StandardCharsets.UTF_8));
	}
}
