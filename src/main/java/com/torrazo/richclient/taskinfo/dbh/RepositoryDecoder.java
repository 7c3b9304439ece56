/*
 * Splits a repository XML document into its DBH and dbhDataId elements and turns each one into a
 * table in the loader's table map. The constructor does all the work. It decodes the bytes as
 * UTF-8, then scans forward, taking whichever of the two element kinds comes first. Each element's
 * text is handed, with a new DataSource and the loader's parser, to a DbhTableParser. The table is
 * then stored under its id.
 */
package com.torrazo.richclient.taskinfo.dbh;

import com.torrazo.richclient.datasource.DataSource;

import java.nio.charset.Charset;

/**
 * Decodes a repository document (the data ids document or a DBHS block) into the tables of a
 * loader. Each DBH or dbhDataId element is one table; a table whose element names a dbhDataURL
 * reads its fields and keys through the parser's loader.
 */
public class RepositoryDecoder
{
	/**
	 * The charset is looked up once. Decoding and re-encoding the element text both use it.
	 */
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private final DbhLoader loader;

	public RepositoryDecoder(byte[] bytes, DbhLoader loader)
	{
		this.loader = loader;
		// Null bytes leave the loader's tables as they were.
		if (bytes != null)
			decode(new String(bytes, UTF_8));
	}

	private void decode(String xml)
	{
		int pos = 0;
		while (true)
		{
			// Both element kinds are searched from the same position. The one that starts earlier
			// is taken, so elements of mixed kinds are read in document order.
			int dbh = findElement(xml, "DBH", pos);
			int dataId = findElement(xml, "dbhDataId", pos);
			int start;
			String tag;
			if (dbh == -1 && dataId == -1)
				break;
			// DBH wins when dbhDataId is absent, or when both are present and DBH starts first.
			// For example, with DBH at 40 and dbhDataId at 10, the dbhDataId at 10 is taken.
			if (dataId == -1 || (dbh != -1 && dbh < dataId))
			{
				start = dbh;
				tag = "DBH";
			}
			else
			{
				start = dataId;
				tag = "dbhDataId";
			}

			int end = elementEnd(xml, tag, start);
			// An element with no end stops the scan. Tables decoded before it are kept.
			if (end == -1)
				break;

			DataSource table = new DataSource();
			new DbhTableParser(table, loader.getParser(), xml.substring(start, end).getBytes(UTF_8));
			// Tables are keyed by id, so a later element with the same id replaces the earlier
			// table.
			loader.tables.put(table.getId(), table);
			// The scan continues after the whole element, so elements nested inside it are not
			// read as tables of their own.
			pos = end;
		}
	}

	/**
	 * Position of the next opening tag with exactly this name, or -1.
	 */
	private static int findElement(String xml, String tag, int from)
	{
		String open = "<" + tag;
		int idx = xml.indexOf(open, from);
		while (idx != -1)
		{
			// Only a whitespace, '>' or '/' after the name counts, so a search for DBH skips
			// "<DBHS". A match at the very end of the text is skipped too.
			int after = idx + open.length();
			if (after < xml.length())
			{
				char c = xml.charAt(after);
				if (Character.isWhitespace(c) || c == '>' || c == '/')
					return idx;
			}
			idx = xml.indexOf(open, after);
		}
		return -1;
	}

	/**
	 * Position just past the end of the element that starts at start: past "/>" for an empty
	 * element, otherwise past its closing tag.
	 */
	private static int elementEnd(String xml, String tag, int start)
	{
		// The first '>' after the start ends the opening tag.
		int gt = xml.indexOf('>', start);
		if (gt == -1)
			return -1;
		// A '/' right before that '>' marks an empty element such as <DBH id="1"/>, which ends
		// just past the '>'.
		if (xml.charAt(gt - 1) == '/')
			return gt + 1;
		String close = "</" + tag;
		// The search for the closing tag starts after the opening tag and takes the first "</tag"
		// it finds.
		int closeIdx = xml.indexOf(close, gt);
		if (closeIdx == -1)
			return -1;
		int closeEnd = xml.indexOf('>', closeIdx);
		return closeEnd == -1 ? -1 : closeEnd + 1;
	}
}
