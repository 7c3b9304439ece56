package com.torrazo.richclient.datasource;

import android.util.SparseArray;

import java.util.ArrayList;

/**
 * A table index definition. <br>
 * An index is an ordered collection of segments, and has an associated set of modifier flags.
 */
public class Index implements Cloneable {
    private String name;
    private int id;
    private int flags;

    /**
     * Valid index modifiers
     */
    public enum IndexFlag
    {
    	/**
    	 * Each constant's number is only its position in this list, not its bit value; setFlag and
    	 * hasFlag hold the bit for each flag. Several flags come in pairs that share one bit:
    	 * DUPLICATE/UNIQUE share 1, ONE_WAY/TWO_WAY share 2, RANGE_FULL/QUICK share 4,
    	 * VIRTUAL/REAL share 8.
    	 */
    	DUPLICATE_KEY_MODE_MASK(0) /** Duplicate key mode */,
    	UNIQUE_KEY_MODE_MASK(1) /** Unique key mode */,
    	ONE_WAY_KEY_MASK(2) /** One way key */,
    	TWO_WAY_KEY_MASK(3) /** Two way key */,
    	KEY_RANGE_FULL(4) /** Key range is full */,
    	KEY_RANGE_QUICK(5) /** Key range is quick */,
    	KEY_TYPE_VIRTUAL(6) /** Virtual key */,
    	KEY_TYPE_REAL(7) /** Real key */,
    	KEY_CLUSTERED_MASK(8) /** Clustered key */,
    	KEY_DROP_REINDEX(9) /** Key to be dropped or reindexed */,
    	KEY_HINT_MASK(10) /** Hint key */,
    	KEY_SORT_MAGIC_MASK(11) /** Magic sort key */,
    	KEY_VALID_MASK(12) /** Valid key record */,
    	KEY_SORT_MASK(13) /** Sorted key */,
    	KEY_PRIMARY_MASK(14) /** Primary key */,
    	KEY_SYSTEM_PRIMARY_MASK(15) /** System primary key */,
    	MAGIC_KEY_MASK(16) /** Magic Key mask */;
    
    	private static SparseArray<IndexFlag> lookup = null;
    
    	/**
    	 * Get the lookup object from the cache , if it in not found - create new and store in the cache
    	 */
    	private static SparseArray<IndexFlag> getLookup()
    	{
    		// The first check skips the lock once the array exists. The second check, made inside
    		// the lock, keeps two threads from each creating an array.
    		if (lookup == null)
    		{
    			synchronized (IndexFlag.class)
    			{
    				if (lookup == null)
    				{
    					lookup = new SparseArray<IndexFlag>();
    				}
    			}
    		}
    		return lookup;
    	}
    
    	private int code;
    
    	private IndexFlag(int code)
    	{
    		this.code = code;
    		// Registers each constant under its code as the constant is built, so a code can be
    		// mapped back to its flag.
    		getLookup().put(code, this);
    	}
    }

    /**
     * a collection of segments, listed in order of importance. Each segment points to a column in the table.
     */
    public ArrayList<Segment> segments = new ArrayList<Segment>();

    /**
     * Return the name of the object
     */
    public String getName()
    {
        return name;
    }

    /**
     * Set the object name
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Return the integer id of the index
     */
    public int getId()
    {
        return id;
    }

    /**
     * Set the integer id of the index
     */
    public void setId(int id)
    {
        this.id = id;
    }

    /**
     * set the complete flags set for the index
     */
    public void setFlags(int flags)
    {
        // Replaces every bit at once, including both sides of each paired flag.
        this.flags = flags;
    }

