/*
 * Picks which client object serves a request and runs client startup. getClient,
 * getClientForChannel and getClientForContext choose between the local ClientServices and the
 * remote ServerSession from the static mode, the root default task or the task's main flag.
 * startClient creates the encrypted cache and works out whether local and remote work are
 * possible. It installs a no-op error handler while local work is enabled, then either starts
 * offline at once or tries a server handshake, falling back to an offline start if that fails. The
 * table store is marked busy during startup, and the communication error handler is restored at
 * the end.
 */
package com.torrazo.richclient;

import com.torrazo.richclient.argument.Operation;
import com.torrazo.richclient.cache.CacheFiles;
import com.torrazo.richclient.cache.EncryptedCache;
import com.torrazo.richclient.cache3.ResponseCache;
import com.torrazo.richclient.sources.ExecutionException;
import com.torrazo.richclient.sources.SourceManager;
import com.torrazo.richclient.error.CommErrorHandler;
import com.torrazo.richclient.error.ErrorCollector;
import com.torrazo.richclient.error.NoOpErrorHandler;
import com.torrazo.richclient.local.ClientServices;
import com.torrazo.richclient.monitor.LogScope;
import com.torrazo.richclient.session.RowAbortException;
import com.torrazo.richclient.session.ServerSession;
import com.torrazo.richclient.runtime.DefaultTaskHandler;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.richclient.runtime.TaskHandler;
import com.torrazo.unipaas.management.task.TaskId;
import com.torrazo.util.Logger;
import com.torrazo.util.enums.SyncState;

import java.io.UnsupportedEncodingException;

/***
 * Client launcher
 */
public class ClientLauncher {
	/**
	 * Only LOCAL routes getClient to ClientServices; UNINITIALIZED and REMOTE both go to
	 * ServerSession.
	 */
	public enum ClientMode {
		UNINITIALIZED, REMOTE, LOCAL
	}

	private static ClientMode mode = ClientMode.UNINITIALIZED;

	public static ClientBase getClient() {
		if (mode == ClientMode.LOCAL) {
			// Each call in LOCAL mode registers a new DefaultTaskHandler before returning the
			// local client.
			ClientContext.getRuntime().registerService(TaskHandler.class, new DefaultTaskHandler());
			return ClientServices.getInstance();
		} else {
			return ServerSession.getInstance();
		}
	}

	public static byte[] fetchBytes(String path, boolean concealmentOK) {
		return getClient().readBytes(path, concealmentOK);
	}

	public static ClientBase getClientForTask(Operation oprd) {
		// A program call is routed by the channel in the operation's result; any other operation
		// goes by its task's client.
		return (oprd.isProgramCall() ? getClientForChannel(oprd.getResult())
				: getClientForContext(oprd.getTask()));
	}

	public static ClientBase getClientForChannel(TaskId taskId) {
		// A task id contained in the root's default task is served locally.
		if (ClientContext.getRuntime().getTaskTree().getRoot().getDefaultTask().contains(taskId)) {
			return ClientServices.getInstance();
		} else {
			return ServerSession.getInstance();
		}
	}

	/***
	 * get the client object used to exec the given task
	 * 
	 * @param task
	 * @return
	 */
	public static ClientBase getClientForContext(Task task) {
		// The main task always goes to the server session, whatever client the task holds.
		if (task.isMainFlag()) {
			return ServerSession.getInstance();
		} else {
			return task.getClient();
		}
	}

	/***
	 * get the client object that runs the named program (task id or name); the
	 * default client when no such task is loaded
	 */
	public static ClientBase getInstance(String programName) {
		Task task = MGDataManager.getInstance().getTaskById(programName);
		// A second lookup by trimmed name runs only when the id lookup fails; a null name skips it
		// and falls back to getClient().
		if (task == null && programName != null)
			task = (Task) MGDataManager.getInstance().findTaskInfo(programName.trim());
		return task != null ? getClientForContext(task) : getClient();
	}

	public static ClientMode getMode() {
		return mode;
	}

	public static void setMode(ClientMode mode) {
		ClientLauncher.mode = mode;
	}

