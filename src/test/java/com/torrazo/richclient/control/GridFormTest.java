/*
 * Checks record-by-record navigation on GridForm over the sample reply, reading the current
 * record's first field after each move. navigate('R','N') moves to the next record and
 * navigate('R','P') to the previous one.
 */
package com.torrazo.richclient.control;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.torrazo.richclient.Sample;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.runtime.Task;

@RunWith(RobolectricTestRunner.class)
public class GridFormTest {

	private static String current(DataView dv) {
		// Values are padded to their field size, so they are trimmed before comparing.
		return dv.getCurrRec().getValue(0).trim();
	}

	@Test
	public void navigatesRecordByRecordAndStopsAtTheEnds() throws Exception {
		// the reply holds the last record: no chunk is asked of the server past it
		Task task = Sample.open("", "include_last=\"0\"", "include_last=\"1\"").getTaskById("1");
		GridForm form = (GridForm) task.getForm();
		DataView dv = (DataView) task.getDataView();

		form.navigate('R', 'N');
		assertEquals("Banana", current(dv));
		// A move forward and then one back returns to Banana.
		form.navigate('R', 'N');
		form.navigate('R', 'P');
		assertEquals("Banana", current(dv));
		form.navigate('R', 'P');
		// Two moves back from Banana reach Apple, the record the view started on.
		form.navigate('R', 'P');
		assertEquals("Apple", current(dv));

		// Six moves forward from Apple end on Spinach.
		for (int i = 0; i < 6; i++)
			form.navigate('R', 'N');
		assertEquals("Spinach", current(dv));
	}
}
