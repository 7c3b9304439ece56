/*
 * Process-wide logger that formats lines and hands them to a LogSink, with the LogLevel deciding
 * which categories are written. The category methods (server, support, gui, dev) check the level
 * and then route through log, which adds a timestamp and, off the GUI and work threads, a thread
 * id. error and warning go straight to the sink at Android ERROR or WARN priority. At BASIC the
 * category methods stay silent and logMessage and logResult write comma-separated request records
 * instead. pushScope wraps the current sink in a StackedLogSink whose output can be committed or
 * rolled back, and popScope restores the wrapped sink.
 */
package com.torrazo.util;

import com.prirara.java.elemnts.TextUtils;
import com.torrazo.util.logging.DefaultLogSink;
import com.torrazo.util.logging.LogSink;
import com.torrazo.util.logging.StackedLogSink;
import com.torrazo.richclient.monitor.LogScope;
import com.torrazo.unipaas.ClientManager;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import okhttp3.Headers;

import org.apache.http.Header;

public class Logger {
	/**
	 * Created lazily by getInstance; every caller shares this one object and with it its sink,
	 * level and scope state.
	 */
	private static Logger instance;

	/** The name of the log file in the log directory. */
	public static final String LOG_FILE = "client.log";

    private final String tag = "Logger";

	// settings with default values:
	private LogLevel level = LogLevel.NONE;
    /**
     * Used until init or pushScope replaces it.
     */
    private LogSink sink = new DefaultLogSink();

    /**
     * Innermost open scope, or null when none is open; hasScope, commitScope and rollbackScope
     * test it.
     */
    private StackedLogSink stackedSink = null;

    // while tracing, lines are written even when the level is NONE
    private boolean tracing;

    // Flag for flushing on every error or warning message
    public boolean flushOnError;

    // Message direction to log indicator
    public enum MessageDirection {
        MESSAGE_LEAVING, MESSAGE_ENTERING;
    }

    /**
     * Order matters because support, gui and dev compare ordinals: a level enables every one of
     * those categories at or below it, so at GUI support and gui write but dev does not. BASIC
     * sits last but is excluded by explicit checks, so inserting or moving a constant changes what
     * is written.
     */
    public enum LogLevel {
        NONE,
        SERVER, SERVER_MESSAGES, SUPPORT, GUI, DEVELOPMENT, BASIC
    }

    public LogLevel getLevel() {
        return level;
    }

    public void setLevel(LogLevel value) {
        level = value;
    }

	/**
	 * The first call creates the instance inside the class lock, and the second null check inside
	 * the lock keeps two racing first callers from both creating one.
	 */
	public static Logger getInstance() {
		if (instance == null) {
            synchronized (Logger.class) {
                if (instance == null)
    				instance = new Logger();
            }
		}
		
		return instance;
	}

    public static Logger getLogger() {
        return getInstance();
    }

    /**
     * Initialize the logger
     *
     * @param logDirectory Directory of the log
     * @param logLevel Client Log settings level
     * @param logPropertyFile Properties file of the log settings
     * @param flushOnError Flush on every error or warning message
     */
    public void init(final String logDirectory, final LogLevel logLevel,
					 final String logPropertyFile, final boolean flushOnError) {
        // Replacing sink here leaves stackedSink untouched, so a scope that is already open still
        // pops back to the sink it wrapped rather than to the new file sink.
        try
        {
            // Because the level is assigned first, a failure further down is reported through dev
            // only when the new level is DEVELOPMENT.
            this.level = logLevel;

            this.flushOnError = flushOnError;

            // the lines go to a log file in the log directory too
            sink = new DefaultLogSink(TextUtils.isEmpty(logDirectory) ? null : new File(logDirectory, LOG_FILE));

			TextUtils.isEmpty(logPropertyFile);
        }
        catch (Exception e)
        {
			dev("ClientManager.init(): " + e.getMessage());
        }
    }

    /**
     * Exact match, not an ordinal comparison: hasLevel(SUPPORT) is false at DEVELOPMENT.
     */
    public boolean hasLevel(LogLevel reqLevel) { return  (level == reqLevel); }

