/*
 * Holds the session settings the server sends in an env tag and answers queries about them.
 * fillData reads that tag through the shared parser from ClientContext and passes its name/value
 * tokens to applySettings. applySettings stores global settings in fields, and per-component
 * settings in an EnvDetail kept in envDetails under its component id. loadUrlTable reads a tag
 * that carries a file URL, fetches the file and loads it as a color table, font table, key map or
 * environment parameters. The per-component getters and setters go through getEnvDetail, so a
 * component's detail must have been received before they are used.
 */
package com.torrazo.richclient.env;

import android.util.Xml;

import com.torrazo.util.DeviceInfo;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.JapaneseCalendar;
import com.torrazo.util.Logger;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.ClientLauncher;
import com.torrazo.richclient.sources.SourceManager;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.GuiCommands;
import com.torrazo.unipaas.env.ColorTable;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.management.cursor.TextCursor;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.xml.XmlTokenizer;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This class contains the basic environment information needed by the RC,
 * like the settings used by Magic expressions as “lowhigh”, “system” etc.
 */

public class Environment implements TextCursor {
	private boolean closeTasksOnParentActivate;
	/**
	 * Starts true, so it stays on unless a lowhigh attribute turns it off.
	 */
	private boolean lowHigh = true;
	private boolean specialAnsiExpression;
	private boolean specialExpReturnNull;
	private boolean specialExitCtrl;
	private boolean changePoint;
	private boolean accessTest;
	private boolean useWindowsXpThemes;
	private int defaultColor;
	private int terminal;
	private int encoding;
	/**
	 * Debug level from the debug attribute; length2, getDebugLevel, getLevel, getVersion and
	 * getClientCount all return it.
	 */
	private int debug = 0;

	private String system;
	private boolean as400Set;
	private String localFlags;
	private String extraGengo;
	private String owner;
	private int significantNumSize;
	private String userInfo;
	private String guid;
	private String userId;
	@SuppressWarnings("unused")
	private String dropUserFormats;
	private char language;
	private long contextInactivityTimeout;
	private long contextUnloadTimeout;
	/**
	 * Each is the first character of its attribute value and stays at char zero until it is set.
	 */
	private char thousandsSeparator, decimalSeparator, dateSeparator, timeSeparator;

	/**
	 * Maps an Integer component id to its EnvDetail; each applySettings call adds or replaces one
	 * entry.
	 */
	private final Hashtable envDetails = new Hashtable(); // EnvDetail objects in a Hash table

	private String runMode = "web";

	@Override
	public final char getLanguage() {
		return language;
	}

	/**
	 * run mode, "web" by default
	 */
	public String getRunMode() {
		return runMode;
	}

	public void setRunMode(String mode) {
		runMode = mode;
	}

	/**
	 * A class that holds environment details for one component.
	 */
	private class EnvDetail {
		/**
		 * The key under which this detail is stored in envDetails.
		 */
		private int componentId;
		private char dateMode;
		private int century;
		private int idleTime;
		private String projDir;
		private boolean updateInQuery;
		private boolean createInModify;

		public EnvDetail() {
			// Starts at 0, so a settings tag without a component attribute is filed under
			// component 0.
			this.setComponentId(0);
		}

		public final int getComponentId() {
			return componentId;
		}

		public final void setComponentId(int aComponentId) {
			this.componentId = aComponentId;
		}

		public final char getDateMode() {
			return dateMode;
		}

		public final void setDateMode(char aDateMode) {
			this.dateMode = aDateMode;
		}

		public final int getCentury() {
			return century;
		}

		public final void setCentury(int aCentury) {
			this.century = aCentury;
		}

		public final int getIdleTime() {
			return idleTime;
		}

		public final void setIdleTime(int anIdleTime) {
			this.idleTime = anIdleTime;
		}

		public final String getProjDir() {
			return projDir;
		}

		public final void setProjDir(String aProjDir) {
			this.projDir = aProjDir;
		}

		public final boolean isUpdateInQuery() {
			return updateInQuery;
		}

		public final void setUpdateInQuery(boolean anUpdateInQuery) {
			this.updateInQuery = anUpdateInQuery;
		}

		public final boolean isCreateInModify() {
			return createInModify;
		}

		public final void setCreateInModify(boolean aCreateInModify) {
			this.createInModify = aCreateInModify;
		}
	}

