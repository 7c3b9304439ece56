/*
 * Receives element callbacks from XmlParser and pairs each closing element with the attributes of
 * its opening one through a stack, then hands the tag name, text and attributes to the XmlHandler.
 */
package com.torrazo.richclient.monitor;

import com.prirara.java.elemnts.NamedValuesList;
import com.torrazo.util.XmlHandler;
import com.torrazo.util.XmlParser;

import java.util.Stack;

public class XmlDocumentReader {

    private XmlHandler handler;
    private Stack<NamedValuesList> stack = new Stack<NamedValuesList>();

    public final void parse(byte[] xml) {
        XmlParser parser = new XmlParser(this);
        parser.parse(xml, false);
    }

    public XmlDocumentReader() {
        handler = null;     
    }

    public XmlDocumentReader(XmlHandler handler) {
        this.handler = handler;    
    }

    public void parseAll(byte[] xml, boolean b) {
        XmlParser parser = new XmlParser(this);
        parser.parse(xml, b);
    }

    public void pushElement(String tagName, NamedValuesList attrs) {
        stack.push(new NamedValuesList(attrs));
    }

    public void popElement(String tagName, String value) {
        if (handler != null) {
            // The pop matches the most recent push, since elements close in the reverse order of
            // opening.
            handler.handleElement(tagName, value, stack.pop());
        }
    }
}
