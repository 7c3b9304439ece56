/*
 * Application singleton that everything else reaches through getInstance(). onCreate sets the
 * instance and builds the HTTP clients, the logger and the filter. SplashScreenActivity then calls
 * startClient(), which runs the client on its own thread. That thread registers the managers and
 * services, starts the client, processes events of the current MGData until they end, and finally
 * finishes MainAct on the UI thread. requestPermission blocks the client thread on
 * g_PermissionMutex until the permission answer is handed back.
 */
package com.torrazo.core;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;

import androidx.core.content.FileProvider;

import com.prirara.java.elemnts.HttpClientManager;
import com.torrazo.controls.MyForm;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.ClientLauncher;
import com.torrazo.richclient.error.ErrorCollector;
import com.torrazo.richclient.error.ErrorReporter;
import com.torrazo.richclient.runtime.MGData;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.GuiCommands;
import com.torrazo.unipaas.gui.GuiValueHolder;
import com.torrazo.unipaas.gui.low.Filter;
import com.torrazo.unipaas.management.events.ActionManager;
import com.torrazo.util.ErrorCodes;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.Logger;
import com.torrazo.util.PermissionUtils;
import com.torrazo.util.state.ExecutionState;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The application: a singleton through getInstance(). It holds what the activities and the client
 * thread share (the current activity, the open forms and windows, the mutexes of their hand-overs,
 * the HTTP clients), and the client thread, which runs ClientLauncher.startClient().
 */
public class CoreApplication extends Application {
	/**
	 * Request code passed with every permission request made by requestPermission.
	 */
	private static final int PERMISSION_REQUEST = 201;

	/**
	 * Null until onCreate runs; getInstance() returns this field.
	 */
	private static CoreApplication instance;

	public Activity currentActivity;
	public SplashScreenActivity MainAct;
	public Dialog currentDialog;

	public final ArrayList<EmptyWindow> g_Windows = new ArrayList<EmptyWindow>();
	public final ArrayList<MyForm> g_Forms = new ArrayList<MyForm>();
	public Integer g_FormNumber = 0;
	public int g_openForms;

	public final Object g_CreateFormMutex = new Object();
	public final Object g_CameraCropMutex = new Object();
	public final Object g_GalleryMutex = new Object();
	public final Object g_PermissionMutex = new Object();

	public GuiValueHolder g_mg_value = new GuiValueHolder();
	public ValueCallback<Uri[]> FilePathCallback;
	public Intent chooserIntent;
	/**
	 * Shared 16 * 1024 = 16384 byte buffer.
	 */
	public final byte[] g_tempByteArray = new byte[16 * 1024];

	public HttpClientManager g_HttpRequester;
	public OkHttpClient g_OkhttpClient;

	private Filter filter;
	private int defaultTextBoxColor;
	private int defaultLabelColor;
	private Thread clientThread;

