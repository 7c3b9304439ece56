package com.torrazo.richclient.datasource;

import com.torrazo.util.HashCodeBuilder;

/**
 * Identifies a data source by its source id and sequence.
 */
public class DataSourceId {
    private int sourceId;
    private int sequence;

    /**
     * Return the source Id field
     */
    public int getSourceId()
    {
        return sourceId;
    }

    /**
     * Set the source Id field
     */
    public void setSourceId(int sourceId)
    {
        this.sourceId = sourceId;
    }

    /**
     * Return the sequence field
     */
    public int getSequence()
    {
        return sequence;
    }

    /**
     * Set the sequence field
     */
    public void setSequence(int sequence)
    {
        this.sequence = sequence;
    }

    /**
     * Return an integer hash code for the object
     */
	@Override
	public int hashCode()
    {
        // Built from both fields, the same fields equals compares, so equal ids give equal hash
        // codes.
        HashCodeBuilder hb = new HashCodeBuilder(23, 37);
        hb.append(Integer.valueOf(getSourceId())).append(Integer.valueOf(getSequence()));
        
        return hb.toHashCode();
    }

    /**
     * Constructors
     */
    public DataSourceId()
    {
    }

    /**
     * The no-argument constructor leaves both fields at 0. This one sets both.
     */
    public DataSourceId(int sourceId, int sequence)
    {
        this.sourceId = sourceId;
        this.sequence = sequence;
    }

    /**
     * Two ids are equal when both their source id and sequence are equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean isEqual = false;

        // Only another DataSourceId can be equal; null and other types give false. A subclass
        // instance with the same two values also counts as equal.
        if (obj != null && obj instanceof DataSourceId)
        {
            DataSourceId dataSoucedId = (DataSourceId) obj;
            isEqual = (this.getSourceId() == dataSoucedId.getSourceId() && this.getSequence() == dataSoucedId.getSequence()) ? true : false;
        }
        return isEqual;
    }

    /**
     * Returns a string representation of the object
     */
    @Override
    public String toString()
    {
        return "{DataSourceId: " + sourceId + "," + sequence + "}";
    }
}
