/*
 * Starts an Android activity from a command string of the form scheme:rest. launch rejects blank
 * input; dispatchIntent then builds the intent by scheme (call, text, mail, PDF file, or any other
 * URI to view) and starts it from the current activity. Error messages go into errMsg, and launch
 * returns -1 in every case.
 */
package com.torrazo.unipaas.intent;

import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;

import com.prirara.java.elemnts.Ref;
import com.torrazo.core.CoreApplication;
import com.torrazo.unipaas.gui.GuiEnums;

import java.io.File;

public class IntentLauncher
{

	public static int launch(String intentString, boolean result, GuiEnums.WindowShowState showState, Ref<String> errMsg)
	{
		if (intentString == null)
			intentString = "";
		String[] parsedIntentString;
		if (intentString.trim().length() > 0)
		{
			// For non-blank input parseArguments always returns two elements, so any such string
			// goes on to dispatch.
			parsedIntentString = parseArguments(intentString);
		}
		else
		{
			parsedIntentString = null;
		}

		if (parsedIntentString != null && parsedIntentString.length > 0)
		{
			try
			{
				// The whole original string is dispatched, not the parsed parts.
				dispatchIntent(intentString);
			}
			catch (Exception e)
			{
				errMsg.value = e.getMessage();
			}
		}
		return -1;
	}

	private static void dispatchIntent(String intentString)
	{
		Intent i = null;

		String[] params = intentString.split(":");
		if (params != null && params.length > 0)
		{
			String intentName = params[0].trim();
			// For example, " tel :123" gives the scheme tel and the URI string tel:123.
			String parsedIntentString = resolveUri(intentName, intentString);

			if (intentName.equalsIgnoreCase("tel"))
			{
				// Without the permission no intent is built and nothing starts.
				if (CoreApplication.getInstance().requestPermission(android.Manifest.permission.CALL_PHONE))
				{
					i = new Intent(Intent.ACTION_CALL, Uri.parse(parsedIntentString));
				}
			}
			else if (intentName.equalsIgnoreCase("sms"))
			{
				i = new Intent(Intent.ACTION_SENDTO, Uri.parse(parsedIntentString));
			}
			else if (intentName.equalsIgnoreCase("mailto"))
			{
				MailTo mailData = MailTo.parse(parsedIntentString);
				i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mailData.getTo() });
				i.putExtra(android.content.Intent.EXTRA_SUBJECT, mailData.getSubject());
				i.putExtra(android.content.Intent.EXTRA_CC, mailData.getCc());
				i.putExtra(android.content.Intent.EXTRA_TEXT, mailData.getBody());
			}
			else if (intentName.equalsIgnoreCase("pdf"))
			{
				i = new Intent(Intent.ACTION_VIEW);
				i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// Only the text between the first and second colons is the path; pdf:/sdcard/a.pdf
				// gives /sdcard/a.pdf. With no colon, the index throws and launch reports it.
				File pdfFile = new File(params[1].trim());
				Uri pdfFileURI = CoreApplication.getInstance().getUriFromFileProvider(i, pdfFile);
				i.setDataAndType(pdfFileURI, "application/pdf");
			}
			else
				i = new Intent(Intent.ACTION_VIEW, Uri.parse(parsedIntentString));

			if (i != null)
				CoreApplication.getInstance().currentActivity.startActivity(i);
		}
	}

	private static String resolveUri(String intentName, String intentString)
	{
		String result = intentString;
		int index = intentString.indexOf(":");
		if (index >= 0)
		{
			result = intentName + ":" + intentString.substring(index + 1);
		}
		return result;
	}

	/**
	 * Splits a command into the application, up to a closing quote or the first space with quotes
	 * kept, and the trimmed rest. Example: for "app -x y", end is 3 and then 4, giving app and -x
	 * y. A blank string makes charAt(0) throw.
	 */
	public static String[] parseArguments(String str)
	{
		String[] results = new String[2];
		String application;
		String parameters;
		int start, end, len;

		// search for end of application:
		str = str.trim();
		len = str.length();
		end = -1;

		start = 0;
		if (str.charAt(start) == '"') // search for closing quote
		{
			end = str.indexOf('"', start + 1);
		}

		if (end == -1) // no quotes, or search for end of application failed -
						// search for space
		{
			end = str.indexOf(' ', start);
		}

		if (end == -1)
		// no space, therefore application string ends with str
		{
			// With no space, the whole string is the application and the parameters are empty.
			end = len - 1;
		}

		end++; // end must be at the char after end of application string

		application = str.substring(start, end - start);
		parameters = str.substring(end, len);

		application = application.trim();
		parameters = parameters.trim();

		results[0] = application;
		results[1] = parameters;

		return results;
	}

}
