/*
 * Gathers message codes as string constants whose values equal their names, a table pairing each
 * code with a built-in English text, two equal event numbers, and the keys of stored settings. The
 * class holds only constants and cannot be instantiated. The one mutable part is the contents of
 * defaultMessages: the array reference is final but its slots are not.
 */
package com.torrazo.util;

/**
 * The ids of the client's messages, with the text each has until the server's language data
 * replaces it (LanguageData), and the names of the settings the client reads.
 */
public final class ErrorCodes {

	/**
	 * Pairs a code with its text; both fields are final, so a different text needs a new Message.
	 */
	public static final class Message {
		public final String code;
		public final String text;

		/**
		 * Package-private, so only code in com.torrazo.util can create messages.
		 */
		Message(String code, String text) {
			this.code = code;
			this.text = text;
		}
	}

	/**
	 * Each code's value is its own name, so a code in a log or a map key reads as written and
	 * compares with equals.
	 */
	public static final String INVALID_DATE = "INVALID_DATE";
	public static final String INVALID_TIME = "INVALID_TIME";
	public static final String VALUE_OUT_OF_RANGE = "VALUE_OUT_OF_RANGE";
	public static final String VALUE_TOO_LARGE = "VALUE_TOO_LARGE";
	public static final String BAD_VALUE = "BAD_VALUE";
	public static final String INVALID_CHAR = "INVALID_CHAR";
	public static final String INVALID_WIDTH = "INVALID_WIDTH";
	public static final String MANDATORY_INPUT = "MANDATORY_INPUT";
	public static final String DOUBLE_BYTE_REQUIRED = "DOUBLE_BYTE_REQUIRED";
	public static final String DOUBLE_BYTE_NOT_ALLOWED = "DOUBLE_BYTE_NOT_ALLOWED";
	public static final String CONFIRM_UPDATE = "CONFIRM_UPDATE";
	public static final String CONFIRM_DELETE = "CONFIRM_DELETE";
	public static final String UPDATE_EXISTING_RECORD = "UPDATE_EXISTING_RECORD";
	public static final String MSG_NO_RECORD = "MSG_NO_RECORD";
	public static final String EMPTY_DATAVIEW = "EMPTY_DATAVIEW";
	public static final String NO_ACCESS = "NO_ACCESS";
	public static final String NO_ACCESS_FORM = "NO_ACCESS_FORM";
	public static final String TASK_NOT_FOUND = "TASK_NOT_FOUND";
	public static final String TAB_SIBLING_NOT_ALLOWED = "TAB_SIBLING_NOT_ALLOWED";
	public static final String TAB_NOT_ON_WINDOW = "TAB_NOT_ON_WINDOW";
	public static final String TAB_CHILD_ORDER_ZERO = "TAB_CHILD_ORDER_ZERO";
	public static final String INTERNAL_EVENT_IN_MENU = "INTERNAL_EVENT_IN_MENU";
	public static final String ILLEGAL_TABLE_OPERATION = "ILLEGAL_TABLE_OPERATION";
	public static final String TABLES_INCOMPATIBLE = "TABLES_INCOMPATIBLE";
	public static final String LOCAL_DB_INCOMPATIBLE = "LOCAL_DB_INCOMPATIBLE";
	public static final String SOURCES_UPDATE_FAILED = "SOURCES_UPDATE_FAILED";
	public static final String CHANGES_APPLY_FAILED = "CHANGES_APPLY_FAILED";
	public static final String DATAVIEW_TO_DATASOURCE_FAILED = "DATAVIEW_TO_DATASOURCE_FAILED";
	public static final String INVALID_DATA_SOURCE = "INVALID_DATA_SOURCE";
	public static final String AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";
	public static final String PARSE_FAILED = "PARSE_FAILED";
	public static final String TIMED_OUT = "TIMED_OUT";
	public static final String TIMEOUT_UNITS = "TIMEOUT_UNITS";
	public static final String ERROR_133 = "ERROR_133";
	public static final String ERROR_157 = "ERROR_157";
	public static final String ERROR_197 = "ERROR_197";
	public static final String ERROR_TITLE = "ERROR_TITLE";
	/**
	 * Its text is two ten-character fields, 'Error' and 'Warning' padded with spaces, so the title
	 * at index i is the substring from i * 10 to i * 10 + 10, trimmed.
	 */
	public static final String ERROR_WARNING_TITLES = "ERROR_WARNING_TITLES";
	public static final String SERVER_LABEL = "SERVER_LABEL";
	public static final String APPLICATION_LABEL = "APPLICATION_LABEL";
	/**
	 * Twelve ten-character fields from January on. For March, index 2, the substring 20 to 30 is
	 * 'March     ', which trims to 'March'. September, the longest name at nine letters, still
	 * fits.
	 */
	public static final String MONTHS_NAMES = "MONTHS_NAMES";
	/**
	 * Seven ten-character fields starting with Sunday, so day index 0 is Sunday; Wednesday, the
	 * longest, fits with one space.
	 */
	public static final String DAYS_NAMES = "DAYS_NAMES";