	/**
	 * Parses one env tag at the parser's current position. It finds the closing "/>", skips past
	 * the "env" name and passes the quote-split tokens to applySettings. Afterwards the parser
	 * stands just after "/>", even if applySettings failed. If no "/>" follows, it only logs and
	 * leaves the position unchanged.
	 */
	public final void fillData() {
		XmlTokenizer tokenizer = ClientContext.getInstance().getParser();
		// locate tag "/>" from the current position
		int next = tokenizer.getXml().indexOf("/>", tokenizer.getPosition());
		if (next != -1 && next < ClientContext.getInstance().getParser().getXml().length()) {
			// read env tag
			String env = tokenizer.readChars(next);
			// Offset just past the first "env" in the text read so far; for example, if that text
			// starts with "<env ", indexOf gives 1 and lastIdx is 4.
			int lastIdx = "env".length() + env.indexOf("env");

			// move past the tag name
			tokenizer.advance(lastIdx);
			try {
				// The attribute text is read again from the advanced position up to the same end;
				// applySettings treats the resulting tokens as alternating names and values.
				ArrayList<String> envArray = XmlTokenizer.getTokens(tokenizer.readChars(next), "\"");
				// read the environment attributes
				applySettings(envArray);
			} catch (Exception e) {
				// Any exception from tokenizing or applying is only printed, for example a missing
				// last value or charAt(0) on an empty value; settings applied before it remain,
				// and that call's EnvDetail is not stored.
				e.printStackTrace();
			}
			// reset position in order to continue with parsing
			tokenizer.setPosition(next + "/>".length());
		} else
			Logger.getInstance().writeErrorToLog("in Environment.FillData() out of string bounds");
	}