    public boolean isServerLogging()
    {
        // True at SERVER and at every level isServerMessageLogging accepts; NONE, GUI and BASIC
        // give false.
        return  (isServerMessageLogging() || getInstance().hasLevel(LogLevel.SERVER)) && (level != LogLevel.BASIC);
    }

    public boolean isServerMessageLogging()
    {
        // True only at SERVER_MESSAGES, SUPPORT or DEVELOPMENT; GUI is not among them, so at GUI
        // neither server category writes.
        return  (getInstance().hasLevel(LogLevel.SERVER_MESSAGES) || getInstance().hasLevel(LogLevel.SUPPORT) ||
				 getInstance().hasLevel(LogLevel.DEVELOPMENT)) && (level != LogLevel.BASIC);
    }

    /**
     * The boolean parameter shadows the level field: passing true writes the line even at NONE, as
     * tracing does, and at any other level the line is always written. Arguments are applied with
     * String.format only when some are given, so a message without arguments is written verbatim
     * even if it contains a percent sign.
     */
    public void log(boolean level, String message, Object... args) {
		if (this.level == LogLevel.NONE && !level && !tracing)
            return;

        String msg = (args.length > 0 ? String.format(message, args) : message);

        // The line is the time, then a "Thread <id>, " prefix that is added only when GeneralUtils
        // reports neither the GUI thread nor the work thread, then the message.
        String s = String.format("%s %s %s",
								DateFormatter.format(new Date(), "HH:mm:ss.f"),
								(!GeneralUtils.isGuiThread() && !GeneralUtils.isWorkThread() ?
                                        String.format("Thread %d, ", Thread.currentThread().getId()) : ""), msg);
        // Every line from log goes out at DEBUG priority, whatever category produced it.
        sink.write(android.util.Log.DEBUG, s);
    }

    /**
     * Writes unconditionally at the given priority and ignores both the level and the boolean
     * flag; error relies on this to bypass the level gate.
     */
    public void logAt(String message, boolean level, int logLevel) {
		sink.write(logLevel, message);
    }

    public void server(String message, Object... args) {
        if (isServerLogging()) {
            // The message is formatted here and handed to log with an empty argument array, so a
            // percent sign that comes from the arguments is not formatted a second time.
            String s = (args.length > 0 ? String.format(message, args) : message);

            log(false, String.format("Server, Thread=%s: ", Thread.currentThread().getId()) + s,
                    new Object[]{});
        }
    }

    public void serverMessages(String message, Object... args) {
        if (isServerMessageLogging()) {
            String s = (args.length > 0 ? String.format(message, args) : message);

            log(false, String.format("Server, Thread=%s: ", Thread.currentThread().getId()) + s,
                    new Object[]{});
        }
    }

    public void support(boolean forceLogging, String message, Object... args) {
        // Written at SUPPORT, GUI and DEVELOPMENT.
        if (level.compareTo(LogLevel.SUPPORT) >= 0 && this.level != LogLevel.BASIC) {
            if (args.length > 0) {
				message = String.format(message, args);
            }

            // forceLogging does not bypass the level check above; when true it only leaves off the
            // line separator and the dashed rule that otherwise follow the message.
            if (forceLogging) {
                log(false, "SUPPORT: " + message, new Object[] {});
            } else {
                log(false, "SUPPORT: " + message + DeviceInfo.lineSeparator +
						"-----------------------------------------------------------------------------------------------------------",
						new Object[] {});
			}
        }
    }

    public void gui(String message, Object... args) {
        // Written at GUI and DEVELOPMENT only.
        if (level.compareTo(LogLevel.GUI) >= 0 && this.level != LogLevel.BASIC) {
            log(false, (args.length > 0 ? String.format(message, args) : message), new Object[] {});
        }
    }

