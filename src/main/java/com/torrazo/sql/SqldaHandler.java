package com.torrazo.sql;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.value.model.BinaryValue;
import com.torrazo.richclient.data.access.cursor.CursorType;
import com.torrazo.richclient.value.model.Range;
import com.torrazo.richclient.value.model.RangeContext;
import com.torrazo.richclient.data.access.cursor.RangeValueType;
import com.torrazo.richclient.datasource.Column;
import com.torrazo.richclient.datasource.DataSource;
import com.torrazo.richclient.datasource.Index;
import com.torrazo.richclient.datasource.Segment;
import com.torrazo.richclient.datasource.TypedValue2;
import com.torrazo.util.DataTypes;
import com.torrazo.util.Logger;
import com.torrazo.util.storage.StorageAttribute;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Builds and reads the SQLDA variable lists used to bind cursor fields, ranges and positions.
 */
public class SqldaHandler {

	public String sqldaName; // SQLDA name
	public int elementCount; // selected columns count
	public int allocatedCount; // allocated fields count
	public ArrayList<ColumnBinding> vars; // array of SQLVARs

	public SqliteGateway context;

	public SqldaHandler(SqliteGateway context) {
		this.context = context;
	}
	
	/**
	 * allocates and initializes a new SQLDA for the number of elements (fields) specified
	 */
	public void allocate(int fields_number) {
		Logger.getInstance().debug("SQL3SqldaAlloc(): >>>>> number of elements = %1$s", fields_number);

		sqldaName = String.format("SQLDA%1$s", context.lastRecordId);
		context.lastRecordId++;

		// allocate multiple SQLVAR's for SQLDA
		elementCount = fields_number;
		allocatedCount = fields_number;
		vars = new ArrayList<ColumnBinding>(fields_number);

		for (int i = 0; i < fields_number; i++)
			vars.add(new ColumnBinding());

		Logger.getInstance().debug("SQL3SqldaAlloc(): <<<<< name - %1$s", sqldaName);
	}
	
	/**
	 * deallocates all SQLVAR's of the SQLDA
	 * @return always 0
	 */
	public int free() {
		if (vars != null && vars.size() == 0) {
			Logger.getInstance().debug("SQL3SqldaFree(): >>>>> nothing to free");
			return 0;
		}

		Logger.getInstance().debug("SQL3SqldaFree(): >>>>> sqlda name - %1$s, elements - %2$s", sqldaName, elementCount);

		// deallocate SQLDA elements
		if (vars != null) {
			vars.clear();
		}

		Logger.getInstance().debug("SQL3SqldaFree(): <<<<< retcode - %1$s", 0);

		return 0;
	}

	/**
	 * setup binding array(SqldaHandler.vars) for output cursor (READ operation)
	 * @param rec_ctx
	 */
	public void output(RangeContext rec_ctx) {
		String fld_name;

		DataSource table = rec_ctx.getDescriptor().dataSource;

		// holds all status information for current cursor (table)
		Ref<CursorState> cursor_state = new Ref<CursorState>(null);

		// holds all information for DataSource (table)
		Ref<TableInfo> table_info = new Ref<TableInfo>(null);

		int idx_tid, sql_type;

		// get cursor state for current table
		cursor_state.value = context.cursorStates2.get(rec_ctx);

		// get table information
		table_info.value = context.tableInfos.get(table);

		Logger.getInstance().debug("SQL3SqldaOutput(): >>>>> " + "# of fields = %1$s, sqlda - %2$s",
				rec_ctx.getDescriptor().getFields().size(), sqldaName);

		SqlValue sql_value = new SqlValue();

		// bind fields (from table) to sqlda
		for (idx_tid = 0, sql_type = 0; idx_tid < rec_ctx.getDescriptor().getFields().size(); idx_tid++) {
			Column f = (Column) rec_ctx.getDescriptor().getFields().get(idx_tid);

			fld_name = f.getName();

			if (fld_name.length() > 255) {
				// truncate descriptor field name
				sql_value.name = fld_name.substring(0, 255);
				Logger.getInstance().debug("SQL3SqldaOutput(): field name is too long, name trancated");
			} else
				sql_value.name = fld_name;

			// use next bind variable in array
			sql_value.var = vars.get(sql_type++);
			sql_value.column = f;

			sql_value.context = rec_ctx;
			sql_value.table = rec_ctx.getDescriptor().dataSource;
			sql_value.nullable = f.isNullable();
			sql_value.storage = f.getStorage();
			sql_value.precision = f.getPrecision();
			sql_value.scale = f.getScale();

			if (f.getStorage() == StorageAttribute.DATE_STRING) {
				sql_value.length = 8;
			} else {
				if (f.isBlob() && !context.containsText(f, "BINARY")) // check for BLOB
				{
					// sqlda will be used in blob transfer
					sql_value.var.isBlob = true;
				}

				sql_value.length = f.getStorageLength();
				if (f.getStorage() == StorageAttribute.ALPHA_ZSTRING)
					sql_value.length--;
				if (f.isVarLength()
						&& f.getStorage() == StorageAttribute.UNICODE_ZSTRING) {
					sql_value.length -= 2;
				}
			}

			sql_value.position = cursor_state.value.bindPositions.get(idx_tid); // index used for binding
			// fields to statements

			if (f.getPartOfDateTime() != 0) // time field have not to be set to NULL
			{
				if (f.getStorage() == StorageAttribute.TIME_STRING) // but time have to use position 0
				{ // field's null indicator
					sql_value.nullIndicator = -2;
				} else // now searching position of corresponding DATE field
				{ // for NULL indicator
					int pos;
					for (pos = 0; pos < rec_ctx.getDescriptor().getFields().size() &&
									((Column) rec_ctx.getDescriptor().getFields().get(pos)).getId() != f.getPartOfDateTime(); pos++) { }
					sql_value.nullIndicator = pos;
				}
			} else {
				// not use NULL indicator
				sql_value.nullIndicator = -1;
			}
			if (f.isBlob() && !context.containsText(f, "BINARY")) {
				// sqlda will be used in blob transfer
				sql_value.var.isBlob = true;
			}

			Logger.getInstance().debug(
					"SQL3SqldaOutput(): using sqlvar[%1$s] for db_crsr field %2$s length %3$s",
					idx_tid, sql_value.name, sql_value.length);
			Ref<SqlValue> sql_value_ref = new Ref<SqlValue>(sql_value);
			context.fillSqlVar(sql_value_ref, false, false, false);
			sql_value = sql_value_ref.value;
		} // for

		// now binding join's second table unique index fields
		if ((rec_ctx.getDescriptor().uniqueIndex != null) && ((table_info.value != null) && (table_info.value.isPhysical))) {
			Index my_index = rec_ctx.getDescriptor().uniqueIndex;
			int fnd_idx;
			for (fnd_idx = 0; fnd_idx < my_index.segments.size(); fnd_idx++) {
				// get each descriptor in unique index
				Column f = my_index.segments.get(fnd_idx).getColumn();
				// check if field is already in list of output fields
				if (!context.containsField(rec_ctx, f)) {
					sql_value.name = f.getName();
					sql_value.storage = f.getStorage();
					sql_value.precision = f.getPrecision();
					sql_value.scale = f.getScale();

					Logger.getInstance().debug(
							"SQL3SqldaOutput(): using sqlvar[%d] for extra field",
							sql_type);

					sql_value.var = vars.get(sql_type++); // use next bind
					// variable in array
					sql_value.column = f;
					sql_value.context = rec_ctx;
					sql_value.table = rec_ctx.getDescriptor().dataSource;
					sql_value.nullable = f.isNullable();
					sql_value.length = f.getStorageLength();
					if (f.getStorage() == StorageAttribute.ALPHA_ZSTRING)
						sql_value.length--;
					if (f.getStorage() == StorageAttribute.UNICODE_ZSTRING) {
						sql_value.length -= 2;
					}

					if (f.getPartOfDateTime() != 0) // time field have not to be set to NULL
					{
						if (f.getStorage() == StorageAttribute.TIME_STRING) // but time have to
						{ // use position 0
							// field's null indicator
							sql_value.nullIndicator = -2;
						} else // now searching position of corresponding
						{ // DATE field for NULL indicator
							int pos;
							for (pos = 0; pos < rec_ctx.getDescriptor().getFields().size()
											&& ((Column) rec_ctx.getDescriptor().getFields().get(pos)).getId() != f.getPartOfDateTime(); pos++) { }
							sql_value.nullIndicator = pos;
						}
					} else
						sql_value.nullIndicator = -1;

					Ref<SqlValue> sql_value_ref = new Ref<SqlValue>(sql_value);
					context.fillSqlVar(sql_value_ref, false, false, false);
					sql_value = sql_value_ref.value;
				}// if contains
			} // for (unique idx)

		} // if (extra fields)

		int fld_idx = cursor_state.value.tidIndex;

		if (table_info.value != null) {
			if (!table_info.value.isPhysical) {
				Logger.getInstance().debug("SQL3SqldaOutput(): using sqlvar[%1$s] for TID", sql_type);
				// add rowid to list
				sql_value.var = vars.get(sql_type++); // use next bind variable in array
				sql_value.name = "rowid";
				sql_value.storage = StorageAttribute.fromInt(0);
				sql_value.precision = 0;
				sql_value.scale = 0;
				sql_value.context = rec_ctx;
				sql_value.table = rec_ctx.getDescriptor().dataSource;
				sql_value.nullable = false; // not null
				sql_value.length = 4;
				sql_value.nullIndicator = -1; // NULL not accepted
				if (rec_ctx.getOwner() == CursorType.PART_OF_OUTER)
					sql_value.position = cursor_state.value.bindPositions.get(sql_type - 1);
				// index used for binding
				// fields to statements (bind by index)
				else {
					sql_value.position = context.openCount;
				}
				sql_value.var.sqlType = SqlTypes.SqlType.SQL3TYPE_ROWID;
				sql_value.var.isBlob = false; // no BLOB
				sql_value.var.typeName = "SQL3TYPE_ROWID";
				sql_value.var.affinity = SqlTypes.TypeAffinity.TYPE_AFFINITY_INTEGER;
				context.fillSqlVar(new Ref<SqlValue>(sql_value), false, false, false);
			}// if
			else {
				// add dbpos fields to list
				if (cursor_state.value.dbPosFieldIndexes == null) {
					context.emptyPositions(rec_ctx);
				}

				int fnd_idx;
				// rebind dbpos fields
				for (fnd_idx = 0; fnd_idx < cursor_state.value.dbPosIndex.segments.size(); fnd_idx++) {
					Segment dbpos_seg = cursor_state.value.dbPosIndex.segments.get(fnd_idx);

					// fields that are also output fields are not added again
					if (cursor_state.value.dbPosFieldIndexes.get(fnd_idx) >= rec_ctx.getDescriptor().getFields()
							.size()) {
						Column f = dbpos_seg.getColumn();
						sql_value.name = f.getName();

						Logger.getInstance().debug(
								"SQL3SqldaOutput(): using sqlvar[%1$s] for dbpos field",
								sql_type);
						sql_value.storage = f.getStorage();
						sql_value.precision = f.getPrecision();
						sql_value.scale = f.getScale();

						sql_value.var = vars.get(sql_type++); // use next bind
						// variable in array
						sql_value.column = f;
						sql_value.context = rec_ctx;
						sql_value.table = rec_ctx.getDescriptor().dataSource;
						sql_value.nullable = f.isNullable();
						sql_value.length = f.getStorageLength();
						if (f.getStorage() == StorageAttribute.ALPHA_ZSTRING)
							sql_value.length--;
						if (f.getStorage() == StorageAttribute.UNICODE_ZSTRING) {
							sql_value.length -= 2;
						}

						if (f.getPartOfDateTime() != 0) // time field have not to be set to
						{ // NULL
							if (f.getStorage() == StorageAttribute.TIME_STRING) // but time have to
							{ // use position 0
								// field's null indicator
								sql_value.nullIndicator = -2;
							} else
							{
								sql_value.nullIndicator = sql_type;
							}
						} else
							sql_value.nullIndicator = -1;

						Ref<SqlValue> sql_value_ref = new Ref<SqlValue>(sql_value);
						context.fillSqlVar(sql_value_ref, false, false,
								false);
						sql_value = sql_value_ref.value;
					}// if

				} // for

			}// else
		} // if table info

		Logger.getInstance().debug("SQL3SqldaOutput(): <<<<< idx = %1$s", sql_type);
	}

