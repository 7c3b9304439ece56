/*
 * Holds the client's process-wide state as one lazily created instance: settings read once from a
 * properties file, session values, registered services, focus and navigation flags, and the local
 * data sources. Server replies enter through openContext, which reads them with the single shared
 * tokenizer into an MGData window, starts the new tasks and then runs the reply's commands.
 * loadTask followed by startTask is the path an open-window command takes, and the two must be
 * called in that order. Outgoing requests are assembled by getTaskXml and sent through execute,
 * executeCommand or executePendingCommands. prepare resets tasks and focus for a new session but
 * keeps settings, services and the session id.
 */
package com.torrazo.richclient;

import android.content.Context;
import android.net.Uri;

import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.command.Command;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.GridForm;
import com.torrazo.richclient.dataview.DataViewContext;
import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.datasource.DataSource;
import com.torrazo.richclient.datasource.DataSourceId;
import com.torrazo.richclient.env.Environment;
import com.torrazo.richclient.events.ActionHandler;
import com.torrazo.richclient.env.EnvironmentConfig;
import com.torrazo.richclient.env.KeyMap;
import com.torrazo.richclient.env.LanguageData;
import com.torrazo.richclient.expression.Expression;
import com.torrazo.richclient.monitor.XmlProperties;
import com.torrazo.richclient.repository.sync.RepositorySynchronizer;
import com.torrazo.richclient.rights.UserRights;
import com.torrazo.richclient.runtime.LaunchArgs;
import com.torrazo.richclient.monitor.FlowMonitorQueue;
import com.torrazo.richclient.runtime.MGData;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.richclient.sources.SourceManager;
import com.torrazo.richclient.taskinfo.TaskInfoCache;
import com.torrazo.richclient.taskinfo.dbh.DbhLoader;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.KeyboardItem;
import com.torrazo.unipaas.management.events.EventsManager;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.GuiForm;
import com.torrazo.unipaas.management.task.TaskId;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.Logger;
import com.torrazo.util.state.ExecutionState;
import com.torrazo.xml.XmlTokenizer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The running context of the client: the execution settings read from the
 * settings file that ships with the app, the runtime services, the task tree
 * and queue, the parser of the current server response and the state that the
 * events manager and the session share.
 */
public class ClientContext {

	/** name of the settings file, looked up in the app's assets and then on the class path */
	public static final String SETTINGS_FILE = "execution.properties";

	// keys of the settings file
	public static final String KEY_SERVER = "server";
	/**
	 * The server path lives under the key "requester"; getServerPath, getContextPath and
	 * getDefaultUrl all read it.
	 */
	public static final String KEY_SERVER_PATH = "requester";
	public static final String KEY_APPLICATION = "application";
	public static final String KEY_PROGRAM = "program";
	public static final String KEY_ARGUMENTS = "arguments";
	public static final String KEY_EXTRA_ARGUMENTS = "extraArguments";
	public static final String KEY_INITIAL_ARGS = "initialArguments";
	public static final String KEY_EXTRA_PARAMS = "extraParams";
	public static final String KEY_GLOBAL_PARAMS = "globalParams";
	public static final String KEY_USER_NAME = "username";
	public static final String KEY_PASSWORD = "password";
	/**
	 * The flag keys here are read through getFlag, so they accept Y, true or 1 and fall back to a
	 * default when blank.
	 */
	public static final String KEY_CREDENTIALS_REQUIRED = "credentialsRequired";
	public static final String KEY_LOG_LEVEL = "logLevel";
	public static final String KEY_SECURE_MESSAGES = "secureMessages";
	public static final String KEY_SECURE_SCREEN = "secureScreen";
	public static final String KEY_OFFLINE = "offlineEnabled";
	public static final String KEY_LOCAL_ONLY = "localOnly";
	public static final String KEY_SERVER_UNAVAILABLE = "serverUnavailable";
	public static final String KEY_DISPLAY_ERRORS = "displayErrors";
	public static final String KEY_SERVER_GROUP = "serverGroup";
	public static final String KEY_TIMEOUT = "timeoutSeconds";
	public static final String KEY_DISPLAY_NAME = "displayName";
	public static final String KEY_PROGRAM_DESCRIPTION = "programDescription";

	/** false while the client runs without a server */
	public static boolean online = true;
	/** true turns off the parallel execution of programs */
	public static boolean disableParallel = false;

	/**
	 * Built by the first getInstance call, whose constructor loads the settings file, so that
	 * first call performs file I/O.
	 */
	private static ClientContext instance;

	// settings
	private final Properties settings = new Properties();
	/**
	 * An inner class instance that reads this context's settings and timeout field directly.
	 */
	private final ExecutionConfig config = new ExecutionConfig();
	/**
	 * The user name and password start from the settings file in the constructor; the setters
	 * replace them afterwards without touching the settings.
	 */
	private String userName;
	private String password;
	private boolean credentialsValid;
	private String serverGroupName;
	private String serverInfo;
	private String logLevelName;
	/**
	 * getTimeoutSeconds divides a positive value by 1000 and otherwise falls back to the
	 * timeoutSeconds setting.
	 */
	private int timeout;

	// session
	private String sessionId;
	private String contextId;
	/**
	 * Starts at -1, and prepare puts it back to -1 for each new session.
	 */
	private long commandCounter = -1L;
	private String htmlError;
	private String returnValue;
	private ExecutionState executionState;

