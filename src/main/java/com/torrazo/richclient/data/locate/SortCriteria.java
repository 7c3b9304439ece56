package com.torrazo.richclient.data.locate;

import com.torrazo.richclient.argument.FieldReference;
import com.torrazo.richclient.datacache.DataSourceSpec;
import com.torrazo.richclient.engine.data.locate.provider.DcValueProvider;
import com.torrazo.richclient.datasource.Column;
import com.torrazo.richclient.datasource.Index;
import com.torrazo.util.Enums;

import java.util.ArrayList;
import java.util.List;

/**
*
* Descriptor of the sorting order. Contains column information (representing the table fields), index descriptor,
* ordering direction and a position.
*
*/
public class SortCriteria implements FieldReference {
	
    @Override
    public List getItems() {
        // Items are the live column list, so callers that add to it change this criteria.
        return getColumns();
    }
    
	private DataSourceSpec owner;
	private ArrayList<Column> columns;
	private Index criteria;
	private int position;
	private DcValueProvider filter;
	

	/**
	 * numRecords is stored as the position; indexId and both column indexes must be valid for the
	 * owner's data source.
	 */
	public SortCriteria(DataSourceSpec owner, int indexId, int secondColIndex, int firstColIndex, int numRecords) {

		this.owner = owner;
		criteria = owner.getDataSource().getIndex(indexId);

		columns = new ArrayList<Column>();

		Column column = owner.getDataSource().columns.get(firstColIndex);
		getColumns().add(column);

		// When no second column is given (-1), the first column is added twice, so the list always
		// starts with exactly two entries.
		if (secondColIndex == -1)
			secondColIndex = firstColIndex;
		
		column = owner.getDataSource().columns.get(secondColIndex);
		getColumns().add(column);

		position = numRecords;

		setFilter(null);
	}
	
	/**
	 * Getter for the position property
	 * 
	 * @return
	 */
	public final int getPosition() {
		return position;
	}

	/**
	 * Get the value provider of this criteria.
	 * 
	 * @return The value provider.
	 */
	public final DcValueProvider getFilter() {
		return filter;
	}

	/**
	 * Set the value provider of this criteria.
	 * 
	 * @param filter The value provider.
	 */
	public final void setFilter(DcValueProvider filter) {
		this.filter = filter;
	}


	
	/**
	 * Getter for the owner property
	 * 
	 * @return
	 */
	@Override
	public final DataSourceSpec getOwner() {
		return owner;
	}

	/**
	 * Getter for the columns property
	 * 
	 * @return
	 */
	public final ArrayList<Column> getColumns() {
		return columns;
	}



	/**
	 * Getter for the criteria property
	 * 
	 * @return
	 */
	@Override
	public final Index getCriteria() {
		return criteria;
	}
	

	/**
	 * Getter for the direction property
	 * 
	 * @return
	 */
	@Override
	public final Enums.Order getDirection() {
		// Direction is fixed: always ascending.
		return Enums.Order.ASCENDING;
	}


	
	/**
	 * Check if this criteria is locked 
	 */
	@Override
	public final boolean isLocked()
	{
		// A sort criteria is never reported as locked.
		return false;
	}
	
	/**
	 * Looks for the given column in the columns list, adding it when missing
	 * 
	 * @param column
	 * @return
	 */
	public final int indexOfColumn(Column column) {
		int index;
		// Columns are compared with equals; on a miss the column is appended and its new index
		// returned, so the call never yields -1 and grows the list.
		index = getColumns().indexOf(column);
		if (index == -1) {
			index = getColumns().size();
			getColumns().add(column);
		}
		return index;
	}

}
