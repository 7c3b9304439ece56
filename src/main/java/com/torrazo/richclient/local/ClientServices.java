package com.torrazo.richclient.local;

import android.net.Uri;

import com.torrazo.richclient.ClientBase;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.ClientLauncher;
import com.torrazo.richclient.ClientLogSequence;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.cache.CacheFiles;
import com.torrazo.richclient.cache.EncryptedCache;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.dbconfig.DatabaseConfig;
import com.torrazo.richclient.monitor.Base64Codec;
import com.torrazo.richclient.monitor.FileUtils;
import com.torrazo.richclient.monitor.StringScrambler;
import com.torrazo.richclient.monitor.XmlProperties;
import com.torrazo.richclient.repository.sync.RepositorySynchronizer;
import com.torrazo.richclient.runtime.LaunchArgs;
import com.torrazo.richclient.runtime.MGData;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.richclient.sources.SourceManager;
import com.torrazo.richclient.sources.SyncStatus;
import com.torrazo.util.Logger;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * The local client: runs the application from what an earlier connection left on the device (the
 * user information with the server's initial response, the cached sources and the local
 * databases) when the server cannot be reached or is not needed, and keeps that user
 * information.
 */
public class ClientServices extends ClientBase {

	private static final String USER_INFO_FILE = "UserInfo";
	private static final String FILE_VERSION = "1";
	private static final String CDATA_START = "<![CDATA[";
	private static final String CDATA_END = "]]>";

	private static ClientServices instance;

	private final DatabaseConfig databaseConfig = new DatabaseConfig();
	private XmlProperties userInfo;
	private boolean localDisabled;
	private ClientLogSequence offlineChanges;

	private ClientServices() {
	}

	public static synchronized ClientServices getInstance() {
		if (instance == null)
			instance = new ClientServices();
		return instance;
	}

	/**
	 * The databases the local data uses, by name.
	 */
	public DatabaseConfig getDatabaseConfig() {
		return databaseConfig;
	}

	// ---------------------------------------------------------------- start

	/**
	 * True when the application may run locally: offline mode is on in the settings (or it runs
	 * only locally) and preparing found nothing that forbids it.
	 */
	public boolean isLocalEnabled() {
		ClientContext context = ClientContext.getInstance();
		return !localDisabled && (context.isOfflineEnabled() || context.isLocalOnly());
	}

	/**
	 * Reads the user information that a local start needs. Local mode is turned off when there
	 * is none, when it is of another file version, or when an earlier synchronisation left the
	 * sources or the local tables half updated.
	 */
	public void prepareLocal() {
		localDisabled = false;
		SyncStatus status = SourceManager.getInstance().getStatus();
		if (status != null && (status.getInvalidSources() || status.getTablesIncompatible())) {
			Logger.getInstance().logInfo("Local mode disabled: the sources or the local tables were not all updated");
			localDisabled = true;
			return;
		}
		load();
		if (!hasOfflineMessages()) {
			Logger.getInstance().logInfo("Local mode disabled: no user information from an earlier connection");
			localDisabled = true;
		}
	}

	/**
	 * True when a server is set that may be tried: it has a host and is not known to be
	 * unavailable, and the application does not run only locally.
	 */
	public boolean isRemoteCapable() {
		ClientContext context = ClientContext.getInstance();
		if (context.isLocalOnly() || context.isServerUnavailable())
			return false;
		Uri server = context.getServerUri();
		return server != null && server.getHost() != null && server.getHost().length() > 0;
	}

	/**
	 * Starts the application locally from the stored initial response of the server.
	 *
	 * @return false when there is nothing to start from or the start failed
	 */
	public boolean startOffline() {
		if (userInfo == null)
			load();
		if (!hasOfflineMessages()) {
			Logger.getInstance().logInfo("startOffline(): no stored initial response");
			return false;
		}

		ClientLauncher.ClientMode previousMode = ClientLauncher.getMode();
		try {
			applyStoredEncryption();
			String response = getOfflineMessagesXml();
			ClientLauncher.setMode(ClientLauncher.ClientMode.LOCAL);
			ClientContext.online = false;

			ClientContext.getInstance().openContext(response, MGDataManager.getInstance().getCurrentIndex(), new LaunchArgs(), null);
			if (ClientContext.getInstance().getRuntime().getTaskQueue() != null)
				ClientContext.getInstance().getRuntime().getTaskQueue().start();
			return true;
		} catch (Exception e) {
			Logger.getInstance().logException(e, "startOffline() failed");
			ClientLauncher.setMode(previousMode);
			ClientContext.online = true;
			return false;
		}
	}

