/*
 * Sends one escaped input parameter as the iniputParam attribute of an iniputForceWrite command,
 * with no focus attributes.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;
import com.torrazo.xml.XmlTokenizer;

/**
 * This command sends the input force write parameter.
 */
public class InputForceWriteCommand extends Command {
  private String inputParam;

  InputForceWriteCommand() {
  }

  public String getInputParam() {
    return inputParam;
  }

  public void setInputParam(String iniputParam) {
    this.inputParam = iniputParam;
  }


  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    // The attribute is written directly, not through CommandBuilder, and the value passes through
    // XmlTokenizer.escape.
    return " iniputParam=\"" + XmlTokenizer.escape(getInputParam()) + "\"";
  }

  @Override
  protected String getType() {
    return "iniputForceWrite";
  }

  @Override
  protected boolean wantsFocus() {
    return false;
  }
}