    /**
     * Prepares SQLDA for WHERE clause and placemarker fields for table update(WRITE operation).
     * 
     * @param rec_ctx
     * @param where_decs_mask
     *            - only set the bind index of already initialized descriptors if the value is true
     */
    public void input(RangeContext rec_ctx, boolean where_decs_mask) {
        String fld_name;

        DataSource table = rec_ctx.getDescriptor().dataSource;
        Ref<CursorState> cursor_state = new Ref<CursorState>(null);
        cursor_state.value = context.cursorStates2.get(rec_ctx);
        Ref<TableInfo> table_info = new Ref<TableInfo>(null);
        table_info.value = context.tableInfos.get(table);

        SqlValue sql_value = new SqlValue();

        Logger.getInstance().debug(
                "SQL3SqldaInput(): >>>>> " + "# of fields = %1$s, sqlda - %2$s",
                rec_ctx.getDescriptor().getFields().size(), sqldaName);

        short sql_idx = 0; // SQLDA index to bind variable

        // add field variables to list
        for (short idx_tid = 0; idx_tid < rec_ctx.getDescriptor().getFields().size(); idx_tid++) {
            Column f = (Column) rec_ctx.getDescriptor().getFields().get(idx_tid);

            // skip if field is time and time part is defined or if it is INTEGER
            // PRIMARY KEY or TIMESTAMP
            if (((f.getStorage() == StorageAttribute.TIME_STRING) && (f.getPartOfDateTime() != 0))
                    || context.containsText(f, "INTEGER PRIMARY KEY")
                    || context.containsText(f, "TIMESTAMP"))
                continue;

            // skip if field is not changed
            if ((Boolean) rec_ctx.getDescriptor().getUpdatedFlags().get(idx_tid) == false)
                continue;

            // use next bind variable in array
            sql_value.var = vars.get(sql_idx++);

            if (!where_decs_mask) {
                fld_name = f.getName();
                sql_value.name = fld_name;
                sql_value.column = f;
                sql_value.context = rec_ctx;
                sql_value.table = rec_ctx.getDescriptor().dataSource;
                sql_value.nullable = f.isNullable();
                sql_value.storage = f.getStorage();
                sql_value.precision = f.getPrecision();
                sql_value.scale = f.getScale();

                if (f.getStorage() == StorageAttribute.DATE_STRING) {
                    sql_value.length = 8;
                } else {
                    sql_value.length = f.getStorageLength();
                    if (f.getStorage() == StorageAttribute.ALPHA_ZSTRING)
                        sql_value.length -= 1;
                    if (f.getStorage() == StorageAttribute.UNICODE_ZSTRING) {
                        sql_value.length -= 2; // update operation length for
                        // unicodezstring is in bytes
                    }

                    if (sql_value.isBlob()) {
                        if (!rec_ctx.getRecord().isNull(idx_tid)) {
                            sql_value.length =
                                    ((TypedValue2) rec_ctx.getRecord().getValue(idx_tid)).length;
                        } else {
                            sql_value.length = 0;
                        }
                    }
                }

                sql_value.position = cursor_state.value.bindPositions.get(idx_tid); // get position in
                // cursor's SQLDA
                sql_value.nullIndicator = -1;

                Logger.getInstance().debug(
                        "SQL3SqldaInput(): using sqlvar[%1$s] for db_crsr field %2$s length %3$s",
                        (short) idx_tid, sql_value.name, sql_value.length);
                Ref<SqlValue> sql_value_ref = new Ref<SqlValue>(sql_value);
                context.fillSqlVar(sql_value_ref, true, true, true);
                sql_value = sql_value_ref.value;
            } else {
                // where descriptors already initialized with appropriate index
                sql_value.var.indicator = cursor_state.value.bindPositions.get(idx_tid);
            } // where
        } // for

        if (table_info.value != null && !table_info.value.isPhysical) {
            Logger.getInstance().debug("SQL3SqldaInput(): using sqlvar[%1$s] for TID", sql_idx);
            vars.get(sql_idx++).clear(); // use next bind variable in array
        }

        Logger.getInstance().debug("SQL3SqldaInput(): <<<<< idx = %1$s", sql_idx);

    }

