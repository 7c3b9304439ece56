/*
 * Keeps database descriptions by name, filled from XML read through the shared ClientContext
 * tokenizer. Both load and readDatabaseUrl hand XML to a DatabaseHandler, which calls addDatabase
 * back for each database element. Each then moves the tokenizer position past what it consumed.
 */
package com.torrazo.richclient.dbconfig;

import android.util.Xml;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.datasource.DatabaseInfo;
import com.torrazo.richclient.sources.SourceManager;
import com.torrazo.util.GeneralUtils;
import com.torrazo.xml.XmlTokenizer;

import java.util.Hashtable;
import java.util.List;

import lombok.SneakyThrows;

public class DatabaseConfig {

  /**
   * Keys are names as DatabaseHandler sets them, upper-cased. Hashtable takes no null key or
   * value, and a repeated name replaces the earlier entry.
   */
  private Hashtable<String, DatabaseInfo> databases;
  String url;

  public DatabaseConfig() {
    databases = new Hashtable<String, DatabaseInfo>();
  }

  public DatabaseInfo getDatabase(String infoName) {
    // The lookup is exact, so callers must pass the upper-cased name. A null name throws
    // NullPointerException.
    if (databases.containsKey(infoName)) {
      return databases.get(infoName);
    }
    return null;
  }

  public void addDatabase(String dataName, DatabaseInfo db) {
    databases.put(dataName, db);
  }

  public void load() {
    XmlTokenizer xml = ClientContext.getInstance().getXmlTokenizer();
    String tagName = xml.getTagName();
    // The opening Databases tag and each database tag keep the loop going. The closing tag or any
    // other tag is skipped and ends it.
    while (advance(xml, tagName)) {
      tagName = xml.getTagName();
    }
  }

  private boolean advance(XmlTokenizer xml, String tagName) {
    if (tagName == null)
      return false;
    if (tagName.equals("Databases")) {
      xml.setPosition(xml.getXml().indexOf(">", xml.getPosition()) + 1);
      return true;
    }
    if (tagName.equals("database")) {
      parseDatabase(xml);
      return true;
    }
    if (tagName.equals("/Databases")) {
      xml.setPosition(xml.getXml().indexOf(">", xml.getPosition()) + 1);
      return false;
    }
    xml.setPosition(xml.getXml().indexOf(">", xml.getPosition()) + 1);
    return false;
  }

  public void readDatabaseUrl() {
    XmlTokenizer xml = ClientContext.getInstance().getXmlTokenizer();

    // Moves past the attribute name plus one more character, so the read starts at the attribute
    // text.
    xml.setPosition(xml.getXml().indexOf("databaseUrl", xml.getPosition()) + "databaseUrl".length() + 1);

    int end = xml.getXml().indexOf("/>", xml.getPosition());
    String attr = xml.readChars(end);
    List<String> tokens = XmlTokenizer.getTokens(attr, "\"");
    // The attribute text is split at quotes: the first token must be val and the second holds the
    // escaped URL.
    GeneralUtils.assertTrue(tokens.get(0).equals("val"));
    url = XmlTokenizer.unescape(tokens.get(1));

    loadFromServer();

    xml.setPosition(end + "/>".length());
  }

  @SneakyThrows
  void parseDatabase(XmlTokenizer xml) {
    int end = xml.getXml().indexOf(">", xml.getPosition()) + 1;
    String database = xml.readChars(end);
    // The single tag is parsed as a document of its own in UTF-8. getBytes with a charset name
    // declares a checked exception, which SneakyThrows rethrows unchecked.
    new DatabaseHandler(database.getBytes(Xml.Encoding.UTF_8.toString()), this);

    xml.setPosition(end);
  }

  void loadFromServer() {
    byte config[] = SourceManager.getInstance().readSource(url, true);
    new DatabaseHandler(config, this);
  }

}
