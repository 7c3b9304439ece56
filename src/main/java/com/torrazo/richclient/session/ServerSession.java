/*
 * Keeps one client session with the server, from the first handshake through every later request
 * and reply. The constructor builds the base address from the client context. performHandshake
 * then gets a context id, session info, server group and encryption settings in two steps, and
 * dispatch runs each round: it gathers task XML and changes, sends them and passes the reply to
 * the client context. All traffic goes from sendMessageToServer through fetchText and requestBytes
 * to requestBytesWithOptions, which completes relative addresses, fills in context and counter
 * values through normalizeUrl and fetches through ResponseCache. The session counter is read and
 * advanced through HttpConfig callbacks, and each advance must be exactly one higher. Failures
 * travel as RowAbortException; handleRequestError maps them to a SyncState, reports them and
 * decides between retry and abort.
 */
package com.torrazo.richclient.session;

import android.net.Uri;
import android.util.Xml;
import android.util.Xml.Encoding;

import com.prirara.java.elemnts.Ref;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.http.HttpConfig;
import com.torrazo.http.HttpStatusException;
import com.torrazo.http.NetworkException;
import com.torrazo.http.UrlCodec;
import com.torrazo.richclient.ClientBase;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.ClientLauncher;
import com.torrazo.richclient.ClientLauncher.ClientMode;
import com.torrazo.richclient.ClientLogSequence;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.argument.ExecutionArgs;
import com.torrazo.richclient.cache.CacheFiles;
import com.torrazo.richclient.cache.EncryptedCache;
import com.torrazo.richclient.cache.EncryptionSource;
import com.torrazo.richclient.cache3.ResponseCache;
import com.torrazo.richclient.cache3.ResponseCache.CacheFlags;
import com.torrazo.richclient.command.ClearCommand;
import com.torrazo.richclient.command.Command;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.error.ErrorReporter;
import com.torrazo.richclient.events.Event2;
import com.torrazo.richclient.monitor.Base64Codec;
import com.torrazo.richclient.monitor.FileUtils;
import com.torrazo.richclient.monitor.FlowMonitorQueue;
import com.torrazo.richclient.monitor.StringScrambler;
import com.torrazo.richclient.monitor.XmlProperties;
import com.torrazo.richclient.errors.ErrorMessage;
import com.torrazo.richclient.response.ServerResponse;
import com.torrazo.richclient.runtime.LaunchArgs;
import com.torrazo.richclient.runtime.MGData;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.richclient.sources.ExecutionException;
import com.torrazo.richclient.sources.SourceManager;
import com.torrazo.richclient.local.ClientServices;
import com.torrazo.richclient.repository.sync.RepositoryException;
import com.torrazo.unipaas.GuiCommands;
import com.torrazo.unipaas.Log;
import com.torrazo.unipaas.intent.UserCredentials;
import com.torrazo.util.DeviceInfo;
import com.torrazo.util.ErrorCodes;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.Logger;
import com.torrazo.util.Logger.LogLevel;
import com.torrazo.util.state.ExecutionState;
import com.torrazo.util.enums.SyncState;
import com.torrazo.xml.XmlTokenizer;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

/**
 * baseUrl and sequence come from ClientBase: baseUrl is set once in the constructor, and sequence
 * serves as the session counter that every session URL carries as SESSION.
 */
public class ServerSession extends ClientBase {
    /**
     * Maps a resolved resource expression to the client path the server returned for it.
     * keepResult fills it, and fetchResource drops an entry only on reload, so entries otherwise
     * last as long as the instance.
     */
    private Hashtable<String, String> resultCache;
    /**
     * Non-null only during the request that fetchResource sends; keepResult stores a result only
     * while this is set.
     */
    private String pendingResource; // the server path whose client path the server is asked for
    /**
     * sendMessageToServer sets this to SUCCESS after every reply it receives, and mapErrorToState
     * sets an error state. dispatch sends nothing while it is UNSYNCHRONIZED_META_DATA.
     */
    private SyncState syncState;
    /**
     * Created on the first offline write in connect. dispatch adds its content to the next
     * non-initial request and deletes it once that request got a reply.
     */
    private ClientLogSequence pendingChanges; // Offline: all pending changes so far.
    /**
     * Elapsed-time stamp of the last reply that sendMessageToServer processed; isTimedOut compares
     * against it.
     */
    private long lastResponseTime;
    /**
     * Appended raw as SI= to every session URL and upload address when non-empty; set from the
     * first handshake reply.
     */
    private String sessionInfo;
    /**
     * Becomes OPEN after a completed handshake and LOST when handleRequestError meets error code
     * -197.
     */
    private ContextState contextState = ContextState.NONE;
    /**
     * Server group named in the handshake reply; sendDataView stores it as the user info file's
     * timestamp, and updateUserInfo compares the two.
     */
    private String serverGroup;

    /**
     * Created on demand by getInstance and dropped by resetInstance.
     */
    private static ServerSession instance;

    /**
     * This method set a value for session info received from the server
     */
    public void setSessionInfo(String sessionInfo) {
	this.sessionInfo = sessionInfo;
    }

    /**
     * This method return current state of the client session
     */
    public SyncState getSyncState() {
	return syncState;
    }

    /**
     * This method set a current state of the client session
     */
    public void setSyncState(SyncState syncState) {
	this.syncState = syncState;
    }

    /**
     * This method return the resource paths that are cached in memory
     */
    public Hashtable<String, String> getResultCache() {
	// Returns the live table, so changes made by a caller affect what fetchResource finds.
	return resultCache;
    }

    /**
     * This method return the session context state
     */
    public ContextState getContextState() {
	return contextState;
    }

    /**
     * This method set the session context state
     */
    public void setContextState(ContextState contextState) {
	this.contextState = contextState;
    }

    /**
     * Creates the instance at most once, re-checking under the class lock. The constructor reads
     * the server URI and path from ClientContext, so those must be set before the first call.
     */
    public static ServerSession getInstance() {
	if (instance == null) {
	    synchronized (ServerSession.class) {
		if (instance == null) {
		    instance = new ServerSession();
		}
	    }
	}

	return instance;
    }

    private ServerSession() {

	// baseUrl stays null when the server URI has an empty host; sendMessageToServer then reports
	// an unknown server and aborts every request.
	baseUrl = null;
	Uri serverUri = ClientContext.getInstance().getServerUri();
	int port = serverUri.getPort();
	String path = ClientContext.getInstance().getServerPath();
	// getPort returns -1 when the URI names no port, and then no ":port" part is added.
	String portString = (port == -1 ? "" : (":" + port));

	if (serverUri.getHost().length() > 0) {
	    // A server path beginning with "http" (any case) is already a full address and replaces
	    // scheme, host and port.
	    if (path != null && TextUtils.startsWithIgnoreCase(path, "http")) {
		baseUrl = path;
	    } else {
		baseUrl = serverUri.getScheme() + "://" + serverUri.getHost() + portString;
		if (!baseUrl.endsWith("/") && (path != null && !path.startsWith("/")))
		    baseUrl += "/";
		if (path != null)
		    baseUrl += path;
	    }
	}

	resultCache = new Hashtable<String, String>();
	// Only the shared cache is obtained here, before any request needs it; the returned value is
	// not kept.
	ResponseCache.getInstance();
	// Registers this instance as the HttpConfig counter provider and listener, so the HTTP layer
	// reads and advances this session's counter.
	registerCallbacks();
    }

    /**
     * Advance the session counter. Validate the session counter is being advanced by 1.
     * 
     * @param newValue
     *            New session counter value.
     */
    public void advanceSessionCounter(long newValue) {
	// The value -1 is accepted only while the counter already is -1, as closeIncompatibleContext
	// leaves it. Any other value must be exactly one above the current counter: with the counter
	// at 4, only 5 passes the assertion.
	if (!(newValue == -1)) {
	    GeneralUtils.assertTrue(newValue == getSequence() + 1);
	    setSessionCounter(newValue);
	    Logger.getInstance().logFormatted(String.format("Session Counter --> %d", this.sequence));
	} else {
	    GeneralUtils.assertTrue(getSequence() == -1);
	}
    }

    /**
     * Sets the counter without the one-step check that advanceSessionCounter applies.
     */
    private void setSessionCounter(long value) {
	sequence = value;
    }

    /**
     * True when the server holds a context for the session: the client has a context id other
     * than -1.
     */
    private static boolean hasOpenContext() {
	// A null id, an empty id and "-1" all count as no context. buildTasksXml, buildLocalXml and
	// connect use this to choose between first-contact payloads and running-session payloads.
	String id = ClientContext.getInstance().getSessionId();
	return id != null && id.length() > 0 && !id.equals("-1");
    }