    /**
     * Prepares SQLDA for WHERE clause value and placemarker fields for table update(WRITE
     * operation).
     * 
     * @param rec_ctx
     * @param old_new
     *            - not used
     * @return - always 0
     */
    public final int update(RangeContext rec_ctx, int[] old_new, boolean where_decs_mask) {
        SqlValue sql_value = new SqlValue();
        DataSource table = rec_ctx.getDescriptor().dataSource;
        Ref<CursorState> cursor_state = new Ref<CursorState>(null);
        cursor_state.value = context.cursorStates2.get(rec_ctx);
        Ref<TableInfo> table_info = new Ref<TableInfo>(null);
        table_info.value = context.tableInfos.get(rec_ctx.getDescriptor().dataSource);

        Logger.getInstance().debug("SQL3SqldaUpdate(): >>>>>");

        String byte_buf = null;
        int loc_crsr_idx = 0; // position of the DATE field paired with a time part
        int fld_sql_idx = 0; // SQLDA index to bind variable
        boolean zero = true;

        for (int fld_crsr_idx = 0; fld_crsr_idx < rec_ctx.getDescriptor().getFields().size(); fld_crsr_idx++) {
            boolean nonull;
            Column f = (Column) rec_ctx.getDescriptor().getFields().get(fld_crsr_idx);

            // skip if field is not changed
            if (!(Boolean) rec_ctx.getDescriptor().getUpdatedFlags().get(fld_crsr_idx)) {
                f.isBlob();
            }
            // skip NULL values and integer primary key, it can't be changed using update
            else if ((!f.isNullable() || !rec_ctx.getRecord().isNull(fld_crsr_idx))
                    && !context.containsText(f, "INTEGER PRIMARY KEY")) {

                // dates and times that are stored as dates are converted
                nonull = f.getStorage() == StorageAttribute.DATE_STRING
                        && context.getFieldType(table, f) != SqlTypes.DateConversion.DATE_TO_SQLCHAR
                        || f.getStorage() == StorageAttribute.TIME_STRING
                        && context.getFieldType(table, f) == SqlTypes.DateConversion.DATE_TO_DATE;

                // use next bind variable in array
                sql_value.var = vars.get(fld_sql_idx++);
                // field-based parameters

                if (!where_decs_mask) {
                    sql_value.name = f.getName();

                    Logger.getInstance().debug("SQL3SqldaUpdate(): using sqlvar[%1$s] for %2$s",
                            fld_sql_idx, sql_value.name);

                    sql_value.length = f.getStorageLength();
                    if (f.getStorage() == StorageAttribute.ALPHA_ZSTRING)
                        sql_value.length -= 1;

                    sql_value.context = rec_ctx;
                    sql_value.precision = f.getPrecision();
                    sql_value.scale = f.getScale();
                    sql_value.nullable = f.isNullable();

                    sql_value.storage = f.getStorage();
                    sql_value.position = cursor_state.value.bindPositions.get(fld_crsr_idx); // get
                    // position in
                    // cursor's SQLDA
                } else { // where
                    // where descriptors already initialized with appropriate
                    // index
                    sql_value.var.indicator = cursor_state.value.bindPositions.get(fld_crsr_idx);
                }

                sql_value.table = rec_ctx.getDescriptor().dataSource;
                sql_value.column = f;

                sql_value.value = rec_ctx.getRecord().getValue(fld_crsr_idx);
                sql_value.nullIndicator = -1;

                if (f.isBlob() && !(rec_ctx.getRecord().isNull(fld_crsr_idx))) {
                    TypedValue2 tv =
                            (TypedValue2) rec_ctx.getRecord().getValue(fld_crsr_idx);

                    //corresponding blob descriptors
                    sql_value.length = tv.length;

                    if (!where_decs_mask) { //We are binding new values, not the writing old values
                        // bind blob as parameter marker
                        Ref<SqlValue> sql_value_ref = new Ref<SqlValue>(sql_value);
                        context.fillSqlVar(sql_value_ref, true, true, true);
                        sql_value = sql_value_ref.value;
                    }

                    sql_value.var.data = tv.data;

                } else {
                    if (f.getPartOfDateTime() != 0)
                    {
                        if (f.getStorage() == StorageAttribute.DATE_STRING) {
                            for (loc_crsr_idx = 0; loc_crsr_idx < rec_ctx
                                    .getDescriptor().getFields().size()
                                    && ((Column) rec_ctx.getDescriptor().getFields().get(loc_crsr_idx))
                                            .getId() != f.getPartOfDateTime(); loc_crsr_idx++) {
                            }
                            sql_value.nullIndicator = loc_crsr_idx;
                        } else
                            sql_value.nullIndicator = -2;
                    }

                    if (nonull) {
                        if (!where_decs_mask) { //We are binding new values, not the writing old values
                            // bind date as parameter marker
                            Ref<SqlValue> sql_value_ref = new Ref<SqlValue>(sql_value);
                            context.fillSqlVar(sql_value_ref, true, true, false);
                            sql_value = sql_value_ref.value;
                        }

                        if (f.getPartOfDateTime() != 0) {
                            // convert date with time
                            Ref<String> buf_ref = new Ref<String>(byte_buf);
                            context.convertDateTime((String) sql_value.value,
                                    (String) rec_ctx.getRecord().getValue(loc_crsr_idx),
                                    buf_ref, f.getStorageLength());
                            byte_buf = buf_ref.value;
                        } else if (f.getStorage() == StorageAttribute.TIME_STRING) {
                            // convert time only
                            Ref<String> buf_ref = new Ref<String>(byte_buf);
                            context.convertTime((String) sql_value.value, buf_ref);
                            byte_buf = buf_ref.value;
                        } else {
                            // convert date only
                            Ref<String> buf_ref = new Ref<String>(byte_buf);
                            context.convertDate((String) sql_value.value,
                                    buf_ref, f.getStorageLength());
                            byte_buf = buf_ref.value;
                        }

                        sql_value.var.data = byte_buf;
                    } else // other field's types
                    {
                        context.fillSqlVarValue(sql_value.var, sql_value, fld_sql_idx - 1, where_decs_mask,
                                3);
                        String val;
                        if (((Column) rec_ctx.getDescriptor().getFields().get(fld_crsr_idx)).getOverflowCheck() == 'Y' && 
                                (sql_value.var.sqlType == SqlTypes.SqlType.SQL3TYPE_NUMERIC || 
                                sql_value.var.sqlType == SqlTypes.SqlType.SQL3TYPE_DECIMAL)) {
                            val = (String) sql_value.value; 
                            val.trim();
                            for (int i = 0; i < val.length(); i++) { 
                                if (val.charAt(i) != '0') {
                                    zero = false;
                                }
                            }
                            if (zero) {
                                context.errorMessage =
                                        "SQL3 Gateway: An Arithmetic Overflow Occured in UPDATE operation.";

                            }
                        }
                    }
                } // else non-blob

            } // else

        } // for

        // bind the db position fields
        int total_vars = fld_sql_idx + cursor_state.value.dbPosSqlda.fromDbpos(rec_ctx, fld_sql_idx,
                rec_ctx.getDescriptor().getDbPos(), false, where_decs_mask);

        Logger.getInstance().debug("SQL3SqldaUpdate(): <<<<< sqlvars = %1$s", total_vars);

        return 0;
    }

	/**
	 * appends SQLDA for range operation, in two parts for a split join
	 * @param rec_ctx
	 * @param tbl_state
	 * @param where_desc_mask
	 * @return number of generated SQLDA variables
	 */
	public final int rangeForJoin(RangeContext rec_ctx, CursorState tbl_state,
						 boolean where_desc_mask)
	{
		if (rec_ctx.getOwner() == CursorType.JOIN) {
			if (tbl_state.isSplitJoin) {
				return (range(rec_ctx, 1, where_desc_mask) + range(rec_ctx, 2, where_desc_mask));
			} else {
				return range(rec_ctx, 0, where_desc_mask);
			}
		} else {
			return range(rec_ctx, 0, where_desc_mask);
		}
	}

