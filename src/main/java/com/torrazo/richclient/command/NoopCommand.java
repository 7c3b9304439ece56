/*
 * A "noop" command with no parameters: buildParams returns an empty string and wantsFocus answers
 * false.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;

/**
 * A command that asks nothing: it lets the client send its pending changes and read the server's
 * answer without a request of its own. Run locally, it closes all tasks.
 */
public class NoopCommand extends Command {

  @Override
  protected String buildParams(Ref<Boolean> hasData) {
    return "";
  }

  @Override
  protected String getType() {
    return "noop";
  }

  @Override
  protected boolean wantsFocus() {
    return false;
  }
}