    /**
     * Reset the session counter to 0 (zero).
     */
    public void resetSessionCounter() {
	// handleRequestError calls this after error -197 so that the next session starts at 0;
	// buildRequestQuery adds the offline first-request flag when the counter is 0.
	sequence = 0;
	Logger.getInstance().logFormatted(String.format("Session Counter --> %d", this.sequence));
    }

    /**
     * Resolves the expression passed as resource. If it is empty, a URL or an inline script, the expression is returned as is; otherwise the
     * resource's client path is returned, requesting it from the server when it is not cached yet.
     * 
     * @param resource
     *            Resource's expression.
     * @param task
     *            Task whose command queue receives the request.
     * @param reload
     *            Whether a cached path has to be requested again.
     */
    public String fetchResource(final String resource, Task task, Boolean reload) {
	// The resource is resolved through the field store first, so the cache is keyed by the
	// expression's value, not by the raw name.
	String expression = ClientContext.getInstance().getFieldStore().resolveValue(resource);
	String filePath = expression;

	// Empty values, URLs and inline scripts are returned unchanged; only other paths go through
	// the cache and the server.
	if (!TextUtils.isEmpty(filePath) && !GeneralUtils.isUrl(filePath, ClientContext.getInstance().getConfig().getDefaultUrl()) && !Log.isInlineScript(filePath)) {
	    // If the file is already in the cache - remove it in order to get a fresh
	    // copy.
	    if (reload && resultCache.containsKey(filePath)) {
		resultCache.remove(filePath);
	    }

	    // If the file is not in the cache, create a clear command and send it to
	    // the server.
	    if (!resultCache.containsKey(filePath)) {
		// The clear command carries the path to the server. Its result comes back through
		// keepResult while pendingResource names this path.
		ClearCommand clear = CommandFactory.createClearCommand(filePath);
		task.getCommandHolder().getCommandQueue().add(clear);
		pendingResource = filePath;
		try {
		    // The cache is checked right after this call returns, so the result must have been
		    // stored through keepResult by then; otherwise the method returns an empty string.
		    sendRequest(TaskCommandMode.ONLY_COMMANDS);
		} finally {
		    // Cleared even when the request throws, so a result that arrives later for another
		    // command is never stored under this path.
		    pendingResource = null;
		}
	    }

	    // Getting the resource's client path from the cache.
	    if (resultCache.containsKey(filePath)) {
		filePath = resultCache.get(filePath);
	    } else {
		// An empty string means the server returned no client path; fetchFile treats it as
		// failure.
		filePath = "";
	    }
	}

	return filePath;
    }

    /**
     * Keeps the result of a server command: while a resource is asked for, it is the resource's
     * client path, which goes to the result cache.
     */
    public void keepResult(ExecutionArgs args) {
	// A result is kept only while a resource is being fetched and the arguments carry a non-null
	// result; a second result for the same path replaces the first.
	if (pendingResource != null && args.hasResult() && args.getResult() != null) {
	    resultCache.put(pendingResource, args.getResult());
	}
    }

    /**
     * Fetches a file from the server into the cache and returns its decrypted cache path, or an empty string on failure.
     */
    @Override
    public String fetchFile(String path, Task task, boolean reload) {
	// Resolves the client path, downloads it again through sendSilentRequest so the cached copy is
	// fresh, and then asks CacheFiles for its decrypted path. Any exception is logged and an empty
	// string is returned.
	String sourcePath = "";
	String clientPath = fetchResource(path, task, reload);

	if (!TextUtils.isEmpty(clientPath)) {
	    try {
		sendSilentRequest(clientPath);
		sourcePath = CacheFiles.getDecryptedCachePath(clientPath);
	    } catch (Exception e) {
		Logger.getInstance().logException(e);
	    }
	}

	return sourcePath;
    }

    /*
     * Determines the protocol used to communicate with the Web server.
     */
    private boolean usesHttps() {
	// The prefix test ignores case. The result becomes the handshake's EncryptionKey requirement
	// and an argument of the verify-cache command.
	return (TextUtils.startsWithIgnoreCase(baseUrl, "https"));
    }