	/**
	 * appends SQLDA for range operation
	 * @param rec_ctx
	 * @param part 0 for all ranges, 1 or 2 for a part of a split join
	 * @param where_mask
	 * @return number of generated SQLDA variables
	 */
	public final int range(RangeContext rec_ctx, int part, boolean where_mask)
	{
		DataSource table = rec_ctx.getDescriptor().dataSource;
		ArrayList<Range> ranges = rec_ctx.getRanges();
		SqlValue sql_value = new SqlValue();
		Ref<CursorState> cursor_state = new Ref<CursorState>(null);
		cursor_state.value = context.cursorStates2.get(rec_ctx);

		Logger.getInstance().debug("SQL3SqldaRange(): >>>>>");

		String to_str = ""; // range value
		String bck_to = null; // max range value before binding
		Range last_range = null;
		boolean wants_time = false;
		int fld_crsr_idx = 0; // SQLDA variable index
		int ret_vars = 0;
		char last_select = '\u00ff';
		String from_str = "";
		boolean set_to_max = false;

		// iterate through conditions list
		for (int i = 0; i < rec_ctx.getRanges().size(); i++) {
			Range _rng = ranges.get(i);
			
			Column f = (Column) rec_ctx.getDescriptor().getFields().get(_rng.getFieldIndex());
			long part_of_date_time = f.getPartOfDateTime();

			// 1 - non time field, 2 - time field, 3 - date field with time part
			int pos_fld;
			if (part_of_date_time != 0) {
				if (f.getStorage() == StorageAttribute.DATE_STRING) {
					if (_rng.getLinkedIndex() > 0) {
						last_range = rec_ctx.getRanges().get(_rng.getLinkedIndex() - 1);
						if (_rng.getMin().getType() == RangeValueType.RANGE_MIN_MAX
								&& !_rng.getMin().isDiscarded()
								&& (last_range.getMin().getType() == RangeValueType.RANGE_PARAM || last_range
										.getMax().getType() == RangeValueType.RANGE_PARAM)
								&& !last_range.getMin().isDiscarded() && last_range.getMax().isDiscarded()) {
							_rng.getMin().setType(RangeValueType.RANGE_PARAM);
							_rng.getMax().setType(RangeValueType.RANGE_PARAM);
							pos_fld = 3;
							set_to_max = true;
						} else
							pos_fld = 3;
					} else
						pos_fld = 3;
				} else if (_rng.getLinkedIndex() != 0) {
					if (f.getStorage() != StorageAttribute.TIME_STRING)
						continue;

					boolean ds = false;
					pos_fld = 1;
					// search for DATE field in descriptors list
					for (int dsp = 0; dsp < rec_ctx.getRanges().size(); dsp++) {
						final Range dr = rec_ctx.getRanges().get(dsp);
						final Column df = (Column) rec_ctx.getDescriptor().getFields().get(dr.getFieldIndex());
						if (df.getId() == f.getPartOfDateTime()
								&& ((dr.getMin().getType() == RangeValueType.RANGE_NO_VAL && _rng
										.getMin().getType() == RangeValueType.RANGE_PARAM)
										|| (dr.getMax().getType() == RangeValueType.RANGE_NO_VAL && _rng
												.getMax().getType() == RangeValueType.RANGE_PARAM))) {
							pos_fld = 2;
							ds = true;
							break;
						}
					}
					// range was done only with date part of
					// timestamp
					if (ds == false)
						continue;
				} else
					pos_fld = 2;
			} // if
			else
				pos_fld = 1;

			// special joins wheres
			if (rec_ctx.getOwner() == CursorType.JOIN) {
				int find_index = context.getDbCrsrIndex(rec_ctx, f);

				if (part == 1 && cursor_state.value.joinParts.get(find_index) == 0
						|| part == 2 && cursor_state.value.joinParts.get(find_index) != 0) {
					if (set_to_max) {// if DATE-TIME only date was added, so
										// date have to set to MIN/MAX type
						_rng.getMin().setType(RangeValueType.RANGE_MIN_MAX);
						_rng.getMax().setType(RangeValueType.RANGE_MIN_MAX);
					}
					continue;
				}
			}

			boolean is_date;
			if ((f.getStorage() == StorageAttribute.DATE_STRING && context.getFieldType(
					table, f) != SqlTypes.DateConversion.DATE_TO_SQLCHAR)
					|| (f.getStorage() == StorageAttribute.TIME_STRING
							&& context.getFieldType(table, f) == SqlTypes.DateConversion.DATE_TO_DATE)) {
				if (f.getPartOfDateTime() == 0)
					pos_fld = 1;
				is_date = true;
			} else {
				if ((f.getPartOfDateTime() > 0) && (f.getStorage() == StorageAttribute.TIME_STRING)
						&& (pos_fld == 2))
					is_date = true;
				else
					is_date = false;
			}

			if (f.getDbType().equals("TIME"))
				wants_time = true;

			int lbs = f.getStorageLength();

			if (!where_mask) {
				sql_value.name = f.getName();
				sql_value.length = f.getStorageLength();
				if (f.getStorage() == StorageAttribute.ALPHA_ZSTRING)
					sql_value.length--;

				sql_value.storage = f.getStorage();
				sql_value.precision = f.getPrecision();
				sql_value.scale = f.getScale();
				sql_value.nullable = f.isNullable();

				sql_value.context = rec_ctx;
				sql_value.position = context.openCount;
				sql_value.nullIndicator = -1;
			}

			sql_value.table = rec_ctx.getDescriptor().dataSource;
			sql_value.column = f;

			// binary table alpha field: keep the max range value before binding it
			if (table.hasFlag(DataSource.TableFlag.BINARY_TABLE_MASK)
					&& f.getAttribute() == (char) DataTypes.FieldType.ALPHA.getCode()
					&& _rng.getMax() != null) {
				bck_to = (String) _rng.getMax().getData().getValue();
				context.bindNumber((String) _rng.getMax().getData().getValue(), lbs);
			}

			if (is_date) {// datetime
				switch (pos_fld) {
				case 1:
					if (_rng.getMin().getData().getValue() != null
							&& _rng.getMin().getData().isNull() == false) {
						if (f.getStorage() == StorageAttribute.TIME_STRING) {
							Ref<String> ref = new Ref<String>(from_str);
							context.convertTime((String) _rng.getMin().getData().getValue(), ref);
							from_str = ref.value;
						} else {
							Ref<String> ref = new Ref<String>(from_str);
							context.convertDate((String) _rng.getMin().getData().getValue(), ref, lbs);
							from_str = ref.value;
						}
					}
					if (_rng.getMax().getData().getValue() != null
							&& _rng.getMax().getData().isNull() == false) {
						if (!_rng.getMax().getData().getValue().toString().equals("99991231")
								&& (f.getStorage() != StorageAttribute.TIME_STRING
										|| !_rng.getMax().getData().getValue().toString().equals("235959"))) {
							if (f.getStorage() == StorageAttribute.TIME_STRING) {
								Ref<String> ref = new Ref<String>(to_str);
								context.convertTime((String) _rng.getMax().getData().getValue(), ref);
								to_str = ref.value;
								break;
							}
							Ref<String> ref = new Ref<String>(to_str);
							context.convertDate((String) _rng.getMax().getData().getValue(), ref, lbs);
							to_str = ref.value;
							break;
						}
						// min max
						_rng.getMax().setDiscarded(true);
					}
					break;
				case 2:
					if (f.getPartOfDateTime() > 0) {
						if (_rng.getMin().getData().getValue() != null
								&& _rng.getMin().getData().isNull() == false) {
							Ref<String> ref = new Ref<String>(from_str);
							context.convertTimePart((String) _rng.getMin().getData().getValue(), ref, 41);
							from_str = ref.value;
						}
						if (_rng.getMax().getData().getValue() != null
								&& _rng.getMax().getData().isNull() == false) {
							Ref<String> ref = new Ref<String>(to_str);
							context.convertTimePart((String) _rng.getMax().getData().getValue(), ref, 41);
							to_str = ref.value;
						}
						break;
					}
					// same as time
					if (_rng.getMin().getData().getValue() != null
							&& _rng.getMin().getData().isNull() == false) {
						Ref<String> ref = new Ref<String>(from_str);
						context.convertToFullTime((String) _rng.getMin().getData().getValue(), ref, 41);
						from_str = ref.value;
					}
					if (_rng.getMax().getData().getValue() != null
							&& _rng.getMax().getData().isNull() == false) {
						Ref<String> ref = new Ref<String>(to_str);
						context.convertToFullTime((String) _rng.getMax().getData().getValue(), ref, 41);
						to_str = ref.value;
					}
					break;
				case 3:
					if (_rng.getMin().getData().getValue() != null
							&& !_rng.getMin().isDiscarded()) {
						if (_rng.getMin().getData().isNull() == false) {
							if (last_range != null
									&& last_range.getMin().getData().getValue() != null
									&& !last_range.getMin().getData().isNull()
									&& !last_range.getMin().isDiscarded()) {
								Ref<String> ref = new Ref<String>(from_str);
								context.convertDateTime((String) _rng.getMin().getData().getValue(),
										(String) last_range.getMin().getData().getValue(), ref, lbs);
								from_str = ref.value;
							} else {
								Ref<String> ref = new Ref<String>(from_str);
								context.convertDateTime((String) _rng.getMin().getData().getValue(),
										"000000", ref, lbs);
								from_str = ref.value;
							}
						} else if (last_range != null
								&& last_range.getMin().getData().getValue() != null
								&& !last_range.getMin().getData().isNull()
								&& !last_range.getMin().isDiscarded()) {
							Ref<String> ref = new Ref<String>(from_str);
							context.convertToFullTime((String) last_range.getMin().getData().getValue(), ref, 41);
							from_str = ref.value;
						}
					}

					if (_rng.getMax().getData().getValue() != null
							&& _rng.getMax().isDiscarded() == false // if not already converted
							&& _rng.getMax().getData().isNull() == false
							&& _rng.getMax().getData().getValue().toString().equals("99991231")) // min
					// max
					{
						_rng.getMax().setDiscarded(true);
					}

					if (_rng.getMax().getData().getValue() != null
							&& _rng.getMax().isDiscarded() == false) {
						if (_rng.getMax().getData().isNull() == false) {
							if (last_range != null
									&& last_range.getMax() != null
									&& !last_range.getMax().getData().isNull()
									&& !last_range.getMax().isDiscarded()) {
								Ref<String> ref = new Ref<String>(to_str);
								context.convertDateTime((String) _rng.getMax().getData().getValue(),
										(String) last_range.getMax().getData().getValue(), ref, lbs);
								to_str = ref.value;
								break;
							}
							Ref<String> ref = new Ref<String>(to_str);
							context.convertDateTime((String) _rng.getMax().getData().getValue(),
									"235959", ref, lbs);
							to_str = ref.value;
							break;
						}
						if (last_range != null
								&& last_range.getMax().getData().getValue() != null
								&& !last_range.getMax().getData().isNull()
								&& !last_range.getMax().isDiscarded()) {
							Ref<String> ref = new Ref<String>(to_str);
							context.convertToFullTime((String) last_range.getMax().getData().getValue(), ref, 41);
							to_str = ref.value;
						}
					}

					break;
				default:
					break;
				}
			}

			char range_type = (char) pos_fld;
			char range_select = context.getRangeSelect(rec_ctx, _rng, f, is_date, range_type);
			if (range_select != '\b' && range_select != '\u0005') {
				sql_value.var = vars.get(fld_crsr_idx);
			}

			if (set_to_max) {// if DATE-TIME only date was added, so date
								// have to set to MIN/MAX type
				_rng.getMin().setType(RangeValueType.RANGE_MIN_MAX);
				_rng.getMax().setType(RangeValueType.RANGE_MIN_MAX);
			}

			if (pos_fld == 3)
				last_select = range_select;

			// decide which values are bound and count the generated SQLDA variables
			boolean bind_converted;
			boolean bind_from;
			String from_value;
			boolean bind_to;
			String to_value;
			selected: {
				clear_high: {
					raw_low: {
						no_raw_value: {
							converted_low: {
								converted_high: {
									converted_both: {
										nothing: {
											unknown_select: {
												switch (range_select) {
													case '\u0001':
														ret_vars = (short) (ret_vars + 1);
														if (pos_fld != 3) {
															if (is_date) {
																break converted_low;
															}
															from_value = _rng.getMin().getData().getValue().toString();
															bind_converted = false;
															bind_from = false;
															break raw_low;
														}
														switch (last_select) {
															case '\u0001':
															case '\u0005':
															case '\u0006':
															case '\u0007':
															case '\b':
																break converted_low;
															case '\u0002':
															case '\u0003':
															case '\u0004':
																ret_vars++;
																ret_vars = (short) ret_vars;
																break converted_both;
															default:
																break unknown_select;
														}
													case '\u0002':
														ret_vars = (short) (ret_vars + 1);
														if (pos_fld != 3) {
															if (is_date) {
																bind_converted = true;
																bind_from = false;
																break converted_high;
															}
															to_value = _rng.getMax().getData().getValue().toString();
															break;
														}
														switch (last_select) {
															case '\u0001':
																ret_vars++;
																ret_vars = (short) ret_vars;
																break;
															case '\u0002':
															case '\u0005':
															case '\u0006':
															case '\u0007':
															case '\b':
																bind_converted = true;
																bind_from = false;
																break converted_high;
															case '\u0003':
															case '\u0004':
																ret_vars++;
																ret_vars = (short) ret_vars;
																break;
															default:
																break unknown_select;
														}
														break converted_both;
													case '\u0003':
														ret_vars = (short) ((short) (ret_vars + 1) + 1);
														if (pos_fld != 3) {
															if (is_date) {
																break converted_both;
															}
															from_value = _rng.getMin().getData().getValue().toString();
															to_value = _rng.getMax().getData().getValue().toString();
															bind_converted = false;
															bind_to = false;
															bind_from = false;
															break selected;
														}
														switch (last_select) {
															case '\u0001':
															case '\u0002':
															case '\u0003':
															case '\u0004':
															case '\b':
																break converted_both;
															case '\u0005':
															case '\u0006':
															case '\u0007':
																ret_vars--;
																ret_vars = (short) ret_vars;
																break converted_low;
															default:
																break unknown_select;
														}
													case '\u0004':
														ret_vars = (short) (ret_vars + 1);
														if (pos_fld != 3) {
															if (is_date) {
																break converted_low;
															}
															from_value = _rng.getMin().getData().getValue().toString();
															bind_converted = false;
															bind_from = false;
															break raw_low;
														}
														switch (last_select) {
															case '\u0001':
																ret_vars++;
																ret_vars = (short) ret_vars;
																break;
															case '\u0002':
															case '\u0003':
																ret_vars++;
																ret_vars = (short) ret_vars;
																break;
															case '\u0004':
															case '\u0005':
															case '\u0006':
															case '\u0007':
															case '\b':
																break converted_low;
															default:
																break unknown_select;
														}
														break converted_both;
													case '\u0005':
														if (pos_fld != 3) {
															break nothing;
														}
														switch (last_select) {
															case '\u0001':
															case '\u0003':
															case '\u0004':
															case '\u0006':
																ret_vars = (short) (ret_vars + 1);
																break converted_low;
															case '\u0002':
															case '\u0007':
																ret_vars = (short) (ret_vars + 1);
																bind_converted = true;
																bind_from = false;
																break converted_high;
															default:
																break nothing;
														}
													case '\u0006':
														ret_vars = (short) (ret_vars + 1);
														if (is_date) {
															break converted_low;
														}
														from_value = _rng.getMin().getData().getValue().toString();
														bind_converted = false;
														bind_from = false;
														break raw_low;
													case '\u0007':
														ret_vars = (short) (ret_vars + 1);
														if (is_date) {
															bind_converted = true;
															bind_from = false;
															break converted_high;
														}
														to_value = _rng.getMax().getData().getValue().toString();
														break;
													case '\b':
														if (pos_fld == 3) {
															ret_vars = (short) (ret_vars + 1);
															switch (last_select) {
																case '\u0001':
																case '\u0004':
																case '\u0006':
																	break converted_low;
																case '\u0002':
																case '\u0007':
																	bind_converted = true;
																	bind_from = false;
																	break converted_high;
																case '\u0003':
																	ret_vars++;
																	ret_vars = (short) ret_vars;
																	break converted_both;
																case '\u0005':
																	ret_vars--;
																	ret_vars = (short) ret_vars;
																	break;
																default:
																	break;
															}
														}
														break nothing;
													default:
														break nothing;
												}
												bind_converted = false;
												bind_from = false;
												from_value = null;
												bind_to = false;
												break selected;
											}
										}
										bind_converted = false;
										bind_from = false;
										break no_raw_value;
									}
									bind_converted = true;
									bind_from = true;
								}
								from_value = null;
								bind_to = true;
								break clear_high;
							}
							bind_converted = true;
							bind_from = true;
						}
						from_value = null;
					}
					bind_to = false;
				}
				to_value = null;
			}

			if (bind_converted) {
				if (bind_from) {
					setSegmentValue(sql_value, where_mask, range_type, from_str, 41L);
					fld_crsr_idx++;
				}
				if (bind_to) {
					sql_value.var = vars.get(fld_crsr_idx);
					setSegmentValue(sql_value, where_mask, range_type, to_str, 41L);
					fld_crsr_idx++;
				}
			} else {
				if (from_value != null) {
					sql_value.value = from_value;
					sql_value.var.isLowerBound = true;
					if (wants_time && sql_value.storage == StorageAttribute.TIME_STRING) {
						setValue(sql_value, where_mask, (String) sql_value.value, sql_value.var.isLowerBound);
					} else {
						context.fillSqlVarValue(sql_value.var, sql_value, fld_crsr_idx, where_mask, 3);
					}
					fld_crsr_idx++;
				}
				if (to_value != null) {
					sql_value.var = vars.get(fld_crsr_idx);
					sql_value.value = to_value;
					sql_value.var.isLowerBound = false;
					if (wants_time && sql_value.storage == StorageAttribute.TIME_STRING) {
						setValue(sql_value, where_mask, (String) sql_value.value, sql_value.var.isLowerBound);
					} else {
						context.fillSqlVarValue(sql_value.var, sql_value, fld_crsr_idx, where_mask, 3);
					}
					fld_crsr_idx++;
				}
			}

			if (bck_to != null) {
				_rng.getMax().getData().setValue(bck_to);
				bck_to = null;
			}
			
		} // end - FOR RANGE(S), more ranges

		Logger.getInstance().debug("SQL3SqldaRange(): <<<<< ");

		return ret_vars;
	}
	
