/*
 * Keeps the list of open DcDataViews under its own lock and finds data sources through the
 * client's data cache loader; getSourceCache and getSources return the context itself.
 */
package com.torrazo.richclient.dataview;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.datacache.DcDataView;
import com.torrazo.richclient.datasource.DataSource;
import com.torrazo.richclient.datasource.DataSourceId;

import java.util.ArrayList;
import java.util.List;

/**
 * The context the cursor data views of the client share: the data sources (tables) of the local
 * repository they read, and the views open on them.
 */
public class DataViewContext {
	private final List<DcDataView> views = new ArrayList<DcDataView>();

	public DataViewContext() {
	}

	/**
	 * @return the cache of the data sources (this context)
	 */
	public DataViewContext getSourceCache() {
		return this;
	}

	/**
	 * @return the data sources (this context)
	 */
	public DataViewContext getSources() {
		return this;
	}

	/**
	 * @return the data source with the given id in the local repository, or null
	 */
	public DataSource find(DataSourceId id) {
		if (id == null)
			return null;
		// Looks the table up through the ClientContext singleton's data cache, so that context
		// must be set up before find is called with a non-null id.
		return ClientContext.getInstance().getDataCache().getDbhLoader().getTable(id);
	}

	public synchronized void register(DcDataView view) {
		if (!views.contains(view)) {
			views.add(view);
			// A view already in the list by equals is not added again. A new view gets the index
			// it was added at, e.g. the third view gets 2.
			view.setViewIndex(views.size() - 1);
		}
	}

	public synchronized void unregister(DcDataView view) {
		views.remove(view);
	}

	public synchronized List<DcDataView> getViews() {
		return new ArrayList<DcDataView>(views);
	}
}