    /*
     * Executes the handshake process with the Magic xpa server.
     */
    public boolean performHandshake() throws Exception {
	if (Logger.getInstance().getLevel() == LogLevel.BASIC) {
	    // At the BASIC log level a fixed build-number property is placed in the response cache
	    // before anything is sent.
	    ResponseCache.getInstance().setProperty("MgxpaRIABuildNumber", "4.5.0.168");
	}

	try {
	    // Step one sends a scrambled query with the application, program, arguments and client
	    // requirements, and the reply gives the context id, session info, group, timeout and
	    // encryption settings. Step two sends the context URL with the authentication flag, with
	    // scrambled credentials when required. After that the client switches to REMOTE mode and
	    // sendInitialTasks runs the first dispatch.
	    ClientContext.getInstance().prepare();

	    boolean useEncryption = usesHttps();
	    StringBuilder data = new StringBuilder();
	    // Example: application "A", program "P", arguments "x" and extra arguments "y" give
	    // "UTF8TRANS=Y&appname=A&prgname=P|x&y". Extra arguments are added only when there are
	    // arguments.
	    data.append("UTF8TRANS=Y&appname=" + UrlCodec.encodeLogged(ClientContext.getInstance().getAppName(), Xml.Encoding.UTF_8) + "&prgname=" + UrlCodec.encodeLogged(ClientContext.getInstance().getProgramName(), Xml.Encoding.UTF_8));

	    // Add the arguments of the program to be opened (in case there are any).
	    if (ClientContext.getInstance().getArguments() != null) {
		data.append("|" + ClientContext.getInstance().getArguments());

		// Add any extra arguments (in case there are any).
		if (ClientContext.getInstance().getExtraArguments() != null) {
		    data.append("&" + ClientContext.getInstance().getExtraArguments());
		}
	    }

	    // Add the client's requirements and features to the information passed in
	    // the address.
	    String requirements = "<Richclient><Requires EncryptionKey=\"" + useEncryption + "\"/>" + "<ClientOS=\"Android\"/>" + "<DeviceConfiguration=\""
		    + GuiCommands.getDeviceConfiguration().toString() + "\"/>" + "<RIAProtocolVersion=\"14000\"/>" + "</Richclient>";
	    data.append("&arguments=-A" + requirements);

	    // The unscrambled request goes only to the debug log; the regular log gets the scrambled
	    // address.
	    Logger.getInstance().logDebug("Handshake request #1 (not scrambled) : %1$s", baseUrl + "?RICHCLIENT=INITIAL&" + data);

	    String requestAddress = baseUrl + "?RICHCLIENT=INITIAL&DATA=" + UrlCodec.encodeLogged(StringScrambler.scramble(data.toString()), Xml.Encoding.UTF_8);

	    Logger.getInstance().logMessage("", new Object[0]);
	    Logger.getInstance().logMessage("Handshake request #1: %1$s", requestAddress);

	    // Starts as the configured group name; when that is empty, the context id from the reply
	    // takes its place.
	    String serverGroupName = ClientContext.getInstance().getServerGroupName();

	    // the loop is repeated when a login with the given credentials may be retried
	    mainLoop: while (true) {
		Ref<ResponseStatus> errorFlag = new Ref<ResponseStatus>(null);
		// In the HANDSHAKE phase no body is sent, and the reply is asserted not to start with '<'
		// before it passes through wrapXmlData.
		String respStr = sendMessageToServer(requestAddress, null, ConnectionPhase.HANDSHAKE, errorFlag);

		if (!TextUtils.isEmpty(respStr)) {
		    Logger.getInstance().logMessage("Handshake response #1: %1$s", respStr);
		    Logger.getInstance().logMessage("", new Object[0]);

		    // Parse the response and extract the data provided by the Magic xpa

		    ServerResponse serverResponse = new ServerResponse(respStr);
		    // The context id is set here and set again once the second step succeeds.
		    ClientContext.getInstance().setSessionId(Long.parseLong(serverResponse.getSessionId())); // CONTEXT_TOKEN
		    this.sessionInfo = serverResponse.getSessionInfo(); // SESSION_INFO
		    this.serverGroup = serverResponse.getServerGroup(); // SERVER_GROUP
		    if (ClientServices.getInstance().hasUserInfo()) {
			updateUserInfo();
		    }
		    // Seconds become milliseconds: a timeout of 30 gives 30000.
		    ClientContext.getInstance().setTimeout(serverResponse.getTimeoutSeconds() * 1000);

		    if (TextUtils.isEmpty(ClientContext.getInstance().getServerGroupName())) {
			serverGroupName = serverResponse.getSessionId();
		    }

		    if (SourceManager.getInstance().getStatus().isEnabled()) {
			// closeIncompatibleContext always ends by throwing ExecutionException, so when sources
			// are enabled the handshake stops here and the outer catch rethrows that exception
			// unchanged.
			closeIncompatibleContext(serverResponse.getSessionId(), serverGroupName);
		    }

		    // Check whether the credentials have to be sent
		    UserCredentials credentials = null;
		    // The stored name and password are taken once and cleared. They are written back only
		    // after the second reply contains the context id, so a failed attempt leaves them
		    // empty.
		    if (ClientContext.getInstance().isCredentialsRequired()) {
			if (ClientContext.getInstance().getUserName() != null) {
			    credentials = new UserCredentials(ClientContext.getInstance().getUserName(), ClientContext.getInstance().getPassword());
			    ClientContext.getInstance().setUserName("");
			    ClientContext.getInstance().setPassword("");
			}

		    } else {
			// Check whether a retry is needed (due to lack of credentials).
			if (serverResponse.isLoginRetryable()) {
			    serverResponse.prepareRetry();
			}
		    }

		    // Read before the second step, so the authenticated URL carries the counter as it
		    // stands after the first reply.
		    long sessionCounter = getSequence();
		    String baseString = buildAuthenticatedUrl(serverResponse.getSessionId(), serverGroupName, sessionCounter);

		    try {
			String response2ndStep;
			if (credentials != null) {
			    // The string is "user:" or "user:password:" followed by the context id: user "u",
			    // password "p" and context "12" give "u:p:12". It is then scrambled, Base64
			    // encoded and URL-encoded.
			    String credentialsString = credentials.getUser() + ":";
			    if (!TextUtils.isEmpty(credentials.getPassword())) {
				credentialsString += credentials.getPassword() + ":";
			    }

			    // Scramble and encode the user credentials and the context token
			    String scrambledCredentials = StringScrambler.scramble(credentialsString + serverResponse.getSessionId());
			    scrambledCredentials = Base64Codec.encodeChecked(scrambledCredentials, true, Encoding.UTF_8.toString());
			    String url = baseString + "&USERNAME=" + UrlCodec.encodeLogged(scrambledCredentials, Encoding.UTF_8);

			    // the credentials are left out of the log
			    Logger.getInstance().logMessage("Handshake request #2: %1$s", baseString);
			    response2ndStep = sendMessageToServer(url, null, ConnectionPhase.HANDSHAKE, errorFlag);

			    // The second step counts as successful only when the reply text contains the
			    // context id.
			    if (response2ndStep.indexOf(serverResponse.getSessionId()) == -1) {
				// handshake failed
				throw new RowAbortException(ClientContext.getInstance().getString(ErrorCodes.AUTHENTICATION_FAILED));
			    }
			    ClientContext.getInstance().setUserName(credentials.getUser());
			    ClientContext.getInstance().setPassword(credentials.getPassword());
			} else {
			    Logger.getInstance().logMessage("Handshake request #2: %1$s", baseString);
			    response2ndStep = sendMessageToServer(baseString, null, ConnectionPhase.HANDSHAKE, errorFlag);
			}
			Logger.getInstance().logMessage("Handshake response #2: %1$s", response2ndStep);
			Logger.getInstance().logMessage("", new Object[0]);
		    } catch (RowAbortException rae) {
			// When credentials are required, error codes -157 and -133 mark them invalid and end
			// the handshake. Without required credentials, a retryable login failing with -157
			// runs the whole handshake again with the same first request; everything else is
			// rethrown.
			if (ClientContext.getInstance().isCredentialsRequired()) {
			    int errCode = rae.getErrorCode();
			    if (errCode == -157 || errCode == -133) {
				// user name and password were invalid or aborted
				ClientContext.getInstance().setCredentialsValid(false);
				throw rae;
			    }
			}
			if (serverResponse.isLoginRetryable()) {
			    // Allow the retry only in case of 'user name or
			    // password invalid' error.
			    if (rae.getErrorCode() == -157) {
				continue mainLoop;
			    }
			}

			throw rae;
		    }

		    ClientContext.getInstance().setCredentialsValid(true);
		    ClientContext.getInstance().setServerGroupName(serverGroupName);
		    ClientContext.getInstance().setServerInfo(serverResponse.getServerRoute());

		    // Check if the runtime needs to apply restrictions to the requested logging level

		    if (Logger.getInstance().getLevel() != LogLevel.BASIC) {
			String level = serverResponse.getLogLevelName();
			if (level != null) {
			    LogLevel serverLevel = ClientContext.getInstance().parseLogLevel(level);
			    if (serverLevel.compareTo(Logger.getInstance().getLevel()) < 0) {
				// Restrict the logging level according to the server-imposed
				// restriction.
				ClientContext.getInstance().setLogLevelName(level);
				Logger.getInstance().logWithFlags(String.format("Internal log level was restricted to '%1$s' by the Magic xpa server.", level), false, 4);
				Logger.getInstance().setLevel(serverLevel);
			    }
			}
		    }

		    // Determine whether to perform encryption and extract the
		    // encryption key provided
		    // by the server.
		    EncryptedCache.getInstance().setEncryption(!serverResponse.isEncryptionDisabled(), serverResponse.getEncryptionKey());

		    // Set the cache entries' default lifetime.
		    ResponseCache.getInstance().setTimeout(serverResponse.getTimeoutSeconds() * 1000);

		    ClientContext.getInstance().setSessionId(Long.parseLong(serverResponse.getSessionId())); // CONTEXT_TOKEN
		    setContextState(ContextState.OPEN);
		    // connected: the sources and the repository are read from the server from here on
		    ClientLauncher.setMode(ClientLauncher.ClientMode.REMOTE);

		    // When the repository error is handled, the handshake reports success with the main
		    // task already terminated. Otherwise a new RepositoryException with the same code and
		    // details passes the outer catch unchanged.
		    try {
			// RepositoryException is thrown undeclared by the call below
			if (false) {
			    throw (RepositoryException) null;
			}
			sendInitialTasks();
		    } catch (RepositoryException e) {
			if (!handleRepositoryException(e)) {
			    throw new RepositoryException(e.getErrorCode(), e.getDetails());
			} else {
			    return true;
			}
		    }
		} else {
		    // The message includes the base address so the failing server is visible.
		    throw new RowAbortException("Client failed to initialize a session." + DeviceInfo.lineSeparator + "Empty response was received from the web server." + DeviceInfo.lineSeparator + DeviceInfo.lineSeparator + baseUrl);
		}

		break;
	    } // main loop
	} catch (Exception e) {
	    // These three types reach the caller as they are. Any other exception is wrapped keeping
	    // its message and its own cause, not the exception itself, so a wrapped exception without
	    // a cause carries none.
	    if (e instanceof RowAbortException || e instanceof ExecutionException || e instanceof RepositoryException) {
		throw e;
	    }
	    // else, wrap it in RowAbortException
	    RowAbortException rae = new RowAbortException(e.getMessage(), e.getCause());
	    throw rae;
	}

	return true;
    }

    /**
     * Notify user about a repository error and clean up.
     * @param e RepositoryException to handle
     * @return <code>true</code> if the exception is handled, otherwise <code>false</code>
     */
    private boolean handleRepositoryException(
	    RepositoryException e) {
	// Stopping the task queue, clearing pending sources and detaching the main task happen before
	// the decision, so they hold even when false is returned. When errors may be displayed, the
	// message is shown, the main task ends, and handleRequestError runs with code -271, which
	// clears user info and sets UNSYNCHRONIZED_META_DATA. handleRequestError asserts that display
	// is enabled, which the guard above ensures.
	Logger.getInstance().logMessage(e.getMessage());
	ClientContext.getInstance().getRuntime().getTaskQueue().stop();
	SourceManager.getInstance().clearPending();
	Task mainTask = ClientContext.getInstance().getRuntime().getMainTask();
	ClientContext.getInstance().getRuntime().setMainTask(null);
	if (ClientContext.getInstance().isErrorDisplayEnabled()) {
	    GuiCommands.showMessage(null, ClientContext.getInstance().getString(ErrorCodes.ERROR_TITLE), e.getDetails(), 16);
	    mainTask.terminate();
	    handleRequestError(new RowAbortException(e.getMessage(), -271));
	    return true;
	}
	return false;
    }

