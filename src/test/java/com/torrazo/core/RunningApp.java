/*
 * Builds and drives one run of the app for the tests. serve starts a StandInServer over
 * stubs/sample and resets the client's singletons to point at it. open builds the
 * SplashScreenActivity, waits for the EmptyWindow intent it starts, and shows that window once its
 * form exists. All waiting goes through pump, which runs the main looper's posted work and sleeps
 * 20 ms so the client thread can move on. waitUntil, settle and the started-activity searches loop
 * on pump against deadlines. The remaining helpers send touches, drags and keys to views, find
 * views and dialogs, and read their text.
 */
package com.torrazo.core;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.events.ActionHandler;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.session.ServerSession;
import com.torrazo.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android would (the manifest's application and launcher activity) against the
 * stand-in server with the sample in stubs/sample, and gives the tests the views it shows. Each
 * test class that starts the app runs in a JVM of its own (the client's state lives in singletons).
 */
public class RunningApp {
	/**
	 * Shared by waitUntil and the started-activity searches. RunningAppJob also uses it to bound
	 * its join of the old client thread.
	 */
	public static final long TIMEOUT_MS = 60000;

	/**
	 * Kept so that tests can read what the server received and so that stop can end it.
	 */
	public final StandInServer server;
	public EmptyWindow window;
	/** The first window's lifecycle, as Android drives it. */
	public ActivityController<EmptyWindow> controller;

	private RunningApp(StandInServer server) {
		this.server = server;
	}

	/** Starts the stand-in server; the app is started by {@link #open}. */
	public static RunningApp serve() throws Exception {
		// Sends Robolectric's Log output to standard output.
		org.robolectric.shadows.ShadowLog.stream = System.out;
		StandInServer server = new StandInServer(0, new File("stubs/sample"));
		server.start();
		RunningApp app = new RunningApp(server);
		// the client's state lives in singletons: start from a fresh context that points at this server
		MGDataManager.reset();
		ServerSession.resetInstance();
		ClientContext.getInstance().prepare();
		// an earlier test's client thread still waits in the events queue: this app gets its own,
		// as a new process would (else that thread takes some of this app's events)
		ClientContext.getInstance().setEventsManager(null);
		// The server is built with port 0, so its actual port is read back after start.
		ClientContext.getInstance().setSetting(ClientContext.KEY_SERVER, "http://127.0.0.1:" + server.getPort());
		return app;
	}

	/** Starts the app on the sample's program of that name (its "initial prgname=" rule) and waits for its form. */
	public static RunningApp start(String program) throws Exception {
		RunningApp app = serve();
		// The program setting is written after serve's reset and before open starts the splash
		// screen.
		ClientContext.getInstance().setSetting(ClientContext.KEY_PROGRAM, program);
		app.open();
		return app;
	}

	/** Starts the splash screen, which starts the client, and shows the first window it opens. */
	public RunningApp open() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// The form's intent may be recorded on the splash activity or on the application, and
		// waitForStartedActivity checks both.
		Intent formIntent = waitForStartedActivity(splash, EmptyWindow.class);
		assertNotNull("no form was opened", formIntent);
		// Kept in the controller field so that a configuration change can later reach this same
		// activity.
		controller = Robolectric.buildActivity(EmptyWindow.class, formIntent);
		window = show(controller);
		return this;
	}

	/** Shows the window of a started EmptyWindow intent, once its form is there. */
	public EmptyWindow show(Intent formIntent) throws InterruptedException {
		return show(Robolectric.buildActivity(EmptyWindow.class, formIntent));
	}

	private EmptyWindow show(ActivityController<EmptyWindow> started) throws InterruptedException {
		// setup takes the activity through create, start and resume until it is visible.
		EmptyWindow shown = started.setup().get();
		// The form is set from the client's work, so it can still be null right after setup.
		waitUntil("the form was not shown", () -> shown.getForm() != null);
		settle();
		return shown;
	}

	/** The next window that the app starts, shown. */
	public EmptyWindow nextWindow() throws InterruptedException {
		// Looks only at intents started from the current window or the application. Intents of
		// other kinds that it meets are consumed and lost.
		Intent next = waitForStartedActivity(window, EmptyWindow.class);
		assertNotNull("no window was opened", next);
		return show(next);
	}

	/**
	 * Stops only the server; the client's singletons stay until the next serve.
	 */
	public void stop() {
		server.stop();
	}

	/** Lets the UI thread and the client thread run until the condition holds; fails after the time-out. */
	public static void waitUntil(String failure, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + TIMEOUT_MS;
		// The condition is tested before each pump, so one that already holds returns at once
		// without pumping.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError(failure);
			pump();
		}
	}

	/**
	 * Lets the app run until it has done what it was given: the client thread waits for the next
	 * event and the UI thread has nothing left to run (or 15 s have passed: the client may wait on a
	 * dialog).
	 */
	public static void settle() throws InterruptedException {
		// settle has its own 15 s cap, shorter than TIMEOUT_MS, and never throws. When it runs
		// out, the caller's assertions decide.
		long deadline = System.currentTimeMillis() + 15000;
		int idle = 0;
		// The first five rounds never count as idle (i >= 5), and then five idle rounds in a row
		// are needed, so at least ten pumps run. Any busy round resets idle to 0.
		for (int i = 0; idle < 5 && System.currentTimeMillis() < deadline; i++) {
			pump();
			idle = i >= 5 && clientWaitsForEvents() && shadowOf(Looper.getMainLooper()).isIdle() ? idle + 1 : 0;
		}
	}

	// the app's client thread is in the events loop's wait for the next event, or has ended (an
	// earlier test of the class leaves its own client thread, also named "client", behind)
	private static boolean clientWaitsForEvents() {
		Thread thread = clientThread();
		// A missing or ended thread counts as waiting, so settle does not wait on it.
		if (thread == null || !thread.isAlive())
			return true;
		// a thread that was just woken may still read as waiting: its queue tells
		for (StackTraceElement frame : thread.getStackTrace()) {
			// Only a thread whose stack holds waitForElement is in the events wait. It also has to
			// be WAITING with no command queued, since a just-woken thread can still show the wait
			// frame.
			if (frame.getMethodName().equals("waitForElement"))
				return thread.getState() == Thread.State.WAITING
						&& ((ActionHandler) ClientContext.getInstance().getEventsManager()).getCommandCount() == 0;
		}
		// A live client thread outside the events wait keeps settle from counting the round as
		// idle.
		return false;
	}

	private static Thread clientThread() {
		if (CoreApplication.getInstance() == null)
			return null;
		try {
			// Read by reflection through clientThreadField. The application may not exist yet,
			// which the check above turns into null.
			return (Thread) clientThreadField().get(CoreApplication.getInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The field in which CoreApplication keeps the client thread that it started. */
	static Field clientThreadField() throws NoSuchFieldException {
		// getDeclaredField looks on CoreApplication itself only. setAccessible lets the tests read
		// and write the field whatever its access.
		Field thread = CoreApplication.class.getDeclaredField("clientThread");
		thread.setAccessible(true);
		return thread;
	}

	/** A finger's tap on the view: a touch down and up at its corner. */
	public static void touch(View view) {
		// The point 5,5 lies just inside the view's top-left corner.
		touch(view, 5, 5);
	}

	// a touch down and up at that place of the view
	private static void touch(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Both events share the down time t, and the up's event time is 10 ms later.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A tap on the view, and the app settles. */
	public static void tap(View view) throws InterruptedException {
		touch(view);
		settle();
	}

	/**
	 * A finger's tap at the view's place on the screen: the window takes the touch down and up there
	 * and hands it to the view that lies on top at that place; the app settles.
	 */
	public static void tapAt(Activity window, View view) throws InterruptedException {
		int[] at = new int[2];
		// getLocationInWindow gives the view's place in window coordinates, which are the
		// coordinates the decor view's touch events use.
		view.getLocationInWindow(at);
		touch(window.getWindow().getDecorView(), at[0] + 5, at[1] + 5);
		settle();
	}

	/** A finger's drag over the view from its bottom to its top, and the app settles. */
	public static void dragUp(View view) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		// The drag starts 5 px above the view's bottom edge and runs along x=50.
		int bottom = view.getHeight() - 5;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, bottom, 0));
		// Moves every 10 px while y > 5, and event time grows 5 ms per pixel moved. With bottom
		// 495 the moves run from 495 down to 15, at t+0 to t+2400.
		for (int y = bottom; y > 5; y -= 10)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + (bottom - y) * 5, MotionEvent.ACTION_MOVE, 50, y, 0));
		// The finger lifts at y=5, at t + bottom*5 + 500: for bottom 495 that is t+2975.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + bottom * 5 + 500, MotionEvent.ACTION_UP, 50, 5, 0));
		settle();
	}

	/** The key events that a keyboard sends for the text. */
	public static KeyEvent[] keys(String text) {
		// The virtual keyboard's map gives the down and up events for each character, with a shift
		// where the character needs one.
		return KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray());
	}

	/** The newest dialog, once one is shown. */
	public static Dialog waitForDialog() throws InterruptedException {
		waitUntil("no dialog", () -> ShadowDialog.getLatestDialog() != null);
		// The latest dialog may be one shown earlier, so callers that expect a new one compare it
		// with the old one themselves.
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Returns the first intent started toward that activity class, or null after TIMEOUT_MS. The
	 * activity's record is read first and then the application's, and intents of other kinds are
	 * consumed.
	 */
	public static Intent waitForStartedActivity(Activity from, Class<?> kind) throws InterruptedException {
		long deadline = System.currentTimeMillis() + TIMEOUT_MS;
		while (System.currentTimeMillis() < deadline) {
			Intent next = shadowOf(from).getNextStartedActivity();
			if (next == null)
				next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null
					&& next.getComponent().getClassName().equals(kind.getName()))
				return next;
			pump();
		}
		return null;
	}

	// lets the UI thread run what the client thread posted to it
	public static void pump() throws InterruptedException {
		// idle runs everything due on the main looper. The sleep then gives the client thread time
		// to post more work.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(20);
	}

	/** The first view of that kind in the tree, depth first. */
	public static <T extends View> T find(View view, Class<T> kind) {
		List<T> found = findAll(view, kind);
		// null when the tree holds no view of that kind.
		return found.isEmpty() ? null : found.get(0);
	}

	/** The views of that kind in the tree, depth first. */
	public static <T extends View> List<T> findAll(View view, Class<T> kind) {
		List<T> out = new ArrayList<T>();
		collect(view, kind, out);
		return out;
	}

	private static <T extends View> void collect(View view, Class<T> kind, List<T> out) {
		if (kind.isInstance(view))
			out.add(kind.cast(view));
		// Only a ViewGroup's children are visited, each after its parent, which gives the
		// depth-first order that find relies on.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			collect(((ViewGroup) view).getChildAt(i), kind, out);
	}

	/** The visible text view whose text is that, or null. */
	public static TextView findText(View view, String text) {
		for (TextView each : findAll(view, TextView.class)) {
			// isShown needs the view and all its ancestors to be visible. contentEquals compares
			// with any CharSequence the view holds.
			if (each.isShown() && text.contentEquals(each.getText()))
				return each;
		}
		return null;
	}

	/** What the window shows: its title and each visible view with its kind and text or value. */
	public static String screen(EmptyWindow window) {
		List<String> out = new ArrayList<String>();
		out.add("window: " + window.getTitle());
		describe(window.getForm(), "  ", out);
		return String.join("\n", out);
	}

	private static void describe(View view, String indent, List<String> out) {
		// A view that is invisible or gone is left out together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		if (view instanceof CompoundButton)
			line.append(" [").append(((CompoundButton) view).isChecked() ? "x" : " ").append("]");
		if (view instanceof TextView)
			line.append(" \"").append(((TextView) view).getText()).append('"');
		// AdapterViews other than ListView add their selected item, or null when none is selected.
		if (view instanceof AdapterView && !(view instanceof ListView)) {
			Object item = ((AdapterView<?>) view).getSelectedItem();
			line.append(" = ").append(item);
		}
		out.add(line.toString());
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				describe(group.getChildAt(i), indent + "  ", out);
		}
	}

	/** The message text of a dialog (an alert's message view). */
	public static String messageOf(Dialog dialog) {
		TextView message = dialog.findViewById(android.R.id.message);
		// Returns "" when the dialog has no message view.
		return message == null ? "" : message.getText().toString();
	}

	/** The activities that the app starts, up to the first of that kind, which is the last. */
	public static List<Intent> startedUntil(Activity from, Class<?> kind) throws InterruptedException {
		// Unlike waitForStartedActivity, this keeps every intent it takes and throws with all of
		// them once TIMEOUT_MS has passed.
		List<Intent> started = new ArrayList<Intent>();
		long deadline = System.currentTimeMillis() + TIMEOUT_MS;
		while (System.currentTimeMillis() < deadline) {
			Intent next = shadowOf(from).getNextStartedActivity();
			if (next == null)
				next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null)
				started.add(next);
			if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(kind.getName()))
				return started;
			pump();
		}
		throw new AssertionError("no " + kind.getSimpleName() + " was started: " + started);
	}

	/** The next activity that the app starts for that action. */
	public static Intent waitForAction(Activity from, String action) throws InterruptedException {
		// Collects only the intents of other actions, which are consumed on the way, for the
		// failure message.
		List<Intent> started = new ArrayList<Intent>();
		long deadline = System.currentTimeMillis() + TIMEOUT_MS;
		while (System.currentTimeMillis() < deadline) {
			Intent next = shadowOf(from).getNextStartedActivity();
			if (next == null)
				next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && action.equals(next.getAction()))
				return next;
			if (next != null)
				started.add(next);
			pump();
		}
		throw new AssertionError("no " + action + " was started: " + started);
	}
}