	public final void setSegmentValue(SqlValue p_sql_value, boolean where_mask, 
										char range_type, String val,
										long value_len)
	{
		SqlValue tmp_sv;
		
		if (!where_mask) {
			Ref<SqlValue> sqlValue = new Ref<SqlValue>(p_sql_value);
			context.fillSqlVar(sqlValue, true, true, false);
			tmp_sv = sqlValue.value;
		} else
			tmp_sv = p_sql_value;
		
		if (range_type == '\u0002') {
			// time values get the length of a full time format
			tmp_sv.var.length = "HH:MM:SS:000".length() + 1;

			Ref<Object> strRef = new Ref<Object>(tmp_sv.var.data);
			context.addValueSqlData(strRef, tmp_sv.var.length, 
									tmp_sv.var.sqlType, 
									tmp_sv.var.length, 
									tmp_sv.column, 
									val, 
									3,
									tmp_sv.var.isLowerBound);
			
			tmp_sv.var.data = strRef.value;

		} else {
			tmp_sv.var.data = val;
		}

	}
	
	public final void setValue(SqlValue sqlvalc, boolean where_mask, 
                              String val,
                              boolean set_binary_blob_flag) {
        SqlValue sv;

        if (where_mask) {
            sv = sqlvalc;
        } else {
            Ref<SqlValue> ref = new Ref<SqlValue>(sqlvalc);
            context.fillSqlVar(ref, true, true, false);
            sv = ref.value;
        }

        Ref<Object> strRef = new Ref<Object>(sv.var.data);
        context.addValueSqlData(strRef, sv.var.length,
                        sv.var.sqlType, sv.var.length, sv.column, val, 3, set_binary_blob_flag);
        sv.var.data = strRef.value;
    }
	