    /*
     * Close the incompatible Magic xpa context.
     */
    private void closeIncompatibleContext(String contextId, String serverGroup) throws ExecutionException {

	// The counter is forced to -1 without the one-step check, so the request carries SESSION=-1
	// and advanceSessionCounter then accepts only -1.
	setSessionCounter(-1);
	long sequenceNo = getSequence();
	String request = buildSessionUrl(contextId, serverGroup, sequenceNo);
	Logger.getInstance().logMessage("Local database table structures incompatible with sources. Close context %1$s", "request : " + request);
	try {
	    // RowAbortException is thrown undeclared by the call below
	    if (false) {
		throw (RowAbortException) null;
	    }
	    Ref<ResponseStatus> errorFlag = new Ref<ResponseStatus>(null);
	    String response = sendMessageToServer(request, null, ConnectionPhase.HANDSHAKE, errorFlag);
	    Logger.getInstance().logMessage("Local database table structures incompatible with sources. Close context %1$s", "response : " + response);
	} catch (RowAbortException e) {
	    // the server is expected to terminate the context and answer
	    // with an error
	}
	// Whatever the server answered, the method ends with this exception, so the caller never
	// continues with an incompatible local database.
	String errMsg = ClientContext.getInstance().getString(ErrorCodes.LOCAL_DB_INCOMPATIBLE);
	throw new ExecutionException(errMsg, null);
    }

    /*
     * Build a string containing the context details.
     */
    private String buildSessionUrl(String contextId, String serverGroup, long sequenceNo) {
	String data = baseUrl + "?RICHCLIENT=Y&UTF8TRANS=Y&CTX=" + contextId;

	if (!TextUtils.isEmpty(sessionInfo)) {
	    data += "&SI=" + sessionInfo;
	}

	data += "&SESSION=" + sequenceNo + "&CTXGROUP=" + serverGroup;

	return data;
    }

    /**
     * Build a string containing the context details and the authentication request flag.
     */
    private String buildAuthenticatedUrl(String contextId, String serverGroup, long sequenceNo) {
	String data = baseUrl + "?RICHCLIENT=Y&UTF8TRANS=Y&CTX=" + contextId;

	if (!TextUtils.isEmpty(sessionInfo)) {
	    data += "&SI=" + sessionInfo;
	}

	// Same layout as buildSessionUrl, plus the authentication request flag that the handshake's
	// second step needs.
	data += "&SESSION=" + sequenceNo + "&CTXGROUP=" + serverGroup + "&RCAUTHENTICATIONREQUEST=Y";
	return data;
    }

    /*
     * Sends the initial request, with tasks and commands.
     */
    private void sendInitialTasks() {
	// The INITIAL phase makes dispatch skip change gathering, send waiting offline logs, start the
	// task queue and commit the sources.
	dispatch(TaskCommandMode.TASKS_AND_COMMANDS, ConnectionPhase.INITIAL, null);
    }

    /*
     * Build a message to send to xpa with an xml that contains all tasks from the initial table.
     */
    private String buildTasksXml() {
	StringBuilder data = new StringBuilder();

	// With an open context the result is empty, so dispatch adds nothing after the local XML.
	if (!hasOpenContext()) {
	    // no open context - send the tasks of the initial table
	    MGData mgData = MGDataManager.getInstance().getData(0);
	    Task task = mgData.getTaskAt(0);
	    // Walks the tasks of the first MGData from task 0, each time following findTaskByIndex on
	    // the current task's control index, until that lookup returns null.
	    while (task != null) {
		task.appendXml(data);
		task = mgData.findTaskByIndex(task.getCtlIdx());
	    }

	    if (ClientContext.getInstance().isSecureMessages()) {
		// Only the task XML is scrambled; the MGDATA wrapper added afterwards stays readable.
		data = new StringBuilder(StringScrambler.scramble(data.toString()));
	    }

	    data.insert(0, "<xml id=\"MGDATA\">");
	    data.append("</xml>");
	}
	return data.toString();
    }

    /*
     * Build a message to send to xpa with an xml that contains local commands.
     */
    private String buildLocalXml() {

	// Valid only in LOCAL mode. With an open context it asks the server to abort non-offline
	// tasks; otherwise it sends the local table list, which must not be empty, in a verify-cache
	// command.
	GeneralUtils.assertTrue(ClientLauncher.getMode() == ClientMode.LOCAL);

	Command command;
	if (hasOpenContext()) {
	    command = CommandFactory.createAbortNonOfflineTasksCommand();
	} else {
	    Hashtable<String, String> tablesHash = SourceManager.getInstance().getTableStore().getTable();
	    GeneralUtils.assertTrue(tablesHash != null && tablesHash.size() > 0);

	    command = CommandFactory.createVerifyCacheCommand(tablesHash, usesHttps());
	}

	StringBuilder data = new StringBuilder(command.toXml());

	if (ClientContext.getInstance().isSecureMessages()) {
	    data = new StringBuilder(StringScrambler.scramble(data.toString()));
	}

	data.insert(0, "<xml id=\"MGDATA\">");
	data.append("</xml>");
	return data.toString();
    }

    /*
     * Manages a single request-response cycle: prepares the request (tasks and commands, pending changes and, in local mode, the local
     * commands and the initial tasks), sends it (again, while a retry is requested) and processes the server's response.
     */
    @Override
    @SneakyThrows
    public void dispatch(TaskCommandMode mode, ConnectionPhase phase, ArgumentList args) {
	boolean initalConnection = phase == ConnectionPhase.INITIAL;
	// While metadata is out of sync all MGData are flushed and nothing is sent.
	if (getSyncState() == SyncState.UNSYNCHRONIZED_META_DATA) {
	    MGDataManager.getInstance().flushAll();
	    return;
	}

	String serverResponse = null; // server response

	String data = null;
	// With NO_TASKS_OR_COMMANDS data stays null, and sendMessageToServer then builds its query
	// without the SESSION and DATA parts.
	if (mode != TaskCommandMode.NO_TASKS_OR_COMMANDS) {
	    data = ClientContext.getInstance().getTaskXml(mode == TaskCommandMode.TASKS_AND_COMMANDS);
	    // For later rounds the request holds, in order: task XML, stored offline changes, then
	    // event and field changes wrapped in a changes element, scrambled when secure messages are
	    // on, and wrapped in MGDATA. No changes element is sent when both stores report nothing.
	    if (!initalConnection) {
		StringBuilder fullData = new StringBuilder();
		StringBuilder tasks = new StringBuilder(data);
		if (pendingChanges != null && !pendingChanges.isEmpty()) {
		    // stored changes -- append to the current data
		    tasks.append(pendingChanges.closeAndRead());
		}

		// set the data that changed during this round trip from the previous
		fullData.append(ClientContext.getInstance().getEventStore().getChanges());
		fullData.append(ClientContext.getInstance().getFieldStore().getChanges());
		if (fullData.length() > 0) {
		    fullData.insert(0, "<changes>");
		    fullData.append("</changes>");
		    if (ClientContext.getInstance().isSecureMessages()) {
			fullData = new StringBuilder(StringScrambler.scramble(fullData.toString()));
		    }
		    fullData.insert(0, "<xml id=\"MGDATA\">");
		    fullData.append("</xml>");
		    tasks.append(fullData);
		}
		data = tasks.toString();
	    }
	}

	while (true) {
	    // if we are using local data, we need to add additional XML elements
	    String requestData = ClientLauncher.getMode() == ClientMode.LOCAL ? buildLocalXml() + data + buildTasksXml() : data;
	    // send XML to xpa and receive answer
	    Ref<ResponseStatus> status = new Ref<ResponseStatus>(null);
	    try {
		// RowAbortException is thrown undeclared by the call below
		if (false) {
		    throw (RowAbortException) null;
		}
		serverResponse = sendMessageToServer(baseUrl, requestData, phase, status);
		// RETRY comes only from handleRequestError, for error -197 while no MGData exists; the
		// same data is then sent again.
		if (status.value == ResponseStatus.RETRY) {
		    continue;
		}

	    } catch (RowAbortException rae) {
		throw rae;
	    }
	    break;
	}
	// no response - nothing to process
	if (serverResponse == null) {
	    return;
	}

	// the first reply's flwmtr_config says whether the flow monitor is on; a later reply leaves
	// it as it is
	if (initalConnection) {
	    FlowMonitorQueue.getInstance().setMonitoring(false);
	}

	// Open each source present in the server's response
	ClientContext.getInstance().openContext(serverResponse, MGDataManager.getInstance().getCurrentIndex(), new LaunchArgs(), args);

	// Offline log files are deleted only when sendPendingFiles got a reply. The task queue is
	// started and sources are committed and disabled only when a task queue exists.
	if (initalConnection) {
	    // send pending messages if we are in offline client mode
	    if (ClientContext.getInstance().isOfflineEnabled() && ClientLogSequence.hasLogFiles() && sendPendingFiles()) {
		// if send messages succeed, remove them
		removeSessionFiles();
	    }
	    ResponseCache.getInstance().getSettings().clear();
	    if (ClientContext.getInstance().getRuntime().getTaskQueue() != null) {
		ClientContext.getInstance().getRuntime().getTaskQueue().start();
		SourceManager.getInstance().commit2();
		SourceManager.getInstance().disable();
	    }
	} else {

	    // Sending the stored changes to server succeeded -- clear them
	    if (pendingChanges != null && !pendingChanges.isEmpty()) {
		pendingChanges.closeAndDelete();
	    }
	}

	// Refresh screen layout after handling server response; this is done
	// here only in case all tasks were send to server (TASKS_AND_COMMANDS).
	if (mode == TaskCommandMode.TASKS_AND_COMMANDS) {
	    // Walks every task through the manager's iterator and relays out only tasks that show a
	    // window.
	    MGDataManager mgdManamanager = MGDataManager.getInstance();
	    mgdManamanager.resetIterator();
	    Task task = null;
	    while ((task = mgdManamanager.nextTask()) != null) {
		if (task.isShowWindow()) {
		    task.refreshLayout();
		}
	    }
	}

	if (initalConnection) {
	    ClientContext.getInstance().setPendingTask(null);
	}

	// Runs last, so the stored user info reflects the reply after all processing above.
	sendDataView(serverResponse, initalConnection);
    }

