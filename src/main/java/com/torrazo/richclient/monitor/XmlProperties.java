/*
 * Stores string properties keyed case-insensitively and reads or writes them as a properties
 * document of property elements in UTF-8. Reading goes through XmlDocumentReader, which calls
 * handleElement once per closed element, and writing walks the entries in writeXml. Every key
 * passes through the lowercasing overrides, so "Port" and "port" name the same entry.
 */
package com.torrazo.richclient.monitor;

import android.util.Xml;

import com.prirara.java.elemnts.NamedValues;
import com.prirara.java.elemnts.NamedValuesList;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.util.Logger;
import com.torrazo.util.XmlHandler;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Locale;

public class XmlProperties extends NamedValuesList implements XmlHandler {

    @Override
    public Object clone() {
        return copy();
    }

    public XmlProperties() {
    }

    public XmlProperties(String filePath) {
        byte[] data = FileUtils.readFileBytes(filePath, "");
        try {
            // The bytes are decoded as UTF-8 here and encoded back to UTF-8 in parseWithEncoding
            // before the parser sees them.
            parseWithEncoding(new String(data, 0, data.length, Xml.Encoding.UTF_8.toString()), Xml.Encoding.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void save(String filePath) {
        StringBuilder sb = new StringBuilder();
        writeXml(sb);

        try {
            FileUtils.writeFileBytes(filePath, sb.toString().getBytes(Xml.Encoding.UTF_8.toString()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public final void parse(String xml) {
        parseWithEncoding(xml, Xml.Encoding.UTF_8.toString());
    }

    public final void parseWithEncoding(String xml, String encoding) {
        XmlDocumentReader reader = new XmlDocumentReader(this);
        try {
            reader.parseAll(xml.getBytes(encoding), true);
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch(RuntimeException e) {
            Logger.getInstance().log(e);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleElement(String tagName, String tagValue, NamedValuesList attrs) {
        if (tagName.equals("property")) {
            // Element text wins over the val attribute; example: a property with key "Port", val
            // "80" and no text stores "80" under "port".
            setValue(attrs.getJoinedValues("key"), TextUtils.isEmpty(tagValue) ? attrs.getJoinedValues("val") : tagValue);
        }
    }

    public final void writeXml(StringBuilder sb) {
        sb.append("<properties>");
        Iterator<NamedValues> props = getEntries().iterator();
        while (props.hasNext()) {
            String key = props.next().getName();
            String value = getValue(key);
            sb.append("\n<property");
            sb.append(" key=\"" + key + "\"");
            // A value wrapped in CDATA is written as element text as it stands; any other value
            // goes into the val attribute after escapeUnicode.
            if (value.startsWith("<![CDATA[") && (value.endsWith("]]>"))) {
                sb.append(">\n");
                sb.append(value + "\n");
                sb.append("</property>");
            }
            else {
                sb.append(" val=\"" + TextUtils.escapeUnicode(value) + "\"");
                sb.append("/>");
            }
        }
        sb.append("\n</properties>");
    }

    public final String getValue(String key) {
        return getJoinedValues(key);
    }

    public final XmlProperties copy() {
        XmlProperties c = new XmlProperties();
        Iterator<NamedValues> props = getEntries().iterator();
        while (props.hasNext()) {
            NamedValues val = props.next();
            // joinValues folds a key's values into one string, so the copy holds a single value
            // per key.
            c.setValue(val.getName(), val.joinValues());
        }
        return c;
    }

    @Override
    public void setValue(String key, String value) {
        // Keys are lowered with the default locale; addValue and getJoinedValues lower them the
        // same way, so lookups match stored keys.
        super.setValue(key.toLowerCase(Locale.getDefault()), value);
    }

    @Override
    public void addValue(String key, String valueToAdd) {
        super.addValue(key.toLowerCase(Locale.getDefault()), valueToAdd);
    }

    @Override
    public String getJoinedValues(String key) {
        return super.getJoinedValues(key.toLowerCase(Locale.getDefault()));
    }

    public final void put(String key, String value) {
        setValue(key, value);
    }

    public final void setProperty(String key, String value) {
        setValue(key, value);
    }
}
