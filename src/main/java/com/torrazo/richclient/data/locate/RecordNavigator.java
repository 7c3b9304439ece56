package com.torrazo.richclient.data.locate;

import com.torrazo.unipaas.ClientManager;
import com.torrazo.richclient.argument.RecordTarget;
import com.torrazo.richclient.argument.RecordTargetBase;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.cache2.Record;
import com.torrazo.richclient.cache2.Resettable;
import com.torrazo.richclient.control.GridForm;
import com.torrazo.richclient.datacache.DcDataView;
import com.torrazo.richclient.datacache.DcValuesKey;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.monitor.TreeNode;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.management.data.DcValues;
import com.torrazo.unipaas.management.data.IRecord;
import com.torrazo.unipaas.management.data.RecordMode;
import com.torrazo.util.ErrorCodes;

/**
 * Provides the functionality for navigating through the fetched record set on the client.
 * 
 */
public class RecordNavigator {

	private DcDataView context;


	protected final Task getEngine() {
		return getContext().getTask();
	}
	
	protected final DataModel getModel() {
		return getContext().getRangeState();
	}
	
	protected final RowCache getCache() {
		return getContext().getRangeList();
	}	

	public final DcDataView getContext() {
		return context;
	}
	
	public final void setContext(DcDataView value) {
		context = value;
	}


	private DataView getRecords() {
		return (DataView) getEngine().getDataView();
	}	

	private GridForm getView() {
		return (GridForm) getEngine().getForm();
	}

	/**
	 * Returns the first record of the data view, or a new empty record attached to the data view.
	 * 
	 * @param newDataView
	 * @return
	 */
	public final IRecord obtainRecord(boolean newDataView) {
		IRecord rec;
		if (newDataView) {
			// A new data view reuses its first record but still advances the id counter, keeping
			// later ids in step with the non-new path.
			rec = getRecords().getRecordAt(0);
			getContext().getGridState().nextId();
		} else {
			rec = newRecord(); // creates an empty record
			attachRecord(rec); // adds the new record to the vector
		}
		return rec;
	}

	public final void setCurrentRecord(IRecord r) {
		Record rec = (Record) r;
		Record options = rec.getNext();
		if (options == null) {
			options = rec.getParent();
		}
		if (options != null) {
			selectIndex(options.getId());
		} else {
			getRecords().resetToStart();
		}
		// The record is removed only after a neighbour (next, else parent) has been selected, so
		// the current row never points at the removed record; with no neighbour the view resets to
		// the start.
		getRecords().removeRec(rec);
		getModel().removeRecord(r);
		// Row count is refreshed only when a grid form is present.
		refreshView();
	}

	private void refreshView() {
		if (getView() != null) {
			getView().updateRowCount(getRecords().getSize());
		}
	}

	public final IRecord newRecord() {
		// The same id is passed to the constructor and set again through setId.
		int cacheId = getContext().getGridState().nextId();
		Record recInput = new Record(cacheId, getRecords(), true);
		recInput.setId(cacheId);
		return recInput;
	}

	public final void setInsertPosition(boolean p) {
		getRecords().setInsertAt((p ? InsertPosition.BEFORE : InsertPosition.AFTER).getValue());

		getRecords().setFetchPending(false);
	}

	public final void attachRecord(IRecord rec) {
		getRecords().resetWithRec((Record) rec);
		refreshView();
	}

	public TreeNode navigateTo(int tabId) {
		applyCacheState();
		// An empty view gets one record before selection: appended at the end in display mode 'C',
		// otherwise created as a first record.
		if (getRecords().getSize() == 0) {
			if (getEngine().getDisplayMode() == 'C') {
				getRecords().addRecordAtEnd(false, false);
			} else {
				getRecords().createFirstRecord();
			}
		}
		if (getView() != null) {
			getView().setRefreshPending(false);
		}

		// Selection runs after the empty-view record exists, so selectIndex can fall back to row
		// 0.
		selectIndex(tabId);
		TreeNode result = prepareInsert();
		updateInsertState();
		getEngine().setFormType('T');
		return result;
	}

	public void flushView() {
		if (getView() != null) {
			getView().syncTableTopIndex();
		}
	}

	private void updateInsertState() {
		Record r = getRecords().getCurrRecord();
		if ((r != null) && (r.getMode() == RecordMode.INSERT)) {
			r.setForced(false);
			getRecords().refreshView(false);
		} else if (getEngine().getTaskState().isDirty()) {
			getRecords().refreshView(false);
		}
	}

	/**
	 * Copies the state of the view cache into the state of the DC.
	 * 
	 */
	public final void applyCacheState() {
		getRecords().setChangedFlag(getCache().isReversed());
		getRecords().setAtEndFlag(getCache().isComplete());
	}

	public final void resetRecords() {
		getRecords().clearFirstFetch();
	}