    /*
     * Handle server's error in case it occurred.
     */
    @SneakyThrows
    private ResponseStatus handleRequestError(RowAbortException e) {
	// ABORT is the default result. While logs are sent the method returns at once without changing
	// any state, so failures in connect and sendPendingFiles stay quiet.
	ResponseStatus status = ResponseStatus.ABORT;

	boolean isEnabled = ClientContext.getInstance().isErrorDisplayEnabled();
	GeneralUtils.assertTrue(isEnabled);
	if (ClientContext.getInstance().getExecutionState() == ExecutionState.HANDELING_LOGS) {
	    return status; // do nothing more
	}
	// Error -197 drops the context id to -1, marks the context LOST and resets the counter, so the
	// next request starts a new session; -271 clears stored user info.
	if (e.getErrorCode() == -197) {
	    // current session does not exist on server - on next iteration we
	    // will try to open it
	    ClientContext.getInstance().setSessionId(-1);
	    setContextState(ContextState.LOST);
	    resetSessionCounter();
	} else if (e.getErrorCode() == -271) {
	    ClientServices.getInstance().clearUserInfo();
	}

	mapErrorToState(e);
	ErrorReporter errorReporter = (ErrorReporter) ClientContext.getInstance().getService(ErrorReporter.class);
	errorReporter.reportError();

	if (ClientContext.getInstance().getExecutionState() == ExecutionState.EXECUTING) {
	    // With no MGData left there is nothing to finalize, so the request is retried instead.
	    if (e.getErrorCode() == -197 && !MGDataManager.getInstance().hasAny()) {
		return ResponseStatus.RETRY;
	    }

	    // The message is shown only when the cache entry is enabled; messages beginning with
	    // "<HTML" go to the HTML error view instead of a plain message box.
	    if (ResponseCache.getInstance().getEntry().isEnabled()) {
		String msgTitle = ClientContext.getInstance().getString(ErrorCodes.ERROR_TITLE);

		// if exception message starts with "<HTML", present it in HTML dialog
		if (e.getMessage().startsWith("<HTML"))
		    ClientContext.getInstance().setHtmlError(e.getMessage());
		else
		    GuiCommands.showMessage(null, msgTitle, e.getMessage(), 16);

	    }
	    MGDataManager.getInstance().finalizeAll();
	}

	// Runs for every error outside log handling, before the method either returns or rethrows.
	refreshContextTree();

	// Outside execution the exception goes back to the caller, so a failing handshake or
	// initialization stops instead of continuing with a status.
	if (ClientContext.getInstance().getExecutionState() != ExecutionState.EXECUTING) {
	    // initializing or execution pattern has ended - we need to end it by
	    // sending exception
	    throw e;
	}

	return status;
    }

    private void mapErrorToState(RowAbortException e) {
	// Codes -197, -271 and -272 map to fixed states. Any other code depends on the cause: an HTTP
	// status or network exception means INACCESSIBLE_WEB_SERVER, and anything else, including no
	// cause, means REQUEST_NOT_SERVERD_BY_SERVER.
	SyncState errState;
	switch (e.getErrorCode()) {
	case -197:
	    errState = SyncState.UNAVAILABLE_CONTEXT;
	    break;
	case -271:
	    errState = SyncState.UNSYNCHRONIZED_META_DATA;
	    break;
	case -272:
	    errState = SyncState.INVALID_DEPLOYMENT_MODE;
	    break;
	default:
	    if (e.getCause() != null && (e.getCause() instanceof HttpStatusException || e.getCause() instanceof NetworkException)) {
		errState = SyncState.INACCESSIBLE_WEB_SERVER;
	    } else {
		errState = SyncState.REQUEST_NOT_SERVERD_BY_SERVER;
	    }
	    break;
	}

	setSyncState(errState);
    }

    private void refreshContextTree() {
	// Skipped during initialization. Otherwise the method climbs from the current event's task, or
	// from the active data's first task when there is no event, through parent chains up to the
	// main task, and queues event type 569 for it.
	if (ClientContext.getInstance().getExecutionState() != ExecutionState.INITIALIZING) {
	    // queue event 569 for the main task of the current event's task, or
	    // of the active data's first task if there is no current event
	    Event2 currEvent = ClientContext.getInstance().getEventQueue().getCurrentEvent();
	    Task task = null;

	    if (currEvent == null) {
		MGData activeData = MGDataManager.getInstance().getActiveData();
		task = activeData.getFirstTask();
	    } else {
		task = currEvent.getTask();
	    }

	    while (!task.isMainFlag()) {
		task = task.getParentChain();
	    }

	    // With a current event a new Event2 is queued directly; without one the queue builds the
	    // task event itself.
	    if (currEvent != null) {
		Event2 event = new Event2(task, false);
		event.setEventType(569);
		ClientContext.getInstance().getEventQueue().queueEvent(event, false);
	    } else {
		ClientContext.getInstance().getEventQueue().queueTaskEvent(task, 569);
	    }
	}
    }

    /*
     * Updates user information; the stored file is deleted when another program is opened or the server group has changed.
     */
    private void updateUserInfo() throws UnsupportedEncodingException {
	// The stored file is deleted when the program differs from the one saved last, or when the
	// server group differs from the file's timestamp, where sendDataView keeps the group. A null
	// group skips the second test.
	GeneralUtils.assertTrue(ClientServices.getInstance().hasUserInfo()); // make sure calling it in user info mode
	ClientServices.getInstance().load();
	String prevProgramName = ClientServices.getInstance().getPreviousProgramName();
	String userInfoFileName = ClientServices.getInstance().getUserInfoPath();

	// if opening other program OR the server group differs from the file's - delete the file so it will be recreated
	if (!ClientContext.getInstance().getProgramName().equals(prevProgramName) || (serverGroup != null && !serverGroup.equals(FileUtils.getFileTimestamp(userInfoFileName)))) {
	    FileUtils.deleteFile(userInfoFileName);
	}
    }

