/*
 * Keeps a target's current record and its modified and inserted flags. It calls the subclass's
 * onApply only after the record has passed accepts. Both apply overloads are final, so every path
 * runs the accepts check and stores the state first. Subclasses decide acceptance by overriding
 * accepts and do the showing in onApply.
 */
package com.torrazo.richclient.argument;

import com.torrazo.unipaas.management.data.IRecord;

/**
 * Base of the record targets: applying a record stores it as the target's current record and
 * tells the subclass, with the record's modified and inserted flags.
 */
public abstract class RecordTargetBase implements RecordTarget {
	private IRecord current;
	private boolean modified;
	private boolean inserted;

	/**
	 * Applies a record that is neither modified nor inserted.
	 */
	public final void apply(IRecord record) {
		apply(record, false, false);
	}

	/**
	 * Applies a record with the given flags; a record the target does not accept is ignored.
	 */
	public final void apply(IRecord record, boolean modified, boolean inserted) {
		// A null record skips accepts and is always applied, which clears the current record. A
		// rejected record leaves the previous record and flags in place, and onApply is not
		// called.
		if (record != null && !accepts(record))
			return;
		this.current = record;
		this.modified = modified;
		this.inserted = inserted;
		// The fields are set before this call, so onApply already sees the new values through
		// getCurrent, isModified and isInserted.
		onApply(record, modified, inserted);
	}

	/**
	 * The default accepts every record.
	 */
	@Override
	public boolean accepts(IRecord record) {
		return true;
	}

	/**
	 * Shows the applied record.
	 */
	protected abstract void onApply(IRecord record, boolean modified, boolean inserted);

	public IRecord getCurrent() {
		return current;
	}

	public boolean isModified() {
		return modified;
	}

	public boolean isInserted() {
		return inserted;
	}
}