	/**
	 * copies the non NULL SQLDA variables into the given list
	 * @param src_sqlda destination list
	 * @param dest_idx first index to fill
	 * @return index after the last copied variable
	 */
	public final int copyNonNull(ArrayList<ColumnBinding> src_sqlda, int dest_idx) {
		Logger.getInstance().debug("SqldaNoNullCopy(): >>>>> ");
	
		// actual copying
		for (int idx = 0; idx < vars.size(); idx++) {
			ColumnBinding sql_bind = vars.get(idx);
			if (sql_bind.indicator != 1) { // descriptor value is NOT NULL
				src_sqlda.set(dest_idx, sql_bind);
				if ((src_sqlda.get(dest_idx).conversion == SqlTypes.DateConversion.DATETIME_TO_CHAR)
						|| (src_sqlda.get(dest_idx).conversion == SqlTypes.DateConversion.DATETIME4_TO_CHAR))
				{
					src_sqlda.get(dest_idx).typeName = "SQL3TYPE_CHAR";
					src_sqlda.get(dest_idx).sqlType = SqlTypes.SqlType.SQL3TYPE_STR; // force CHAR
					Object gen_field = src_sqlda.get(dest_idx).data;
	
					src_sqlda.get(dest_idx).data = gen_field;
					src_sqlda.get(dest_idx).length++; // add blank
				}
	
				int len = src_sqlda.get(dest_idx).length;
				dest_idx++;
	
				Object sql_tmp = 
						src_sqlda.get(dest_idx - 1).data;
	
				Ref<Object> strRef = new Ref<Object>(sql_tmp);
				context.addValueSqlData(strRef,
										src_sqlda.get(dest_idx - 1).length,
										src_sqlda.get(dest_idx - 1).sqlType,
										src_sqlda.get(dest_idx - 1).length,
										src_sqlda.get(dest_idx - 1).column,
										sql_tmp.toString(), 
										3,
										false);
	
				src_sqlda.get(dest_idx - 1).data = strRef.value;
			} // if
		} // for fields
	
		Logger.getInstance().debug("SqldaNoNullCopy(): <<<<< ");
	
		return dest_idx;
	} // copynonnull

	/**
	 * converts the stored db position into SQLDA variables
	 * @param rec_ctx
	 * @param fld_sql_idx first SQLDA variable to fill
	 * @param dbpos
	 * @param is_null
	 * @param where_mask
	 * @return number of filled variables
	 */
	public final int fromDbpos(RangeContext rec_ctx, int fld_sql_idx,
			BinaryValue dbpos, boolean is_null,
			boolean where_mask) {
		int field2;
		DataSource table = rec_ctx.getDescriptor().dataSource;
		SqlValue sql_value = new SqlValue();
		Ref<CursorState> cursor_state = new Ref<CursorState>(null);
		cursor_state.value = context.cursorStates2.get(rec_ctx);
		Ref<TableInfo> table_info = new Ref<TableInfo>(null);
		table_info.value = context.tableInfos.get(table);

		Logger.getInstance()
				.debug("SQL3SqldaFromDbpos(): >>>>> ");

		if (dbpos != null) {
			cursor_state.value.dbPosBuffer = (byte[]) dbpos.getBytes().clone();
		}

		Logger.getInstance().debug(
				"SQL3SqldaFromDbpos(): after DB_POS_GET ");

		if (table_info.value.isPhysical) { // there is physical table

			Index my_index = cursor_state.value.dbPosIndex;
			ArrayList<Segment> segments = my_index.segments;

			String tmpid = ""; // time value of the paired field
			int offset = 0;
			field2 = 0;
			String byte_buf = "";

			// fill sqlda variables list for all segments
			for (int fld_idx = 0; fld_idx < my_index.segments.size(); fld_idx++) {
				Segment segment = segments.get(fld_idx);

				final String idx_name = segment.getColumn().getName();

				Logger.getInstance().debug("SQL3SqldaFromDbpos(): field %1$s",
						idx_name);

				// get length of the value from positions buffer
				short length = ByteBuffer.wrap(context.copyRange(cursor_state.value.dbPosBuffer, offset, 2)).getShort(0);
				offset = offset + 2;
				Column f = segment.getColumn();
				if (f.getPartOfDateTime() != 0)
				{
					if (f.getStorage() != StorageAttribute.TIME_STRING) {
						int dbs = 0;
						int ds_offset = 0;
						for (; dbs < my_index.segments.size(); dbs++) {
							Segment ds = my_index.segments.get(dbs);
							final short lengthl = ByteBuffer.wrap(context.copyRange(
																		cursor_state.value.dbPosBuffer, 
																		ds_offset,
																		2)).getShort(0);

							final int source_offset = ds_offset + 2;
							
							byte[] test = new byte[cursor_state.value.dbPosBuffer.length];
							
							final byte[] data = context.copyRange(
											cursor_state.value.dbPosBuffer, 
											source_offset, 
											lengthl);
							
							//convert buffer to string
							tmpid = context.decodeValue(data, DataTypes.FieldType.ALPHA).toString();
							
							ds_offset = source_offset + lengthl;
							if (ds.getColumn().getId() == f.getPartOfDateTime()) {
								break;
							}
						}
						sql_value.nullIndicator = dbs;
					} else
						sql_value.nullIndicator = -2;
				} else {
					sql_value.nullIndicator = -1; // no NULL indicator
				}

				if (length == 0) { // NULL

					if (is_null) {
						sql_value.var = vars.get(fld_sql_idx++);

						if (!where_mask) { // where
							// get parameters for needed field
							sql_value.name = idx_name;
							sql_value.length = f.getStorageLength();
							if (f.getStorage() == StorageAttribute.ALPHA_ZSTRING)
								sql_value.length--;
							sql_value.context = rec_ctx;
							sql_value.precision = f.getPrecision();
							sql_value.scale = f.getScale();
							sql_value.nullable = f.isNullable();
							sql_value.storage = f.getStorage();
							sql_value.position = cursor_state.value.bindPositions.get(rec_ctx
									.indexOf(segment.getColumn())); // get position used in
														// cursor's SQLDA
						} else {
							sql_value.var.indicator = cursor_state.value.bindPositions.get(rec_ctx
									.indexOf(segment.getColumn()));
						}
						sql_value.table = rec_ctx.getDescriptor().dataSource;
						sql_value.column = segment.getColumn();
						sql_value.value = cursor_state.value.dbPosBuffer;

						context.fillSqlVarValue(
								sql_value.var, sql_value, fld_sql_idx - 1, where_mask,
								3);

						field2++;
						Logger.getInstance().debug(
								"SQL3SqldaFromDbpos(): doing a NULL segment %S",
								idx_name);
					} else {
						Logger.getInstance().debug(
								"SQL3SqldaFromDbpos(): doing nothing for a NULL segment %1$s",
								idx_name);
					}
				} else {

					Logger.getInstance().debug("SQL3SqldaFromDbpos(): doing a NON NULL segment %1$s",
									idx_name);

					sql_value.var = vars.get(fld_sql_idx++); // use next bind variable in array

					if (!where_mask) { // where

						sql_value.length = f.getStorageLength();
						switch (f.getStorage()) { // convert to magic length and not C
											// during binding
						case ALPHA_ZSTRING:
							sql_value.length--;
							break;
						case UNICODE_ZSTRING:
							sql_value.length -= 2;
							break;
						default:
							break;
						}
						sql_value.name = idx_name;
						sql_value.context = rec_ctx;
						sql_value.storage = f.getStorage();
						sql_value.precision = f.getPrecision();
						sql_value.scale = f.getScale();
						sql_value.nullable = f.isNullable();

						sql_value.position = context.openCount;
					} else {
						sql_value.var.indicator = context.openCount;
					}

					sql_value.table = rec_ctx.getDescriptor().dataSource;
					sql_value.column = segment.getColumn();

					byte[] value = context.copyRange(cursor_state.value.dbPosBuffer, offset, length);
					
					DataTypes.FieldType fd = DataTypes.FieldType.fromCode(sql_value.column.getAttribute());
					
					if (sql_value.column.getStorage() == StorageAttribute.NUMERIC_STRING
							|| sql_value.column.getStorage() == StorageAttribute.TIME_STRING)
							fd = DataTypes.FieldType.ALPHA;

					sql_value.value = context.decodeValue(value, fd);

					boolean is_date = (sql_value.column.getPartOfDateTime() != 0)
							&& (sql_value.column.getStorage() == StorageAttribute.DATE_STRING);

					if (is_date) {

						if (!where_mask) {
							Ref<SqlValue> ref = new Ref<SqlValue>(sql_value);
							context.fillSqlVar(ref, true, true, false);
							sql_value = ref.value;
						}

						byte[] data = context.copyRange(cursor_state.value.dbPosBuffer, offset,
								cursor_state.value.dbPosBuffer.length - offset);

						Ref<String> refer = new Ref<String>(byte_buf);
						
						context.executor.toStringValue(
								context.decodeValue(data, DataTypes.FieldType.ALPHA),
								refer,
								byte_buf.length(), 
								length, null);
						
						String db_date = refer.value;
				
						String to_str = String.format("%1$s%2$s%3$s", db_date
								.substring(0, 4), db_date.substring(5, 7),
								db_date.substring(8, 10));
						Ref<String> strRef = new Ref<String>(db_date);
						context.convertDateTime(to_str, tmpid, strRef, 8);
						byte_buf = strRef.value;
						sql_value.var.data = byte_buf;
					} else {
						context.fillSqlVarValue(
										sql_value.var, sql_value, fld_sql_idx - 1, where_mask,
										3);
					}

					field2++;
					offset = offset + length;
				}

			} // for
		} else { // no physical table

			vars.get(fld_sql_idx).clear();

			// get record id data
			byte[] gen_num_field = 
					context.copyRange(cursor_state.value.dbPosBuffer, 4, 4);
			vars.get(fld_sql_idx).data = ByteBuffer.wrap(gen_num_field)
					.order(ByteOrder.LITTLE_ENDIAN).getInt(0);

			field2 = 1;
		}

		Logger.getInstance()
				.debug(
						"SQL3SqldaFromDbpos(): <<<<< sqlvar cnt = %1$s",
						field2);

		return field2;
	}

