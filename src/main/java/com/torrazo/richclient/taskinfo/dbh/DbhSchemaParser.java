/*
 * Builds DataSource tables, with their columns, indexes and segments, from DBH XML. parseTable
 * cuts the current table's XML from the shared tokenizer and gives it to a DbhTableParser, which
 * calls back into the attribute and add methods here for each element. Each parse...Attributes
 * method applies attributes one at a time through an apply method that returns false for names it
 * does not know. The callers ignore that result, so unknown attributes are skipped. A dbhDataURL
 * table attribute fetches more table XML through the RepositoryLoader set by setKey or setDelegate
 * and parses it into the same table.
 */
package com.torrazo.richclient.taskinfo.dbh;

import android.util.Xml;

import com.prirara.java.elemnts.NamedValues;
import com.prirara.java.elemnts.NamedValuesList;
import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.datasource.Column;
import com.torrazo.richclient.datasource.DataSource;
import com.torrazo.richclient.datasource.Index;
import com.torrazo.richclient.datasource.Segment;
import com.torrazo.unipaas.management.data.BlobCodec;
import com.torrazo.util.DataTypes;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.IntParser;
import com.torrazo.util.StringUtils2;
import com.torrazo.util.datadef.ContentType;
import com.torrazo.util.datadef.DataSourceDefinition;
import com.torrazo.util.storage.StorageAttribute;
import com.torrazo.xml.XmlTokenizer;

import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;

public class DbhSchemaParser
{

	/**
	 * Source of table XML for dbhDataURL; it must be set before any such attribute is applied.
	 */
	private RepositoryLoader key;

	public final RepositoryLoader getKey()
	{
		return key;
	}

	public final void setKey(RepositoryLoader key)
	{
		this.key = key;
	}

	/**
	 * Sets the loader under its other name; the same field as setKey.
	 */
	public final void setDelegate(RepositoryLoader delegate)
	{
		setKey(delegate);
	}

	/**
	 * getBytes with an encoding name throws a checked exception, which this annotation passes on
	 * without a throws clause.
	 */
	@SneakyThrows
	public DataSource parseTable()
	{
		DataSource table = new DataSource();

		XmlTokenizer tokenizer = ClientContext.current().getTokenizer();
		// The slice ends just past the '>' of the first "/DBH" after the current position, so for
		// text like "<DBH ...>...</DBH>" it covers the whole element.
		int position = tokenizer.getXml().indexOf("/DBH", tokenizer.getPosition()) + "/DBH".length();
		position = tokenizer.getXml().indexOf(">", position) + ">".length();

		// The text read up to that end, encoded as UTF-8, is the single table's XML that
		// DbhTableParser parses.
		byte[] tableBytes = tokenizer.readChars(position).getBytes(Xml.Encoding.UTF_8.toString()); // xml of single table
		new DbhTableParser(table, this, tableBytes);

		// The tokenizer goes on just past the table's closing '>'.
		tokenizer.setPosition(position);

		return table;
	}

	public void parseTableAttributes(DataSource table, NamedValuesList attrs)
	{
		for (NamedValues attr : attrs)
		{
			String name = attr.getName();
			String val = attrs.getJoinedValues(name);
			applyTableAttribute(table, name, val);
		}
	}

	protected boolean applyTableAttribute(DataSource table, String attributeName, String attributeValue)
	{
		boolean ok = true;
		// Starts at 0; each numeric branch fills it through IntParser before reading it.
		Ref<Integer> intVal = new Ref<Integer>(0);

		if (attributeName.equals("isn"))
		{
			IntParser.parse(attributeValue, intVal);
			// isn and ctl_idx together make up the table's id, which DbhLoader uses as the key in
			// its tables map.
			table.getId().setSequence(intVal.value);
		}
		else if (attributeName.equals("ctl_idx"))
		{
			IntParser.parse(attributeValue, intVal);
			table.getId().setSourceId(intVal.value);
		}
		else if (attributeName.equals("name"))
			table.setName(XmlTokenizer.unescape(attributeValue));
		else if (attributeName.equals("flags"))
		{
			IntParser.parse(attributeValue, intVal);
			table.setFlags(intVal.value.intValue());
		}
		else if (attributeName.equals("dbase_name"))
			table.setTableName(attributeValue == null ? null : attributeValue.toUpperCase(Locale.getDefault()));
		else if (attributeName.equals("position_isn"))
		{
			IntParser.parse(attributeValue, intVal);
			table.setIndexId(intVal.value.intValue());
		}
		else if (attributeName.equals("array_size"))
		{
			IntParser.parse(attributeValue, intVal);
			table.setMode(intVal.value.intValue());
		}
		else if (attributeName.equals("row_identifier"))
			table.setQuoteChar(attributeValue.charAt(0));
		else if (attributeName.equals("check_exist"))
			table.setDelimiterChar(attributeValue.charAt(0));
		else if (attributeName.equals("del_upd_mode"))
			table.setEscapeChar(attributeValue.charAt(0));
		else if (attributeName.equals("dbhDataURL"))
		{
			// The fetched XML is parsed into this same table, so its fields, keys and attributes
			// are added to what the element has already set.
			table.setPath(XmlTokenizer.unescape(attributeValue));

			GeneralUtils.assertTrue(getKey() != null);
			byte[] tableBytes = getKey().loadBytes(table.getPath());
			new DbhTableParser(table, this, tableBytes);
		}
		else
			ok = false;

		return ok;
	}