    /*
     * Saves information about the user: on the initial connection the file is created from the server's response, otherwise its userRights and
     * userDetails elements are updated.
     */
    @SneakyThrows
    private void sendDataView(String serverResponse, boolean initConnection) {

	// a reply to a request made while the first reply is read (a resource its form asks for) has
	// no loaded data to keep yet
	MGData activeData = MGDataManager.getInstance().getActiveData();
	// Nothing is saved until the active data exists and is loaded.
	if (activeData == null || !activeData.isLoaded()) {
	    return;
	}

	EncryptionSource encryptionSource = EncryptedCache.getInstance();
	String relatedTags;
	// On the first connection a new user info file is written with the file version, the
	// encryption choice, the secure-messages flag and the reply without its dataview and
	// eventsqueue elements.
	if (initConnection) {
	    XmlProperties xmlProperties = new XmlProperties();
	    String version = "1";

	    xmlProperties.put("FileVersion", version);
	    if (encryptionSource.isUnencrypted()) {
		xmlProperties.put("DisableEncryption", "Y");
	    } else if (encryptionSource.hasEncryptionKey()) {
		GeneralUtils.assertTrue(encryptionSource.getEncryptionKey() != null);
		// The key bytes become one character each through ISO-8859-1 and are stored scrambled.
		String encryptionKey = new String(encryptionSource.getEncryptionKey(), 0, encryptionSource.getEncryptionKey().length, Encoding.ISO_8859_1.toString());
		xmlProperties.put("EncryptionKey", StringScrambler.scramble(encryptionKey));
	    }

	    String secureMsgValue = ClientContext.getInstance().isSecureMessages() ? "Y" : "N";
	    xmlProperties.put("SecureMessages", secureMsgValue);

	    // take all tags but without dataview and eventsqueue tags
	    relatedTags = XmlTokenizer.removeElements(serverResponse, new String[] { "dataview", "eventsqueue" });

	    String tempStr = null;
	    // Unencrypted content is kept readable inside CDATA; otherwise its UTF-8 bytes are
	    // encrypted, Base64 encoded and stored as ASCII text.
	    if (encryptionSource.isUnencrypted()) { // no need to encrypt
		tempStr = "<![CDATA[\n" + relatedTags + "\n]]>"; // add tags to string
	    } else {
		byte[] encrypted = encryptionSource.encrypt(relatedTags.getBytes(Encoding.UTF_8.toString()));
		byte[] encryptedEncoded = Base64Codec.encodeBytes(encrypted);
		tempStr = new String(encryptedEncoded, 0, encryptedEncoded.length, Encoding.US_ASCII.toString());
	    }
	    xmlProperties.put("InitialResponse", tempStr);
	    String fileName = ClientServices.getInstance().getUserInfoPath();
	    xmlProperties.save(fileName);

	    // The server group is stored as the file's timestamp, which updateUserInfo compares on the
	    // next handshake.
	    if (this.serverGroup != null) {
		FileUtils.setFileTimestamp(fileName, this.serverGroup);
	    }

	} else {
	    // Already dataview exists in user info - update userRights and userDetails elements (changed..)
	    String[] tags = new String[] { "userRights", "userDetails" };
	    // Later replies only refresh userRights and userDetails: the old element text is replaced
	    // by the new text wherever it occurs in the stored content, which is then stored again in
	    // the same protected form.
	    HashMap<String, String> relevantTagsValues = XmlTokenizer.extractElements(serverResponse, tags);

	    if (relevantTagsValues.size() > 0) {
		String userInfoContent = ClientServices.getInstance().getUserInfoContent();
		HashMap<String, String> existingValues = XmlTokenizer.extractElements(userInfoContent, tags);

		if (relevantTagsValues.containsKey("userRights")) { // same for UserRights
		    String existingVal = existingValues.get("userRights"); // get original string
		    userInfoContent = userInfoContent.replace(existingVal, relevantTagsValues.get("userRights")); // replace Rights with new ones
		}

		if (relevantTagsValues.containsKey("userDetails")) { // same
		    String existingVal = existingValues.get("userDetails");
		    userInfoContent = userInfoContent.replace(existingVal, relevantTagsValues.get("userDetails"));
		}
		if (encryptionSource.isUnencrypted()) {
		    relatedTags = "<![CDATA[\n" + userInfoContent.toString() + "\n]]>";
		} else {
		    byte[] encrypted = encryptionSource.encrypt(userInfoContent.getBytes(Encoding.UTF_8.toString()));
		    byte[] encryptedEncoded = Base64Codec.encodeBytes(encrypted);
		    relatedTags = new String(encryptedEncoded, 0, encryptedEncoded.length, Encoding.US_ASCII.toString());
		}

		ClientServices.getInstance().setUserInfoContent(relatedTags);
	    }
	}
    }

    /*
     * Sends the server a message corresponding to the passed parameters, and receives the server's response to the message transmitted.
     * 
     * @param requestAddress The address the request is sent to.
     * @param data Any additional data that has to be passed to the server.
     * @param phase A parameter defining the phase of the procedure.
     * @param errorFlag Receives the status of the request.
     * 
     * @return Server's response.
     */
    @SneakyThrows
    private String sendMessageToServer(String requestAddress, String data, ConnectionPhase phase, Ref<ResponseStatus> errorFlag) {
	// Without an address the request is not sent; the status becomes ABORT and null is returned.
	if (requestAddress == null) {
	    Logger.getInstance().logMessage("in sendMsgToSrvr() unknown server");
	    errorFlag.value = ResponseStatus.ABORT;
	    return null;
	}

	String serverResponse = null; // server response
	String requestXml = null;
	// Handshake requests carry everything in the address and send no body. Other phases send the
	// query from buildRequestQuery followed by the URL-encoded data, which becomes DATA's value
	// when session data is added.
	if (phase != ConnectionPhase.HANDSHAKE) {
	    String temp = buildRequestQuery(data != null, phase == ConnectionPhase.INITIAL);
	    requestXml = temp + UrlCodec.encodeLogged(data, Encoding.UTF_8);
	}

	try {
	    // RowAbortException is thrown undeclared by the calls below
	    if (false) {
		throw (RowAbortException) null;
	    }
	    if (Logger.getInstance().isDebugEnabled()) {
		Logger.getInstance().logMessage("MESSAGE TO SERVER:\n URL: {0}\n BODY: {1}", requestAddress, requestXml);
	    }

	    Log.markBusy();
	    serverResponse = fetchText(requestAddress, requestXml);
	    // skip anything preceding the MGDATA element

	    if (!TextUtils.startsWithIgnoreCase(serverResponse, "<HTML")) {
		int xmlIdx = serverResponse.indexOf("<xml id=\"MGDATA\">");
		if (xmlIdx > 0) {
		    serverResponse = serverResponse.substring(xmlIdx);
		}
	    }
	    Logger.getInstance().logMessage("MESSAGE FROM SERVER: " + serverResponse, new Object[0]);

	    String tmpString;

	    // Handshake replies always pass through wrapXmlData; other replies do so only with secure
	    // messages on, and not when empty or an empty MGDATA element.
	    if (phase == ConnectionPhase.HANDSHAKE || (serverResponse.length() > 0 && ClientContext.getInstance().isSecureMessages() && !serverResponse.equals("<xml id=\"MGDATA\">\n</xml>"))) {
		if (phase == ConnectionPhase.HANDSHAKE) {
		    GeneralUtils.assertTrue(serverResponse.length() > 0 && serverResponse.charAt(0) != '<');
		}
		tmpString = wrapXmlData(serverResponse);
	    } else {
		tmpString = serverResponse;
	    }

	    Logger.getInstance().logDebug("MESSAGE FROM SERVER: (size = " + tmpString.length() + ")" + DeviceInfo.lineSeparator + tmpString);

	    serverResponse = tmpString;
	    // These steps run only after a reply was read: the time is stamped, the reported error is
	    // cleared, and the status and sync state show success.
	    lastResponseTime = GeneralUtils.getElapsedTime();
	    ErrorReporter errorReporter = (ErrorReporter) ClientContext.getInstance().getService(ErrorReporter.class);
	    errorReporter.clearError();
	    errorFlag.value = ResponseStatus.HANDLED;

	    setSyncState(SyncState.SUCCESS);
	} catch (RowAbortException e) {
	    errorFlag.value = ResponseStatus.ABORT;
	    // Without error display the exception goes straight to the caller. Otherwise
	    // handleRequestError chooses RETRY or ABORT, or rethrows when not executing. The value
	    // returned is the response read before the failure, which is null when the fetch itself
	    // failed.
	    if (!ClientContext.getInstance().isErrorDisplayEnabled()) {
		throw e;
	    }

	    ResponseStatus status = handleRequestError(e);
	    errorFlag.value = status;
	    return serverResponse;
	}
	return serverResponse;
    }

    /*
     * Checks a server response for an error message or an HTML page and throws it as an exception.
     */
    @SneakyThrows
    private void checkServerResponse(byte[] response) {
	// Called only when the cache reports an error for the request. Bytes that cannot be decoded
	// are ignored, and the method throws only for an error document or an HTML page.
	String str = null;
	try {
	    str = new String(response, 0, response.length, Encoding.UTF_8.toString());
	    Logger.getInstance().logMessage("MESSAGE FROM SERVER: " + str, new Object[0]);
	    str = wrapXmlData(str);
	} catch (Exception e) {
	    // do nothing - the data may be binary or not UTF8 - that is ok
	}

	// An error document becomes an exception with the message and error code that ErrorMessage
	// derives from it.
	if (str.startsWith("<xmlerr")) {
	    // diagnostic information was returned
	    ErrorMessage errorMessage = new ErrorMessage(this, str);
	    throw new RowAbortException(errorMessage.buildMessage(), errorMessage.getErrorCode());
	}
	if (TextUtils.startsWithIgnoreCase(str, "<HTML")) {
	    throw new RowAbortException(str);
	}
    }

    /**
     * Sends a request to the server and returns the response as text.
     * 
     * @param requestAddress
     *            The address the request is sent to.
     * @param requestData
     *            Any additional data that has to be passed to the server.
     */

    @SneakyThrows
    public String fetchText(String requestAddress, String requestData) {
	String serverResponse = null;

	// Goes through the cache with cache use on, and returns null when no bytes came back.
	byte[] serverResponseBytes = requestBytes(requestAddress, requestData, null, false);
	if (serverResponseBytes != null) {
	    serverResponse = new String(serverResponseBytes, 0, serverResponseBytes.length, Encoding.UTF_8.toString());
	}

	return serverResponse;
    }

