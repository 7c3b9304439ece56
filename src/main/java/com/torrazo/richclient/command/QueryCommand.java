package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;

/**
 * This command is for sending queries to the server
 */
abstract class QueryCommand extends Command {

  /**
   * The returned value has no closing quote; the caller has to close it.
   */
  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    return " query_type=\"" + getQueryType();
  }

  @Override
  protected String getType() {
    return "query";
  }

  protected abstract String getQueryType();

  /**
   * Queries never carry the focus list.
   */
  @Override
  protected boolean wantsFocus() {
    return false;
  }
}
