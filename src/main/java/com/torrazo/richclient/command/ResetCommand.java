/*
 * Sends a command of type "reset" that carries no parameters of its own: buildParams always
 * returns an empty string, whatever the hasData reference holds.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;

/**
 * Asks the server to reset the run-time state it keeps for the client's current data before a
 * new program starts in it.
 */
public class ResetCommand extends Command {

  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    return "";
  }

  @Override
  protected String getType() {
    return "reset";
  }
}