	public void addField(DataSource table, Column column)
	{
		// Positions follow insertion order: the first column added gets 0 and the third gets 2.
		column.setPosition(table.columns.size());
		table.columns.add(column);
	}

	public void addKey(DataSource table, Index index)
	{
		table.indexes.add(index);
	}

	public void addSegment(DataSource table, Segment segment)
	{
		table.segments.add(segment);
	}

	public void parseFieldAttributes(Column column, NamedValuesList attrs)
	{
		for (NamedValues attr : attrs)
		{
			String name = attr.getName();
			String val = attrs.getJoinedValues(name);
			applyFieldAttribute(column, name, val);
		}
	}

	protected boolean applyFieldAttribute(Column column, String attributeName, String attributeValue)
	{
		boolean ok = true;
		Ref<Integer> intVal = new Ref<Integer>(0);

		if (attributeName.equals("isn"))
		{
			IntParser.parse(attributeValue, intVal);
			column.setId(intVal.value.intValue());
		}
		else if (attributeName.equals("Attr"))
			column.setAttribute(attributeValue.charAt(0));
		else if (attributeName.equals("AllowNull"))
			column.setAllowNull(attributeValue.charAt(0) == '1');
		else if (attributeName.equals("DefaultNull"))
			column.setDefaultNull(attributeValue.charAt(0) == '1');
		else if (attributeName.equals("Storage"))
		{
			IntParser.parse(attributeValue, intVal);
			column.setStorage(StorageAttribute.fromInt(intVal.value.intValue()));
		}
		else if (attributeName.equals("length"))
		{
			IntParser.parse(attributeValue, intVal);
			column.setLength(intVal.value.intValue());
		}
		else if (attributeName.equals("DataSourceDefinition"))
		{
			IntParser.parse(attributeValue, intVal);
			column.setDataSourceDefinition(DataSourceDefinition.fromCode(intVal.value.intValue()));
		}
		else if (attributeName.equals("DiffUpdate"))
			column.setDiffUpdate(attributeValue.charAt(0));
		else if (attributeName.equals("Dec"))
		{
			IntParser.parse(attributeValue, intVal);
			column.setDecimals(intVal.value.intValue());
		}
		else if (attributeName.equals("Whole"))
		{
			IntParser.parse(attributeValue, intVal);
			column.setWhole(intVal.value.intValue());
		}
		else if (attributeName.equals("PartOfDateTime"))
		{
			IntParser.parse(attributeValue, intVal);
			// PartOfDateTime is parsed as an int and then widened to long.
			column.setPartOfDateTime(intVal.value.longValue());
		}
		else if (attributeName.equals("DefaultStorage"))
			column.setDefaultStorage(attributeValue.charAt(0) == '1');
		else if (attributeName.equals("Content"))
		{
			IntParser.parse(attributeValue, intVal);
			// The numeric code goes through BlobCodec before it is mapped to a content type.
			column.setContent(ContentType.fromCode(BlobCodec.contentTypeFromCode(intVal.value.intValue())));
		}
		else if (attributeName.equals("Picture"))
			column.setPicture(XmlTokenizer.unescape(attributeValue));
		else if (attributeName.equals("DbDefaultValue"))
			column.setDbDefaultValue(XmlTokenizer.unescape(attributeValue));
		else if (attributeName.equals("DbInfo"))
			column.setDbInfo(XmlTokenizer.unescape(attributeValue));
		else if (attributeName.equals("DbName"))
			column.setDbName(XmlTokenizer.unescape(attributeValue));
		else if (attributeName.equals("DbType"))
			column.setDbType(XmlTokenizer.unescape(attributeValue));
		else if (attributeName.equals("UserType"))
			column.setUserType(XmlTokenizer.unescape(attributeValue));
		else if (attributeName.equals("NullDisplay"))
			column.setNullDisplay(XmlTokenizer.unescape(attributeValue));
		else if (attributeName.equals("defaultvalue"))
		{
			// The raw value is stored first. The checks that follow read the column's type, length
			// and content, so these must already be set by attributes handled earlier.
			column.setDefaultValue(attributeValue);
			// Alpha and Unicode defaults are unescaped and then padded on the right to the column
			// length. For other types, apart from the two blob kinds, an empty default becomes
			// null.
			if (column.getType() == (char) DataTypes.FieldType.ALPHA.getCode() || column.getType() == (char) DataTypes.FieldType.UNICODE.getCode())
			{
				column.setDefaultValue(XmlTokenizer.unescape(attributeValue));
				column.setDefaultValue(StringUtils2.padRight(column.getDefaultValue(), column.getLength()));
			}
			else if (column.getDefaultValue().length() == 0 && column.getType() != (char) DataTypes.FieldType.BLOB.getCode() && column.getType() != (char) DataTypes.FieldType.BLOB_VECTOR.getCode())
				column.setDefaultValue(null);
			// Blob defaults, empty ones included, are encoded with the column's content code, so
			// Content must be applied before defaultvalue.
			if (column.getType() == (char) DataTypes.FieldType.BLOB.getCode())
				column.setDefaultValue(BlobCodec.encodeBlob(column.getDefaultValue(), (char) column.getContent().getCode()));
		}
		else if (attributeName.equals("Name"))
			column.setName(XmlTokenizer.unescape(attributeValue));
		else
			ok = false;

		return ok;
	}