    /**
     * Requests the given address so that the cache is updated, without using the cached copy.
     * 
     * @param requestAddress
     *            The address to request.
     */
    public void sendSilentRequest(String requestAddress) {

	// The cache is updated but not read, so the file is fetched again even when a copy exists;
	// fetchFile relies on this before reading the decrypted path. The response bytes are
	// discarded.
	CacheFlags cacheFlags = ResponseCache.getInstance().new CacheFlags();
	cacheFlags.setUpdateCache(true);
	cacheFlags.setUseCache(false);
	cacheFlags.setCacheHit(false);

	requestBytesWithOptions(requestAddress, null, /* requestData */null, false, cacheFlags);
    }

    @Override
    public byte[] readBytes(String requestAddress, boolean forceRefresh) {
	return requestBytes(requestAddress, null, null, forceRefresh);
    }

    /**
     * Reads from the cache and stores the result in it; forceRefresh and verb pass through
     * unchanged.
     */
    public byte[] requestBytes(String requestAddress, Object requestData, String verb, boolean forceRefresh) {
	CacheFlags cacheFlags = ResponseCache.getInstance().new CacheFlags();
	cacheFlags.setUpdateCache(true);
	cacheFlags.setUseCache(true);
	return requestBytesWithOptions(requestAddress, requestData, verb, forceRefresh, cacheFlags);
    }

    public void onRequestDone() {
	// nothing to do after a request
    }

    @SneakyThrows
    public byte[] requestBytesWithOptions(String requestAddress, Object requestData, String verb, boolean forceRefresh, CacheFlags cacheFlags) {
	try {
	    try {
		if (requestAddress.startsWith("/")) {
		    // scenario where the resource is located on the same host as
		    // the xpa server
		    requestAddress = ClientContext.getInstance().getServerScheme() + "://" + ClientContext.getInstance().getServerHost() + requestAddress;
		} else if (requestAddress.startsWith("?")) {
		    // a relative URI beginning with '?' is appended to the server URI
		    requestAddress = ClientContext.getInstance().getServerUri() + requestAddress;
		}

		// Normalize the address and fill in the session details.
		requestAddress = normalizeUrl(requestAddress, getSequence(), sessionInfo);

		Ref<Boolean> errorFlag = new Ref<Boolean>(false);
		// The cache reports problems through errorFlag instead of throwing. checkServerResponse
		// turns error or HTML replies into exceptions; otherwise the bytes are returned even
		// though the flag was set.
		byte[] serverResponseBytes = ResponseCache.getInstance().fetchResponse(requestAddress, requestData, verb, forceRefresh, true, cacheFlags, errorFlag);
		if (errorFlag.value) {
		    checkServerResponse(serverResponseBytes);
		}

		return serverResponseBytes;

	    } catch (Exception e) {
		// Other exceptions are always logged; RowAbortException is logged only above the BASIC
		// level.
		if (!(e instanceof RowAbortException) || (Logger.getInstance().getLevel() != LogLevel.BASIC)) {
		    Logger.getInstance().logException(e, String.format("requested URL = \"%s\"", requestAddress));
		}

		if (!(e instanceof RowAbortException)) {
		    // Wrap up, in RowAbortException, any other
		    // exception
		    // unless it is already a RowAbortException.
		    Throwable cause = e;
		    // The wrapper takes the inner cause when there is one, so an HTTP status or network
		    // exception becomes the cause that mapErrorToState inspects.
		    if (e.getCause() != null) {
			cause = e.getCause();
		    }
		    RowAbortException rae = new RowAbortException(e.getMessage(), cause);

		    throw rae;
		} else {
		    throw e;
		}
	    }
	} finally {
	    // Runs after every request, whether it succeeded or failed.
	    onRequestDone();
	}
    }

    /*
     * Uploads a file to the server.
     * 
     * @param targetFileName The path of the uploaded file on the server.
     * 
     * @param content The content to upload.
     * 
     * @return The server's response, or null on failure.
     */
    public byte[] uploadFile(String targetFileName, byte[] content, String filePath) {
	byte[] uploadedFileNameBytes = null;

	try {
	    targetFileName = UrlCodec.encodeLogged(targetFileName, Encoding.UTF_8);
	    // The target name is URL-encoded first. Example: context 12, counter 3 and target "a b"
	    // give "?RICHCLIENT=Y&CTX=12&SESSION=3&TARGETFILE=a+b" or an equivalent encoding, with SI
	    // added when session info exists.
	    String data = "?RICHCLIENT=Y&CTX=" + ClientContext.getInstance().getSessionId();

	    if (!TextUtils.isEmpty(sessionInfo)) {
		data += "&SI=" + sessionInfo;
	    }

	    data += "&SESSION=" + getSequence() + "&TARGETFILE=" + targetFileName;

	    uploadedFileNameBytes = requestBytes(baseUrl + data, content, filePath, false);

	} catch (Exception e) {
	    // Any failure is logged, and the caller receives null instead of an exception.
	    Logger.getInstance().logException(e);
	    uploadedFileNameBytes = null;
	}
	return uploadedFileNameBytes;
    }

    /*
     * Sends all pending log files to the server. This procedure is relevant to an offline client mode.
     */
    private boolean sendPendingFiles() {
	StringBuilder data = new StringBuilder(1000);

	FlowMonitorQueue flowMonitorQueue = FlowMonitorQueue.getInstance();

	// Take all of the files held in the Logs folder and add the message body
	// and the content of each.
	Iterator it = ClientLogSequence.logFileIterator();
	// Each file's context name is added to the flow monitor queue, and the file's content follows
	// a freshly built message body, so all files go out in one request.
	while (it.hasNext()) {
	    String logFileNmae = (String) it.next();
	    String fileName = ClientLogSequence.getContextName(logFileNmae);

	    flowMonitorQueue.addInfo(fileName);

	    String content = FileUtils.readUtf8Text(logFileNmae);
	    StringBuilder dataview = buildMessageBody();
	    dataview = dataview.append(content);
	    data.append(dataview);
	}

	// Send the pooled data while the execution state is set to handling logs.
	String response = null;
	ExecutionState lastState = ClientContext.getInstance().getExecutionState();
	try {
	    // The state switches to log handling so that handleRequestError returns quietly.
	    // Exceptions are ignored and the previous state is restored in every case.
	    ClientContext.getInstance().setExecutionState(ExecutionState.HANDELING_LOGS);
	    Ref<ResponseStatus> errorFlag = new Ref<ResponseStatus>(null);
	    response = sendMessageToServer(baseUrl, data.toString(), ConnectionPhase.NORMAL, errorFlag);
	} catch (Exception e) {
	    // a failure to send the messages to the server is a valid scenario in an offline client mode
	} finally {
	    ClientContext.getInstance().setExecutionState(lastState);
	}

	// true only when a reply came back; dispatch deletes the log files only then.
	return (response != null);
    }

    /*
     * Removes session files from the Logs directory.
     */
    private static void removeSessionFiles() {
	// Deletes every file the log iterator lists; dispatch calls this only after all of them were
	// sent in one request.
	Iterator it = ClientLogSequence.logFileIterator();
	while (it.hasNext()) {
	    String fileName = (String) it.next();
	    FileUtils.deleteFile(fileName);
	}
    }