	/**
	 * copies SQLDA variables values to output buffer
	 * @param rec_ctx
	 */
	public final void toBuffer(RangeContext rec_ctx) {

		int idx;
		String my_date_time = "";

		Ref<TableInfo> table_info = new Ref<TableInfo>(null);
		Ref<CursorState> cursor_state = new Ref<CursorState>(null);
		cursor_state.value = context.cursorStates2.get(rec_ctx);

		Logger.getInstance().debug("SQL3SqldaToBuff(): >>>>> "
				+ ": # of fields = %1$s", rec_ctx.getDescriptor().getFields().size());

		Object value = "";
		// copy data
		for (idx = 0; idx < rec_ctx.getDescriptor().getFields().size(); idx++) {
			Column f = (Column) rec_ctx.getDescriptor().getFields().get(idx);
			int used_len = f.getLength();

			final StorageAttribute dt = f.getStorage();
			if (dt == StorageAttribute.ALPHA_ZSTRING)
				used_len--;
			
		    if (dt == StorageAttribute.UNICODE_ZSTRING){
		        used_len -= 2;
		    }

			table_info.value = context.tableInfos.get(rec_ctx.getDescriptor().dataSource);

			if (table_info.value == null) {
				if (vars.get(idx).length == 8 && used_len == 6
						&& f.getStorage() != StorageAttribute.UNICODE_ZSTRING) {
					Ref<String> ref = new Ref<String>(my_date_time);
					context.executor.toStringValue(
							vars.get(idx).data,
							ref,
							my_date_time.length(), 
							vars.get(idx).length, null);
					my_date_time = ref.value;

					// convert database date to magic YYMMDD
					value = String.format("%1$s%2$s%3$s", my_date_time.substring(2, 4),
							my_date_time.substring(5, 7), my_date_time.substring(8, 10));
					Logger.getInstance().debug(
							"SQL3SqldaToBuff(): -1- converted database date - to magic date - %1$s",
									value);
				} else if (f.getStorage() != StorageAttribute.DATE_STRING
						&& f.getStorage() != StorageAttribute.TIME_STRING) {
					if (!f.isBlob()) {
						if (vars.get(idx).sqlType == SqlTypes.SqlType.SQL3TYPE_BOOL) {
							if (f.getAttribute() == (char) DataTypes.FieldType.NUMERIC.getCode()) {
								if (((Short) vars.get(idx).data).equals((short) -1))
									vars.get(idx).data = (short) 1; // true
								else
									vars.get(idx).data = (short) 0; // false
							} else {
								if (((Short) vars.get(idx).data).equals((short) 1))
									vars.get(idx).data = (short) 1; // true
								else
									vars.get(idx).data = (short) 0; // false
							}

						}

						value = vars.get(idx).data;

						Logger.getInstance().debug(
								"SQL3SqldaToBuff(): copying %1$s bytes NON VARCHAR field to BUFF %2$s",
								used_len, idx);
					}
				} else {
					Ref<String> ref = new Ref<String>(my_date_time);
					context.executor.toStringValue(
							vars.get(idx).data,
							ref,
							my_date_time.length(), 
							vars.get(idx).length, null);
					my_date_time = ref.value;

					if (used_len == 8) {
						value = String.format("%1$s%2$s%3$s", my_date_time.substring(0, 4),
								my_date_time.substring(5, 7), my_date_time.substring(8, 10));
						Logger.getInstance().debug(
							"SQL3SqldaToBuff(): -2- converted database date - to magic date - %1$s",
									value);
					} else if (used_len == 6) {
						if (f.getStorage() == StorageAttribute.TIME_STRING) {
							value = String.format("%1$s%2$s%3$s", my_date_time.substring(0, 2),
									my_date_time.substring(2, 4), my_date_time.substring(4, 6));

							Logger.getInstance().debug(
									"SQL3SqldaToBuff(): -2- converted database date - to magic date - %1$s",
									value);
						} else {
							value = String.format("%1$s%2$s%3$s", my_date_time.substring(2, 4),
									my_date_time.substring(5, 7), my_date_time.substring(8, 10));

							Logger.getInstance().debug(
									"SQL3SqldaToBuff(): -2- converted database date - to magic date - %1$s",
									value);
						}
					} else {
						Logger.getInstance()
								.debug("SQL3SqldaToBuff(): -2- converted database date - to magic char - %1$s", my_date_time);
						value = my_date_time;
					}
				}
			} // if (table_info.value == null)
			else if ((f.getStorage() != StorageAttribute.DATE_STRING && f.getStorage() != StorageAttribute.TIME_STRING)
					|| (vars.get(idx).sqlType != SqlTypes.SqlType.SQL3TYPE_DBTIMESTAMP
							&& vars.get(idx).sqlType != SqlTypes.SqlType.SQL3TYPE_DBDATE
							&& vars.get(idx).sqlType != SqlTypes.SqlType.SQL3TYPE_DBTIME)) {
				if (f.isBlob()) {
					value = new TypedValue2();
					((TypedValue2) value).data = vars.get(idx).data;
					if (vars.get(idx).indicator == 0) { // not a null
						if (vars.get(idx).sqlType == SqlTypes.SqlType.SQL3TYPE_BYTES)
							((TypedValue2) value).length = 
												((byte[]) vars.get(idx).data).length;
						else if (vars.get(idx).sqlType == SqlTypes.SqlType.SQL3TYPE_WSTR)
							((TypedValue2) value).length = 
												((String) vars.get(idx).data).length() * 2;
						else
							((TypedValue2) value).length = ((String) vars.get(idx).data)
									.length();
					}

					Logger.getInstance().debug(
							"SQL3SqldaToBuff(): copying 4 bytes contains the image length");
				} else {
					if (vars.get(idx).sqlType == SqlTypes.SqlType.SQL3TYPE_BOOL) {
						if (((Short) vars.get(idx).data).equals((short) 1))
							vars.get(idx).data = (short) 1; // true
						else
							vars.get(idx).data = (short) 0; // false
					}

					// assuming REAL as Double
					if (f.getDbType().contains("REAL")
							&& used_len == 8) {

						value = 
								(Double.valueOf((Double) vars.get(idx).data)).toString();
					} else {
						value = 
								vars.get(idx).data;
					}

					Logger.getInstance().debug(
							"SQL3SqldaToBuff(): copying %1$s bytes NON VARCHAR field to BUFF %2$s",
							used_len, idx);

				}
			} else if (vars.get(idx).sqlType != SqlTypes.SqlType.SQL3TYPE_DBTIMESTAMP) {
				if (vars.get(idx).sqlType == SqlTypes.SqlType.SQL3TYPE_DBDATE) { // just date
					Ref<String> ref = new Ref<String>(my_date_time);
					context.executor.toStringValue(
							vars.get(idx).data,
							ref,
							my_date_time.length(), 
							vars.get(idx).length, null);
					my_date_time = ref.value;

					if (used_len == 8) {
						String tmpDate[];
						tmpDate = my_date_time.split("[-]", -1);
						StringBuilder builder = new StringBuilder();
						for (int lci = 0; lci < tmpDate.length; lci++) {
							builder.append(tmpDate[lci]);
						}
						value = builder.toString();
						Logger.getInstance().debug(
								"SQL3SqldaToBuff(): -2- converted database date - to magic date - %1$s",
								value);
					} else if (used_len == 6) {
						// NULL value returns blank data
						if (vars.get(idx).indicator == 1) {
							value = "";
						} else {
							value = String.format("%1$s%2$s%3$s",
									my_date_time.substring(
											2, 4), my_date_time
											.substring(5, 7),
									my_date_time.substring(8, 10));
						}

						Logger.getInstance().debug(
								"SQL3SqldaToBuff(): -2- converted database date - to magic date - %1$s",
								value);
					}
				} else if ((vars.get(idx).sqlType == SqlTypes.SqlType.SQL3TYPE_DBTIME)) {
					value = context.bindText(
										(String) vars.get(idx).data, 
										"",
										used_len);
				}
			} else { // timestamp
				my_date_time = (String) vars.get(idx).data;
				if (used_len == 8) {
					value = String.format("%1$s%2$s%3$s",
							my_date_time
									.substring(0, 4),
							my_date_time
									.substring(5, 7),
							my_date_time
									.substring(8, 10));

					Logger.getInstance().debug(
							"SQL3SqldaToBuff(): -2- converted database date - to magic date - %1$s",
							value);
				} else if (used_len == 6) {

					if (f.getStorage() == StorageAttribute.TIME_STRING) {
						value = String.format("%1$s%2$s%3$s",
								my_date_time.substring(
										11, 13), my_date_time
										.substring(14, 16),
								my_date_time.substring(17, 19));
						Logger.getInstance()
							.debug("SQL3SqldaToBuff(): -2- converted database date - to magic time - %1$s", value);
					} else {
						value = String.format("%1$s%2$s%3$s",
								my_date_time.substring(
										2, 4), my_date_time
										.substring(5, 7),
								my_date_time.substring(8, 10));

						Logger.getInstance()
							.debug("SQL3SqldaToBuff(): -2- converted database date - to magic date - %1$s", value);
					}
				} else {
					Logger.getInstance()
							.debug("SQL3SqldaToBuff(): -2- converted database date - to magic char - %1$s", my_date_time);
					value = my_date_time;
				}
			}

			// store the converted value in the record
			rec_ctx.getRecord().setValue(idx, value);
		}

		Logger.getInstance().debug("SQL3SqldaToBuff(): <<<<< idx = %1$s", idx);
	}