	public TreeNode prepareInsert() {
		LookupNode node = new LookupNode();
		// The insert path applies only when the row cache is empty and the view has a main table;
		// otherwise only the fetch-pending flag is cleared.
		if ((getCache().size() == 0) && (((DataView) getEngine().getDataView()).hasMainTable())) {
			getRecords().syncInsertFlag();
			if (!getRecords().allowsEmpty()) {
				// With property 202 (default true) an empty view switches to mode 'C' and insert
				// mode; with it false the result carries EMPTY_DATAVIEW.
				if (getEngine().getBooleanProp(202, true)) {
					if (getEngine().getDisplayMode() != 'C') {
						getEngine().setDisplayChar('C');
						getEngine().setDisplayMode('C');
						// Mode is switched only when not already 'C', so an existing insert record
						// is not re-activated.
						getRecords().getCurrRecord().setMode(RecordMode.INSERT);
						getRecords().getCurrRecord().activate();
					}
					getEngine().setCreateMode(true);
				} else {
					node = new LookupNode(ErrorCodes.EMPTY_DATAVIEW);
				}
			}
		} else {
			getRecords().setFetchPending(false);
		}

		return node;
	}

	public final void setCurrRow(int i) {
		getRecords().setCurrentRow(i);
	}

	public final void closeCursor() {
		getRecords().reset();
		getContext().reset();
	}

	public final void scrollToTop() {
		if (getView() != null) {
			getView().scrollTo(0, true);
		}
	}

	public final void selectIndex(int line) {
		// An unknown id falls back to row 0, or leaves the selection alone when the view is empty.
		int i = getRecords().findIndexById(line);
		if (i != -1) {
			goToRow(i);
		} else if ((getRecords().getSize()) > 0) {
			goToRow(0);
		}
	}

	public final IRecord getCurrentRecord() {
		return getRecords().getCurrRecord();
	}

	/**
	 * @param i - the row index to go to
	 * 
	 */
	public final void goToRow(int i) {
		// Negative indexes are ignored.
		if (i < 0) {
			return;
		}
		getRecords().setCurrentRecordByIndex(i, false, true, false, Integer.MIN_VALUE);
	}

	/**
	 * 
	 * @param target - the target to apply the record to
	 * @param r - the record to apply
	 */
	public final void applyRecordWithFlags(RecordTarget target, IRecord r, boolean mod, boolean ins) {
		((RecordTargetBase) target).apply(r, mod, ins);
	}

	public final void applyRecord(RecordTarget target, IRecord r) {
		((RecordTargetBase) target).apply(r);
	}

	public final void markChanged(IRecord r) {
		((Record) r).setForced(true);
	}

	public final Record getActiveRecord() {
		return (getRecords().getOnlyDeletedRec());
	}

	public final void endEdit(boolean undo) {
		Resettable resettable = getRecords().getDeletedRecs();

		// In undo mode the deleted record must exist; getActiveRecord may return null, which would
		// throw here.
		Record r = getActiveRecord();
		if (undo) {
			r.resetMode();
			r.clearSavedFlags();
			r.setFlagAll((byte) 64);
			getEngine().setChanged(false);
		}

		// Deleted records are reset in both cases; the transaction commit runs only when not
		// undoing.
		resettable.reset();
		if (!undo) {
			getRecords().handleTransCommit();
		}
	}

	public final void resetEditing() {
		ClientManager.getInstance().getRuntimeContext().setEnabled(false);
		getEngine().setChanged(false);
	}

	public final void setRecordFlag(boolean set) {
		getRecords().setPendingFlag(set);
	}

	public final void reselectCurrent() {
		// Sets the index to the size, one past the last row.
		getRecords().setCurIdx(getRecords().getSize());
	}
	
	/**
	 * Store the given values in the records table, and register them in the cache.
	 * 
	 * @param values The values (single layer).
	 * @param criteria The identification info for the index descriptor.
	 */
	public void applySort(DcValues values, DcValuesKey criteria) {
		getRecords().addDcValue(values);
		getContext().cacheValue(criteria, values.getMode());
	}

	/**
	 * Look for the cached values at the given key.
	 * 
	 * @param searchFor The key to look for.
	 * @return The cached values, or <code>null</code> if the cache doesn't contain such an entry.
	 */
	public DcValues findRecordAt(DcValuesKey searchFor) {
		com.prirara.java.elemnts.Ref<Integer> idxRef = new com.prirara.java.elemnts.Ref<Integer>(0); 
		// restoreCached fills idxRef with the record id when the key is found; otherwise null is
		// returned.
		if (getContext().restoreCached(searchFor, idxRef)){
			return getRecords().getDcValuesById(idxRef.value);
		}
		return null;
	}
	
	/**
	 * @param values The values (single layer).
	 * @param rec The record to update
	 * @param entryIndex the index of the entry
	 */
	public void updateValue(DcValues values, IRecord rec, int entryIndex) {
		rec.addSortKey(entryIndex, values.getMode());
		getEngine().updateSortKey(entryIndex, values.getMode());
	}

}
