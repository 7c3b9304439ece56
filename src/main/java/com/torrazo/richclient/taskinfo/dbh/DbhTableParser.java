/*
 * Parses the XML of one table into a given DataSource, passing each element by name to
 * DbhSchemaParser; the constructor runs the whole parse. FLD elements add columns and SEG elements
 * add segments. Each segment element puts an existing segment into a pending list, which the next
 * KEY element takes as its own segments. KEYS, SEGS and FLDS elements have no effect.
 */
package com.torrazo.richclient.taskinfo.dbh;

import com.prirara.java.elemnts.NamedValuesList;
import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.datasource.Column;
import com.torrazo.richclient.datasource.DataSource;
import com.torrazo.richclient.datasource.Index;
import com.torrazo.richclient.datasource.Segment;
import com.torrazo.richclient.monitor.XmlDocumentReader;
import com.torrazo.util.IntParser;
import com.torrazo.util.XmlHandler;

import java.util.ArrayList;
import java.util.List;

public class DbhTableParser implements XmlHandler
{

	// Members

	List<Segment> segments = new ArrayList<Segment>();

	DataSource table;

	DbhSchemaParser parser;

	// Methods

	public DbhTableParser(DataSource table, DbhSchemaParser parser, byte[] bytes)
	{
		this.table = table;
		this.parser = parser;

		XmlDocumentReader docReader = new XmlDocumentReader(this);
		docReader.parse(bytes);
	}

	@Override
	public void handleElement(String name, String path, NamedValuesList attrs)
	{
		if (name.equals("KEYS"))
		{
		}
		else if (name.equals("SEGS"))
		{
		}
		else if (name.equals("FLDS"))
		{
		}
		else if (name.equals("DBH") || name.equals("dbhDataId"))
			parser.parseTableAttributes(table, attrs);
		else if (name.equals("FLD"))
		{
			Column column = new Column();
			parser.parseFieldAttributes(column, attrs);
			parser.addField(table, column);
		}

		else if (name.equals("KEY"))
		{
			Index index = new Index();
			parser.parseKeyAttributes(index, attrs);
			// The pending list becomes the key's segments and a fresh list starts, so segment
			// elements handled after this belong to the next KEY.
			index.segments = (ArrayList<Segment>)segments;
			segments = new ArrayList<Segment>();
			parser.addKey(table, index);
		}
		else if (name.equals("SEG"))
		{
			Segment segment = new Segment();
			parser.parseSegmentAttributes(segment, attrs, table.columns);
			parser.addSegment(table, segment);
		}
		else if (name.equals("segment"))
		{
			Ref<Integer> segFieldId = new Ref<Integer>(0);
			// The first value of the first attribute is taken as a field id and matched against
			// segments already added by SEG elements; an unmatched id is dropped.
			IntParser.parse(attrs.getValueAt(0, 0), segFieldId);

			Segment foundSegment = null;
			for (Segment s : table.segments)
			{
				if (s.getFieldId() == segFieldId.value.intValue())
				{
					foundSegment = s;
					break;
				}
			}
			if (foundSegment != null)
				segments.add(foundSegment);
		}
	}

}
