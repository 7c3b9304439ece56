package com.torrazo.richclient.datasource;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A DataSource Table (DST) definition: its columns, indexes and segments, <br>
 * its mode and flags, and the chars used for quoting, delimiting and escaping data. <br>
 * The primary index is the one whose id equals indexId.
 */
public class DataSource implements Cloneable {
    private String name;
    private int flags;
    private String tableName;
    private int indexId; // id of the primary index
    private int mode;
    private char quoteChar;
    private char delimiterChar;
    private char escapeChar;
    private String path;
    private Index primaryIndex;

    /**
     * Every DataSource gets its own id object. clone() shares this object between the original and
     * the copy, and deepCopy keeps that sharing.
     */
    private DataSourceId id = new DataSourceId();

    /**
     * Modifiers of the Table entry
     */
    public enum TableFlag
    {
    	/**
    	 * The number is the constant's position, not its bit value. READ_ONLY/READ_WRITE share bit
    	 * 1 and FILE_TYPE_TABLE/VIEW share bit 1024. BINARY_TABLE_MASK also uses 2048.
    	 */
    	ACCESS_READ_ONLY_MASK(0) /** readonly */,
    	ACCESS_READ_WRITE_MASK(1) /** read/write */,
    	DEFAULT_NAME_MASK(2) /** table name is the default */,
    	CHECK_EXIST_MASK(3) /** check table existence */,
    	UNIQUE_KEY_MASK(4) /** unique key */,
    	UNUSABLE_MASK(5) /** unusable table */,
    	GT_PED_MASK(6) /** GT PED flag */,
    	VIRTUAL_MASK(7) /** virtual table */,
    	MODIFIED_MASK(8) /** table was modified */,
    	HINT_MASK(9) /** hint flag */,
    	FILE_TYPE_TABLE_MASK(10) /** table file type */,
    	FILE_TYPE_VIEW_MASK(11) /** view file type */,
    	BINARY_TABLE_MASK(12) /** binary table */;
    
    	private static SparseArray<TableFlag> lookup = null;
    
    	/**
    	 * Get the lookup object from the cache , if it in not found - create new and store in the cache
    	 */
    	private static SparseArray<TableFlag> getLookup()
    	{
    		// Checked again inside the lock so that two threads do not each create the array.
    		if (lookup == null)
    		{
    			synchronized (TableFlag.class)
    			{
    				if (lookup == null)
    				{
    					lookup = new SparseArray<TableFlag>();
    				}
    			}
    		}
    		return lookup;
    	}
    
    	private int code;
    
    	private TableFlag(int code)
    	{
    		this.code = code;
    		getLookup().put(code, this);
    	}
    }

    /**
     * a collection of columns, listed in order of definition
     */
    public ArrayList<Column> columns = new ArrayList<Column>();

    /**
     * an optionally empty collection of indexes
     */
    public ArrayList<Index> indexes = new ArrayList<Index>();

    /**
     * an optionally empty collection of segments, each pointing to a column
     */
    public ArrayList<Segment> segments = new ArrayList<Segment>();

    /**
     * Return the DataSourceId object
     */
    public DataSourceId getId()
    {
        return id;
    }

    /**
     * @return the definition of the data source: the table definition itself
     */
    public DataSource getDefinition()
    {
        return this;
    }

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
     * Set the complete flags set for the DataSource
     */
    public void setFlags(int flags)
    {
        // Replaces every bit at once; the individual flags are then read through hasFlag.
        this.flags = flags;
    }

    /**
     * Returns the dataSource's table name
     */
    public String getTableName()
    {
    	return tableName;
    }

    /**
     * Set the DST's table name
     */
    public void setTableName(String tableName)
    {
        this.tableName = tableName;
    }

    /**
     * Return the index Id of the primary index
     */
    public int getIndexId()
    {
        return indexId;
    }

    /**
     * Set the index Id of the primary index
     */
    public void setIndexId(int indexId)
    {
        this.indexId = indexId;
    }

    /**
     * Return the number of the active dataSource mode
     */
    public int getMode()
    {
        return mode;
    }

    /**
     * Set the active mode
     */
    public void setMode(int modeIndex)
    {
        this.mode = modeIndex;
    }

    /**
     * Return the quote char used for data enclosing
     */
    public char getQuoteChar()
    {
        return quoteChar;
    }

    /**
     * Set the quote char used for data enclosing
     */
    public void setQuoteChar(char quoteChar)
    {
        this.quoteChar = quoteChar;
    }

    /**
     * Return the delimiter char used for data separation
     */
    public char getDelimiterChar()
    {
        return delimiterChar;
    }

    /**
     * Set the delimiter char used for data separation
     */
    public void setDelimiterChar(char delimiterChar)
    {
        this.delimiterChar = delimiterChar;
    }

    /**
     * Set the escape char used for escape characters that are normally treated specially
     */
    public void setEscapeChar(char escapeChar)
    {
        this.escapeChar = escapeChar;
    }

    /**
     * Get the path related to the DataSource
     */
    public String getPath()
    {
        return path;
    }

    /**
     * Set the the path related to the DataSource
     */
    public void setPath(String path)
    {
        this.path = path;
    }

    /**
     * Get the primary_index of the DataSource (cached after the first lookup)
     */
    public Index getPrimaryIndex()
    {
        // Once an index has been found it is kept. Later changes to indexId or to the indexes list
        // are not seen. If no index has a matching id, null is returned and the search runs again
        // on the next call.
        if (primaryIndex == null)
        {
            Iterator<Index> iterIndexes = indexes.iterator();
            Index index;
            while (iterIndexes.hasNext())
            {
                index = iterIndexes.next();
                // The match is on the index's id, not on its position in the list, whereas
                // getIndex looks up by position.
                if (getIndexId() == index.getId())
                {
                    primaryIndex = index;
                    break;
                }
            }
        }
        return primaryIndex;
    }