	// services and runtime
	private final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();
	/**
	 * The root node's default task mirrors mainTask, because setMainTask updates both together.
	 */
	private final TaskTree taskTree = new TaskTree();
	private final TaskQueue taskQueue = new TaskQueue();
	private Task mainTask;
	private Task pendingTask;
	private EventsManager eventsManager;
	private DataViewContext tracker;

	// parsing
	private static final XmlTokenizer parser = new XmlTokenizer();
	private final ResponseReader responseReader = new ResponseReader();
	/**
	 * Replaced only while openContext runs and restored when it returns, so readers see the launch
	 * arguments of the reply being read.
	 */
	private LaunchArgs launchArgs = new LaunchArgs();

	// environment tables
	private final Environment environment = new Environment();
	private final LanguageData languageData = new LanguageData();
	private final KeyMap keyMap = new KeyMap();
	private final EnvironmentConfig envParams = new EnvironmentConfig();
	private final UserRights executionRights = new UserRights();
	private final DataCache dataCache = new DataCache();
	private XmlProperties xmlProperties;

	// focus and navigation state
	private FormControl focusedControl;
	private ControlBase currentControl;
	private Task focusedTask;
	private Task lastFocusedTask;
	private boolean navigating;
	private boolean inStepNavigation;
	private boolean inIncrementalLocate;
	private boolean handlingKeys;
	private boolean uiLock;
	private boolean mapNavigation = true;
	private final ArrayList<Object> eventList = new ArrayList<Object>();
	private final Set<String> pendingNames = new HashSet<String>();
	/**
	 * Guarded by its own monitor inside TaskRegistry, so it is independent of the other locks.
	 */
	private final Set<Integer> registeredTasks = new HashSet<Integer>();
	/**
	 * Keyed as contextId + "/" + name, so the same name under two contexts gives two entries.
	 */
	private final Map<String, DataSource> dataSources = new HashMap<String, DataSource>();

	/** navigation keys: next field (tab) and previous field (shift tab) */
	public final KeyboardItem keyNext = new KeyboardItem(9, GuiEnums.KeyModifier.MODIFIER_NONE);
	public final KeyboardItem keyPrev = new KeyboardItem(9, GuiEnums.KeyModifier.MODIFIER_SHIFT);

	// activity times for the inactivity time-out
	private long lastActivity;
	private long lastHitTime;

	private ClientContext() {
		// Must run first, because the reads of the user name, password, server group and log level
		// below depend on the loaded properties.
		loadSettings();
		com.torrazo.richclient.expression.ExpressionEvaluator.install();
		userName = settings.getProperty(KEY_USER_NAME);
		password = settings.getProperty(KEY_PASSWORD);
		serverGroupName = settings.getProperty(KEY_SERVER_GROUP, "");
		logLevelName = settings.getProperty(KEY_LOG_LEVEL);
		lastActivity = GeneralUtils.getElapsedTime();
		lastHitTime = lastActivity;
	}

	public static synchronized ClientContext getInstance() {
		if (instance == null)
			instance = new ClientContext();
		return instance;
	}

	public static ClientContext current() {
		return getInstance();
	}

	public static ClientContext getCurrent() {
		return getInstance();
	}

	/** true while the client has an open context (session) with the server */
	public static boolean getContext() {
		return getInstance().getSessionId() != null;
	}

	/** the runtime: the context itself, which holds the services, the task tree and the queue */
	public static ClientContext getRuntime() {
		return getInstance();
	}

	public static boolean isOffline() {
		return !online;
	}

	/** the tokenizer of the server response that is being read */
	public static XmlTokenizer getParser() {
		return parser;
	}

	public XmlTokenizer getXmlParser() {
		return parser;
	}

	public XmlTokenizer getTokenizer() {
		return parser;
	}

	public XmlTokenizer getXmlTokenizer() {
		return parser;
	}

	// ---------------------------------------------------------------- settings

