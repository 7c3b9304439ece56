/*
 * Collects a task name, a value and optional details through its setters, then writes them in
 * buildParams as attributes of a "result" command. Each optional attribute is left out while its
 * field holds its unset marker, which is null for the strings and the storage type and 0 for the
 * fetch index. The attributes always come in a fixed order: task id, null or val, storage,
 * mapentry, fetchidx, digits. Because wantsFocus returns false, the command is kept apart from the
 * focus of the forms.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;
import com.torrazo.util.storage.StorageAttribute;
import com.torrazo.xml.XmlTokenizer;

/**
 * Returns a value of a task to the server, e.g. the value a called program assigns or a value the
 * client computed for the server. A null value is sent as null="1", which is not the same as an
 * empty value.
 */
public class ResultCommand extends Command implements TaskCommand {

  private String      taskName;
  private String      inMapEntry;
  private String      value;
  private StorageAttribute sourceFieldType;
  /**
   * 0 means not sent: buildParams writes fetchidx only for a nonzero index.
   */
  private int         onFetchToIndex;
  private String      digits;

  @Override
  public String getTaskName() {
    return taskName;
  }

  /**
   * The row id the factory passes is the task the value belongs to.
   */
  public void setOnRowId(String onRowId) {
    this.taskName = onRowId;
  }

  public String getInMapEntry() {
    return inMapEntry;
  }

  public void setInMapEntry(String inMapEntry) {
    this.inMapEntry = inMapEntry;
  }

  /**
   * @return the value, as text, or null for a null value
   */
  public String getValue() {
    return value;
  }

  public void setJsonObj(String jsonObj) {
    this.value = jsonObj;
  }

  public StorageAttribute getSourceFieldType() {
    return sourceFieldType;
  }

  public void setSourceFieldType(StorageAttribute sourceFieldType) {
    this.sourceFieldType = sourceFieldType;
  }

  public int getOnFetchToIndex() {
    return onFetchToIndex;
  }

  public void setOnFetchToIndex(int onFetchToIndex) {
    this.onFetchToIndex = onFetchToIndex;
  }

  public String getDigits() {
    return digits;
  }

  public void setDigits(String digits) {
    this.digits = digits;
  }

  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    final CommandBuilder cmdBuilder = new CommandBuilder();
    if (getTaskName() != null)
      cmdBuilder.addTaskId(getTaskName());
    // A null value produces null="1" and no val attribute; any non-null value takes the else
    // branch and is escaped into val.
    if (getValue() == null)
      cmdBuilder.addAttribute("null", "1");
    else
      cmdBuilder.addAttribute("val", XmlTokenizer.escape(getValue()));
    // The storage type is written as its toString() text, so that text is what the server
    // receives.
    if (getSourceFieldType() != null)
      cmdBuilder.addAttribute("storage", getSourceFieldType().toString());
    if (getInMapEntry() != null)
      cmdBuilder.addAttribute("mapentry", XmlTokenizer.escape(getInMapEntry()));
    if (getOnFetchToIndex() != 0)
      cmdBuilder.addIntAttribute("fetchidx", getOnFetchToIndex());
    if (getDigits() != null)
      cmdBuilder.addAttribute("digits", XmlTokenizer.escape(getDigits()));
    return cmdBuilder.build();
  }

  @Override
  protected String getType() {
    return "result";
  }

  /**
   * A returned value is not tied to the focus of the forms.
   */
  @Override
  protected boolean wantsFocus() {
    return false;
  }
}
