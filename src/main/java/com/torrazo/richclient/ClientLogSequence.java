package com.torrazo.richclient;

import android.util.Xml;

import com.prirara.java.elemnts.PathSeparatorUtil;
import com.torrazo.richclient.cache.CacheFiles;
import com.torrazo.richclient.monitor.FileUtils;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/***
 * Client Log Sequence Class
 * 
 * Writes the client log of a context sequence to its own file in the cache
 * directory (the file is created if it does not exist).
 */
public class ClientLogSequence {

	private static final ArrayList<String> logFiles = new ArrayList<String>(); // List
																				// of
																				// all
																				// log
																				// files
	private OutputStream stream; // The file stream
	/**
	 * Once opening fails, the name is null and every public call reports the deactivated state
	 * instead of writing.
	 */
	private boolean deactivated; // Set to true if failed to open a stream
	private Long sequenceId; // The current sequence id
	private String fileName; // The log file name

	/***
	 * Constructor
	 * 
	 * @param number
	 *            Log file sequence id
	 */
	public ClientLogSequence(Long number) {
		sequenceId = number;
		fileName = buildFileName();
		openStream();
	}

	/***
	 * 
	 * Write to stream; errors are logged
	 */
	public final void write(String s) {
		try {
			if (deactivated)
				throw new IOException(
						"ClientLogSequence : Loging client sequence is deactivated");

			// The file is closed after every write, so each line is flushed at once and the file
			// is never left held between writes.
			if (openStream()) {
				// Appending to stream and reopen it
				stream.write(s.getBytes());
				stream.close();
				stream = null; // We always reopen it
				openStream();
			}
		} catch (IOException e) {
			Logger.getInstance().logError(e.getMessage());
			GeneralUtils.printException(e, System.err);
		}
	}

	/***
	 * 
	 * Closing the stream and reading the text back
	 * 
	 * @return string value of the logfile, otherwise null
	 */
	public final String closeAndRead() {
		String res = null;
		try {
			if (deactivated)
				throw new IOException(
						"ClientLogSequence : Loging client sequence is deactivated");

			stream.close();
			stream = null;

			// The stream is closed before reading so that all bytes written are in the file; it is
			// opened again for more writes.
			res = FileUtils.readTextFile(fileName, Xml.Encoding.UTF_8);
			openStream();
		} catch (IOException e) {
			Logger.getInstance().logError(e.getMessage());
			GeneralUtils.printException(e, System.err);
		}

		return res;
	}

	/***
	 * 
	 * Closing the stream and delete the file
	 * 
	 */
	public final void closeAndDelete() {
		try {
			if (deactivated)
				throw new IOException(
						"ClientLogSequence : Loging client sequence is deactivated");

			stream.close();
			stream = null;
			FileUtils.deleteFile(fileName);
		} catch (IOException e) {
			Logger.getInstance().logException(e);
		}
	}

	/***
	 * 
	 * Read directory that holds log files and retrieve the list
	 * @return True in case we have log files
	 * 
	 */
	public static boolean hasLogFiles() {
		loadLogFileList();
		return (logFiles != null && logFiles.size() > 0) ? true : false;
	}

	/***
	 * 
	 * Build the iterator of the log files
	 * @return Iterator to files
	 * 
	 */
	@SuppressWarnings("rawtypes")
	public static Iterator logFileIterator() {
		return logFiles.iterator();
	}

	/***
	 * 
	 * Strip file name and build context log
	 * @return context name
	 * 
	 */
	public static String getContextName(String fileName) {
		// The text from the character after "CS" up to the ".log" index is taken: for
		// ".../CS12.log" this gives "12 ) ".
		String sequence = fileName.substring(fileName.lastIndexOf(PathSeparatorUtil.getSeparator() + "CS") + 3,
				((fileName.lastIndexOf(PathSeparatorUtil.getSeparator() + "CS") + 3) + fileName.lastIndexOf(".log"))
						- (fileName.lastIndexOf(PathSeparatorUtil.getSeparator() + "CS") + 3))
				+ " ) ";
		return ("Client log file (Context : " + sequence);
	}

	/***
	 * Is empty (0 byte long)
	 * 
	 */
	public final boolean isEmpty() {
		return (deactivated || !FileUtils.fileOrDirectoryExists(fileName) || FileUtils
				.fileSize(fileName) == 0);
	}

	public final boolean isDeactivated() {
		return deactivated;
	}

	/***
	 * 
	 * Read directory that holds log files and retrieve the list
	 * 
	 */
	private static void loadLogFileList() {
		// The list is read from the directory only while empty, so later calls reuse the first
		// listing even if files change.
		if ((logFiles != null) && (logFiles.size() == 0)) {
			String dir = CacheFiles.getUniRiaCacheDirectory();
			File file = new File(dir);
			ArrayList<String> list = new ArrayList<String>();

			String[] flist = file.list();
			if (flist != null) {
				// only the offline log files, by their full paths
				for (String name : flist)
					if (name.startsWith("CS") && name.endsWith(".log"))
						list.add(dir + PathSeparatorUtil.getSeparator() + name);

				logFiles.addAll(list);
			}

		}
	}

	/***
	 * 
	 * Open a stream by name
	 * 
	 */
	private boolean openStream() {
		// Open the file
		if (stream == null) {
			try {
				// Opening in append mode keeps earlier lines of the same sequence across each
				// reopen.
				stream = new FileOutputStream(fileName, true);
				deactivated = false;
			} catch (IOException e) {
				Logger.getInstance().logError(
						"ClientLogSequences : " + e.getMessage());
				deactivated = true;
				stream = null;
				// A failed open resets the sequence id to -1 and clears the file name.
				sequenceId = -1L;
				fileName = null;
			}
		}

		return !deactivated;
	}

	/***
	 * Build the log file name
	 * 
	 * @return the log file name
	 */
	private String buildFileName() {
		return CacheFiles.getUniRiaCacheDirectory()
				+ PathSeparatorUtil.getSeparator() + "CS" + sequenceId + ".log";

	}

}