	/**
	 * Token i is a name and token i+1 is its value, which is unescaped before use. Global names
	 * set fields of this object. component, datemode, century, idletime, updateInQuery,
	 * createInModify and projdir fill a new EnvDetail, which is stored once the loop ends. Unknown
	 * names are ignored.
	 */
	private void applySettings(ArrayList<String> settings) { 
		 
		EnvDetail env = new EnvDetail();
		for (int i = 0; i < settings.size(); i = i + 2) {
			String name = settings.get(i);
			String val = settings.get(i + 1);

			val = XmlTokenizer.unescape(val);
			if (name.equals("thousands"))
				thousandsSeparator = val.charAt(0);
			else if (name.equals("decimalseparator"))
				decimalSeparator = val.charAt(0);
			else if (name.equals("date")) {
				dateSeparator = val.charAt(0);
				FieldFormatter.getInstance().setPadChar(dateSeparator);
			} else if (name.equals("time"))
				timeSeparator = val.charAt(0);
			else if (name.equals("owner"))
				owner = val;
			else if (name.equals("significant_num_size"))
				significantNumSize = XmlTokenizer.parseIntValue(val);
			else if (name.equals("debug"))
				debug = XmlTokenizer.parseIntValue(val);
			else if (name.equals("changePoint"))
				changePoint = XmlTokenizer.parseBoolValue(val);
			else if (name.equals("specialExitCtrl"))
				specialExitCtrl = XmlTokenizer.parseBoolValue(val);
			else if (name.equals("UseWindowsXPThemes"))
				useWindowsXpThemes = XmlTokenizer.parseBoolValue(val);
			else if (name.equals("lowhigh"))
				lowHigh = XmlTokenizer.parseBoolValue(val);
			else if (name.equals("AccessTest"))
				accessTest = XmlTokenizer.parseBoolValue(val);
			else if (name.equals("encoding")) {
				// An empty value leaves the encoding at its earlier value instead of parsing it.
				if (val.trim().length() > 0)
					encoding = XmlTokenizer.parseIntValue(val);
			} else if (name.equals("system"))
				system = XmlTokenizer.unescape(val);
			else if (name.equals("component"))
				env.setComponentId(XmlTokenizer.parseIntValue(val));
			else if (name.equals("datemode"))
				env.setDateMode(val.charAt(0));
			else if (name.equals("century"))
				env.setCentury(XmlTokenizer.parseIntValue(val));
			else if (name.equals("idletime")) {
				// A value of 0 is raised to 1, so an idletime that is given is at least 1; a
				// component without the attribute keeps 0.
				env.setIdleTime(XmlTokenizer.parseIntValue(val));
				if (env.getIdleTime() == 0)
					env.setIdleTime(1);// set to minimal every 1 second
			} else if (name.equals("updateInQuery"))
				env.setUpdateInQuery(XmlTokenizer.parseBoolValue(val));
			else if (name.equals("createInModify"))
				env.setCreateInModify(XmlTokenizer.parseBoolValue(val));
			else if (name.equals("defaultColor"))
				defaultColor = XmlTokenizer.parseIntValue(val);
			else if (name.equals("ContextInactivityTimeout")) {
				contextInactivityTimeout = XmlTokenizer.parseIntValue(val);
			} else if (name.equals("TooltipTimeout")) {
				// nothing
			} else if (name.equals("ContextUnloadTimeout")) {
				contextUnloadTimeout = XmlTokenizer.parseIntValue(val);
			} else if (name.equals("local_as400set")) {
				// Any nonzero value, such as 2, sets the flag that isEndOfText returns.
				as400Set = (XmlTokenizer.parseIntValue(val) != 0);
			} else if (name.equals("local_extraGengo")) {
				extraGengo = val;
				// The era text is also handed to JapaneseCalendar to load its era table.
				JapaneseCalendar.loadEraTable(extraGengo);
			} else if (name.equals("local_flags")) {
				// The loop stops here, so attributes after local_flags are not applied, but the
				// EnvDetail is still stored.
				localFlags = val;
				break; // last assignment
			} else if (name.equals("SpecialAnsiExpression"))
				specialAnsiExpression = XmlTokenizer.parseBoolValue(val);
			else if (name.equals("SpecialExpReturnNull"))
				specialExpReturnNull = XmlTokenizer.parseBoolValue(val);
			else if (name.equals("language"))
				language = val.charAt(0);
			else if (name.equals("userId"))
				userId = val;
			else if (name.equals("userName"))
				ClientContext.getInstance().setUserName(val);
			else if (name.equals("terminal"))
				terminal = XmlTokenizer.parseIntValue(val);
			else if (name.equals("userInfo"))
				userInfo = val;
			else if (name.equals("GUID"))
				guid = val;
			else if (name.equals("projdir"))
				env.setProjDir(val);
			else if (name.equals("closeTasksOnParentActivate")) {
				closeTasksOnParentActivate = XmlTokenizer.parseBoolValue(val);
			} else if (name.equals("dropuserformats")) {
				dropUserFormats = val;
			}
		}

		int componentId = env.getComponentId();
		// Stored under an autoboxed Integer key, which is how getEnvDetail looks it up. A later
		// tag for the same component replaces the whole detail, including fields that tag leaves
		// out.
		envDetails.put(componentId, env);

		// accessTest is a field, so every later settings tag sends the command again until one
		// sets AccessTest to false.
		if (accessTest)
			GuiCommands.addCommand(GuiEnums.UiCommand.SET_ENV_ACCESS_TEST, null, 0, accessTest);
	}

