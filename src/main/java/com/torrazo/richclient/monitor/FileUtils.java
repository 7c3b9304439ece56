/*
 * Static file helpers for the app: size, timestamp, copy, rename, delete, byte and text reads and
 * writes, byte-order-mark detection, recursive listing by name suffix, and reading raw resources
 * and assets. Timestamps are shared through the default SharedPreferences of the CoreApplication
 * context. setFileTimestamp stores the string under the file path only when the file's
 * modification time cannot be changed, and getFileTimestamp prefers that stored string over the
 * file's own date. Most methods log or print failures and return null, false or zero instead of
 * throwing. Several helpers build on others, such as readTextFile on readFileBytes and
 * listFilesMatching on collectSubdirectories and removeDuplicates.
 */
package com.torrazo.richclient.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.util.AndroidException;
import android.util.Xml;

import com.prirara.java.elemnts.Ref;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.core.CoreApplication;
import com.torrazo.util.DateFormatter;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.FormatterClosedException;

public class FileUtils {

	/**
	 * Returns the length reported by File.length, or 0 when nothing exists at the path.
	 */
	public static long fileSize(String filePath) {

		File file = new File(filePath);
		long result = 0;
		if (file.exists())
			result = file.length();
		return result;

	}

	/**
	 * A value saved in preferences under this exact path wins; otherwise the file's last-modified
	 * time is formatted as "dd/MM/yyyy HH:mm:ss", and for a missing file lastModified is 0, so the
	 * epoch is formatted. Returns null after a logged runtime exception.
	 */
	public static String getFileTimestamp(String filePath) {
		String result = null;
		try {
			File file = new File(filePath);
			SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getInstance().getBaseContext());
			String t = sh.getString(filePath, null);
			if (t != null)
				result = t;
			else
				result = DateFormatter.format(new Date(file.lastModified()), "dd/MM/yyyy HH:mm:ss");
		} catch (RuntimeException e) {
			Logger.getInstance().writeExceptionToLog(e);
		}

