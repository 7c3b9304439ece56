/*
 * Takes its conditions live from the data view: ranges from getDcValues and locates from
 * getDcRecords. The empty lists made by the superclass constructor are never used, because both
 * getters are overridden.
 */
package com.torrazo.richclient.engine.data.locate.provider;

import com.torrazo.richclient.datacache.DcDataView;
import com.torrazo.richclient.engine.dataview.locate.request.DcRequestKind;
import com.torrazo.richclient.value.model.Range;
import com.torrazo.unipaas.management.data.FieldsContainer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Provides the conditions the data view holds for its fields: its range list and its locate
 * list.
 */
public class FieldValueProvider extends DcValueProvider {
	/**
	 * May be null, and then both condition lists are empty.
	 */
	private final DcDataView dataView;
	private final FieldsContainer fields;

	public FieldValueProvider(DcDataView dataView, FieldsContainer fields) {
		this.dataView = dataView;
		this.fields = fields;
	}

	public DcDataView getDataView() {
		return dataView;
	}

	public FieldsContainer getFields() {
		return fields;
	}

	@Override
	protected List<Range> getRanges() {
		// Returns the view's own list, not a copy. A null view or list gives a new empty list on
		// each call.
		return dataView != null && dataView.getDcValues() != null ? dataView.getDcValues() : new ArrayList<Range>();
	}

	@Override
	protected List<Range> getLocates() {
		return dataView != null && dataView.getDcRecords() != null ? dataView.getDcRecords() : new ArrayList<Range>();
	}

	@Override
	public List<Range> fetchValues(EnumSet<DcRequestKind> kinds) {
		// Only delegates, so selection and ordering follow the superclass.
		return super.fetchValues(kinds);
	}
}