	/**
	 * Ends the start once the main program runs: the repository changes the server sent are
	 * applied to the local tables, and the user information remembers the program.
	 */
	public void finishStartup() {
		RepositorySynchronizer synchronizer = ClientContext.current().getDataCache().getSynchronizer();
		if (synchronizer != null) {
			synchronizer.commitChanges();
			synchronizer.clearPendingChanges();
			// all changes are applied: the tables fit the sources again
			SyncStatus status = SourceManager.getInstance().getStatus();
			if (status.getTablesIncompatible()) {
				status.setTablesIncompatible(false);
				if (status.getInvalidSources())
					status.save();
				else
					status.reset();
			}
		}

		if (hasUserInfo() && FileUtils.fileOrDirectoryExists(getUserInfoPath())) {
			load();
			userInfo.put("ProgramName", ClientContext.getInstance().getProgramName());
			saveUserInfo();
		}
	}

	// ---------------------------------------------------------------- user information

	/**
	 * True when the client keeps user information for a later local start (offline mode).
	 */
	public boolean hasUserInfo() {
		return ClientContext.getInstance().isOfflineEnabled();
	}

	/**
	 * The file of the user information of this application.
	 */
	public String getUserInfoPath() {
		return CacheFiles.getCacheDirectory() + File.separator + ClientContext.getInstance().getAppName() + "_" + USER_INFO_FILE;
	}

	/**
	 * Reads the user information file; without one (or of another version) it is empty.
	 */
	public void load() {
		String path = getUserInfoPath();
		XmlProperties properties = null;
		if (FileUtils.fileOrDirectoryExists(path)) {
			properties = new XmlProperties(path);
			if (!FILE_VERSION.equals(properties.getValue("FileVersion"))) {
				Logger.getInstance().logInfo("User information of another version is ignored: " + path);
				properties = null;
			}
		}
		userInfo = properties != null ? properties : new XmlProperties();
	}

	/**
	 * Deletes the user information, e.g. when the server refused the user.
	 */
	public void clearUserInfo() {
		FileUtils.deleteFile(getUserInfoPath());
		userInfo = new XmlProperties();
	}

	/**
	 * The program that the stored user information was made for.
	 */
	public String getPreviousProgramName() {
		if (userInfo == null)
			load();
		String name = userInfo.getValue("ProgramName");
		return name != null ? name : "";
	}

