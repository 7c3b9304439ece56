package com.torrazo.core;

import org.junit.After;

/** A test of a job through the app's start: the stand-in server it started stops after it. */
public abstract class RunningAppJob {
	protected RunningApp app;

	@After
	public void stopServer() {
		if (app != null)
			app.stop();
	}
}