	public void parseKeyAttributes(Index idx, NamedValuesList attrs)
	{
		for (NamedValues attr : attrs)
		{
			String name = attr.getName();
			String val = attrs.getJoinedValues(name);
			applyKeyAttribute(idx, name, val);
		}
	}

	protected boolean applyKeyAttribute(Index idx, String attributeName, String attributeValue)
	{
		boolean ok = true;
		Ref<Integer> intVal = new Ref<Integer>(0);

		if (attributeName.equals("KeyDBName"))
			idx.setName(XmlTokenizer.unescape(attributeValue));
		else if (attributeName.equals("isn"))
		{
			IntParser.parse(attributeValue, intVal);
			idx.setId(intVal.value.intValue());
		}
		else if (attributeName.equals("flags"))
		{
			IntParser.parse(attributeValue, intVal);
			idx.setFlags(intVal.value.intValue());
		}
		else
			ok = false;

		return ok;
	}

	public void parseSegmentAttributes(Segment segment, NamedValuesList attrs, List<Column> columns)
	{
		for (NamedValues attr : attrs)
		{
			String name = attr.getName();
			String val = attrs.getJoinedValues(name);
			applySegmentAttribute(segment, name, val, columns);
		}
	}

	protected boolean applySegmentAttribute(Segment segment, String attributeName, String attributeValue, List<Column> columns)
	{
		boolean ok = true;
		Ref<Integer> intVal = new Ref<Integer>(0);

		if (attributeName.equals("flags"))
		{
			IntParser.parse(attributeValue, intVal);
			segment.setFlags(intVal.value.intValue());
		}
		else if (attributeName.equals("isn"))
		{
			IntParser.parse(attributeValue, intVal);
			// isn becomes the segment's field id, which DbhTableParser matches when it collects
			// segments for a key.
			segment.setFieldId(intVal.value.intValue());
		}
		else if (attributeName.equals("fld_isn"))
		{
			// fld_isn links the segment to the first column with that id. With no match the column
			// stays unset, so FLD elements must be handled before SEG elements.
			Ref<Integer> segmentFieldId = new Ref<Integer>(0);
			IntParser.parse(attributeValue, segmentFieldId);

			for (Column column : columns)
			{
				if (column.getId() == segmentFieldId.value.intValue())
				{
					segment.setColumn(column);
					break;
				}
			}
		}
		else
			ok = false;

		return ok;
	}
}