	/**
	 * The stored initial response, readable: taken out of its CDATA section or decrypted.
	 */
	public String getUserInfoContent() {
		if (userInfo == null)
			load();
		String stored = userInfo.getValue("InitialResponse");
		if (stored == null)
			return null;
		String value = stored.trim();
		if (value.startsWith(CDATA_START) && value.endsWith(CDATA_END))
			return stripNewlines(value.substring(CDATA_START.length(), value.length() - CDATA_END.length()));
		if ("Y".equals(userInfo.getValue("DisableEncryption")))
			return stripNewlines(value);
		try {
			applyStoredEncryption();
			byte[] encrypted = Base64Codec.decodeBytes(value.getBytes("US-ASCII"));
			byte[] plain = EncryptedCache.getInstance().decrypt(encrypted);
			return new String(plain, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Replaces the stored initial response with the given one (already in its stored form) and
	 * saves the file, keeping its time stamp (the server group).
	 */
	public void setUserInfoContent(String content) {
		if (userInfo == null)
			load();
		userInfo.put("InitialResponse", content);
		saveUserInfo();
	}

	private void saveUserInfo() {
		String path = getUserInfoPath();
		String stamp = FileUtils.fileOrDirectoryExists(path) ? FileUtils.getFileTimestamp(path) : null;
		userInfo.put("FileVersion", FILE_VERSION);
		userInfo.save(path);
		if (stamp != null)
			FileUtils.setFileTimestamp(path, stamp);
	}

	private static String stripNewlines(String text) {
		String result = text;
		if (result.startsWith("\n"))
			result = result.substring(1);
		if (result.endsWith("\n"))
			result = result.substring(0, result.length() - 1);
		return result;
	}

	/**
	 * Sets the cache's key from the user information when the cache has none yet, so that the
	 * stored response and the cached sources can be read without the server.
	 */
	private void applyStoredEncryption() throws UnsupportedEncodingException {
		EncryptedCache cache = EncryptedCache.getInstance();
		if ("Y".equals(userInfo.getValue("DisableEncryption"))) {
			if (!cache.hasEncryptionKey())
				cache.setEncryption(false, null);
			return;
		}
		String scrambled = userInfo.getValue("EncryptionKey");
		if (scrambled != null && scrambled.length() > 1 && !cache.hasEncryptionKey()) {
			String key = StringScrambler.unscramble(scrambled, 0, scrambled.length() - 1);
			cache.setEncryption(true, key.getBytes("ISO-8859-1"));
		}
	}

	// ---------------------------------------------------------------- offline messages

	/**
	 * True when there is a stored initial response to start from.
	 */
	public boolean hasOfflineMessages() {
		if (userInfo == null)
			load();
		String stored = userInfo.getValue("InitialResponse");
		return stored != null && stored.trim().length() > 0;
	}

	/**
	 * The stored initial response of the server, readable.
	 */
	public String getOfflineMessagesXml() {
		return getUserInfoContent();
	}

	// ---------------------------------------------------------------- files

	/**
	 * The bytes of a cached file, decrypted when asked; null when it is not cached.
	 */
	public byte[] readFile(String fileName, boolean decrypt) {
		EncryptedCache cache = EncryptedCache.getInstance();
		byte[] bytes = cache.readBytes(fileName);
		if (bytes == null || !decrypt)
			return bytes;
		try {
			return cache.decrypt(bytes);
		} catch (IllegalStateException e) {
			// the file was stored unencrypted
			return bytes;
		}
	}

	// ---------------------------------------------------------------- the client

	@Override
	public void connect() {
		load();
		ClientContext.online = false;
	}

	/**
	 * Without a server the request is kept: its tasks and commands (the user's events and the
	 * records' changes) and the changes go to the offline log that is sent once the server is
	 * reached again, the records' changes go to the local database, and the queued local work
	 * runs now.
	 */
	@Override
	public void dispatch(TaskCommandMode mode, ConnectionPhase phase, ArgumentList args) {
		StringBuilder changes = new StringBuilder();
		changes.append(ClientContext.getInstance().getEventStore().getChanges());
		changes.append(ClientContext.getInstance().getFieldStore().getChanges());
		if (changes.length() > 0)
			changes.insert(0, "<changes>").append("</changes>");
		if (mode != TaskCommandMode.NO_TASKS_OR_COMMANDS)
			changes.insert(0, ClientContext.getInstance().getTaskXml(mode == TaskCommandMode.TASKS_AND_COMMANDS));
		if (changes.length() > 0 && ClientContext.getInstance().isOfflineEnabled()) {
			if (offlineChanges == null || offlineChanges.isDeactivated())
				offlineChanges = new ClientLogSequence(Long.valueOf(getSequence()));
			offlineChanges.write(changes.toString());
		}
		// the records' changes go to the local data sources of their tasks
		for (int i = 0; i < MGDataManager.getInstance().count(); i++) {
			MGData data = MGDataManager.getInstance().getData(i);
			for (int j = 0; data != null && !data.isClosed() && j < data.getTaskCount(); j++) {
				Task task = data.getTask(j);
				if (task.getDataSourceSpecs().isEmpty())
					continue;
				task.getTransactionHandler().executeLocal();
				// the local command leaves its current record to be selected again
				DataView records = (DataView) task.getDataView();
				if (records.getCurrRec() != null)
					records.setCurrentRecord(records.getCurrRec());
			}
		}
		sequence++;
		if (ClientContext.getInstance().getRuntime().getTaskQueue() != null)
			ClientContext.getInstance().getRuntime().getTaskQueue().runPending();
	}

	/**
	 * The readable local copy of a cached file, or null when it is not cached.
	 */
	@Override
	public String fetchFile(String fileName, Task task, boolean allowWriteLock) {
		String path = CacheFiles.resolveCachePath(fileName);
		return path != null && FileUtils.fileOrDirectoryExists(path) ? path : null;
	}

	@Override
	public byte[] readBytes(String fileName, boolean concealmentOk) {
		return readFile(fileName, concealmentOk);
	}
}
