package com.torrazo.richclient.value.model;

import com.torrazo.util.HashCodeBuilder;

/**
 * A range on one index between a from boundary and a to boundary, with an integer mode.
 */
public class Range {

    private int index;
    private BoundaryValue from;
    private BoundaryValue to;
    private int mode;
    private int fieldIndex;
    private int linkedIndex;

    /**
     * @return range index
     */
    public int getIndex() {
        return index;
    }

    public void setIndex(int rangeIndex) {
        this.index = rangeIndex;
    }

    /**
     * @return left boundary of range
     */
    public BoundaryValue getFrom() {
        return from;
    }

    public void setFrom(BoundaryValue from) {
        this.from = from;
    }

    /**
     * @return right boundary of range
     */
    public BoundaryValue getTo() {
        return to;
    }

    public void setTo(BoundaryValue right) {
        this.to = right;
    }

    /**
     * @return range mode
     */
    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * @return the lower boundary (same as getFrom)
     */
    public BoundaryValue getMin() {
        return from;
    }

    /**
     * @return the upper boundary (same as getTo)
     */
    public BoundaryValue getMax() {
        return to;
    }

    /**
     * @return index of the field the range is on
     */
    public int getFieldIndex() {
        return fieldIndex;
    }

    public void setFieldIndex(int fieldIndex) {
        this.fieldIndex = fieldIndex;
    }

    /**
     * @return 1-based index of the range this one is linked to, 0 for none
     */
    public int getLinkedIndex() {
        return linkedIndex;
    }

    public void setLinkedIndex(int linkedIndex) {
        this.linkedIndex = linkedIndex;
    }

    /**
     * Construct default range.
     */
    public Range() {
        // Both boundaries start non-null, which equals and hashCode depend on.
        from = new BoundaryValue();
        to = new BoundaryValue();
    }
  
    
	/**
	 * Deep copy constructor
	 * @param other  Range to use as original
	 */
	public Range(Range other)
	{
		index = other.index;
		// Each boundary is copied through its copy constructor, so the new range does not share
		// boundary objects with the other range.
		from = new BoundaryValue(other.from);
		to = new BoundaryValue(other.to);
		mode = other.mode;
		fieldIndex = other.fieldIndex;
		linkedIndex = other.linkedIndex;
	}

	@Override
	public String toString() {
		final String outFormat= "{{Range on #{%d} {%s}{%s}}}";
		return String.format(outFormat, getIndex(),(getFrom()==null?"":"from "+getFrom()),(getTo()==null?"":" to "+getTo()));
	}
	
	  
    @Override
    public boolean equals(Object obj)
    {
        boolean result = false;
        if( obj != null && obj instanceof Range )
        {
            Range other = (Range) obj;
            // Mode and index are compared first; the boundaries are compared after, through
            // BoundaryValue.equals.
            result = ( getMode() == other.getMode() && getIndex() == other.getIndex() && getTo().equals( other.getTo() ) && getFrom().equals( other.getFrom() ));           
        }
        return result;
        
    }
    @Override
    public int hashCode()
    {
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        // Boundaries are added as objects, so hashing calls BoundaryValue.hashCode, which needs a
        // non-null kind.
        hashCodeBuilder.append(getMode()).append(getIndex()).append(getTo()).append(getFrom());
        return hashCodeBuilder.build();
    }
}
