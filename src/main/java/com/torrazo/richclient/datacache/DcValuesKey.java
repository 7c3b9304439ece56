/*
 * Key for the DC view's cached values. Two keys match when they share the same data source id
 * object, the same control index and range lists that ListComparator judges equal, and hashCode
 * mixes the same three parts.
 */
package com.torrazo.richclient.datacache;

import com.torrazo.richclient.engine.data.locate.provider.DcValueProvider;
import com.torrazo.richclient.engine.dataview.locate.request.DcRequestKind;
import com.torrazo.richclient.value.model.Range;
import com.torrazo.richclient.datasource.DataSourceId;
import com.torrazo.util.HashCodeBuilder;
import com.torrazo.util.ListComparator;

import java.util.EnumSet;
import java.util.List;

public class DcValuesKey {
  DataSourceId dataView;
  List<Range> rows;
  ListComparator<List<Range>> cache;
  int index;

  public DcValuesKey(DataSourceId dataSourceId, DcValueProvider valueProvider, int controlIndex) {
    dataView = dataSourceId;
    // The ranges are fetched from the provider once, when the key is built.
    rows = valueProvider.fetchValues(EnumSet.of(DcRequestKind.RANGE));
    cache = new ListComparator<List<Range>>();
    index = controlIndex;
  }

  @Override
  public boolean equals(Object other) {
    boolean result = false;
    if (other != null && other instanceof DcValuesKey) {
      DcValuesKey key = (DcValuesKey) other;
      result = dataView == key.dataView && index == key.index && cache.isEqual(rows, key.rows);
    }
    return result;
  }

  @Override
  public int hashCode() {
    HashCodeBuilder builder = new HashCodeBuilder();
    builder.append(dataView).append(index).append(cache.hashOf(rows));
    return builder.build();
  }
}