	/**
	 * Reads a tag named urlType whose val attribute holds a file URL, fetches that file and loads
	 * it according to the type. ColorTblurl becomes a new ColorTable set on ClientManager,
	 * fontTblurl is loaded as fonts, kbdmapurl goes into the context's KeyMap, and envparamurl is
	 * parsed as environment parameters. The parser then moves to the next "<" after the tag end.
	 */
	public final void loadUrlTable(String urlType) {
		XmlTokenizer tokenizer = ClientContext.getInstance().getParser();
		String xml = tokenizer.getXml();
		int i = xml.indexOf("/>", tokenizer.getPosition());
		if (i != -1 && i < xml.length()) {
			String tag = tokenizer.readChars(i);
			// Moves past the tag name, found the same way fillData finds "env".
			tokenizer.advance(urlType.length() + tag.indexOf(urlType));
			ArrayList<String> envArray = XmlTokenizer.getTokens(ClientContext.getInstance().getParser().readChars(i), "\"");
			// The first token must be the name val; the URL is the token after it.
			GeneralUtils.assertTrue(envArray.get(0).equals("val"));
			String fileUrl = envArray.get(1);

			if (fileUrl.trim().isEmpty())
				Logger.getInstance().writeToLog(String.format("Empty cached file URL: '%s'", tag.trim()));
			else {
				byte[] bytes;
				// envparamurl is fetched with ClientLauncher.fetchBytes; every other type goes
				// through SourceManager.readSource.
				if (!urlType.equals("envparamurl"))
					bytes = SourceManager.getInstance().readSource(fileUrl, true);
				else
					bytes = ClientLauncher.fetchBytes(fileUrl, true);

				try {
					if (urlType.equals("ColorTblurl")) {
						ColorTable colorTbl = new ColorTable(this);
						colorTbl.loadFromBytes(bytes);
						ClientManager.setColorTable(colorTbl);

					} else if (urlType.equals("fontTblurl")) {
						ClientManager.getEnvironment().loadFonts(bytes);

					}else if (urlType.equals("kbdmapurl")) {
						ClientContext.getInstance().getKeyMap().parseKeyMap(bytes);

					}else if (urlType.equals("envparamurl")) {						
						// The parameter file is decoded as UTF-8 and read with its own tokenizer;
						// the empty loop repeats parseTag until it returns false.
						XmlTokenizer localTokenizer = new XmlTokenizer(new String(bytes, 0, bytes.length, Xml.Encoding.UTF_8.toString()));						
						while (ClientContext.getInstance().getEnvParams().parseTag(localTokenizer.getTagName(), localTokenizer)) {
						}
					}
				} catch (Exception e) {
					// Only the three table types are logged; an envparamurl failure leaves no log
					// entry.
					if (urlType.equals("ColorTblurl"))
						Logger.getInstance().writeErrorToLog(String.format("Colors Table: '%s'%s%s", fileUrl, DeviceInfo.lineSeparator, e.getMessage())); // report
																																	// error
					else if (urlType.equals("fontTblurl"))
						Logger.getInstance().writeErrorToLog(String.format("Fonts Table: '%s'%s%s", fileUrl, DeviceInfo.lineSeparator, e.getMessage()));
					else if (urlType.equals("kbdmapurl"))
						Logger.getInstance().writeErrorToLog(String.format("Keyboard Mapping: '%s'%s%s", fileUrl, DeviceInfo.lineSeparator, e.getMessage()));
				}
			}
			// If no "<" follows, the parser position stays where the reads left it.
			int next = xml.indexOf("<", i);
			if (next != -1) {
				tokenizer.setPosition(next);
			}
		}
	}

	/**
	 * Returns null and logs when no detail is stored for the id. getIdleTime checks for null,
	 * while the other per-component accessors call into the result directly and throw
	 * NullPointerException.
	 */
	private EnvDetail getEnvDetail(int _envId) {
		EnvDetail env = (EnvDetail) envDetails.get(_envId);
		if (env == null)
			Logger.getInstance().writeErrorToLog("in Environment.getEnvDet() there is no env");
		return env;
	}

	// textCursor implementation
	@Override
	public final char charAt(int envId) {
		// Here charAt takes a component id and returns that component's date mode.
		return getEnvDetail(envId).getDateMode();
	}

	/**
	 * These TextCursor methods return settings and never move a position: advance gives the
	 * thousands separator, currentChar the decimal separator, previousChar the date separator and
	 * lastChar the time separator.
	 */
	@Override
	public final char advance() {
		return thousandsSeparator;
	}

	@Override
	public final char currentChar() {
		return decimalSeparator;
	}

	public final void setDecimalSeparator(char decimalSeparator) {
		this.decimalSeparator = decimalSeparator;
	}

	public final void setTimeSeparator(char timeSeparator) {
		this.timeSeparator = timeSeparator;
	}

	@Override
	public final char previousChar() {
		return dateSeparator;
	}

	public final int getIdleTime(int aEnvId) {
		EnvDetail envDet = getEnvDetail(aEnvId);
		// Gives 0 for an unknown component instead of throwing.
		return (envDet == null) ? 0 : envDet.getIdleTime();
	}

	public final String getOwner() {
		return owner;
	}

	@Override
	public final char lastChar() {
		return timeSeparator;
	}

	@Override
	public final int lookup(int anIndex) {
		// Here lookup takes a component id and returns that component's century.
		return getEnvDetail(anIndex).getCentury();
	}

	public final boolean isUpdateInQuery(int anIntervalIdx) {
		return getEnvDetail(anIntervalIdx).isUpdateInQuery();
	}

	public final boolean isCreateInModify(int anIntervalIdx) {
		return getEnvDetail(anIntervalIdx).isCreateInModify();
	}

