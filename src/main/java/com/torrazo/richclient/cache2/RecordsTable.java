package com.torrazo.richclient.cache2;

import com.torrazo.richclient.ClientContext;
import com.torrazo.unipaas.management.data.FieldRefList;
import com.torrazo.unipaas.management.data.RecordMode;
import com.torrazo.util.Logger;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Ordered records plus a lookup by initial id; when linked, neighbours are chained through
 * next/parent.
 */
public class RecordsTable  implements Resettable {	
	// pending - indicates how many records were inserted at the beginning
	private int pending; 
	private int currentId;
	private boolean linked; 
	private Record currentRecord;
	private ArrayList<Record> records;
	// mapping between the records' initial ids and the records
	private Hashtable recordsById;

	protected RecordsTable(boolean linked){
		records = new ArrayList<Record>();
		recordsById = new Hashtable(100, (float) 0.7);
		this.linked = linked;
		// MIN_VALUE marks pending and current id as not yet set.
		pending = Integer.MIN_VALUE;
		currentId = Integer.MIN_VALUE;
	}
	
	// load the records read by the parser
	protected char load(DataView dataView, char contStatus) {
		Record record, lastPartialRecord;
		
		pending = 0;

		currentId = Integer.MIN_VALUE; // assume no value (init local var)
		String tagName = ClientContext.getInstance().getParser().getTagName();
		boolean fetchedRecord = false;
		lastPartialRecord = null;		
		// Status codes are returned as chars: 78 'N' none, 67 'C' one full record, 70 'F' more
		// than one, 84 'T' a partial record.
		int status = 78;

		// for each record init its links
		while (tagName != null && tagName.equals("rec")) {			
			record = new Record(dataView);			
			boolean filledInnerData = record.fillInnerData();
			
			// Without a main table, the list of each fully read record is set on every record
			// already held, and closed afterwards.
			if(filledInnerData && !dataView.hasMainTable()){
				FieldRefList list = record.getList();
				try {
					for (int i=0;i<size();++i){
						Record rec = getRecord(i);
						rec.setList(list);						
					}					
				} finally{
					list.close();
				}
			}
			// if the record is fully received ...
			if (filledInnerData) {
				
				if (dataView.getTask2().getTaskMode() != 'C')
					record.deactivate();
				
				currentId = record.getId();
				currentRecord = record.cloneRecord();
				
				if (status == 78) {
					status = 67;
				} else {
					status = 70;
				}
			} else {
				// if record was not received completely
				record.deactivate();
				
				status = 84;
			}

			Record curRec = getRecordById(record.getId()); // search record on records data by id
			// if the current record was previously in the records array
			if (curRec != null) {
				// Flags and links are saved before copyFrom and put back after, so the update
				// changes only data and keeps client-side state.
				boolean curIsMarked = curRec.isMarked();
				boolean curIsModified = curRec.isModified();
				boolean curIsForced = curRec.isForced();
				Record next = curRec.getNext();
				Record parent = curRec.getParent();
				
				curRec.copyFrom(record, false);
				
				curRec.setNext(next);
				curRec.setParent(parent);
				curRec.setForced(curIsForced);
				if (curIsModified)
					curRec.markModified();
				if (curIsMarked)
					curRec.setMarked();
			} else { // the record was not previously retrieved
				// add the new record to the records data
				addRecord(contStatus, record);			
				
				//for newly created record, set the mode to insert in case of modify command
				if (filledInnerData && dataView.getTask2().getTaskMode() == 'C') {
					record.setMode(RecordMode.INSERT);
				}
				record.setForced(true);
			}

			tagName = ClientContext.getInstance().getParser().getTagName();
			if (!filledInnerData)
				lastPartialRecord = record;
			
			fetchedRecord = true; // mark we made at least one try to get records
		}
		
		// append copies of the last partial record, with the following ids
		for (int i = 0; !dataView.hasMainTable() && lastPartialRecord != null && i < dataView.getChunkSize() - 1; i++) {
			record = new Record(dataView);
			record.assignFrom(lastPartialRecord, false, lastPartialRecord.getId() + i + 1);
			record.deactivate();
			appendRecord(record);
		}
		
		// No full record came in, so the current record comes from the data view only if nothing
		// was fetched at all.
		if (currentId == Integer.MIN_VALUE) {
			// no record received so we don't have any current record id
			if (fetchedRecord) {
				// we retrieved at least one record, but all records are not fully received
				currentRecord = null;
			} else if (dataView.getCurrRecord() != null){
				// no records were retrieved - use client record if any
				currentRecord = dataView.getCurrRecord().cloneRecord();
			} else {
				// the current record is null, get null..
				currentRecord = null;
			}			
		}
		
		return (char)status;	
	}