    public void dev(String message, Object... args) {
        // Written only at DEVELOPMENT, the single level that is both at least DEVELOPMENT and not
        // BASIC; isDebugEnabled uses the same test.
        if (level.compareTo(LogLevel.DEVELOPMENT) >= 0 && this.level != LogLevel.BASIC) {
            log(false, "DEV: " + (args.length > 0 ? String.format(message, args) : message), new Object[]{});
        }
    }

    /**
     * Is used log message into log file
     *
     * @param msgDirection Message leaving or Entering indication
     * @param actionName String
     * @param actionId long
     * @param reqType String
     * @param uri String
     * @param messageSize long
     * @param responseCode int
     * @param headers Header[]
     * @param millise long
     */
    public void logMessage(MessageDirection msgDirection,
							String actionName,
							long actionId,
							String reqType,
							String uri,
							long messageSize,
							int responseCode,
							Header[] headers,
							long millise) {

        // Request records are written only at BASIC, the one level at which the category methods
        // are silent.
        if (this.level == LogLevel.BASIC) {
            String headersStr = "";
            // Headers are joined by '|' with no leading separator, so three headers give h0|h1|h2,
            // each written as its toString text.
            for (int hdrId=0; hdrId < headers.length; hdrId++) {
                if (hdrId == 0)
                    headersStr += headers[hdrId].toString();
                else
					headersStr += "|" + headers[hdrId].toString();
            }
            headersStr = headersStr.trim();

			// Fields: "RIA, ", pid_threadId, MSGL for leaving or MSGE for entering, action name,
			// action id, request type, a fixed "-", uri, size, response code, headers and millise.
			// A size of 0 and a response code of 303 are both written as "-". Locale.US keeps the
			// number formatting independent of the default locale.
			String logInfo = String.format(Locale.US, "RIA, %d_%d,%s,%s,%d,%s,-,%s,%s,%s,%s,%d",
					android.os.Process.myPid(),
					Thread.currentThread().getId(),
					(msgDirection == MessageDirection.MESSAGE_LEAVING ? "MSGL" : "MSGE"),
					actionName,
					actionId,
					reqType,
					uri,
					(messageSize != 0 ? String.valueOf(messageSize) : "-"),
					(responseCode != 303 ? String.valueOf(responseCode) : "-"),
					headersStr,
					millise);

            sink.write(android.util.Log.DEBUG, logInfo);
        }
    }

	/**
	 * Is used log message into log file
	 *
	 * @param msgDirection Message leaving or Entering indication
	 * @param actionName String
	 * @param actionId long
	 * @param reqType String
	 * @param uri String
	 * @param messageSize long
	 * @param responseCode int
	 * @param headers Headers
	 * @param millise long
	 */
    public void logMessage(MessageDirection msgDirection,
							String actionName,
							long actionId,
							String reqType,
							String uri,
							long messageSize,
							int responseCode,
							Headers headers,
							long millise) {

        if (this.level == LogLevel.BASIC) {
            String headersStr = "";
            // Each okhttp header pair is written as name:value with no space between them, and the
            // pairs are joined by '|'.
            for (int hdrId=0; hdrId < headers.size(); hdrId++) {
                if (hdrId == 0)
                    headersStr += headers.name(hdrId) + ":" + headers.value(hdrId);
                else
					headersStr += "|" + headers.name(hdrId) + ":" + headers.value(hdrId);
            }
            headersStr = headersStr.trim();

            // Same record layout and "-" substitutions as the Header[] overload.
            String logInfo = String.format(Locale.US, "RIA, %d_%d,%s,%s,%d,%s,-,%s,%s,%s,%s,%d",
					android.os.Process.myPid(),
					Thread.currentThread().getId(),
					(msgDirection == MessageDirection.MESSAGE_LEAVING ? "MSGL" : "MSGE"),
					actionName,
					actionId,
					reqType,
					uri,
					(messageSize != 0 ? String.valueOf(messageSize) : "-"),
					(responseCode != 303 ? String.valueOf(responseCode) : "-"),
					headersStr,
					millise);

            sink.write(android.util.Log.DEBUG, logInfo);
        }
    }

