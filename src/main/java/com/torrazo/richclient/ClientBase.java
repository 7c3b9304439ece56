package com.torrazo.richclient;

import android.net.Uri;
import android.util.SparseArray;
import android.util.Xml;

import com.prirara.java.elemnts.TextUtils;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.monitor.FileUtils;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.management.task.TaskDefinitionParser;
import com.torrazo.unipaas.management.task.TaskId;
import com.torrazo.util.GeneralUtils;
import com.torrazo.xml.XmlTokenizer;

import java.util.Random;

public abstract class ClientBase {
	protected String baseUrl;
	protected long sequence;
	// / false disables all encoding/decoding
	public static boolean encodingEnabled = true;
	protected static TaskId currentChannel;
	// / random object to help generate random encryption key
	private static Random random = new Random();

	public abstract void connect();

	// / send request to the server
	// / args: receives what the server returns for the request (a ResultValue), or null
	public abstract void dispatch(TaskCommandMode okToSendTasks,
			ConnectionPhase phase, ArgumentList args);

	// / retrieve the specified file from the server - return local name
	public abstract String fetchFile(String fileName, Task task,
			boolean allowWriteLock);

	// / returns the bytes of the specified file from the server
	public abstract byte[] readBytes(String fileName, boolean concealmentOk);

	public ArgumentList getTracker() {
		return null;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public void resolveUrl(String url) {
		// retrieve the current host and port
		setBaseUrl(null);

		Uri requestUri = Uri.parse(url);
		int port = requestUri.getPort();
		String relPath = ClientContext.getRuntime().getRelativePath();
		String url1 = port == -1 ? "" : (":" + port);
		// A relative path that starts with "http" is taken as the full base URL, ignoring the host
		// and port.
		if ((requestUri.getHost().length() > 0)) {
			if ((relPath != null)
					&& (TextUtils.startsWithIgnoreCase(relPath, "http"))) {
				setBaseUrl(relPath);
			} else {
				setBaseUrl(requestUri.getScheme() + "://"
						+ requestUri.getHost() + url1);
				// A slash is added only when neither side has one, so "host:80" and "app" become
				// "host:80/app".
				if (!getBaseUrl().endsWith("/") && (relPath != null)
						&& !relPath.startsWith("/"))
					setBaseUrl(getBaseUrl() + "/");
				if (relPath != null)
					setBaseUrl(getBaseUrl() + relPath);
			}
		}
	}

	public void resolveDefaultUrl() {
		// retrieve the current host and port
		setBaseUrl(null);

		Uri baseUri = ClientContext.getRuntime().getServerUri();
		int port = baseUri.getPort();
		String relPath = ClientContext.getRuntime().getRelativePath();
		String url1 = port == -1 ? "" : (":" + port);
		if (baseUri.getHost().length() > 0) {
			if ((relPath != null)
					&& (TextUtils.startsWithIgnoreCase(relPath, "http"))) {
				setBaseUrl(relPath);
			} else {
				setBaseUrl(baseUri.getScheme() + "://" + baseUri.getHost()
						+ url1);
				if (!getBaseUrl().endsWith("/") && (relPath != null)
						&& !relPath.startsWith("/")) {
					setBaseUrl(getBaseUrl() + "/");
				}
				if (relPath != null)
					setBaseUrl(getBaseUrl() + relPath);
			}
		}
	}

	/***
	 * ensure that a target version of the given file (path) exists in the
	 * working directory
	 * 
	 * @return true if the file exists in the working directory
	 */

	public final boolean ensureCached(String path, Task task) {
		GeneralUtils.assertTrue(task != null);
		// The local name is the part after the last backslash; a path without one is used whole.
		String baseName = path.substring(path.lastIndexOf('\\') + 1);

		// make sure the file exists in the cache folder
		String localName = fetchFile(path, task, false);

		// if needed, copy the file from the cache folder to the user folder
		if (!TextUtils.isEmpty(localName)
				&& FileUtils.getFileTimestamp(localName) != FileUtils.getFileTimestamp(baseName)) {
			FileUtils.copyFileEnsuringParent(localName, baseName, true, false);
		}

		return FileUtils.fileOrDirectoryExists(baseName);
	}

	/***
	 * return the sequence number of the current message.
	 * 
	 * @return
	 */
	public final long getSequence() {
		return sequence;
	}

	// / Sends message to the server
	// / writeTasks: which tasks and commands are sent
	public void sendRequest(TaskCommandMode writeTasks) {
		dispatch(writeTasks, ConnectionPhase.NORMAL, null);
	}

	// / unshuffles the content of the MGDATA element, or the whole body if
	// / there is no such element
	static protected String wrapXmlData(String body) {
		String header, result;
		final String MGDATA = "<xml id=\"MGDATA\">";
		int startMark = body.indexOf(MGDATA);

		if (startMark != -1) {
			startMark += MGDATA.length();
			header = body.substring(0, startMark);
			// The body ends at the last '<', the closing tag, and endMark - 1 is the last
			// character before it, the terminator.
			int endMark = body.lastIndexOf('<');
			String trailer = body.substring(endMark);
			result = header + unshuffle(body, startMark, endMark - 1)
					+ trailer;
		} else {
			result = unshuffle(body, 0, body.length() - 1);
		}

		return result;
	}

	// / Extract the taskId from the first type=taskDefinition top node.
	public void parseResponse(XmlTokenizer tokenizer) {
		try {
			byte[] bytes = tokenizer.readEmptyElement()
					.getBytes(java.nio.charset.StandardCharsets.UTF_8);
			TaskDefinitionParser parser = new TaskDefinitionParser(
					new TaskDefinitionParser.TaskIdListener() {

						@Override
						public void onTaskId(TaskId taskId) {
							setChannel(taskId);
						}
					});
			parser.parseXml(bytes);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	void setChannel(TaskId value) {
		currentChannel = value;
	}

	/** the task definition of the last taskDefinitionId element read: the channel of the task that follows it */
	public static TaskId getChannel() {
		return currentChannel;
	}

	// / Reverses shuffle(): the text starts (after leading whitespace) with a
	// / base marker character and ends with a terminator. The data is
	// / traversed in passes, each pass starting one character after the
	// / previous one and taking every (length / base) character, plus one more
	// / for the first (length % base) characters of the pass.
	public static String unshuffle(String source, int start, int end) {
		if (!encodingEnabled) {
			return source.substring(start, end + 1);
		}
		start = skipWhitespaceFrom(source, start);

		// the character before the data is the base marker
		char baseChar = source.charAt(start - 1);

		// The terminator written by shuffle() is excluded from the data.
		end--;
		// The length of the data without the terminator
		int targetLength = (end - start) + 1;
		if (targetLength == 0) {
			return "";
		}

		// This undoes shuffle(): the marker holds shift + 81, and the square root of the same
		// length restores the block size.
		int baseLen = (int) baseChar - 81 + (int) Math.sqrt(targetLength);

		char[] target = new char[targetLength];

		// The length of each evenly spaced pass through the string
		int basePass = targetLength / baseLen;
		int remainder = targetLength % baseLen;

		int pos = 0;
		int passStart = 0;
		while (pos < targetLength) {
			int i = passStart;
			// Each pass steps by length / base, one extra while still within the first length %
			// base steps, matching the columns shuffle() wrote.
			for (int j = 1; i < targetLength && pos < targetLength; j++, pos++) {
				target[pos] = source.charAt(i + start);
				i += basePass;
				if (j <= remainder) {
					i++;
				}
			}

			passStart++;
		}

		return new String(target);
	}

	// skip the leading whitespace and the base marker
	private static int skipWhitespaceFrom(String source, int startingPos) {
		int start = startingPos;
		while (start < source.length() && Character.isWhitespace(source.charAt(start))) {
			start++;
		}
		// The extra step also skips the base marker, so the result is the index of the first data
		// character.
		start++;
		return start;
	}

	// Generate a random offset for the base marker character, between
	// -sqrt(len)/2 and sqrt(len)/2, confined to the range -48..47
	private static int randomOffset(int len) {
		double sqrt = Math.sqrt(len);
		int shiftMin = (int) (-1.0 * sqrt / 2.0);
		// The offset is kept at or above -48 so that shift + 81 is never below '!'.
		if (-48 >= shiftMin) {
			shiftMin = -48;
		}
		int shiftMax = (int) (sqrt / 2.0);
		shiftMax = 47 <= shiftMax ? 47 : shiftMax;

		// With len 100 the square root is 10, so the offset falls between -5 and 4 and the block
		// size between 5 and 14.
		int shift = (int) (random.nextDouble() * (shiftMax - shiftMin))
				+ shiftMin;
		// this offset would make the base marker a '<'
		if (shift == -21) {
			shift++;
		}
		return shift;
	}

	public static String shuffle(String source) {
		if (!encodingEnabled) {
			return source;
		}
		int len = source.length(), // characters
		shift = randomOffset(len), // random offset
		baseLen = (int) Math.sqrt(len) + shift;
		StringBuilder target = new StringBuilder(len + 1);

		// The shuffled string starts with a base marker which holds the
		// shift value.
		char base = (char) (shift + 81);

		target.append(base);
		// The text is written column by column: with block 3, "abcdefg" becomes "adgbecf".
		for (int i = 0; i < baseLen; i++) {
			for (int j = i; j < len; j += baseLen) {
				target.append(source.charAt(j));
			}
		}
		target.append('_');

		return target.toString();
	}

	public enum TaskCommandMode {

		NO_TASKS_OR_COMMANDS, // do not send any tasks or commands
		ONLY_COMMANDS, // only send sub-task commands (begin/update/end)
		TASKS_AND_COMMANDS; // send all tasks and commands

	}

	/**
	 * request types used in handshake
	 *
	 */
	public enum ConnectionPhase {
		HANDSHAKE(1), INITIAL(2), NORMAL(3);

		private int code;

		private static SparseArray<ConnectionPhase> byCode;

		private static SparseArray<ConnectionPhase> getByCode() {
			if (byCode == null) {
				synchronized (ConnectionPhase.class) {
					if (byCode == null) {
						byCode = new SparseArray<ConnectionPhase>();
					}
				}
			}

			return byCode;
		}

		ConnectionPhase(int code) {
			this.code = code;
			// Each constant adds itself to the code lookup during its own construction, so the
			// table has to be created lazily here.
			getByCode().put(code, this);
		}
	}

	public boolean isOffline() {
		return !ClientContext.online;
	}

	// / what the next request sends: the tasks and commands, only the commands, or nothing
	private TaskCommandMode commandMode = TaskCommandMode.TASKS_AND_COMMANDS;

	/**
	 * the scope of an execution: which tasks and commands go with the request
	 */
	public enum ExecutionScope {
		NO_TASKS_OR_COMMANDS, ONLY_COMMANDS, TASKS_AND_COMMANDS;

		public TaskCommandMode toCommandMode() {
			return TaskCommandMode.valueOf(name());
		}
	}

	public TaskCommandMode getCommandMode() {
		return commandMode;
	}

	// / switches what the next request sends
	public void setCommandMode(TaskCommandMode mode) {
		this.commandMode = mode;
	}

	// / sends a request with the given tasks and commands
	public void execute(TaskCommandMode mode) {
		sendRequest(mode);
	}

	public void execute(ExecutionScope scope) {
		sendRequest(scope.toCommandMode());
	}

	// / sends the waiting commands in the mode set by setCommandMode, then returns to sending
	// / tasks and commands
	public void execute() {
		TaskCommandMode mode = commandMode;
		commandMode = TaskCommandMode.TASKS_AND_COMMANDS;
		sendRequest(mode);
	}

	// / a client can run programs in parallel unless parallel execution is turned off
	public boolean supportsParallel() {
		return !ClientContext.disableParallel;
	}

	public boolean isChannelReady() {
		return (currentChannel != null && ClientContext.getRuntime().getTaskTree().getRoot().getDefaultTask().contains(currentChannel));
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