	void addRecord(char contStatus, Record record) {
		// 'B' puts records at the front and counts them in pending; other statuses append.
		if(contStatus == 'B') {
			pending++;
			insertRecord(record, 0);
		} else {
			appendRecord(record);
		}
	}
			
	protected void serialize(FieldsTable fieldsList, StringBuilder diffsInnerXML, boolean sendCurRecord, int currentId) {
		for (int j = 0; j < records.size(); j++) {
			Record rec = records.get(j);
			if (!rec.isEnabled()){
				continue;
			}
			
			if ((!sendCurRecord) && rec.getId() == currentId) {
				continue;				
			}
			
			Record next = rec.getNext();
			Record origNext = next;
			
			// for an INSERT-mode record, skip the following INSERT-mode or disabled records
			// unless they are enabled and placed at or before the current record
			while (next != null && (next.getMode() == RecordMode.INSERT || !next.isEnabled()) &&
			       rec.getMode() == RecordMode.INSERT) {
				int index = this.indexOfId(next.getId());
				if (index > j || index == -1 || !next.isEnabled()) {
					next = next.getNext();
					rec.setNext(next);
				} else
					break;
			}

			rec.appendXml(diffsInnerXML, false);
			
			// restore original NEXT link of the record
			if (next != origNext)
				rec.setNext(origNext);					
			
		}
	}
	
	protected Record getRecordById(int id) {
		Integer key = id;
		return (Record)recordsById.get(key);		
	}
	
	public int indexOfId(int id) {
		int res;
		Record rec = getRecordById(id);
		if (rec == null)
			res = -1;
		else			
			res = records.indexOf(rec);
		return res;
	}

	protected Record getRecord(int idx) {
		if (idx >= 0 && idx < records.size())
			return records.get(idx);
		else {
			Logger.getInstance().logWarning("in RecordsTable.getRecByIdx() index out of bounds: " + idx);
			return null;
		}
	}
	
	protected void clear() {
		records.clear();
		recordsById.clear();
	}

	protected int size() {
		return records.size();
	}

	int getPending() {
		return pending;
	}

	protected void setPending(int pending) {
		this.pending = pending;
	}

	protected int getCurrentId() {
		return currentId;
	}
	
	protected void ensureRecord(Record buffer) {
		int indexOf = records.indexOf(buffer);
		if (indexOf < 0){
			appendRecord(buffer);
		}
	}
	
	private void appendRecord(Record record) {
		if(linked && records.size() > 0) {
			Record lastRec = records.get(records.size() - 1);
			lastRec.setParent(record);
			// When linked, the new last record points next to the previous last, which takes it as
			// parent.
			record.setNext(lastRec);
		}
		records.add(record);
		// Records are keyed by initial id, so lookups by id go through the initial id.
		recordsById.put(record.getInitialId(), record);
	}
	
	protected void insertRecord(Record record, int pos) {
		if(linked) {
			if(pos > 0) {
				Record prevRec = records.get(pos - 1);
				record.setNext(prevRec);
				prevRec.setParent(record);
			}
			if(pos != records.size()) {
				Record nextRec = records.get(pos);
				record.setParent(nextRec);
				nextRec.setNext(record);
			}
		}
		records.add(pos, record);
		recordsById.put(record.getInitialId(), record);		
	}
	
