/*
 * Fetches the source files of an application and swaps in new copies in two steps. In remote mode,
 * readSource asks the server session for each file with cache flags. A fresh copy is written to a
 * temporary cache file and its name is queued in pendingSources. Otherwise the name goes straight
 * into the table store. commit2 later renames the queued temp files over the real cache files,
 * guarded by SyncStatus flags that persist until the swap finishes. A source name may carry
 * "|alias" after URL-decoding. The part before the bar selects the cache file, and the alias is
 * used as the file timestamp.
 */
package com.torrazo.richclient.sources;

import android.util.Xml;

import com.prirara.java.elemnts.TextUtils;
import com.torrazo.http.UrlCodec;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.ClientLauncher;
import com.torrazo.richclient.cache.CacheFiles;
import com.torrazo.richclient.cache.EncryptedCache;
import com.torrazo.richclient.cache3.ResponseCache;
import com.torrazo.richclient.data.ApplicationException;
import com.torrazo.richclient.data.SourcesTable;
import com.torrazo.richclient.local.data.LocalDataManager;
import com.torrazo.richclient.monitor.FileUtils;
import com.torrazo.richclient.session.ServerSession;
import com.torrazo.sql.SqliteGateway;
import com.torrazo.util.ErrorCodes;
import com.torrazo.util.Logger;

import java.util.ArrayList;

public class SourceManager {
	/**
	 * Created on the first getInstance call and shared after that.
	 */
	private static SourceManager instance = null;
	/**
	 * Names waiting for commit2 to rename their temp files; commit2 does not empty it,
	 * clearPending does.
	 */
	private ArrayList<String> pendingSources = new ArrayList<String>();
	/**
	 * Once disable has been called, readSource takes the local branch even in remote mode.
	 */
	private boolean enabled = true;
	private SyncStatus status;
	private SourcesTable tableStore;
	private LocalDataManager dataSourceManager;
	
	public SyncStatus getStatus() {
		return status;
	}

	private void setStatus(SyncStatus status) {
		this.status = status;
	}
	
	public SourcesTable getTableStore() {
		return tableStore;
	}

	private void setTableStore(SourcesTable tableStore) {
		this.tableStore = tableStore;
	}

	/**
	 * The gateway to the local databases, through which the local data operations run.
	 */
	public SqliteGateway getGateway() {
		return SqliteGateway.getInstance();
	}

	/**
	 * Synchronized so the manager is created only once over the shared gateway.
	 */
	public synchronized LocalDataManager getDataSourceManager() {
		if (dataSourceManager == null)
			dataSourceManager = new LocalDataManager(getGateway());
		return dataSourceManager;
	}

	private SourceManager() {
		setStatus(new SyncStatus()); //active source status before synchronizing
		
		setTableStore(new SourcesTable());
	}
	
	public static SourceManager getInstance() {
		if (instance == null) {
			instance = new SourceManager();
		}
		
		return instance;
	}
	
	public byte[] readSource(String name, boolean isEncrypted) {
		return readSource(name, isEncrypted,true);
	}
	
	public byte[] readSource(String name, boolean isEncrypted, boolean isCached) {
		byte[] ret;
		Logger.getInstance().writeDevToLog(true, "ReadSource():>>>>> ");
		if (enabled && (ClientLauncher.getMode() == ClientLauncher.ClientMode.REMOTE)) {
			ResponseCache.CacheFlags cacheFlags = ResponseCache.getInstance().new CacheFlags();
			cacheFlags.setUpdateCache(false);
			cacheFlags.setUseCache(isEncrypted);
			// The cache flags object is also read after the request: a stale result decides below
			// whether the file is queued for commit.
			cacheFlags.setCacheHit(isCached);
			
			ret = ServerSession.getInstance().requestBytesWithOptions(name, null, null, false, cacheFlags);
			
			if (!cacheFlags.isCacheStale()) {			
				// save to the cache
				saveSource(name, ret);
				pendingSources.add(name); // add to the pending sources
			}
			else {
				// A stale cache result writes no temp file; the name is recorded as available at
				// once.
				getTableStore().add(name);
			}	
			
			
			if (isEncrypted) {
				ret = EncryptedCache.getInstance().decrypt(ret);
			}
			
		}
		else {
			// if file to be decrypted 
			if (isEncrypted) {
				ret = ClientLauncher.fetchBytes(name,true);
			}
			else {
				if (!EncryptedCache.getInstance().isCached(name)) {
					// An unencrypted file is not read here: it must already be in the cache, and
					// then null is returned.
					throw new ApplicationException("Some of the required files are missing. Please restart the application when connected to the network.");
				}
				else{
					ret=null;
				}
				
			}
			
			getTableStore().add(name);
		}			
		
		Logger.getInstance().writeDevToLog(true, "ReadSource():<<<< ");
		return ret;
	}
	
