/*
 * Turns the conditions a value provider serves into a start position for a fetch, and turns a
 * record's values into a key. Both encode the values as UTF-8 bytes, each followed by a zero byte.
 * The mode decides whether LOCATE conditions join the kinds the builder asks for, and
 * setValueProvider can swap the provider, falling back to the base one.
 */
package com.torrazo.richclient.data.locate;

import com.torrazo.richclient.cache2.Record;
import com.torrazo.richclient.engine.data.locate.provider.DcValueProvider;
import com.torrazo.richclient.engine.dataview.locate.request.DcRequestKind;
import com.torrazo.richclient.value.model.BinaryValue;
import com.torrazo.richclient.value.model.Range;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.EnumSet;
import java.util.List;

/**
 * Builds the start position of a fetch from the range (or locate) conditions of a value provider,
 * and the key of a record from its values.<br>
 * In locate mode the locate conditions are applied with the ranges; in the default mode only the
 * ranges are.
 */
public class RangeBuilder {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** mode applying the ranges only */
	public final int defaultMode = 0;
	/** mode applying the ranges and the locate conditions */
	public final int locateMode = 1;

	/**
	 * In default mode, getRequestKinds and buildRange leave LOCATE conditions out until the mode
	 * is switched to locateMode.
	 */
	private int mode = defaultMode;
	private final DcValueProvider baseProvider;
	private DcValueProvider valueProvider;
	/** the requests the builder answers in default mode */
	private final EnumSet<DcRequestKind> kinds;

	public RangeBuilder(DcValueProvider baseProvider, EnumSet<DcRequestKind> kinds) {
		this.baseProvider = baseProvider;
		this.valueProvider = baseProvider;
		this.kinds = kinds;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public DcValueProvider getBaseProvider() {
		return baseProvider;
	}

	public DcValueProvider getValueProvider() {
		return valueProvider;
	}

	public void setValueProvider(DcValueProvider valueProvider) {
		// Null restores the base provider, so valueProvider is null only when the base provider
		// is.
		this.valueProvider = valueProvider != null ? valueProvider : baseProvider;
	}

	/**
	 * @return the requests answered in the current mode
	 */
	public EnumSet<DcRequestKind> getRequestKinds() {
		// Copies kinds so that adding LOCATE never changes the stored set; e.g. kinds {RANGE} give
		// {RANGE} in default mode and {RANGE, LOCATE} in locate mode.
		EnumSet<DcRequestKind> result = EnumSet.copyOf(kinds);
		if (mode == locateMode)
			result.add(DcRequestKind.LOCATE);
		return result;
	}

	public boolean hasConditions() {
		return valueProvider != null && valueProvider.hasConditions(getRequestKinds());
	}

	/**
	 * @return the conditions answered in the current mode
	 */
	public List<Range> getConditions() {
		return valueProvider.fetchValues(getRequestKinds());
	}

	/**
	 * Build the start position for the given requests
	 * 
	 * @param refresh
	 *            true when the conditions must be read again (the ranges may have changed)
	 * @param start
	 *            the position to use when there are no conditions
	 * @param requests
	 *            the kinds of conditions to apply
	 * @return the start position: the lower boundaries of the conditions, or the given start
	 *         position when no condition has one
	 */
	public BinaryValue buildRange(boolean refresh, BinaryValue start, EnumSet<DcRequestKind> requests) {
		if (valueProvider == null)
			return start;
		EnumSet<DcRequestKind> asked = EnumSet.copyOf(requests);
		// E.g. requests {RANGE, LOCATE} in default mode are cut to {RANGE}. A request of only
		// LOCATE then leaves nothing to ask for, and start is returned.
		if (mode != locateMode)
			asked.remove(DcRequestKind.LOCATE);
		if (asked.isEmpty())
			return start;
		List<Range> ranges = valueProvider.fetchValues(asked);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		boolean hasValue = false;
		for (Range range : ranges) {
			// Conditions without a lower end value are skipped and add no bytes; e.g. lower ends
			// "AB" and 5 give the bytes 'A','B',0,'5',0 in the provider's order.
			if (range.getFrom().getValue() == null || range.getFrom().getValue().isNull()
					|| range.getFrom().getValue().getValue() == null)
				continue;
			byte[] part = range.getFrom().getValue().getValue().toString().getBytes(UTF8);
			bytes.write(part, 0, part.length);
			bytes.write(0);
			hasValue = true;
		}
		// Returns start when no condition had a lower end.
		if (!hasValue)
			return start;
		BinaryValue result = new BinaryValue();
		result.setData(bytes.toByteArray());
		return result;
	}

	/**
	 * @return the key of the record: its field values, each followed by a zero byte
	 */
	public BinaryValue buildKey(Record record) {
		if (record == null)
			return new BinaryValue(true);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int count = record.getFields() != null ? record.getFields().getSize() : 0;
		for (int i = 0; i < count; i++) {
			String value = record.getValue(i);
			if (value != null) {
				byte[] part = value.getBytes(UTF8);
				bytes.write(part, 0, part.length);
			}
			// The zero byte is written for null values too, so each field keeps its place; e.g.
			// values "x", null, "yz" give 'x',0,0,'y','z',0.
			bytes.write(0);
		}
		BinaryValue result = new BinaryValue();
		result.setData(bytes.toByteArray());
		return result;
	}
}