	@Override
	public final int position() {
		// Returns significantNumSize, the same value that getSignificantNumSize, getNumericSize
		// and getMaxLength return.
		return significantNumSize;
	}

	@Override
	public final String text() {
		// Returns the name of Xml.Encoding.ISO_8859_1; getEncoding uses it for encoding 0 and as
		// its fallback.
		return Xml.Encoding.ISO_8859_1.toString();
	}

	@Override
	public final int length2() {
		// Returns the debug level.
		return debug;
	}

	public final long getContextInactivityTimeout() {
		return contextInactivityTimeout;
	}

	public final long getContextUnloadTimeout() {
		return contextUnloadTimeout;
	}

	public final boolean isLowHigh() {
		return lowHigh;
	}

	@Override
	public final int mark() {
		// Returns defaultColor.
		return defaultColor;
	}

	public final boolean isSpecialExitCtrl() {
		return specialExitCtrl;
	}

	@Override
	public final boolean isEndOfText() {
		// Returns the as400Set flag.
		return as400Set;
	}

	@Override
	public boolean isDelimiter(char ch) {
		// True when ch appears in the local_flags text, and false while local_flags was never
		// sent. For example, with local_flags "AB", 'B' gives true and 'C' gives false.
		return localFlags != null && localFlags.indexOf(ch) >= 0;
	}

	public final boolean isSpecialAnsiExpression() {
		return specialAnsiExpression;
	}

	public final boolean isSpecialExpReturnNull() {
		return specialExpReturnNull;
	}

	public final int getTerminal() {
		return terminal;
	}

	public final String getProjDir(int aFfileIndex) {
		return getEnvDetail(aFfileIndex).getProjDir();
	}

	public final void setCloseTasksOnParentActivate(boolean val) {
		closeTasksOnParentActivate = val;
	}

	public final boolean isCloseTasksOnParentActivate() {
		return closeTasksOnParentActivate;
	}

	public final void setOwner(String owner) {
		this.owner = owner;
	}

	public final void setDateMode(int id, char dateMode) {
		// The id-based setters need an existing detail for the id; they never create one.
		getEnvDetail(id).setDateMode(dateMode);
	}

	public final void setCentury(int id, int century) {
		getEnvDetail(id).setCentury(century);
	}

	public final void setIdleTime(int id, int idleTime) {
		getEnvDetail(id).setIdleTime(idleTime);
	}

	public final void setUpdateInQuery(int id, boolean updateInQuery) {
		getEnvDetail(id).setUpdateInQuery(updateInQuery);
	}

	public final void setCreateInModify(int id, boolean createInModify) {
		getEnvDetail(id).setCreateInModify(createInModify);
	}

	public final void setContextInactivityTimeout(long contextInactivityTimeout) {
		this.contextInactivityTimeout = contextInactivityTimeout;
	}

	public final void setContextUnloadTimeout(long contextUnloadTimeout) {
		this.contextUnloadTimeout = contextUnloadTimeout;
	}

	public final void setTerminal(int val) {
		terminal = val;
	}

	// settings read under their own names

	public final char getDecimalSeparator() {
		return decimalSeparator;
	}

	public final char getThousandsSeparator() {
		return thousandsSeparator;
	}

	public final char getDateSeparator() {
		return dateSeparator;
	}

	public final char getTimeSeparator() {
		return timeSeparator;
	}

	/**
	 * The separator shown between the parts of dates.
	 */
	public final char getSeparatorChar() {
		return dateSeparator;
	}

	public final char getDateMode(int componentId) {
		return getEnvDetail(componentId).getDateMode();
	}

	public final int getCentury(int componentId) {
		return getEnvDetail(componentId).getCentury();
	}

	/**
	 * The language code; 'H' stands for a right-to-left language, 'J' for Japanese.
	 */
	public final char peek() {
		// peek and getModeChar return the same character as getLanguage.
		return language;
	}

	public final char getModeChar() {
		return language;
	}

	/**
	 * The number of bytes of a stored number (significant_num_size).
	 */
	public final int getSignificantNumSize() {
		return significantNumSize;
	}

	public final int getNumericSize() {
		return significantNumSize;
	}

	/**
	 * The largest length of a stored numeric, date or time value: its packed bytes.
	 */
	public final int getMaxLength() {
		return significantNumSize;
	}