		return result;
	}

	/**
	 * Any runtime exception in this block is logged, and then nothing is stored in preferences.
	 */
	public static void setFileTimestamp(String filePath, String timestamp) {
		try {
			File file = new File(filePath);
			// change file modification date
			boolean res = file.setLastModified(DateFormatter.parse(timestamp).getTime());
			// keep the timestamp in the preferences if the file date could not be changed
			if (res == false) {
				// The preference key is the full file path, so getFileTimestamp finds the value
				// only when called with the identical string.
				SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getInstance().getBaseContext());
				SharedPreferences.Editor edit = sh.edit();
				edit.putString(filePath, timestamp);
				edit.commit();
			}

		} catch (RuntimeException e) {
			Logger.getInstance().writeExceptionToLog(e);
		}

	}

	/**
	 * Returns the File for the path whether or not it already existed. For a new file, the parent
	 * folders, a ".nomedia" marker in the parent and an empty file are created first. After an
	 * IOException the error is logged and the File object is still returned.
	 */
	public static File createFileIfMissing(String filePath) {
		File file = null;
		try {
			file = new File(filePath);
			if (!file.exists()) {
				String parentName = file.getParent();
				if (parentName != null) {
					File parentFile = new File(parentName);
					parentFile.mkdirs();

				}
				// The marker sits beside the new file in its parent folder; createNewFile leaves
				// an existing marker in place.
				File nomedia = new File(parentName + "/.nomedia");
				nomedia.createNewFile();
				// Opening and closing an output stream creates the file with zero length.
				FileOutputStream out = new FileOutputStream(file);
				out.close();
				file = new File(filePath);
			}
		} catch (RuntimeException e) {
			Logger.getInstance().writeExceptionToLog(e);
		} catch (IOException e) {
			Logger.getInstance().writeErrorToLog("Could not create file : " + file);
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * Copies in 4096-byte chunks. Nothing happens when the source is missing, or when the
	 * destination exists and overwrite is false; with overwrite the old destination is deleted
	 * before copying.
	 */
	public static void copyFile(String pathSrc, String pathDst, boolean overwrite) {

		File srcF = new File(pathSrc);
		File dstF = new File(pathDst);

		FileInputStream in = null;
		FileOutputStream out = null;
		byte[] buffer = new byte[4096];
		int len;

		if (!srcF.exists())
			return;

		if (dstF.exists()) {
			if (!overwrite)
				return;
			dstF.delete();
		}

		try {
			in = new FileInputStream(srcF);
			out = new FileOutputStream(dstF);

			// read returns -1 at end of stream, which ends the loop; both streams are closed in
			// the finally block.
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
		} catch (FileNotFoundException e1) {
			// May not have the permission to write
			if (e1.getMessage().toLowerCase().contains("permission denied")) {
				// When opening fails with "permission denied" in the message, storage write
				// permission is requested and, if granted, the whole copy is retried with the same
				// arguments.
				if (CoreApplication.getInstance().requestPermission("android.permission.WRITE_EXTERNAL_STORAGE"))
					copyFile(pathSrc, pathDst, overwrite);
			}

		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Copy file; if the destination is missing and keepTimestamp is set, create it
	 * (with its parent) first and assume overwrite
	 */
	public static boolean copyFileEnsuringParent(String pathSrc, String pathDst, boolean overwrite, boolean keepTimestamp) {
		// Returns true without copying when the destination is already a regular file and
		// overwrite is false. Forcing overwrite below matters because createFileIfMissing makes
		// the destination exist, and copyFile returns early on an existing destination without
		// overwrite.
		boolean res = true;
		try {
			File file = new File(pathDst);
			if (file.isFile()) {
				if (!overwrite)
					return res;
			} else if (keepTimestamp) {
				createFileIfMissing(pathDst);
				overwrite = true;
			}
			copyFile(pathSrc, pathDst, overwrite);
			// Success is judged only by equal byte lengths of destination and source after the
			// copy.
			if (new File(pathDst).length() != new File(pathSrc).length())
				res = false;
		} catch (RuntimeException e) {
			Logger.getInstance().writeExceptionToLog(e);
			res = false;
		}
		return res;
	}

	public static boolean fileOrDirectoryExists(String path) {
		return ((new File(path).isFile()) || new File(path).isDirectory());
	}

	// description - open file and extract its bytes into a byte array.
	// returns byte array if the operation has succeeded, null otherwise.
	// parameters - file path, and a file name that must not escape its parent folder
	public static byte[] readFileBytes(String path, String fname) {
		byte[] data = null;

		try {
			// fname is only checked and never used to build the path; the data always come from
			// path. An escaping name returns null before anything is opened.
			if (escapesParentDirectory(fname))
				return null;

			File f = new File(path);
			// A missing file throws here, leaving data null as the result.
			FileInputStream fi = new FileInputStream(f);
			data = new byte[(int) f.length()];

			try {
				fi.read(data, 0, data.length);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					fi.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			Logger.getInstance().writeMessageToLog(e.getMessage());
			data = null;
		}
		return data;
	}

	/**
	 * Verify that the incoming filename will not escape the parent directory.
	 */
	private static boolean escapesParentDirectory(String incoming) {
		// Counts folder depth: each run of separators adds one, each "../" at the start or after a
		// separator subtracts one, and "./" adds nothing because its separator is skipped. With
		// '/' as separator, "a/../../b" goes 1, 0, -1 and escapes, while "a/b/../c" goes 1, 2, 1
		// and does not. An empty name counts 0 and does not escape.
		boolean escaped = false;
		char fileSeparator = File.separatorChar;
		int parentFolderCount = 0;

		for (int i = 0; i < incoming.length(); i++) {
			char c = incoming.charAt(i);

			// Increment for parent folder change.
			if (c == '.') {
				// Dots count only at the start of a segment, so a name like "file.txt" leaves the
				// count unchanged.
				if (i == 0 || incoming.charAt(i - 1) == fileSeparator) {
					// Ignore a single period or double slashes.
					if (((incoming.length() > (i + 1)) && (incoming.charAt(i + 1) == fileSeparator))) {
						i++;
					}
					// Decrement for parent.
					else if ((incoming.length() > (i + 2)) && (incoming.charAt(i + 1) == '.' && (incoming.charAt(i + 2) == fileSeparator))) {
						parentFolderCount--;
						i += 2;
					}

					// Ignore any additional double slashes.
					while (((incoming.length() > (i + 1)) && (incoming.charAt(i + 1) == fileSeparator))) {
						i++;
					}
				}
			} else if (c == fileSeparator) {
				// Increment parent folder count, and eliminate double
				// separators.
				parentFolderCount++;
				// Repeated separators such as "a//b" count once.
				while (((incoming.length() > (i + 1)) && (incoming.charAt(i + 1) == fileSeparator))) {
					i++;
				}
			}
		}

		if (parentFolderCount < 0) {
			escaped = true;
		}

		return escaped;
	}

	/**
	 * Replaces the whole file contents, opening once without retry.
	 */
	public static boolean writeFileBytes(String path, byte[] bytes) {

		return writeFileBytesRetrying(new File(path), bytes, false, false);
	}

	/**
	 * With retry, opening the stream is attempted again every second until it succeeds, with no
	 * limit on attempts; without retry a failed open returns false. append is passed to
	 * FileOutputStream, so false truncates the file. A null bytes array throws
	 * NullPointerException, which is logged and gives false.
	 */
	public static boolean writeFileBytesRetrying(File file, byte[] bytes, boolean append, boolean retry) {
		boolean res = true;

		try {
			FileOutputStream fos = null;
			if (retry) {
				boolean ok = false;
				while (!ok) {
					try {
						fos = new FileOutputStream(file, append);
						ok = true;
					} catch (Exception e) {
						try {
							// An interrupt is only printed, and the loop keeps trying.
							Thread.sleep(1000);
						} catch (InterruptedException ee) {
							ee.printStackTrace();
						}
					}
				}
			} else
				fos = new FileOutputStream(file, append);

			fos.write(bytes, 0, bytes.length);
			fos.close();
		} catch (RuntimeException e) {
			Logger.getInstance().writeExceptionToLog(e);
			res = false;
		} catch (FileNotFoundException e) {
			Logger.getInstance().writeErrorToLog("Could not write to file : " + file);
			e.printStackTrace();
			res = false;
		} catch (IOException e) {
			Logger.getInstance().writeErrorToLog("Could not write to file : " + file);
			e.printStackTrace();
			res = false;
		}
		return res;

	}

	/**
	 * true means a regular file existed at the call; the return value of delete is not checked.
	 * Directories give false.
	 */
	public static boolean deleteFile(String fileName) {
		boolean res = false;
		try {
			if (new File(fileName).isFile()) {
				new File(fileName).delete();
				res = true;
			}
		} catch (RuntimeException e) {
			Logger.getInstance().writeExceptionToLog(e);
		}
		return res;

	}

	public static boolean renameFile(String oldName, String newName) {
		boolean res = false;
		// Identical names return true at once, before any existence check.
		if (oldName.equals(newName))
			return true;
		try {
			// An existing target file is deleted only after the source is found to exist. The
			// result of renameTo is returned.
			if (!new File(oldName).exists())
				return false;

			if (new File(newName).isFile())
				new File(newName).delete();

			res = new File(oldName).renameTo(new File(newName));
		} catch (RuntimeException e) {
			Logger.getInstance().writeExceptionToLog(e);
		}
		return res;
	}

	/**
	 * Returns null in case of error
	 * **/
	public static String readUtf8Text(String filename) {
		return readTextFile(filename, null);
	}

	/**
	 * Returns null in case of error. The text is always decoded as UTF-8.
	 * **/
	public static String readTextFile(String filename, Xml.Encoding encoding) {
		String res = null;
		try {
			// The empty name never escapes, so only filename decides. A null result from
			// readFileBytes makes the String constructor throw NullPointerException, which is
			// logged and gives null.
			byte[] bytes = FileUtils.readFileBytes(filename, "");
			res = new String(bytes, 0, bytes.length, Xml.Encoding.UTF_8.toString());
		} catch (RuntimeException e) {
			Logger.getInstance().writeExceptionToLog(e);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return res;
	}
	// =============================================================================================

	public static boolean isDirectory2(String path) {

		return new File(path).isDirectory();

	}

	// =============================================================================================
	public static char ENCODING_DEFAULT = '0';
	/**
	 * Codes are characters, not numbers: '0' default, '1' UTF-16 little-endian, '2' UTF-16
	 * big-endian, '3' UTF-8 with byte-order mark.
	 */
	public static char ENCODING_UTF16_LE = '1';
	public static char ENCODING_UTF16_BE = '2';
	public static char ENCODING_UTF8_BOM = '3';

	/****************************************************************************
	 * Description: detect file encoding parameters: filename - file path returns:
	 * one of the ENCODING_* values
	 ****************************************************************************/
	public static byte[] UTF16_LE_BOM = new byte[] { -1, -2 };
	/**
	 * Java bytes are signed, so -2, -1 here are 0xFE 0xFF, and -1, -2 above are 0xFF 0xFE.
	 */
	public static byte[] UTF16_BE_BOM = new byte[] { -2, -1 };
	public static byte[] UTF8_BOM = new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
	public static int UTF16_LE_BOM_LENGTH = UTF16_LE_BOM.length;
	public static int UTF8_BOM_LENGTH = UTF8_BOM.length;

	/**
	 * Reads up to three leading bytes; any a short file does not supply stay 0. No match, a
	 * missing file or a runtime exception gives ENCODING_DEFAULT.
	 */
	public static char detectEncoding(String filename) {
		char res = ENCODING_DEFAULT;
		// required UTF-8 BOM length
		int bomLength = UTF8_BOM_LENGTH;

		byte bom[] = new byte[bomLength]; // will contain file BOM
		FileInputStream fs = null;
		try {
			fs = new FileInputStream(filename);
			try {
				fs.read(bom, 0, bom.length);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					fs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// UTF-8 is tested first, then the two-byte UTF-16 marks; the big-endian test uses
			// UTF16_LE_BOM_LENGTH, which is 2 like the big-endian mark.
			if (GeneralUtils.hasEqualPrefix(bom, UTF8_BOM, UTF8_BOM_LENGTH))
				res = ENCODING_UTF8_BOM;
			else if (GeneralUtils.hasEqualPrefix(bom, UTF16_LE_BOM, UTF16_LE_BOM_LENGTH))
				res = ENCODING_UTF16_LE;
			else if (GeneralUtils.hasEqualPrefix(bom, UTF16_BE_BOM, UTF16_LE_BOM_LENGTH))
				res = ENCODING_UTF16_BE;

		} catch (RuntimeException e) {
			Logger.getInstance().writeExceptionToLog(e);
			// The AndroidException is caught right away and only printed, and the method still
			// returns ENCODING_DEFAULT.
			try {
				throw new AndroidException(e.getMessage());
			} catch (AndroidException e1) {
				e1.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return res;
	}

	// =========================================================
	public static ArrayList<String> listFilesMatching(String srcDir, String srcPattern, boolean scanSubdirs) {

		// Returns full paths of regular files in srcDir, plus all its subfolders when scanSubdirs
		// is set, whose names end with one of the '|'-separated patterns after trimming; "*.*" as
		// any pattern selects every file. For example ".txt | .log" picks "a.txt" and "b.log". A
		// srcDir that is not a directory gives an empty list.
		ArrayList<String> result = new ArrayList<String>();

		ArrayList<String> allAffectedDirs = new ArrayList<String>();
		// The -1 limit keeps empty entries, and an empty pattern matches every name because
		// endsWith("") is true, so "a|" selects all files.
		String[] patms = srcPattern.split("[|]", -1);

		boolean isDir = (new File(srcDir).isDirectory());

		if (isDir) {

			allAffectedDirs.add(srcDir); // start with current directory
			if (scanSubdirs)
				collectSubdirectories(srcDir, allAffectedDirs);

			// now search all files in these directories
			for (String dir : allAffectedDirs) {
				File[] files = new File(dir).listFiles();

				// if src pattern is *.* we add all files in all folders
				boolean aterisk = false;
				for (String pattern : patms) {
					if ("*.*".equals(pattern.trim()))
						aterisk = true;
				}

				if (aterisk) {
					for (File fi : files)
						if (fi.isFile()) {
							result.add(fi.getPath());
						}
				} else {
					// Patterns form the outer loop, so results are grouped by pattern within each
					// folder, and a file matching two patterns is listed twice until
					// removeDuplicates.
					for (int j = 0; j < patms.length; j++) {
						for (File fi : files)
							if (fi.isFile()) {
								if (fi.getName().endsWith(patms[j].trim()))
									result.add(fi.getPath());
							}
					}
				}
			}

			// remove duplicates
			result = removeDuplicates(result);

		}

		return result;
	}

	/**
	 * Returns paths of direct subdirectories only, as a raw ArrayList of String.
	 */
	public static ArrayList listSubdirectories(String srcDir) {
		File dir = new File(srcDir);
		ArrayList dirs = new ArrayList();
		File[] files = dir.listFiles();

		// listFiles returns null for an unreadable directory, which yields an empty list.
		if (files == null)
			return dirs;
		for (File fi : files) {
			if (fi.isDirectory())
				dirs.add(fi.getPath());
		}

		return dirs;
	}

	/**
	 * Appends every subdirectory below srcDir to allAffectedDirs. All children of a folder are
	 * added before recursing into each, so for A holding B and C, where B holds D, the order is B,
	 * C, D.
	 */
	public static void collectSubdirectories(String srcDir, ArrayList<String> allAffectedDirs) {
		ArrayList<String> dirs = listSubdirectories(srcDir);

		if (dirs != null) {
			for (String dname : dirs) {
				allAffectedDirs.add(dname);
			}
			for (String dname : dirs)
				collectSubdirectories(dname, allAffectedDirs);

		}
	}

	/**
	 * Keeps the first occurrence of each string in its original order, comparing each item with
	 * every kept one, which takes quadratic time. Always returns a new list, empty for empty
	 * input.
	 */
	public static ArrayList<String> removeDuplicates(ArrayList<String> list) {
		ArrayList<String> list2 = new ArrayList<String>();
		if (list.isEmpty())
			return list2;
		list2.add(list.get(0));

		for (int i = 1; i < list.size(); i++) {
			boolean found = false;
			for (int j = 0; j < list2.size(); j++)
				if (list.get(i).compareTo(list2.get(j)) == 0) {
					found = true;
					break;
				}
			if (!found)
				list2.add(list.get(i));
		}

		return list2;
	}

	// =========================================================
	public static boolean hasSameTimestamp(String filePath, String fileDate) {
		// Both arguments are parsed as date strings and the resulting Dates compared with equals.
		// Only FormatterClosedException is caught, so other exceptions from parsing reach the
		// caller.
		boolean res = false;
		try {
			Date date1 = DateFormatter.parse(filePath);
			Date date2 = DateFormatter.parse(fileDate);
			res = date1.equals(date2);
		} catch (FormatterClosedException e) {
			Logger.getInstance().writeExceptionToLog(e);
		}
		return res;
	}

	/**
	 * Gives the caller the part before the last backslash as parent and the part after it as
	 * name; only a backslash counts as a separator.
	 */
	public static void splitParentAndName(String filePath, Ref<String> parent, Ref<String> name) {

		// parent and name stay untouched when the path is empty, names an existing directory, or
		// has no backslash; "dir\sub\a.txt" gives parent "dir\sub" and name "a.txt".
		if (TextUtils.isEmpty(filePath) || isDirectory2(filePath)) {
			return;
		} else {
			int lastBackslash = filePath.lastIndexOf('\\');
			if (lastBackslash != -1) {
				parent.value = filePath.substring(0, lastBackslash);
				name.value = filePath.substring(lastBackslash + 1, filePath.length());
			}

		}
	}

	// =========================================================
	public static String readRawResourceText(int resourceId, Context context, Xml.Encoding encoding) {
		// The encoding argument is not used; the bytes are always decoded as UTF-8.
		String content = null;
		InputStream inputStream = context.getResources().openRawResource(resourceId);
		BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
		byte[] buffer = new byte[2048];
		int bufferSize = 0;
		try {
			bufferSize = 0;
			// Reads into the free tail of the buffer; when it is full, one byte is probed so the
			// buffer doubles only when data remain. A 3000-byte resource fills 2048, the probe
			// succeeds, the buffer grows to 4096 holding 2049, the next read adds 951 and the
			// following one returns -1. At exactly 2048 bytes the probe returns -1 and the next
			// read, asked for zero bytes, returns 0 and ends the loop.
			while (true) {
				int bytesSize = bufferedInputStream.read(buffer, bufferSize, buffer.length - bufferSize);
				if (bytesSize > 0) {
					bufferSize += bytesSize;
					if (bufferSize == buffer.length) {
						int oneByte = bufferedInputStream.read();
						if (oneByte != -1) {
							byte[] newBuffer = new byte[buffer.length * 2];
							for (int i = 0; i < buffer.length; i++)
								newBuffer[i] = buffer[i];

							buffer = newBuffer;
							buffer[bufferSize] = (byte) oneByte;
							bufferSize += 1;
						}
					}
				} else {
					break;
				}
			}
			bufferedInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			// Only bufferSize bytes are decoded, so unused buffer space never reaches the text.
			content = new String(buffer, 0, bufferSize, Xml.Encoding.UTF_8.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return content;
	}

	public static void ensureParentDirectory(String path) {
		// getParentFile is null for a bare name, and then nothing is created.
		File parentFolder = new File(path).getParentFile();
		if (parentFolder != null && !parentFolder.exists())
			parentFolder.mkdirs();
	}

	/**
	 * Copies a file from the assets directory folder to the specified path
	 * 
	 * @param fileName
	 *            to copy from assets folder
	 * @param dest
	 *            destination file path
	 * @throws IOException
	 *             if closing a stream fails
	 */
	public static void copyAssetToFile(String fileName, String dest) throws IOException {
		// The parent folder is created before the asset is opened, so it can remain even when the
		// copy fails.
		ensureParentDirectory(dest);

		AssetManager assetManager = CoreApplication.getInstance().getBaseContext().getAssets();

		InputStream in = null;
		FileOutputStream out = null;
		try {
			in = assetManager.open(fileName);
			byte[] buffer = new byte[4096];
			int read;

			// The destination is opened only after the asset opens, so a missing asset leaves no
			// destination file; failures inside the try are printed and swallowed.
			out = new FileOutputStream(dest);
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				out.close();
			}
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * Returns false when the asset cannot be opened.
	 */
	public static boolean assetExists(String fileName) {
		// Existence is judged by whether AssetManager.open succeeds; the probe stream is closed at
		// once.
		AssetManager assetManager = CoreApplication.getInstance().getBaseContext().getAssets();
		InputStream in = null;
		boolean res = true;
		try {
			in = assetManager.open(fileName);
		} catch (IOException e) {
			res = false;
		}

		if (in != null) {
			try {
				in.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return res;
	}

}
