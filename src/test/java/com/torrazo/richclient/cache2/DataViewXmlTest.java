/*
 * Checks how DataView reads an MGDATA reply and changes after that. load parses a whole task into
 * a new MGData through the shared ClientContext parser. That fills the field headers, the data
 * control values and the records. Later dataview chunks go through read on that same MGData, so
 * they merge into the view that is already built. The tests then move the current record, merge
 * chunks before, after and over the loaded records, and take records through update, delete and
 * insert modes.
 */
package com.torrazo.richclient.cache2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.runtime.MGData;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.management.data.FetchException;
import com.torrazo.unipaas.management.data.RecordMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataViewXmlTest {

	/** a task whose data view has two alpha fields and two records, the first one current */
	public static final String TASK = "<xml id=\"MGDATA\">"
			+ "<env thousands=\",\" decimalseparator=\".\" date=\"/\" time=\":\" significant_num_size=\"10\"/>"
			+ "<task taskid=\"2\" ctl_idx=\"0,2\" mainprg=\"0\" interactive=\"1\" isPrg=\"1\">"
			+ "<dvheader rmpos=\"0,2\" compute_by=\"S\" has_main_tbl=\"1\" chunk_size=\"2\">"
			+ "<fldh id=\"0\" type=\"A\" size=\"5\" var_name=\"Name\" picture=\"5\"/>"
			+ "<fldh id=\"1\" type=\"A\" size=\"4\" var_name=\"Code\" picture=\"4\"/>"
			+ "</dvheader><form name=\"Fruits\" isFrameSet=\"0\" isLegalRcForm=\"1\"><prop id=\"311\" val=\"Fruits\"/></form></task>"
			+ "<dataview taskid=\"2\" insert_at=\"E\" include_first=\"1\" include_last=\"1\" top_rec_id=\"1\" taskmode=\"M\" dbviewsize=\"3\">"
			+ "<dc_vals id=\"4\" type=\"A\" disp=\"0003Red0004Blue\"/>"
			+ "<rec id=\"1\" mode=\"N\" curr_rec=\"1\" flags=\"..\" val=\"0005Apple0004A001\"/>"
			+ "<rec id=\"2\" mode=\"N\" flags=\"..\" val=\"0005Pearl0004B002\"/>"
			+ "</dataview></xml>";

	/** reads an MGDATA reply as the session does and returns the data view of task 2 */
	public static DataView load(String xml) {
		// The client's environment is set as ClientManager's event manager before any parsing.
		// load does this on every call, so each test begins with it in place.
		ClientManager.setEventManager(ClientContext.getInstance().getEnvironment());
		// Each load builds its own MGData, so no test sees records from another. The reply holds
		// one task, which is why it is read back from index 0.
		MGData data = new MGData(1, null, false);
		read(data, xml);
		// getDataView returns the general type, so it is cast to the DataView class under test.
		return (DataView) data.getTask(0).getDataView();
	}

	/**
	 * Points the shared parser at the given text and rewinds it to position 0. fillData then
	 * starts at the first tag rather than where an earlier read stopped. It has package access so
	 * further chunks can be fed to an MGData that already exists.
	 */
	static void read(MGData data, String xml) {
		ClientContext.getParser().setXml(xml);
		ClientContext.getParser().setPosition(0);
		data.fillData();
	}

	/**
	 * Builds a dataview element for task 2 with no task header, so the message only updates the
	 * view already loaded. attrs chooses where the records go (insert_at B or E), the
	 * include_first and include_last flags, and invalidate.
	 */
	private static String chunk(String attrs, String recs) {
		return "<xml id=\"MGDATA\"><dataview taskid=\"2\" " + attrs + ">" + recs + "</dataview></xml>";
	}

	@Test
	public void headerAndRecordsAreRead() {
		DataView dv = load(TASK);
		assertEquals(2, dv.getFieldsTab().getSize());
		assertEquals("Code", dv.getFieldsTab().getFieldAt(1).getVarName());
		assertEquals(2, dv.getChunkSize());
		assertEquals(3, dv.getDbViewSize());
		// getSize counts the two loaded records; dbviewsize="3" is kept apart and read through
		// getDbViewSize.
		assertEquals(2, dv.getSize());
		// curr_rec="1" makes record 1 the current one
		assertEquals(1, dv.getCurrRecId());
		// Record id 1 is the first rec element, so its index in the chunk is 0.
		assertEquals(0, dv.getCurrRecIdx());
		// Each val holds the fields in order, each as a four-digit length and then that many
		// characters. "0005Apple" gives Apple and "0004A001" gives A001.
		assertEquals("Apple", dv.getCurrRec().getValue(0));
		assertEquals("A001", dv.getCurrRec().getValue(1));
		assertEquals("Pearl", dv.getRecord(1).getValue(0));
		assertEquals("B002", dv.getRecord(1).getValue(1));
		// the data control values come before the records
		assertEquals("Red,Blue", String.join(",", dv.getDcValuesById(4).getDisplayValues()));
	}

	@Test
	public void navigationMovesInTheChunkAndStopsAtItsLoadedEnds() {
		DataView dv = load(TASK);
		// The first argument is the target index, so index 1 makes record id 2 current.
		dv.setCurrRecByIdx(1, false, false, false, Integer.MIN_VALUE);
		assertEquals(2, dv.getCurrRecId());
		assertEquals("Pearl", dv.getCurrRec().getValue(0));
		// Integer.MIN_VALUE as the index goes to the first loaded record, and Integer.MAX_VALUE
		// goes to the last.
		dv.setCurrRecByIdx(Integer.MIN_VALUE, false, false, false, Integer.MIN_VALUE);
		assertEquals(1, dv.getCurrRecId());
		dv.setCurrRecByIdx(Integer.MAX_VALUE, false, false, false, Integer.MIN_VALUE);
		assertEquals(2, dv.getCurrRecId());
		// Going back to index 0 leaves record 1 current. The failing moves below must keep it that
		// way, which the last assert checks.
		dv.setCurrRecByIdx(0, false, false, false, Integer.MIN_VALUE);
		// with the first and last records loaded there is nothing to fetch beyond them
		assertFetchFails(dv, 2, FetchException.Reason.BOTTOM);
		// Index -1 lies above the first loaded record. Because include_first was sent, the failure
		// reason is TOP.
		assertFetchFails(dv, -1, FetchException.Reason.TOP);
		assertEquals(1, dv.getCurrRecId());
	}

	/**
	 * Catches Exception so that a wrong exception type fails the instanceof check instead of
	 * escaping. The AssertionError thrown by fail is not an Exception, so a move that succeeds is
	 * still reported.
	 */
	private static void assertFetchFails(DataView dv, int idx, FetchException.Reason reason) {
		try {
			dv.setCurrRecByIdx(idx, false, false, false, Integer.MIN_VALUE);
			fail("moved to " + idx);
		} catch (Exception e) {
			assertTrue(e instanceof FetchException);
			assertEquals(reason, ((FetchException) e).getReason());
		}
	}

	@Test
	public void chunksAreInsertedBeforeOrAfterAndKnownRecordsUpdated() {
		DataView dv = load(TASK);
		MGData data = dv.getTask().getMGData();
		// The Record object is kept so the test can check that the same instance stays current
		// after the merge.
		Record current = dv.getCurrRec();
		// insert_at="B" puts record id 0 before the loaded ones. Size goes from 2 to 3 and Lemon
		// takes index 0.
		read(data, chunk("insert_at=\"B\" include_first=\"1\" include_last=\"1\"",
				"<rec id=\"0\" mode=\"N\" flags=\"..\" val=\"0005Lemon0004C003\"/>"));
		assertEquals(3, dv.getSize());
		assertEquals("Lemon", dv.getRecord(0).getValue(0));
		// the current record keeps its place: its index moves by the inserted records
		assertSame(current, dv.getCurrRec());
		assertEquals(1, dv.getCurrRecIdx());
		// insert_at="E" appends record id 3. Record id 2 is already loaded, so it is replaced and
		// not added again: size goes from 3 to 4, not 5.
		read(data, chunk("insert_at=\"E\" include_first=\"1\" include_last=\"1\"",
				"<rec id=\"3\" mode=\"N\" flags=\"..\" val=\"0005Mango0004D004\"/>"
						+ "<rec id=\"2\" mode=\"N\" flags=\"..\" val=\"0004Plum0004B002\"/>"));
		assertEquals(4, dv.getSize());
		// getRecIdx takes a record id. After both merges ids 0, 1, 2 and 3 sit at indexes 0 to 3.
		assertEquals(3, dv.getRecIdx(3));
		// a record already loaded takes the new values in its place
		assertEquals(2, dv.getRecIdx(2));
		// Plum has four characters but field 0 has size 5, so the value comes back padded as "Plum
		// ".
		assertEquals("Plum ", dv.getRecord(2).getValue(0));
		assertEquals(1, dv.getCurrRecIdx());
		// an invalidate drops the loaded records: the view holds only what the message sends
		read(data, chunk("invalidate=\"1\" insert_at=\"E\" include_first=\"1\" include_last=\"1\"",
				"<rec id=\"5\" mode=\"N\" curr_rec=\"1\" flags=\"..\" val=\"0004Kiwi0004K005\"/>"));
		// Only record id 5 is left, and its curr_rec attribute makes it current at index 0.
		assertEquals(1, dv.getSize());
		assertEquals(5, dv.getCurrRecId());
		assertEquals(0, dv.getCurrRecIdx());
		assertEquals("Kiwi ", dv.getCurrRec().getValue(0));
	}

	@Test
	public void recordModesThroughCreateModifyDelete() {
		DataView dv = load(TASK);
		Task task = dv.getTask();
		Record apple = dv.getCurrRec();

		// modify: a changed value puts the record in update mode, and create can't follow
		apple.setFieldValueChecked(0, "Grape", true);
		assertEquals("Grape", apple.getValue(0));
		assertEquals(RecordMode.UPDATE, apple.getMode());
		// Asking for INSERT on a record already in UPDATE is ignored, and the mode stays UPDATE.
		apple.setMode(RecordMode.INSERT);
		assertEquals(RecordMode.UPDATE, apple.getMode());

		// delete: the record is marked for the server and leaves the chunk; the next row is current
		dv.deleteCurrRec();
		assertEquals(RecordMode.DELETE, apple.getMode());
		// Size drops from 2 to 1, leaving only record id 2 at index 0.
		assertEquals(1, dv.getSize());
		assertEquals(2, dv.getCurrRecId());

		// create: in create mode a new record comes after the current one and becomes current
		task.setMode('C');
		// With Pearl current at index 0, the new record goes in at index 1, which makes size 2.
		dv.insertRecord();
		assertEquals(2, dv.getSize());
		assertEquals(1, dv.getCurrRecIdx());
		assertEquals(RecordMode.INSERT, dv.getCurrRec().getMode());
		// addRecordAtEnd returns the index it used: 2, right after the two loaded rows. The new
		// record then becomes current.
		assertEquals(2, dv.addRecordAtEnd(false, false));
		Record created = dv.getCurrRec();
		assertEquals(RecordMode.INSERT, created.getMode());
		// A new record gets a negative id, so it cannot clash with the positive ids the server
		// sends.
		assertTrue(created.getId() < 0);

		// a created record never sent is dropped without a delete; the row before it is current
		dv.deleteCurrRec();
		// Size falls from 3 back to 2, and the record's id is no longer found (-1).
		assertEquals(2, dv.getSize());
		assertEquals(-1, dv.getRecIdx(created.getId()));
		// No deleted record is kept for the server, unlike the deleted Apple, which stayed in
		// DELETE mode.
		assertNull(dv.getOnlyDeletedRec());
		assertEquals(1, dv.getCurrRecIdx());
	}
}