	/**
	 * The debug level the server set: above 1, values travel as readable hex, otherwise Base64.
	 */
	public final int getDebugLevel() {
		return debug;
	}

	public final int getLevel() {
		return getDebugLevel();
	}

	public final int getVersion() {
		return getDebugLevel();
	}

	public final int getClientCount() {
		return getDebugLevel();
	}

	/**
	 * The context's inactivity time-out, in tenths of a second.
	 */
	public final long getContextTimeout() {
		// Returns the same value as getContextInactivityTimeout.
		return contextInactivityTimeout;
	}

	public final boolean isSpecialTaskClosing() {
		// Returns the same flag as isCloseTasksOnParentActivate.
		return closeTasksOnParentActivate;
	}

	/**
	 * The name of the charset of texts exchanged with the server: the code page of the "encoding"
	 * setting, ISO-8859-1 when none is set or it is unknown.
	 */
	public final String getCharset() {
		// Returns the canonical name of the resolved charset; for example, encoding 65001 gives
		// "UTF-8".
		return getEncoding().name();
	}

	/**
	 * Maps the numeric encoding setting to a Charset: 0 gives the text() charset, 65001 UTF-8,
	 * 1200 UTF-16LE, 1201 UTF-16BE and 932 Shift_JIS. Any other number n gives the name
	 * "windows-n", so 1252 gives windows-1252.
	 */
	public final java.nio.charset.Charset getEncoding() {
		String name;
		switch (encoding) {
		case 0:
			return java.nio.charset.Charset.forName(text());
		case 65001:
			name = "UTF-8";
			break;
		case 1200:
			name = "UTF-16LE";
			break;
		case 1201:
			name = "UTF-16BE";
			break;
		case 932:
			name = "Shift_JIS";
			break;
		default:
			name = "windows-" + encoding;
		}
		// Charset.forName throws a RuntimeException for an illegal or unsupported name such as
		// windows-99999 or windows--5; that case is logged and falls back to the text() charset.
		try {
			return java.nio.charset.Charset.forName(name);
		} catch (RuntimeException e) {
			Logger.getInstance().writeErrorToLog("Unknown code page " + encoding);
			return java.nio.charset.Charset.forName(text());
		}
	}

	/**
	 * Starts true; applySettings never touches it, so only setMaskEnabled changes it.
	 */
	private boolean maskEnabled = true;

	/**
	 * True while input masks (pictures) are applied as the user types.
	 */
	public final boolean isMaskEnabled() {
		return maskEnabled;
	}

	public final void setMaskEnabled(boolean enabled) {
		maskEnabled = enabled;
	}

	/**
	 * True when records of the task may be updated in query mode (the updateInQuery setting of the
	 * task's component).
	 */
	public final boolean isLocalTask(String taskTag) {
		// An unknown task tag gives false. A task whose component has no stored detail makes
		// isUpdateInQuery throw.
		com.torrazo.richclient.runtime.Task task = com.torrazo.richclient.runtime.MGDataManager.getInstance().getTaskById(taskTag);
		return task != null && isUpdateInQuery(task.getComponentIndex());
	}

	/**
	 * True when records of the task with the given ISN may be updated in query mode.
	 */
	public final boolean isTaskEnabled(int taskIsn) {
		com.torrazo.richclient.runtime.MGDataManager manager = com.torrazo.richclient.runtime.MGDataManager.getInstance();
		// Scans every MGData and each of its tasks in order and answers for the first task with
		// that ISN; null entries are skipped, and no match gives false.
		for (int i = 0; i < manager.getSize(); i++) {
			com.torrazo.richclient.runtime.MGData data = manager.getMGData(i);
			if (data == null)
				continue;
			for (int j = 0; j < data.getTasksCount(); j++) {
				com.torrazo.richclient.runtime.Task task = data.getTaskAt(j);
				if (task != null && task.getTaskIsn() == taskIsn)
					return isUpdateInQuery(task.getComponentIndex());
			}
		}
		return false;
	}

	/**
	 * Replaces each %name% with the value of the logical name.
	 */
	public final String resolveLogicalNames(String text) {
		// Null passes through as null; other text is expanded by the context's environment
		// parameters.
		return text == null ? null : ClientContext.getInstance().getEnvParams().expandVariables(text);
	}
}
