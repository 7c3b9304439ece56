package com.torrazo.richclient.datasource;

import android.util.SparseArray;

/**
 * An index segment, pointing to a column <br>
 */
public class Segment implements Cloneable {
    private int fieldId;
    private Column column;
    private int flags;

    /**
     * Valid segment modifiers
     */
    public enum SegmentFlag
    {
    	/**
    	 * As in Index, the number is the constant's position and not its bit value. The two
    	 * direction flags share bit 1, and the two length flags share bit 2.
    	 */
    	SEG_DIR_DESCENDING_MASK(0) /** sort in descending order */,
    	SEG_DIR_ASCENDING_MASK(1) /** sort in ascending order */,
    	SEG_LEN_FIELD_MASK(2) /** the segment length is taken from the field */,
    	SEG_LEN_CHANGED(3) /** the segment length has changed */;
    
    	private static SparseArray<SegmentFlag> lookup = null;
    
    	/**
    	 * Get the lookup object from the cache , if it in not found - create new and store in the cache
    	 */
    	private static SparseArray<SegmentFlag> getLookup()
    	{
    		// Checked again under the lock so that only one thread creates the lookup array.
    		if (lookup == null)
    		{
    			synchronized (SegmentFlag.class)
    			{
    				if (lookup == null)
    				{
    					lookup = new SparseArray<SegmentFlag>();
    				}
    			}
    		}
    		return lookup;
    	}
    
    	private int code;
    
    	private SegmentFlag(int code)
    	{
    		this.code = code;
    		// Maps the code back to its constant.
    		getLookup().put(code, this);
    	}
    }

    /**
     * Return the field numerical id
     */
    public int getFieldId()
    {
        return fieldId;
    }

    /**
     * Set the field numerical id
     */
    public void setFieldId(int fieldId)
    {
        this.fieldId = fieldId;
    }

    /**
     * Return a column related to the current segment
     */
    public Column getColumn()
    {
        return column;
    }

    /**
     * Set the column related to the current segment
     */
    public void setColumn(Column column)
    {
        this.column = column;
    }

    /**
     * Set the whole flags set for the segment
     */
    public void setFlags(int flags)
    {
        // Replaces both bits at once; any value is stored as given.
        this.flags = flags;
    }

    /**
     * Set segment flag
     */
    public void setFlag(SegmentFlag flag)
    {
        // ASCENDING clears bit 1 and DESCENDING sets it, so the last of the two to be set wins.
        // SEG_LEN_FIELD_MASK sets bit 2 and SEG_LEN_CHANGED clears that same bit.
        switch (flag)
        {
        case SEG_DIR_ASCENDING_MASK:
            flags = flags & ~1;
            break;
        case SEG_DIR_DESCENDING_MASK:
            flags = flags | 1;
            break;
        case SEG_LEN_FIELD_MASK:
            flags = flags | 2;
            break;
        case SEG_LEN_CHANGED:
            flags = flags & ~2;
            break;
        default:
            break;
        }
    }

    /**
     * Check if segment has a flag
     * @param flag
     */
    public boolean hasFlag(SegmentFlag flag)
    {
        // A fresh segment (flags 0) reports ascending and SEG_LEN_CHANGED as true, and descending
        // and SEG_LEN_FIELD_MASK as false.
        switch (flag)
        {
        case SEG_DIR_ASCENDING_MASK:
            return (flags & 1) == 0;
        case SEG_DIR_DESCENDING_MASK:
            return (flags & 1) != 0;
        case SEG_LEN_FIELD_MASK:
            return (flags & 2) != 0;
        case SEG_LEN_CHANGED:
            return (flags & 2) == 0;
        default:
            return false;
        }
    }

    /**
     * Creates and returns a deep copy of Segment (without its column)
     */
    public Object deepCopy() throws CloneNotSupportedException
    {
        // The field id and flags are copied by clone(). The column is dropped so the copy does not
        // point at the source table's column; the owner has to attach a column again.
        Segment segment = (Segment) this.clone();
        segment.setColumn(null);
        return segment;
    }
}
