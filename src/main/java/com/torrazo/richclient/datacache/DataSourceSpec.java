/*
 * Describes one data source a task uses: its definition, its access mode, the index of the
 * expression naming it, and whether it is in use now. It is filled from named attributes through
 * applyAttributes. A dataSourceIdentifier attribute looks the definition up in the client's source
 * cache, and the other known keys set the expression index and the access mode.
 */
package com.torrazo.richclient.datacache;

import com.prirara.java.elemnts.NamedValues;
import com.prirara.java.elemnts.NamedValuesList;
import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.datasource.Column;
import com.torrazo.richclient.datasource.DataSource;
import com.torrazo.richclient.datasource.DataSourceId;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.IntParser;
import com.torrazo.util.StringUtils2;
import com.torrazo.util.db.AccessMode;

public class DataSourceSpec {
  private int tableId;
  private DataSource dataSource;
  private AccessMode accessMode;
  private boolean enabled = true;

  public int getTableId() {
    return tableId;
  }

  public AccessMode getAccessMode() {
    return accessMode;
  }

  public DataSource getDataSource() {
    return dataSource;
  }

  public boolean hasDataSource() {
    return dataSource != null;
  }

  /**
   * @return false for a data source the task does not use now
   */
  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * @return the index of the task expression that gives the data source's name ("tableNameExp"),
   *         0 or below when the definition's name is used
   */
  public int getNameIndex() {
    return tableId;
  }

  /**
   * @return the definition of the data source
   */
  public DataSource getDefinition() {
    return dataSource;
  }

  /**
   * @return the columns of the data source
   */
  public java.util.List<Column> getColumns() {
    // Without a definition, a new empty list is returned on each call, so columns added to it are
    // not kept.
    return dataSource != null ? dataSource.columns : new java.util.ArrayList<Column>();
  }

  public DataSourceSpec() {
  }

  public DataSourceSpec(DataSource resource, AccessMode access) {
    dataSource = resource;
    accessMode = access;
  }

  /**
   * Every name is passed with all its values joined into one string; names that applyAttribute
   * does not know are skipped.
   */
  public void applyAttributes(NamedValuesList preference) {
    for (NamedValues current : preference) {
      String name = current.getName();
      applyAttribute(name, preference.getJoinedValues(name));
    }
  }

  /**
   * Returns true when the key is one of the three it handles, and false otherwise, leaving the
   * fields unchanged.
   */
  protected boolean applyAttribute(String key, String value) {
    if (key.equals("tableNameExp")) {
      Ref<Integer> rvalue = new Ref<Integer>(0);
      IntParser.parse(value, rvalue);
      tableId = rvalue.value;

    } else if (key.equals("access")) {
      // Only the first character of the value selects the access mode.
      accessMode = AccessMode.fromChar(value.charAt(0));
    } else if (key.equals("dataSourceIdentifier")) {
      parseDataSourceIdentifier(value);
    } else {
      return false;
    }
    return true;
  }

  // value has the form "<sourceId>,<sequence>"
  private void parseDataSourceIdentifier(String value) {
    // For "12,3" the source id is 12 and the sequence is 3; the assertion requires at least two
    // parts, and any parts after the second are ignored.
    String pair[] = StringUtils2.splitOn(value, ",");
    GeneralUtils.assertTrue(pair.length > 1);
    Ref<Integer> tempRef = new Ref<Integer>(0);
    IntParser.parse(pair[0], tempRef);
    int sourceId = tempRef.value;
    Ref<Integer> tempRef2 = new Ref<Integer>(0);
    IntParser.parse(pair[1], tempRef2);
    int sequence = tempRef2.value;
    DataSourceId dataSourceId = new DataSourceId();
    dataSourceId.setSourceId(sourceId);
    dataSourceId.setSequence(sequence);
    // The definition is replaced by whatever the source cache finds for this id.
    dataSource = ClientContext.getInstance().getTracker().getSourceCache().getSources().find(dataSourceId);
  }
}