	/**
	 * reads the settings file from the app's assets, or from the class path
	 * when the app has no such asset
	 */
	private void loadSettings() {
		InputStream in = null;
		try {
			// Any failure reaching the app's assets, including no application instance or no such
			// asset, is swallowed so that the class path is tried next.
			try {
				Context app = CoreApplication.getInstance();
				if (app != null)
					in = app.getAssets().open(SETTINGS_FILE);
			} catch (Throwable notInAssets) {
				in = null;
			}
			if (in == null)
				in = ClientContext.class.getClassLoader().getResourceAsStream(SETTINGS_FILE);
			// When neither source exists, the error is logged and the properties stay empty, so
			// every getter returns its default.
			if (in != null)
				settings.load(in);
			else
				Logger.getInstance().writeErrorToLog("ClientContext: settings file " + SETTINGS_FILE + " not found");
		} catch (IOException e) {
			Logger.getInstance().writeExceptionToLog(e);
		} finally {
			// Closes the stream on every path, including a failed load.
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/** sets or replaces a setting (used by the launcher and by tests before the start) */
	public void setSetting(String key, String value) {
		// Null removes the key, because Properties rejects null values.
		if (value == null)
			settings.remove(key);
		else
			settings.setProperty(key, value);
	}

	public String getSetting(String key) {
		return settings.getProperty(key);
	}

	private boolean getFlag(String key, boolean defaultValue) {
		String value = settings.getProperty(key);
		// A missing or blank value gives the default; otherwise only Y, true (in any case) or 1
		// count as true after trimming, so " y " is true while "yes" or "N" are false.
		if (value == null || value.trim().length() == 0)
			return defaultValue;
		value = value.trim();
		return value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("true") || value.equals("1");
	}

	public ExecutionConfig getConfig() {
		return config;
	}

	public Uri getServerUri() {
		String server = settings.getProperty(KEY_SERVER, "");
		return Uri.parse(server);
	}

	public String getServer() {
		return settings.getProperty(KEY_SERVER, "");
	}

	public String getServerScheme() {
		String scheme = getServerUri().getScheme();
		// A server setting without a scheme gives "http".
		return scheme != null ? scheme : "http";
	}

	public String getServerHost() {
		Uri uri = getServerUri();
		String host = uri.getHost() != null ? uri.getHost() : "";
		// The port is appended only when the address names one, because getPort returns -1
		// otherwise; a server with port 8080 gives the host followed by ":8080".
		return uri.getPort() != -1 ? host + ":" + uri.getPort() : host;
	}

	public String getServerPath() {
		return settings.getProperty(KEY_SERVER_PATH, "");
	}

	public String getRelativePath() {
		return getServerPath();
	}

	/** the requester path without a leading slash, used to build relative addresses */
	public String getContextPath() {
		String path = getServerPath();
		// Strips every leading slash, not just one: "//app/x" becomes "app/x".
		while (path.startsWith("/"))
			path = path.substring(1);
		return path;
	}

	public String getAppName() {
		return settings.getProperty(KEY_APPLICATION, "");
	}

	public String getProgramName() {
		return settings.getProperty(KEY_PROGRAM, "");
	}

	public String getProgramDescription() {
		// Without a description setting, the program name is used.
		return settings.getProperty(KEY_PROGRAM_DESCRIPTION, getProgramName());
	}

	public String getDisplayName() {
		return settings.getProperty(KEY_DISPLAY_NAME);
	}

	public String getDefaultDisplayName() {
		String name = getAppName();
		// The application name wins unless it is empty, in which case the program name is used.
		return name.length() > 0 ? name : getProgramName();
	}

	public String getArguments() {
		return settings.getProperty(KEY_ARGUMENTS);
	}

	public String getExtraArguments() {
		return settings.getProperty(KEY_EXTRA_ARGUMENTS);
	}

	public String getInitialArgs() {
		return settings.getProperty(KEY_INITIAL_ARGS);
	}

	public String getExtraParams() {
		return settings.getProperty(KEY_EXTRA_PARAMS);
	}

	/** the global parameters sent with the initial request */
	public String getGlobalParams() {
		return settings.getProperty(KEY_GLOBAL_PARAMS);
	}

	public boolean isCredentialsRequired() {
		// An explicit setting decides; without one, credentials are required exactly when a
		// non-empty user name is configured.
		return getFlag(KEY_CREDENTIALS_REQUIRED, userName != null && userName.length() > 0);
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isCredentialsValid() {
		return credentialsValid;
	}

	public void setCredentialsValid(boolean credentialsValid) {
		this.credentialsValid = credentialsValid;
	}

	public boolean isSecureMessages() {
		return getFlag(KEY_SECURE_MESSAGES, false);
	}

	/** "Y" when the screen must not be captured */
	public String getSecureSetting() {
		// Returned as the text "Y" or "N" rather than a boolean.
		return getFlag(KEY_SECURE_SCREEN, false) ? "Y" : "N";
	}

	public boolean isOfflineEnabled() {
		return getFlag(KEY_OFFLINE, false);
	}

	public boolean isLocalOnly() {
		return getFlag(KEY_LOCAL_ONLY, false);
	}

	public boolean isLocal() {
		// Local when the client is offline or the settings restrict it to local data.
		return !online || isLocalOnly();
	}

	public boolean isServerUnavailable() {
		return getFlag(KEY_SERVER_UNAVAILABLE, false);
	}

	public boolean isErrorDisplayEnabled() {
		return getFlag(KEY_DISPLAY_ERRORS, true);
	}

	public String getServerGroupName() {
		return serverGroupName;
	}

	public void setServerGroupName(String serverGroupName) {
		this.serverGroupName = serverGroupName;
	}

	public void setServerInfo(String serverInfo) {
		this.serverInfo = serverInfo;
	}

	public String getServerInfo() {
		return serverInfo;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getTimeout() {
		return timeout;
	}

	public String getLogLevelName() {
		return logLevelName;
	}

	public void setLogLevelName(String logLevelName) {
		this.logLevelName = logLevelName;
	}

	/** the log level for a level name (the enum name, any case); NONE for an unknown name */
	public Logger.LogLevel parseLogLevel(String name) {
		// Matches the enum constant names ignoring case after trimming; a null name or one that
		// matches no constant gives NONE.
		if (name != null) {
			String trimmed = name.trim();
			for (Logger.LogLevel level : Logger.LogLevel.values()) {
				if (level.name().equalsIgnoreCase(trimmed))
					return level;
			}
		}
		return Logger.LogLevel.NONE;
	}

	/** the log level that the settings ask for */
	public Logger.LogLevel getLogLevel() {
		return parseLogLevel(logLevelName);
	}

	public XmlProperties getXmlProperties() {
		// Created on first use.
		if (xmlProperties == null)
			xmlProperties = new XmlProperties();
		return xmlProperties;
	}

	// ---------------------------------------------------------------- session

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(long sessionId) {
		// Stored as its decimal text, so getContext turns true from the first call on.
		this.sessionId = Long.toString(sessionId);
	}

	public String getContextId() {
		return contextId;
	}

	public void setContextId(String contextId) {
		this.contextId = contextId;
	}

	public long getCommandCounter() {
		return commandCounter;
	}

	public void setCommandCounter(long commandCounter) {
		this.commandCounter = commandCounter;
	}

	public void setHtmlError(String htmlError) {
		this.htmlError = htmlError;
	}

	public String getHtmlError() {
		return htmlError;
	}

	public String getReturnValue() {
		return returnValue;
	}

	public void setReturnValue(String returnValue) {
		this.returnValue = returnValue;
	}

	public ExecutionState getExecutionState() {
		return executionState;
	}

	public void setExecutionState(ExecutionState executionState) {
		this.executionState = executionState;
	}

	// ---------------------------------------------------------------- services

	public void registerService(Class<?> type, Object service) {
		synchronized (services) {
			// One service per class key; registering again under the same class replaces the
			// earlier one, and getService returns null for a class never registered.
			services.put(type, service);
		}
	}

	public Object getService(Class<?> type) {
		synchronized (services) {
			return services.get(type);
		}
	}

	public TaskTree getTaskTree() {
		return taskTree;
	}

	public TaskQueue getTaskQueue() {
		return taskQueue;
	}

	public Task getMainTask() {
		return mainTask;
	}

	public void setMainTask(Task mainTask) {
		this.mainTask = mainTask;
		// Also puts the task at the tree's root, which is where getRootTask reads it.
		taskTree.getRoot().setDefaultTask(mainTask);
	}

	public Task getRootTask() {
		return taskTree.getRoot().getDefaultTask();
	}

	public void setPendingTask(Task pendingTask) {
		this.pendingTask = pendingTask;
	}

	public Task getPendingTask() {
		return pendingTask;
	}

	/** the events manager; the client's own (ActionHandler) unless the start set another */
	public synchronized EventsManager getEventsManager() {
		// Synchronized with setEventsManager, so a manager set before the first read is never
		// replaced by the default ActionHandler.
		if (eventsManager == null)
			eventsManager = new ActionHandler();
		return eventsManager;
	}

	public synchronized void setEventsManager(EventsManager eventsManager) {
		this.eventsManager = eventsManager;
	}

	/**
	 * This accessor and the ones after it all return the same events manager that getEventsManager
	 * gives.
	 */
	public EventsManager getEventManager() {
		return getEventsManager();
	}

	public EventsManager getEventQueue() {
		return getEventsManager();
	}

	public EventsManager getEventHandler() {
		return getEventsManager();
	}

	public EventsManager getDispatcher() {
		return getEventsManager();
	}

	public EventsManager getTaskContext() {
		return getEventsManager();
	}

	public EventsManager getRuntimeState() {
		return getEventsManager();
	}

	public EventsManager getKeyboardMapping() {
		return getEventsManager();
	}

	/** the context of the client data views: the local sources they read */
	public synchronized DataViewContext getTracker() {
		// Created on first use, under this object's lock.
		if (tracker == null)
			tracker = new DataViewContext();
		return tracker;
	}

	public void setTracker(DataViewContext tracker) {
		this.tracker = tracker;
	}

	public SourceManager getLocalManager() {
		return SourceManager.getInstance();
	}

	public DataCache getDataCache() {
		return dataCache;
	}

	public DataCache getCache() {
		return dataCache;
	}

	public UserRights getExecutionRights() {
		return executionRights;
	}

	/** the id of a local table: the component's index and the table's sequence in it; null for no table */
	public DataSourceId getSourceId(int tableSequence, int ctlIdx) {
		// Either index below zero means no table; note that the DataSourceId constructor receives
		// the component index first and the sequence second.
		if (tableSequence < 0 || ctlIdx < 0)
			return null;
		return new DataSourceId(ctlIdx, tableSequence);
	}

	public DataSource getDataSource(String contextId, String name) {
		synchronized (dataSources) {
			return dataSources.get(contextId + "/" + name);
		}
	}

	/**
	 * The data source with this sequence for the given context: one the context registered under
	 * the sequence, else the repository's table with that sequence; null when there is none.
	 */
	public DataSource getDataSource(String contextId, int sequence) {
		// Looks first for a source added under the decimal sequence, so sequence 5 checks the key
		// contextId + "/5".
		DataSource source = getDataSource(contextId, String.valueOf(sequence));
		if (source != null)
			return source;
		if (getDataCache() == null || getDataCache().getDbhLoader() == null)
			return null;
		// Otherwise scans the repository tables and returns the first one whose id has that
		// sequence.
		for (DataSource table : getDataCache().getDbhLoader().tables.values())
			if (table.getId() != null && table.getId().getSequence() == sequence)
				return table;
		return null;
	}

	public void addDataSource(String contextId, String name, DataSource source) {
		synchronized (dataSources) {
			dataSources.put(contextId + "/" + name, source);
		}
	}

	public void reportError(String message) {
		Logger.getInstance().writeErrorToLog(message);
	}

	public void handleException(Exception e) {
		Logger.getInstance().writeExceptionToLog(e);
		// The exception's message becomes the HTML error, and it may be null.
		setHtmlError(e.getMessage());
	}

	// ---------------------------------------------------------------- environment

	public Environment getEnvironment() {
		return environment;
	}

	public Environment getSettings() {
		return environment;
	}

	public LanguageData getLanguageData() {
		return languageData;
	}

	public KeyMap getKeyMap() {
		return keyMap;
	}

	public EnvironmentConfig getEnvParams() {
		return envParams;
	}

	public String getMessageString(String code) {
		return languageData.getMessage(code);
	}

	public String getString(String code) {
		return languageData.getMessage(code);
	}

	public String getMessage(String code) {
		return languageData.getMessage(code);
	}

	/** a text by its key: the multi-language table first, then the messages */
	public String getProperty(String key) {
		// The multi-language table is tried first, then the message table; null when neither has
		// the key.
		String text = languageData.getMlsMessage(key);
		return text != null ? text : languageData.getMessage(key);
	}

	public String translate(String text) {
		// Null stays null, and a text with no translation comes back unchanged.
		if (text == null)
			return null;
		String translated = languageData.getMlsMessage(text);
		return translated != null ? translated : text;
	}

	// ---------------------------------------------------------------- tasks

	public Task getCurrentTask() {
		MGData data = MGDataManager.getInstance().getCurrentData();
		Task task = data != null ? data.getCurrentTask() : null;
		// The current window's current task comes first; with no window or no current task, the
		// last focused task stands in.
		return task != null ? task : lastFocusedTask;
	}

	/** the task with the given tag (task id) in the open windows */
	public Task getTaskByTag(String tag) {
		return MGDataManager.getInstance().getTaskById(tag);
	}

	public Task getFocusedTask() {
		return focusedTask;
	}

	public void setFocusedTask(Task focusedTask) {
		this.focusedTask = focusedTask;
		// Clearing the focus keeps lastFocusedTask, so code asking for the last focused task still
		// has one while nothing has the focus.
		if (focusedTask != null)
			this.lastFocusedTask = focusedTask;
	}

	public Task getLastFocusedTask() {
		return lastFocusedTask;
	}

	public GuiForm getFocusedForm() {
		if (focusedControl != null)
			return focusedControl.getForm();
		return focusedTask != null ? focusedTask.getForm() : null;
	}

	public FormControl getFocusedControl() {
		return focusedControl;
	}

	public void setFocusedControl(FormControl control) {
		this.focusedControl = control;
		// When the control's form belongs to a Task, that task becomes the focused one too; a null
		// control leaves both task fields as they were.
		if (control != null && control.getForm() != null && control.getForm().getFormContext() instanceof Task)
			setFocusedTask((Task) control.getForm().getFormContext());
	}

	public void setFocus(FormControl control) {
		setFocusedControl(control);
		// Marks only the new control; the previously focused control's flag is not changed here.
		if (control != null)
			control.setInFocus(true);
	}

	public boolean isFocusEnabled() {
		return !uiLock;
	}

	public ControlBase getCurrentControl() {
		return currentControl;
	}

	public void setCurrentControl(ControlBase control) {
		this.currentControl = control;
	}

	public boolean hasCurrentControl() {
		return currentControl != null;
	}

	/** repaints a control that lost the focus */
	public void updateControl(FormControl control) {
		if (control != null)
			control.refreshDirect();
	}

	/** sets the UI lock and returns the previous state */
	public boolean setUiLock(boolean lock) {
		// Returning the previous state lets callers nest locks: prev = setUiLock(true); work;
		// setUiLock(prev).
		boolean prev = uiLock;
		uiLock = lock;
		return prev;
	}

	public void setNavigating(boolean navigating) {
		this.navigating = navigating;
	}

	public boolean isNavigating() {
		return navigating;
	}

	public void setInStepNavigation(boolean inStepNavigation) {
		this.inStepNavigation = inStepNavigation;
	}

	public boolean isInStepNavigation() {
		return inStepNavigation;
	}

	public void setInIncrementalLocate(boolean inIncrementalLocate) {
		this.inIncrementalLocate = inIncrementalLocate;
	}

	public boolean isInIncrementalLocate() {
		return inIncrementalLocate;
	}

	public void setHandlingKeys(boolean handlingKeys) {
		this.handlingKeys = handlingKeys;
	}

	public boolean isHandlingKeys() {
		return handlingKeys;
	}

	public boolean isMapNavigation() {
		return mapNavigation;
	}

	public void setMapNavigation(boolean mapNavigation) {
		this.mapNavigation = mapNavigation;
	}

	/** the task runs with a user at the screen (not a batch run) */
	public boolean isInteractive() {
		Task task = getCurrentTask();
		// With no current task the client counts as interactive.
		return task == null || task.isInteractive();
	}

	public ArrayList getEventList() {
		return eventList;
	}

	public Set<String> getPendingNames() {
		return pendingNames;
	}

	public TaskRegistry getTaskRegistry() {
		// A new wrapper on every call, but all wrappers share this context's registeredTasks, so
		// registrations persist between calls.
		return new TaskRegistry();
	}

	/** tasks whose execution is registered as "execute once" by their isn */
	public class TaskRegistry {
		public boolean isRegistered(int taskIsn) {
			synchronized (registeredTasks) {
				return registeredTasks.contains(taskIsn);
			}
		}

		public void register(int taskIsn) {
			synchronized (registeredTasks) {
				registeredTasks.add(taskIsn);
			}
		}
	}

	// ---------------------------------------------------------------- activity

	public void recordActivity(long time) {
		// Does the same as setLastActivity.
		lastActivity = time;
	}

	public void setLastActivity(long time) {
		lastActivity = time;
	}

	public long getLastActivity() {
		return lastActivity;
	}

	public void setLastHitTime(long time) {
		lastHitTime = time;
	}

	public long getLastHitTime() {
		return lastHitTime;
	}

	// ---------------------------------------------------------------- server data

	public ResponseReader getResponseReader() {
		return responseReader;
	}

	public LaunchArgs getLaunchArgs() {
		return launchArgs;
	}

	/**
	 * reads the server's MGDATA reply: the environment and language tables,
	 * the task tree of one window (MGData) with its forms and data views, and
	 * the commands. The window is put at the given index of the MGData manager.
	 *
	 * @return the MGData that holds the tasks of the reply, or null when the
	 *         reply holds no task
	 */
	public MGData openContext(String response, int index, LaunchArgs args, ArgumentList taskArgs) {
		// A null reply changes nothing, including the parser and the launch arguments.
		if (response == null)
			return null;

		// the parser may be reading an outer reply (an open-window command runs inside one)
		String savedXml = parser.getXml();
		int savedPos = parser.getPosition();
		LaunchArgs prevArgs = launchArgs;
		try {
			parser.resetXml(response);
			// Without arguments a fresh LaunchArgs is used, so nothing from an outer reply leaks
			// in.
			launchArgs = args != null ? args : new LaunchArgs();

			MGDataManager manager = MGDataManager.getInstance();
			MGData data = manager.getData(index);
			boolean created = false;
			// The window at the index is reused unless it is missing or closed; a new one takes
			// the calling task's window as its parent.
			if (data == null || data.isClosed()) {
				MGData parent = args != null && args.getCallingTask() != null ? args.getCallingTask().getMGData() : null;
				data = new MGData(index, parent, false);
				created = true;
			}

			// The task count before filling marks where this reply's tasks begin: with 2 tasks
			// already there and one added, the new task is at index 2.
			int firstNew = data.getTaskCount();
			MGData prevLoading = loading;
			// Set during fillData so that getTaskXml can send the commands of a window that is not
			// yet in the manager; the previous value is restored for nested replies.
			loading = data;
			try {
				data.fillData();
			} finally {
				loading = prevLoading;
			}
			// The argument list goes to the first task that this reply added.
			if (taskArgs != null && data.getTaskAt(firstNew) != null)
				data.getTaskAt(firstNew).setArgList(taskArgs);

			if (created && data.getTaskCount() > 0)
				manager.insertData(data, Math.min(index, manager.count()), true);

			// The main task is taken only from window 0 and only once per session, until prepare
			// clears it.
			if (index == 0 && data.getMainTask() != null && mainTask == null)
				setMainTask(data.getMainTask());

			// a window that no task opened (the initial program) starts its new tasks here; an
			// open-window command starts its task itself (startTask)
			if (args == null || args.getCallingTask() == null) {
				for (int i = firstNew; i < data.getTaskCount(); i++) {
					Task task = data.getTaskAt(i);
					if (task != null && !task.isStarted())
						task.start(task.getParentTask() != null);
				}
			}

			// A window that is not in the manager, such as a new one with no tasks, leaves the
			// current index unchanged.
			manager.setCurrentIndex(manager.indexOfData(data) >= 0 ? manager.indexOfData(data) : manager.getCurrentIndex());

			// the commands of the reply run once its tasks are in place
			data.executeServerCommands();
			return data;
		} finally {
			// Restores the outer launch arguments and parser state even when reading the reply
			// throws.
			launchArgs = prevArgs;
			parser.setXml(savedXml);
			parser.setPosition(savedPos);
		}
	}

	/** reads a task's XML (from an open-window command) into the MGData at the given index */
	public MGData loadTask(String taskXml, int index, LaunchArgs args, ArgumentList taskArgs) {
		String xml = taskXml;
		// Wraps the task XML in the MGDATA element that openContext expects, unless the element is
		// already there.
		if (xml != null && !xml.contains("<xml id=\"MGDATA\">"))
			xml = "<xml id=\"MGDATA\">" + xml + "</xml>";
		MGData data = openContext(xml, index, args, taskArgs);
		// Remembered for the next startTask call, even when the load returned null.
		lastLoaded = data;
		return data;
	}

	/**
	 * Consumed by startTask and cleared by removeData, so each load can be started at most once.
	 */
	private MGData lastLoaded;
	// the data whose reply openContext reads
	private MGData loading;

	/**
	 * starts the main task of the MGData that was loaded last
	 *
	 * @return the started task or null when nothing was loaded
	 */
	public Task startTask(boolean reuseForm, boolean activateSubform, boolean isSubform,
			ArgumentList args, Field returnField) {
		MGData data = lastLoaded;
		// Cleared before checking, so a second startTask after one load returns null.
		lastLoaded = null;
		if (data == null || data.getFirstTask() == null)
			return null;
		Task task = data.getFirstTask();
		task.setSubformActivated(activateSubform);
		if (args != null)
			task.setArgList(args);
		if (returnField != null)
			task.setReturnField(returnField);
		// Passes true when the task is a subform or reuses a form.
		task.start(isSubform || reuseForm);
		return task;
	}

	/** drops the state kept for a window that was deleted from the MGData manager */
	public void removeData(int index) {
		// Forgets the loaded window when the manager holds it at the removed index.
		if (lastLoaded != null && MGDataManager.getInstance().indexOfData(lastLoaded) == index)
			lastLoaded = null;
		Task current = lastFocusedTask;
		// Clears the focus state when the last focused task belongs to the window with that id, so
		// no task or control of the deleted window stays focused.
		if (current != null && current.getMGData() != null && current.getMGData().getId() == index) {
			lastFocusedTask = null;
			focusedTask = null;
			focusedControl = null;
		}
	}

	/**
	 * the XML of the tasks and commands that go to the server with the next
	 * request
	 *
	 * @param withTasks
	 *            true sends the tasks with their commands, false only the
	 *            commands
	 */
	public String getTaskXml(boolean withTasks) {
		StringBuilder xml = new StringBuilder();
		MGDataManager manager = MGDataManager.getInstance();
		if (withTasks) {
			// With tasks, the whole manager writes itself out.
			manager.appendAll(xml, false);
		} else {
			for (int i = 0; i < manager.count(); i++) {
				MGData data = manager.getData(i);
				// Otherwise only the command tables of open windows are sent, in manager order.
				if (data != null && !data.isClosed())
					data.getCommandsTable().appendXml(xml);
			}
			// the commands of a reply's data that does not stand in the manager yet (a resource
			// that its form asks for while the reply is read)
			if (loading != null && manager.indexOfData(loading) < 0)
				loading.getCommandsTable().appendXml(xml);
			// the flow monitor's messages go with the commands too
			FlowMonitorQueue.getInstance().appendXml(xml);
		}
		return xml.toString();
	}

	public String getEventStoreChanges() {
		// Reading the changes empties the event store, so each change is sent once.
		return getEventStore().getChanges();
	}

	public ChangeStore getEventStore() {
		return eventStore;
	}

	public ChangeStore getFieldStore() {
		return fieldStore;
	}

	private final ChangeStore eventStore = new ChangeStore();
	private final ChangeStore fieldStore = new ChangeStore();

	/**
	 * sends the commands of a table to the server, with the tasks unless the client was set to
	 * send only commands (ClientBase.setCommandMode), and carries out what it returns
	 */
	public void execute(CommandsTable commands, Command command, Object arg, Task callerTask) {
		if (command != null)
			commands.addCommand(command);
		Task target = callerTask != null ? callerTask : getCurrentTask();
		// Uses the client of the caller's or the current task's context, and the default client
		// when there is no task.
		ClientBase client = target != null ? ClientLauncher.getClientForContext(target) : ClientLauncher.getClient();
		client.execute();
	}

	/**
	 * sends an evaluate command to the server; the result comes back to the
	 * expression through the result command
	 */
	public void executeCommand(EvaluationContainer container, Command command, Expression receiver, Task owner) {
		container.addCommand(command, receiver);
		// The receiver stays registered only for this request; it is removed even when sending
		// fails.
		try {
			ClientLauncher.getClientForContext(owner).sendRequest(ClientBase.TaskCommandMode.ONLY_COMMANDS);
		} finally {
			container.removeReceiver(receiver);
		}
	}

	/** sends every command still waiting in the MGData's tables */
	public void executePendingCommands() {
		MGDataManager manager = MGDataManager.getInstance();
		boolean pending = false;
		// Stops at the first open window with queued commands; one request then sends all of them.
		for (int i = 0; i < manager.count() && !pending; i++) {
			MGData data = manager.getData(i);
			pending = data != null && !data.isClosed() && data.getCommandsTable().getSize() > 0;
		}
		if (pending)
			ClientLauncher.getClient().sendRequest(ClientBase.TaskCommandMode.ONLY_COMMANDS);
	}

	/** writes the pending flow-monitor and log data */
	public void flush() {
		MGDataManager.getInstance().flushAll();
		Logger.getInstance().flush();
	}

	/** prepares the context for a new session: no tasks, no focus */
	public void prepare() {
		// Clears tasks, focus, counters and event state but keeps the settings, the services, the
		// data sources and the session id; the key map returns to its defaults.
		mainTask = null;
		pendingTask = null;
		focusedControl = null;
		focusedTask = null;
		lastFocusedTask = null;
		currentControl = null;
		commandCounter = -1L;
		taskTree.getRoot().setDefaultTask(null);
		eventList.clear();
		pendingNames.clear();
		keyMap.loadDefaults();
	}

	// ---------------------------------------------------------------- nested types

	/** configuration values of the execution settings */
	public class ExecutionConfig {
		/** the server address with the requester path */
		public String getDefaultUrl() {
			String server = getServer();
			String path = getServerPath();
			// A path that starts with "http" is already a full address and is used as it stands.
			if (path.startsWith("http"))
				return path;
			// Joins with exactly one added slash only when neither side has one: server s and path
			// app give s/app, and s/ with app also gives s/app.
			if (server.endsWith("/") || path.startsWith("/") || path.length() == 0)
				return server + path;
			return server + "/" + path;
		}

		public int getTimeoutSeconds() {
			// A timeout set on the context wins, divided by 1000 with integer division: 45000
			// gives 45 and 999 gives 0.
			if (timeout > 0)
				return timeout / 1000;
			try {
				// Otherwise the timeoutSeconds setting is used; missing or non-numeric text gives
				// 0.
				return Integer.parseInt(settings.getProperty(KEY_TIMEOUT, "0").trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		public String get(String key) {
			return settings.getProperty(key);
		}
	}

	/** the tree of programs: its root holds the task that started the client */
	public static class TaskTree {
		/**
		 * Holds only the default task; setMainTask and prepare keep it in step with mainTask.
		 */
		private final Node root = new Node();

		public Node getRoot() {
			return root;
		}

		public static class Node {
			private Task defaultTask;

			public Task getDefaultTask() {
				return defaultTask;
			}

			public void setDefaultTask(Task task) {
				defaultTask = task;
			}
		}
	}

	/** the queue of tasks that the client thread runs; stopped while the session restarts */
	public static class TaskQueue {
		private final java.util.LinkedList<Runnable> items = new java.util.LinkedList<Runnable>();
		/**
		 * Items stay queued while the queue is stopped and run once start is called again.
		 */
		private boolean running;

		public synchronized void start() {
			running = true;
			// Wakes any thread that waits on this queue's monitor.
			notifyAll();
		}

		public synchronized void stop() {
			running = false;
		}

		public synchronized boolean isRunning() {
			return running;
		}

		public synchronized void add(Runnable item) {
			items.add(item);
			notifyAll();
		}

		/** runs the queued items while the queue is started */
		public void runPending() {
			while (true) {
				Runnable next;
				synchronized (this) {
					// Takes one item at a time under the lock and runs it outside, so an item can
					// add items or stop the queue; runPending returns once the queue is stopped or
					// empty.
					if (!running || items.isEmpty())
						return;
					next = items.removeFirst();
				}
				next.run();
			}
		}

		public synchronized int size() {
			return items.size();
		}
	}

	/** the local repository data: task definitions, table schemas and their synchronizer */
	public static class DataCache {
		private final TaskInfoCache taskInfoCache = new TaskInfoCache();
		private DbhLoader dbhLoader;
		private RepositorySynchronizer synchronizer;

		/**
		 * This method and getTaskInfoHolder return the cache itself.
		 */
		public DataCache getRepository() {
			return this;
		}

		public DataCache getTaskInfoHolder() {
			return this;
		}

		public TaskInfoCache getTaskInfoCache() {
			return taskInfoCache;
		}

		/**
		 * Created on first use, under the cache's lock.
		 */
		public synchronized DbhLoader getDbhLoader() {
			if (dbhLoader == null)
				dbhLoader = new DbhLoader();
			return dbhLoader;
		}

		public RepositorySynchronizer getSynchronizer() {
			return synchronizer;
		}

		public void setSynchronizer(RepositorySynchronizer synchronizer) {
			this.synchronizer = synchronizer;
		}
	}

	/** reads whole elements from the current position of the response parser */
	public static class ResponseReader {
		public String readCurrentElement() {
			XmlTokenizer tokenizer = getParser();
			String tag = tokenizer.getTagName();
			if (tag == null)
				return "";
			String xml = tokenizer.getXml();
			// Searches from the parser's current position for the opening of the current tag.
			int start = xml.indexOf("<" + tag, tokenizer.getPosition());
			if (start < 0)
				return "";
			int tagEnd = xml.indexOf('>', start);
			int end;
			// A slash just before the first '>' marks a self-closing element, which ends right
			// after that '>'.
			if (tagEnd > 0 && xml.charAt(tagEnd - 1) == '/') {
				end = tagEnd + 1;
			} else {
				String closing = "</" + tag + ">";
				int close = xml.indexOf(closing, start);
				// Otherwise the element runs to the first matching closing tag; without one, only
				// the opening tag is returned.
				end = close < 0 ? tagEnd + 1 : close + closing.length();
			}
			// Moves the parser past the element, so the next read starts after it.
			tokenizer.setPosition(end);
			return xml.substring(start, end);
		}
	}

	/** changes (events or field values) collected for the next request */
	public static class ChangeStore {
		private final StringBuilder changes = new StringBuilder();
		/**
		 * Separate from the collected changes; getChanges leaves these values in place.
		 */
		private final Map<String, String> values = new HashMap<String, String>();

		public synchronized void add(String xml) {
			changes.append(xml);
		}

		public synchronized void setValue(String name, String value) {
			values.put(name, value);
		}

		/** the value stored for a name, or the name itself when none is stored */
		public synchronized String resolveValue(String name) {
			String value = values.get(name);
			// Falls back to the name itself, so an unknown name resolves to its own text.
			return value != null ? value : name;
		}

		/** the collected changes; the store is emptied */
		public synchronized String getChanges() {
			String result = changes.toString();
			// Emptied after reading, so each change is returned once.
			changes.setLength(0);
			return result;
		}
	}
}