    /**
     * Is used log message into log file for direction server -> client
     *
     * @param actionName String
     * @param actionId long
     * @param reqType String
     * @param uri String
     * @param e Exception
     */
    public void logResult(String actionName, long actionId, String reqType, String uri, Exception e) {

        // If the assertion does not stop execution, the early return still keeps these records out
        // of the log at any level other than BASIC.
        GeneralUtils.assertTrue(getLevel() == LogLevel.BASIC);
        if (getLevel() != LogLevel.BASIC)
            return;

        // Fields: pid_threadId, RES, action name, action id, "-", request type, uri, three "-"
        // fields, then the exception's cause and message separated by a space; %s writes "null"
        // when the cause or message is missing.
        String logInfo = String.format("RIA,%d_%d,%s,%s,%d,-,%s,%s,-,-,-,%s %s",
				android.os.Process.myPid(),
				Thread.currentThread().getId(),
				"RES",
				actionName,
				actionId,
				reqType,
				uri,
				e.getCause(),
				e.getMessage());
        sink.write(android.util.Log.DEBUG, logInfo);
    }

    public void error(String message) {
        // Errors are written at every level, NONE and BASIC included, because logAt does no level
        // check.
        logAt("ERROR: " + message, true, android.util.Log.ERROR);
        if (flushOnError)
            flush();
    }

    public void errorWithStack(String message) {
        // The stack text from DeviceInfo.getStackTraceString is appended directly after the
        // message.
        logAt("ERROR: " + message + DeviceInfo.getStackTraceString(), true, android.util.Log.ERROR);
        if (flushOnError)
            flush();
    }

    public void logException(Exception e) {
        // The text holds the exception class, a line separator, the exception's stack frames as
        // one bracketed list, another line separator and the message; errorWithStack then appends
        // the current stack as well.
        errorWithStack(String.format("%s : %s%s%s%s", e.getClass(), DeviceInfo.lineSeparator, Arrays.toString(e.getStackTrace()),
				DeviceInfo.lineSeparator, e.getMessage()));
    }

    public void logException(Exception e, String message) {
        errorWithStack(String.format("%s, %s : %s%s%s%s", e.getClass(), message, DeviceInfo.lineSeparator,
				Arrays.toString(e.getStackTrace()), DeviceInfo.lineSeparator, e.getMessage()));
    }

    public void warning(String message) {
        // Suppressed at BASIC, but the flush below still runs when flushOnError is set.
        if (getLevel() != LogLevel.BASIC) {
            logAt("WARNING: " + message, true, android.util.Log.WARN);
        }

        if (flushOnError)
            flush();
    }

    public void warning(Exception e) {
        warning(String.valueOf(e.getClass()) + " : " + DeviceInfo.lineSeparator + Arrays.toString(e.getStackTrace()) +
				DeviceInfo.lineSeparator + e.getMessage());
    }

    public void flush() {
        ClientManager.flushDisplay();
    }

    // Log sink switching
    public LogScope pushScope() {
        // When the StackedLogSink invokes onPop, the previous sink is restored through popScope.
        StackedLogSink.Callback callback = new StackedLogSink.Callback() {
            @Override
            public void onPop() {
                popScope();
            }
        };

        // The new wrapper takes the current sink, which may itself be an earlier StackedLogSink,
        // so nested pushes form a chain that popScope unwinds one level at a time.
        this.stackedSink = new StackedLogSink(this.sink, callback);
        this.sink = this.stackedSink;
        // The caller gets the same object that is now the sink, typed as LogScope.
        return this.stackedSink;
    }

    public void popScope() {
        // Popping when no scope is open does nothing.
        if (this.stackedSink == null)
            return;

        this.sink = this.stackedSink.getPrevious();
        // stackedSink follows the restored sink when it is itself stacked, and is cleared after the
        // outer pop.
        if (this.sink instanceof StackedLogSink)
            this.stackedSink = (StackedLogSink)this.sink;
        else
            this.stackedSink = null;
    }

