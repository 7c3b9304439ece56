/*
 * Builds a field descriptor with two TIMESTAMP columns, one holding a date string and one a time
 * string, each pointing at the other. Two ranges are added, but only the time range gets an
 * inclusive minimum. The test checks that SqldaHandler.range fills one variable from them and
 * writes the time as hh:mm:ss.
 */
package com.torrazo.sql;

import static org.junit.Assert.*;

import com.torrazo.richclient.data.access.cursor.RangeValueType;
import com.torrazo.richclient.datasource.Column;
import com.torrazo.richclient.datasource.DataSource;
import com.torrazo.richclient.value.model.FieldDescriptor;
import com.torrazo.richclient.value.model.Range;
import com.torrazo.richclient.value.model.RangeContext;
import com.torrazo.util.storage.StorageAttribute;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The SQLDA variables made for the ranges of a cursor.
 */
@RunWith(RobolectricTestRunner.class)
public class SqldaHandlerTest {

	/**
	 * partOfDateTime is set, in the test below, to the id of the other column of the pair: 2 for
	 * the date column, 1 for the time column.
	 */
	private static Column column(int id, StorageAttribute storage, long partOfDateTime) {
		Column column = new Column();
		column.setId(id);
		column.setName("F" + id);
		column.setStorage(storage);
		column.setDbType("TIMESTAMP");
		column.setPartOfDateTime(partOfDateTime);
		return column;
	}

	@Test
	public void timeRangeOfATimestampWithoutADateRangeIsBound() {
		FieldDescriptor descriptor = new FieldDescriptor();
		descriptor.dataSource = new DataSource();
		descriptor.setEntries(Arrays.asList(column(1, StorageAttribute.DATE_STRING, 2),
				column(2, StorageAttribute.TIME_STRING, 1)));
		RangeContext context = new RangeContext(descriptor);
		Range date = new Range();
		// The date range gets no minimum or maximum, so it gives range nothing to bind.
		date.setLinkedIndex(2);
		Range time = new Range();
		time.setFieldIndex(1);
		time.setLinkedIndex(1);
		time.getMin().setType(RangeValueType.RANGE_PARAM);
		time.getMin().setInclusive(true);
		time.getMin().getData().setValue("120000");
		context.getRanges().addAll(Arrays.asList(date, time));

		SqldaHandler sqlda = new SqldaHandler(new SqliteGateway());
		sqlda.allocate(2);
		// One variable is filled, from the time range alone; its "120000" is bound as "12:00:00".
		assertEquals(1, sqlda.range(context, 0, false));
		assertEquals("12:00:00", sqlda.vars.get(0).data);
	}
}