    /*
     * Builds the query used to send a request to the server.
     */
    private String buildRequestQuery(boolean addSessionData, boolean addArguments) {
	// Starts with "RICHCLIENT=Y&CTX=<id>" plus SI when session info is set.
	String data = "RICHCLIENT=Y&CTX=" + ClientContext.getInstance().getSessionId();

	if (!TextUtils.isEmpty(sessionInfo)) {
	    data += "&SI=" + sessionInfo;
	}

	// Arguments are added only for the initial request, that is the INITIAL phase.
	if (addArguments) {
	    String args = ClientContext.getInstance().getInitialArgs();
	    if (args != null) {
		data += "&arguments=";
		// Split on the commas that are not escaped by a backslash.
		String[] argList = args.split("(?<!\\\\),");
		String tempStr = "";
		for (int idx = 0; idx < argList.length; ++idx) {
		    if (!argList[idx].startsWith("-A") && !argList[idx].startsWith("-C") && !argList[idx].startsWith("-N") && !argList[idx].startsWith("-D") && !argList[idx].startsWith("-L")
			    && !argList[idx].startsWith("-U")) {
			tempStr += "-A";
		    }
		    tempStr += UrlCodec.encodeLogged(argList[idx], Encoding.UTF_8);
		    if (idx + 1 < argList.length) {
			tempStr += ",";
		    }
		}
		data += tempStr;
	    }

	    // Pass any parameters which were configured as such in the config
	    // file.
	    String extraParams = ClientContext.getInstance().getExtraParams();
	    if (!TextUtils.isEmpty(extraParams)) {
		/* Return empty strings between successive "," separators */
		String delimiterStr = ",";
		// The limit -1 keeps empty names, so "a,,b" gives three entries, one of them an empty name
		// with its device property value.
		String[] paramNames = extraParams.split(Pattern.quote(delimiterStr), -1);
		for (int idx = 0; idx < paramNames.length; ++idx) {
		    data += "&" + paramNames[idx] + "=" + DeviceInfo.getDeviceProperty(paramNames[idx]);
		}
	    }

	    // Forward the server parameters kept by the response cache.
	    ResponseCache respCachObj = ResponseCache.getInstance();
	    GeneralUtils.assertTrue(respCachObj != null);

	    String serverParams = respCachObj.getServerUrl();
	    if (!TextUtils.isEmpty(serverParams)) {
		data += "&" + serverParams;
	    }

	    String globalParams = ClientContext.getInstance().getGlobalParams();
	    if (globalParams != null) {
		// '+' is escaped as %2B so the server does not read it as a space; the rest of the value
		// is sent as it is.
		globalParams = globalParams.replace("+", "%2B");
		data += "&globalparams=" + globalParams;
	    }
	} else {
	    // Outside the initial request, a counter of 0 marks the offline client's first request and
	    // adds the application name.
	    if (getSequence() == 0) {
		// first request of the offline client
		data += "&OFFLINERCINITIALREQUEST=Y";

		String appName = ClientContext.getInstance().getAppName();
		data += "&appname=" + UrlCodec.encodeLogged(appName, Encoding.UTF_8);
	    }
	}

	// Return a data message, taking into account whether it has to contain
	// session parameters.
	if (addSessionData) {
	    // SESSION and DATA= come last, so the encoded data that sendMessageToServer appends
	    // becomes DATA's value.
	    long nSessionValue = getSequence();

	    // Append the session parameter to the data string.
	    data += "&SESSION=" + nSessionValue + "&DATA=";
	}
	return data;
    }

    /*
     * Sends the flow monitor messages to the server, or stores them when the offline mode is enabled.
     * 
     * @see com.torrazo.richclient.ClientBase#connect()
     */
    @Override
    public void connect() {
	// Does nothing without a non-empty initial MGData or without queued flow monitor messages.
	MGDataManager MGManager = MGDataManager.getInstance();
	FlowMonitorQueue flowMonitorQueue = FlowMonitorQueue.getInstance();

	// No Initial table -- do nothing.
	if (MGManager == null || MGManager.getData(0) == null || MGManager.getData(0).isEmpty()) {
	    return;
	}

	// Nothing to do -- do nothing
	if (flowMonitorQueue.isEmpty()) {
	    return;
	}

	// get body data
	StringBuilder data;
	data = buildMessageBody();

	// Save all log messages in offline mode
	boolean isOfflineCacheEnabled = ClientContext.getInstance().isOfflineEnabled();
	if (isOfflineCacheEnabled) {
	    if (pendingChanges == null) {
		// The log is tied to the open context's id, or to -1 when there is none, and is kept for
		// later calls.
		pendingChanges = new ClientLogSequence(hasOpenContext() ? Long.valueOf(ClientContext.getInstance().getSessionId()) : -1L);
	    }

	    // a deactivated log (e.g. failed to create the log file) is ignored
	    if (pendingChanges.isDeactivated()) {
		// A deactivated log makes this call send online, just as if offline mode were off.
		isOfflineCacheEnabled = false;
	    }
	}

	if (isOfflineCacheEnabled) {
	    pendingChanges.write(data.toString());
	} else { // Running on-line -- send data to server
	    ExecutionState lastState = ClientContext.getInstance().getExecutionState();
	    try {
		// Log handling state makes handleRequestError return quietly; send failures are ignored,
		// and the previous state comes back in every case.
		ClientContext.getInstance().setExecutionState(ExecutionState.HANDELING_LOGS);
		Ref<ResponseStatus> errorFlag = new Ref<ResponseStatus>(null);
		sendMessageToServer(baseUrl, data.toString(), ConnectionPhase.NORMAL, errorFlag);
	    } catch (Exception e) {
		// a failure to send the messages to the server is a valid scenario here
	    } finally {
		ClientContext.getInstance().setExecutionState(lastState);
	    }
	}
    }

    /**
     * Builds the MGDATA message holding the flow monitor messages, scrambled when secure messages are used.
     */
    private static StringBuilder buildMessageBody() {
	// The MGDATA tags stay readable in both branches; with secure messages only the queue's XML
	// between them is scrambled.
	String openingTag = "<xml id=\"MGDATA\">";
	String closingTag = "</xml>";

	StringBuilder data = new StringBuilder(1000);

	FlowMonitorQueue flowMonitorQueue = FlowMonitorQueue.getInstance();

	if (!ClientContext.getInstance().isSecureMessages()) {
	    data.append(openingTag);
	    flowMonitorQueue.appendXml(data);
	} else {
	    flowMonitorQueue.appendXml(data);
	    String temp = StringScrambler.scramble(data.toString());
	    data = new StringBuilder(1000);
	    data.append(openingTag + temp);
	}
	data.append(closingTag);

	return data;
    }

    public void registerCallbacks() {
	// These static hooks keep pointing to this instance after resetInstance until a new instance's
	// constructor registers itself.
	HttpConfig.sessionCounterProvider = new HttpConfig.SessionCounterProvider() {
	    @Override
	    public long get() {
		return ServerSession.this.getSequence();
	    }
	};

	HttpConfig.sessionCounterListener = new HttpConfig.SessionCounterListener() {
	    @Override
	    public void onSessionCounter(long value) {
		ServerSession.this.advanceSessionCounter(value);
	    }
	};
    }

    /**
     * Rebuilds the URL with an encoded host and, when the query holds an empty CTX parameter, fills in the context, session info and
     * session counter.
     */
    public static String normalizeUrl(String baseUrl, long sessionCounter, String sessionInfo) {
	Encoding encoding = Encoding.UTF_8;

	Uri uri = Uri.parse(baseUrl);
	try {
	    // A scheme outside http, https and file only prints a stack trace; the URL is still
	    // rebuilt.
	    GeneralUtils.assertTrue(uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https") || uri.getScheme().equalsIgnoreCase("file"));
	} catch (Exception e2) {
	    e2.printStackTrace();
	}
	StringBuilder sb = new StringBuilder();
	sb.append(uri.getScheme() + "://");
	sb.append(UrlCodec.encodeLogged(uri.getHost(), encoding));
	int port = uri.getPort();
	if (port != -1) {
	    sb.append(":" + String.valueOf(port));
	}
	String pathString = uri.getPath();
	if (!pathString.startsWith("/")) {
	    sb.append("/");
	}
	String[] pathParts = pathString.split(Pattern.quote("/"), -1);

	for (int pathPartIndex = 0; pathPartIndex < pathParts.length; pathPartIndex++) {
	    sb.append(pathParts[pathPartIndex] + "/");
	}
	String originalPath = sb.toString();

	originalPath = originalPath.substring(0, originalPath.length() - 1);

	if (originalPath.endsWith("/")) {
	    originalPath = originalPath.substring(0, originalPath.length() - 1);
	}
	originalPath = originalPath.replace("\\+", "%20");

	if (uri.getQuery() != null) {
	    String query = "?" + uri.getEncodedQuery();

	    // Only the first "CTX=&" is filled. The value goes in just after the "=", and a CTX= at
	    // the very end of the query is left empty. A non-null empty session info still adds
	    // "&SI=".
	    int idx = uri.getEncodedQuery().indexOf("CTX=&");
	    if (idx > -1) {
		String value = String.valueOf(ClientContext.getInstance().getSessionId());
		if (sessionInfo != null) {
		    value += String.format("&%s%s", "SI=", sessionInfo);
		}
		value += String.format("&%s%s", "SESSION=", sessionCounter);
		query = "?" + TextUtils.insertAt(uri.getEncodedQuery(), idx + "CTX=&".length() - 1, value);
	    }
	    originalPath = originalPath + query;
	}
	return originalPath;
    }

    public boolean isTimedOut() {
	// A configured timeout of 0 or less never times out. With 60 seconds, more than 60000 ms since
	// the last reply means timed out.
	return (ClientContext.getInstance().getConfig().getTimeoutSeconds() > 0 && GeneralUtils.getElapsedTime() - lastResponseTime > ClientContext.getInstance().getConfig().getTimeoutSeconds() * 1000L);
    }

    // Drops the instance, so that the next getInstance() builds a new one.
    public static void resetInstance() {
	// A new instance created after this registers fresh callbacks and rebuilds baseUrl from the
	// client context.
	if (instance != null) {
	    instance = null;
	}
    }

    /**
     * HANDLED is set after a reply was read, RETRY only by handleRequestError to make dispatch
     * resend, and ABORT on every other failure.
     */
    private static enum ResponseStatus {
	HANDLED, RETRY, ABORT
    }
}