	/***
	 * start the client
	 * 
	 */
	public static boolean startClient() throws Exception {
		EncryptedCache.createInstance();

		// Local startup is considered only when local work is enabled and the runtime is not
		// local-only.
		boolean isLocalEnabled = ClientServices.getInstance().isLocalEnabled()
				&& !ClientContext.getRuntime().isLocalOnly();
		boolean isRemoteEnabled = false;
		boolean res = false;

		if (isLocalEnabled) {
			ClientServices.getInstance().prepareLocal();
			// Read again after prepareLocal so that any change it makes to local availability is
			// seen.
			isLocalEnabled = ClientServices.getInstance().isLocalEnabled();

			if (isLocalEnabled) {
				// Remote capability is checked only while local work is still enabled; otherwise
				// it stays false and the handshake branch runs.
				isRemoteEnabled = ClientServices.getInstance().isRemoteCapable();
			}
		}

		// setup error handler
		ResponseCache.getInstance().setErrorHandler(
				ClientServices.getInstance().isLocalEnabled() ? new NoOpErrorHandler() : new CommErrorHandler());

		LogScope logScope = Logger.getInstance().beginScope();

		if (CacheFiles.isPackageUpdated() && CacheFiles.hasCacheListAsset()) {
			CacheFiles.copyAssetsDirectory("cache");
			CacheFiles.extractCacheList();
		}

		// For example, local on and remote off starts offline directly, while local off, or local
		// and remote both on, goes to the handshake.
		if (isLocalEnabled && !isRemoteEnabled) {
			// local mode without a server: start offline right away
			res = startOffline();
		} else {
			try {
				SourceManager.getInstance().getTableStore().setBusy(true);

				// An unreachable server throws into the catch below, so it takes the same offline
				// fallback as a failed handshake.
				if (ClientContext.getRuntime().isServerUnavailable()) {
					((ErrorCollector) ClientContext.getRuntime().getService(ErrorCollector.class)).startCollecting();
					ServerSession.getInstance().setSyncState(SyncState.INACCESSIBLE_WEB_SERVER);
					throw new RowAbortException("Cannot access the server.");
				}
				res = ServerSession.getInstance().performHandshake();

				((ErrorCollector) ClientContext.getRuntime().getService(ErrorCollector.class)).stopCollecting();

			} catch (Exception e) {
				// for Abort command from server
				if (e instanceof ExecutionException) {
					// An ExecutionException is rethrown at once, with no offline fallback.
					throw e;
				}

				if (isRemoteEnabled) {
					ServerSession.getInstance().setSyncState(SyncState.UNSYNCHRONIZED_META_DATA);
				}

				Logger.getInstance().logInfo("Failed connecting to the server: " + e.getMessage());

				if (ClientServices.getInstance().isLocalEnabled()) {
					if (Logger.getInstance().getLevel().compareTo(Logger.LogLevel.NONE) > 0)
						Logger.getInstance().stopTracing();
					else
						Logger.getInstance().startTracing();

					Logger.getInstance().flush();

					Logger.getInstance().logInfo("Attempting to start locally (Offline mode)");
					res = ClientServices.getInstance().startOffline();
				}

				// res stays false when local work is not enabled or the offline start failed, so
				// the original exception propagates.
				if (!res) {
					Logger.getInstance().logInfo("Cannot start locally. Terminating client.");
					throw e;
				}
			} finally {
				// Runs on success and failure alike, clearing the busy flag and closing the log
				// scope.
				if (Logger.getInstance().isTracing()) {
					Logger.getInstance().stopTracing();
				}

				SourceManager.getInstance().getTableStore().setBusy(false);
				logScope.close();
			}
		}

		// Startup is finished only once the current channel belongs to the root's default task.
		if (getClient().isChannelReady())
			ClientServices.getInstance().finishStartup();

		// When startup is completed, restore the communication error handler.
		ResponseCache.getInstance().setErrorHandler(new CommErrorHandler());

		return res;
	}

	/**
	 * Marks the table store busy like the handshake path, but sets the sync state only when the
	 * offline start succeeds.
	 */
	private static boolean startOffline() throws UnsupportedEncodingException {
		SourceManager.getInstance().getTableStore().setBusy(true);
		((ErrorCollector) ClientContext.getRuntime().getService(ErrorCollector.class)).startCollecting();

		Logger.getInstance().logInfo("Attempting to start locally (Offline mode)");

		boolean res = ClientServices.getInstance().startOffline();
		if (res)
			ServerSession.getInstance().setSyncState(SyncState.SKIPPED_CONNECTION_TO_SERVER);
		else
			Logger.getInstance().logInfo("Cannot start locally. Terminating client.");

		if (Logger.getInstance().isTracing()) {
			Logger.getInstance().stopTracing();
		}

		SourceManager.getInstance().getTableStore().setBusy(false);

		return res;
	}
}