	/**
	 * set the NULL flags of the record from the SQLDA indicators
	 * @param rec_ctx
	 * @param null_mask TRUE - indicator 1 means NULL, FALSE - indicator -1 means NULL
	 */
	public final void indicatorsToBuffer(RangeContext rec_ctx, boolean null_mask) {
		Logger.getInstance().debug(
				"SQL3SqlindToBuff(): >>>>> "
						+ "# of fields = %1$s", rec_ctx.getDescriptor().getFields().size());

		Column f = null;

		for (int idx = 0; idx < rec_ctx.getDescriptor().getFields().size(); idx++) {
			f = (Column) rec_ctx.getDescriptor().getFields().get(idx);

			if (f.isNullable()) {
				if ((null_mask && vars.get(idx).indicator == 1)
						|| ((!null_mask) && (vars.get(idx).indicator == -1))) {
					rec_ctx.getRecord().setNull(idx, true);
					
					Logger.getInstance().debug(
							"SQL3SqlindToBuff(): crsr_idx %1$s is null",
							idx);

					if (f.isBlob()) {
						// blob size 0
						((TypedValue2) rec_ctx.getRecord().getValue(idx)).length = 0;
					}

					Logger.getInstance().debug(
							"SQL3SqlindToBuff(): blob size set to zero");
				} else {
					// descriptor value is NOT NULL
					rec_ctx.getRecord().setNull(idx, false);
				}
			} else {
				rec_ctx.getRecord().setNull(idx, false);
			}
			
		} // for

		Logger.getInstance()
				.debug("SQL3SqlindToBuff(): <<<<< fld_idx = %1$s", rec_ctx.indexOf(f));
	}

	/**
	 * Binds sqlda for current op, binds fields in order
	 * @param rec_ctx
	 */
	public final void currentOutput(RangeContext rec_ctx) {

		String col_name;
		SqlValue sqlvalc = new SqlValue();

		DataSource table = rec_ctx.getDescriptor().dataSource;
		Ref<CursorState> cursor_state = new Ref<CursorState>(null);
		cursor_state.value = context.cursorStates2.get(rec_ctx);

		Logger.getInstance()
				.debug("SQL3SqldaCurrOutput(): >>>>>");

		// bind fields of sqlda (match to fields in a table)
		int sql_idx = 0;
		int idx = 0;

		for (; idx < rec_ctx.getDescriptor().getFields().size(); idx++) {
			Column f = (Column) rec_ctx.getDescriptor().getFields().get(idx);

			col_name = f.getName();
			sqlvalc.name = col_name;

			// use next bind variable in array
			sqlvalc.var = vars.get(sql_idx++);
			sqlvalc.column = f;
			sqlvalc.context = rec_ctx;
			sqlvalc.table = table;
			sqlvalc.storage = f.getStorage();
			sqlvalc.nullable = f.isNullable();
			sqlvalc.precision = f.getPrecision();
			sqlvalc.scale = f.getScale();

			if (!f.isBlob()) {
				sqlvalc.length = f.getStorageLength();
				sqlvalc.var.isBlob = false;
			}
			sqlvalc.position = cursor_state.value.bindPositions.get(idx);

			// if field is a part of time field, bind with the DATE field
			if (f.getPartOfDateTime() != 0) {
				if (f.getStorage() == StorageAttribute.DATE_STRING) {
					int pos;
					for (pos = 0; 
                         pos < rec_ctx.getDescriptor().getFields().size() && 
                         ((Column) rec_ctx.getDescriptor().getFields().get(pos)).getId() != f.getPartOfDateTime(); 
                         pos++, pos = (short) pos);

					sqlvalc.var.nullIndicatorPos = pos;
				} else {
					sqlvalc.var.nullIndicatorPos = -2; // not NULL parameter
				}
			}

			Logger.getInstance().debug(
					"SQL3SqldaCurrOutput(): using sqlvar[%1$s] for db_crsr field %2$s length %3$s",
					idx, sqlvalc.name, sqlvalc.length);
			Ref<SqlValue> sqlvalc_ref = new Ref<SqlValue>(sqlvalc);
			context.fillSqlVar(sqlvalc_ref, false, false, false);
			sqlvalc = sqlvalc_ref.value;

			if (f.isBlob()) {
				boolean is_blob = sqlvalc.var.isBlob;
			}
		} // for

		Logger.getInstance().debug("SQL3SqldaCurrOutput(): <<<<< idx = %1$s",
						idx);

	}

	/**
	 * Always returns 0.
	 */
	public final int placeholder(
			RangeContext rec_ctx, ColumnBinding sqvar, boolean where_mask) {
		return 0;
	}
}
