/*
 * Parses an XML byte array as soon as it is constructed. XmlDocumentReader calls handleElement for
 * each element. Each database element becomes a DatabaseInfo built from its attributes and is
 * added to the owning DatabaseConfig.
 */
package com.torrazo.richclient.dbconfig;

import com.prirara.java.elemnts.NamedValues;
import com.prirara.java.elemnts.NamedValuesList;
import com.prirara.java.elemnts.Ref;
import com.torrazo.unipaas.Log;
import com.torrazo.richclient.datasource.DatabaseInfo;
import com.torrazo.richclient.monitor.XmlDocumentReader;
import com.torrazo.util.IntParser;
import com.torrazo.util.XmlHandler;

import java.util.Locale;

public class DatabaseHandler implements XmlHandler
{

	@Override
	public void handleElement(String elementName, String text, NamedValuesList attributes)
	{
		if (elementName.equals("database"))
		{
			DatabaseInfo db = new DatabaseInfo();
			loadAttributes(db, attributes);
			// A database element without a name attribute gives a null key, which the owner's
			// Hashtable rejects with NullPointerException.
			owner.addDatabase(db.getName(), db);
		}
	}

	DatabaseConfig	owner;

	public DatabaseHandler(byte[] xml, DatabaseConfig owner)
	{
		// Set before parsing, because handleElement runs during parse and needs the owner.
		this.owner = owner;
		// A source that could not be read (null) holds no databases.
		if (xml != null)
		{
			XmlDocumentReader xdr = new XmlDocumentReader(this);
			xdr.parse(xml);
		}
	}

	private void loadAttributes(DatabaseInfo db, NamedValuesList namedValuesList)
	{
		for (NamedValues nv : namedValuesList)
		{
			String attrName = nv.getName();

			// The result is ignored, so unknown attributes are skipped silently.
			loadAttribute(db, attrName, namedValuesList.getJoinedValues(attrName));
		}
	}

	protected boolean loadAttribute(DatabaseInfo db, String currAttr, String value)
	{
		if (currAttr.equals("name"))
			db.setName(value != null? value.toUpperCase(Locale.getDefault()) : null);
		else if (currAttr.equals("location"))
			db.setLocation(value);
		else if (currAttr.equals("dbtype"))
		{
			// Starts at 0; whatever value IntParser leaves in the holder becomes the type.
			Ref<Integer> tmpVal = new Ref<Integer>(0);
			IntParser.parse(value, tmpVal);
			db.setDbType(tmpVal.value);
		}
		else if (currAttr.equals("userPassword"))
			db.setUserPassword(Log.decryptPassword(value));
		else
			return false;
		// True tells the caller that the attribute was recognised.
		return true;
	}
}