	@SneakyThrows
	protected void removeAt(int pos) {
		if(pos < 0 || pos >= records.size())
			throw new Exception("in RecordsTable.removeRecord(): invalid index: " + pos);
		Record record = records.get(pos);
		if(linked) {
			if(pos > 0) {
				Record prevRec = records.get(pos - 1);
				prevRec.setParent(record.getParent());
			}
			if(pos + 1 < records.size()) {
				Record nextRec = records.get(pos + 1);
				nextRec.setNext(record.getNext());
			}
		}
		// The id lookup is removed together with the list entry so both stay in step.
		recordsById.remove(Integer.valueOf(record.getInitialId()));
		records.remove(pos);
	}
	
	protected void remove(Record record) {
		int indexOf = records.indexOf(record);
		if (indexOf >= 0)
			removeAt(indexOf);
	}
	
	// copy all the members of current object to the given object
	private void copyStateTo(RecordsTable obj) {
		obj.pending = this.pending;
		obj.currentId = this.currentId;
		obj.linked = this.linked;
		// Only for the clone-failure path; the list and map shared here are replaced just below
		// with new ones.
		obj.recordsById = this.recordsById;
		obj.records = this.records;
	}
	/**
	 * Create a copy of current object
	 */
	protected RecordsTable copy() {
		//try to clone this instance. 
		RecordsTable obj; 
		try {
			obj = (RecordsTable) this.clone();
		} catch (CloneNotSupportedException ex) {
			obj = new RecordsTable(this.linked);
			copyStateTo(obj);
		}
		//now after copying this instance members, we still need to clone the records list.
		obj.records = new ArrayList<Record>(); // create new instance and then fill with copies.
		obj.recordsById = new Hashtable(100, (float) 0.7); // create new instance and then fill with copies.
		// Clones are not chained through next/parent again, even when the table is linked.
		for (int j=0; j < records.size(); j++){
			Record clonedRecord = records.get(j).cloneRecord();
			obj.records.add(clonedRecord);
			obj.recordsById.put(clonedRecord.getInitialId(), clonedRecord);//keep track of the record by its Initial id.
		}
		return obj;
	}
	/**
	 * @return the currentRecord
	 */
	protected Record getCurrent() {
		return currentRecord;
	}
	protected void clearCurrent() {
		currentRecord = null;
	}
	
	@Override
	public void reset() {
		clear();		
	}

	public int getSize() {
		return size();
	}

	public Record getRecByIdx(int idx) {
		return getRecord(idx);
	}

	/**
	 * @return the index of the record with the given id, -1 when it is not in the table
	 */
	public int getRecIdx(int id) {
		return indexOfId(id);
	}

	/**
	 * Add a record before ('B': at the start) or after the records
	 */
	public void addRecordAt(char insertAt, Record record) {
		addRecord(insertAt, record);
	}

	/**
	 * Add the record at the end unless it is in the table already
	 */
	public void addRecord(Record record) {
		ensureRecord(record);
	}

	public void removeRecord(Record record) {
		remove(record);
	}

	/**
	 * Read the records of a chunk (same as load)
	 */
	public char fillData(DataView dataView, char insertAt) {
		return load(dataView, insertAt);
	}

	/**
	 * @return the number of records inserted before the others by the last load
	 */
	public int getInsertedCount() {
		return pending;
	}

	public void setInsertedCount(int count) {
		pending = count;
	}

	/**
	 * @return the id of the record the server marked current in the last load
	 */
	public int getServerCurrRecId() {
		return currentId;
	}

	public Record getCurrentRecord() {
		return currentRecord;
	}

	/**
	 * Forget the record the server marked current
	 */
	public void resetCursor() {
		currentRecord = null;
		currentId = Integer.MIN_VALUE;
	}

	public RecordsTable replicate() {
		return copy();
	}

	/**
	 * Write the records for the server (same as serialize)
	 */
	public void buildXML(FieldsTable fieldsList, StringBuilder xml, boolean sendCurRecord, int currentId) {
		serialize(fieldsList, xml, sendCurRecord, currentId);
	}
}
