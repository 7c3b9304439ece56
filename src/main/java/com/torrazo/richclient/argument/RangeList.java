/*
 * Collects Range objects while XmlDocumentReader walks a control's XML. Only "range" elements are
 * read; other tags are ignored. Each range is built from its attributes and added in document
 * order. Integer attributes that are missing or empty fall back to defaults. Each end is turned
 * into a BoundaryValue that is open, has a value, or is null.
 */
package com.torrazo.richclient.argument;

import com.prirara.java.elemnts.NamedValuesList;
import com.torrazo.richclient.data.access.cursor.RangeValueType;
import com.torrazo.richclient.monitor.XmlDocumentReader;
import com.torrazo.richclient.value.model.BoundaryValue;
import com.torrazo.richclient.value.model.FieldValue;
import com.torrazo.richclient.value.model.Range;
import com.torrazo.xml.XmlTokenizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the ranges of a control from its XML: one "range" element per range, with the range's
 * index (idx), the field it is on (fld), its mode, and its lower (min) and upper (max) values. A
 * value that is missing leaves that end open; null_min or null_max make it a null value.
 */
public class RangeList extends XmlDocumentReader {
	private final List<Range> ranges = new ArrayList<Range>();

	public RangeList() {
	}

	@Override
	public void pushElement(String tagName, NamedValuesList attrs) {
		if (!"range".equals(tagName))
			return;
		Range range = new Range();
		// Without idx a range takes its position in the list, so the first range read becomes 0,
		// the next 1, and so on.
		range.setIndex(intValue(attrs, "idx", ranges.size()));
		range.setFieldIndex(intValue(attrs, "fld", 0));
		range.setMode(intValue(attrs, "mode", 0));
		range.setFrom(boundary(attrs, "min", "null_min"));
		range.setTo(boundary(attrs, "max", "null_max"));
		ranges.add(range);
	}

	/**
	 * @return the ranges read, in document order
	 */
	public List<Range> getRanges() {
		return ranges;
	}

	public int size() {
		return ranges.size();
	}

	private static int intValue(NamedValuesList attrs, String name, int defaultValue) {
		// An attribute that is present but empty counts as missing, so the default applies.
		String value = attrs.getJoinedValues(name);
		if (value == null || value.length() == 0)
			return defaultValue;
		return XmlTokenizer.parseIntValue(value);
	}

	/**
	 * Builds one end of a range. A BoundaryValue left as constructed stands for an open end. Only
	 * a value or a null flag equal to 1 turns it into a closed, inclusive bound.
	 */
	private static BoundaryValue boundary(NamedValuesList attrs, String valueName, String nullName) {
		BoundaryValue boundary = new BoundaryValue();
		String value = attrs.getJoinedValues(valueName);
		String isNull = attrs.getJoinedValues(nullName);
		// A null flag of any number other than 1, such as null_min="0", leaves the end open, just
		// as a missing attribute does.
		if (value != null || (isNull != null && XmlTokenizer.parseIntValue(isNull) == 1)) {
			FieldValue fieldValue = new FieldValue();
			// When both the value and the null flag are given, the value wins and the null flag is
			// ignored.
			if (value != null)
				fieldValue.setValue(XmlTokenizer.unescape(value));
			else
				fieldValue.setNull(true);
			boundary.setKind(RangeValueType.RANGE_MIN_MAX);
			boundary.setInclusive(true);
			boundary.setValue(fieldValue);
		}
		return boundary;
	}
}