	// no error: the validation passed
	public static final String ERR_NO_ERROR = "";

	// internal event ("Empty Dataview") raised when a record of an empty data view is entered, and
	// when a task has no record to show
	public static final int EMPTY_RECORD_ENTRY = 521;
	/**
	 * Both constants hold 521, so a check against either matches the other's event as well;
	 * changing one alone would split them.
	 */
	public static final int NO_RECORD = 521;

	// names of the settings in the app's settings file
	public static final String SERVER_HOST = "serverHost";
	/**
	 * These constants hold the key names used in the settings file, not the stored values.
	 */
	public static final String SERVER_PORT = "serverPort";
	public static final String USER_NAME = "username";
	public static final String PASSWORD = "password";

	/**
	 * Lists every code declared above exactly once, in the same order, each with its English
	 * default.
	 */
	public static final Message[] defaultMessages = {
		new Message(INVALID_DATE, "Invalid date"),
		new Message(INVALID_TIME, "Invalid time"),
		new Message(VALUE_OUT_OF_RANGE, "Value is out of range"),
		new Message(VALUE_TOO_LARGE, "Value is too large"),
		new Message(BAD_VALUE, "Bad value"),
		new Message(INVALID_CHAR, "Invalid character"),
		new Message(INVALID_WIDTH, "The value is wider than the field"),
		new Message(MANDATORY_INPUT, "Input is mandatory"),
		new Message(DOUBLE_BYTE_REQUIRED, "Only double byte characters are allowed"),
		new Message(DOUBLE_BYTE_NOT_ALLOWED, "Double byte characters are not allowed"),
		new Message(CONFIRM_UPDATE, "Confirm update"),
		new Message(CONFIRM_DELETE, "Confirm delete"),
		new Message(UPDATE_EXISTING_RECORD, "Update of an existing record is not allowed"),
		new Message(MSG_NO_RECORD, "There is no current record"),
		new Message(EMPTY_DATAVIEW, "The data view is empty"),
		new Message(NO_ACCESS, "You do not have access to this program"),
		new Message(NO_ACCESS_FORM, "You do not have access to this form"),
		new Message(TASK_NOT_FOUND, "Task not found"),
		new Message(TAB_SIBLING_NOT_ALLOWED, "A sibling of a tab control cannot take part in the tab order"),
		new Message(TAB_NOT_ON_WINDOW, "The control is not on this window"),
		new Message(TAB_CHILD_ORDER_ZERO, "The tab order of a child control cannot be zero"),
		new Message(INTERNAL_EVENT_IN_MENU, "This internal event cannot be raised from a menu"),
		new Message(ILLEGAL_TABLE_OPERATION, "Illegal table operation"),
		new Message(TABLES_INCOMPATIBLE, "The local tables are incompatible with the application"),
		new Message(LOCAL_DB_INCOMPATIBLE, "The local database is incompatible with the application"),
		new Message(SOURCES_UPDATE_FAILED, "Updating the local data sources failed"),
		new Message(CHANGES_APPLY_FAILED, "Applying the changes failed"),
		new Message(DATAVIEW_TO_DATASOURCE_FAILED, "Copying the data view to the data source failed"),
		new Message(INVALID_DATA_SOURCE, "Invalid data source"),
		new Message(AUTHENTICATION_FAILED, "Authentication failed"),
		new Message(PARSE_FAILED, "The server's reply could not be read"),
		new Message(TIMED_OUT, "The session timed out"),
		new Message(TIMEOUT_UNITS, "minutes"),
		new Message(ERROR_133, "The login was aborted"),
		new Message(ERROR_157, "Invalid user name or password"),
		new Message(ERROR_197, "The context was not found on the server"),
		new Message(ERROR_TITLE, "Error"),
		new Message(ERROR_WARNING_TITLES, "Error     Warning   "),
		new Message(SERVER_LABEL, "Server"),
		new Message(APPLICATION_LABEL, "Application"),
		new Message(MONTHS_NAMES, "January   February  March     April     May       June      July      August    September October   November  December  "),
		new Message(DAYS_NAMES, "Sunday    Monday    Tuesday   Wednesday Thursday  Friday    Saturday  ")
	};

	/**
	 * Private so the class stays a holder of constants with no instances.
	 */
	private ErrorCodes() {
	}
}