    /**
     * Set or clear the bit of an index flag
     */
    public void setFlag(IndexFlag flag)
    {
        // Setting the second flag of a pair clears the shared bit, so it undoes the first. For
        // example, with flags 3, setting UNIQUE_KEY_MODE_MASK leaves 2. The single-bit flags from
        // KEY_CLUSTERED_MASK up only set their bit, and nothing here clears them; only setFlags
        // can.
        switch (flag)
        {
        case DUPLICATE_KEY_MODE_MASK:
            flags = flags | 1;
            break;
        case UNIQUE_KEY_MODE_MASK:
            flags = flags & ~1;
            break;
        case ONE_WAY_KEY_MASK:
            flags = flags | 2;
            break;
        case TWO_WAY_KEY_MASK:
            flags = flags & ~2;
            break;
        case KEY_RANGE_FULL:
            flags = flags | 4;
            break;
        case KEY_RANGE_QUICK:
            flags = flags & ~4;
            break;
        case KEY_TYPE_VIRTUAL:
            flags = flags | 8;
            break;
        case KEY_TYPE_REAL:
            flags = flags & ~8;
            break;
        case KEY_CLUSTERED_MASK:
            flags = flags | 16;
            break;
        case KEY_DROP_REINDEX:
            flags = flags | 32;
            break;
        case KEY_HINT_MASK:
            flags = flags | 64;
            break;
        case KEY_SORT_MAGIC_MASK:
        	flags = flags | 128;
            break;
        case KEY_VALID_MASK:
            flags = flags | 256;
            break;
        case KEY_SORT_MASK:
            flags = flags | 512;
            break;
        case KEY_PRIMARY_MASK:
            flags = flags | 1024;
            break;
        case KEY_SYSTEM_PRIMARY_MASK:
            flags = flags | 2048;
            break;
        case MAGIC_KEY_MASK:
            flags = flags | 4096;
            break;
        default:
            break;
        }
    }

    /**
     * Check if index has a flag
     */
    public boolean hasFlag(IndexFlag flag)
    {
        // For a paired flag, exactly one of the two reports true. On a fresh index (flags 0),
        // UNIQUE, TWO_WAY, RANGE_QUICK and REAL are all true.
        switch (flag)
        {
        case DUPLICATE_KEY_MODE_MASK:
            return (flags & 1) != 0;
        case UNIQUE_KEY_MODE_MASK:
            return (flags & 1) == 0;
        case ONE_WAY_KEY_MASK:
            return (flags & 2) != 0;
        case TWO_WAY_KEY_MASK:
            return (flags & 2) == 0;
        case KEY_RANGE_FULL:
            return (flags & 4) != 0;
        case KEY_RANGE_QUICK:
            return (flags & 4) == 0;
        case KEY_TYPE_VIRTUAL:
            return (flags & 8) != 0;
        case KEY_TYPE_REAL:
            return (flags & 8) == 0;
        case KEY_CLUSTERED_MASK:
            return (flags & 16) != 0;
        case KEY_DROP_REINDEX:
            return (flags & 32) != 0;
        case KEY_HINT_MASK:
            return (flags & 64) != 0;
        case KEY_SORT_MAGIC_MASK:
            return (flags & 128) != 0;
        case KEY_VALID_MASK:
            return (flags & 256) != 0;
        case KEY_SORT_MASK:
            return (flags & 512) != 0;
        case KEY_PRIMARY_MASK:
            return (flags & 1024) != 0;
        case KEY_SYSTEM_PRIMARY_MASK:
            return (flags & 2048) != 0;
        case MAGIC_KEY_MASK:
            return (flags & 4096) != 0;
        default:
            return false;
        }
    }

    /**
     * Creates and returns a deep copy of Index
     */
    public Object deepCopy() throws CloneNotSupportedException
    {
        // clone() copies the name, id and flags, but the segments list would still be shared. It
        // is replaced so that changes to the copy's segments never reach this index.
        Index file = (Index) this.clone();
        file.segments = new ArrayList<Segment>();

        for (int i = 0; i < segments.size(); i++)
        {
            // The copied segments have no column. A caller that needs the columns must attach them
            // again, as DataSource.deepCopy does.
            Segment segmentTmp = (Segment) segments.get(i).deepCopy();
            file.segments.add(segmentTmp);
        }

        return file;
    }
}