    /**
     * Set modifiers of the DataSource
     */
    public void setFlag(TableFlag flag)
    {
        // Setting READ_WRITE or FILE_TYPE_VIEW clears the bit shared with its partner. Every other
        // flag only sets its bit, and there is no way here to clear it except through setFlags.
        switch (flag)
        {
        case ACCESS_READ_ONLY_MASK:
            flags = flags | 1;
            break;
        case ACCESS_READ_WRITE_MASK:
            flags = flags & ~1;
            break;
        case BINARY_TABLE_MASK:
            flags = flags | 2048;
            break;
        case CHECK_EXIST_MASK:
            flags = flags | 4;
            break;
        case DEFAULT_NAME_MASK:
            flags = flags | 2;
            break;
        case FILE_TYPE_TABLE_MASK:
            flags = flags | 1024;
            break;
        case FILE_TYPE_VIEW_MASK:
            flags = flags & ~1024;
            break;
        case GT_PED_MASK:
            flags = flags | 64;
            break;
        case HINT_MASK:
            flags = flags | 512;
            break;
        case MODIFIED_MASK:
            flags = flags | 256;
            break;
        case UNIQUE_KEY_MASK:
            flags = flags | 16;
            break;
        case UNUSABLE_MASK:
            flags = flags | 32;
            break;
        case VIRTUAL_MASK:
            flags = flags | 128;
            break;
        default:
            break;
        }
    }

    public boolean hasFlag(TableFlag flag)
    {
        // On a fresh table (flags 0), READ_WRITE and FILE_TYPE_VIEW are true and every other flag
        // is false.
        switch (flag)
        {
        case ACCESS_READ_ONLY_MASK:
            return (flags & 1) != 0;
        case ACCESS_READ_WRITE_MASK:
            return (flags & 1) == 0;
        case BINARY_TABLE_MASK:
            return (flags & 2048) != 0;
        case CHECK_EXIST_MASK:
            return (flags & 4) != 0;
        case DEFAULT_NAME_MASK:
            return (flags & 2) != 0;
        case FILE_TYPE_TABLE_MASK:
            return (flags & 1024) != 0;
        case FILE_TYPE_VIEW_MASK:
            return (flags & 1024) == 0;
        case GT_PED_MASK:
            return (flags & 64) != 0;
        case HINT_MASK:
            return (flags & 512) != 0;
        case MODIFIED_MASK:
            return (flags & 256) != 0;
        case UNIQUE_KEY_MASK:
            return (flags & 16) != 0;
        case UNUSABLE_MASK:
            return (flags & 32) != 0;
        case VIRTUAL_MASK:
            return (flags & 128) != 0;
        default:
            return false;
        }

    }

    /**
     * Get the index at the given position, or null if out of range
     */
    public Index getIndex(int indexId)
    {
        Index index = null;

        // Despite its name, the parameter is a list position. A negative value or a value past the
        // end gives null instead of an exception.
        if (indexId >= 0 && indexId < indexes.size())
            index = indexes.get(indexId);

        return index;
    }

    /**
     * Returns a string representation of the object
     */
    @Override
    public String toString()
    {
        return "{Data Source Def: \"" + name + "\" on \"" + tableName + "\" (" + id.getSourceId() + "," + id.getSequence() + ")}";
    }

    /**
     * Creates and returns a deep copy
     */
    public Object deepCopy() throws CloneNotSupportedException
    {
        // clone() copies the scalar fields and the primaryIndex reference. The copy's cached
        // primary index is cleared so that it is looked up again among the copied indexes.
        DataSource file = (DataSource) this.clone();
        file.primaryIndex = null;
        // Columns are copied first because the segment loops below look up their columns in
        // file.columns.
        file.columns = new ArrayList<Column>();

        for (int i = 0; i < columns.size(); i++)
        {
            Column col = (Column) columns.get(i).deepCopy();
            file.columns.add(col);
        }
        file.indexes = new ArrayList<Index>();
        for (int i = 0; i < indexes.size(); i++)
        {
            // The copied segments come back without columns. Each one is matched to the copied
            // column whose id equals the id of the original segment's column at the same position,
            // j. The original segment must have a column. If no copied column has that id, the
            // segment keeps a null column.
            Index indexTmp = (Index) indexes.get(i).deepCopy();
            // set the matching columns to the new deep copied indexes
            for (int j = 0; j < indexTmp.segments.size(); j++)
            {
                Segment currSegment = indexTmp.segments.get(j);

                for (Column col : file.columns)
                {
                    if (col.getId() == indexes.get(i).segments.get(j).getColumn().getId())
                    {
                        currSegment.setColumn(col);
                        break;
                    }
                }
            }
            file.indexes.add(indexTmp);
        }

        // Same matching as for the index segments: each copy points into this copy's columns,
        // never into the original's.
        file.segments = new ArrayList<Segment>();
        for (int i = 0; i < segments.size(); i++)
        {
            Segment segmentTmp = (Segment) segments.get(i).deepCopy();

            // set the column to the a matching column from the deepCopied columns
            for (Column col : file.columns)
            {
                if (col.getId() == this.segments.get(i).getColumn().getId())
                {
                    segmentTmp.setColumn(col);
                    break;
                }
            }
            file.segments.add(segmentTmp);
        }
        return file;
    }
}
