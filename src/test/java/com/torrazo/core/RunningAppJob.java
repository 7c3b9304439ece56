/*
 * Base of the app tests: it holds the RunningApp a test starts and stops that run's server after
 * each test. startWithOfflineMode restarts the app within one test. It first takes down the
 * running one: Back, server stop, client thread joined and cleared, local client instance cleared.
 * It then starts again with the offline setting.
 */
package com.torrazo.core;

import android.view.KeyEvent;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.local.ClientServices;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.session.ServerSession;

import java.lang.reflect.Field;

import org.junit.After;

/** A test of a job through the app's start: the stand-in server it started stops after it. */
public abstract class RunningAppJob {
	protected RunningApp app;

	/**
	 * Starts the program with offline mode on, with the stand-in server (a new one) or with none. A
	 * running program ends first (Back), its server stops, and the app starts again as in a new
	 * process: no client thread, a fresh local client.
	 */
	protected void startWithOfflineMode(String program, boolean online) throws Exception {
		if (app != null) {
			// Back on the window must leave the main activity finishing before its server is
			// stopped.
			app.window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			RunningApp.waitUntil("the app did not end", CoreApplication.getInstance().MainAct::isFinishing);
			app.stop();
			Field thread = RunningApp.clientThreadField();
			((Thread) thread.get(CoreApplication.getInstance())).join(RunningApp.TIMEOUT_MS);
			thread.set(CoreApplication.getInstance(), null);
			Field local = ClientServices.class.getDeclaredField("instance");
			local.setAccessible(true);
			// The static instance is set to null so that the next start builds a new
			// ClientServices.
			local.set(null, null);
		}
		if (online)
			app = RunningApp.serve();
		else {
			// Without a server only the singletons are reset. The earlier RunningApp is reused for
			// open, so a start must have run before.
			MGDataManager.reset();
			ServerSession.resetInstance();
			ClientContext.getInstance().prepare();
		}
		ClientContext.getInstance().setSetting(ClientContext.KEY_PROGRAM, program);
		ClientContext.getInstance().setSetting(ClientContext.KEY_OFFLINE, "Y");
		app.open();
	}

	@After
	public void stopServer() {
		// app is still null when a test failed before starting.
		if (app != null)
			app.stop();
	}
}