	public static CoreApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		g_HttpRequester = new HttpClientManager();
		g_HttpRequester.createClient();
		// Fails a connection that takes longer than 5 seconds to open.
		g_OkhttpClient = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).build();

		// The log goes to the app's cache folder at the client's configured log level.
		Logger.getInstance().init(getCacheDir().getPath(), ClientContext.getInstance().getLogLevel(), null, false);
		filter = new Filter();
	}

	/**
	 * Starts the client thread, which runs ClientLauncher.startClient(); the launcher activity calls
	 * this once it is created, so the client has an activity to measure the screen with.
	 */
	public synchronized void startClient() {
		// Synchronized together with this check, so repeated calls, for example from a recreated
		// splash activity, never start a second client thread.
		if (clientThread != null)
			return;
		clientThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The event, action and data managers and the error services are registered
					// before ClientLauncher.startClient() runs.
					ClientManager.setEventManager(ClientContext.getInstance().getEnvironment());
					ClientManager.setActionManager(new ActionManager());
					ClientManager.setDataSource(MGDataManager.getInstance());
					ClientContext.getRuntime().registerService(ErrorReporter.class, new ErrorReporter());
					ClientContext.getRuntime().registerService(ErrorCollector.class, new ErrorCollector());
					ClientContext.getInstance().setExecutionState(ExecutionState.INITIALIZING);
					ClientLauncher.startClient();
					// then the client handles the events of the user's actions until the main program ends
					ClientContext.getInstance().setExecutionState(ExecutionState.EXECUTING);
					MGData main = MGDataManager.getInstance().getCurrentMGData();
					// With no current MGData, no events are processed and the thread goes straight
					// on to finish the app.
					if (main != null)
						ClientContext.getInstance().getEventsManager().processAll(main);
				} catch (Exception e) {
					// The failure is logged with its full stack trace and its message is shown.
					// Control then falls through to the same ending as a normal exit.
					Logger.getInstance().error("The client stopped: " + android.util.Log.getStackTraceString(e));
					// the error that ended the client (a failed start) is shown
					GuiCommands.showMessage(null, ClientContext.getInstance().getString(ErrorCodes.ERROR_TITLE), e.getMessage(), 16);
				}
				// the main program has ended, or the client stopped: the app ends
				MainAct.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MainAct.finish();
					}
				});
			}
		}, "client");
		// Registered as the work thread before start(), so the registration is in place before any
		// of the thread's code runs.
		GeneralUtils.setWorkThread(clientThread);
		clientThread.start();
	}

	public Filter getFilter() {
		return filter;
	}

	/**
	 * Asks the user for a permission from the client thread and waits for the answer, which
	 * EmptyWindow.onRequestPermissionsResult hands over through g_PermissionMutex. On the UI
	 * thread, or with no activity to ask from, only a permission already granted counts.
	 */
	public boolean requestPermission(String permission) {
		// A permission already granted returns true without asking and from any thread.
		if (PermissionUtils.hasPermission(this, permission))
			return true;
		Activity activity = currentActivity;
		// Waiting on the UI thread would block the very thread that delivers the answer, so there
		// it only reports false.
		if (activity == null || Looper.myLooper() == Looper.getMainLooper())
			return false;

		synchronized (g_PermissionMutex) {
			// Reset before asking, so an earlier answer is never returned for this request.
			g_mg_value.permissionGranted = false;
			// The request is made while holding the mutex. The answer's notify must take the same
			// lock, so it cannot arrive before wait() has released it.
			PermissionUtils.requestPermissions(activity, new String[] { permission }, PERMISSION_REQUEST);
			try {
				g_PermissionMutex.wait();
			} catch (InterruptedException e) {
				// An interrupt keeps its flag set and returns the value as it stands, false unless
				// the answer had already set it.
				Thread.currentThread().interrupt();
			}
			return g_mg_value.permissionGranted;
		}
	}

	/**
	 * A content URI for the file through the app's FileProvider; the intent may read it.
	 */
	public Uri getUriFromFileProvider(Intent intent, File file) {
		// Lets the receiving app read the URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The authority is the package name followed by ".fileprovider", and it must match the
		// provider declared for the app.
		return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
	}

	/**
	 * Shows the application's message dialog with that title and text (the expressions' show-message
	 * function) and waits for its OK.
	 */
	public void settDialogTitleAndText(final String title, final String text) {
		GuiCommands.showMessageBox(null, title, text, 0);
	}

	public void setDefaultTextBoxColor(int color) {
		defaultTextBoxColor = color;
	}

	public void setDefaultLabelColor(int color) {
		defaultLabelColor = color;
	}

	public static <T> void AddRange(List<T> target, Collection<? extends T> items) {
		// A null collection adds nothing.
		if (items != null)
			target.addAll(items);
	}

	public static String StackTraceToString(StackTraceElement[] stackTrace) {
		// One frame per line, each ending in '\n'; an empty array gives "".
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement element : stackTrace)
			sb.append(element.toString()).append('\n');
		return sb.toString();
	}
}
