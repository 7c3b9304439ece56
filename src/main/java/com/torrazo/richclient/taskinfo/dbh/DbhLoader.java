/*
 * Reads the schema section of the XML held by the current context's shared tokenizer and fills
 * tables with one DataSource for each table, keyed by its id. load walks the XML tag by tag from
 * the tokenizer's current position. Each table element is cut out and parsed by the
 * DbhSchemaParser. A dbhDataIdsUrl tag fetches a separate document of table references and decodes
 * it through RepositoryDecoder with this loader. Parsing stops at the closing DBHS tag, at any
 * unknown tag, or when no tag name is left.
 */
package com.torrazo.richclient.taskinfo.dbh;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.ClientLauncher;
import com.torrazo.richclient.datasource.DataSource;
import com.torrazo.richclient.datasource.DataSourceId;
import com.torrazo.richclient.sources.SourceManager;
import com.torrazo.richclient.repository.sync.RepositoryException;
import com.torrazo.richclient.repository.sync.RepositorySynchronizer;
import com.torrazo.util.GeneralUtils;
import com.torrazo.xml.XmlTokenizer;

import java.util.Hashtable;
import java.util.List;

/**
 * Loader of data sources (tables)
 */
public class DbhLoader
{

	/**
	 * Keyed by each table's id, so a later table with the same id replaces the earlier one.
	 */
	public Hashtable<DataSourceId, DataSource> tables = new Hashtable<DataSourceId, DataSource>();

	DbhSchemaParser parser;
	String dataIdsUrl;

	public DbhLoader()
	{
		parser = new DbhSchemaParser();
	}

	public DbhSchemaParser getParser()
	{
		return parser;
	}

	public void load()
	{
		// The loop body is empty because handleTag reads each tag, moves the tokenizer and decides
		// whether to continue.
		while (handleTag(ClientContext.current().getTokenizer().getTagName()))
			;
	}

	public DataSource getTable(DataSourceId tableId)
	{
		if (tables.containsKey(tableId))
			return tables.get(tableId);
		else
			return null;
	}

	public DataSource findTable(int tableSequence, int ctlIdx)
	{
		// The id is looked up through the DbhLoader of the repository in the current context.
		DataSourceId dataSourceId = ClientContext.current().getSourceId(tableSequence, ctlIdx);
		if (dataSourceId != null)
		{
			DbhLoader dbhLoader = ClientContext.current().getDataCache().getRepository().getDbhLoader();
			DataSource dataSource = dbhLoader.getTable(dataSourceId);
			return dataSource;
		}
		else
			return null;
	}

	private boolean handleTag(String elementName)
	{
		XmlTokenizer tokenizer = ClientContext.current().getTokenizer();
		if (elementName == null)
			return false;

		if (elementName.equals("DBHS"))
		{
			// Moves just past this tag's '>' so the next getTagName call sees the following tag.
			tokenizer.setPosition(tokenizer.getXml().indexOf(">", tokenizer.getPosition()) + 1);
			return true;
		}

		else if (elementName.equals("DBH") || elementName.equals("dbhDataId"))
		{
			DataSource source = parser.parseTable();
			tables.put(source.getId(), source);
			return true;
		}

		else if (elementName.equals("/DBH"))
		{
			tokenizer.setPosition(tokenizer.getXml().indexOf(">", tokenizer.getPosition()) + 1);
			return true;
		}

		else if (elementName.equals("dbhDataIdsUrl"))
		{
			try
			{
				parseDataIdsUrl();
			}
			catch (Exception ex)
			{
				// errors are passed on to the caller
				throw new RuntimeException(ex);
			}
			return true;
		}

		else if (elementName.equals("/DBHS"))
		{
			tokenizer.setPosition(tokenizer.getXml().indexOf(">", tokenizer.getPosition()) + 1);
			return false;
		}

		else
		{
			// Any other tag is skipped and ends the loop.
			tokenizer.setPosition(tokenizer.getXml().indexOf(">", tokenizer.getPosition()) + 1);
			return false;
		}
	}

	private void parseDataIdsUrl() throws RepositoryException, CloneNotSupportedException
	{
		XmlTokenizer tokenizer = ClientContext.current().getTokenizer();

		// Move the position to the tag value
		tokenizer.setPosition(tokenizer.getXml().indexOf("dbhDataIdsUrl", tokenizer.getPosition()) + "dbhDataIdsUrl".length() + 1);

		// Move the position to the beginning of next tag
		int curPos = tokenizer.getXml().indexOf(">", tokenizer.getPosition());
		String xml = tokenizer.readChars(curPos);

		List<String> list = XmlTokenizer.getTokens(xml, "\"");
		boolean val = list.get(0).equals("val");
		GeneralUtils.assertTrue(val);
		dataIdsUrl = XmlTokenizer.unescape(list.get(1));

		// Decoding runs while the tokenizer still sits inside this tag; the tokenizer is moved
		// past the '>' only afterwards.
		loadDataIds();

		// Move the position past the end of this tag
		curPos += ">".length();
		tokenizer.setPosition(curPos);
	}

	private byte[] fetchData(String url)
	{
		return SourceManager.getInstance().readSource(url, true);
	}

	private void loadDataIds() throws RepositoryException, CloneNotSupportedException
	{
		// now is the time to fetch dataid.xml
		byte[] bytes = SourceManager.getInstance().readSource(dataIdsUrl, true);

		// This must be set before decoding, because a dbhDataURL attribute met during decoding
		// asserts that a loader is present and fetches the table XML through it.
		getParser().setKey(new RepositoryLoader()
		{
			@Override
			public byte[] loadBytes(String url)
			{
				return fetchData(url);
			}
		});

		new RepositoryDecoder(bytes, this);

		// In remote mode the same bytes and this loader are also handed to a new synchronizer,
		// which handles repository changes.
		if (ClientLauncher.getMode() == ClientLauncher.ClientMode.REMOTE)
		{
			ClientContext.current().getDataCache().setSynchronizer(new RepositorySynchronizer());

			RepositorySynchronizer sync = ClientContext.current().getDataCache().getSynchronizer();
			sync.setRepositoryBytes(bytes);
			sync.handleRepositoryChanges(this, dataIdsUrl);
		}
	}

}