	public void commit2() {
		Logger.getInstance().writeDevToLog(true, "Commit():>>>> ");
		// set active state of data source before synchronizing
		getStatus().setInvalidSources(true);
		getStatus().save();
				
		boolean success = true;
		
		// replace sources from temporal files
		for (String strSourceName : pendingSources) {
			String tmpFile = tempName(sourceName(strSourceName));
			String tmpFilePath = EncryptedCache.getInstance().toCachePath(tmpFile);
			
			String sourceFilePath = EncryptedCache.getInstance().toCachePath(sourceName(strSourceName));
							
			String alias = getAlias(strSourceName);
			
			// A temp file that is missing, or whose timestamp differs from the alias, is skipped
			// without counting as a failure.
			if (isUpToDate(tmpFilePath, alias)) {
				Logger.getInstance().writeDevToLog(true, "commit(): renaming %1$s", tmpFile);
				success = FileUtils.renameFile(tmpFilePath, sourceFilePath);				
				if (success) {
					if(alias != null){
						FileUtils.setFileTimestamp(sourceFilePath, alias);
					}
					getTableStore().add(strSourceName); // add to the table store
				}
				else {
					// The first failed rename stops the loop, so later pending files keep their
					// temp copies.
					break;
				}
			}
		}
		
		if (!success) {
			String errMsg = getStatus().getTablesIncompatible() ? ClientContext.getInstance().getMessageString(ErrorCodes.TABLES_INCOMPATIBLE) : ClientContext.getInstance().getMessageString(ErrorCodes.SOURCES_UPDATE_FAILED);
			// The status file is not reset on this path, so the flags stay saved.
			throw new ExecutionException(errMsg, null);
		}
		
		// Reached only when every attempted rename succeeded. It clears both flags and deletes the
		// status file.
		getStatus().reset();
		
		Logger.getInstance().writeDevToLog(true, "Commit():<<<< ");
	}	
	
	public void clearPending() {
		pendingSources.clear();
	}
	
	public void disable() {
		enabled = false;
	}
	
	private String tempName(String fileName) {
		// The insertion point is the first dot in the whole path, so a dot in a directory name is
		// chosen before the extension's.
		return TextUtils.insertAt(fileName, fileName.indexOf('.'), "_tmp");
	}
	
	private String sourceName(String fileName) {
		String serverFileName = UrlCodec.decode(fileName, Xml.Encoding.UTF_8);
		return CacheFiles.getCacheKeyPath(serverFileName.split("\\|")[0]);				
	}
	
	private String getAlias(String fileName) {
		String decodedFileName = UrlCodec.decode(fileName, Xml.Encoding.UTF_8);
		String[] parts = decodedFileName.split("\\|");
		
		// Only exactly two bar-separated parts give an alias: "f.xml|123" gives "123", while
		// "f.xml" and "a|b|c" give null.
		if (parts.length == 2) {
			return parts[1];
		}
		
		return null;
	}
	
	private boolean isUpToDate(String tmpFilePath, String alias) {
		boolean result = false;
		
		result = FileUtils.fileOrDirectoryExists(tmpFilePath);
		
		try
		{
			// Both conditions must hold to test the timestamp. Without an alias, the file's
			// existence alone decides.
			if (FileUtils.fileOrDirectoryExists(tmpFilePath) && (alias != null))
			{
				String fileTimestamp = FileUtils.getFileTimestamp(tmpFilePath);
				if (!FileUtils.hasSameTimestamp(fileTimestamp, alias))
					result = false;
			}
		} 
		catch (Exception e)
		{
			Logger.getInstance().writeErrorToLog(e.getMessage());
			throw e;
		}
		
		return result;
	}
	
	// saves the source to a temporary cache file
	private void saveSource(String name, byte[] source) {
		// save to the cache
		String fileName = tempName(sourceName(name));
		String alias = getAlias(name);
		EncryptedCache.getInstance().writeEntry(fileName, source, alias);
	}
}