    public void commitScope() {
        // Acts on the innermost scope only; if the assertion does not stop execution, the check
        // below keeps a call with no open scope from dereferencing null.
        GeneralUtils.assertTrue(this.stackedSink != null);

        if (this.stackedSink != null)
            this.stackedSink.commit();
    }

    public void rollbackScope() {
        GeneralUtils.assertTrue(this.stackedSink != null);

        if (this.stackedSink != null)
            this.stackedSink.rollback();
    }

    public boolean hasScope() {
        return (this.stackedSink != null);
    }

    public LogLevel getLogLevel() {
        return getLevel();
    }

    public boolean isDebugEnabled() {
        // True only at DEVELOPMENT, which matches the gate in dev.
        return level.compareTo(LogLevel.DEVELOPMENT) >= 0 && level != LogLevel.BASIC;
    }

    public boolean isTracing() {
        return tracing;
    }

    /**
     * Tracing only lifts the NONE check inside log; category methods such as dev and gui are still
     * gated by the level.
     */
    public void startTracing() {
        tracing = true;
    }

    public void stopTracing() {
        tracing = false;
    }

    public LogScope beginScope() {
        return pushScope();
    }

    public void log(Exception e) {
        logException(e);
    }

    public void logWithFlags(String message, boolean level, int logLevel) {
        logAt(message, level, logLevel);
    }

    public void info(String message, Object... args) {
        // When arguments are given, message is used as a String.format pattern.
        log(false, message, args);
    }

    public void logInfo(String message) {
        // Written at every level except NONE, unless tracing is on; no arguments are passed, so
        // the message is not formatted.
        log(false, message);
    }

    public void write(String message) {
        log(false, message);
    }

    public void writeToLog(String message) {
        log(false, message);
    }

    public void writeMessage(String message) {
        log(false, message);
    }

    public void writeMessageToLog(String message) {
        log(false, message);
    }

    public void d(String message, Object... args) {
        dev(message, args);
    }

    public void debug(String message, Object... args) {
        dev(message, args);
    }

    public void logDebug(String message, Object... args) {
        dev(message, args);
    }

    public void writeDebug(String message, Object... args) {
        dev(message, args);
    }

    public void writeDebugToLog(String message, Object... args) {
        dev(message, args);
    }

    public void writeDevToLog(String message, Object... args) {
        dev(message, args);
    }

    public void writeDevToLog(boolean forceLogging, String message, Object... args) {
        dev(message, args);
    }

    public void logDev(boolean forceLogging, String message, Object... args) {
        dev(message, args);
    }

    /**
     * forceLogging is passed on, so it decides whether support adds the separator line.
     */
    public void writeSupportToLog(boolean forceLogging, String message, Object... args) {
        support(forceLogging, message, args);
    }

    public void logError(String message) {
        error(message);
    }

    public void writeError(String message) {
        error(message);
    }

    public void writeErrorToLog(String message) {
        error(message);
    }

    public void writeException(Exception e) {
        logException(e);
    }

    public void writeExceptionToLog(Exception e) {
        logException(e);
    }

    public void writeExceptionToLog(Exception e, String message) {
        logException(e, message);
    }

    public void warn(String message) {
        warning(message);
    }

    public void logWarning(String message) {
        warning(message);
    }

    public void writeWarningToLog(String message) {
        warning(message);
    }

    public void log(String message, Object... args) {
        log(false, message, args);
    }

    /**
     * This varargs overload goes through log; the nine-argument logMessage overloads are different
     * and write request records only at BASIC.
     */
    public void logMessage(String message, Object... args) {
        log(false, message, args);
    }

    public void logFormatted(String message) {
        log(false, message);
    }

    public void writeRequestInfo(MessageDirection msgDirection, String actionName, long actionId, String reqType,
                                 String uri, long messageSize, int responseCode, Headers headers, long millise) {
        // Resolves to the okhttp Headers overload of logMessage, so the record is written only at
        // BASIC.
        logMessage(msgDirection, actionName, actionId, reqType, uri, messageSize, responseCode, headers, millise);
    }
}
