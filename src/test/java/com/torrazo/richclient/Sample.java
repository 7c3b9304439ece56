/*
 * Sets up the client's state by hand and feeds it the sample reply read from
 * stubs/sample/main.xml, returning the MGData that ClientContext.openContext builds from it. The
 * three open overloads all end in the last one, which can put extra task XML before the form and
 * swap one text, so a test can vary the reply without a file of its own. Every call first resets
 * MGDataManager and prepares ClientContext, so each test starts from a fresh client.
 */
package com.torrazo.richclient;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.Robolectric;

import com.torrazo.core.CoreApplication;
import com.torrazo.core.SplashScreenActivity;
import com.torrazo.richclient.runtime.MGData;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.management.events.ActionManager;
import com.torrazo.util.GeneralUtils;

/** needs the app's CoreApplication; sets the client up as the client thread does and reads the stand-in server's sample reply */
public final class Sample {
	/**
	 * The constructor is private because the class only has static methods.
	 */
	private Sample() {
	}

	public static MGData open() throws Exception {
		// No extra task XML and no text to swap.
		return open("");
	}

	/** reads the sample reply with the given XML put into its task, before the form */
	public static MGData open(String taskXml) throws Exception {
		return open(taskXml, "", "");
	}

	/** ... and with the first text "from" in it changed to "to" */
	public static MGData open(String taskXml, String from, String to) throws Exception {
		// the launcher activity, attached but not created (creating it would start the client thread)
		CoreApplication app = CoreApplication.getInstance();
		// get() returns the activity without create(), and it becomes both the main and the
		// current activity.
		app.MainAct = Robolectric.buildActivity(SplashScreenActivity.class).get();
		app.currentActivity = app.MainAct;
		// the client's state lives in singletons, which a sandbox keeps from one test to the next
		MGDataManager.reset();
		ClientContext context = ClientContext.getInstance();
		context.prepare();
		context.setSetting(ClientContext.KEY_SERVER, "http://127.0.0.1:18080");
		ClientManager.setEventManager(context.getEnvironment());
		ClientManager.setActionManager(new ActionManager());
		ClientManager.setDataSource(MGDataManager.getInstance());
		// The test's own thread is made the client's work thread.
		GeneralUtils.setWorkThread(Thread.currentThread());
		// The path is resolved against the working directory the tests run in.
		String xml = new String(Files.readAllBytes(Paths.get("stubs/sample/main.xml")), StandardCharsets.UTF_8);
		// the table, its columns and the tab control are left out: their GUI does not open yet
		xml = xml.replaceAll("(?s)<control type=\"A\".*?(<control type=\"B\" id=\"13\">)", "$1");
		// the colour table is fetched from the server, which these tests do not start
		xml = xml.replaceAll("<ColorTblurl[^>]*/>", "");
		// replace changes every "<form ", so a reply with several forms gets taskXml before each
		// one.
		xml = xml.replace("<form ", taskXml + "<form ");
		if (from.length() > 0)
			xml = xml.replaceFirst(java.util.regex.Pattern.quote(from), to);
		return context.openContext(xml, 0, null, null);
	}
}
