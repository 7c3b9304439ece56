/*
 * Describes a set of columns for data access: the column list, key bounds, flags, per-column null,
 * lock and update marks, and the data source and index they belong to. Some accessors act on the
 * same field under other names: getFields returns entries, and getDbPos and setDbPos use the lower
 * bound. Flags live in an EnumSet that can be replaced as a whole or changed one flag at a time.
 */
package com.torrazo.richclient.value.model;

import com.torrazo.richclient.datasource.Column;
import com.torrazo.richclient.datasource.DataSource;
import com.torrazo.richclient.datasource.Index;
import com.torrazo.util.storage.RecordType;

import java.util.EnumSet;
import java.util.List;

public class FieldDescriptor {

    private List<Column> entries;
    private int size;
    private BinaryValue lowerBound;
    private BinaryValue upperBound;
    private FieldExtra extra;
    /**
     * Starts empty, so addFlag and hasFlag work before any flag is set.
     */
    private EnumSet<FieldFlag> flags = EnumSet.noneOf(FieldFlag.class);
    public DataSource dataSource;
    public Index uniqueIndex;
    public RecordType recordType;
    private int count;
    private List<Boolean> nullMarks;
    private List<Boolean> lockMarks;
    private List<Boolean> updatedFlags;

    public List<Column> getEntries() {
        return entries;
    }

    public void setEntries(List<Column> entries) {
        this.entries = entries;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public BinaryValue getLowerBound() {
        return lowerBound;
    }

    public void setLowerBound(BinaryValue lowerBound) {
        this.lowerBound = lowerBound;
    }

    public BinaryValue getUpperBound() {
        return upperBound;
    }

    public void setUpperBound(BinaryValue upperBound) {
        this.upperBound = upperBound;
    }

    public FieldExtra getExtra() {
        return extra;
    }

    public void setExtra(FieldExtra extra) {
        this.extra = extra;
    }

    public void setFlag(FieldFlag flag) {
        // Unlike addFlag, this replaces all flags set before with just this one.
        this.flags = EnumSet.of(flag);
    }

    public void setRecordType(RecordType recordType) {
        this.recordType = recordType;
    }

    public int getCount() {
        return count;
    }

    public List<Boolean> getNullMarks() {
        return nullMarks;
    }

    public void setNullMarks(List<Boolean> nullMarks) {
        this.nullMarks = nullMarks;
    }

    public List<Boolean> getLockMarks() {
        return lockMarks;
    }

    public void setLockMarks(List<Boolean> lockMarks) {
        this.lockMarks = lockMarks;
    }


    public void addFlag(FieldFlag flag) {
        flags.add(flag);
    }

    public void removeFlag(FieldFlag flag) {
        flags.remove(flag);
    }

    public boolean hasFlag(FieldFlag flag) {
        boolean result;
        // CURSOR_LOCK is not read from the set. It counts as on whenever UPDATE, DELETE or INSERT
        // is on, so adding or removing it does not change this result.
        if (flag == FieldFlag.CURSOR_LOCK) {
            result = (flags.contains(FieldFlag.UPDATE) || flags.contains(FieldFlag.DELETE) || flags.contains(FieldFlag.INSERT));
        } else {
            result = flags.contains(flag);
        }
        return result;
    }

    /**
     * Routes to addFlag or removeFlag, so other flags are kept.
     */
    public void setFlag(FieldFlag flag, boolean isOn) {
        if (isOn) {
            addFlag(flag);
        } else {
            removeFlag(flag);
        }
    }

    /**
     * @return the columns of the descriptor
     */
    public List<Column> getFields() {
        return entries;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * @return the database position of the record: the lower bound of its key
     */
    public BinaryValue getDbPos() {
        // Reads the lower bound, so setting a DB position also changes what getLowerBound returns,
        // and the reverse.
        return lowerBound;
    }

    public void setDbPos(BinaryValue dbPos) {
        this.lowerBound = dbPos;
    }

    /**
     * @return one flag per column, true where the column's value was updated
     */
    public List<Boolean> getUpdatedFlags() {
        // The list is made on first use and padded with FALSE up to the number of entries, but it
        // is never shrunk. With three entries and no list yet, it returns [false, false, false].
        if (updatedFlags == null) {
            updatedFlags = new java.util.ArrayList<Boolean>();
        }
        int size = entries != null ? entries.size() : 0;
        while (updatedFlags.size() < size) {
            updatedFlags.add(Boolean.FALSE);
        }
        return updatedFlags;
    }

    public void setUpdated(int index, boolean updated) {
        // The index must be below the padded list size, which is normally the entry count. For
        // example, setUpdated(1, true) on three entries gives [false, true, false].
        getUpdatedFlags().set(index, updated);
    }

    public void setCount(int count) {
        this.count = count;
    }
}
