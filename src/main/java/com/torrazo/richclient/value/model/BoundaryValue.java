/*
 * Holds one end of a range: its kind, inclusive flag, discarded flag and field value. getType and
 * setType act on the same field as getKind and setKind, and getData returns the same object as
 * getValue. Equality and hashing use only inclusive, kind and value.
 */
package com.torrazo.richclient.value.model;

import com.torrazo.richclient.data.access.cursor.RangeValueType;
import com.torrazo.util.HashCodeBuilder;

public class BoundaryValue {

    /**
     * New boundaries start with no value kind until one is set.
     */
    private RangeValueType kind = RangeValueType.RANGE_NO_VAL;
    private boolean discarded;
    private boolean inclusive;
    private FieldValue value;

    public RangeValueType getKind() {
        return kind;
    }

    public void setKind(RangeValueType kind) {
        this.kind = kind;
    }

    public FieldValue getValue() {
        return value;
    }

    public void setValue(FieldValue value) {
        this.value = value;
    }

    public boolean isInclusive() {
        return inclusive;
    }

    public void setInclusive(boolean inclusive) {
        this.inclusive = inclusive;
    }

    public RangeValueType getType() {
        return kind;
    }

    public void setType(RangeValueType type) {
        this.kind = type;
    }

    /**
     * @return the value of the boundary
     */
    public FieldValue getData() {
        return value;
    }

    /**
     * @return true when the boundary is left out of the query
     */
    public boolean isDiscarded() {
        return discarded;
    }

    public void setDiscarded(boolean discarded) {
        this.discarded = discarded;
    }

    public BoundaryValue() {
        // A fresh, empty FieldValue is created, so getValue does not start as null.
        value = new FieldValue();
    }

    public BoundaryValue(BoundaryValue source) {
        // The copy gets its own FieldValue, so changing the copy's null flag or value slot leaves
        // the source alone, but the held value object is shared. The source's value must not be
        // null.
        kind = source.kind;
        value = new FieldValue();
        value.setValue(source.value.getValue());
        value.setNull(source.value.isNull());
        inclusive = source.inclusive;
        discarded = source.discarded;
    }

    @Override
    public String toString() {
        return String.format("{{BoundaryValue: {%s}, {%s}}}", getKind(), getValue());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null && obj instanceof BoundaryValue) {
            BoundaryValue other = (BoundaryValue) obj;
            // The discarded flag is not compared, so boundaries that differ only in it are equal.
            result = (isInclusive() == other.isInclusive() && getKind() == other.getKind() && getValue()
                    .equals(other.getValue()));
        }
        return result;
    }

    @Override
    public int hashCode() {
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        // Inclusive becomes 1 or 2 and is combined with the kind code and value hash, the same
        // fields equals checks.
        hashCodeBuilder.append(isInclusive() ? 1 : 2).append(getKind().getCode())
                .append(getValue() == null ? 0 : getValue().hashCode());
        return hashCodeBuilder.build();
    }
}
